package beldetia.marvin.calculations;

import beldetia.calculations.pka.PKaTrainingResult;
import beldetia.calculations.pka.PKaTrainingUtil;
import beldetia.calculations.pka.ProtonationStates;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * pKa plugin: acidic and basic pKa values of the ionizable atoms and the distribution of the
 * protonation microspecies over pH ({@link ProtonationStates}, on the intrinsic site values of
 * {@code beldetia.calculations.pka.IntrinsicIonization}).
 * <p>
 * Parameters: "type" (comma separated: "acidic", "basic", "msdistr"; default "acidic,basic"),
 * "min" / "max" (the lowest basic and highest acidic value taken into account; default -10 and
 * 20), "pH" (of the "msdistr" result, default 7.4), "lower" / "upper" / "step" (the pH grid of
 * the distributions; default 0, 14, 1), "correctionlibrary" (the id of a correction library
 * trained with cxtrain), "model" ("small" or "large"), "logpercentage" (true: the display shows
 * log10 percentages) and "logpercentagelimit" (their lower bound, default -2).
 * <p>
 * With more ionizable sites than the model ionizes together (8 small, 12 large), the distributions
 * are given for the macrospecies (grouped by charge) and the calculation counts as an overflow.
 * <p>
 * Licence: "Protonation Plugin Group".
 */
public class pKaPlugin extends CalculatorPlugin {

    private static final int SMALL_MODEL_IONS = 8;
    private static final int LARGE_MODEL_IONS = 12;
    /** A species below this percentage everywhere on the pH grid is negligible. */
    private static final double NEGLIGIBLE_PERCENT = 1.0;

    private String[] types = {"acidic", "basic"};
    private double acidicUpper = 20;
    private double basicLower = -10;
    private double pH = 7.4;
    private double pHLower = 0, pHUpper = 14, pHStep = 1;
    private int maxIons = SMALL_MODEL_IONS;
    private boolean showLogPercentage;
    private double logPercentageLimit = -2;
    private String correctionLibraryId;

    private Molecule mol;
    private boolean inputAromatized;
    private ProtonationStates states;
    /** The species shown: microspecies indexes, or (overflow) one entry per charge. */
    private int[][] species;
    private int[] speciesCharge;

    @Override
    public String getProductName() {
        return "Protonation Plugin Group";
    }

    /** The ids of the correction libraries trained with cxtrain. */
    public static String[] getCorrectionLibraryIds() {
        return PKaTrainingUtil.getLibraryIds();
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        String t = params.getProperty("type");
        if (t != null && !t.isBlank()) {
            types = t.trim().split("\\s*,\\s*");
            for (String type : types) {
                checkType(type, new String[] {"acidic", "basic", "msdistr"});
            }
        }
        acidicUpper = number(params, "max", acidicUpper);
        basicLower = number(params, "min", basicLower);
        // "pH" takes precedence over "ph"; with neither key the current value stays.
        pH = number(params, "pH", number(params, "ph", pH));
        pHLower = number(params, "lower", pHLower);
        pHUpper = number(params, "upper", pHUpper);
        pHStep = number(params, "step", pHStep);
        // Checked after all three values are read. A zero or negative step would give no finite
        // grid in getpHs, and an upper bound below the lower one would give a negative point
        // count.
        if (pHStep <= 0 || pHUpper < pHLower) {
            throw new PluginException("Invalid pH range: " + pHLower + " - " + pHUpper + " step " + pHStep + ".",
                    PluginException.PARAMETER_ERROR);
        }
        logPercentageLimit = number(params, "logpercentagelimit", logPercentageLimit);
        // Only "true", in any case, turns it on; without the key the current value is kept.
        showLogPercentage = "true".equalsIgnoreCase(params.getProperty("logpercentage", String.valueOf(showLogPercentage)));
        String model = params.getProperty("model");
        if (model != null) {
            if (!model.equalsIgnoreCase("small") && !model.equalsIgnoreCase("large")) {
                throw new PluginException("Invalid model: " + model, PluginException.PARAMETER_ERROR);
            }
            // Unknown names are rejected above; setModel maps every number other than 1 to the
            // small model.
            setModel(model.equalsIgnoreCase("large") ? 1 : 0);
        }
        String lib = params.getProperty("correctionlibrary");
        // A blank id means no correction library.
        correctionLibraryId = lib == null || lib.isBlank() ? null : lib.trim();
    }

