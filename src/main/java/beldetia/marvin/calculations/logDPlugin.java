/*
 * Computes logD values for one molecule, either over a pH range or at a single pH, and also at up
 * to four reference pH values, by setting up and calling a LogDPredictor. setParameters turns
 * string properties into calls on the predictor: the logP method or method weights, the ion
 * concentrations, the pH range, the reference pHs, the precision, the correction library and the
 * tautomer switch. setInputMolecule stores the molecule and clears earlier results. run() then
 * computes the curve and the reference values, and returns false when the predictor raises its
 * critical error flag. The result getters read the state that run() leaves behind, so they are
 * meant to be called after it.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.logp.LogDPredictor;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

/**
 *
 * A plugin to calculate the macroscopic logD value over a pH range.
 *
 *
 * <p>Optional parameters:</br>
 * pH: <pH value><br>
 * pKaCorrectionLibrary: <string> Id of a correction library <br>
 * </p>
 *
 */
public class logDPlugin extends CalculatorPlugin {

    private static final String TITLE = "logD";
    private static final String NO_USER_DATASET_ERROR_MSG = "No dataset found for user defined method.";

    /**
     * Integer method codes kept for the int overload of setlogPMethod. KLOP and PHYS have no
     * LogPMethod constant, so they become weight vectors.
     */
    @Deprecated
    public static final int METHOD_VG           = 1;
    @Deprecated
    public static final int METHOD_KLOP         = 2;
    @Deprecated
    public static final int METHOD_PHYS         = 3;
    @Deprecated
    public static final int METHOD_USER_DEFINED = 4;
    @Deprecated
    public static final int METHOD_WEIGHTED     = 5;


    /**
     * Default chloride and Na/K ion concentrations, used when the "anion" or "kation" properties
     * are missing or empty.
     */
    private static final double DEF_ANION	= 0.1;
    private static final double DEF_KATION	= 0.1;
    /**
     * The default scan runs from pH 0 to 14 in steps of 0.5.
     */
    private static final double DEF_LOWER	= 0.0;
    private static final double DEF_UPPER	= 14.0;
    private static final double DEF_STEP	= 0.5;
    /**
     * REF_COUNT sets the size of refpHs and reflogDs and is used to index DEF_REFS, so it must not
     * exceed the length of DEF_REFS.
     */
    private static final int REF_COUNT		= 4;
    private static final double DEF_REFS[]={1.5,5.0,6.5,7.4};


    /**
     * Holds every calculation setting; the setters in this class only pass values on to it.
     */
    private LogDPredictor logDPredictor	= null;

    private Molecule mol = null;
    /**
     * logDs stays null until run(). A NaN entry in refpHs turns that reference slot off, and
     * reflogDs holds the result for the refpHs entry at the same index.
     */
    private double[] logDs = null,refpHs = new double[REF_COUNT],reflogDs=new double[REF_COUNT];

    /**
     * getResult compares these keys without regard to case.
     */
    private Object[] types = {"logD","reflogD"};
    /**
     * Number of non-NaN refpHs entries counted in the last run(); it sizes the arrays returned by
     * getRefpHs and getReflogDs.
     */
    private int refcount = 0;

    private LogPMethod method;
    /**
     * The last wUSER given to setWeightOfMethods. setParameters uses it to decide whether a
     * consensus run needs user training data.
     */
    private double userDefinedMethodWeight = 0.0;


    /**
     * Default constructor.
     * Sets the default reference pH values.
     */
    public logDPlugin() {

        logDPredictor = new LogDPredictor();

        for (int i=0;i<REF_COUNT;i++) {
            refpHs[i] = DEF_REFS[i];
            // Reference logD values stay NaN until run() computes them.
            reflogDs[i]=Double.NaN;
        }
    }

    /**
     * Gets the product group name.
     * @return the product group name.
     */
    public String getProductName() {
        return "Partitioning Plugin Group";
    }

