/*
 * Computes 3D similarity between a stored query and each target by running a fresh Similarity3D
 * per call, configured from this object's settings. It caches the aligned molecules and the
 * Tanimoto value of the latest run. At construction the factory is fixed to extended atom type
 * colouring, distance ranges, fast simple Gaussian volume nodes and ring centres. A query must be
 * set before similarity is called. Setting a query or starting a calculation clears every cached
 * result, so the getters throw IllegalStateException until a calculation finishes.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import com.google.common.base.Optional;

public final class PairwiseSimilarity3D implements PairwiseComparison {

    private final AlignmentMoleculeFactory amf;
    private boolean queryRigid = true, targetRigid = false;
    private Optional<AlignmentMolecule> query = Optional.absent();
    private final boolean fastMode;
    /**
     * Passed to Similarity3D as the pair result array size limit; setCount replaces the default of
     * 4.
     */
    private int mapCountMaxLimit = 4;

    private String licenseEnv = "";

    private Optional<Molecule> alignedMolsAsFrags = Optional.absent();
    private Optional<Molecule> alignedQuery = Optional.absent();
    private Optional<Molecule> alignedTarget = Optional.absent();
    /**
     * A value of -1 marks that there is no result, and getShapeTanimoto treats it as absent.
     */
    private double tanimoto = -1.0d;

    public PairwiseSimilarity3D(boolean fastmode) {
        amf = new AlignmentMoleculeFactory();
        amf.setColor(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES);
        amf.setGenerateDistanceRanges(true);
        amf.setNodeType(AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST);
        amf.setShape(AlignmentProperties.OrientationAnchor.MAX_DISTANCE_WITH_CENTER);
        amf.setCreateRingCenters(true);

        fastMode = fastmode;
    }

    public PairwiseSimilarity3D() {
        this(false);
    }

    @Override
    public void removeAllMolecules() {
        query = Optional.absent();
        alignedMolsAsFrags = Optional.absent();
        alignedQuery = Optional.absent();
        alignedTarget = Optional.absent();
        tanimoto = -1.0d;
    }

    @Override
    public void setQuery(Molecule m) throws AlignmentException {
        removeAllMolecules();
        // The query is generated with the rigidity flag in force at this call; later changes to
        // the flag do not regenerate it.
        query = Optional.of(amf.generate(0, m, false, !queryRigid));
    }

    @Override
    public void setQuery(AlignmentMolecule query) throws AlignmentException {
        removeAllMolecules();
        this.query = Optional.of(query.cloneMolecule());
        this.query.get().setMolID(0);
    }

    @Override
    public void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface bar) {
        amf.setProgressBar(bar);
    }

    @Override
    public double similarity(Molecule target) throws AlignmentException {
        AlignmentMolecule amTarget = amf.generate(1, target, true, !targetRigid);
        return calc(amTarget);
    }

    @Override
    public double similarity(AlignmentMolecule target) throws AlignmentException {
        // Rigidity is applied through status flags on the clone, because the molecule is already
        // built. Targets that are not flexible keep their status unchanged.
        AlignmentMolecule targetClone = target.cloneMolecule();
        targetClone.setMolID(1);
        if (targetClone instanceof FlexibleMolecule) {
            if (targetRigid) {
                // marks the target as a rigid molecule
                targetClone.getStatus().setStatus(64);
            } else {
                targetClone.getStatus().cleanRigidMol();
                targetClone.getStatus().cleanRigidPath();
            }
        }
        return calc(targetClone);
    }

    private double calc(AlignmentMolecule target) throws AlignmentException {
        // Results are cleared before the query check and the calculation, so a call that throws
        // leaves no stale result from an earlier target.
        alignedMolsAsFrags = Optional.absent();
        alignedQuery = Optional.absent();
        alignedTarget = Optional.absent();
        tanimoto = -1.0d;

        if (!query.isPresent()) {
            throw new AlignmentException("Add the query first");
        }

        // A new Similarity3D is created for each target, so every setting is applied again and no
        // per-target state is reused.
        Similarity3D similarity3D = new Similarity3D(query.get());
        similarity3D.setFastMode(fastMode);
        similarity3D.keepQueryRigid(queryRigid);
        similarity3D.setPairResultArraySizeLimit(mapCountMaxLimit);
        similarity3D.setLicenseEnvironment(licenseEnv);

        double ret = similarity3D.similarity(target);

        // Results are stored only after similarity returns normally.
        alignedMolsAsFrags = Optional.of(similarity3D.getAlignedMoleculesAsFragments());
        alignedQuery = Optional.of(similarity3D.getAlignedQuery());
        alignedTarget = Optional.of(similarity3D.getAlignedTarget());
        tanimoto = similarity3D.getBestTanimoto();

        return ret;
    }

    @Override
    public Molecule getAlignedMoleculesAsFragments() {
        if (alignedMolsAsFrags.isPresent()) {
            return alignedMolsAsFrags.get();
        } else {
            throw new IllegalStateException("No valid similarity calculation has preceeded this call.");
        }
    }

    @Override
    public Molecule getAlignedTarget() {
        if (alignedTarget.isPresent()) {
            return alignedTarget.get();
        } else {
            throw new IllegalStateException("No valid similarity calculation has preceeded this call.");
        }
    }

    @Override
    public Molecule getAlignedQuery() {
        if (alignedQuery.isPresent()) {
            return alignedQuery.get();
        } else {
            throw new IllegalStateException("No valid similarity calculation has preceeded this call.");
        }
    }

    @Override
    public void setQueryRigidForced(boolean forced) {
        queryRigid = forced;
    }

    @Override
    public void setTargetRigidForced(boolean targetRigid) {
        this.targetRigid = targetRigid;
    }

    @Override
    public void addNodeColorWeight(int t1, int t2, double w) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getShapeTanimoto() throws AlignmentException {
        if (tanimoto == -1.0d) {
            throw new IllegalStateException("No valid similarity calculation has preceeded this call.");
        } else {
            return tanimoto;
        }
    }

    @Override
    public void setLicenseEnvironment(final String env) {
        licenseEnv = env;
    }

    @Override
    public void setCount(int count) {
        // Takes effect only from the next calculation, through setPairResultArraySizeLimit.
        mapCountMaxLimit = count;
    }
}
