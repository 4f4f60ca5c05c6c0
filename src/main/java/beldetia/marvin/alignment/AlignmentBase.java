/*
 * Holds the state of one alignment task and runs its gradient optimization. Molecules are built by
 * the factory, which setProperty and the individual setters configure, and each molecule's ID is
 * its position in the molecules list; the constraint methods take those IDs. Alignment constraints
 * link nodes of two different molecules. Intra-molecular distances are declared by point IDs,
 * bound to atoms with mapIntraDist, and passed to flexible molecules by addInternalCToMols. The
 * function field must be set before optimization, setAllRigid or getStatusOpt; results are read
 * back as aligned molecules, an RMSD and status objects.
 */
package beldetia.marvin.alignment;

import beldetia.common.util.MProgressMonitor;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for alignment. AlignmentBase is
 * responsible for setting up alignment task: assign molecules, constraints.
 *
 */
class AlignmentBase implements Licensable{

    /**
     * A fixed seed makes randomizeDihedrals reproducible: every new instance draws the same
     * sequence of random dihedrals.
     */
    static final long RANDOM_SEED = 50L;
    final Random random = new Random(RANDOM_SEED);

    AlignmentMoleculeFactory factory;
    List<AlignmentConstraint> alignmentC;
    List<AlignmentMolecule> molecules;
    List<IntraMolDistanceConstraint> internalC;

    Visualizer vis;
    Function function;

    int stepLimit = -1;

    int timeLimit = -1;

    double maxGradLimit = 0.0d;

    MProgressMonitor progressMonitor = null;

    /**
     * Passed to GradientOptimization as its gradient RMS limit in optimization.
     */
    double convergenceLimit = 1.0d;

    private static final String LICENSE_COMPONENT = "3D Alignment";
    private String licenseEnvironment = "";

    boolean debug = false;

    private static Logger logger = Logger.getLogger(AlignmentBase.class.getName());

    AlignmentBase() {
        alignmentC = new ArrayList<AlignmentConstraint>();
        internalC = new ArrayList<IntraMolDistanceConstraint>();
        molecules = new ArrayList<AlignmentMolecule>();
        factory = new AlignmentMoleculeFactory();
    }


    /**
     * Indexed by the total rotatable bond count; the array has 11 entries, so any count of 10 or
     * more gives the last value, 7.
     */
    private static final int [] DEFAULT_CONFCOUNTS = { 1, 2,2,3,4,4,5,5,6,6,7 };

    /**
     * Sums getRotBondCount over every non-rigid molecule and looks the total up in
     * DEFAULT_CONFCOUNTS. For example, 3 bonds give 3, 4 give 4, and 12 give 7. Each non-rigid
     * molecule is cast to FlexibleMolecule, so it must be one.
     */
    int calcuateDefaultConformerCount() {
        int rotBondCount=0;
        for(AlignmentMolecule am: molecules){
            if(!am.isRigid() ) {
                FlexibleMolecule f = (FlexibleMolecule) am;
                rotBondCount += f.getRotBondCount();
            }
        }
        if(rotBondCount>=DEFAULT_CONFCOUNTS.length) {
            return DEFAULT_CONFCOUNTS[DEFAULT_CONFCOUNTS.length-1];
        }
        return DEFAULT_CONFCOUNTS[rotBondCount];
    }

    /**
     * Copies the preset's settings into the factory; the preset's orientation type is not copied
     * here.
     */
    public void setProperty(AlignmentProperties props) {
        factory.setColor(props.getColor());
        factory.setGenerateDistanceRanges(props.isDistancerangeSet());
        factory.setNodeType(props.getType());
        factory.setProximityPotType(props.getProxy());
        factory.setShape(props.getShape());
        factory.setNotSpecCase(props.getNotSpec());
    }

    /**
     * @return the maximal gradient limit
     */
    public double getMaxGradLimit() {
        return maxGradLimit;
    }

    public AlignmentProperties.NodeType getNodeType() {
        return factory.getNodeType();
    }

