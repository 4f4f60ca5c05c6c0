package beldetia.standardizer;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Command line options of {@link StandardizerCLI} ({@code standardize}), filled by JCommander.
 */
public class StandardizerCLIOptions {

    /** Input files or molecule strings; standard input when none. */
    @Parameter(description = "[input file(s)/string(s)]")
    public List<String> inputs = new ArrayList<String>();

    @Parameter(names = {"-c", "--config"}, description = "configuration XML file or action string")
    public String config;

    @Parameter(names = {"-f", "--format"}, description = "output file format")
    public String format = "smiles";

    @Parameter(names = {"-o", "--output"}, description = "output file")
    public String outputPath;

    /**
     * With help = true, JCommander skips its required-parameter checks when this flag is given.
     */
    @Parameter(names = {"-h", "--help"}, help = true, description = "this help message")
    public boolean help;

    @Parameter(names = {"-ha", "--help-action"}, description = "list of available actions")
    public boolean helpaction;

    @Parameter(names = {"-g", "--ignore-error"}, description = "continue with next molecule on error")
    public boolean ignoreError;

    @Parameter(names = "--empty-mol-on-error", description = "write an empty molecule on error")
    public boolean emptyMolOnError;

    @Parameter(names = "--unstandardized-mol-on-error", description = "write the original molecule on error")
    public boolean unstandardizedMolOnError;

    @Parameter(names = {"-e", "--export-fields-to-smiles"}, description = "export property fields to SMILES")
    public boolean exportFieldsToSmiles;

    @Parameter(names = {"-v", "--verbose"}, description = "verbose output with time results")
    public boolean verbose;

    @Parameter(names = "--log", description = "write log messages to file")
    public String logPath;

    /**
     * Parsed by LevelConverter. Logging stays off unless this option is given.
     */
    @Parameter(names = "--loglevel", converter = LevelConverter.class, description = "log level: severe|warning|info|off")
    public Level logLevel = Level.OFF;

    @Parameter(names = {"-rp", "--report-property"}, description = "name of the property to write report")
    public String reportPropertyName;

    @Parameter(names = "--single-thread", description = "standardize in one thread")
    public boolean singleThread;

    /** Reads a log level name (severe, warning, info, off, ... in any case). */
    public static class LevelConverter implements IStringConverter<Level> {
        @Override
        public Level convert(String value) {
            try {
                // Upper-casing lets "warning" match WARNING. Level.parse also accepts numeric
                // levels such as "900".
                return Level.parse(value.toUpperCase());
            } catch (IllegalArgumentException e) {
                // A ParameterException makes JCommander report this as a usage error, not a crash.
                throw new ParameterException("Invalid log level: " + value + " (levels: severe, warning, info, off)");
            }
        }
    }
}
