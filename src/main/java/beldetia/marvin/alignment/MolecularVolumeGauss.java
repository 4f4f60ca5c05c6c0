package beldetia.marvin.alignment;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

/**
 * Computation of molecular volume by Gauss model.<p>
 * Molecular Volume is computed by the integral of the Gaussian.
 */
class MolecularVolumeGauss extends AlignmentBase {

    /**
     * Volume calculation modes affect how the volume of the input molecule is
     * calculated:
     * <br>As in input: default mode. No manipulation, just interpret the input
     * molecule. The volume with the input conformation is calculated.
     * <br>Minimize: The molecule's 3D structure is shrunk into the
     * "inner-neighbor" direction. The volume of the shrunk conformer is
     * calculated.
     * <br>Maximize: The molecule's 3D structure is swelled up into the
     * "outer-neighbor" direction. The volume of the swollen conformer is
     * calculated.
     */
    public enum VolumeCalculationMode{
        AS_IN_INPUT, MINIMIZE, MAXIMIZE
    }
    
    /**
     * Volume quality values affect how accurate the volume of the input molecule is
     * calculated:
     * <br>FAST: the results may contain short overlapping parts of Gaussians hence are less correct, but faster.
     * <br>FULL_ACCURACY: without any optimization. No nodes will be overlapping (be reduced).
     * <br>ACCURATE: nodes will be handled as described in {@link MolecularVolumeGauss#setAcceptProduct(int)}
     * <br>MORE_ACCURATE: nodes will be handle as described in {@link MolecularVolumeGauss#setAcceptNeighbour(int)}
     * <p>Summary: FULL_ACCURACY > MORE_ACCURATE > ACCURATE > FAST
     * 
     */
    public enum VolumeQuality{
        // volume parameters: optimizable, nodetype
        FAST(false, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST),
        FULL_ACCURACY(true, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FULL),
        ACCURATE(true, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_44),
        MORE_ACCURATE(true, AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_45);
        
        private final boolean optimizable;
        private final AlignmentProperties.NodeType node;
        VolumeQuality(boolean optimizable, AlignmentProperties.NodeType nt){
            this.optimizable = optimizable;
            this.node = nt;
        }
        
        public boolean isOptimizable(){
            return this.optimizable;
        }
        
        public AlignmentProperties.NodeType getNode(){
            return this.node;
        }
    }

    private VolumeQuality quality = VolumeQuality.ACCURATE;
    private VolumeCalculationMode mode = VolumeCalculationMode.AS_IN_INPUT;
    private Molecule molecule;
    private String generate3Dopts = "";
    private double volume = 0.0;

    private int tryCount = 3;

    // Volume related parameters. These are set in nodesum:
    private double p = 2.7;
    private int acceptNeighbour = 2;
    private int acceptProduct = 2;

    /**
     * Creates the MolecularVolumeGauss class.
     */
    public MolecularVolumeGauss(){
        checkLicense();
        setProperty(AlignmentProperties.GAUSS_44_SAME);
        factory.setUseAllAtoms(true);
    }

    /**
     * Get the molecule with the calculated volume value.
     * For further informations see
     * {@link MolecularVolumeGauss#setVolumeCalculationMode(VolumeCalculationMode)}.
     */
    public Molecule getMolecule() {
        // In AS_IN_INPUT mode the stored molecule is returned. Otherwise the coordinates are those
        // left by run, which are the best try.
        if(mode == VolumeCalculationMode.AS_IN_INPUT) return molecule;
        else return getMoleculeWithAlignedCoordinates(0);
    }

    /**
     * Set the molecule whose volume should be calculated later.
     *
     * @throws beldetia.marvin.alignment.AlignmentException Atomic number is not
     * expected
     */
    public void setMolecule(Molecule molecule) throws AlignmentException {
        // Works on a clone, so the caller's molecule is left unchanged. All earlier molecules are
        // removed, so index 0 is always this one.
        Molecule m = molecule.cloneMolecule();
        removeAllMolecules();
        // Input that is not 3D is cleaned to 3D with the current generate3Dopts, so those options
        // must be set before this call.
        if(m.getDim() != 3) Cleaner.clean(m, 3, generate3Dopts);
        addMolecule(m, true, false);
        this.molecule = molecules.get(0).getAlignedMolecule();
    }

    /**
     * Get the currently set volume calculation quality.
     * See {@link VolumeQuality} to understand the options.
     */
    public VolumeQuality getVolumeQuality() {
        return quality;
    }

    /**
     * Affects to volume calculation quality by node-related overlapping check.
     * Number of Gaussian functions on same atoms which should not be
     * overlapping.
     * @param acceptNeighbour (default: 2)
     */
    public void setAcceptNeighbour(int acceptNeighbour) {
        this.acceptNeighbour = acceptNeighbour;
    }

    /**
     * Affects to volume calculation quality by node-related overlapping check.
     * Number of Gaussian functions on neighbor atoms which should not be
     * overlapping.
     * @param acceptProduct (default: 2)
     */
    public void setAcceptProduct(int acceptProduct) {
        this.acceptProduct = acceptProduct;
    }

    /** Sets a constant of eficiency of calculated gaussians.*/
    public void setP(double p) {
        this.p = p;
    }

