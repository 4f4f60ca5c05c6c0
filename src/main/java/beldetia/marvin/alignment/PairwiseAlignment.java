/*
 * Adapts an Alignment to the pairwise comparison contract, keeping the query in molecule slot 0
 * and the target in slot 1. setQuery must run before similarity, which appends or replaces the
 * target, aligns, and returns the negated volume score. Later getters read the aligned coordinates
 * and the Tanimoto value from the same Alignment. The rigidity flags take effect only in calls
 * made after they are set.
 */
package beldetia.marvin.alignment;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.Molecule;

public class PairwiseAlignment implements PairwiseComparison {

    private final Alignment al;
    /**
     * The query defaults to rigid and the target to flexible. Each flag is read when a molecule is
     * set or generated, and changing it does not alter molecules already set.
     */
    private boolean queryRigid = true, targetRigid = false;

    public PairwiseAlignment(AlignmentProperties ap) {
        this.al = new Alignment(ap);
    }

    public PairwiseAlignment() {
        this(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
    }

    @Override
    public void addNodeColorWeight(int t1, int t2, double w) {
        al.addNodeColorWeight(t1, t2, w);
    }
    
    
    @Override
    public void removeAllMolecules() {
        al.removeAllMolecules();
        // Constraints are cleared too, so nothing from earlier molecules carries into the next
        // alignment.
        al.removeAllConstraints();
    }

    @Override
    public void setQuery(Molecule m) throws AlignmentException {
        AlignmentMolecule am = al.factory.generate(0, m, !queryRigid, !queryRigid);
        setQuery(am);
    }

    @Override
    public void setQuery(AlignmentMolecule m) throws AlignmentException {

        m.setMolID(0);

        if (m.getNodes() == null) {
            throw new AlignmentException("Invalid node list for query molecule.");
        }
        // Slot 0 always holds the query: the first call appends it, and later calls overwrite it
        // while keeping any target in slot 1.
        if (al.molecules.isEmpty()) {
            al.addMol(m);
        } else {
            al.molecules.set(0, m);
        }

        // A rigid query gets no translation or rotation variables, and a flexible molecule is
        // additionally marked rigid instead of receiving a DF iterator.
        final boolean enableTranslateAndRotate = (m instanceof FlexibleMolecule) && !queryRigid;

        m.initVariables(enableTranslateAndRotate);
        if (m instanceof FlexibleMolecule && queryRigid) {
            ((FlexibleMolecule) m).setRigidMol();
        } else {
            m.createDFIterator();
        }

    }

    public void setMode(AlignmentAccuracyMode mode) {
        al.setMode(mode);
    }

    @Override
    public double similarity(Molecule m) throws AlignmentException {

        final AlignmentMolecule am = al.factory.generate(1, m, true, !targetRigid);
        return similarity(am);
    }

    @Override
    public double similarity(AlignmentMolecule am) throws AlignmentException {
        if (am.getNodes() == null) {
            throw new AlignmentException("Invalid (null) node list for this target molecule.");
        }
        am.setMolID(1);
        am.initVariables(true);
        am.createDFIterator();

        // One or two molecules must be present, which means a query was set. With one, the target
        // is appended; with two, it replaces the previous target.
        if ((al.molecules.size() != 1) && (al.molecules.size() != 2)) {
            throw new AlignmentException("Size mismatch.");
        } else if (al.molecules.size() == 1) {
            al.addMol(am);
        } else {
            al.molecules.set(1, am);
        }


        al.align();
        // The score is negated, so PairedAlignShape negates it again to recover the volume.
        return -al.getVolumeScore();
    }

    @Override
    public void setCount(int count) {
        al.setConformerCount(count);
    }

    void setVis(Visualizer vis) {
        al.setVis(vis);

    }

    @Override
    public Molecule getAlignedMoleculesAsFragments() {
        return al.getAlignedMoleculesAsFragments();
    }

    @Override
    public double getShapeTanimoto() throws AlignmentException {
        return al.tanimoto();
    }

    @Override
    public void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface c) {
    }

    public void setProgressMonitor(MProgressMonitor mp) {
        al.setProgressMonitor(mp);
    }

    @Override
    public Molecule getAlignedTarget() {
        return al.getMoleculeWithAlignedCoordinates(1);
    }

    @Override
    public Molecule getAlignedQuery() {
        return al.getMoleculeWithAlignedCoordinates(0);
    }

    @Override
    public void setQueryRigidForced(boolean forced) {
        queryRigid = forced;
    }

    @Override
    public void setTargetRigidForced(boolean targetRigid) {
        this.targetRigid = targetRigid;
    }

    public void setMinimumCommonSize(final int mcs) {
        al.setMinimumCommonSize(mcs);
    }

    public void setFlexibleRingSize(final int s) {
        al.setFlexibleRingSize(s);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        al.setLicenseEnvironment(env);
    }
}
