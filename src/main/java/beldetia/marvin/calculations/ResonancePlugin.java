package beldetia.marvin.calculations;

import beldetia.calculations.CanonicResonant;
import beldetia.calculations.Tautomerization;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class ResonancePlugin extends CalculatorPlugin{

    /**
     * Produces one document per generated structure; next returns null once all structures have
     * been returned.
     */
    private class ResultIterator implements Iterator{

        /**
         * Number of already returned structures.
         */
        private int currentCount = 0;

        public boolean hasNext(){
            return currentCount < getStructureCount();
        }

        public Object next(){
            return hasNext()? CalculatorPlugin.getDocument(getStructure(currentCount++)) : null;
        }

        public void remove() throws UnsupportedOperationException{
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    }

    private Tautomerization tautomerization = null; // created in constructor

    private Molecule canonicResonant = null;

    private boolean canonicResonantCalculation = false;

    /**
     * Indicates, if the input molecule was modified during the standardization process (cleaned, valences detected).
     */
    private boolean modifyInputStructure = false;

    private Molecule inputMol = null;

    private static final String WARNING = "No multiple structures.";

    private static String[] TYPE_RANGE = new String[] {
            "structure", //result type(s)
            "structures",
            "count",
    };

    private Object[] types = new Object[] {
            "structure", //the default type
    };

    private boolean single = false;

    private boolean criticalError = false;
    
    private boolean cleanResultStructures;
    
    public ResonancePlugin(){
        super();
        this.tautomerization = new Tautomerization();
        this.tautomerization.setResonantCalc(true);
    }

    public String getProductName(){
        return "Free Plugin";
    }

    public boolean handlesMultiFragmentMolecules(){
        // With the single parameter set, only the largest fragment is calculated.
        return !single;
    }

    /**
     * Sets the progress monitor.
     */
    public void setProgressMonitor(MProgressMonitor pmon){
        tautomerization.setProgressMonitor(pmon);
    }

    public void setParameters(Properties params) throws PluginException{
        single = "true".equalsIgnoreCase(params.getProperty("single"));

        String chtypes = params.getProperty("type");

        if(chtypes != null){

            StringTokenizer st = new StringTokenizer(chtypes,",");
            types = new Object[st.countTokens()];

            for(int i = 0; st.hasMoreTokens(); i++){
                String token = st.nextToken();

                checkType(token,TYPE_RANGE);

                types[i] = token;
            }
        }

        // Symmetry filtering and major-contributor mode stay on unless the parameter is exactly
        // "false"; canonical mode is on only for "true".
        boolean symfilter = !"false".equalsIgnoreCase(params.getProperty("symfilter","true"));
        setSymmetryFiltering(symfilter);

        // A non-numeric max value throws NumberFormatException; the default cap is 1000
        // structures.
        int max = Integer.parseInt(params.getProperty("max", "1000"));
        setMaxStructureCount(max);

        boolean canonical = "true".equalsIgnoreCase(params.getProperty("canonical"));
        setTakeCanonicalForm(canonical);

        boolean mcontrib = !"false".equalsIgnoreCase(params.getProperty("mcontrib"));
        setTakeMajorContributors(mcontrib);
    }

    /**
     * Sets whether the result structures are cleaned before they are returned.
     */
    public void setCleanResultStructures(boolean clean) {
        this.cleanResultStructures = clean;
    }

    /**
     * This method includes in the results only the distinct structures.
     */
    public void setSymmetryFiltering(boolean filtering) {
        tautomerization.setSymmetryFiltering(filtering);
    }

    public void setMaxStructureCount(int max){
        tautomerization.setMaxSpeciesCount(max);
    }

    /**
     * Has no effect.
     *
     * @param pH   the pH value
     * @deprecated this value does not affect the result.
     */
    @Deprecated
    public void setpH(double pH) {}

    /**
     * Sets if the input molecule was modified during the standardization
     * process (cleaned, valences detected).
     *
     * @see #isInputMoleculeModified()
     *
     * @param inputMoleculeModified true, if the input molecule was modified during the standardization
     * @deprecated
     */
    @Deprecated
    public void setInputMoleculeModified(boolean inputMoleculeModified) {
        modifyInputStructure = inputMoleculeModified;
    }

    /**
     * Returns if the input molecule is modified during the standardization.
     *
     * @deprecated
     */
    @Deprecated
    private boolean isInputMoleculeModified() {
        return modifyInputStructure;
    }

    public void checkMolecule(Molecule mol) throws PluginException{
        if(mol.isQuery()){
            throw new PluginException(getQueryMoleculeErrorMessage(mol));
        }
        if (containsPseudoAtom(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with pseudo atoms.");
        }
        if (containsSRUSgroup(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with SRU S-groups.");
        }

        if (containsMulticenterSgroup(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with multicenter S-groups.");
        }

        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }

    /**
     * Same as super#createStandardizedMolecule() with restriction to the largest fragmentum when single parameter is true.
     *
     *
     * @param mol the original molecule
     * @param standardizeInPlace ignored
     * @return the standardized (checked) molecule
     * @throws PluginException
     * @deprecated use createStandardizedMolecule(Molecule) instead.
     */
    @Deprecated
    protected Molecule createStandardizedMolecule(Molecule mol, boolean standardizeInPlace) throws PluginException{
        return createStandardizedMolecule(mol);
    }

    /**
     * Same as super#createStandardizedMolecule() with restriction to the largest fragmentum when single parameter is true.
     *
     * @param mol the original molecule
     * @return the standardized (checked) molecule
     * @throws PluginException
     */
    protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException{
        // Unless input modification is enabled, work is done on a clone so the caller's molecule
        // stays unchanged.
        boolean modify = isInputMoleculeModified();
        if(!modify){
            mol = mol.cloneMoleculeWithDocument();
        }

        // keep largest fragment if source has multiple fragments and "handlesMultiFragmentMolecules" is false
        if(!handlesMultiFragmentMolecules() && mol.getFragCount() > 1){
            MoleculeGraph[] frags = mol.findFrags(mol.getClass());
            MoleculeGraph frag = frags[0];
            int m = frag.getAtomCount();
            for(int i = 1; i < frags.length; i++){
                if(frags[i].getAtomCount() > m){
                    frag = frags[i];
                    m = frag.getAtomCount();
                }
            }
            // In modify mode the original object is cleared and refilled in place; otherwise the
            // fragment object itself is used.
            if(modify){
                mol.clear();
                mol.fuse(frag);
            }else{
                mol = (Molecule) frag;
            }
        }
        standardize(mol);
        return mol;
    }

    
    protected void setInputMolecule(Molecule mol) throws PluginException{
        this.inputMol = mol;
        tautomerization.setMolecule(mol);
        // The same input molecule is handed to the calculator twice, once as the working molecule
        // and once as the row input.
        tautomerization.setRowInputMolecule(this.inputMol);
    }

    /**
     *
     * @param canonical if it is true the canonical form of the resonant system is calculated as a result
     */
    public void setTakeCanonicalForm(boolean canonical) {
        this.canonicResonantCalculation = canonical;
    }

    /**
     *
     * @param mcontrib  it is true, the 'major contributors' are returned
     */
    public void setTakeMajorContributors(boolean mcontrib) {
        tautomerization.setMajorResonantCalc(mcontrib);
    }

    public boolean run() throws PluginException{
        // Canonical mode produces one structure and leaves criticalError untouched, so run then
        // reports success.
        if(this.canonicResonantCalculation){
            this.canonicResonant = calcCanonicResonant(inputMol, isInputMoleculeModified());
        } else{
            this.tautomerization.createDACouples();
            this.criticalError = this.tautomerization.getCriticalErrorFlag();
        }
        return !this.criticalError;
    }

    private Molecule calcCanonicResonant(Molecule mol, boolean modifyInputStructure) {
        CanonicResonant cr = new CanonicResonant();
        cr.setMolecule(mol);
        cr.setParentOfCanonicalStructureConserved(modifyInputStructure);
        cr.calcCanonicalResonant();
        return cr.getCanonicResonant();
    }

    public PluginMDocSource getResultSource() throws PluginException{
        return new PluginMDocSource(new ResultIterator(), getStructureCount());
    }

    /**
     * Return the number of structures generated.
     */
    public int getStructureCount(){
        // Canonical mode always reports one structure, whatever the calculator holds.
        return this.canonicResonantCalculation? 1 : this.tautomerization.getTCount();
    }

    /**
     * Returns the structure at the given index.
     */
    public Molecule getStructure(int index){
        Molecule struc = null;
        // After a critical error the input molecule is returned for every index instead of a
        // generated structure.
        if(this.criticalError){
            struc = this.inputMol;
        } else if(this.canonicResonantCalculation){
            struc = this.canonicResonant;
        } else{
            struc = this.tautomerization.getTMolecule(index);
        }
        if (this.cleanResultStructures) {
            // Structures without coordinates get a full 2D clean; structures that have coordinates
            // are only partially cleaned, and only when fixed atom indexes are available.
            if (struc.getDim() == 0) {
                struc.clean(2, null);
            } else if (this.tautomerization.getFixedAtomIndexesForPartialClean() != null) {
                struc.partialClean(2, this.tautomerization.getFixedAtomIndexesForPartialClean(), null);
            }
        }
        return struc;
    }

    /**
     * Returns structures.
     */
    public Molecule[] getStructures(){
        Molecule[] mols = new Molecule[getStructureCount()];
        for(int i = 0; i < mols.length; i++){
            mols[i] = getStructure(i);
        }
        return mols;
    }

    public Object[] getResultTypes(){
        return types;
    }

    public int getResultDomain(Object type){
        return 4;
    }

    public int getResultCount(Object type){
        String typestr = type.toString();
        // Only the per-structure type yields one result per structure; "structures" and "count"
        // yield a single result.
        return typestr.equalsIgnoreCase("structure")?
                getStructureCount() : 1;
    }

    public Object getResult(Object type, int index) throws PluginException{
        String typestr = type.toString();

        if(typestr.equalsIgnoreCase("structure")){
            return getStructure(index);
        } else if(typestr.equalsIgnoreCase("structures")){
            return getStructures();
        } else if(typestr.equalsIgnoreCase("count")){
            return  new Integer(getStructureCount());
        } else{
            throw new PluginException("Unknown type: " + type);
        }
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException{
        if(result instanceof Molecule){
            return ((Molecule) result).toFormat("smiles");
        } else if(result instanceof Molecule[]){
            Molecule[] mols = (Molecule[]) result;
            StringBuffer buffer = new StringBuffer();
            for(int i = 0; i < mols.length; i++){
                // The SMILES strings are separated by line breaks.
                if(i > 0){
                    buffer.append('\n');
                }
                buffer.append(mols[i].toFormat("smiles"));
            }
            return new String(buffer);
        } else if(result instanceof Integer){
            return result.toString();
        } else{
            throw new PluginException("Result should be a molecule or integer object\ninstead of: " + result);
        }
    }

    public String getRemark(){
        // The remark is set only when no structures were generated.
        return getStructureCount() == 0 ? WARNING : null;
    }

    public String getErrorMessage(){
        return this.criticalError ? "Inconsistent molecular structure." : "";
    }

    public void standardize(Molecule mol){
        mol.ungroupSgroups();
        // Aromatization and ionic group standardization run before the calculation.
        mol.aromatize(2);
        standardizeIonicGroups(mol);
    }

    /***************************************************************************
     *
     * Plugin interface flags (for enabling experimental and other features)
     *
     ***************************************************************************/

    /**
     * @return false because multithreaded run is not supported by Resonance plugin
     */
    public boolean isMultiThreadedRunEnabled() {
        // Parallel runs are refused, since the single Tautomerization instance keeps per-molecule
        // state.
        return false;
    }

}
