/*
 * Holds process-wide static settings and diagnostic helpers for the 3D cleaner. These cover option
 * flags and limits, verbose output to standard error with nested indentation, routing of messages,
 * errors and exceptions to an optional Tracer and its debugPrintout, and building the option help
 * text. All state is static and shared by every caller, so one change is seen everywhere. Verbose
 * output is gated by verboseLevel, and indentation stays balanced only when verboseInc and
 * verboseDec calls come in matching pairs.
 */
package beldetia.marvin.modelling;

import beldetia.calculations.clean.Clean3D;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.debug.StdErrVerbosePrinter;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.GradientOptimization;

/**
 * Never instantiated by the shown code; every member is static, so the fields act as global
 * settings for the cleaner.
 */
public class CleanArgs {

    /**
     * Restores the state that a re-invoked run depends on: verbosity, indentation and the start of
     * the elapsed-time clock. The option flags handled by reset() are not touched here.
     */
    public static void resetReinvokeDependents() {
      verboseLevel = 0;
      verboseIndent = 0;
      startTimeInMillis = System.currentTimeMillis();
    }

    /**
     * Restores the tracer and the option fields it lists. verboseLevel, verboseIndent,
     * startTimeInMillis, CLEANER_REINVOKED and OPT_FUSEBUILD_DOHIN23HACK keep their current
     * values, so a full reset also needs resetReinvokeDependents().
     */
    public static void reset() {
        // Trace/debug/Error
        cltracer = null;

        //  FUSEBUILD opts
        OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT = 9;
        // These conformer counts (9 and 279) differ from the field initializers (3 and 729), so
        // the values in effect depend on whether reset() has run since class loading.
        OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT = 279;

        // Cleaner opts
        OPT_CLEAN_SKIPDBLOOKUP = true;

        // Debug opts
        OPT_DEBUG_USEORIGCOORDINATES = true;

        // Index 1 in OPT_LIMITS_VALUES is 0.001, the "normal" limit, so all three limits start as
        // normal.
        OPT_LIMITS_LASTOPT = 1;
        OPT_LIMITS_LASTOPTCA = 1;
        OPT_LIMITS_PREOPT = 1;

        // Fuse opts..
        OPT_DOPROGRESSBAR_HACK = false;
        // These must name the int constants declared further down; the plain ints are compared
        // against those constants.
        OPT_OPTIMIZERTOUSE = OPTIMIZER_GRADOPT;
        OPT_FRAGSEQUENCE = FRAGSEQUENCE_ORIGINALBALANCEDFRAGS;
    }
    public static boolean OPT_DOPROGRESSBAR_HACK = false;

    /**
     * When null, getDebug() returns null and reportError/reportException skip the tracer step, so
     * every tracer use is null-guarded.
     */
    public static Tracer cltracer = null;

    /**
     * Starts at 0, so until resetReinvokeDependents() runs, getFormattedElapsedTime measures from
     * the epoch rather than from the start of a run.
     */
    public static long startTimeInMillis = 0L;

    /**
     * Returns the time since startTimeInMillis as whole minutes, then seconds and milliseconds,
     * joined by ":" and ".".
     */
    public static String getFormattedElapsedTime() {
        long t, s, h, sec, ms;
        // t is in milliseconds; the later steps split it without rounding.
        t = System.currentTimeMillis() - startTimeInMillis;
        // h counts whole minutes (60000 ms each). Example: t = 125432 gives h = 2 and s = 5432, so
        // sec = 5 and ms = 432.
        h = t / (1000 * 60);
        s = t - h * (1000 * 60);
        sec = s / 1000;
        ms = s % 1000;
        // Seconds and milliseconds go to TextUtils.formatNumber with widths 2 and 3 and fill
        // character '0'. Minutes are added unformatted and can grow past two digits.
        return h + ":" + TextUtils.formatNumber((int) sec, 2, '0') + "." + TextUtils.formatNumber((int) ms, 3, '0');
    }

    /**
     * A value of 0 turns verbose output off; doVerbose(int) compares callers' levels against this
     * value.
     */
    public static int verboseLevel = 0;

