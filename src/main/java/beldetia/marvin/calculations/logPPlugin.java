package beldetia.marvin.calculations;

import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.logp.LogPPredictor;
import beldetia.calculations.training.logp.LogPPredictorImpl;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Logarithmic octanol/water partition coefficient calculation plugin (logP and logD).
 */
public class logPPlugin extends CalculatorPlugin {
    /**
     * Calculates with beldetia method (weights 1:0:0:0).
     * @deprecated use the string parameter not the method index.
     */
    @Deprecated
    public static final int METHOD_VG = 1;

    /**
     * Calculates with logKlop method (weights 0:1:0:0).
     * @deprecated use the string parameter not the method index.
     */
    @Deprecated
    public static final int METHOD_KLOP = 2;

    /**
     * Calculates with physical method (weights 0:0:1:0).
     * @deprecated use the string parameter not the method index.
     */
    @Deprecated
    public static final int METHOD_PHYS = 3;

    /**
     * Calculates with user defined method.
     * @deprecated use the string parameter not the method index.
     */
    @Deprecated
    public static final int METHOD_USER_DEFINED = 4;

    /**
     * Calculates with consensus method.
     * @deprecated use the string parameter not the method index.
     */
    @Deprecated
    public static final int METHOD_WEIGHTED = 5;

    /**
     * Default chloride ion concentration.
     */
    private static final double DEF_ANION = 0.1;

    /**
     * Default cation concentration.
     */
    private static final double DEF_KATION = 0.1;
    /**
     * Increments whose magnitude is at or below this limit are treated as rounding noise and are
     * not added as a molecule property.
     */
    private static final double STRUCTURAL_INCREMENT_DISPLAY_LIMIT = 0.001;

    /**
     * Prefix that marks logP trainings among all stored training ids; it is stripped when ids are
     * listed and added back when a training is loaded.
     */
    static final String LOGP_TRAINING_ID_PREFIX = "logp:";

    private static String[] TYPE_RANGE =
        { "logP", "logPTrue", "logPMicro", "logPNonionic", "logDpI", "increments", "inch", "structuralincrement" };

    /**
     * Result types actually produced by the last run; "logP" in the user types may be expanded
     * here into several component types.
     */
    private Object[] types = { "logPTrue" };
    /**
     * Result types requested by the user, in request order; these drive the calculation loop and
     * the text output columns.
     */
    private Object[] utypes = { "logPTrue" };

    private LogPPredictorImpl logPPredictor = null;

    private Molecule mol = null;
    private boolean inch = false;

    /**
     * Each result pair holds the value at index 0 and its standard error at index 1; NaN means not
     * calculated.
     */
    private double[] logPMicro = { Double.NaN , Double.NaN };
    private double[] logPNonionic = { Double.NaN , Double.NaN };
    private double[] logDpI = { Double.NaN , Double.NaN };
    private double[] logPTrue = { Double.NaN , Double.NaN };
    private double[] logPSingle = { Double.NaN , Double.NaN };

    private LogPMethod method;
    private double userDefinedMethodWeight = 0;
    private boolean considerTautomerization = false;
    private double[] atomicIncrements;
    private boolean needError = false;

    /**
     * Set only when a numeric pH was parsed; it changes the display name of the logPTrue result.
     */
    private boolean pHSet = false;


    public logPPlugin() {
        logPPredictor = new LogPPredictorImpl();
    }

    public String getProductName() {
        return "Partitioning Plugin Group";
    }

