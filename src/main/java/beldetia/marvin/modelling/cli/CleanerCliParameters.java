package beldetia.marvin.modelling.cli;

import com.beust.jcommander.Parameter;

/**
 * Command line parameters of {@link CleanerCli}.
 */
final class CleanerCliParameters {

    @Parameter(names = {"-h", "--help"}, help = true, description = "print this help")
    boolean help = false;

    /**
     * Marked as help too, so JCommander skips its required-parameter checks when this option is
     * given, as it does for --help.
     */
    @Parameter(names = {"--h3d"}, help = true, description = "print this help and the help of the Clean3D options string")
    boolean h3d = false;

    @Parameter(names = {"-s", "--src"}, description = "inline input structure (e.g. a SMILES string)")
    String src = null;

    @Parameter(names = {"-i", "--in"}, description = "input file, '-' for the standard input")
    String in = null;

    @Parameter(names = {"-f", "--inf"}, description = "format of the input file (e.g. smiles, sdf)")
    String inf = "smiles";

    /**
     * Defaults to '-', so cleaned structures go to standard output unless a file is named.
     */
    @Parameter(names = {"-o", "--out"}, description = "SDF output of the cleaned structures, '-' for the standard output")
    String out = "-";

    @Parameter(names = {"-e", "--err"}, description = "file the failing input structures are written to, in the input format")
    String err = null;

    @Parameter(names = {"-O", "--opts"}, description = "Clean3D options string (see --h3d)")
    String opts = "";
}