    public void setParameters(Properties params) throws PluginException {

        // A missing method means consensus, and the value is lowercased, so "KLOP" also works.
        // "vg" and "beldetia" both select BELDETIA; "weighted" and "consensus" both select
        // CONSENSUS.
        String method = params.getProperty("method", "consensus").toLowerCase();
        if (method.equals("vg") || method.equals("beldetia")) {
            setlogPMethod(LogPMethod.BELDETIA);
        } else if (method.equals("klop")) {
            // klop and phys go through the deprecated int overload, which only sets weights and
            // leaves this.method unchanged.
            setlogPMethod(METHOD_KLOP);
        } else if (method.equals("phys")) {
            setlogPMethod(METHOD_PHYS);
        } else if (method.equals("user")) {
            setlogPMethod(LogPMethod.USER_DEFINED);
        } else if (method.equals("weighted") || method.equals("consensus")) {
            setlogPMethod(LogPMethod.CONSENSUS);
        } else {
            throw new PluginException("No such method: " + method);
        }

        // try to set weights
        if ((params.getProperty("method") != null) &&
        (params.getProperty("method").toLowerCase().equals("weighted")) &&
        (params.getProperty("wvg") != null) &&
        (params.getProperty("wklop") != null) &&
        (params.getProperty("wphys") != null) &&
        (params.getProperty("wuser") != null)) {

            try {
                double wVG = Double.parseDouble(params.getProperty("wvg"));
                double wKLOP = Double.parseDouble(params.getProperty("wklop"));
                double wPHYS = Double.parseDouble(params.getProperty("wphys"));
                double wUSER = Double.parseDouble(params.getProperty("wuser"));
                setWeightOfMethods(wVG, wKLOP, wPHYS, wUSER);
            } catch (NumberFormatException e) {
                throw new PluginException("Incorrect method weights.");
            }
        }

        // A colon-separated list of four numbers in VG, KLOP, PHYS, USER order. For example,
        // "1:0:0.5:0" gives wVG 1, wKLOP 0, wPHYS 0.5 and wUSER 0. This step runs last, so its
        // weights override both the method default and the separate w* properties, whatever the
        // method is.
        if ((params.getProperty("weights") != null) &&
            (params.getProperty("weights").length() > 0)) {
            String weightsString = params.getProperty("weights");
            String [] weights = weightsString.split(":");
            if (weights.length != 4) {
                throw new PluginException("Incorrect method weights: " + weightsString);
            }
            try {
                double wVG = Double.parseDouble(weights[0]);
                double wKLOP = Double.parseDouble(weights[1]);
                double wPHYS = Double.parseDouble(weights[2]);
                double wUSER = Double.parseDouble(weights[3]);
                setWeightOfMethods(wVG, wKLOP, wPHYS, wUSER);
            } catch (NumberFormatException e) {
                throw new PluginException("Incorrect method weights: " + weightsString);
            }
        }

        // Parameters for user defined logP method

        if (this.method == LogPMethod.USER_DEFINED
                || (this.method == LogPMethod.CONSENSUS
                        && userDefinedMethodWeight != 0.0)) {

            setLogPTrainingId(params.getProperty("logptrainingid"));

		}
        double anion = DEF_ANION;
        String astr = params.getProperty("anion");
        // Text that is not a number throws NumberFormatException here, not PluginException.
        if(astr!=null && astr.length()>0) anion = Double.valueOf(astr);
        double kation = DEF_KATION;
        String kstr = params.getProperty("kation");
        if(kstr!=null && kstr.length()>0) kation = Double.valueOf(kstr);
        String pHstr = params.getProperty("pH");
        // Both "pH" and "ph" are accepted. A single pH replaces the whole lower/upper/step range.
        if(pHstr==null || pHstr.length()==0) pHstr = params.getProperty("ph");
        if(pHstr!=null && pHstr.length()>0) {
            double pH = Double.valueOf(pHstr);
            setpH(pH);
        } else {
            double lower = DEF_LOWER;
            String lstr = params.getProperty("lower");
            if(lstr!=null && lstr.length()>0) lower = Double.valueOf(lstr);
            double upper = DEF_UPPER;
            String ustr = params.getProperty("upper");
            if(ustr!=null && ustr.length()>0) upper = Double.valueOf(ustr);
            // Reversed limits are swapped; for example, lower 10 and upper 2 give a range from 2
            // to 10.
            if(upper<lower) {
                double tmp=lower;
                lower=upper;
                upper=tmp;
            }
            double step = DEF_STEP;
            String sstr = params.getProperty("step");
            if(sstr!=null && sstr.length()>0) {
                step = Double.valueOf(sstr);
                // A negative step is made positive. A zero step is rejected unless the range is
                // one point, such as lower = upper = 7.
                if (step < 0) {
                    step  = -step;
                } else if (step == 0 && lower != upper) {
                    throw new PluginException("Step size is zero.");
                }
            }
            logDPredictor.setpHLowerLimit(lower);
            logDPredictor.setpHUpperLimit(upper);
            logDPredictor.setpHStepSize(step);
        }
        // Each call resets all slots to DEF_REFS first. A missing "refN" keeps the default, and an
        // empty "refN" turns the slot off with NaN. For example, ref2="" leaves 1.5, 6.5 and 7.4.
        for(int i=0;i<REF_COUNT;i++) {
            refpHs[i] = DEF_REFS[i];
            String refstr = params.getProperty("ref"+(i+1));
            if(refstr!=null) {
                if(refstr.length()>0)
                    refpHs[i] = Double.valueOf(refstr);
                else
                    refpHs[i] = Double.NaN;
            }
        }
        String pr = params.getProperty("precision");
        // The precision text, which may be null, is passed unchecked to the superclass.
        setDoublePrecision(pr);

        logDPredictor.setCloridIonConcentration(anion);
        logDPredictor.setNaKIonConcentration(kation);

        setpKaCorrectionLibrary(params.getProperty("pkacorrectionlibrary"));


        // Only "true", in any case, turns tautomerization on; a missing property turns it off.
        setConsiderTautomerization("true".equalsIgnoreCase(params.getProperty("considertautomerization")));

    }


