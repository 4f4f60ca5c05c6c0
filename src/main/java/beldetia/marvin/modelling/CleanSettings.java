/*
 * Holds the option state for one 3D cleaning run of a molecule, parsed from an option string, and
 * writes diagnostic results back onto that molecule afterwards. The constructor records the start
 * time and per-topic verbose printers (optionally raised from an environment variable), then
 * tokenizeOptions runs each tokenized option through processOption, which dispatches to one
 * processOptionX handler per option name and returns the options it did not recognise. Handlers
 * only set fields, which later code reads through the getters; any invalid argument ends parsing
 * through reportOptionError's exception. getCanceller lazily builds a timeout canceller,
 * optionally tied to a progress monitor. storeProperties, called at the end with a status code,
 * copies timestamps, stopper timings, memory figures and status into the molecule's properties
 * when the matching options were given.
 */
package beldetia.marvin.modelling;

import beldetia.calculations.clean.Clean3D;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.debug.MMDiagnosticObserverImpl;
import beldetia.marvin.modelling.debug.SimpleVerbosePrinter;
import beldetia.marvin.modelling.debug.StdErrSimpleVerbosePrinter;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.mm.MMDiagnosticObserver;
import beldetia.marvin.modelling.util.ProgressTools;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.marvin.modelling.util.TimeoutCancellerImpl;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

public class CleanSettings {

	/**
	 * One printer per Verbosers constant; the constructor fills every slot at level 0, so later
	 * lookups only fail for a null key, and processOptionVerbose only ever replaces a printer with
	 * one of higher level.
	 */
	private final Map<Verbosers, SimpleVerbosePrinter> verbosePrinters;
	/**
	 * Environment variable read once in the constructor; its value is appended to "[verbose]" and
	 * parsed like the arguments of that option.
	 */
	public static final String VERBOSE_CFG_ENV = "beldetia_clean3d_options_verbose";

	/**
	 * Topics that each get their own verbose printer; the name string is what [verbose] arguments
	 * are matched against, ignoring case.
	 */
	public enum Verbosers {
		GENERAL("GENERAL", "General 3D coordinate generation specific messages"),
		HYPERFINE("HYPERFINE", "Hyperfine specific messages"),
		CONFANAL("CONFANAL", "Finding multiple conformers specific messages");

		/**
		 * Kept apart from Enum.name(); here the two happen to hold the same text, and getName() is
		 * what the option matching uses.
		 */
		String name;
		String desc;
		Verbosers(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
		public String getName() {
			return name;
		}
		public String getDesc() {
			return desc;
		}
		
	}
	
	/**
	 * Returns the printer for one topic. The map is final and filled in the constructor, so the
	 * first check cannot trigger on a constructed object, and the second only triggers when
	 * verboser is null, since EnumMap.get returns null for a null key.
	 */
	public SimpleVerbosePrinter getVerbosePrinter(Verbosers verboser) throws IllegalStateException {
		if (verbosePrinters == null) {
			throw new IllegalStateException("VerbosePrinters not initialized.");
		}
		SimpleVerbosePrinter ret = verbosePrinters.get(verboser);
		if (ret == null) {
			throw new IllegalStateException("VerbosePrinters does not contain " + verboser);
		}
		return ret;
	}

	/**
	 * General printer created on the first [v] or [vv]; while it is null, verbose() and the
	 * option-tracing prints in processOption output nothing.
	 */
	private VerbosePrinter vp = null;

	public static final boolean RELEASE_MODE_SET = true;

	
	public static final boolean MODFUNC_DUMP_OPTIONSTRING = false;
	public static final boolean MODFUNC_FORCE_VERBOSE = false;


	/*
	 * code here helps to select forcefield method
	 */
	public static final int DREIDING_OLD_OPT3D_DREIDING = 0x1;
	public static final int DREIDING_NEW_MM_DREIDING = 0x2;
	public static final int MMFF94 = 0x3;

	/**
	 * Not final: each new instance copies the current value in its field initializer, so changing
	 * it affects only settings constructed afterwards.
	 */
	public static int FORCEFIELD_TO_USE_DEFAULT = DREIDING_NEW_MM_DREIDING;





	/**
	 * Angle term codes; each equals its index in FORCEFIELD_ANGLE_LABELS, so a label lookup result
	 * can be stored directly as a method code.
	 */
	public static final int FORCEFIELD_ANGLE_COSTERM = 0x1;
	public static final int FORCEFIELD_ANGLE_QUADTERM = 0x2;
	public static final int FORCEFIELD_ANGLE_MQUADTERM = 0x3;


	/**
	 * Both defaults apply unless [angleterm] is given, which must then set both together with the
	 * interval.
	 */
	private int forcefieldNonLinAngleMethod = FORCEFIELD_ANGLE_MQUADTERM;
	private int forcefieldLinAngleMethod = FORCEFIELD_ANGLE_MQUADTERM;
	/**
	 * Angle in degrees where the modified quadratic term starts flattening; [angleterm] accepts
	 * only values from 130 up to but not including 180.
	 */
	private double forcefieldNonLingAngleDF = 150.0;
	private final double forcefieldAngleLowerInterval = 20.0;

	/**
	 * Downscale codes equal their index in FORCEFIELD_DIHEDRALDS_LABELS, e.g. "quad" is at index
	 * 2, matching FORCEFIELD_DIHEDRAL_DOWNSCALE_QUAD.
	 */
	public static final int FORCEFIELD_DIHEDRAL_DOWNSCALE_NONE = 0x1;
	public static final int FORCEFIELD_DIHEDRAL_DOWNSCALE_QUAD = 0x2;

	/**
	 * Bond angle limit in degrees, overwritten by the second [dihedralds] argument; no range check
	 * is applied to it.
	 */
	private double forcefieldDihedralDownscaleAnglelimit = 160.0;
	private int forcefieldDihedralDonwnscaleMethod = FORCEFIELD_DIHEDRAL_DOWNSCALE_QUAD;

	/**
	 * Codes equal their index in FORCEFIELD_INVERSIONDS_LABELS, as with the dihedral downscale
	 * codes.
	 */
	public static final int FORCEFIELD_INVERSION_DOWNSCALE_NONE = 0x1;
	public static final int FORCEFIELD_INVERSION_DOWNSCALE_QUAD = 0x2;

	private double forcefieldInversionDownscaleAnglelimit = 160.0;
	private int forcefieldInversionDownscaleMethod = FORCEFIELD_INVERSION_DOWNSCALE_QUAD;

	

	/**
	 * Codes equal their index in FORCEFIELD_INVERSION_LABELS: "quad" is 1, "mquad" is 2.
	 */
	public static final int FORCEFIELD_INVERSION_QUADTERM = 0x1;
	public static final int FORCEFIELD_INVERSION_MQUADTERM = 0x2;


	private int forcefieldInversionMethod = FORCEFIELD_INVERSION_MQUADTERM;

	/**
	 * Index 0 is null in every table because the codes start at 1; the lookups skip the null so
	 * index 0 is never returned.
	 */
	private static String[] FORCEFIELD_ANGLE_LABELS = { null, "cos", "quad", "mquad" };
	private static String[] FORCEFIELD_INVERSION_LABELS = { null, "quad", "mquad" };
	private static String[] FORCEFIELD_DIHEDRALDS_LABELS = { null, "none", "quad" };
	private static String[] FORCEFIELD_INVERSIONDS_LABELS = { null, "none", "quad" };

