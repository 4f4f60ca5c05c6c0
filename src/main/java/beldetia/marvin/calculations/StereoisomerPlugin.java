/*
 * Wraps a stereoisomer enumeration library as a calculator plugin. Options set through
 * setParameters or the setters are held in fields, and run() turns them into a
 * StereoisomerSettings object. run() then enumerates the isomers of the molecule given to
 * setInputMolecule and stores them in an array. The getResult methods, getResultSource and
 * ResultIterator all read that array, so they depend on run() having filled it. If a progress
 * monitor is set, it advances once per isomer, and cancelling it stops the enumeration while
 * keeping the isomers gathered so far.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.calculations.stereoisomers.StereoisomerEnumeration;
import com.beldetia.calculations.stereoisomers.StereoisomerSettings;
import com.google.common.collect.ImmutableList;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

@Deprecated
public class StereoisomerPlugin extends CalculatorPlugin {

    /**
     * Returned by getWarningMessage only when the last run produced no stereoisomers.
     */
    private String warningmsg = "";
    /**
     * Allowed tokens for the "type" parameter, checked token by token in setParameters.
     */
    private static String[] TYPE_RANGE = new String[]{"structure", "structures", "count"};
    /**
     * Result types used when no "type" parameter is given; setParameters replaces the whole array
     * rather than adding to it.
     */
    private Object[] type = new Object[] {"structure"};

    /**
     * Consider tetrahedral stereo centers only
     */
    public static final int TETRAHEDRAL = 1;
    /**
     * Consider double bonds only
     */
    public static final int DOUBLE_BOND = 2;
    /**
     * Consider both
     */
    public static final int BOTH = 3;

    /**
     * Iterates over the stereoisomers as documents, used by getResultSource.
     */
    private class ResultIterator implements Iterator {
        /**
         * Index of the next isomer to hand out; each ResultIterator keeps its own count.
         */
        private int currentCount = 0;

        public boolean hasNext() {
            // Reads the count from the array that run() stored, so the iterator sees whatever the
            // most recent run produced.
            return currentCount < getStructureCount();
        }

        public Object next() {
            // Returns null instead of throwing once exhausted; the post-increment means the first
            // call returns isomer 0.
            return hasNext() ? getDocument(getStructure(currentCount++)) : null;
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    }

    private Molecule mol = null;
    private Molecule[] stereoisomers = null;
    /**
     * -1 means no limit; run() passes a limit to the settings only when this is -1 or greater is
     * exceeded, that is when the value is above -1.
     */
    private int maxNumberOfStereoisomers = -1;
    private boolean check3DStereo = false;
    private boolean in3D = false;
    /**
     * Expected to be TETRAHEDRAL, DOUBLE_BOND or BOTH; any other value, including the initial 0,
     * makes run() leave the stereoisomer type as StereoisomerSettings.create() sets it.
     */
    private int stereoisomerism;
    private boolean protectTetrahedralStereo = false;
    private boolean protectDoubleBondStereo = false;
    /**
     * When null, the progress methods below do nothing apart from resetting the counter.
     */
    private MProgressMonitor pm = null;
    private int progressValue = 0;
    /**
     * Upper bound of the progress range, assigned only in initProgressMonitor and only when a
     * monitor exists.
     */
    private int maxProgressValue;


    public String getProductName() {
        return "Isomers Plugin Group";
    }

    /**
     * Isomer generation is not defined on multi-fragment molecules
     *
     * @return false, multi-fragment molecules are not handled by this plugin
     */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * set a progress monitor
     */
    public void setProgressMonitor(MProgressMonitor pmon) {
        pm = pmon;
    }

    /**
     * Sets the parameters of the calculation.
     * <p/>
     * The <code>params</code> Properties variable should have one or more of
     * the following properties:<br>
     * <code>type</code>: specifies the required type of the calculation<br>
     * <code>stereoisomerism</code>: specifies which centres (tetrahedral or
     * double bond type) should be computed.<br>
     * Possible values are: "tetrahedral", "doublebond" and "both".<br>
     * <code>maxstereoisomers</code>: number of isomers saved, default is 1000.
     * To generate all isomers set <code>generateall</code> to "true"<br>
     */
    public void setParameters(Properties params) throws PluginException {
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            // The array is sized from the token count before filling, so "structure,count" gives
            // exactly two entries.
            type = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // Each token is passed to the inherited checkType with TYPE_RANGE before it is
                // stored.
                checkType(token, TYPE_RANGE);
                type[i++] = token;
            }
        }
        // An unrecognised value matches none of the branches and leaves the previously set type
        // unchanged.
        String stereoisomerismType = params.getProperty("stereoisomerism", "both");
        if (stereoisomerismType.equalsIgnoreCase("tetrahedral")) {
            setStereoisomerismType(TETRAHEDRAL);
        } else if (stereoisomerismType.equalsIgnoreCase("doublebond")) {
            setStereoisomerismType(DOUBLE_BOND);
        } else if (stereoisomerismType.equalsIgnoreCase("both")) {
            setStereoisomerismType(BOTH);
        }

        setProtectTetrahedralStereo("true".equalsIgnoreCase(params.getProperty("protecttetrahedralstereo", "false")));
        setProtectDoubleBondStereo("true".equalsIgnoreCase(params.getProperty("protectdoublebondstereo", "false")));

        // generateall=true overrides any maxstereoisomers value. Otherwise the default is 1000,
        // and a non-numeric value makes Integer.valueOf throw NumberFormatException.
        maxNumberOfStereoisomers = "true".equalsIgnoreCase(params.getProperty("generateall")) ? -1 :
                Integer.valueOf(params.getProperty("maxstereoisomers", "1000")).intValue();

        // both capitalizations of the parameter names are accepted
        check3DStereo = "true".equalsIgnoreCase(params.getProperty("verify3d")) || "true".equalsIgnoreCase(params.getProperty("verify3D"));
        in3D = "true".equalsIgnoreCase(params.getProperty("in3d")) || "true".equalsIgnoreCase(params.getProperty("in3D"));
    }

    public boolean isIn3D() {
        return in3D;
    }

    public void setProtectTetrahedralStereo(boolean protect) {
        protectTetrahedralStereo = protect;
    }

    public void setProtectDoubleBondStereo(boolean protect) {
        protectDoubleBondStereo = protect;
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        // The inherited checks run first; reactions and R-group molecules are then rejected before
        // any enumeration.
        if (mol.isReaction())
            throw new PluginException("Calculation result is not defined for reactions.");
        if (isRgrouped(mol))
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }

    /*********************************************************************************************
     * Progress monitor
     *
     **********************************************************************************************/
    private void initProgressMonitor(int n) {
        if (pm != null) {
            maxProgressValue = n;
            pm.initProgressMonitor("Generating stereoisomers...", 0, n);
        }
    }

    private boolean controlProgress() {
        if (pm != null) {
            // Returning false on cancel ends the collection loop in
            // calculateStereoisomersWithProgressObserver.
            if (pm.isCanceled())
                return false;
            // Keeps the reported value below the maximum during enumeration. For example, with a
            // maximum of 5, successive calls set 0, 1, 2 and 3, and endProgress later sets 5.
            if (progressValue + 1 < maxProgressValue)
                pm.setProgressValue(progressValue++);
        }
        // Without a monitor this always allows the enumeration to continue.
        return true;

    }

    private boolean endProgress() {
        if (pm != null) {
            // Jumps to the full value even when cancellation or the limit stopped the enumeration
            // early.
            pm.setProgressValue(maxProgressValue);
        }
        // Reset so that a later run starts counting from zero.
        progressValue = 0;
        return true;
    }

    private void resetProgressValue() {
        progressValue = 0;
    }

    /**
     * clears atom maps
     *
     * @param mol molecule to be cleaned
     */
    private static void clearAtomMaps(Molecule mol) {
        for (MolAtom atom : mol.getAtomArray()) {
            // Sets map number 0 on every atom of the given molecule.
            atom.setAtomMap(0);
        }

    }

    /*********************************************************************************************
     * Info about the molecule
     *
     **********************************************************************************************/

    /**
     * tests chirality of an atom
     *
     * @return true if an atom is marked as stereocenter
     */
    public boolean isChiralCenter(int index) {
        // Relies on the parity stored in the molecule passed to setInputMolecule; any non-zero
        // parity counts as a stereocentre.
        return (mol.getParity(index) != 0);
    }

    /**
     * calculates the number of chiral centers
     *
     * @return number of chiral centers
     */
    public int chiralCenterCount() {
        int count = 0;
        // Same parity test as isChiralCenter, applied to every atom index.
        for (int i = 0; i < mol.getAtomCount(); i++)
            if (mol.getParity(i) != 0)
                count++;
        return count;
    }

    /*********************
     * Calculation
     ********************/
    public void setMaxNumberOfStereoisomers(int n) {
        maxNumberOfStereoisomers = n;
    }

    /**
     * Sets which stereocentres (tetrahedral or double bond) should be
     * calculated for the molecules.
     * TETRAHEDRAL = only tetrahedral stereocentres will be calculated
     * DOUBLE_BOND = only double bond stereocentres will be calculated
     * BOTH = both tetrahedral and double bond stereocentres will be calculated
     *
     * @param itype TETRAHEDRAL or DOUBLE_BOND or BOTH
     */
    public void setStereoisomerismType(int itype) {
        stereoisomerism = itype;
    }

    public void setCheck3DStereo(boolean check) {
        check3DStereo = check;
    }

    public void setIn3D(boolean in3d) {
        in3D = in3d;
    }

    public PluginMDocSource getResultSource() throws PluginException {
        // The count is captured when the source is created, alongside an iterator that rereads it
        // on each step.
        return new PluginMDocSource(new ResultIterator(), getStructureCount());
    }

    /**
     * Kept for compatibility reasons. Should call the getStereoisomerCount()
     * method instead.
     */
    int getStructureCount() {
        return getStereoisomerCount();
    }

    /**
     * Returns the number of stereoisomers.
     *
     * @return number of stereoisomers
     */
    public int getStereoisomerCount() {
        // Length of the array stored by the last run().
        return stereoisomers.length;
    }

    /**
     * Kept for compatibility reasons. Should call the getStereoisomer()
     * method instead.
     */
    Molecule getStructure(int index) {
        return getStereoisomer(index);
    }

    /**
     * returns the index th stereoisomer.
     */
    public Molecule getStereoisomer(int index) {
        // No range check here; the index must lie between 0 and getStereoisomerCount() - 1.
        return stereoisomers[index];
    }

    /**
     * Kept for compatibility reasons. Should call the getStereoisomers()
     * method instead.
     */
    Molecule[] getStructures() {
        return getStereoisomers();
    }

    /**
     * returns all stereoisomers
     */
    public Molecule[] getStereoisomers() {
        return stereoisomers;
    }

    /**
     * Performs the calculation.
     *
     * @throws PluginException
     */
    public boolean run() throws PluginException {
        // The license is checked before any work is done, and the progress counter is reset so
        // repeated runs start at zero.
        checkLicense();
        resetProgressValue();

        // Each setter's return value is reassigned to settings, so every option is applied to the
        // object that is finally passed to the enumeration.
        StereoisomerSettings settings = StereoisomerSettings.create();
        if (stereoisomerism == DOUBLE_BOND) {
            settings = settings.setStereoisomerType(EnumSet.of(StereoisomerSettings.StereoisomerType.CISTRANS));
        } else if (stereoisomerism == TETRAHEDRAL) {
            settings = settings.setStereoisomerType(EnumSet.of(StereoisomerSettings.StereoisomerType.TETRAHEDRAL));
        } else if (stereoisomerism == BOTH) {
            settings = settings.setStereoisomerType(EnumSet.allOf(StereoisomerSettings.StereoisomerType.class));
        }

        // Skipped when generateall set the limit to -1, so the library applies its own default
        // limit.
        if (maxNumberOfStereoisomers > -1) {
            settings = settings.setMaxStereoisomerCount(maxNumberOfStereoisomers);
        }

        settings = settings
                .setProtectDoubleBondStereo(protectDoubleBondStereo)
                .setProtectTetrahedralStereo(protectTetrahedralStereo)
                .setVerify3d(check3DStereo)
                .setOutputIn3d(in3D);

        // The input molecule, the collected settings and the inherited license environment are
        // passed to the enumeration together.
        stereoisomers = calculateStereoisomersWithProgressObserver(new StereoisomerEnumeration(mol, settings, this.licenseEnvironment));
        endProgress();
        return true;
    }

    private Molecule[] calculateStereoisomersWithProgressObserver(StereoisomerEnumeration enumeration) {
        int estimatedStereoisomerCount = enumeration.getEstimatedStereoisomerCount();

        // The progress range is the smaller of the library's estimate and the limit. For example,
        // an estimate of 8 with a limit of 1000 gives 8.
        int maxProgress = estimatedStereoisomerCount < maxNumberOfStereoisomers ? estimatedStereoisomerCount : maxNumberOfStereoisomers;
        initProgressMonitor(maxProgress);
        ImmutableList.Builder<Molecule> listBuilder = new ImmutableList.Builder<Molecule>();

        // hasNext is tested first, so no progress step is taken once the enumeration is exhausted.
        // A cancel keeps every isomer added before it.
        while(enumeration.hasNext() && this.controlProgress()) {
            listBuilder.add(enumeration.next());
        }

        ImmutableList<Molecule> stereoisomerList = listBuilder.build();
        // Copies the built list into a plain array, which is the form the getters return.
        return stereoisomerList.toArray(new Molecule[stereoisomerList.size()]);
    }

    public Object[] getResultTypes() {
        return type;
    }

    public String getTypeString(Object type) {
        String typestr = type.toString().toLowerCase();
        // Compares in lower case; any unrecognised type is returned as its own text.
        if (typestr.equals("structure"))
            return "Stereoisomer";
        if (typestr.equals("structures"))
            return "Stereoisomers";
        if (typestr.equals("count"))
            return "Stereoisomer count";
        return type.toString();
    }

    public int getResultDomain(Object type) {
        return 4;
    }

    public int getResultCount(Object type) {
        String typestr = type.toString();
        // Only "structure" yields one result per isomer; "structures" and "count" each yield a
        // single result.
        return typestr.equalsIgnoreCase("structure") ? getStereoisomerCount() : 1;
    }

    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        // Dispatches on the type text ignoring case; any type not listed ends in a
        // PluginException.
        if (typestr.equalsIgnoreCase("structure"))
            return getStructure(index);

        if (typestr.equalsIgnoreCase("structures"))
            return getStructures();

        if (typestr.equalsIgnoreCase("count"))
            return new Integer(getStructureCount());

        throw new PluginException("Unknown type: " + type);
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // Single molecules and arrays use the same format string, and array results are
        // concatenated in isomer order.
        if (result instanceof Molecule)
            return ((Molecule)result).toFormat("sdf:-a");
        if (result instanceof Molecule[]) {
            Molecule[] mols = (Molecule[])result;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < mols.length; i++) {
                buffer.append(mols[i].toFormat("sdf:-a"));
            }
            return new String(buffer);
        }
        if (result instanceof Integer)
            return result.toString();
        throw new PluginException("Result should be a molecule or integer object\ninstead of: " + result);
    }

    public String getWarningMessage() {
        // The warning applies only when the enumeration returned nothing; otherwise it is empty.
        return getStereoisomerCount() == 0 ? warningmsg : "";
    }

    public void standardize(Molecule mol) {
        // Ungroups S-groups and then clears the stereo group type on every atom of the given
        // molecule.
        mol.ungroupSgroups();
        for (int i = 0; i < mol.getAtomCount(); i++)
            mol.getAtom(i).setStereoGroupType(0);
    }
}