    /**
     * Sets the total cloridion concentration.
     * @param c   the concentration
     */
    public void setCloridIonConcentration(double c) {
        logDPredictor.setCloridIonConcentration(c);
    }

    /**
     * Sets the total sodiumion concentration.
     * @param c   the concentration
     */
    public void setNaKIonConcentration(double c) {
        logDPredictor.setNaKIonConcentration(c);
    }

    /**
     * Sets the lower limit of the pH range.
     * @param lower   the limit
     */
    public void setpHLower(double lower) {
        logDPredictor.setpHLowerLimit(lower);
    }

    /**
     * Sets the upper limit of the pH range.
     * @param upper   the limit
     */
    public void setpHUpper(double upper) {
        logDPredictor.setpHUpperLimit(upper);
    }
    /**
     * Sets the step size of the pH range.
     * @param step   the step size
     */
    public void setpHStep(double step) {
        logDPredictor.setpHStepSize(step);
    }
    /**
     * Sets the pH range to a single value.
     * @param pH   the pH value
     */
    public void setpH(double pH) {
        // A single pH is a range with equal limits. The step is set to 1 so that it is not zero.
        logDPredictor.setpHLowerLimit(pH);
        logDPredictor.setpHUpperLimit(pH);
        logDPredictor.setpHStepSize(1);
    }
    /**
     * Sets the tautomerization switch.
     * @param considerTautomerization   true: tautomerization considered
     */
    public void setConsiderTautomerization(boolean considerTautomerization) {
        logDPredictor.setTakeTautomerizaiton(considerTautomerization);
    }