    public NodeColor getNodeColor() {
        return factory.getColor();
    }

    /**
     * Has no effect; the argument is ignored.
     */
    @Deprecated public void setAromatize(boolean aromatize) {

    }

    /**
     * Has no effect; the argument is ignored.
     */
    @Deprecated public void setDehidrogenize(boolean hydrogenize) {

    }

    public void setFlexibleRingSize(int s) {
        factory.setFlexibleRingSize(s);
    }

    public void setFlexibleRingRotatableBondCount(int b) {
        factory.setFlexibleRingRotatableBondCount(b);
    }

    void addMol(AlignmentMolecule alm) {
        // The ID equals the list index. This stays true while molecules are only appended or all
        // cleared together.
        alm.setMolID(molecules.size());
        molecules.add(alm);
    }

    /**
     * Generates an alignment molecule with the factory and adds it.
     *
     * @param m
     * @param flexible
     * @param enableTranslateAndRotate
     * @throws beldetia.marvin.alignment.AlignmentException
     */
    void addMolecule(Molecule m, boolean flexible, boolean enableTranslateAndRotate) throws AlignmentException {
        // The current list size is the ID that addMol then assigns, so the factory and the list
        // agree.
        addMol(factory.generate(molecules.size(), m, enableTranslateAndRotate, flexible));
    }

    public Collection<AlignmentMolecule> getMolecules() {
        return molecules;
    }

    /**
     * Needs function to be set first. For each flexible molecule, true freezes all bonds and turns
     * proximity constraints off; false unfreezes them and turns the constraints on.
     */
    void setAllRigid(boolean rigid) {
        if (function == null) {
            throw new IllegalStateException("Function cannot be null here!!");
        }

        for (AlignmentMolecule a : molecules) {
            if (!a.isRigid()) {
                FlexibleMolecule f = (FlexibleMolecule) a;
                f.freezeAllBonds(rigid);
                f.setEnableProximityConstraints(!rigid);
            }
        }
    }

    void addIntraMolDistanceConstraint(int p1, int p2, double weight, double distance,
            double tolerance, PotentialType potType) throws AlignmentException {
        // Point IDs must differ, and a pair already declared in either order (1,2 or 2,1) is
        // rejected.
        if (p1 == p2) {
            throw new AlignmentException("The two endpoint IDs are equal.");
        }
        for (IntraMolDistanceConstraint intr : internalC) {
            if (intr.getP1ID() == p1 && intr.getP2ID() == p2
                    || intr.getP1ID() == p2 && intr.getP2ID() == p1) {
                throw new AlignmentException("Internal distance with this pointID was found. " + p1 + " " + p2);
            }
        }
        // A type other than QUADRATIC or BOWL leaves pot null; calcRMSD then skips this
        // constraint.
        PotentialFunction pot = null;
        if (potType == PotentialType.QUADRATIC) {
            pot = new QuadraticPotential(distance, weight, tolerance);
        }
        if (potType == PotentialType.BOWL) {
            // The bowl receives half the weight, so weight 4 gives a bowl of weight 2, and its
            // constructor takes tolerance before distance.
            pot = new InternalBowlPotential(weight / 2, tolerance, distance);
        }
        IntraMolDistanceConstraint c = new IntraMolDistanceConstraint(p1, p2, pot);
        internalC.add(c);


    }

    Molecule getAlignedMoleculesAsFragments() {
        // The clone keeps fuse from modifying the aligned molecule held by molecule 0. This needs
        // at least one molecule, and the others are fused in list order as separate fragments.
        Molecule ret = getMoleculeWithAlignedCoordinates(0).clone();
        for (int i = 1; i < molecules.size(); i++) {
            ret.fuse(getMoleculeWithAlignedCoordinates(i));
        }
        return ret;
    }

    Molecule getMoleculeWithAlignedCoordinates(int molID) {
        return molecules.get(molID).getAlignedMolecule();
    }

