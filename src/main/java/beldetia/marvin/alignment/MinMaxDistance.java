/*
 * Finds the shortest and longest distance two nodes of one molecule can reach by optimizing a
 * flexible molecule with a MinMaxConstraint span between them. Callers set the molecule, then both
 * endpoints, then ask for the minimum or maximum. Each result is cached in minDist or maxDist,
 * where -1.0 means not yet computed, and changing the molecule or an endpoint clears the cache. A
 * rigid molecule, or a pair with no flexible path between them, returns the current distance for
 * both.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * This class calculates the minimum and maximum distance between
 * two atoms of a molecule.
 */
public class MinMaxDistance extends AlignmentBase {
    
    public static final double WEIGHT = 1.0;
    private double minDist = -1.0;
    private double maxDist = -1.0;
    private final MinMaxConstraint span;
    /**
     * Set whenever an endpoint changes, so that run builds a new FunctionMinMax around the current
     * span; run clears it after building.
     */
    private boolean newFunctionIsReq = true;
    private FlexibleMolecule fm;
    /**
     * Records whether span is already among fm's intramolecular constraints, so repeated
     * calculations do not add it twice; reset for each new molecule.
     */
    private boolean spanWasAdded = false;
    /**
     * Number of randomized-dihedral restarts after the first minimum search; zero keeps only the
     * run from the original coordinates.
     */
    private int minDistTryCount = 2;
    
    public MinMaxDistance() {
        setProperty(AlignmentProperties.PAIRED);
        checkLicense();
        span = new MinMaxConstraint(WEIGHT);
        convergenceLimit = 0.01;
        maxGradLimit = 1e-7;
        stepLimit = 500;
        factory.setUseAllAtoms(true);
    }
    
    public void setMolecule(Molecule m) throws AlignmentException {
        molecules.clear();
        spanWasAdded = false;
        AlignmentMolecule am = factory.createFixedAndFlexible(m);
        addMol(am);
        fm = null;
        // fm stays null for a rigid molecule, and handleRigidCase treats null as rigid.
        if(!molecules.get(0).isRigidMol()) {
            fm = (FlexibleMolecule)molecules.get(0);
        }
        // resetMap also clears the span's nodes, so endpoints must be set after setMolecule.
        resetMap();
    }
    
    void setMolecule(AlignmentMolecule am) {
        molecules.clear();
        spanWasAdded = false;
        addMol(am);
        fm = null;
        if(!molecules.get(0).isRigidMol()) {
            fm = (FlexibleMolecule)molecules.get(0);
        }
        resetMap();
    }
    
    void setNode1(ShapeElementNode n) {
        span.setAtom1(n);
        newFunctionIsReq = true;
        minDist = -1.0;
        maxDist = -1.0;
    }
    
    void setNode2(ShapeElementNode n) {
        span.setAtom2(n);
        newFunctionIsReq = true;
        minDist = -1.0;
        maxDist = -1.0;
    }
    
    public void setAtom1(int atom1) {
        // The index refers to molecules.get(0), so setMolecule must come first, and the atom is
        // cast to ShapeElementNode.
        span.setAtom1((ShapeElementNode)molecules.get(0).getAtom(atom1));
        newFunctionIsReq = true;
        minDist = -1.0;
        maxDist = -1.0;
    }
    
    public void setAtom2(int atom2) {
        span.setAtom2((ShapeElementNode)molecules.get(0).getAtom(atom2));
        newFunctionIsReq = true;
        minDist = -1.0;
        maxDist = -1.0;
    }
    
    private void run() throws AlignmentException {
        if(newFunctionIsReq) {
            function =
                    new FunctionMinMax(fm, stepLimit, timeLimit, 0, span, maxGradLimit);
            if(vis != null) {
                function.setVis(vis);
                List<AlignmentMolecule> v = new ArrayList<>();
                v.add(fm);
                vis.init(v, null);
            }
            newFunctionIsReq = false;
        }
        // Refreshed before every optimization, because callers reset, randomize or extend fm's
        // coordinates between runs.
        fm.updateDihedrals();
        fm.updateRingCenters();
        fm.updateConstraints();
        function.resetStepCount();
        optimization();
    }
    