	/**
	 * Linear search ignoring case; returns the matching index, which is also the method code, or
	 * -1 when nothing matches. Example: "MQuad" matches index 3, FORCEFIELD_ANGLE_MQUADTERM.
	 */
	private static int lookupForcefieldAngleLabel(String label) {
		for (int i = 0; i < FORCEFIELD_ANGLE_LABELS.length; i++) {
			if (FORCEFIELD_ANGLE_LABELS[i] == null) {
				continue;
			}
			if (FORCEFIELD_ANGLE_LABELS[i].equalsIgnoreCase(label)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same search over the inversion labels: "quad" gives 1, "mquad" gives 2, anything else -1.
	 */
	private static int lookupForcefieldInversionLabel(String label) {
		for (int i = 0; i < FORCEFIELD_INVERSION_LABELS.length; i++) {
			if (FORCEFIELD_INVERSION_LABELS[i] == null) {
				continue;
			}
			if (FORCEFIELD_INVERSION_LABELS[i].equalsIgnoreCase(label)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Same search over the dihedral downscale labels; callers treat any negative result as a parse
	 * error.
	 */
	private static int lookupForcefieldDihedralDSLabel(String label) {
		for (int i = 0; i < FORCEFIELD_DIHEDRALDS_LABELS.length; i++) {
			if (FORCEFIELD_DIHEDRALDS_LABELS[i] == null) {
				continue;
			}
			if (FORCEFIELD_DIHEDRALDS_LABELS[i].equalsIgnoreCase(label)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same search over the inversion downscale labels, with -1 for an unknown label.
	 */
	private static int lookupForcefieldInversionDSLabel(String label) {
		for (int i = 0; i < FORCEFIELD_INVERSIONDS_LABELS.length; i++) {
			if (FORCEFIELD_INVERSIONDS_LABELS[i] == null) {
				continue;
			}
			if (FORCEFIELD_INVERSIONDS_LABELS[i].equalsIgnoreCase(label)) {
				return i;
			}
		}
		return -1;
	}

	public int getForcefieldNonLinAngleMethod() {
		return forcefieldNonLinAngleMethod;
	}
	public int getForcefieldLinAngleMethod() {
		return forcefieldLinAngleMethod;
	}
	/**
	 * Returns the [angleterm] interval in degrees, 150 unless that option set it.
	 */
	public double getForceFieldAngleDf() {
		return forcefieldNonLingAngleDF;
	}
	/**
	 * Fixed at 20 degrees; no option changes it.
	 */
	public double getForceFieldAngleLowerInterval() {
		return forcefieldAngleLowerInterval;
	}
	public int getForceFieldInversionMethod() {
		return forcefieldInversionMethod;
	}

	public int getForceFieldDihedralDSMethod() {
		return forcefieldDihedralDonwnscaleMethod;
	}

	public double getForceFieldDihedralDSAngle() {
		return forcefieldDihedralDownscaleAnglelimit;
	}

	public int getForceFieldInversionDSMethod() {
		return forcefieldInversionDownscaleMethod;
	}

	public double getForceFieldInversionDSAngle() {
		return forcefieldInversionDownscaleAnglelimit;
	}

	

	public static final boolean BUILDCOMMAND_DUMPHYPERFINEDEBUG = false;


	public static final boolean MYMOLECULE_SKIPCTINSMALLRING = true;
	public static final boolean MYMOLECULE_SKIPTRANSINSMALLRING = true;
	public static final boolean MYMOLECULE_WRITESMILESINCTERROR = false;


	public static final boolean FRAGMENT_SINGLEBONDEDMULTILIGANDANCHOR = true;

	public static final boolean FRAGMENT_PROXIMITYCHECKSANGLE = true;

	public static final boolean FRAGMENT_DUMPRINGCRITICALS = false;
	public static final double FRAGMENT_RINGCRITICALLIMIT = 0.72;
	public static final double FRAGMENT_DEFSP3MAXBONDANGLE = 3.0543261909900763;
	public static final double FRAGMENT_DEFSP3MINOOPANGLE = 0.4363323129985824;
	public static final double FRAGMENT_DEFSP3MINOPTLIMIT = 0.01;

	
	public static final boolean FRAGMENT_DUMPSLOWOPTIMIZE = false;
	public static final boolean FRAGMENT_DUMPFLAWEDOPTIMIZE = false;
	public static final boolean FRAGMENT_DUMPNOTCONVERGEDOPTIMIZE = false;
	public static final boolean FRAGMENT_DUMPSTERICERROROPTIMIZED = false;
	
	public static final long FRAGMENT_DUMPSLOWOPTIMIZE_TIMELIMT = 5000;

	public static final double FFFUSE_MINSEP = 0.2;


	
	public static final boolean MODFUNC_DUMP_STEREOCRITERIA = false;
	
	public static final boolean MODFUNC_VERBOSE_STEREOCRITERIAPARSING = false;

	public static final String MODFUNC_DUMP_FAILED_FORMAT = "smiles";


	public static final int BUILDCOMMAND_MAXLIGHTBUILDCOUNT = 1;


	/**
	 * Same value as the initial finalRMSDLimit, which [diversity] can override per instance.
	 */
	public static final double BUILDCOMMAND_DEFAULTRMSD= 0.1;
	/**
	 * Same value as the initial finalDEnergy; [diversity] with a limit above 0.101 replaces the
	 * per-instance value with -1.
	 */
	public static final double BUILDCOMMAND_DENERGYLIMIT = 200;
	
	public static final boolean DIRECTFRAGMENTBUILDER_FALLBACKTOSFASTENABLED = false;

	public static final int BUILDCOMMAND_DEFAULTOPTCR = 0;

	/**
	 * Read once at class initialisation from the first entry of CleanArgs.OPT_LIMITS_VALUES.
	 */
	public static final double BUILDCOMMAND_DEFAULTOPTLIMITVALUE = CleanArgs.OPT_LIMITS_VALUES[0];

	/**
	 * Builds the diagnostic help text on first use and caches it in a static field, so the tune
	 * list is taken from MMDiagnosticObserver only once per class load.
	 */
	private static String getDiagOptsHelpMessage() {
		if (diagOptsHelpMessage == null) {
			StringBuilder sb = new StringBuilder();

			sb.append("Help on Clean3D diagnostic options\n\n");
			sb.append("Note that using these diagnostic/fine tuning options are reserved for test and\n");
			sb.append("debug purposes. Using these options can affect the performance and accuracy of\n");
			sb.append("the results. Some of these options can alter the input/output structures, can\n");
			sb.append("write diagnostic messages and/or files during execution.\n\n");
			sb.append("GENERAL FORMAT:\n");
			sb.append("   The diagnostic options are passed in the same option string using the same\n");
			sb.append("   format as the standard options. (For details, see \"molconvert -H3D\")\n\n");
			sb.append("DIAGNOSTIC OPTIONS:\n");
			sb.append("   [help] Print detailed help                                 (case insensitive)\n");
			sb.append("      When option [help] given the standard (print by molconvert -H3D) and this\n");
			sb.append("      diagnostic help will be printed to the standard error.\n\n");
			sb.append("   [diaginfo] Store diagnostic properties                     (case insensitive)\n");
			sb.append("      When this option given Clean3D will store some time measurement info and\n");
			sb.append("      flags into the given structure as SDF string properties.\n\n");
			sb.append("   [checkgradients] Check numerical/analytical gradients      (case insensitive)\n");
			sb.append("      Argument 1: save conformers with gradient mismatch\n");
			sb.append("       {none}:            No structure will be saved\n");
			sb.append("       {first}: (default) Only the first conformer will be saved for every\n");
			sb.append("                          structure\n");
			sb.append("       {all}:             Every conformer will be saved\n");
			sb.append("      Argument 2: disable numeric gradient check\n");
			sb.append("       {skipnum}          Skip numeric gradient check. In this case only NaN/Inf\n");
			sb.append("                          gradient values will be checked\n");
			sb.append("      Check analytical gradients against computated numerical gradients during\n");
			sb.append("      optimization process at every gradient calculation. Note that using this\n");
			sb.append("      options have significant impact on performance and due to the simple check\n");
			sb.append("      used a reported mismatch does not necessary meens that the analytical\n");
			sb.append("      gradienst are flawed.\n\n");
			sb.append("   [angleterm] Parameters for force field angle energy term   (case insensitive)\n");
			sb.append("      Argument 1: Energy term to use for non-linear equilibrium angles\n");
			sb.append("      Argument 2: Energy term to use for linear equilibrium angles\n");
			sb.append("        {mquad}:    Quadaratic component with zero slope at 180 deg\n");
			sb.append("        {quad}:     Quadaratic component\n");
			sb.append("        {cos}:      Sqare of cosine angle difference\n");
			sb.append("      Argument 3: Angle limit where the modified quadratic angle component\n");
			sb.append("                  starts to converge to zero slope (in degrees)\n");
			sb.append("\n");
			sb.append("   [dihedralds] Parameters for dihedral energy term downscale (case insensitive)\n");
			sb.append("      Argument 1: Downscale method\n");
			sb.append("        {none}:     Use unmodified (cosine) dihedral energy term\n");
			sb.append("        {quad}:     Use quadratic slope to downscale when connected bond angle\n");
			sb.append("                    Is near to linear.\n");
			sb.append("      Argument 2: Connected bond angle limit where the downscale factor starts\n");
			sb.append("                  to converge to zero (in degrees)\n");
			sb.append("\n");
			sb.append("   [invterm] Parameters for force field inversion energy term (case insensitive)\n");
			sb.append("      Argument 1: Energy term to use\n");
			sb.append("        {quad}:     Quadratic term\n");
			sb.append("        {mquad}:    Modified quadratic\n");
			sb.append("\n");
			sb.append("   [invds] Parameters for inversion energy term downscale     (case insensitive)\n");
			sb.append("      Argument 1: Downscale method\n");
			sb.append("        {none}:     Do not downscale inversion energy term\n");
			sb.append("        {quad}:     Use quadratic slope to downscale when any participant bond\n");
			sb.append("                    angle is near to linear.\n");
			sb.append("      Argument 2: Bond angle limit where the downscale factor starts to converge\n");
			sb.append("                  to zero (in degrees)\n");
			sb.append("\n");
			sb.append("   [disableffcomponent] Disable FF components                 (case insensitive)\n");
			sb.append("      Disable forcefield components for debug/diagnostic purpose.\n");
			sb.append("      Possible argument values:\n");
			sb.append("         {bond}:      Bond length\n");
			sb.append("         {angle}:     Bond angle\n");
			sb.append("         {dihedral}:  Dihedral\n");
			sb.append("         {inversion}: Inversion\n");
			sb.append("         {vdw}:       Longrange\n");
			sb.append("\n");

			sb.append("    [disabletune] Disable specific FF tunes                   {case insensitive}\n");
			sb.append("       Disable specific FF tune for debug/diagnostic purpose. Multiple\n");
			sb.append("       [disabletune] options can be given.\n");
			sb.append("       Argument 1: Tune short name to disable.\n");
			// Lists each tune short name with its description and the numeric ID getTuneID
			// returns, the same ID [disabletune] passes to disableTune.
			String[] tsn = MMDiagnosticObserver.getTuneShortNames();
			for (int i=0; i < tsn.length; i++) {
				int idi = MMDiagnosticObserver.getTuneID(tsn[i]);
				sb.append("         {"+tsn[i]+"}: " +
						MMDiagnosticObserver.getTuneDescription(idi) +
						" (" + idi + ")\n");
			}
			diagOptsHelpMessage = sb.toString();
		}
		return diagOptsHelpMessage;
	}

	private static String diagOptsHelpMessage = null;


	/**
	 * Timing stoppers for individual phases; all stay null unless [diaginfo] is processed, so code
	 * using them must tolerate null.
	 */
	public Stopper OPT_stopper_equivalences = null;
	public Stopper OPT_stopper_Fusebuilder_makecoords = null;
	public Stopper OPT_stopper_Buildsequence_construct = null;
	public Stopper OPT_stopper_Fragclean_FFFaftercheck = null;
	public Stopper OPT_stopper_MD = null;
	public Stopper OPT_stopper_Optimization = null;
	
	/**
	 * These labels double as the molecule property keys storeProperties writes the stopper results
	 * under.
	 */
	private static final String STOPPERLABEL_OPT_stopper_equivalences = "CLEAN3D.EQTime";
	private static final String STOPPERLABEL_OPT_stopper_Fusebuilder_makecoords = "CLEAN3D.FuseBuilder.Makecoords";
	private static final String STOPPERLABEL_OPT_stopper_Buildsequence_construct = "CLEAN3D.Buildsequence.Construct";
	private static final String STOPPERLABEL_OPT_stopper_Fragclean_FFFaftercheck = "CLEAN3D.FragClean.FFFAftercheck";
	private static final String STOPPERLABEL_OPT_stopper_MD = "CLEAN3D.MD";
	private static final String STOPPERLABEL_OPT_stopper_Optimization = "CLEAN3D.Optimization";	
	// stopper results are stored only if [diaginfo] option is given.

	private static final String[] STOPPERLABELS = {STOPPERLABEL_OPT_stopper_equivalences,
		STOPPERLABEL_OPT_stopper_Fusebuilder_makecoords,
		STOPPERLABEL_OPT_stopper_Buildsequence_construct,
		STOPPERLABEL_OPT_stopper_Fragclean_FFFaftercheck,
		STOPPERLABEL_OPT_stopper_MD,
		STOPPERLABEL_OPT_stopper_Optimization	};

	/**
	 * Holds the six stoppers created by [diaginfo]; null otherwise, and storeProperties reads it
	 * only when that option was given.
	 */
	private Vector stoppers = null;

	/**
	 * Prints the cause to standard error (and the CleanArgs verbose channel if enabled) and then
	 * always throws, so the first invalid option ends tokenizeOptions with
	 * UnsupportedOperationException and the return statements following calls to it are not
	 * reached.
	 */
	private void reportOptionError(String cause) {
		System.err.println("ERROR IN OPTIONS: "+cause);
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("ERROR IN OPTIONS: "+cause);
		}
		throw new UnsupportedOperationException(cause);
	}

	/**
	 * Parses [diversity]{limit}. The limit must parse as a double of at least 0.1 and becomes the
	 * final RMSD limit; ca counts the arguments after the option name.
	 */
	private void processOptionDiversity(int ca, String arg1s) {

		if (ca == 0) {
			reportOptionError("No diversity limit given for option [diversity]. Use a float not smaller than 0.1");
			return;
		}
		try {
			double d = Double.parseDouble(arg1s);
			if (d < 0.1) {
				reportOptionError("Given diversity limit "+d+" is less than 0.1. Use a float not smaller than 0.1");
			}
			finalRMSDLimit = d;
			// Any limit above 0.101 also sets finalDEnergy to -1. Example: {0.5} gives
			// finalRMSDLimit 0.5 and finalDEnergy -1, while {0.1} leaves finalDEnergy at 200.
			if (finalRMSDLimit > 0.101) {
				finalDEnergy = -1;
			}
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("Diversity limit set to "+d);
			}
		} catch (Exception  e) {
			reportOptionError("Unable to parse diversity limit \""+arg1s+"\"");
		}
		// The count is checked after the first argument is already applied, so a second argument
		// still fails the option.
		if (ca > 1) {
			reportOptionError("More than 1 argument given for option [diversity]. ");
		}
	}


	/**
	 * Writes the run's results as molecule properties; cleanState must be 1 (ok), 2 (failed) or 3
	 * (aborted) when [diaginfo] was given, otherwise UnsupportedOperationException is thrown after
	 * the other properties are set.
	 */
	public void storeProperties(int cleanState) {
		// The end timestamp is taken only on the first call, so repeated calls report the same
		// duration.
		if (finalTimeStamp < 0) {
			finalTimeStamp = System.currentTimeMillis();
		}
		
		// CLEAN3D_time is the difference between construction time and first storeProperties call,
		// in milliseconds from System.currentTimeMillis.
		if (optionTimestampGiven) {
			orig.setProperty("TIMESTAMP_beforeclean", ""+constructTimeStamp);
			orig.setProperty("TIMESTAMP_afterclean", ""+finalTimeStamp);
			orig.setProperty("CLEAN3D_time", ""+(finalTimeStamp - constructTimeStamp));
		} else {
			// Without [timestamp] or [diaginfo], the three timestamp keys are set to null rather
			// than left with whatever the molecule already held.
			orig.setProperty("TIMESTAMP_beforeclean", null);
			orig.setProperty("TIMESTAMP_afterclean", null);
			orig.setProperty("CLEAN3D_time", null);
		}


		// The observer exists only if [diaginfo] or [disabletune] created it, so collected data is
		// stored in either case.
		if (mmdi != null) {
			mmdi.fillCollected(orig);
		}

		// stoppers is non-null here because processOptionDiaginfo sets this flag and creates the
		// vector together.
		if (optionDiaginfoGiven) {
			memoryOnFinal = Runtime.getRuntime().totalMemory();
			for (int i=0; i < stoppers.size(); i++) {
				Stopper s = (Stopper) stoppers.get(i);
				// Stoppers that were never started are not written, so a phase that did not run
				// leaves no timing property.
				if (s.isStartInvoked()) {
					orig.setProperty(s.getLabel(), s.toString());
				}
			}
			// memoryOnConstruct is sampled when [diaginfo] is processed, not in the constructor,
			// so the difference covers the run from option parsing to this call.
			orig.setProperty("CLEAND3D_TotalMemory_before_clean", ""+memoryOnConstruct);
			orig.setProperty("CLEAND3D_TotalMemory_after_clean", ""+memoryOnFinal);
			orig.setProperty("CLEAND3D_TotalMemory_difference", ""+(memoryOnFinal-memoryOnConstruct));
			orig.setProperty("CLEAN3D_OPTIONSTRING", optionString);
			orig.setProperty("CLEAN3D_totalvdwcount", ""+Clean3D.OPT_counter_dreidingvdwcount);

			if (ins != null) {
				ins.storeFlags(orig);
			}

			switch (cleanState) {
				case 1:
					orig.setProperty("CLEAN3D_STATUS", "CLEAN3D_OK");
					break;
				case 2:
					orig.setProperty("CLEAN3D_STATUS", "CLEAN3D_FAILED");
					break;
				case 3: // special error - aborted
					orig.setProperty("CLEAN3D_STATUS", "CLEAN3D_ABORTED");
					break;
				default:
					throw new UnsupportedOperationException();
			}
		} else {
			// Without [diaginfo], every diagnostic key, including all six stopper labels, is set
			// to null.
			for (int i=0; i < STOPPERLABELS.length; i++) {
				orig.setProperty(STOPPERLABELS[i], null);
			}
			orig.setProperty("CLEAND3D_TotalMemory_before_clean", null);
			orig.setProperty("CLEAND3D_TotalMemory_after_clean", null);
			orig.setProperty("CLEAND3D_TotalMemory_difference", null);
			orig.setProperty("CLEAN3D_OPTIONSTRING", null);
			orig.setProperty("CLEAN3D_totalvdwcount", null);
			orig.setProperty("CLEAN3D_STATUS", null);
		}
	}

	public boolean isOptionEgiven() {
		return optionEgiven;
	}

	/**
	 * Also set by the second argument of [o] and by [diaginfo], not only by [E].
	 */
	private boolean optionEgiven = false;
	public boolean isOptionPrehydrogenizeGiven() {
		return optionPrehydrogenizeGiven;
	}
	private boolean optionTimestampGiven = false;
	private boolean optionDiaginfoGiven = false;
	private boolean optionPrehydrogenizeGiven = false;

	/**
	 * Copied from the static default when the instance is created; only [mmff94] changes it
	 * afterwards.
	 */
	private int forcefieldToUse = FORCEFIELD_TO_USE_DEFAULT;

	public int getForcefieldToUse() {
		return forcefieldToUse;
	}

	/* settings for [checkgradients] */
	private boolean optionCheckGradientsGiven = false;
	/**
	 * Values for the first [checkgradients] argument: none/no, first/one and all respectively;
	 * SAVEFIRST is the default when no argument is given.
	 */
	public static final int CHECKGRADIENT_ONLYSTDERR = 1;
	public static final int CHECKGRADIENT_SAVEFIRST = 2;
	public static final int CHECKGRADIENT_SAVEALL = 3;
	private int checkGradientBehavior = CHECKGRADIENT_SAVEFIRST;
	private boolean checkGradientSkipNum = false;


	/**
	 * Cleaner codes equal their index in CLEANER_LABELS and CLEANER_DESCRIPTIONS, so the label
	 * loop in processOptionC can store its index directly.
	 */
	public static final int CLEANER_TO_USE_FUSECLEANER=0;
	public static final int CLEANER_TO_USE_MINKOWSKI=1;
	public static final int CLEANER_TO_USE_NOCLEAN=2;
	public static final int CLEANER_TO_USE_NEWCLEANER=3;
	public static final int CLEANER_TO_USE_DEFAULT = CLEANER_TO_USE_NEWCLEANER;

	public boolean isOptionCheckGradientsGiven() {
		return optionCheckGradientsGiven;
	}
	public int getCheckGradientBehavior() {
		return checkGradientBehavior;
	}
	public boolean isCheckGradientSkipNum() {
		return checkGradientSkipNum;
	}


	/**
	 * Position 3, "default", selects CLEANER_TO_USE_NEWCLEANER, the default code; "simple" at
	 * position 0 selects CLEANER_TO_USE_FUSECLEANER.
	 */
	public static final String[] CLEANER_LABELS = {"simple", 
		"minkowski", 
		"no",
		"default"};

	public static final String[] CLEANER_DESCRIPTIONS = {"Simple cleaner",
		"Old cleaner (minkowski based build, not supported, not recommended)",
		"Do not generate 3D coordinates, no clean",
		"New cleaner"};

	/**
	 * Guards against choosing the cleaner twice, whether through [c] or setCleanerToUse.
	 */
	private boolean optionCleanerToUseSet = false;
	private int optionCleanerToUse = CLEANER_TO_USE_DEFAULT;
	/**
	 * Values of the optional second [c] argument: "0" selects FORCE_CLEAN_ALL, "1"
	 * FORCE_CLEAN_NON3DONLY.
	 */
	public static final int FORCE_CLEAN_ALL = 0x00000000;
	public static final int FORCE_CLEAN_NON3DONLY = 0x00000001;

	public int getOptionCleanerToUse() {
		return optionCleanerToUse;
	}

	public int getOptionCleanForce() {
		return optionCleanForce;
	}
	private int optionCleanForce = FORCE_CLEAN_ALL;

	/**
	 * [timestamp] takes no arguments and only enables the timestamp properties written by
	 * storeProperties.
	 */
	private void processOptionTimestamp(int ca) {
		if (ca != 0) {
			reportOptionError("Option [Timestamp] (Store timestamps before/after clean in property) does not accept parameter(s).");
			return;
		}
		optionTimestampGiven = true;
		return;
	}

	/**
	 * [E] takes no arguments; it only sets the flag that isOptionEgiven reports.
	 */
	private void processOptionE(int ca) {
		if (ca != 0) {
			reportOptionError("Option [E] (Store energy in property) does not accept parameter(s).");
			return;
		}
		optionEgiven = true;
		return;
	}

	/**
	 * [prehydrogenize] (also accepted as [hydrogenize]) takes no arguments and only sets the flag
	 * isOptionPrehydrogenizeGiven reports.
	 */
	private void processOptionPrehydrogenize(int ca) {
		if (ca != 0) {
			reportOptionError("Option [prehydrogenize] (Add explicit hydrogenes) does not accept parameter(s).");
			return;
		}
		optionPrehydrogenizeGiven = true;
		return;

	}


	/**
	 * Programmatic counterpart of [c]; the value is stored without range checking, and a second
	 * call, or a call after [c], is reported as an error.
	 */
	public void setCleanerToUse(int value) {
		if (optionCleanerToUseSet) {
			reportOptionError("Cleaner to use option already set.");
			return;
		}
		optionCleanerToUseSet = true;
		optionCleanerToUse = value;
	}
	/**
	 * Parses [c]{cleaner}{force}. The set-once flag is raised before the arguments are checked, so
	 * a second [c] fails even if the first one had an invalid argument.
	 */
	private void processOptionC(int ca, String arg1s, String arg2s){

		if (optionCleanerToUseSet) {
			reportOptionError("Cleaner to use option already set.");
			return;
		}
		optionCleanerToUseSet = true;

		if (ca == 0) {
			reportOptionError("No argument given for option [c]. We recommend to use the default value 3 or {"+CLEANER_LABELS[3]+"}");
			return;
		}

		if (ca > 0) {
			boolean found = false;
			for (int i=0; i < CLEANER_LABELS.length; i++) {
				// Accepts a label or its index written as a decimal string, both ignoring case.
				// Example: "DEFAULT" and "3" both select index 3.
				if (arg1s.equalsIgnoreCase(CLEANER_LABELS[i]) || arg1s.equalsIgnoreCase(""+i)) {
					found = true;
					optionCleanerToUse = i;
					break;
				}
			}

			if (!found) {
				StringBuffer msg = new StringBuffer(100);
				msg.append("First argument - cleaner selection - (");
				msg.append(arg1s);
				msg.append(") given for option [c] is invalid. Use one of");
				for (int i=0; i < CLEANER_LABELS.length; i++) {
					msg.append(" ");
					msg.append(i);
				}
				msg.append(" or");
				for (int i=0; i < CLEANER_LABELS.length; i++) {
					msg.append(" {");
					msg.append(CLEANER_LABELS[i]);
					msg.append("}");
				}
				msg.append(".");
				reportOptionError(msg.toString());
				return;
			}
			// The old cleaner is allowed but triggers a warning on standard error.
			if (optionCleanerToUse == CLEANER_TO_USE_MINKOWSKI) {
				System.err.println("WARNING! Using old cleaner not recommended.");
			}

		}
		// Only "0" and "1" are accepted as the force argument; any other text ends parsing with an
		// error.
		if (ca > 1) {
			if (arg2s.equalsIgnoreCase("0")) {
				optionCleanForce = FORCE_CLEAN_ALL;
			} else if (arg2s.equalsIgnoreCase("1")) {
				optionCleanForce = FORCE_CLEAN_NON3DONLY;
			} else {
				reportOptionError("Second, optional argument - force clean 3D for already 3D structures - ("+arg2s+") given "+
						"for option [c] is invalid. Use nothing or 1 or 2.");
				return;
			}
		}
		// The count is checked last, so with three arguments the first two are still validated and
		// applied before the error.
		if (ca > 2) {
			reportOptionError("Too many arguments ("+ca+") given for option [c]. "+
					"Use 1 or 2 arguments.");
			return;
		}
	}


	private boolean optimizeResults = false;
	public boolean isOptimizeResultsRequired() {
		return optimizeResults;
	}


	/**
	 * Parses [L]{index}; the index must lie between 0 and one less than the length of
	 * CleanArgs.OPT_LIMITS_NAMES and becomes optLimitFinalopt.
	 */
	private void processOptionL(int ca, String arg1s) {
		if (ca == 0) {
			reportOptionError("No optimization limit given for option [L]. Use an integer between 0 and "+(CleanArgs.OPT_LIMITS_NAMES.length-1));
			return;
		}
		if (ca == 1) {
			try {
				int j = Integer.parseInt(arg1s);
				if (j < 0 || j >= CleanArgs.OPT_LIMITS_NAMES.length) {
					reportOptionError("Invalid optimization limit. Use an integer between 0 and "+(CleanArgs.OPT_LIMITS_NAMES.length-1));
					return;
				} else {
					optLimitFinalopt = j;
				}
			} catch (Exception  e) {
				reportOptionError("Unable to parse optimization limit. Use an integer between 0 and "+(CleanArgs.OPT_LIMITS_NAMES.length-1));
				return;
			}
		}
		// Extra arguments are ignored with a message instead of being rejected.
		if (ca > 1) {
			System.err.println("More than 1 argument given for option [L]. Only the first will be processed.");
		}


	}


	/**
	 * Parses [o]{optimize}{storeEnergy}{limit}. The first two arguments must be "0" or "1"; "1"
	 * turns on result optimisation and the energy property respectively, while "0" leaves the
	 * current values untouched.
	 */
	private void processOptionO(int ca, String arg1s, String arg2s, String arg3s) {

		if (ca == 0) {
			reportOptionError("No argument given for option [o].");
			return;
		}

		if (arg1s.equalsIgnoreCase("1")) {
			optimizeResults = true;
		} else if (arg1s.equalsIgnoreCase("0")) {
			// nothing
		} else {
			reportOptionError("Invalid first argument given for option [o]. Use {1} to force optimization of resulting structures.");
			return;
		}

		if (ca > 1) {
			if (arg2s.equalsIgnoreCase("1")) {
				optionEgiven = true;
			} else if (arg2s.equalsIgnoreCase("0")) {
				// nothing
			} else {
				reportOptionError("Invalid second argument given for option [o]. Use {1} to store energy in property.");
				return;
			}
		}

		// A non-numeric third argument leaves li at -1, which then fails the range check below
		// rather than the parse.
		if (ca > 2) {
			int li = -1;
			try {
				li = Integer.parseInt(arg3s);
			} catch (Exception e) {
				// nothing, checked later.
			}

			// The range is taken from OPT_LIMITS_VALUES here, whereas [L] checks against
			// OPT_LIMITS_NAMES; both index the same limit table.
			if ((li >= 0) && (li < CleanArgs.OPT_LIMITS_VALUES.length)) {
				optLimitFinalopt = li;
				if (!optimizeResults) {
					System.err.println("WARNING! Optimization limit set by the third argument of option [o] but optimization of resulting structures is not forced. We recommend to use [o]{1}... to force optimization.");
				}
			} else {
				reportOptionError("Invalid third argument given for option [0]. Use an integer value between 0 and "
						+ (CleanArgs.OPT_LIMITS_VALUES.length - 1) + "to set optimization limit for results.");
				return;
			}
		}
		if (ca > 3) {
			reportOptionError("More than 3 arguments given for option [o].");
			return;
		}
	}

	/**
	 * Parses [checkgradients]{save}{skipnum}. Zero arguments keep the default save behaviour, and
	 * the second argument may only be "skipnum".
	 */
	private void processOptionCheckGradients(int ca, String arg1s, String arg2s) {
		if (ca > 0) {
			if (arg1s.equalsIgnoreCase("no") || arg1s.equalsIgnoreCase("none")) {
				checkGradientBehavior = CHECKGRADIENT_ONLYSTDERR;
			} else if (arg1s.equalsIgnoreCase("first") || arg1s.equalsIgnoreCase("one")) {
				checkGradientBehavior = CHECKGRADIENT_SAVEFIRST;
			} else if (arg1s.equalsIgnoreCase("all")) {
				checkGradientBehavior = CHECKGRADIENT_SAVEALL;
			} else {
				reportOptionError("Parameter for option [checkgradients] incorrect. Use no parameter or none/first/all.");
				return;
			}
		}
		if (ca > 1) {
			if (arg2s.equalsIgnoreCase("skipnum")) {
				checkGradientSkipNum = true;
			} else {
				reportOptionError("Second parameter for option [checkgradients] incorrect. Use {skipnum} or less than two parameters");
				return;
			}
		}
		if (ca > 2) {
			reportOptionError("Option [checkgradients] (Check numerical/analytical gradients) accepts 0,1 or 2 parameter (none/all/first)/(skipnum).");
			return;
		}
		// The flag is set only after all argument checks have passed.
		optionCheckGradientsGiven = true;
	}

	private boolean optionHyperfineGiven = false;
	public boolean isOptionHyperfineGiven() {
		return optionHyperfineGiven;
	}

	private int hyperfineMDStepCount = 50;
	private int hyperfineMDTemperature = 250;

	public int getHyperfineMDSterpCount() {
		return hyperfineMDStepCount;
	}
	public int getHyperfineMDTemperature() {
		return hyperfineMDTemperature;
	}

	/**
	 * Parses [hyperfine]{steps}{temperature} (also spelt hiperfine). The flag is set before
	 * parsing, and each given value replaces its default of 50 steps or 250 without any range
	 * check.
	 */
	private void processOptionHyperfine(int ca, String arg1s, String arg2s) {
		optionHyperfineGiven = true;
		if (ca > 0) {
			try {
				hyperfineMDStepCount = Integer.parseInt(arg1s);
			} catch (Exception e) {
				reportOptionError("ERROR: Cannot parse step count \""+arg1s+"\" for option [hyperfine] ");
				return;
			}
		}
		if (ca > 1) {
			try {
				hyperfineMDTemperature = Integer.parseInt(arg2s);
			} catch (Exception e) {
				reportOptionError("ERROR: Cannot parse temperature \""+arg2s+"\" for option [hyperfine] ");
				return;
			}
		}
		if (ca > 2) {
			reportOptionError("Option [hyperfine] accepts at most 2 parameters (MD step count, MD temperature).");
			return;
		}
	}


	/**
	 * Index into CleanArgs.OPT_LIMITS_VALUES; [L], the third [o] argument and setOptLimitFinalopt
	 * overwrite it.
	 */
	private int optLimitFinalopt = 1; // real final opt

	public int getOptLimitFinalopt() {
		return optLimitFinalopt;
	}

	/**
	 * Stores the index unchecked; an index outside OPT_LIMITS_VALUES makes
	 * getOptLimitFinaloptValue throw ArrayIndexOutOfBoundsException.
	 */
	public void setOptLimitFinalopt(int l) {
		optLimitFinalopt = l;
	}

	/**
	 * Looks up the numeric limit for the current index; with the default index 1 this is the
	 * second table entry.
	 */
	public double getOptLimitFinaloptValue() {
		return CleanArgs.OPT_LIMITS_VALUES[optLimitFinalopt];
	}

	private double finalRMSDLimit = 0.1;

	public double getFinalRMSDLimit() {
		return finalRMSDLimit;
	}

	private double finalDEnergy = 200;

	public double getFinalDEnergy() {
		return finalDEnergy;
	}

	/**
	 * [diaginfo] takes no arguments and implies [E] and [timestamp]. It also creates the six
	 * stoppers, exposed through the public OPT_stopper fields, and the instrumentation object that
	 * storeProperties reads.
	 */
	private void processOptionDiaginfo(int ca) {
		if (ca != 0) {
			reportOptionError("Option [diaginfo] (Store diagnostic info) does not accept parameter(s).");
			return;
		}

		optionEgiven = true;
		optionTimestampGiven = true;
		optionDiaginfoGiven = true;
		stoppers = new Vector();
		// Stoppers are created with false as the first argument; they are only labelled here, and
		// storeProperties writes only those that code elsewhere started.
		Stopper s = new Stopper(false, STOPPERLABEL_OPT_stopper_Buildsequence_construct);

		OPT_stopper_Buildsequence_construct = s;
		stoppers.add(s);
		s = new Stopper(false, STOPPERLABEL_OPT_stopper_Fragclean_FFFaftercheck);
		OPT_stopper_Fragclean_FFFaftercheck = s;
		stoppers.add(s);
		s = new Stopper(false, STOPPERLABEL_OPT_stopper_Fusebuilder_makecoords);
		OPT_stopper_Fusebuilder_makecoords = s;
		stoppers.add(s);
		s = new Stopper(false, STOPPERLABEL_OPT_stopper_MD);
		OPT_stopper_MD = s;
		stoppers.add(s);
		s = new Stopper(false, STOPPERLABEL_OPT_stopper_Optimization);
		OPT_stopper_Optimization = s;
		stoppers.add(s);
		s = new Stopper(false, STOPPERLABEL_OPT_stopper_equivalences);
		OPT_stopper_equivalences = s;
		stoppers.add(s);
		memoryOnConstruct = Runtime.getRuntime().totalMemory();
		
		ins = new Instrumentation();

		// ensure MM diagnostic observer exists.
		if (mmdi == null) {
			mmdi = new MMDiagnosticObserverImpl();
		}
		// collect associated tunes to Clean3D.
		mmdi.doCollectAssociatedTunes();
	}

	/**
	 * Null until [disableffcomponent] is given; callers must treat null as no component disabled.
	 */
	private BitSet forcefieldDisableComponents = null;

	public BitSet getForceFieldDisableComponent() {
		return forcefieldDisableComponents;
	}

	/**
	 * Parses [disableffcomponent] with up to five component names; each name sets one bit and an
	 * unknown name ends parsing with an error.
	 */
	private void processOptionDisableFFComponent(int ca, String arg1s, String arg2s,
			String arg3s,String arg4s,String arg5s) {

		if (ca == 0) {
			reportOptionError("ERROR: No component given to DisableFFComponent.");
			return;
		}

		String[] args = {arg1s, arg2s, arg3s, arg4s, arg5s};

		// A fresh set is made on each call, so a later [disableffcomponent] replaces the
		// components chosen by an earlier one instead of adding to them.
		forcefieldDisableComponents = new BitSet();

		// bit indices: 0 bond, 1 angle, 2 dihedral, 3 inversion, 4 vdw
		for (int i=0; i < ca; i++) {
			if (args[i].equalsIgnoreCase("bond")) {
				forcefieldDisableComponents.set(0);
			} else if (args[i].equalsIgnoreCase("angle")) {
				forcefieldDisableComponents.set(1);
			} else if (args[i].equalsIgnoreCase("dihedral")) {
				forcefieldDisableComponents.set(2);
			} else if (args[i].equalsIgnoreCase("inversion")) {
				forcefieldDisableComponents.set(3);
			} else if (args[i].equalsIgnoreCase("vdw")) {
				forcefieldDisableComponents.set(4);
			} else {
				reportOptionError("Unknown component to disable: "+args[i]);
				return;
			}
		}

	}

	/**
	 * Created lazily by [disabletune] or [diaginfo], whichever comes first, so tunes disabled
	 * before [diaginfo] stay disabled on the same observer.
	 */
	MMDiagnosticObserverImpl mmdi = null;
	/**
	 * Parses [disabletune]{name}; exactly one argument is required and may be repeated in separate
	 * options, each disabling one more tune.
	 */
	private void processOptionDisableTune(int ca, String arg1s) {

		if (ca != 1) {
			reportOptionError("ERROR: [disabletune] requires 1 argument.");
			return;
		}

		int tid = -1;
		try {
			// Any exception from the name lookup is printed with its stack trace and then reported
			// as an invalid argument.
			tid = MMDiagnosticObserver.getTuneID(arg1s);
		} catch (Exception e) {
			e.printStackTrace();
			reportOptionError("ERROR: ivalid argument for [disabletune]:"+arg1s);
			return;
		}

		if (mmdi == null) {
			mmdi = new MMDiagnosticObserverImpl();
		}

		mmdi.disableTune(tid);
	}

	public MMDiagnosticObserver getMMDiagnosticObserver() {
		return mmdi;
	}


	private boolean optionCAGiven = false;
	/**
	 * Both counts start at 1; [ca] or [S]{conformers} change them, and generated is kept at least
	 * as large as reported.
	 */
	private int generatedConformerCount = 1;
	private int reportedConformerCount = 1;

	public boolean isOptionCAGiven() {
		return optionCAGiven;
	}

	public int getGeneratedConformerCount() {
		return generatedConformerCount;
	}

	public int getReportedConformerCount() {
		return reportedConformerCount;
	}

	/**
	 * Forces a single reported conformer without touching the generated count or the [ca] flag.
	 */
	public void setSingleReportedConformer() {
		reportedConformerCount = 1;
	}


	/**
	 * Parses [ca]{reported}{generated}. Without arguments the defaults of 1 are kept with a
	 * warning.
	 */
	private void processOptionCA(int ca, String arg1s, String arg2s) {
		optionCAGiven = true;
		if (ca == 0) {
			System.err.println("Warning! Option [ca] (generate conformers and store them in property) is given without conformer count argument. Default conformer count ("+(generatedConformerCount)+") will be applied.");
			return;
		}
		if (ca > 0) {
			try {
				reportedConformerCount = Integer.parseInt(arg1s);
				if (reportedConformerCount < 1) {
					// Zero or a negative count means all conformers, stored as Integer.MAX_VALUE /
					// 2 = 1073741823 in both counts.
					reportedConformerCount = Integer.MAX_VALUE / 2;
					System.err.println("Warning! Generate ALL conformers. This can run out of memory!");
				}
				generatedConformerCount = reportedConformerCount;
			} catch (Exception e) {
				reportOptionError("ERROR: Cannot parse reported conformer count \""+arg1s+"\" for option [ca] ");
				return;
			}
		}
		// A smaller generated count is raised to the reported one. Example: [ca]{5}{3} gives
		// reported 5 and generated 3, which is then raised to 5.
		if (ca > 1) {
			try {
				generatedConformerCount = Integer.parseInt(arg2s);
				if (generatedConformerCount < reportedConformerCount) {
					System.err.println("Warning! The value of reported conformer count parameter for option [ca] is smaller than the value of generated conformer count. Value of "+reportedConformerCount+" will be used.");
					generatedConformerCount = reportedConformerCount;
				}
			} catch (Exception e) {
				reportOptionError("ERROR: Cannot parse expected conformer count \""+arg2s+"\" for option [ca] ");
				return;
			}
		}
		if (ca > 2) {
			reportOptionError("More than 2 arguments used for option [ca]");
			return;
		}
	}

	/**
	 * Incremented by 1 for each [v] and by 2 for each [vv]; any non-zero value enables verbose
	 * output.
	 */
	int verboseLevel = 0;
	public boolean doVerbose() {
		if (verboseLevel == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Both overloads delegate to CleanArgs; the instance's own printer vp is obtained through them
	 * with the title "root".
	 */
	public VerbosePrinter getVerbosePrinter(String title) {
		return CleanArgs.getVerbosePrinter(title);
	}

	public VerbosePrinter getVerbosePrinter(String title, boolean force) {
		return  CleanArgs.getVerbosePrinter(title, force);
	}

	/**
	 * Prints only when the level is non-zero and a printer exists; both are set together by [v] or
	 * [vv].
	 */
	public void verbose(String s) {
		if (!doVerbose()) {
			return;
		}
		if (vp != null) {
			vp.print(s);
		}

	}

	public void verbose(String s, String detail) {
		if (!doVerbose()) {
			return;
		}
		if (vp != null) {
			vp.print(s, detail);
		}
	}

	/**
	 * Raises both this instance's and the static CleanArgs verbose level, and creates the general
	 * printer on first use; the arguments are ignored.
	 */
	private void processOptionV(int ca, String arg1s) {
		verboseLevel ++;
		CleanArgs.verboseLevel ++;
		if (vp == null) {
			vp = getVerbosePrinter("root");
		}
	}

	/**
	 * Same as [v] but raises both levels by 2.
	 */
	private void processOptionVV(int ca, String arg1s) {
		verboseLevel += 2;
		CleanArgs.verboseLevel += 2;
		if (vp == null) {
			vp = getVerbosePrinter("root");
		}
	}


	/**
	 * Parses [angleterm]{nonLinear}{linear}{interval}; exactly three arguments are required, the
	 * first two as angle term labels and the third as degrees.
	 */
	private void processOptionAngleTerm( int ca, String arg1s, String arg2s, String arg3s) {
		if (ca!=3) {
			reportOptionError("Error: Option [angleterm] requires three parameters: "+
					"[angleterm]{ nonlineq: cos|quad|mquad }{ lineq: cos|quad|mquad }{ quadangleinterval }");
			return;
		}
		forcefieldNonLinAngleMethod = lookupForcefieldAngleLabel(arg1s);
		if (forcefieldNonLinAngleMethod == -1) {
			reportOptionError("Error: Unable to parse energy term specification for non-linear equilibrium bond angles. Use \"cos\" \"quad\" or \"mquad\".");
			return;
		}
		forcefieldLinAngleMethod = lookupForcefieldAngleLabel(arg2s);
		if (forcefieldLinAngleMethod == -1) {
			reportOptionError("Error: Unable to parse energy term specification for linear equilibrium bond angles. Use \"cos\" \"quad\" or \"mquad\".");
			return;
		}
		try {
			forcefieldNonLingAngleDF = Double.parseDouble(arg3s);
		} catch (Exception e) {
			reportOptionError("Unable to parse angle interval given: "+arg3s);
			return;
		}
		// Accepted range is 130 inclusive to 180 exclusive: 179.9 passes, 180 and 129 are
		// rejected.
		if ((forcefieldNonLingAngleDF < 130.0) || (forcefieldNonLingAngleDF >= 180.0)) {
			reportOptionError("Angle interval "+forcefieldNonLingAngleDF+" is out of range. Use a value not smaller than 130 deg");
			return;
		}
	}
	
	/**
	 * Parses [invterm]{quad|mquad}; exactly one argument is required.
	 */
	private void processOptionInvTerm( int ca, String arg1s) {
		if (ca!=1) {
			reportOptionError("Error: Option [invterm] requires one parameter: "+
					"[invterm]{ quad|mquad }");
			return;
		}
		
		forcefieldInversionMethod = lookupForcefieldInversionLabel(arg1s);
		if (forcefieldInversionMethod == -1) {
			reportOptionError("Error: Unable to parse energy term specification. Use \"quad\" or \"mquad\".");
			return;
		}
	}

	/**
	 * Parses [dihedralds]{none|quad}{angle}; exactly two arguments are required and the angle is
	 * stored in degrees without a range check.
	 */
	private void processOptionDihedralDS(int ca, String arg1s, String arg2s) {
		if (ca != 2) {
			reportOptionError("ERROR: Option [dihedralds] requires two arguments.");
			return;
		}
		forcefieldDihedralDonwnscaleMethod = lookupForcefieldDihedralDSLabel(arg1s);
		if (forcefieldDihedralDonwnscaleMethod < 0) {
			reportOptionError("ERROR: Unable to parse downscale method in option [dihedralds]: "+arg1s);
			return;
		}
		try {
			forcefieldDihedralDownscaleAnglelimit = Double.parseDouble(arg2s);
		} catch (Exception e) {
			reportOptionError("Unable to parse angle interval given: "+arg2s);
			return;
		}
		if (CleanArgs.doVerbose()) {
			// The parsed code doubles as the label index, so the message shows the canonical
			// lower-case label.
			CleanArgs.verbose("[dihedralds] Downscale method: {"+FORCEFIELD_DIHEDRALDS_LABELS[forcefieldDihedralDonwnscaleMethod]+"} "+
					"with angle limit "+forcefieldDihedralDownscaleAnglelimit+" (in deg.) set.");
		}
	}

	/**
	 * Parses [invds]{none|quad}{angle} the same way as [dihedralds], for the inversion downscale.
	 */
	private void processOptionInvDS(int ca, String arg1s, String arg2s) {
		if (ca != 2) {
			reportOptionError("ERROR: Option [invds]] requires two arguments.");
			return;
		}
		forcefieldInversionDownscaleMethod = lookupForcefieldInversionDSLabel(arg1s);
		if (forcefieldInversionDownscaleMethod < 0) {
			reportOptionError("ERROR: Unable to parse downscale method in option [invds]: "+arg1s);
			return;
		}
		try {
			forcefieldInversionDownscaleAnglelimit = Double.parseDouble(arg2s);
		} catch (Exception e) {
			reportOptionError("Unable to parse angle interval given: "+arg2s);
			return;
		}
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("[invds] Downscale method: {"+FORCEFIELD_INVERSIONDS_LABELS[forcefieldInversionDownscaleMethod]+"} "+
					"with angle limit "+forcefieldInversionDownscaleAnglelimit+" (in deg.) set.");
		}
	}

	/**
	 * Handles [S]{strategy}. It returns true, consuming the option, only for "4" or "conformers",
	 * matched case-sensitively; any other single argument returns false so tokenizeOptions passes
	 * the option back to its caller.
	 */
	private boolean processOptionS(int ca, String arg1s) {
		if (ca == 0) {
			reportOptionError("ERROR: No clean strategy given for option [S]");
			return false;
		}
		if (ca > 1) {
			reportOptionError("ERROR: More than one argument used for option [S]");
			return false;
		}
		if (arg1s.equals("4") || arg1s.equals("conformers")) {
			// Conformer mode implies 20 reported and 20 generated conformers, unless [ca] was
			// already processed; a [ca] appearing later in the string overrides these counts.
			if (!optionCAGiven) {
				optionCAGiven = true;
				reportedConformerCount = 20;
				generatedConformerCount = 20;
			}
			return true;
		}
		return false;
	}

	/**
	 * [mmff94] takes no arguments and switches this instance's force field to MMFF94.
	 */
	private void processOptionMMFF(int ca) {
		if (ca != 0) {
			reportOptionError("Option [mmff94] does not accept parameter(s).");
			return;
		}
		forcefieldToUse = MMFF94;
	}		
	

	/**
	 * Time limit in milliseconds; when no [timelimit] is given, initCancellerProgress picks a
	 * default instead of using this value.
	 */
	private boolean optionTimelimitGiven = false;
	private long optionTimelimitValue = 0;

	/**
	 * Parses [timelimit]{seconds}. The value must pass U.isDoubleOK, and positive values are
	 * converted to milliseconds. Example: "2.5" gives 2500.
	 */
	private boolean processOptionTimelimit(int ca, String arg1s) {
		if (ca == 0) {
			reportOptionError("ERROR: No time limit value given for option [timelimit].");
			return false;
		}
		if (ca > 1) {
			reportOptionError("ERROR: More than one argument used for option [timelimit]");
			return false;
		}
		try {
			double d = Double.parseDouble(arg1s);

			if (!U.isDoubleOK(d)) {
				reportOptionError("Error in timelimit value: "+arg1s);
				return false;
			}

			// Zero or negative seconds store 0, which turns the timeout off in
			// initCancellerProgress unless a progress monitor is present.
			if (d > 0) {
				optionTimelimitValue = Math.round(d * 1000.0);
			} else {
				optionTimelimitValue = 0;				
			}
			
			optionTimelimitGiven = true;
			return true;
		} catch (Exception e) {
			reportOptionError("Cannot read timelimit from "+arg1s);
			return false;
		}
	}
	
	
	/**
	 * [help] prints the standard and diagnostic help to standard error and lets option processing
	 * continue.
	 */
	private void processOptionHelp(int ca) {
		if (ca != 0) {
			reportOptionError("ERROR: Option [help] does not accept parameter(s).");
			return;
		}
		System.err.println("Standard and diagnostic help");
		System.err.println("============================");
		System.err.println();
		System.err.println("Note that the default Clean3D help is accessibble using\"molconvert -H3D\"");
		System.err.println();
		System.err.println(CleanArgs.getDefaultHelpMessage());
		System.err.println(getDiagOptsHelpMessage());
	}

	/**
	 * Parameters of verbose:
	 * 
	 * level_parameter.
	 * 
	 * for more: sequences of verboser_name verboser_level
	 */
	private void processOptionVerbose(String[] opt) {
		// Parses [verbose]{level}{topic}{level}...: the first argument sets a base level for every
		// topic, and each following name/level pair raises one topic. The result is merged into
		// verbosePrinters.
		Map<Verbosers, SimpleVerbosePrinter> newMap = new EnumMap<>(Verbosers.class);
		
		// Level 1 applies when only the option name is given.
		int level = 1;
		if (opt.length > 1) {
			try {
				level = Integer.parseInt(opt[1]);
			} catch (NumberFormatException e) {
				reportOptionError("Option [verbose] first argument must be an integer. Given: " + opt[1]);
			}
		}

		for (Verbosers v : Verbosers.values()) {
			newMap.put(v, new StdErrSimpleVerbosePrinter(level, v.getName()));
		}
			
		// Advances two positions per pair: once at the increment below, once at the loop step. A
		// trailing topic without a level gets level 1.
		for (int pos = 2; pos < opt.length; pos++) {
			Verbosers fv = null;
			for (Verbosers v : Verbosers.values()) {
				if (v.getName().equalsIgnoreCase(opt[pos])) {
					fv = v;
					break;
				}
			}
			if (fv == null) {
				reportOptionError("Invalid verboser " + opt[pos]);
			}

			++pos;
			int l = 1;
			if (pos < opt.length) {
				try {
					l = Integer.parseInt(opt[pos]);
				} catch (NumberFormatException e) {
					reportOptionError("Verboser level must be an integer. Given: " + opt[pos]);
				}
			}
			
			// A topic is only raised, never lowered. Example: [verbose]{2}{hyperfine}{1} leaves
			// HYPERFINE at level 2, while {2}{hyperfine}{4} raises it to 4.
			if (newMap.get(fv).getMaxEnabledLevel() < l) {
				newMap.put(fv, 
						new StdErrSimpleVerbosePrinter(l, fv.getName())); 
			}
		}
		
		// Merges into the instance map keeping the higher level per topic, so repeated [verbose]
		// options or the environment variable can only increase verbosity.
		for (Verbosers v : Verbosers.values()) {
			SimpleVerbosePrinter oldvp = verbosePrinters.get(v); 
			SimpleVerbosePrinter newvp = newMap.get(v); 
			
			if (newvp != null) {
				if (oldvp == null) {
					verbosePrinters.put(v, newvp);
				} else {
					if (oldvp.getMaxEnabledLevel() < newvp.getMaxEnabledLevel()) {
						verbosePrinters.put(v, newvp);
					}
				}
			}
		}

	}
	
	
	/**
	 * Dispatches one tokenized option: opt[0] is the name, matched ignoring case, and the rest are
	 * arguments. It returns true when the option was handled here and false for unknown names and
	 * for [S] values other than conformers.
	 */
	private boolean processOption(String[] opt) {

		// An empty token array yields name "" and ca = -1, which matches no option. Example:
		// {"c","default","1"} gives ca 2, arg1s "default" and arg2s "1"; absent arguments become
		// "".
		String co = (opt.length > 0) ? opt[0] : "";
		int ca = opt.length - 1;
		String arg1s = ca >= 1 ? opt[1] : "";
		String arg2s = ca >= 2 ? opt[2] : "";
		String arg3s = ca >= 3 ? opt[3] : "";
		String arg4s = ca >= 4 ? opt[4] : "";
		String arg5s = ca >= 5 ? opt[5] : "";


		// Traces every option with its argument count once [v] or [vv] has created the printer.
		if (vp != null) {
			vp.print("Processing option "+co, "ca="+ca+" {"+arg1s+"}{"+arg2s+"}{"+arg3s+"}{"+arg4s+"}{"+arg5s+"}");
		}

		if (co.equalsIgnoreCase("ca")) {
			processOptionCA(ca,arg1s,arg2s);
			return true;
		} else if (co.equalsIgnoreCase("l")) {
			processOptionL(ca,arg1s);
			return true;
		} else if (co.equalsIgnoreCase("diversity")) {
			processOptionDiversity(ca,arg1s);
			return true;
		} else if (co.equalsIgnoreCase("e")) {
			processOptionE(ca);
			return true;
		} else if (co.equalsIgnoreCase("timestamp")) {
			processOptionTimestamp(ca);
			return true;
		} else if (co.equalsIgnoreCase("diaginfo")) {
			processOptionDiaginfo(ca);
			return true;
		} else if (co.equalsIgnoreCase("checkgradients") ||
				co.equalsIgnoreCase("checkgradient")) {
			processOptionCheckGradients(ca,arg1s,arg2s);
			return true;
		} else if (co.equalsIgnoreCase("prehydrogenize") ||
				co.equalsIgnoreCase("hydrogenize")) {
			processOptionPrehydrogenize(ca);
			return true;
		} else if (co.equalsIgnoreCase("c")) {
			processOptionC(ca,arg1s,arg2s);
			return true;
		} else if (co.equalsIgnoreCase("o")) {
			processOptionO(ca, arg1s,arg2s,arg3s);
			return true;
		} else if (co.equalsIgnoreCase("s")) {
			return processOptionS(ca, arg1s);
		} else if (co.equalsIgnoreCase("v")) {
			processOptionV(ca,arg1s);
			return true;
		} else if (co.equalsIgnoreCase("vv")) {
			processOptionVV(ca,arg1s);
			return true;
		} else if (co.equalsIgnoreCase("timelimit")) {
			processOptionTimelimit(ca,arg1s);
			return true;
		} else if (co.equalsIgnoreCase("mmff94")) {
			processOptionMMFF(ca);
			return true;
		} else if (co.equalsIgnoreCase("hyperfine") || co.equalsIgnoreCase("hiperfine")) {
			processOptionHyperfine(ca,arg1s,arg2s);
			return true;
		} else if (co.equalsIgnoreCase("help")) {
			processOptionHelp(ca);
			return true;
		} else if (co.equalsIgnoreCase("angleterm")) {
			processOptionAngleTerm(ca, arg1s, arg2s, arg3s);
			return true;
		} else if (co.equalsIgnoreCase("dihedralds")) {
			processOptionDihedralDS(ca, arg1s, arg2s);
			return true;
		} else if (co.equalsIgnoreCase("invterm")) {
			processOptionInvTerm(ca, arg1s);
			return true;
		} else if (co.equalsIgnoreCase("invds")) {
			processOptionInvDS(ca, arg1s, arg2s);
			return true;
		} else if (co.equalsIgnoreCase("disableffcomponent")) {
			processOptionDisableFFComponent(ca,arg1s,arg2s,arg3s,arg4s,arg5s);
			return true;
		} else if (co.equalsIgnoreCase("disabletune")) {
			processOptionDisableTune(ca,arg1s);
			return true;
		} else if (co.equalsIgnoreCase("verbose")) {
			processOptionVerbose(opt);
			return true;
		}
		
		if (vp != null) {
			vp.print("NOT FOUND");
		}

		return false;

	}

	/**
	 * Parses an option string, applies every option this class handles and returns the remaining
	 * ones, in their original order, for the caller to process; null input returns an empty array.
	 */
	public String[][] tokenizeOptions(String opts) {
		if (opts == null) return new String[0][];
		Vector optv = new Vector();
		String[][] opt = TextUtils.tokenizeOptions(opts,null);
		// A first pass applies [v] and [vv] before anything else, so the printer exists while the
		// main pass below traces each option, wherever [v] appears in the string.
		for (int i=0; i < opt.length; i++) {
			optv.add(opt[i]);
			if (opt[i][0].equalsIgnoreCase("v")) {
				processOptionV(-1, null);
			} else if (opt[i][0].equalsIgnoreCase("vv")) {
				processOptionVV(-1, null);
			}
		}
		if (vp != null) {
			vp.print("Processing option string: "+opts);
		}
		Vector ret = new Vector();
		// Unrecognised options are collected in order; a recognised but invalid option throws from
		// reportOptionError and ends the whole call.
		for (int i=0; i < optv.size(); i++) {
			String[] optvs = (String[])optv.get(i);
			if (!processOption(optvs)) {
				ret.add(optvs);
			}
		}

		String[][] rets = new String[ret.size()][];

		for (int i=0; i < ret.size(); i++) {
			rets[i] = (String[]) ret.get(i);
		}

		// The raw string is kept only with [diaginfo], since storeProperties writes it only in
		// that case.
		if (optionDiaginfoGiven) {
			optionString = opts; // save optionstring copy. - this only valid when diaginfo given!
		}
		return rets;		
	}

	/**
	 * Progress and cancellation state created by initCancellerProgress on the first getCanceller
	 * call.
	 */
	private MProgressMonitor pmon = null;
	private ProgressTools.MProgressMonitorHolder pmonh = null;
	private SimpleCanceller canceller = null;
	private boolean cancellerInited = false;

	/**
	 * Chooses the timeout and builds the canceller. Without [timelimit], it is 7200000 ms (2
	 * hours) when CleanArgs.cltracer is set, 300000 ms with conformer generation, and 120000 ms
	 * otherwise.
	 */
	private void initCancellerProgress() {

		long timeoutInMs = optionTimelimitValue;

		if (!optionTimelimitGiven) {
			if (CleanArgs.cltracer != null) {
				timeoutInMs = 2 * 3600000;
			} else if (optionCAGiven) {
				timeoutInMs = 300000;
			} else {
				timeoutInMs = 120000;
			}
		}
		
		// Only a zero or negative timeout together with no progress monitor leaves the canceller
		// null; with a monitor a canceller is still built so it can drive progress.
		if ((timeoutInMs <= 0) && (pmon == null)) {
			// set null with setting initiated to "true":
			// no progress and timeout (0/negative timout turns timeout check off).
			cancellerInited = true;
			canceller = null;
			return;
		}
		
		TimeoutCancellerImpl toc = new TimeoutCancellerImpl(timeoutInMs);

		if (pmon != null) {
			ProgressTools.MProgressMonitorHolder pmh = new ProgressTools.MProgressMonitorHolder(pmon, "Clean3D progress", toc);
			pmonh = pmh;
			// Drives the progress monitor from the canceller's ping: the first call initialises it
			// with range 10000000, and each later call moves 0.2% of the remaining distance toward
			// the end.
			CallbackIface cb = new CallbackIface() {
				boolean inited = false;
				double max = 10000000;
				double cur = 0;
				public Object callback(String method, Object arg) {
					// Example: after the first update cur is 20000, after the second 20000 + 0.002
					// * 9980000 = 39960; the steps shrink, so cur approaches max without passing
					// it.
					if (!inited) {
						pmh.init((int)max);
						inited = true;
					} else {
						// progress is set based on time.
						cur = cur + 0.002 * (max-cur);
						if (cur > max) {
							cur = max;
						}
					}
					pmh.set((int)cur);
					return null;
				}
			};
			toc.setPing100ms(cb);
		}

		canceller = toc;
	}

	/**
	 * Closes the monitor holder only if getCanceller built one; safe to call in any order.
	 */
	public void closeProgress() {
		if (pmonh != null) {
			pmonh.close();
		}
	}

	/**
	 * Builds the canceller once; later calls return the same object, or null when no timeout and
	 * no monitor apply. Options read here must be parsed before the first call.
	 */
	public SimpleCanceller getCanceller() {
		if (!cancellerInited) {
			initCancellerProgress();
			cancellerInited = true;
		}
		return canceller;
	}
	
	
	
	
	/**
	 * The molecule given to the constructor; storeProperties writes to it and getSourceSmiles
	 * reads from it.
	 */
	private Molecule orig = null;
	private String origInSmiles = null;
	private long constructTimeStamp = -1;
	private long finalTimeStamp = -1;


	private long memoryOnConstruct = -1;
	private long memoryOnFinal = -1;
	private String optionString = null;

	
	/**
	 * Records the start time and progress monitor, creates one level-0 printer per topic, then
	 * applies the verbose environment variable if set; the printers must exist before that, since
	 * processOptionVerbose merges into them.
	 */
	public CleanSettings(Molecule orig, MProgressMonitor progressMonitor) {
		this.orig = orig;
		constructTimeStamp  = System.currentTimeMillis();
		
		pmon = progressMonitor;

		verbosePrinters = new EnumMap<>(Verbosers.class);
		for (Verbosers v : Verbosers.values()) {
			verbosePrinters.put(v, 
					new StdErrSimpleVerbosePrinter(0, v.name));
		}

		// Process environmental variable for verbose options.
		String verboseProp = null;
		// An inaccessible environment is treated as if the variable were unset.
		try {
			verboseProp = System.getenv(VERBOSE_CFG_ENV);
		} catch (SecurityException e) {
			// environment not accessible; verbose configuration is skipped.
		}
		if (verboseProp != null) {
			// Now process string.
			boolean malformed = false;
			// Prepending "[verbose]" lets the variable hold just the option's arguments, as in the
			// environment value {2}{confanal}{3}.
			String[][] vopt = TextUtils.tokenizeOptions("[verbose]" + verboseProp, null);
			if (vopt != null) {
				// More than one tokenized option means the value contained extra options; it is
				// flagged as malformed, yet each [verbose] among them is still applied.
				if (vopt.length > 1) {
					malformed = true;
				}
				for (int i = 0; i < vopt.length; i++) {
					if (vopt[i][0].equalsIgnoreCase("verbose")) {
						// Errors from the verbose parser, including the exception
						// reportOptionError always throws, are caught so a malformed variable only
						// produces a warning instead of stopping construction.
						try {
							processOptionVerbose(vopt[i]);	
						} catch (Exception e) {
							// In case of malformed content...
							malformed = true;
						}
					}
				}
				
			}
			if (malformed) {
				System.err.println("WARNING! Malformed environmental variable name=\"" + VERBOSE_CFG_ENV + "\" value=\"" + verboseProp + "\"");
				System.err.println("Execution will not stop, verbose configuration might be incomplete.");
			}
		}
	}

	/**
	 * Converts the molecule on the first call and caches the text; returns null when no molecule
	 * was given.
	 */
	public String getSourceSmiles() {
		if (orig == null) {
			return null;
		}
		if (origInSmiles == null) {
			origInSmiles = orig.toFormat("smiles:-H");
		}
		return origInSmiles;
	}

	/**
	 * Created by [diaginfo]; null otherwise, and storeProperties stores its flags only when it
	 * exists.
	 */
	private Instrumentation ins = null;
	public Instrumentation getInst() {
		return ins;
	}

}