    /**
     * Gathers node coordinate rows for all molecules in list order: with extraGauss every node,
     * otherwise only the first getAtomCount nodes. The first loop sizes the array and the second
     * fills it. The rows are the nodes' own crd arrays, not copies. Example: two molecules with 5
     * atoms and 8 nodes each give 10 rows, or 16 with extraGauss.
     */
    static double[][] getCrd(boolean extraGauss, ArrayList<AlignmentMolecule> molecules) {

        int nodeCount = 0;
        for (AlignmentMolecule a : molecules) {
            if (extraGauss) {
                nodeCount += a.nodes.size();
            } else {
                nodeCount += a.getAtomCount();
            }
        }

        double[][] ret = new double[nodeCount][];

        nodeCount = 0;
        for (AlignmentMolecule a : molecules) {

            int l = a.getAtomCount();
            if (extraGauss) {
                l = a.nodes.size();
            }

            for (int i = 0; i < l; i++) {
                ret[nodeCount++] = a.nodes.get(i).crd;
            }
        }
        return ret;
    }

    /**
     * Binds atom atomSeq of molecule molID to pointID in every declared constraint whose tryToMap
     * accepts it. If none accepts it, this throws. The atom is cast to ShapeElementAtomic.
     */
    void mapIntraDist(int molID, int atomSeq, int pointID) throws AlignmentException {
        if (molecules.size() <= molID) {
            throw new AlignmentException("First define molecule, than add map.");
        }
        AlignmentMolecule molRot = molecules.get(molID);
        if ((atomSeq < 0) || (atomSeq > molRot.getNodeCount())) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        boolean found = false;
        for (IntraMolDistanceConstraint e : internalC) {
            if (e.tryToMap((ShapeElementAtomic) molRot.getAtom(atomSeq), pointID)) {
                found = true;
            }
        }
        if (!found) {
            throw new AlignmentException("This pointID was not found ");
        }
    }

    void removeAllMolecules() {
        // Clearing function means a new one must be set before the next optimization. Since
        // molecules are cleared first, resetIntraDistMap here only resets the intra-molecular
        // declarations, which are kept.
        molecules.clear();
        alignmentC.clear();
        resetIntraDistMap();
        function = null;
    }

    /**
     * Removes the given constraint.
     *
     * @param c Constraint to remove
     * @return Has the constraint been found and removed
     */
    boolean removeThisConstraintOnly(Constraint c) {
        // Removes the entry equal to c from the list matching its type. Finding a second equal
        // entry means a duplicate was stored, and this is reported as IllegalStateException.
        boolean wasRemoved = false;
        if (c instanceof AlignmentConstraint) {
            for (int i = 0; i < this.alignmentC.size(); i++) {
                AlignmentConstraint e = this.alignmentC.get(i);
                if (e.equals(c)) {
                    if (wasRemoved) {
                        System.err.println(e);
                        System.err.println(c);
                        throw new IllegalStateException("bug");
                    }
                    this.alignmentC.remove(i);
                    wasRemoved = true;
                }
            }
        }
        if (c instanceof MolecularConstraint) {
            for (int i = 0; i < this.internalC.size(); i++) {
                MolecularConstraint e = this.internalC.get(i);
                if (e.equals(c)) {
                    if (wasRemoved) {
                        throw new IllegalStateException("bug");
                    }
                    this.internalC.remove(i);
                    wasRemoved = true;
                }
            }
        }
        return wasRemoved;
    }

    double[][] getCrd(int molID) {
        // Matches the stored molID rather than the list index, and returns null when no molecule
        // has that ID.
        for (AlignmentMolecule m : molecules) {
            if (m.getMolID() == molID) {
                return m.getMolCrd();
            }
        }
        return null;
    }