    private void handleRigidCase() {
        // rigid molecule, or no flexible part on the path between the two points:
        // the current distance is both the minimum and the maximum
        if(fm == null || !fm.isThereFlexiblePathBetween(((ShapeElementNode)span.getNode1()).getFirstAtomSeq(),
                ((ShapeElementNode)span.getNode2()).getFirstAtomSeq())) {
            minDist = span.getDist();
            maxDist = minDist;
        }
    }
    
    public void setMinDistTryCount(int minDistTryCount) {
        this.minDistTryCount = minDistTryCount;
    }
    
    /**
     * Calculates the minimum distance between the two points indexed here.
     *
     * @return double The minimum distance
     * @throws beldetia.marvin.alignment.AlignmentException
     */
    public double calcMinDist() throws AlignmentException {
        requireBothAtoms();
        // Returns the cached value; handleRigidCase fills both minDist and maxDist at once for the
        // rigid shortcut.
        if(minDist != -1.0) return minDist;
        handleRigidCase();
        if(minDist != -1.0) return minDist;
        double r0 = ((ShapeElementNode)span.getNode1()).getVanDerWaalsRadius();
        r0 += ((ShapeElementNode)span.getNode2()).getVanDerWaalsRadius();
        // WEIGHT is 1.0, so the target is the summed van der Waals radii; e.g. radii 1.7 and 1.5
        // give a target of 3.2.
        r0 *= WEIGHT;
        span.setDist0(r0);
        // Every minimum search starts from the original geometry, not from coordinates left by an
        // earlier maximum search.
        fm.resetToOriginalCoordinates();
        if(!spanWasAdded) {
            fm.addIntraMolConstr(span);
            spanWasAdded = true;
        }
        run();
        minDist = span.getDist(); // we have to calculate the distance before
        // the possibly followed random optimization
        for(int i = 0; i < minDistTryCount; i++) {
            fm.randomizeDihedrals(random);
            run();
            // Keeps the smallest distance over all restarts; e.g. first 3.4, then 3.2 and 3.5
            // gives 3.2.
            if(minDist>span.getDist()) {
                minDist = span.getDist();
            }
        }
        return minDist;
    }
    
    /**
     * Calculates the maximum distance between the two points indexed here.
     *
     * @return double The maximum distance
     * @throws beldetia.marvin.alignment.AlignmentException
     */
    public double calcMaxDist() throws AlignmentException {
        requireBothAtoms();
        if(maxDist != -1.0) return maxDist;
        handleRigidCase();
        if(maxDist != -1.0) return maxDist;
        // The search starts from the original coordinates. The molecule is then extended, and the
        // expanding potential pushes the two nodes apart.
        fm.resetToOriginalCoordinates();
        if(!spanWasAdded) {
            fm.addIntraMolConstr(span);
            spanWasAdded = true;
        }
        fm.extend();
        span.setDist0(-1.0);
        run();
        maxDist = span.getDist();
        return maxDist;
    }
    
    private void requireBothAtoms() throws AlignmentException {
        if(span.getNode1() == null || span.getNode2() == null) {
            throw new AlignmentException("Set both atoms to calculate distance");
        }
    }
    
    public void resetMap() {
        if(fm != null) {
            fm.resetToOriginalCoordinates();
            fm.updateConstraints();
            fm.updateDihedrals();
            fm.updateRingCenters();
            fm.updateIterator();
        }
        // Clears both cached results and the span's endpoints, so any new calculation needs both
        // atoms set again.
        minDist = -1.0;
        maxDist = -1.0;
        span.update();
        span.resetNodes();
    }
}