    /**
     * Counts spaces printed before each stderr verbose line. verboseInc and verboseDec change it
     * in steps of 2.
     */
    private static int verboseIndent = 0;

    public static int getVerboseLevel() {
        return verboseLevel;
    }

    /**
     * Writes the current indentation with no newline, so the caller's println finishes the line at
     * the right depth.
     */
    private static void printIndents() {
        for (int i = 0; i < verboseIndent; i++) {
            System.err.print(" ");
        }
    }

    /**
     * Opens a nested verbose block. The message prints at the current depth before the indent
     * grows, so lines inside the block are indented two more spaces than this header.
     */
    public static void verboseInc(String s) {
        printIndents();
        System.err.println(s);
        // Must be matched by one verboseDec later; otherwise all following stderr output stays
        // shifted right.
        verboseIndent += 2;
        // The debug copy is marked ">>>" so block starts can be paired with the "<<<" lines from
        // verboseDec.
        debugPrintout d = getDebug();
        if (d != null) {
            d.println(">>> " + s, true);
        }
    }

    /**
     * Closes a block opened by verboseInc. The indent shrinks before printing, so the closing line
     * lines up with its opening line.
     */
    public static void verboseDec(String s) {
        verboseIndent -= 2;
        // Guards against more closes than opens. The indent is clamped to 0 after a warning
        // instead of going negative, since a negative count would just print no spaces and hide
        // the imbalance.
        if (verboseIndent < 0) {
            System.err.println("too many verboseDec()");
            verboseIndent = 0;
        }
        printIndents();
        System.err.println(s);
        debugPrintout d = getDebug();
        if (d != null) {
            d.println("<<< " + s, true);
        }
    }

    /**
     * Shorthand for verbose(s, null), so no detail text is appended.
     */
    public static void verbose(String s) {
        verbose(s, null);
    }

    /**
     * Prints to stderr regardless of verboseLevel; callers gate it with doVerbose. The message and
     * detail are joined by one space on stderr but passed separately to the debug printout.
     */
    public static void verbose(String s, String detail) {
        printIndents();
        if (detail == null) {
            System.err.println(s);
        } else {
            System.err.println(s + " " + detail);
        }
        // getDebug() returns null unless a tracer exists and its printout will print, so this null
        // check covers all three cases.
        debugPrintout d = getDebug();
        if (d != null) {
            d.println(s, true, detail);
        }
    }

    // not thread safe
    static StdErrVerbosePrinter vp = null;

    /**
     * Same as getVerbosePrinter(title, false): returns null when verbosity is off.
     */
    public static VerbosePrinter getVerbosePrinter(String title) {
        return getVerbosePrinter(title, false);
    }

    /**
     * Replaces the shared printer directly; later getVerbosePrinter calls start their parent walk
     * from this value.
     */
    public static void setVP(StdErrVerbosePrinter v) {
        vp = v;
    }

    /**
     * Returns a child printer below the innermost open shared printer, creating a stderr root when
     * needed. It returns null only when no open printer exists, verboseLevel is 0 and forceStderr
     * is false.
     */
    public static VerbosePrinter getVerbosePrinter(String title, boolean forceStderr) {
        // Closed printers are skipped by walking up to their parents, so the child is attached to
        // the nearest still-open ancestor. If every printer is closed, vp ends up null.
        while (vp != null && vp.isClosed()) {
            vp = vp.getParent();
        }
        if (vp == null) {
            // With verbosity off, null is returned unless stderr is forced, so callers must check
            // the result for null.
            if (!doVerbose() && !forceStderr) {
                return null; // regular behavior
            } else {
                //use stderr only
                vp = new StdErrVerbosePrinter(getDebug());
                vp.print(title);
            }
        }
        StdErrVerbosePrinter ret = null;
        if (vp != null) {
            // The child is told whether a debug printout is missing; the debug printer is then set
            // on the child as well, which may be null.
            boolean nodebug = getDebug() == null;
            // vp itself is not reassigned to the child, so the shared field still points at the
            // parent or root.
            ret = vp.incDetail(title, nodebug);
            ret.setDebugPrinter( getDebug() );
        }
        return ret;
    }