    /**
     * Weighted root mean square deviation of all constraints.
     *
     * @return the RMSD
     */
    double calcRMSD() {
        // Computes sqrt(sum(w*d^2)/sum(w)) over alignment constraints' squared distances and
        // intra-molecular MSD components. Example: two weight-1 constraints with squared distances
        // 1 and 9 give sqrt(10/2) ≈ 2.24.
        double m = 0d;
        double w = 0d;
        for (AlignmentConstraint e : alignmentC) {
            m += e.getDistSQ() * e.getWeight();
            w += e.getWeight();
        }
        for (IntraMolDistanceConstraint d : internalC) {
            if (d.pot == null) {
                continue;
            }
            final double w2 = d.pot.getWeight();
            m += d.getMSDComponent() * w2;
            w += w2;
        }
        // With no weighted constraint this is sqrt(0/0), which is NaN.
        m = Math.sqrt(m / w);
        return m;
    }

    void calcMatch() {
        int mcount=0,tot=0;
        for(AlignmentConstraint ex: alignmentC) {
            if(ex instanceof Matchable ) {
                Matchable m = (Matchable) ex;
                tot++;
                if(!m.isMatch() )
                    mcount++;
            }
        }
    }

    void addAlignmentConstraint(int mol0, int atom0, int mol1, int atom1, double weight,
            double tolerance, PotentialType p, int status) throws AlignmentException {
        // Checks that the two molecule IDs differ and exist and that both atom indices pass the
        // range check. It then links the nodes, cast to ShapeElementNode, with a new constraint of
        // the given potential and status.
        if (mol0 == mol1) {
            throw new AlignmentException("MolIDs cannot be the same.");
        }
        if (molecules.size() <= mol0) {
            throw new AlignmentException("No molecule is added. MolID: " + mol0);
        }
        if (molecules.size() <= mol1) {
            throw new AlignmentException("No molecule is added. MolID: " + mol1);
        }
        if ((atom0 < 0) || (atom0 > molecules.get(mol0).getNodeCount())) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        if ((atom1 < 0) || (atom1 > molecules.get(mol1).getNodeCount())) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        ShapeElementNode ai0 = (ShapeElementNode) molecules.get(mol0).getAtom(atom0);
        ShapeElementNode ai1 = (ShapeElementNode) molecules.get(mol1).getAtom(atom1);
        AlignmentConstraint a = new AlignmentConstraint(ai0, ai1, weight, tolerance, p);
        a.setStatus(status);
        alignmentC.add(a);
    }

    /**
     * Adds an already built constraint without the checks of the other overload.
     */
    void addAlignmentConstraint(AlignmentConstraint ext) {
        alignmentC.add(ext);
    }

    /**
     * Each intra-molecular constraint must be mapped first, otherwise this throws, and any
     * attached before the throw stay attached. Mapped constraints go only to flexible molecules;
     * constraints on rigid molecules are not attached.
     */
    void addInternalCToMols() throws AlignmentException {
        for (MolecularConstraint e : internalC) {
            if (!e.isAssigned()) {
                throw new AlignmentException("MolecularConstraint was not mapped ");
            }
            AlignmentMolecule am = molecules.get(e.getMolID());
            if(!am.isRigid() ) {
                FlexibleMolecule fm = (FlexibleMolecule)am;
                fm.addIntraMolConstr(e);
            }
        }
    }