    private static double number(Properties params, String key, double def) throws PluginException {
        String v = params.getProperty(key);
        if (v == null || v.isBlank()) {
            return def;
        }
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new PluginException("Cannot recognize " + key + " " + v + " as number.",
                    PluginException.PARAMETER_ERROR);
        }
    }

    /** Sets the model: 0 small (at most 8 sites ionized together), 1 large (at most 12). */
    public void setModel(int model) {
        maxIons = model == 1 ? LARGE_MODEL_IONS : SMALL_MODEL_IONS;
    }

    public void setpH(double pH) {
        this.pH = pH;
    }

    public void setAcidicpKaUpperLimit(double limit) {
        acidicUpper = limit;
    }

    public void setBasicpKaLowerLimit(double limit) {
        basicLower = limit;
    }

    @Override
    public Molecule setMolecule(Molecule m) throws PluginException {
        // Reset first so that a null molecule, or one without aromatic bonds, does not keep the
        // flag of a previous molecule. The flag is read from the molecule as given, before the
        // superclass call.
        inputAromatized = false;
        for (int i = 0; m != null && i < m.getBondCount(); i++) {
            inputAromatized |= m.getBond(i).getType() == MolBond.AROMATIC;
        }
        return super.setMolecule(m);
    }

    @Override
    protected void setInputMolecule(Molecule m) {
        mol = m;
        // A new molecule drops the previous results; checkRun throws until run() is called again.
        states = null;
    }

    /** Whether the molecule given had aromatic bonds before standardization. */
    public boolean isInputMoleculeAromatized() {
        return inputAromatized;
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        // Stays null without a library id. A load failure is reported as a PluginException
        // carrying its cause.
        PKaTrainingResult corrections = null;
        if (correctionLibraryId != null) {
            try {
                corrections = PKaTrainingUtil.loadCorrectionLibrary(correctionLibraryId);
            } catch (IOException e) {
                throw new PluginException("Cannot load pKa correction library '" + correctionLibraryId + "'.", e);
            }
        }
        // The limits and the model are read here, so changing them after run() takes effect only
        // on the next run().
        states = new ProtonationStates(mol, acidicUpper, basicLower, maxIons, corrections);
        List<int[]> groups = new ArrayList<>();
        List<Integer> charges = new ArrayList<>();
        for (int s = 0; s < states.getCount(); s++) {
            int q = states.getCharge(s);
            // Without overflow g is always -1, so every microspecies is its own group, in the
            // order of the states. On overflow a microspecies joins the group of its charge. For
            // example, charges 0, -1, 0 give groups {0, 2} and {1} with charges [0, -1].
            int g = states.isOverflow() ? charges.indexOf(q) : -1;
            if (g < 0) {
                groups.add(new int[] {s});
                charges.add(q);
            } else {
                int[] old = groups.get(g);
                int[] grown = java.util.Arrays.copyOf(old, old.length + 1);
                grown[old.length] = s;
                groups.set(g, grown);
            }
        }
        // species and speciesCharge stay parallel: entry i of both describes species i.
        species = groups.toArray(new int[0][]);
        speciesCharge = charges.stream().mapToInt(Integer::intValue).toArray();
        return true;
    }

    private void checkRun() {
        if (states == null) {
            throw new IllegalStateException("pKa plugin: run() first.");
        }
    }

    /** Whether the distribution of the (micro)species was asked for. */
    public boolean isMsCalc() {
        for (String t : types) {
            if (t.equalsIgnoreCase("msdistr")) {
                return true;
            }
        }
        return false;
    }

    /** Whether there were more sites than the model ionizes together: species are grouped by charge. */
    public boolean isOverflowCalculation() {
        checkRun();
        return states.isOverflow();
    }

    /** The number of species shown (microspecies, or macrospecies on overflow). */
    public int getMsCount() {
        checkRun();
        return species.length;
    }

    /** The charge of species i. */
    public int getMacroSpeciesCharge(int i) {
        checkRun();
        return speciesCharge[i];
    }

    /**
     * Species i as a molecule; on overflow, the most abundant microspecies of that charge at the
     * pH.
     */
    public Molecule getMsMolecule(int i) {
        checkRun();
        // Starts from the first member and replaces it only on a strictly larger share, so ties
        // keep the lowest microspecies index.
        int best = species[i][0];
        double[] d = states.getDistribution(pH);
        for (int s : species[i]) {
            if (d[s] > d[best]) {
                best = s;
            }
        }
        return states.getMicrospecies(best);
    }

    /** The percentage of species i at the pH. */
    public double getSingleMsDistribution(int i) {
        checkRun();
        return percent(states.getDistribution(pH), i);
    }

    private double percent(double[] d, int i) {
        double sum = 0;
        for (int s : species[i]) {
            sum += d[s];
        }
        // The distribution holds fractions. The members of a group are summed before scaling, so
        // 0.25 + 0.5 gives 75.
        return 100 * sum;
    }

    /** The pH values of the distribution grid. */
    public double[] getpHs() {
        // The small epsilon keeps the upper bound on the grid despite rounding. For example, 0 to
        // 0.3 with step 0.1 divides to 2.9999999999999996, which would floor to 2 and lose 0.3;
        // with the epsilon there are 4 points. The defaults 0, 14, 1 give 15 points. An upper
        // bound that is not on a step is left out: 0 to 1 with step 0.3 gives 0, 0.3, 0.6, 0.9.
        int n = (int) Math.floor((pHUpper - pHLower) / pHStep + 1e-9) + 1;
        double[] p = new double[n];
        for (int i = 0; i < n; i++) {
            // Each point is computed from the lower bound rather than by repeated addition, so
            // rounding errors do not accumulate.
            p[i] = pHLower + i * pHStep;
        }
        return p;
    }

    /** The percentages of the species over the pH grid: [species][pH]. */
    public double[][] getMsDistributions() {
        checkRun();
        double[] pHs = getpHs();
        double[][] r = new double[species.length][pHs.length];
        for (int j = 0; j < pHs.length; j++) {
            // One distribution per grid point, shared by all species.
            double[] d = states.getDistribution(pHs[j]);
            for (int i = 0; i < species.length; i++) {
                r[i][j] = percent(d, i);
            }
        }
        return r;
    }

    /** Whether the species (its percentages over the pH grid) stays below 1 % everywhere. */
    public boolean isNegligible(double[] distribution) {
        // Expects percentages as returned by getMsDistributions. Exactly 1 % counts as not
        // negligible, and an empty array counts as negligible.
        for (double p : distribution) {
            if (p >= NEGLIGIBLE_PERCENT) {
                return false;
            }
        }
        return true;
    }

    public boolean getShowLogPercentage() {
        return showLogPercentage;
    }

    /** The lower bound of the log10 percentage axis. */
    public double getLogPercentageLimit() {
        return logPercentageLimit;
    }

    @Override
    public Object[] getResultTypes() {
        // A copy, so callers cannot change the requested types.
        return types.clone();
    }

    @Override
    public int getResultDomain(Object type) {
        // Every type other than "msdistr" is per atom.
        return "msdistr".equalsIgnoreCase(type.toString()) ? MOLECULE_DOMAIN : ATOM_DOMAIN;
    }

    @Override
    public int getResultCount(Object type) {
        return "msdistr".equalsIgnoreCase(type.toString()) ? getMsCount() : getAtomCount();
    }

    /**
     * "acidic" / "basic": the value of the atom with the given index (NaN if it is no such site);
     * "msdistr": the percentage of species index at the pH.
     */
    @Override
    public Object getResult(Object type, int index) throws PluginException {
        checkRun();
        String t = type.toString();
        if (t.equalsIgnoreCase("acidic")) {
            // An index past the atoms gives NaN without asking the states.
            return index < mol.getAtomCount() ? states.getAcidicpKa(index) : Double.NaN;
        } else if (t.equalsIgnoreCase("basic")) {
            return index < mol.getAtomCount() ? states.getBasicpKa(index) : Double.NaN;
        } else if (t.equalsIgnoreCase("msdistr")) {
            return getSingleMsDistribution(index);
        }
        return super.getResult(type, index);
    }

    @Override
    public String getErrorMessage() {
        // Empty when run() has not been called or nothing overflowed.
        return states != null && states.isOverflow()
                ? "More ionizable sites than the model handles; species are grouped by charge." : "";
    }
}
