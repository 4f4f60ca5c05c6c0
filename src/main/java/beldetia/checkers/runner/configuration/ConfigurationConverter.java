package beldetia.checkers.runner.configuration;

import beldetia.checkers.InvalidChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerDescriptor;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerDescriptor;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts between the configuration formats.
 */
public final class ConfigurationConverter {

    private ConfigurationConverter() {
    }

    /**
     * The action string of an XML configuration: each checker by its first token (or class name),
     * its settings and, in FIX mode, its fixer by its first token (or class name). Invalid entries
     * are left out.
     */
    public static String getActionStringValueOf(ByteArrayInputStream xml) {
        List<String> entries = new ArrayList<>();
        for (StructureChecker checker : new XMLBasedConfigurationReader(xml).getCheckerList()) {
            if (checker instanceof InvalidChecker) {
                continue;
            }
            StructureCheckerDescriptor d = checker.getDescriptor();
            String[] tokens = d.getActionStringTokens();
            // The first action string token is the text the reader's registry lookup matches; a
            // checker without one is written by class name, which the reader loads with
            // Class.forName.
            StringBuilder entry = new StringBuilder(tokens.length > 0 ? tokens[0] : checker.getClass().getName());
            for (Map.Entry<String, String> p : ConfigurationReader.getProperties(checker).entrySet()) {
                entry.append(ActionStringBasedConfigurationReader.PROPERTY_SEPARATOR)
                        .append(p.getKey()).append('=').append(p.getValue());
            }
            // The action string has no field for the fix mode, and the reader derives it from
            // whether a fixer is given, so only FIX entries carry a fixer.
            if (d.getFixMode() == beldetia.checkers.FixMode.FIX && d.getFixerClassName() != null) {
                entry.append(ActionStringBasedConfigurationReader.FIXER_SEPARATOR).append(fixerToken(d.getFixerClassName()));
            }
            entries.add(entry.toString());
        }
        // With no valid checkers this gives the empty string, which reads back as no checkers.
        return String.join(ActionStringBasedConfigurationReader.ENTRY_SEPARATOR, entries);
    }

    private static String fixerToken(String className) {
        try {
            Class<? extends StructureFixer> c = Class.forName(className).asSubclass(StructureFixer.class);
            String[] tokens = new StructureFixerDescriptor(c).getActionStringTokens();
            return tokens.length > 0 ? tokens[0] : className;
        } catch (ClassNotFoundException | ClassCastException e) {
            return className;
        }
    }
}
