package beldetia.marvin.plugin;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.HydrogenData;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.MulticenterSgroup;

import com.google.common.base.Function;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Base of the calculator plugins. A plugin is used as
 * <pre>
 *   plugin.setParameters(params);      // optional
 *   plugin.checkMolecule(mol);         // refuses molecules the calculation is not defined for
 *   plugin.setMolecule(mol);           // a standardized copy goes to setInputMolecule
 *   if (!plugin.run()) ... plugin.getErrorMessage();
 *   Object r = plugin.getResult(type, atomIndex);
 * </pre>
 * {@link #run()} of each plugin starts with {@link #checkLicense()}, which refuses to work unless
 * the licence of the plugin's product ({@link #getProductName()}) is valid.
 * <p>
 * Result domains ({@link #getResultDomain(Object)}): 1 for results per atom, 2 for results of
 * the molecule.
 */
public abstract class CalculatorPlugin implements Licensable {

    /** Result domain of per-atom results. */
    protected static final int ATOM_DOMAIN = 1;
    /** Result domain of whole-molecule results. */
    protected static final int MOLECULE_DOMAIN = 2;

    /** Tells molecules with valence errors. */
    private static final Function<Molecule, Boolean> VALENCE_CHECK = new Function<Molecule, Boolean>() {
        public Boolean apply(Molecule mol) {
            return mol.hasValenceError();
        }
    };
    /** Tells query molecules. */
    private static final Function<Molecule, Boolean> QUERY_CHECK = new Function<Molecule, Boolean>() {
        public Boolean apply(Molecule mol) {
            return mol.isQuery();
        }
    };

    /** Whether explicit hydrogens of the input are put back on the result molecule. */
    protected boolean keepHydrogens = false;
    /** The licence environment (e.g. an integration's name) passed to the licence check. */
    protected String licenseEnvironment = "";

    /**
     * The checks are functions so that subclasses can replace what checkMolecule refuses. The
     * default constructor uses the molecule's own valence error and query flags.
     */
    private final Function<Molecule, Boolean> valenceCheck;
    private final Function<Molecule, Boolean> queryCheck;

    private Molecule inputMolecule = null;
    private Molecule calcMolecule = null;
    /** Atoms of the copy that was standardized, by input atom index. */
    private MolAtom[] copiedAtoms = new MolAtom[0];
    private List<HydrogenData> explicitHydrogens = new ArrayList<HydrogenData>();
    /**
     * The number of decimals in formatted results. A negative value is formatted as 0 decimals.
     */
    private int precision = 2;

    protected CalculatorPlugin() {
        this(VALENCE_CHECK, QUERY_CHECK);
    }

    /**
     * @param valenceCheck tells the molecules {@link #checkMolecule(Molecule)} refuses for
     *                     valence errors
     * @param queryCheck   tells the molecules it refuses as queries
     */
    protected CalculatorPlugin(Function<Molecule, Boolean> valenceCheck, Function<Molecule, Boolean> queryCheck) {
        this.valenceCheck = valenceCheck;
        this.queryCheck = queryCheck;
    }

    /**
     * Creates a plugin by class name.
     *
     * @param cl  the plugin class
     * @param jar the jar file the class is loaded from, or null for the class path
     */
    public static CalculatorPlugin create(String cl, String jar) throws PluginException {
        try {
            ClassLoader loader = CalculatorPlugin.class.getClassLoader();
            // A jar path that does not name an existing file falls back to this class's loader.
            // Each call with a jar makes a new loader, so plugins created in two such calls have
            // different classes.
            if (jar != null && new File(jar).isFile()) {
                loader = new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, loader);
            }
            // The class is initialized on loading and needs a no-argument constructor. A class
            // that is not a plugin fails in asSubclass with a ClassCastException. That error is
            // reported as a PluginException, like the reflection and linkage errors.
            return Class.forName(cl, true, loader).asSubclass(CalculatorPlugin.class).getDeclaredConstructor()
                    .newInstance();
        } catch (MalformedURLException | ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new PluginException("Cannot create plugin " + cl + (jar != null ? " from " + jar : "") + ": " + e, e);
        }
    }

    /** The product name of the plugin's licence. */
    public abstract String getProductName();

    /** Sets the calculation parameters (each plugin names its own keys). */
    public abstract void setParameters(Properties params) throws PluginException;

    /** Hands the standardized molecule to the calculation. */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /**
     * Runs the calculation on the molecule set last.
     *
     * @return false if the calculation failed, see {@link #getErrorMessage()}
     * @throws LicenseException if the plugin is not licensed
     */
    public abstract boolean run() throws PluginException;

    /** The result types the parameters asked for. */
    public abstract Object[] getResultTypes();

    public void setLicenseEnvironment(String env) {
        // Null is stored as the empty environment so that the licence check never gets null.
        licenseEnvironment = env == null ? "" : env;
    }

    /** Whether the licence of {@link #getProductName()} is valid in the licence environment. */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    /**
     * @throws LicenseException if the plugin is not licensed
     */
    protected void checkLicense() {
        if (!isLicensed()) {
            throw new LicenseException(getProductName(), licenseEnvironment);
        }
    }

    /** Whether the plugin works on molecules of several fragments at once (else per fragment). */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * Refuses a molecule the calculation is not defined for: no molecule, an empty one, a query or
     * one with valence errors.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        // The checks run in this order, so a query with valence errors is refused as a query.
        if (mol == null || mol.isEmpty()) {
            throw new PluginException("No input molecule.");
        }
        if (queryCheck.apply(mol)) {
            throw new PluginException(getQueryMoleculeErrorMessage(mol));
        }
        if (valenceCheck.apply(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with valence errors.");
        }
    }

    protected String getQueryMoleculeErrorMessage(Molecule mol) {
        return "Calculation result is not defined for query molecules.";
    }

    protected boolean containsPseudoAtom(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).isPseudo()) {
                return true;
            }
        }
        return false;
    }

    protected boolean containsSRUSgroup(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i).getSgroupType() == SgroupType.SRU) {
                return true;
            }
        }
        return false;
    }

    protected boolean containsMulticenterSgroup(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                return true;
            }
        }
        return false;
    }

    /** Whether the molecule has R-group definitions or R-atoms. */
    protected boolean isRgrouped(Molecule mol) {
        // An RgMolecule without definitions still counts when one of its atoms is an R-atom.
        if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) {
            return true;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == MolAtom.RGROUP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the molecule: a standardized copy ({@link #createStandardizedMolecule(Molecule)}) goes
     * to the calculation, the molecule itself is not changed; explicit hydrogens are remembered.
     *
     * @return the molecule the calculation works on
     */
    public Molecule setMolecule(Molecule mol) throws PluginException {
        return setMolecule(mol, true, true, true);
    }

    /**
     * @param standardize            whether the copy is standardized
     * @param keepInput              whether the input is kept for the display molecule
     * @param storeExplicitHydrogens whether explicit hydrogens are remembered for
     *                               {@link #restoreExplicitHydrogens(Molecule)}
     * @return the molecule the calculation works on
     */
    protected Molecule setMolecule(Molecule mol, boolean standardize, boolean keepInput,
            boolean storeExplicitHydrogens) throws PluginException {
        // Hydrogen data is read from the input before copying, and its parent indexes are the
        // input's. Restoring therefore relies on the result molecule keeping the input's atom
        // order.
        explicitHydrogens = storeExplicitHydrogens ? getExplicitHydrogenData(mol, mol.getAtomCount())
                : new ArrayList<HydrogenData>();
        Molecule copy = mol.cloneMolecule();
        // The copy's atoms are taken before standardizing, so getAtomIndex can find them by
        // identity after standardization has removed or reordered atoms.
        copiedAtoms = copy.getAtomArray();
        // The base createStandardizedMolecule changes the copy in place, so without keepInput the
        // display molecule is the standardized one.
        inputMolecule = keepInput ? mol : copy;
        calcMolecule = standardize ? createStandardizedMolecule(copy) : copy;
        setInputMolecule(calcMolecule);
        return calcMolecule;
    }

    /** Standardizes the molecule (a copy of the input) for the calculation; see {@link #standardize(Molecule)}. */
    protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException {
        standardize(mol);
        return mol;
    }

    /** @deprecated use {@link #createStandardizedMolecule(Molecule)} */
    @Deprecated
    protected Molecule createStandardizedMolecule(Molecule mol, boolean standardizeInPlace) throws PluginException {
        return createStandardizedMolecule(mol);
    }

    /**
     * Brings the molecule to the form the calculation expects; the base aromatizes it. Plugins
     * add their own steps and call this one.
     */
    public void standardize(Molecule mol) {
        mol.aromatize();
    }

    /**
     * Writes nitro-like groups in their charge-separated form: an uncharged nitrogen with two
     * double bonds to oxygen gets one of them as N+ - O-.
     */
    protected void standardizeIonicGroups(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom n = mol.getAtom(i);
            if (n.getAtno() != 7 || n.getCharge() != 0) {
                continue;
            }
            MolBond toO = null;
            int doubleO = 0;
            for (int j = 0; j < n.getBondCount(); j++) {
                MolBond b = n.getBond(j);
                MolAtom o = b.getOtherAtom(n);
                // Only neutral terminal oxygens count, and only a nitrogen with exactly two of
                // them changes; the bond to the last one found becomes N+ - O-. E.g. C-N(=O)=O
                // becomes C-[N+](=O)[O-].
                if (b.getType() == MolBond.DOUBLE && o.getAtno() == 8 && o.getCharge() == 0 && o.getBondCount() == 1) {
                    doubleO++;
                    toO = b;
                }
            }
            if (doubleO == 2) {
                toO.setType(MolBond.SINGLE);
                n.setCharge(1);
                toO.getOtherAtom(n).setCharge(-1);
            }
        }
    }

    /** The molecule the calculation works on (standardized). */
    public Molecule getCalcMolecule() {
        return calcMolecule;
    }

    /** A copy of the input molecule, for putting results on it; atom indices are the input's. */
    public Molecule getDisplayMolecule() {
        // A new copy is made on each call, so labels written on it never reach the input.
        return inputMolecule == null ? null : inputMolecule.cloneMoleculeWithDocument();
    }

    /** The dimension (0, 2 or 3) of the input molecule's coordinates. */
    public int getInputMolDim() {
        return inputMolecule == null ? 0 : inputMolecule.getDim();
    }

    /**
     * The input molecule with the results: per-atom results as atom labels (an atom without a
     * result of a type keeps the label of an earlier type), molecule results as properties named
     * by the result type.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        for (Object type : getResultTypes()) {
            if (getResultDomain(type) == ATOM_DOMAIN) {
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    String label = getResultAsString(type, i, getResult(type, i));
                    // An empty text, e.g. from a NaN result, leaves the atom's label as it was.
                    if (!label.isEmpty()) {
                        mol.getAtom(i).setExtraLabel(label);
                    }
                }
            } else {
                // Molecule results are read at index 0.
                mol.setProperty(type.toString(), getResultAsString(type, 0, getResult(type, 0)));
            }
        }
        return mol;
    }

    /** The result structures as documents; the base gives the one result molecule. */
    public PluginMDocSource getResultSource() throws PluginException {
        return new PluginMDocSource(Collections.singletonList(getResultMolecule()).iterator(), 1);
    }

    /** The text of a result: numbers formatted with the set precision. */
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Double || result instanceof Float) {
            double x = ((Number) result).doubleValue();
            // A NaN floating result is shown as empty text. Other types, integers included, go
            // through String.valueOf unformatted, and null shows as "null".
            return Double.isNaN(x) ? "" : format(x);
        }
        return String.valueOf(result);
    }

    /** The number of atoms of the molecule the calculation works on. */
    public int getAtomCount() {
        return calcMolecule == null ? 0 : calcMolecule.getAtomCount();
    }

    /**
     * Index in the calculation's molecule of the input atom with the given index, -1 if
     * standardization removed it.
     */
    public int getAtomIndex(int index) {
        if (calcMolecule == null || index < 0) {
            return -1;
        }
        // An atom that standardization kept is found by identity. When it is gone but the atom
        // counts match, standardization is taken to have built a new molecule in the same order.
        // E.g. with 5 input atoms and atom 2 removed, 4 atoms remain, so index 2 gives -1.
        if (index < copiedAtoms.length) {
            int i = calcMolecule.indexOf(copiedAtoms[index]);
            if (i >= 0 || calcMolecule.getAtomCount() != copiedAtoms.length) {
                return i;
            }
        }
        // the standardization built a new molecule of the same atoms
        return index < calcMolecule.getAtomCount() ? index : -1;
    }

    /** Explicit hydrogens among the first n atoms, with the atom each is bonded to. */
    protected List<HydrogenData> getExplicitHydrogenData(Molecule mol, int n) {
        List<HydrogenData> data = new ArrayList<HydrogenData>();
        for (int i = 0; i < n && i < mol.getAtomCount(); i++) {
            MolAtom h = mol.getAtom(i);
            // Only hydrogens with a single bond to a non-hydrogen count, so H2 and isolated
            // hydrogens are left out.
            if (h.getAtno() == 1 && h.getBondCount() == 1 && h.getLigand(0).getAtno() != 1) {
                data.add(new HydrogenData(mol.indexOf(h.getLigand(0)), h.getMassno(), h.getX(), h.getY(), h.getZ()));
            }
        }
        return data;
    }

    /**
     * Puts the explicit hydrogens of the input back on the molecule, on atoms that carry fewer
     * explicit hydrogens than they had in the input.
     */
    protected void restoreExplicitHydrogens(Molecule mol) {
        int[] missing = new int[mol.getAtomCount()];
        for (HydrogenData d : explicitHydrogens) {
            // Parents beyond the molecule's atoms are skipped.
            if (d.getParentIndex() < missing.length) {
                missing[d.getParentIndex()]++;
            }
        }
        // What is left is how many hydrogens each atom lacks compared with the input. An atom with
        // more than before goes negative and gets none.
        for (int i = 0; i < missing.length; i++) {
            MolAtom a = mol.getAtom(i);
            for (int j = 0; j < a.getLigandCount(); j++) {
                if (a.getLigand(j).getAtno() == 1) {
                    missing[i]--;
                }
            }
        }
        for (HydrogenData d : explicitHydrogens) {
            int p = d.getParentIndex();
            // Stored hydrogens are taken in order, so an atom lacking one gets the coordinates of
            // the first hydrogen stored for it.
            if (p < missing.length && missing[p] > 0) {
                MolAtom parent = mol.getAtom(p);
                MolAtom h = new MolAtom(1, d.getX(), d.getY(), d.getZ());
                h.setMassno(d.getMassno());
                mol.add(h);
                mol.add(new MolBond(parent, h));
                // One implicit hydrogen becomes the added explicit one, and the count never drops
                // below zero.
                if (parent.getImplicitHcount() > 0) {
                    parent.setImplicitHcount(parent.getImplicitHcount() - 1);
                }
                missing[p]--;
            }
        }
    }

    /**
     * Labels an atom of the result molecule with its result; with {@link #keepHydrogens} the
     * hydrogen increment goes on the atom's explicit hydrogens.
     */
    protected void arrangeHydrogenIncerments(Molecule mol, int index, String label, double hIncrement) {
        MolAtom a = mol.getAtom(index);
        // With keepHydrogens, hydrogen atoms are skipped, so the increment their parent wrote on
        // them is kept whatever order the atoms are labelled in.
        if (a.getAtno() == 1 && keepHydrogens) {
            return;
        }
        a.setExtraLabel(label);
        // A zero or NaN increment leaves the hydrogens' labels alone.
        if (keepHydrogens && hIncrement != 0 && !Double.isNaN(hIncrement)) {
            for (int j = 0; j < a.getLigandCount(); j++) {
                if (a.getLigand(j).getAtno() == 1) {
                    a.getLigand(j).setExtraLabel(format(hIncrement));
                }
            }
        }
    }

    /** The document of the molecule, a new one if it has none. */
    public static MDocument getDocument(Molecule mol) {
        MDocument doc = mol.getDocument();
        return doc != null ? doc : new MDocument(mol);
    }

    /** The message of the last failed {@link #run()}; empty if none. */
    public String getErrorMessage() {
        return "";
    }

    /** A warning on the results of the last successful {@link #run()}; empty if none. */
    public String getWarningMessage() {
        return "";
    }

    /**
     * A remark shown with the results of the last run (e.g. that no structures were generated),
     * null if none.
     */
    public String getRemark() {
        return null;
    }

    /**
     * The pH the results belong to; NaN for calculations that do not depend on the pH (the
     * base). pH dependent plugins give the pH they were set to.
     */
    public double getpH() {
        return Double.NaN;
    }

    /**
     * Checks a result type against the valid ones.
     *
     * @throws PluginException if it is not among them
     */
    protected void checkType(String type, String[] range) throws PluginException {
        for (String t : range) {
            // Result types match ignoring case.
            if (t.equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Invalid result type: " + type, PluginException.PARAMETER_ERROR);
    }

    /** The name of a result type as shown in headers and labels. */
    public String getTypeString(Object type) {
        return type.toString();
    }

    /** Result domain of the first result type. */
    public int getResultDomain() {
        Object[] types = getResultTypes();
        // Without result types, the plugin counts as giving molecule results.
        return types == null || types.length == 0 ? MOLECULE_DOMAIN : getResultDomain(types[0]);
    }

    /** Result domain of the type: 1 for results per atom, 2 for results of the molecule. */
    public int getResultDomain(Object type) {
        return MOLECULE_DOMAIN;
    }

    /** The number of results of the type for one molecule. */
    public int getResultCount(Object type) {
        return getResultDomain(type) == ATOM_DOMAIN ? getAtomCount() : 1;
    }

    /**
     * The result of the type for the atom with the given index (ignored for molecule results).
     *
     * @throws PluginException if the plugin has no result of the type
     */
    public Object getResult(Object type, int index) throws PluginException {
        throw new PluginException("No result of type " + type + " in " + getClass().getSimpleName() + ".");
    }

    /** The result of the type for an argument given as text: an atom index. */
    public Object getResult(Object type, String arg) throws PluginException {
        try {
            // Surrounding white space is allowed; anything that is not an integer is a parameter
            // error.
            return getResult(type, Integer.parseInt(arg.trim()));
        } catch (NumberFormatException e) {
            throw new PluginException("Invalid argument for " + type + ": " + arg, PluginException.PARAMETER_ERROR);
        }
    }

    /** The result of the first result type. */
    public Object getResult(int index) throws PluginException {
        return getResult(getResultTypes()[0], index);
    }

    /**
     * Sets the number of decimals results are formatted with.
     *
     * @param precision the number as text; null keeps the current one
     */
    public void setDoublePrecision(String precision) throws PluginException {
        if (precision != null) {
            try {
                setDoublePrecision(Integer.parseInt(precision.trim()));
            } catch (NumberFormatException e) {
                throw new PluginException("Invalid precision: " + precision, PluginException.PARAMETER_ERROR);
            }
        }
    }

    public void setDoublePrecision(int precision) {
        this.precision = precision;
    }

    /** The number with at most the set number of decimals. */
    public String format(double x) {
        return format(x, precision);
    }

    /** A table of numbers, one row a line, the values of a row tab separated, with the given decimals. */
    public String format(double[][] table, int decimals) {
        StringBuilder sb = new StringBuilder();
        for (double[] row : table) {
            for (int j = 0; j < row.length; j++) {
                // Values within a row are separated by tabs, and every row, the last included,
                // ends with a newline.
                sb.append(j > 0 ? "\t" : "").append(format(row[j], decimals));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String format(double x, int decimals) {
        // NaN and infinities are written by String.valueOf, as "NaN", "Infinity" and "-Infinity".
        if (Double.isNaN(x) || Double.isInfinite(x)) {
            return String.valueOf(x);
        }
        // US symbols give a decimal point in every default locale. The pattern has no grouping and
        // no trailing zeros: 3.14159 at 2 decimals is "3.14" and 2.5 is "2.5". Rounding is
        // half-even, so 2.5 at 0 decimals is "2".
        DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        f.setMaximumFractionDigits(Math.max(decimals, 0));
        return f.format(x);
    }
}