    /**
     * Set the mode of volume calculation:
     * see {@link VolumeCalculationMode}
     */
    public void setVolumeCalculationMode(VolumeCalculationMode mode) {
        this.mode = mode;
    }


    double getP() {
        return p;
    }

    int getAcceptProduct() {
        return acceptProduct;
    }

    int getAcceptNeighbour() {
        return acceptNeighbour;
    }

    /**
     * Number of Gaussian nodes of the single molecule, or 0 when no nodes were built.
     */
    int getSize(){
        NodeSum v = molecules.get(0).nodes;
        if(v == null) return 0;
        return v.size();
    }

    /**
     * Set Generate3D optionstring according to the structure transformer.
     * (It is used in case of 2D input molecules.)
     */
    public void setGenerate3Dopts(String generate3Dopts) {
        this.generate3Dopts = generate3Dopts;
    }

    /**
     * Setup the volume calculation quality.
     */
    public void setVolumeQuality(VolumeQuality quality) {
        // Besides the node type, the quality decides in run whether MINIMIZE or MAXIMIZE may be
        // used.
        this.quality = quality;
        factory.setNodeType(quality.getNode());
    }

    /**
     * Run the simplex optimization.
     *
     * @throws AlignmentException No molecule to align
     */
    public void run() throws AlignmentException {
        AlignmentMolecule am = molecules.get(0);
        // Rigid molecules are measured as they are, whatever the mode. This path never checks the
        // quality, so FAST is accepted here.
        if(mode == VolumeCalculationMode.AS_IN_INPUT || am.isRigid()){
            NodeSum v = molecules.get(0).nodes;
            v.updateGaussianProducts();
            v.setRingNodeEnabled(false);
            volume = v.integral();
            return;
        }else{
            // Only FAST is not optimizable, so FAST cannot shrink or swell a flexible molecule.
            if (!quality.isOptimizable()) {
                throw new AlignmentException("To swell or shrink the molecule "
                        + "select another VolumeQuality.");
                
            }
        }
        // Reached only for a non-rigid molecule. The cast throws ClassCastException if that
        // molecule is not a FlexibleMolecule.
        FunctionOneFlexibleMol f =
                new FunctionOneFlexibleMol((FlexibleMolecule) am, stepLimit,
                                           timeLimit, 0, 0.0);
        
        if(mode == VolumeCalculationMode.MINIMIZE)f.setExpandVolume(false);
        if(mode == VolumeCalculationMode.MAXIMIZE)f.setExpandVolume(true);
        function = f;
        
        if (vis != null){ // vis is only for ring snapshotting and molecule showing
            vis.setShowExtraNodes(true);
            vis.init(molecules, null);
            f.setVis(vis);
        }

        int c = 0;
        volume = -1;
        double my = 0;
        double[][] crdMy = null;
        // Each try optimizes from the current dihedrals and keeps the best coordinates. With
        // tryCount of zero or less the loop never runs, volume stays -1 and crdMy stays null.
        while(c++ < tryCount){
            optimization();
            // In MAXIMIZE mode the expansion flag is cleared while the result is updated and its
            // integral taken. It is set again before the next optimization.
            if(this.mode == VolumeCalculationMode.MAXIMIZE)
                f.setExpandVolume(false);
            f.update();
            my = am.nodes.integral();
            if(this.mode == VolumeCalculationMode.MAXIMIZE)
                f.setExpandVolume(true);
            // -1 marks that no try has been measured yet, so the first try becomes the baseline.
            // crdMy is allocated here once; later better tries overwrite it in place.
            if(volume == -1){ // at start
                volume = my;
                crdMy = MolGeom.arrayCopy(am.getAllCrd());
            }
            if((mode == VolumeCalculationMode.MINIMIZE && my < volume)||
                    (mode == VolumeCalculationMode.MAXIMIZE && my > volume)){
                volume = my;
                MolGeom.arrayCopy(am.getAllCrd(), crdMy);
            }
            // No randomizing after the last try, because right after the loop the coordinates are
            // replaced by crdMy.
            if(c<tryCount) randomizeDihedrals();
        }
        am.updateMyCoordinatesWith(crdMy);
    }

    /**
     * Stores the volumetric data of the molecule's Gaussian nodes
     * as a property of the molecule.
     */
    void calcVolumeGrid(){
        // Needs setMolecule to have been called first. The data is stored on that molecule under a
        // fixed property key.
        NodeSum v = molecules.get(0).nodes;
        v.updateGaussianProducts();
        molecule.properties().set("VOLUMETRIC_DATA: allVolume",
                                  v.volData(-1));
    }
    
    public double getVolume(){
        return volume;
    }

    /**
     * Set the number of random dihedral initialization.
     * To rotatable bond dihedral angles a random value is set.
     * Number of repeats is set by this property.
     * It takes effect only in case of flexible molecule and 
     * {@link MolecularVolumeGauss#getVolumeQuality} =
     * {@link MolecularVolumeGauss.VolumeQuality#ACCURATE ACCURATE} or upper
     * option.
     * See also {@link MolecularVolumeGauss.VolumeCalculationMode}
     * 
     * @param tryCount (default: 3)
     */
    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

}