    public void setParameters(Properties params) throws PluginException {
        // The method name is compared in lower case and defaults to consensus; an unknown name
        // aborts before any other parameter is applied.
        String method = params.getProperty("method", "consensus").toLowerCase();
        if (method.equals("vg") || method.equals("beldetia")) {
            setlogPMethod(LogPMethod.BELDETIA);
        } else if (method.equals("klop")) {
            // KLOP and PHYS have no LogPMethod constant, so the int overload is used and
            // this.method is cleared.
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

        if (params.getProperty("error") != null) {
            needError = params.getProperty("error").equalsIgnoreCase("true");
        }

        // Explicit weights in the wvg/wklop/wphys/wuser form apply only when the method is
        // literally "weighted" (not "consensus") and all four are present.
        if (params.getProperty("method") != null
                && params.getProperty("method").toLowerCase().equals("weighted")
                && params.getProperty("wvg") != null
                && params.getProperty("wklop") != null
                && params.getProperty("wphys") != null
                && params.getProperty("wuser") != null) {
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

        // The "weights" string overrides weights set above, e.g. "1:0:0:0" selects only the first
        // method; anything other than four colon-separated numbers is rejected.
        if (params.getProperty("weights") != null && params.getProperty("weights").length() > 0) {
            String weightsString = params.getProperty("weights");
            String[] weights = weightsString.split(":");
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

        // A training must be loaded whenever the user defined model contributes, so a missing
        // trainingid throws here.
        if (this.method == LogPMethod.USER_DEFINED
            || (this.method == LogPMethod.CONSENSUS && userDefinedMethodWeight != 0)) {
            setTraining(params.getProperty("trainingid"));
        }

        double anion = DEF_ANION;
        String astr = params.getProperty("anion");
        if (astr != null && astr.length() > 0) {
            // A non-numeric anion or kation value throws NumberFormatException rather than
            // PluginException.
            anion = Double.valueOf(astr).doubleValue();
        }

        double kation = DEF_KATION;
        String kstr = params.getProperty("kation");
        if (kstr != null && kstr.length() > 0) {
            kation = Double.valueOf(kstr).doubleValue();
        }

        String chtypes = params.getProperty("type");
        setUserTypes(chtypes);
        // "implh" is accepted as an alias of "inch".
        inch = "true".equalsIgnoreCase(params.getProperty("inch")) || "true".equalsIgnoreCase(params.getProperty("implh"));

        String pr = params.getProperty("precision");
        setDoublePrecision(pr);

        setCloridIonConcentration(anion);
        setNaKIonConcentration(kation);
        setConsiderTautomerization("true".equalsIgnoreCase(params.getProperty("considertautomerization")) || "true".equalsIgnoreCase(params.getProperty("majortautomer")));
        // Both "pH" and "ph" are accepted; the first takes precedence unless it is empty.
        String pHString = params.getProperty("pH");
        if (pHString == null || pHString.length() == 0) {
            pHString = params.getProperty("ph");
        }
        if (pHString != null && pHString.length() > 0) {
            try {
                double pH = Double.parseDouble(pHString);
                logPPredictor.setPH(pH);
                pHSet = true;
            } catch (NumberFormatException e) {
                throw new PluginException("Cannot recognize pH " + pHString + " as number.");
            }
        }
    }

    /**
     * Sets the chloride ion concentration.
     * Concentration should be between 0 and 0.25 M.
     * Must be set before run.
     * @param c the chloride ion concentration in molar.
     */
    public void setCloridIonConcentration(double c) {
        this.logPPredictor.setCloridIonConcentration(c);
    }

    /**
     * Sets the sodium or potassium ion concentration. (same values used)
     * Concentration should be between 0 and 0.25 M.
     * Must be set before run.
     * @param c ion concentration in molar.
     */
    public void setNaKIonConcentration(double c) {
        this.logPPredictor.setNaKIonConcentration(c);
    }

    /**
     * Set whether the input molecule is replaced by its canonical tautomeric form
     * before the calculation.
     *
     * @param considerTautomerization true to use the canonical tautomeric form.
     */
    public void setConsiderTautomerization(boolean considerTautomerization) {
        this.considerTautomerization = considerTautomerization;
    }

    /**
     * Set whether the calculation should consider the dominant tautomeric form of the molecule.
     *
     * @param takeMajorTautomericForm true if the major tautomere should be considered.
     * @deprecated use {@link #setConsiderTautomerization(boolean)}.
     */
    @Deprecated
    public void setTakeMajorTatomericForm(boolean takeMajorTautomericForm) {
        this.setConsiderTautomerization(takeMajorTautomericForm);
    }

    /**
     * With tautomerization on, the calculation runs on the standardized canonical tautomer instead
     * of the given molecule; otherwise the input is used unchanged.
     */
    protected final Molecule createModifiedInputMolecule(Molecule mol) throws PluginException {
        if (this.considerTautomerization) {
            TautomerizationPlugin tplugin = new TautomerizationPlugin();
            tplugin.setMolecule(mol);
            tplugin.setTakeCanonicalForm(true);
            tplugin.setTakePartialNeutralization(true);
            tplugin.setNormalTautomerGenerationMode(true);
            tplugin.run();
            Molecule canonicalTautomericForm = tplugin.getStructure(0);
            this.standardize(canonicalTautomericForm);
            return canonicalTautomericForm;
        } else {
            return mol;
        }
    }

    /**
     * A null string keeps the previous types; each comma-separated token must be one of TYPE_RANGE
     * or checkType rejects it.
     */
    public void setUserTypes(String chtypes) throws PluginException {
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            // The array is sized from the token count up front, so it is filled exactly once by
            // the loop below.
            utypes = new Object[st.countTokens()];

            for (int i=0; st.hasMoreTokens(); ++i) {
                String token = st.nextToken();
                checkType(token, TYPE_RANGE);
                utypes[i] = token;
            }
        }
    }

    /**
     * Rejects reactions and molecules with R-groups.
     * @exception PluginException if the molecule is not supported
     */
    public void checkMolecule(Molecule mol) throws PluginException{
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation is not defined for reactions.");
        }

        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }


    /**
     * Set and configure the method used in the calculation.
     * @param method the logP method
     */
    public void setlogPMethod(LogPMethod method) {
        // KLOP, PHYS and any other value only record the method and leave the current weights in
        // place.
        this.method = method;
        switch (method) {
            case CONSENSUS:
                logPPredictor.setWeightOfMethods(1.0, 1.0, 1.0, 0.0);
                break;
            case BELDETIA:
                logPPredictor.setWeightOfMethods(1.0, 0.0, 0.0, 0.0);
                break;
            case USER_DEFINED:
                logPPredictor.setWeightOfMethods(0.0, 0.0, 0.0, 1.0);
                break;
            default:
                break;
        }
    }

    /**
     * Set and configure the method used in the calculation.
     * Default: METHOD_WEIGHTED.
     * @param method one of METHOD_VG, METHOD_KLOP, METHOD_PHYS, METHOD_USER_DEFINED, METHOD_WEIGHTED
     * @deprecated use the {@link #setlogPMethod(LogPMethod method)} method.
     */

    @Deprecated
    public void setlogPMethod(int method) {
        // Unknown indices fall back to consensus, so this never throws.
        switch (method) {
            case METHOD_VG:
                this.setlogPMethod(LogPMethod.BELDETIA);
                break;
            case METHOD_KLOP:
                this.method = null;
                logPPredictor.setWeightOfMethods(0.0, 1.0, 0.0, 0.0);
                break;
            case METHOD_PHYS:
                this.method = null;
                logPPredictor.setWeightOfMethods(0.0, 0.0, 1.0, 0.0);
                break;
            case METHOD_USER_DEFINED:
                this.setlogPMethod(LogPMethod.USER_DEFINED);
                break;
            case METHOD_WEIGHTED:
                this.setlogPMethod(LogPMethod.CONSENSUS);
                break;
            default:
                this.setlogPMethod(LogPMethod.CONSENSUS);
        }
    }

    /**
     * Sets the weight of different methods for consensus model.
     * @param wVG weight of VG method
     * @param wKLOP weight of KLOP method
     * @param wPHYS weight of PHYS method
     * @param wUSER weight of USER method
     * @deprecated
     */
    @Deprecated
    public void setWeightOfMethods(double wVG, double wKLOP, double wPHYS, double wUSER) {
        // The user weight is kept so setParameters can tell whether a consensus run needs a
        // training.
        this.userDefinedMethodWeight = wUSER;
        logPPredictor.setWeightOfMethods(wVG, wKLOP, wPHYS, wUSER);
    }

    public static String[] getTrainingIds() {
        // Only ids with the "logp:" prefix are returned, and without the prefix, e.g. "logp:set1"
        // is listed as "set1".
        List<String> allTrainingIds = Arrays.asList(TrainerUtils.getTrainingIds());
        List<String> logPTrainingIds = new ArrayList<String>();
        for (String trainingId : allTrainingIds)
            if (trainingId.startsWith(LOGP_TRAINING_ID_PREFIX)) {
                logPTrainingIds.add(trainingId.substring(LOGP_TRAINING_ID_PREFIX.length()));
            }
        final String[] trainingIds = new String[logPTrainingIds.size()];
        logPTrainingIds.toArray(trainingIds);
        return trainingIds;
    }

    /**
     * Loads the training results for the user defined method.
     * @param trainingId  calibration data training identifier.
     */
    public void setTraining(String trainingId) throws PluginException{
        if (trainingId == null || trainingId.length() == 0) {
            throw new PluginException("Training ID is not set.");
        }
        // Ids may be given with or without the prefix; "set1" and "logp:set1" load the same
        // training.
        String trainingIdWithPrefix = trainingId;
        if (!trainingId.startsWith(LOGP_TRAINING_ID_PREFIX)) {
            trainingIdWithPrefix = LOGP_TRAINING_ID_PREFIX + trainingId;
        }
        try {
            logPPredictor.setTrainingResults(TrainerUtils.loadParameters(trainingIdWithPrefix));
        } catch (IOException e) {
            throw new PluginException("Cannot load parameter file for training '" + trainingId + "'.", e);
        }
    }

    /**
     * Calculator Plugin run method implementation.
     * Performs the calculation.
     * @return validity of the molecular structure for logP/logD calculation
     * @exception PluginException
     */
    public boolean run() throws PluginException {
        checkLicense();

        // Cached atomic increments belong to the previous molecule, so they are dropped and
        // recomputed lazily on demand.
        atomicIncrements = null;

        // All results are reset to NaN so types not requested in this run never report values from
        // an earlier run.
        logPMicro = new double[] { Double.NaN , Double.NaN };
        logPNonionic = new double[] { Double.NaN , Double.NaN };
        logDpI = new double[] { Double.NaN , Double.NaN };
        logPTrue = new double[] { Double.NaN , Double.NaN };
        logPSingle = new double[] { Double.NaN , Double.NaN };

        for (int i=0; i<utypes.length; ++i) {
            String typestr = utypes[i].toString();
            if (typestr.equalsIgnoreCase("logP")) {
                // "logP" needs all three component predictions before they can be merged into one
                // value.
                logPPredictor.setLogPMethod(LogPPredictor.MethodType.NEUTRAL);
                logPNonionic = logPPredictor.predictWithError(mol);

                logPPredictor.setLogPMethod(LogPPredictor.MethodType.AMPHOTER);
                logDpI = logPPredictor.predictWithError(mol);

                logPPredictor.setLogPMethod(LogPPredictor.MethodType.IONIC);
                logPMicro = logPPredictor.predictWithError(mol);

                // The single logP exists only when the available components agree at display
                // precision.
                logPSingle = getSingleValue(logPMicro, logPNonionic, logDpI);

            } else if (typestr.equalsIgnoreCase("logPNonionic")) {
                logPPredictor.setLogPMethod(LogPPredictor.MethodType.NEUTRAL);
                logPNonionic = logPPredictor.predictWithError(mol);

            } else if (typestr.equalsIgnoreCase("logDpI")) {
                logPPredictor.setLogPMethod(LogPPredictor.MethodType.AMPHOTER);
                logDpI = logPPredictor.predictWithError(mol);

            } else if (typestr.equalsIgnoreCase("logPTrue")) {
                logPPredictor.setLogPMethod(LogPPredictor.MethodType.TRUE);
                logPTrue = logPPredictor.predictWithError(mol);

            } else {
                // Any remaining type, including increment types, computes the ionic value; the
                // increments themselves are computed later on request.
                logPPredictor.setLogPMethod(LogPPredictor.MethodType.IONIC);
                logPMicro = logPPredictor.predictWithError(mol);
            }
        }

        // When the components disagree, "logP" is replaced by its individual components; logPMicro
        // is omitted if it prints the same as logPNonionic.
        Vector<String> v = new Vector<String>();
        for (int i=0; i<utypes.length; ++i) {
            String typestr = utypes[i].toString();
            if (typestr.equalsIgnoreCase("logP")) {
                if (!Double.isNaN(logPSingle[0])) {
                    v.addElement("logP");
                } else {
                    if (!Double.isNaN(logPMicro[0]) && !format(logPMicro[0]).equals(format(logPNonionic[0]))) {
                        v.addElement("logPMicro");
                    }
                    if (!Double.isNaN(logPNonionic[0])) {
                        v.addElement("logPNonionic");
                    }
                    if (!Double.isNaN(logDpI[0])) {
                        v.addElement("logDpI");
                    }
                }
            } else {
                v.addElement(utypes[i].toString());
            }
        }
        types = new Object [v.size()];
        for (int i=0; i<types.length; ++i) {
            types[i] = v.elementAt(i);
        }

        return logPPredictor.isValid();
    }

    /**
     * Get the error message after the run() command.
     * @return the error message
     */
    public String getErrorMessage() {
        if (!logPPredictor.isValid())
            return "Inconsistent molecular structure.";
        return "";
    }

    /**
     * Get the warning message after the run() command.
     * @return the warning message
     */
    public String getWarningMessage() {
        return logPPredictor.isValidElectrolyteConcentrations() ? "" : "Cation and anion concentrations should be between 0.0 and 0.25";
    }

    private double[] getSingleValue(double[] x1, double[] x2, double[] x3) {
        return new double[] { getSingleValue(x1[0], x2[0], x3[0]), getSingleValue(x1[1], x2[1], x3[1]) };
    }

    /**
     * Returns the first non-NaN value if every non-NaN value formats to the same string, otherwise
     * NaN. E.g. 1.234 and 1.231 at two decimals both print "1.23" and yield 1.234; if all three
     * are NaN, NaN is returned.
     */
    private double getSingleValue(double x1, double x2, double x3) {
        String str1 = Double.isNaN(x1) ? null : format(x1);
        String str2 = Double.isNaN(x2) ? null : format(x2);
        String str3 = Double.isNaN(x3) ? null : format(x3);

        if (str1 != null) {
            if (str2 != null) {
                if (str3 != null) {
                    return str1.equals(str2) && str1.equals(str3) ? x1 : Double.NaN;
                }
                return str1.equals(str2) ? x1 : Double.NaN;
            }
            if (str3 != null) {
                return str1.equals(str3) ? x1 : Double.NaN;
            }
            return x1;
        }
        if (str2 != null) {
            if (str3 != null) {
                return str2.equals(str3) ? x2 : Double.NaN;
            }
            return x2;
        }
        return x3;
    }

    /**
     * Returns the logP of the ionic species.
     *
     * @return the logPMicro
     */
    public double getlogPMicro() {
        return logPMicro[0];
    }

    /**
     * Returns the logP of the nonionic species.
     *
     * @return the logPNonionic
     */
    public double getlogPNonionic() {
        return logPNonionic[0];
    }

    /**
     * Returns the logD value corresponding to the isoelectric point of the molecule.
     *
     * @return the logDpI
     */
    public double getlogDpI() {
        return logDpI[0];
    }

    /**
     * Returns the logP value, or the logP of the major microspecies if pH is set.
     *
     * @return the logPTrue
     */
    public double getlogPTrue() {
        return logPTrue[0];
    }

    /**
     * Returns the logP increment of the atom.
     * @param index atom index.
     * @return the increment, or NaN if it is not available.
     */
    public double getAtomlogPIncrement(int index) {
        // Increments are computed once per run for the whole molecule and reused for later atom
        // indices.
        if (atomicIncrements == null) {
            atomicIncrements = logPPredictor.predictAtomicIncrements(this.mol);
        }
        // The plugin atom index is mapped first; -1 or an index beyond the computed array gives
        // NaN.
        int idx = getAtomIndex(index);
        if (idx != -1 && idx < atomicIncrements.length) {
            return atomicIncrements[idx];
        }
        return Double.NaN;
    }

    /**
     * Returns the logP increment of the atom.
     * @param index atom index.
     * @return the increment, or NaN if it is not available.
     *
     * @deprecated use {@link logPPlugin#getAtomlogPIncrement(int)}.
     */
    @Deprecated
    public double getAtomlogPHIncrement(int index) {
        return this.getAtomlogPIncrement(index);
    }

    /**
     * Returns the total for structure based components of logP.
     * @return total structural icrement of the molecule.
     */
    public double getStructurallogPIncrement() {
        // This predicts the structural increment again on every call; only the value, index 0, is
        // returned.
        return logPPredictor.predictStructuralIncrement(this.mol)[0];
    }


    public Object[] getResultTypes() {
        return types;
    }

    public Object[] getUserTypes() {
        return utypes;
    }

    /**
     * Gets the type string describing the result.
     * @param type result type
     * @return description of the result type
     */
    public String getTypeString(Object type) {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("logPMicro")) {
            return "logP of ionic species";
        } else if (typestr.equalsIgnoreCase("logPNonionic")) {
            return "logP of nonionic species";
        } else if (typestr.equalsIgnoreCase("logDpI")) {
            return "logD at pI";
        } else if (typestr.equalsIgnoreCase("logPTrue")) {
            if (this.pHSet) {
                return "logP of major-ms";
            }
            return "logP";
        } else if (typestr.equalsIgnoreCase("structuralincrement")) {
            return "Structural increment";
        }
        return typestr;
    }