    /**
     * True for any positive verboseLevel.
     */
    public static boolean doVerbose() {
        return verboseLevel > 0;
    }

    /**
     * True when the global level reaches the caller's threshold. Example: with verboseLevel 2,
     * thresholds 1 and 2 pass and 3 does not.
     */
    public static boolean doVerbose(int myLevel) {
        return verboseLevel >= myLevel;
    }

    //re-invoked cleaner?
    public static boolean CLEANER_REINVOKED = false;

    /**
     * Parallel to OPT_LIMITS_NAMES: index i holds the limit that name i labels, for example index
     * 2 is "strict" with 0.0001. Both help loops index the two arrays together, so their lengths
     * must match.
     */
    public static final double[] OPT_LIMITS_VALUES =
            {0.01, 0.001, 0.0001, 0.00001};
    // WARNING: the order shoud be the same as above
    public static final String[] OPT_LIMITS_NAMES = {
            "very loose ",
            "normal     ",
            "strict     ",
            "very strict"
    };

    /** Variable used internally for processing cleaner optional arguments.
     */
    public static int OPT_LIMITS_LASTOPT = 1;

    /**
     * Same starting value as OPT_LIMITS_LASTOPT (index 1, "normal"); reset() restores it to 1 as
     * well.
     */
    public static int OPT_LIMITS_LASTOPTCA = 1;

    /** Variable used internally for processing cleaner optional arguments.
     */
    public static int OPT_LIMITS_PREOPT = 1;

    /**
     * These four constants equal the entries of OPT_LIMITS_VALUES in the same order, from loosest
     * to strictest.
     */
    public static final double OPT_LIMIT_VALUE_VERYLOOSE = 0.01;
    public static final double OPT_LIMIT_VALUE_NORMAL = 0.001;
    public static final double OPT_LIMIT_VALUE_STRICT = 0.0001;
    public static final double OPT_LIMIT_VALUE_VERYSTRICT = 0.00001;

    /**
     * Declared as a double although it holds 1, the same value as the int limit indexes above.
     */
    public static final double OPT_LIMITS_LASTBUILDOPT = 1;

    // Fusebuilder related option
    public static boolean OPT_FUSEBUILD_DOHIN23HACK = true;

    /**
     * Starting and maximum conformer counts for the fuse builder. reset() replaces them with 9 and
     * 279.
     */
    public static int OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT = 3;
    public static int OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT = 729;


    // CLEANER    RELATED OPTIONS  ************************************************

    public static boolean OPT_CLEAN_SKIPDBLOOKUP = true;

    // frag order option
    public static final int FRAGSEQUENCE_ORIGINALBALANCEDFRAGS = 1;
    /**
     * The two sequence ids are distinct ints; OPT_FRAGSEQUENCE holds one of them.
     */
    public static final int FRAGSEQUENCE_ORIGINALUNBALANCEDFRAGS = 2;

    public static int OPT_FRAGSEQUENCE = FRAGSEQUENCE_ORIGINALBALANCEDFRAGS;

    // optimizer to use option
    public static final int OPTIMIZER_ISOPT = 1;
    /**
     * The two optimizer ids (1 and 2) are distinct, and OPT_OPTIMIZERTOUSE holds one of them, by
     * default the gradient optimizer.
     */
    public static final int OPTIMIZER_GRADOPT = 2;
    public static int OPT_OPTIMIZERTOUSE = OPTIMIZER_GRADOPT;

    public static boolean OPT_DEBUG_USEORIGCOORDINATES = true;

    /**
     * Get the {@link debugPrintout} associated with the Cleaner
     * command line tracer.
     * @return The associated {@link debugPrintout} or
     * <CODE>null</CODE> if no tracer is set or its debug output is off.
     */
    public static debugPrintout getDebug() {
        // Without a tracer there is nothing to ask, so null is returned at once.
        if (cltracer == null) {
            return null;
        }
        // The tracer may have no printout at all; that null is passed straight through.
        debugPrintout ret = cltracer.getDebug();
        if (ret == null) {
            return ret;
        }
        // A printout that will not print is reported as null as well, so callers need only one
        // null test to know whether to write debug lines.
        if (ret.getWillPrint()) {
            return ret;
        }
        return null;
    }