    /**
     * Checks the input molecule.
     * @param mol
     *   the molecule
     * @throws PluginException
     *   if the molecule is a reaction or has R-groups
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        // The superclass checks run before the checks for reactions and R-groups.
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
        // Clearing logDs makes getlogDs return null until the next run().
        logDs = null;
    }

    /**
     * Sets the logP method.
     * @param method the method
     */
    public void setlogPMethod(LogPMethod method) {
        // Weight order is VG/BELDETIA, KLOP, PHYS, USER. This method does not change
        // userDefinedMethodWeight.
        this.method = method;
        switch(method) {
        case CONSENSUS:
            logDPredictor.setWeightOflogPMethods(1.0, 1.0, 1.0, 0.0); // no user
            // defined
            break;
        case BELDETIA:
            logDPredictor.setWeightOflogPMethods(1.0, 0.0, 0.0, 0.0);
            break;
        case USER_DEFINED:
            logDPredictor.setWeightOflogPMethods(0.0, 0.0, 0.0, 1.0);
            break;
        }
    }

    @Deprecated
    public void setlogPMethod(int method) {
        switch (method) {
        case METHOD_VG:
            setlogPMethod(LogPMethod.BELDETIA);
            break;
        case METHOD_KLOP:
            // KLOP and PHYS keep this.method unchanged and set only the weight vector.
            setWeightOfMethods(0.0, 1.0, 0.0, 0.0);
            break;
        case METHOD_PHYS:
            setWeightOfMethods(0.0, 0.0, 1.0, 0.0);
            break;
        case METHOD_USER_DEFINED:
            setlogPMethod(LogPMethod.USER_DEFINED);
            break;
        case METHOD_WEIGHTED:
            setlogPMethod(LogPMethod.CONSENSUS);
            break;
        // Unknown codes fall back to consensus instead of throwing.
        default:
            setlogPMethod(LogPMethod.CONSENSUS);
        }
    }

    @Deprecated
    public void setWeightOfMethods(double wVG, double wKLOP, double wPHYS, double wUSER) {

        // Recorded so that setParameters can tell whether consensus includes the user method.
        userDefinedMethodWeight = wUSER;
        logDPredictor.setWeightOflogPMethods(wVG, wKLOP, wPHYS, wUSER);
    }


    public static String [] getLogPTrainingIds() {
        return logPPlugin.getTrainingIds();
    }

    public void setLogPTrainingId(String trainingId) throws PluginException {

        // Null and empty IDs are rejected before any loading is tried.
        if (trainingId == null || trainingId.length() == 0) {
            throw new PluginException("Training ID is not set.");
        }

        String trainingIdWithPrefix = trainingId;
        // The "logp:" prefix is added when missing, so "abc" becomes "logp:abc" and "logp:abc"
        // stays the same. The error message shows the ID as it was given.
        if(!trainingId.startsWith("logp:"))
            trainingIdWithPrefix = "logp:"+trainingId;
        try {
            logDPredictor.setLogPTrainingResults(TrainerUtils.loadParameters(trainingIdWithPrefix));
        } catch (IOException e) {
             throw new PluginException("Cannot load parameter file for training '" + trainingId + "'.", e);
        }
    }


    /**
     * Use a correction library for the pK<sub>a</sub> predictions.
     * @param correctionLibraryId Id of the correction library or an empty string or null for no correction
     */
    public void setpKaCorrectionLibrary(String correctionLibraryId) {
        logDPredictor.setpKaCorrectionLibrary(correctionLibraryId);
    }

    public boolean run() throws PluginException {
        checkLicense();
        // The whole curve is computed first. Each enabled reference slot is then computed, and
        // refcount is counted again on every run.
        logDs = logDPredictor.predict(mol);

        refcount=0;
        for (int i=0;i<REF_COUNT;i++) {
            if(!Double.isNaN(refpHs[i])) {
                reflogDs[i] = logDPredictor.calclogDatFixpH(refpHs[i]);
                refcount++;
            }
        }

        // A true result means no critical error; warnings are checked separately through
        // getWarningMessage.
        return !logDPredictor.getCriticalErrorFlag();
    }

    /**
     * @return the error message if <code>run()</code>
     *   returns <code>false</code>, empty string otherwise
     */
    public String getErrorMessage() {
        if (logDPredictor.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        } else {
            return "";
        }
    }

