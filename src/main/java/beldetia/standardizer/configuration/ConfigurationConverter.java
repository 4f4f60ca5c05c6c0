package beldetia.standardizer.configuration;

import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.advancedactions.TransformAction;
import beldetia.standardizer.configuration.reader.StandardizerXMLReader;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Converts an XML configuration into the equivalent action string
 * ({@code "aromatize:type=general..removeexplicith"}).
 */
public final class ConfigurationConverter {

    private ConfigurationConverter() {
    }

    /**
     * Reads the XML configuration and writes it as an action string: each action by its preferred
     * action string token followed by its saved settings as {@code :key=value}; a transform by its
     * reaction text.
     *
     * @throws IllegalArgumentException if the XML is not a valid configuration
     */
    public static String getActionStringValueOf(ByteArrayInputStream xml) throws IllegalArgumentException {
        // The reader's result is used as given; every action in it is visited in order.
        StandardizerConfiguration configuration = new StandardizerXMLReader(xml).getConfiguration();
        StringBuilder sb = new StringBuilder();
        for (StandardizerAction action : configuration.getActions()) {
            String entry = toActionString(action);
            // An action that can not be written (no action string token, or a transform that fails
            // to encode) is dropped, and no separator is added for it.
            if (entry == null) {
                continue;
            }
            // '..' goes only between two written entries, so an empty configuration gives an empty
            // string and no entry starts or ends with '..'.
            if (sb.length() > 0) {
                sb.append("..");
            }
            sb.append(entry);
        }
        return sb.toString();
    }

    private static String toActionString(StandardizerAction action) {
        if (action instanceof TransformAction) {
            try {
                // A transform is written as its reaction text in CXSMARTS, with no token and no
                // settings.
                return ConfigurationIOUtility.encode(((TransformAction) action).getTransform()).getMolecule();
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
        String[] tokens = action.getDescriptor().getActionStringTokens();
        if (tokens.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder(tokens[0]);
        // Walks up the class hierarchy so persistent fields of superclasses are written too,
        // subclass fields first.
        for (Class<?> c = action.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Persistent p = field.getAnnotation(Persistent.class);
                if (p == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(action);
                    // Molecules and atoms have no action string form, and an empty value would
                    // give a bare key=, so these fields are left out.
                    if (value == null || value instanceof Molecule || value instanceof MolAtom || String.valueOf(value).isEmpty()) {
                        continue;
                    }
                    // The key is the alias if one is set, else the field name, always lower case.
                    String name = (p.alias().isEmpty() ? field.getName() : p.alias()).toLowerCase();
                    String text = String.valueOf(value);
                    // A value holding ':' or '..' would read as a new setting or a new action, so
                    // it is quoted: value x:y gives :name='x:y'.
                    if (text.contains(":") || text.contains("..")) {
                        text = "'" + text + "'";
                    }
                    sb.append(':').append(name).append('=').append(text);
                } catch (IllegalAccessException | RuntimeException e) {
                    // a field that can not be read is left out
                }
            }
        }
        return sb.toString();
    }
}