    /**
     * Report an error to Cleaner commandline tracer.
     * The error is also printed as a verbose message if verbose output is on.
     * @param s Error message to report.
     */
    public static void reportError(String s) {
        // The message reaches stderr only when verbosity is on, but the tracer gets it whenever
        // one is set. The 0 passed to the tracer is fixed for every call.
        if (doVerbose()) {
            verbose(s);
        }
        if (cltracer != null) {
            cltracer.reportError(0, s);
        }
    }

    /**
     * Report an exception to Cleaner commandline tracer and verbose printer.
     * @param msg (Additional) message for Exception.
     * @param e Exception to report.
     */
    public static void reportException(String msg, Exception e) {
        // Unlike reportError, this always writes the message and stack trace to stderr, whatever
        // verboseLevel is. The verbose text is msg, ": " and the exception's message, which may be
        // "null".
        verbose(msg + ": " + e.getMessage());
        e.printStackTrace();
        if (cltracer != null) {
            cltracer.reportException(e);
        }
    }

    /**
     * Get the tracer object.
     * @return The {@link Tracer} object used by Cleaner commandline.
     */
    public static Tracer getTracer() {
        return cltracer;
    }

    /**
     * Check cleaner option string and print help when first character
     * is 'h' or found any '?' character.
     * If help should be printed it will be printed to std. err.
     * @param opts Cleaner option string.
     * @see #getDefaultHelpMessage()
     */
    public static void checkToPrintHelpMessage(String opts) {
        // opts must be non-null because length() is called on it. Example: "h" and "c3?" trigger
        // the help, while "ch" does not, since 'h' counts only in first position. An empty string
        // never triggers it.
        if ((opts.length() > 0) &&
                ((opts.charAt(0) == 'h') ||
                        (opts.indexOf('?') >= 0)
                )
                ) {
            System.err.println(getDefaultHelpMessage());
        }
    }

