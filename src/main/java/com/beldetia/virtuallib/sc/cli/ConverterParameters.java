package com.beldetia.virtuallib.sc.cli;

import com.beust.jcommander.Parameter;
import java.util.ArrayList;
import java.util.List;

/**
 * Command line parameters of {@link Converter}.
 */
final class ConverterParameters {

    /**
     * The empty list, which is the default, means every reactant id is read.
     */
    @Parameter(names = {"--rid"}, description = "read only the fragments of these reactant ids (all if not given)")
    List<String> rid = new ArrayList<String>();
}
