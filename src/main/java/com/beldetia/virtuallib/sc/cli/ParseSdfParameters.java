package com.beldetia.virtuallib.sc.cli;

import com.beust.jcommander.Parameter;
import java.util.ArrayList;
import java.util.List;

/**
 * Command line parameters of {@link ParseSdf}.
 */
final class ParseSdfParameters {

    /**
     * help = true marks this as JCommander's help option, so required-parameter checks are skipped
     * when it is given.
     */
    @Parameter(names = {"-h", "--help"}, help = true, description = "print this help")
    boolean help = false;

    @Parameter(names = {"-i", "--in"}, description = "input SDF: the scaffold first, then the fragments")
    String in;

    @Parameter(names = {"--wstd"}, description = "write the standardized structures to this SDF")
    String wstd;

    @Parameter(names = {"--sout"}, description = "write the serialized scaffold to this file")
    String sout;

    @Parameter(names = {"--gout"}, description = "prefix of the files the serialized R groups are written to")
    String gout;

    /**
     * The empty list, which is the default, means every reactant id is read.
     */
    @Parameter(names = {"--rid"}, description = "read only the fragments of these reactant ids (all if not given)")
    List<String> rid = new ArrayList<String>();
}