    /**
     * Returns the default help message.
     * @return Default clean3D option help text.
     */
    public static String getDefaultHelpMessage() {
        // A default CleanSettings is built only to find the default final-optimization index,
        // which marks the "(default)" row in the later loop.
        CleanSettings defaultSettings = new CleanSettings(null, null);

        String ret =
                "Clean 3D options:\n\n" +
                        "HELP:\n" +
                        "   Help shown if option string contains character ? or starts with character h\n" +
                        "\n" +
                        "GENERAL FORMAT:\n" +
                        "   Option string contains OPTIONS which may have mandatory or optional ARGUMENTS.\n" +
                        "   OPTIONS given between [ ]. ARGUMENTS for options given between { }.\n" +
                        "   For one-character length options or one-digit length option arguments brackets\n" +
                        "   can be omitted. (e.g. ...[c]{1}{1}... and ...c11... will be equivalent)\n" +
                        "\n" +
                        "BASIC OPTIONS:\n" +
                        "\n" +
                        "   [c]           Cleaner to use in STEP 5                    (case insensitive)\n" +
                        "      Argument 1: cleaning method to use\n" +
                        "       {0}:           Simple cleaner\n" +
                        "       {1}:           Old cleaner (not supported, not recomended)\n" +
                        "       {2}:           Do not generate 3D coordinates, no clean \n" +
                        "       {3}: (default) New cleaner\n" +
                        "      Argument 2: skip clean for 3D molecules\n" +
                        "       {0}: (default) Force clean for every molecule\n" +
                        "       {1}:           Skip clean for 3D molecules. Only molecules with\n" +
                        "                      3D geometry will be skipped.\n" +
                        "      Example:          ...c31...  Run new cleaner only for non-3D molecules\n" +
                        "                        ...c0...   Run simple cleaner only for all molecules\n" +
                        "                        ...c01...  Run simple cleaner only for non-3D molecules\n" +
                        "\n" +
                        "   [mmff94]      MMFF94 forcefield used for calculation\n" +
                        "                 (default: Dreiding)\n" +
                        "\n" +
                        "   [L]           Set optimization criteria                   (case insensitive)\n" +
                        "      The given limit is used when optimizing the generated/given structures.\n" +
                        "      Note that giving option [L] itself does not necessary invokes optimization.\n" +
                        "      Possible optimization limit values:\n";
        // One row per limit level, taking the label and number from the parallel arrays. Example:
        // i = 1 adds "{1}:" with the "normal" label and "(limit=0.001)".
        for (int i = 0; i < OPT_LIMITS_NAMES.length; i++) {
            ret += "       {" + i + "}:           " + OPT_LIMITS_NAMES[i] + "          (limit=" + OPT_LIMITS_VALUES[i] + ")\n";
        }
        ret +=
                "      Argument 1:   Final optimization limit                (default: 1)\n" +
                        "\n" +
                        "   [E]           Store Forcefield energy in SDF properties     (case insensitive)\n" +
                        "      If no clean3D error occured the Forcefield energy for each fragment will be\n" +
                        "      calculated in STEP8 and their sum will be placed to the sdf property with\n" +
                        "      ID \"Energy\" of molecule.\n" +
                        "      If clean3D with new cleaner invoked and failed, store \"CLEAN3D_FAILED\"\n" +
                        "      instead.\n" +
                        "      If clean3D execution aborted (for example because of time limit) then\n" +
                        "      store \"CLEAN3D_ABORTED\".\n" +
                        "\n" +
                        "   [timelimit]   Modify default time limit for cleaning      (case insensitive)\n" +
                        "      Argument 1: time limit for cleaning in sec. Use 0 for no timelimit.\n" +
                        "      Example:         [timelimit]{600} cleaner will give up after 10 minutes\n" +
                        "                       [timelimit]0     cleaner will not give up due to timeout\n" +
                        "      Default values:\n" +
                        "           2 minutes for normal clean process\n" +
                        "           5 minutes for conformational analysis\n" +
                        "\n" +
                        "   [timestamp]   Store time stamps into SDF propety strings. (case insensitive)\n" +
                        "      Timestamps and relative time measurement info will be stored into SDF\n" +
                        "      property strings.\n" +
                        "      Stored absolute time stamps:\n" +
                        "       ID=\"TIMESTAMP_beforeclean\" absolute time (see later) before cleaning\n" +
                        "                                  process\n" +
                        "       ID=\"TIMESTAMP_afterclean\"  absolute time (see later) after cleaning\n" +
                        "                                  process\n" +
                        "       Timestamps represents the time in millisecunds elapsed since\n" +
                        "       midnight, January 1, 1970 UTC (see java.lang.System.currentTimeMillis())\n" +
                        "      Stored relative time measurements:\n" +
                        "       ID=\"CLEAN3D_time\"          length of the cleaning process (in ms)\n" +
                        "                                    This is the difference of the two stored\n" +
                        "                                    timestamps.\n" +
                        "      Note that these values are based on system time, so actual cpu (process)\n" +
                        "      time may differ significantly.\n" +
                        "\n" +
                        "   [ca]          Conformational analysis                     (case insensitive)\n" +
                        "         Fill a specific molecule property with conformers found.\n" +
                        "         For compatibility reasons, [ca] option will invoke Cleaner strategy 5.\n" +
                        "      Argument 1: Reported conformer count\n" +
                        "                  When using cleaner 3 at most this many conformers will be\n" +
                        "                  stored. Use -1 for request all of the generated conformers.\n" +
                        "                  Note that if invoked without valid license this parameter\n" +
                        "                  is forced to value 1.\n" +
                        "      Argument 2: Generated conformer count\n" +
                        "                  When using cleaner 3 try to generate at least this many\n" +
                        "                  conformers. Use -1 to generate all possible conformers\n" +
                        "                  WARNING! Using -1 easily can lead to run out of memory for\n" +
                        "                  most structures.\n" +
                        "\n" +
                        "   [hyperfine]   Use sophisticated low-energy conformer prediction\n" +
                        "                  When using cleaner 3 at each build step several MD\n" +
                        "                  calculations followed by tight geometry optimization\n" +
                        "                  processes will be invoked on all the generated structures\n" +
                        "                  WARRNING! Using this feature the generation time can be\n" +
                        "                  extremly high.\n" +
                        "\n" +
                        "   [diversity]   Use custom diversity criterion\n" +
                        "      Argument 1: Diversity limit for conformer equivalence check\n" +
                        "                  The diversity limit will be used as minimal RMSD between\n" +
                        "                  valid conformers. The default value is 0.1 (Angstrom)\n" +
                        "\n" +
                        "   [prehydrogenize] Hydrogenize                              (case insensitive)\n" +
                        "       Add explicit hydrogenes to molecule before cleaning.\n" +
                        "\n" +
                        "   [o]           Optimization in STEP 7                      (case insensitive)\n" +
                        "      Argument 1: Optimization\n" +
                        "       {0}: (default) No optimization in STEP 7\n" +
                        "       {1}:           Use Forcefield in STEP 7\n" +
                        "      Argument 2: Write ForceField energy \n" +
                        "       {0}: (default) No energy calculation STEP 8\n" +
                        "       {1}:           Write ForceField energy in STEP 8\n" +
                        "      Argument 3: Optimization criteria\n";
        // Lists the same limit labels for argument 3 of [o]. The row whose index equals the
        // default settings' final-optimization index gets "(default)"; other rows get nine spaces
        // to keep the columns aligned.
        for (int i = 0; i < OPT_LIMITS_NAMES.length; i++) {
            ret += "       {" + i + "}: " + ((i == defaultSettings.getOptLimitFinalopt()) ? "(default)" : "         ") + " " + OPT_LIMITS_NAMES[i] + "\n";
        }
        ret +=
                "   [verbose]     Print verbose messages                      (case insensitive)\n" +
                        "       Print verbose messages to std err during execution.\n" +
                        "       Note that environmental variable " + "beldetia_clean3d_options_verbose" + "\n" +
                        "       is checked and verbose settings stored in it processed.\n" +
                        "       Argument 1: verbosity level for all messages (optional)\n" +
                        "                   Use a value greater than 1 to increase default minimal\n" +
                        "                   verbosity level\n" +
                        "       Further argument pair(s) can be specified to fine tune verbose settings.\n" +
                        "         Argument 2,4,...: specific verbose printer\n";
        // The verbose printer names and descriptions come from the CleanSettings.Verbosers enum,
        // so the help shows whatever values it declares.
        for (CleanSettings.Verbosers v : CleanSettings.Verbosers.values()) {
            ret += "           {" + v.getName() + "}: " + v.getDesc() + "\n";
        }
        ret +=
                "         Argument 3,5,...: specific verbose printer verbose level\n";
        return ret;
    }