    /**
     * @return a warning message after <code>run()</code>
     */
    public String getWarningMessage() {
        // The electrolyte warning is separate from the critical error flag and does not make run()
        // fail.
        return logDPredictor.isValidElectrolyteConcentrations()?"":
            "Cation and anion concentrations should be between 0.0 and 0.25";
    }


    /**
     * Calculate logD at a specific pH and return its value.
     * @param pH
     *    the pH value
     * @return the logD value at the given pH
     */
    public double calclogD(double pH) throws PluginException {
        checkLicense();
        // Computes a fresh value without storing it in logDs or the reference arrays.
        return logDPredictor.calclogDatFixpH(pH);
    }


    public Object[] getResultTypes() {
        return types;
    }
    public double[] getRefpHs() {
        // The array size comes from the last run(), so the NaN pattern of refpHs must not change
        // between run() and this call.
        double[] r = new double[refcount];
        int k=0;
        for(int i=0;i<REF_COUNT;i++) {
            if(!Double.isNaN(refpHs[i]))
                r[k++] = refpHs[i];
        }
        return r;
    }
    /**
     * The reference logDs are taken from the same slots that getRefpHs uses, so the two arrays
     * stay paired by index.
     */
    public double[] getReflogDs() {
        double[] r = new double[refcount];
        int k=0;
        for(int i=0;i<REF_COUNT;i++) {
            if(!Double.isNaN(refpHs[i]))
                r[k++] = reflogDs[i];
        }
        return r;
    }
    public double getlogD() {
        // The first point of the curve; with a single pH, this is the logD at that pH. logDs is
        // null before run().
        return logDs[0];
    }

    public double[] getpHs() {
        double[] pHs = logDPredictor.getpH();
        // The values are copied into a new array, so changing the returned array does not change
        // the predictor's array.
        double[] r = new double[pHs.length];
        for (int i = 0; i < pHs.length; i++) {
            r[i] = pHs[i];
        }
        return r;
    }

    public double[] getlogDs() {
        return logDs;
    }

    /**
     * The same value is returned for every result type.
     */
    public int getResultDomain(Object type) {
        return 2;
    }

    public int getResultCount(Object type) {
        return 1;
    }


    public Object getResult(Object type, int index)
            throws PluginException {
        // index is not used. Both types return two rows: row 0 holds the pH values and row 1 the
        // matching logD values.
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("logD")) {
            return new double[][]{getpHs(), getlogDs()};
        } else if (typestr.equalsIgnoreCase("reflogD")) {
            return new double[][]{getRefpHs(), getReflogDs()};
        } else {
            throw new PluginException("Unknown type: "+type);
        }
    }

    public Object getResult(Object type, String arg) throws PluginException {
        // The argument is read as a pH value; for example, "7.4" computes a fresh logD at pH 7.4.
        double pH = 0;
        try {
            pH = Double.parseDouble(arg);
        } catch (NumberFormatException e) {
            throw new PluginException("Argument string is not a pH value: " + arg);
        }
        return new Double(calclogD(pH));
    }


    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // Only the two-row double[][] built by getResult(type, index) is accepted.
        if (!(result instanceof double[][])) {
            throw new PluginException("Result is not a double[][] object: " + result);
        }
        return format((double[][])result, 3);
    }


    protected Molecule getImageMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        // keepHydrogens comes from the superclass; when it is set, the image molecule gets its
        // explicit hydrogens back.
        if (keepHydrogens) {
            restoreExplicitHydrogens(mol);
        }
        return mol;
    }

    /**
     * Steps run in order: ungroup S-groups, make hydrogens implicit, standardize ionic groups,
     * dearomatize and then aromatize again, and finally set wiggly bonds.
     */
    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
        mol.implicitizeHydrogens(0x7FFF);
        standardizeIonicGroups(mol); // do it before aromatize and setCTWigglyBond
        // Dearomatizing before aromatizing means aromaticity is worked out again from the
        // standardized structure.
        mol.dearomatize();
        mol.aromatize(0x1);
        CleanUtil.setCTWigglyBond(mol);
    }

}
