package com.beldetia.virtuallib.sc.cli;

import com.beust.jcommander.Parameter;

/**
 * Command line parameters of {@link ConvertGroup}.
 */
final class ConvertGroupParameters {

	/**
	 * help = true marks this as JCommander's help option, so required-parameter checks are skipped
	 * when it is given.
	 */
	@Parameter(names = {"-h", "--help"}, help = true, description = "print this help")
	boolean help = false;

	@Parameter(names = {"-i", "--in"}, description = "serialized R group written by ParseSdf")
	String in;

	@Parameter(names = {"--gc"}, description = "write the growth candidates to this file")
	String gc;

	@Parameter(names = {"--sgc"}, description = "write the scored growth candidates to this file")
	String sgc;
}