    /**
     * Returns the help message for given clean3D parameter set.
     * @param defParams clean3D parameter set to get help for.
     * @param sect what section of the help message (currently unimplemented)
     * @return Help message for given clean3D option set.
     */
    public static String getHelpMessage(FuseBuilder.CleanParams defParams, int sect) {
        return null;
    }

    /**
     * Returns the help message for given clean3D parameter set.
     * @param defParams clean3D parameter set to get help for.
     * @return Help message for given clean3D option set.
     */
    public static String getHelpMessage(FuseBuilder.CleanParams defParams) {
        // defParams must be non-null because its fragment-multiplicity fields are read into the
        // text. Its current values are shown as they stand; the default CleanSettings is used only
        // to mark the default limit row.
        CleanSettings defaultSettings = new CleanSettings(null, null);

        String ret =
                "Clean 3D options:\n\n" +
                        "HELP:\n" +
                        "   help shown if option string contains character ? or starts with character h\n" +
                        "\n" +
                        "STRUCTURED OPTION EVALUATION:\n" +
                        "   - Option string interpreted as a set of OPTIONS. Each option can have zero or\n" +
                        "     more ARGUMENTS.   \n" +
                        "   - An alphabetic character or an alphanumeric string between [ ] pairs\n" +
                        "     interpreted as OPTION. \n" +
                        "   - A numeric character or an alphanumeric string between { } pairs interpreted\n" +
                        "     as ARGUMENT (belonging to the last OPTION)\n" +
                        "\n" +
                        "   In a formal way:\n" +
                        "          OPTION_STRING = ( OPTIONS (ARGUMENTS)* )*\n" +
                        "          OPTION        = [ a-z | A-Z ] | '[' [ a-z | A-Z | 0-9 ]* ']'\n" +
                        "          ARGUMENT      = [ 0-9 ] | '{' [ a-z | A-Z | 0-9 | +-_ ]* '}'\n" +
                        "\n" +
                        "CLEAN3D EXECUTION\n" +
                        "   STEP 1: Optional show of this help\n" +
                        "   STEP 2: Test for debug/trace printout switch [trace]. If found, evaluate\n" +
                        "           its optional arguments.\n" +
                        "   STEP 3: Evaluate option string\n" +
                        "           After evalution, if no clean strategy was specified in the option\n" +
                        "           string, set the default one. (See option [S]). This is equivalent\n" +
                        "           the append of [S]{1} or S1 to the end of the option string.\n" +
                        "   STEP 4  Hydrogenize molecule (if required, see later)\n" +
                        "   STEP 5: Run cleaner (if required, see later)\n" +
                        "   STEP 6: Hydrogenize molecule (if required, see later)\n" +
                        "   STEP 7: Run Dreiding optimization (if required, see later)\n" +
                        "   STEP 8: Calculate Dreiding energy for each fragment, if required. Write to\n" +
                        "           STDERR and/or place their sum into SDF property.\n" +
                        "\n" +
                        "OPTIONS AND THEIR ARGUMENTS:\n" +
                        "   note: brackets ('[',']','{','}') can be ignored if one character option name\n" +
                        "         or one digit option parameter is enclosed by them.\n" +
                        "         example:  ...ab1[c]{2}d34e... is equivalent with ...ab1c2d34e...\n" +
                        "\n" +
                        "   [S]           Set clean strategy                            (case sensitive)\n" +
                        "      Set parameters for specific clean strategies. The parameters are set at\n" +
                        "      the evalution of S option.\n" +
                        "      Argument 1: Strategy ID\n" +
                        "       {0}:           No strategy, leave parameters on default values\n" +
                        "                      After the evalution process, do not set default strategy.\n" +
                        "       {fast}:\n" +
                        "       {1}: (default) Default clean.\n" +
                        "                      Used for fast 3D generation. Tries fast generation, if\n" +
                        "                      fails, uses higher thresolds. Accept any structure.\n" +
                        "                      The default strategy is set after the option string\n" +
                        "                      evalution when it no contains any  S option.\n" +
                        "       {nofaulty}:\n" +
                        "       {2}:           Same as {fast} with no acceptance of faulty structures.\n" +
                        "                       Fragments failed left intact.\n" +
                        "       {fine}:\n" +
                        "       {3}:           Fine generation, finds low energy conformer\n" +
                        "       {conformers}:\n" +
                        "       {4}:           Conformational analysis, fill conformer info field\n" +
                        "       {5}:           Fast only generation, return if fails\n" +
                        "\n" +
                        "   [P]           Print clean failed structures to std. err.    (case sensitive)\n" +
                        "                 Disable print feature or change format\n" +
                        "      Argument 1: Print format (beldetia.struc.Molecule.toFormat argument)\n" +
                        "                  If argument not given, disable print feature\n" +
                        "       {smiles}   (default) Use smiles format\n" +
                        "       {mol}                Use mol format\n" +
                        "\n" +
                        "\n" +
                        "   [o]           Optimization in STEP 7                      (case insensitive)\n" +
                        "      Argument 1: Optimization\n" +
                        "       {0}: (default) No optimization in STEP 7\n" +
                        "       {1}:           Use Dreiding in STEP 7\n" +
                        "      Argument 2: Write Dreiding energy \n" +
                        "       {0}: (default) No energy calculation STEP 8\n" +
                        "       {1}:           Write Dreiding energy in STEP 8\n" +
                        "      Argument 3: Optimization criteria\n";
        // Same default-marking loop as in getDefaultHelpMessage, so both help texts label the same
        // row as "(default)".
        for (int i = 0; i < OPT_LIMITS_NAMES.length; i++) {
            ret += "       {" + i + "}: " + ((i == defaultSettings.getOptLimitFinalopt()) ?
                    "(default)" : "         ") + " " + OPT_LIMITS_NAMES[i] + "\n";
        }
        // The low-level defaults are read from Clean3D's fields when this string is built, so the
        // text reflects any change made to them before the call.
        ret +=
                "       This optimization criteria also can be set with option [L].\n" +
                        "\n" +
                        "   [compatible]  Run compatible option string evaluation     (case insensitive)\n" +
                        "         Compatible option string evaluation will be executed to first argument\n" +
                        "\n" +
                        "  DEBUG RELATED OPTIONS:\n" +
                        "\n" +
                        "   [trace]       Switch on code trace/debug printouts        (case insensitive)\n" +
                        "\n" +
                        "   [skipbuild]   Skip structure build                        (case insensitive)\n" +
                        "       The build cycle will be skipped.\n" +
                        "\n" +
                        "   The following low level cleaner parameters can be set:\n" +
                        "\n" +
                        "   [CPminmet]    Minimal required metrid at proximity check    (case sensitive)\n" +
                        "       { <double value for OPT_CP_MINMET> }\n" +
                        "       default value: " + Clean3D.OPT_CP_MINMET + "\n" +
                        "\n" +
                        "   [CPeps]       EPS value for floating point operations       (case sensitive)\n" +
                        "       { <double value for OPT_CP_EPS> }\n" +
                        "       default value: " + Clean3D.OPT_CP_EPS + "\n" +
                        "\n" +
                        "   [CPonet]      Stop placement after one processed torsion    (case sensitive)\n" +
                        "       { <boolean value for OPT_CP_ONETORSION> }\n" +
                        "       default value: " + Clean3D.OPT_CP_ONETORSION + "\n" +
                        "\n" +
                        "   Iterative low-level parameters\n" +
                        "   The cleaner can try iterative parameter refinement in case no structure can\n" +
                        "   be generated with a given set of parameters.\n" +
                        "\n" +
                        "   [nextparamset]                                            (case insensitive)\n" +
                        "   [np]                                                      (case insensitive)\n" +
                        "       Copy the last state of paramset. The following paramset related options\n" +
                        "       will apply to the next level of paramsets.\n" +
                        "\n" +
                        "   [acceptfault]                                             (case insensitive)\n" +
                        "       Accept any generated structure.\n" +
                        "\n" +
                        "   [CPfargmulti] Default fragment multiplicity                 (case sensitive)\n" +
                        "   [fm]                                                      (case insensitive)\n" +
                        "       Note that setting cleaner strategy will overwrite these settings.\n" +
                        "       { <integer value for OPT_CP_FRAGMULTI_CHAIN> }\n" +
                        "             current value: " + defParams.OPT_CP_FRAGMULTI_CHAIN + "\n" +
                        "       { <integer value for OPT_CP_FRAGMULTI_RING> }\n" +
                        "             current value: " + defParams.OPT_CP_FRAGMULTI_RING + "\n" +
                        "       { <integer value for OPT_CP_FRAGMULTI_RINGBEFORECLOSE> }\n" +
                        "             current value: " + defParams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE + "\n" +
                        "\n";

        // Built by repeated string concatenation; the result is a plain multi-line string with
        // "\n" separators.
        return ret;
    }

    /**
     * Bridges the optimizer's printer interface to verbose(). Only print(String) and print(int)
     * produce output; the other overloads and every println are empty and discard their argument.
     */
    public static class VerboseAdapter implements GradientOptimization.VerbosePrinter {
        @Override
        public void print(String s) {
            // Each print call becomes a full verbose line with indentation, not a fragment of one
            // line.
            verbose(s);
        }
        @Override
        public void print(int i) {
            verbose(""+i);
        }
        /**
         * Doubles, booleans and every println variant are dropped, so optimizer output sent
         * through them never reaches stderr or the debug printout.
         */
        @Override
        public void print(double d) {
        }
        @Override
        public void print(boolean b) {
        }
        @Override
        public void println() {
        }
        @Override
        public void println(String s) {
        }
        @Override
        public void println(int i) {
        }
        @Override
        public void println(double d) {
        }
        @Override
        public void println(boolean b) {
        }
    }

}