    /**
     * Gets the result domain dimension.
     * @param type result type
     * @return the result domain dimension (2: molecule, 1: atom).
     */
    public int getResultDomain(Object type) {
        // Types beginning with "log" are molecule-level; increment types are per atom.
        String typestr = type.toString().toLowerCase();
        if (typestr.startsWith("log")) {
            return 2;
        }
        return 1;
    }

    /**
     * Gets the result count.
     * @param type result type
     * @return the number of atoms (for atom domain) 1 (for molecule domain)
     */
    public int getResultCount(Object type) {
        String typestr = type.toString().toLowerCase();
        if (typestr.startsWith("log")) {
            return 1;
        }
        return getAtomCount();
    }

    /**
     *
     * @param type result type
     * @param index the atom index
     * @return the result value for the given type
     * @throws PluginException shouldn't happen
     */
    public Object getResult(Object type, int index) throws PluginException {
        return getResult(type, index, 0);
    }

    public double getStandardError(Object type, int index) {
        return getResult(type, index, 1);
    }

    /**
     * Per-atom and structural increments have no standard error, so index 1 gives NaN for them.
     */
    private double getResult(Object type, int index, int resultIndex) {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("increments")) {
            return (resultIndex == 0) ? getAtomlogPIncrement(index) : Double.NaN;
        } else if (typestr.equalsIgnoreCase("inch") || typestr.equalsIgnoreCase("implh")) {
            return (resultIndex == 0) ? getAtomlogPHIncrement(index) : Double.NaN;
        } else if (typestr.equalsIgnoreCase("structuralincrement")) {
            return (resultIndex == 0) ? getStructurallogPIncrement() : Double.NaN;
        } else if (typestr.equalsIgnoreCase("logPNonionic")) {
            return logPNonionic[resultIndex];
        } else if (typestr.equalsIgnoreCase("logDpI")) {
            return logDpI[resultIndex];
        } else if (typestr.equalsIgnoreCase("logPTrue")) {
            return logPTrue[resultIndex];
        } else if (typestr.equalsIgnoreCase("logP")) {
            return logPSingle[resultIndex];
        } else {
            return logPMicro[resultIndex];
        }
    }


    /**
     * Gets the result converted to String.
     * @param type result type
     * @param index the atom index
     * @param result result
     * @return logP or logD
     * @throws PluginException shouldn't happen
     */
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        String typestr = type.toString();
        if (result instanceof Double) {
            double x = ((Double)result).doubleValue();
            // For inch/implh, zero increments are shown blank as well as NaN ones.
            if ((x == 0.0 || Double.isNaN(x)) && (typestr.equalsIgnoreCase("inch") || typestr.equalsIgnoreCase("implh"))) {
                return "";
            }
            return Double.isNaN(x) ? "" : format(x);
        }
        throw new PluginException("Result is not a Double object: "+result);
    }

    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        for (int t=0; t<types.length; ++t) {
            Object type = types[t];
            // atom domain
            if (getResultDomain(type) == 1) {
                // Atom labels use the result types produced by the last run, not the user types.
                for (int i=mol.getAtomCount()-1; i>=0; --i) {
                    Object result = getResult(type, i);
                    String label = getResultAsString(type, i, result);
                    mol.getAtom(i).setExtraLabel(label);
                }
            } else {
                Object result = getResult(type, 0);
                double error = getStandardError(type, 0);
                // The error is appended as " ± value" only when it is available.
                String errorString = Double.isNaN(error) ? "" : " \u00b1 " + format(error);
                mol.setProperty(type.toString(), getResultAsString(type, 0, result) + errorString);
            }
        }

        // The structural increment is added only when per-atom increments are shown, so the atom
        // labels can be read against it.
        if (Arrays.asList(types).contains("increments") && Math.abs(getStructurallogPIncrement()) > STRUCTURAL_INCREMENT_DISPLAY_LIMIT) { // filter out small (likely rounded) increments
            mol.setProperty(getTypeString("structuralincrement"),
                            getResultAsString("structuralincrement", 0, getResult("structuralincrement", 0)));
        }
        if (keepHydrogens) {
            restoreExplicitHydrogens(mol);
        }
        return mol;
    }

    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
        // A very large limit so that all eligible explicit hydrogens are made implicit.
        mol.implicitizeHydrogens(32767);
        standardizeIonicGroups(mol);
        // Dearomatizing first and then aromatizing again gives a uniform aromatic form whatever
        // the input form was.
        mol.dearomatize();
        mol.aromatize(1);
        CleanUtil.setCTWigglyBond(mol);
    }

    /**
     * @return true if the result object supplies standard error of the calculated value for each result type.
     */
    public boolean needError() {
        return needError;
    }
}