    /**
     * Checks the component against the environment last given to setLicenseEnvironment.
     */
    final void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(LICENSE_COMPONENT, licenseEnvironment);
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(LICENSE_COMPONENT, licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Runs the main methods: optimization.
     *
     * @throws AlignmentException
     */
    void optimization() throws AlignmentException {

        // A monitor that is already cancelled skips the whole run, including fillStatus.
        if (progressMonitor != null && progressMonitor.isCanceled()) {
            return;
        }

        // Requires function to be set; it is reset at the start of every run.
        function.reset();

        if (vis != null) {
            function.setVis(vis);
            vis.init(molecules, alignmentC);
        }

        GradientOptimization gr;
        // With no variables, no optimizer runs, but fillStatus below still records the current
        // state.
        if ((function.variables.length) > 0) {
            try {
                gr = new GradientOptimization(function);

                gr.setGradientRMSLimit(convergenceLimit);

                gr.setMaxStepComponent(Math.PI);

                function.setGr(gr);

                gr.setStopAtGradientMax(1.0e-6);
                gr.run();

                // A cancelled run is not reported as unconverged. Otherwise non-convergence is
                // marked in the status, and then either fails with an AssertionError under
                // align.debug or is logged at INFO.
                if (!function.isCancelled() && !gr.isOptimizationConverged() ) {
                    function.getStatusOpt().setConverged(false);
                    if (isInDebugMode()) {
                        throw new AssertionError("Optimization was not converged.");
                    } else if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "Optimization was not converged.");
                    }
                }

            } catch (Exception ex) {
                // Outside debug mode, any failure during optimization is only logged, and the run
                // goes on to fillStatus with whatever state was reached.
                if (isInDebugMode()) {
                    throw new AssertionError(ex);
                } else if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, Throwables.getStackTraceAsString(ex));
                }
            }
        }
        function.fillStatus();
    }

    static boolean isInDebugMode() {
        // True only when the align.debug system property parses as true, ignoring case. A missing
        // property or a SecurityException gives false.
        boolean ret = false;
        try {
            final String debugProperty = System.getProperty("align.debug");
            ret = Boolean.parseBoolean(debugProperty);
        } catch (SecurityException se) {
            logger.finest(se.toString());
        }
        return ret;
    }

    void resetIntraDistMap() {
        // Resets every declaration and detaches all of them from flexible molecules, so they can
        // be mapped and attached again.
        for (IntraMolDistanceConstraint r : internalC) {
            r.reset();
        }
        for(AlignmentMolecule am: molecules) {
            if(!am.isRigid() ) {
                FlexibleMolecule fm = (FlexibleMolecule)am;
                fm.removeAllIntraMolConstr();
            }
        }
    }

    void resetCoordinates() {
        for(AlignmentMolecule am: molecules) {
            am.resetToOriginalCoordinates();
        }
    }

    /**
     * Unlike removeAllMolecules, this drops the intra-molecular declarations and keeps the
     * molecules.
     */
    void removeAllConstraints() {
        this.internalC.clear();
        this.alignmentC.clear();
        for(AlignmentMolecule am: molecules) {
            if(!am.isRigid() ) {
                FlexibleMolecule fm = (FlexibleMolecule)am;
                fm.removeAllIntraMolConstr();
            }
        }
    }

    void setVis(Visualizer vis) {
        this.vis = vis;
    }

    /**
     * Requires function to be set.
     */
    Status getStatusOpt() {
        return function.getStatusOpt();
    }

    AlignmentMolecule getAlignmentMolecule(int seq) {
        return molecules.get(seq);
    }

    public int getStepLimit() {
        return stepLimit;
    }

    public void setStepLimit(int stepLimit) {
        this.stepLimit = stepLimit;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setNodeType(AlignmentProperties.NodeType t) {
        this.factory.setNodeType(t);
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * Uses the shared seeded generator, so successive calls continue one reproducible sequence.
     * Only flexible molecules change.
     */
    void randomizeDihedrals() {
        for (AlignmentMolecule r : molecules) {
            if(!r.isRigid()) {
                FlexibleMolecule f = (FlexibleMolecule) r;
                f.randomizeDihedrals(random);
            }
        }

        if (vis != null) {
            vis.showSteps();
        }
    }

    StatusMol getStatusMol(int molSeq) {
        return molecules.get(molSeq).getStatus();
    }

    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    void setProgressMonitorFinalState() {
        if (progressMonitor != null) {
            // Setting progress to the maximum marks the task as complete for the monitor.
            progressMonitor.setProgressValue(progressMonitor.getMaximum());
        }
    }

    void setConvergenceLimit(double convergenceLimit) {
        this.convergenceLimit = convergenceLimit;
    }

    public void setProximity(AlignmentProperties.ProximityPotentialType pot) {
        this.factory.setProximityPotType(pot);
    }

}
