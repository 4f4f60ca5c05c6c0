/*
 * Holds one molecule's shape nodes during an alignment and exposes the molecule's rigid-body
 * translation and rotation to an optimizer as degrees of freedom. initVariables snapshots
 * coordinates and, when enabled, creates a translation and a quaternion-rotation object;
 * setEnableTranslateAndRotate then builds the iterator that hands those two objects out. The
 * optimizer reads variables through getVariables, accumulates gradients from constraint
 * interactions, and writes new values through setVariables, which moves every node's coordinate
 * array in place. The DOF inner classes share the outer center, nodes and molID, so the rotation
 * always pivots on the point the translation variables hold. The index arithmetic assumes nodes
 * are ordered as real atoms, then extra Gaussian nodes, then ring centers.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.io.IOException;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

public class AlignmentMolecule {
    /**
     * Compared directly with the value getDistSQ returns in checkProximity, so it is in that
     * method's units.
     */
    private static final double DIST_LIMIT = .1;

    /**
     * Stays 0 until initVariables reads it from the first node or setMolID sets it.
     */
    protected int molID = 0;
    /**
     * Both DOFs are null unless initVariables was called with translation and rotation enabled.
     */
    DegreeOfFeedom translate;
    DegreeOfFeedom rotate;

    /**
     * Each node's crd array is edited in place by the DOFs, so every reader of the nodes sees the
     * moved coordinates.
     */
    public NodeSum nodes;
    final ShapeElementNode[] shapeNodes;

    /**
     * Sized to getAtomCount, so it holds only real-atom nodes, while crdSafe covers every node.
     */
    double[][] crdOrig;  // orig state
    double[][] crdSafe;  // valid shape data, updated from the real when tr and rot DoF is changed, refreshed on crdSafeRefresh

    StatusMol status;
    /**
     * Doubles as the translation variable and as the pivot for rotation; null when translation and
     * rotation are disabled.
     */
    double[] center;
    /**
     * Recomputed only by centerDistance, so it can lag behind center.
     */
    double[] centerActual;
    Iterator<DegreeOfFeedom> dfIterator;
    /**
     * Shared with the anonymous iterator; updateIterator rewinds it to 0.
     */
    int iteratorPos = 0;

    StandardizedMolecule standardizedMol;

    boolean enableTranslateAndRotate = false;
    /**
     * Indexed by real-atom position; correction nodes are tested through their member bits in
     * isAssigned.
     */
    private final BitSet assigned = new BitSet();

    private NodeColor color;

    AlignmentMolecule(NodeSum nodes, ShapeElementNode[] shapeNodes, StandardizedMolecule standardizedMol) {
        this.nodes = nodes;
        this.shapeNodes = shapeNodes;
        this.color = nodes.getColor();
        this.standardizedMol = standardizedMol;
    }

    /**
     * Pushes the new ID to the status, when one exists, and to every node, so the DOFs' molID
     * tests agree with the nodes' own IDs.
     */
    public void setMolID(int molID) {
        this.molID = molID;
        if(status != null) {
            this.status.molID = molID;
        }
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).setMolID(molID);
        }
    }

    public NodeSum getNodes() {
        return nodes;
    }

    /**
     * Takes the ID from node 0, so the node sum must be non-empty. enableTranslateAndRotate is
     * assigned before crdSafeRefresh because that method does nothing while the flag is false. The
     * DF iterator is not built here; setEnableTranslateAndRotate does that.
     */
    public void initVariables(boolean enableTranslateAndRotate) {
        molID = nodes.get(0).getMolID();
        status = new StatusMol(molID);
        status.setStatus(64);
        crdOrig = new double[getAtomCount()][];
        for (int i = 0; i < crdOrig.length; i++) {
            crdOrig[i] = MolGeom.arrayCopy(nodes.get(i).crd);
        }
        this.enableTranslateAndRotate = enableTranslateAndRotate;
        if (enableTranslateAndRotate) {
            center = new double[3];
            centerActual = new double[3];
            translate = new DOFTrans();
            rotate = new DOFQuat();
            crdSafe = new double[nodes.size()][3];
            crdSafeRefresh();
        } else {
            center = null;
            centerActual = null;
            translate = null;
            rotate = null;
            crdSafe = null;
        }
    }

    public AlignmentProperties.ColoringScheme getColoringScheme() {
        return color.getScheme();
    }

    public NodeColor getColors() {
        return color;
    }

    /**
     * Gaussian products are refreshed first so the returned nodes reflect the current coordinates.
     */
    public Visualizable getVisualizable() {
        nodes.updateGaussianProducts();
        return nodes;
    }

    ShapeElementNode[] getShapeNodes() {
        return shapeNodes;
    }

    /**
     * Stops at the first node whose x, y or z fails U.isDoubleOK and names that node in the
     * exception.
     */
    void checkCoordinates() {
        for (ShapeElement n : nodes) {
            if (!U.isDoubleOK(n.crd[0])) {
                throw new IllegalStateException("Error in x coordinate of: " + n.toString());
            }
            if (!U.isDoubleOK(n.crd[1])) {
                throw new IllegalStateException("Error in y coordinate of: " + n.toString());
            }
            if (!U.isDoubleOK(n.crd[2])) {
                throw new IllegalStateException("Error in z coordinate of: " + n.toString());
            }
        }
    }

    /**
     * Tests every unordered pair of nodes, ring centers and correction nodes included, so the cost
     * grows with the square of the node count.
     */
    void checkProximity() {
        for (int i = 0; i < nodes.size() - 1; i++) {
            for (int j = i + 1; j < nodes.size(); j++) {
                double d = nodes.get(i).getDistSQ(nodes.get(j));
                if (d < DIST_LIMIT) {
                    throw new IllegalStateException("Proximity between nodes:\n" + nodes.get(i) + "\n" + nodes.get(j));
                }
            }
        }
    }

    void checkBondLength() throws AlignmentException {
        standardizedMol.checkBondLength();
    }

    /**
     * Always returns 0.
     */
    public int getRotBondCount() {
        return 0;
    }

    /**
     * @deprecated Just use AlignmentMoleculeFactory
     */
    @Deprecated
    public static AlignmentMolecule create(byte[] bytes) {
        // Always builds with the translate-rotate-flexible DOF type; an IOException from reading
        // the bytes is rethrown unchecked.
        AlignmentMoleculeFactory factory = new AlignmentMoleculeFactory();
        try {
            return factory.create(ShapeDataFactory.create(bytes), AlignmentProperties.DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE);
        } catch (IOException io) {
            throw new RuntimeException(io);
        }
    }

    /**
     * Round-trips through the standardized molecule's current shape data, so the copy is built
     * from that data rather than from this object's node arrays.
     */
    public AlignmentMolecule cloneMolecule() {
        return AlignmentMolecule.create(toData());
    }

    /**
     * @deprecated use standardizedMol
     */
    @Deprecated
    public byte[] toData() {
        try {
            return standardizedMol.getCurrentShapeData().toData();
        } catch (IOException io) {
            throw new RuntimeException(io);
        }
    }

    DegreeOfFeedom getTranslate() {
        return translate;
    }

    DegreeOfFeedom getRotate() {
        return rotate;
    }

    /**
     * Throws when the current shape data carries no distance ranges; otherwise the store is built
     * from its mins and maxs together with the currently selected nodes.
     */
    public DistanceRangeStore distanceRangeStore() {
        ShapeData sd = standardizedMol.getCurrentShapeData();
        if (sd.hasDistanceRanges()) {
            return new DistanceRangeStore(sd.getMins(), sd.getMaxs(), color, nodes.getSelectedNodes());
        } else {
            throw new IllegalStateException("Has no distance ranges");
        }
    }

    void createDFIterator() {
        // Yields translate, then rotate, then stops; hasNext is false whenever translation and
        // rotation are disabled. Calling next after both were returned throws
        // UnsupportedOperationException.
        dfIterator = new Iterator<DegreeOfFeedom>() {

            @Override
            public boolean hasNext() {
                return isEnableTranslateAndRotate() && (iteratorPos < 2);
            }

            @Override
            public DegreeOfFeedom next() {

                if (iteratorPos == 0) {
                    iteratorPos++;
                    return translate;
                } else if (iteratorPos == 1) {
                    iteratorPos++;
                    return rotate;
                } else {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    /**
     * Every constraint goes through the translation DOF first and then through the rotation DOF,
     * and each writes only its own three slots starting at getPosition. When translation and
     * rotation are disabled, the array comes back untouched.
     */
    double[] gradient(double[] gradient, List<? extends AlignmentConstraint> constr) {
        if (isEnableTranslateAndRotate()) {
            for (AlignmentConstraint ac : constr) {
                gradient = translate.gradient(gradient, ac);
            }
            for (AlignmentConstraint ac : constr) {
                gradient = rotate.gradient(gradient, ac);
            }
        }
        return gradient;
    }

    /**
     * Translation runs first: it shifts the nodes and moves center, so the rotation then pivots
     * about the new center.
     */
    void setVariables(double[] variables) {
        if (isEnableTranslateAndRotate()) {
            translate.setVariable(variables);
            rotate.setVariable(variables);
        }
    }

    /**
     * Stores the values without moving any node, which resyncs the variables with coordinates that
     * were already set.
     */
    void setVariableValueOnly(double[] variables) {
        if (isEnableTranslateAndRotate()) {
            translate.setVariableValueOnly(variables);
            rotate.setVariableValueOnly(variables);
        }
    }

    double[] getVariables(double[] variables) {
        if (isEnableTranslateAndRotate()) {
            variables = translate.getVariable(variables);
            variables = rotate.getVariable(variables);
        }
        return variables;
    }

    Iterator<DegreeOfFeedom> getDfIterator() {
        return dfIterator;
    }

    /**
     * Common base for three-slot DOFs. The position stays -1 until setPosition is called, and any
     * variable access before then indexes slot -1 and throws ArrayIndexOutOfBoundsException.
     */
    abstract class DF3My implements DegreeOfFeedom {

        private int pos = -1;

        @Override
        public void setPosition(int pos) {
            this.pos = pos;
        }

        @Override
        public int getPosition() {
            return pos;
        }

        @Override
        public int getLength() {
            return 3;
        }

        @Override
        public int getMolID() {
            return molID;
        }
    }

    private class DOFTrans extends DF3My {

        @Override
        public double[] gradient(double[] gradient, Interaction interaction) {
            ShapeElement n1 = interaction.getNode1();
            ShapeElement n2 = interaction.getNode2();
            // Counts only pairs in which exactly one node belongs to this molecule; pairs inside
            // the molecule and pairs that do not touch it are skipped.
            if (((n1.getMolID() == molID) || (n2.getMolID() == molID)) && !((n1.getMolID() == molID) && (n2.getMolID() == molID))) {
                double d = interaction.derivateDividedByDist();
                if (d == 0) return gradient;
                // x1 will be the coordinates of our molecule
                double[] x1 = n1.crd;
                double[] x2 = n2.crd;
                if (n1.getMolID() != molID) {
                    x1 = n2.crd;
                    x2 = n1.crd;
                }

                // The gradient of the derivative-over-distance term is (x1 − x2)·d per axis; for
                // x1=(1,0,0), x2=(0,0,0) and d=2, 2 is added to the x slot.
                gradient[getPosition()] += (x1[0] - x2[0]) * d;
                gradient[getPosition() + 1] += (x1[1] - x2[1]) * d;
                gradient[getPosition() + 2] += (x1[2] - x2[2]) * d;
            }
            return gradient;
        }

        /**
         * The translation variables are the center itself.
         */
        @Override
        public double[] getVariable(double[] variables) {
            variables[getPosition()] = center[0];
            variables[getPosition() + 1] = center[1];
            variables[getPosition() + 2] = center[2];
            return variables;
        }

        /**
         * Shifts every node by the new variables minus the current center, then stores them as the
         * center. With center (0,0,0) and variables (1,2,3), each node moves by (1,2,3) and center
         * becomes (1,2,3).
         */
        @Override
        public void setVariable(double[] variables) {
            double dx = variables[getPosition()] - center[0];
            double dy = variables[getPosition() + 1] - center[1];
            double dz = variables[getPosition() + 2] - center[2];
            for (int i = 0; i < nodes.size(); i++) {
                double[] x = nodes.get(i).crd;
                x[0] += dx;
                x[1] += dy;
                x[2] += dz;
            }
            setVariableValueOnly(variables);
        }

        @Override
        public void setVariableValueOnly(double[] variables) {
            center[0] = variables[getPosition()];
            center[1] = variables[getPosition() + 1];
            center[2] = variables[getPosition() + 2];
        }

        @Override
        public boolean isEnabled() {
            return enableTranslateAndRotate;
        }

        /**
         * Reports a small step only when each axis differs from the current center by less than
         * 0.05.
         */
        @Override
        public boolean isSmallStep(double[] d) {
            if (!isEnabled()) {
                return false;
            }
            double small = 0.05;
            return (Math.abs(center[0] - d[getPosition()]) < small)
                    && (Math.abs(center[1] - d[getPosition() + 1]) < small)
                    && (Math.abs(center[2] - d[getPosition() + 2]) < small);
        }

        @Override
        public int getLength() {
            return 3;
        }
    }

    /**
     * Euler-angle rotation DOF about center; its scratch arrays are reused across calls, so one
     * instance must not be used from two threads at once.
     */
    class DOFEuler extends DF3My {

        private final beldetia.marvin.alignment.RotationByAngles rot;

        public DOFEuler() {
            rot = new EulerRotate();
        }
        private double valueX = 0, valueY = 0, valueZ = 0;
        private final double[] ubc = new double[3];
        private final double[] vab = new double[3];
        private final double[] ubcXvab = new double[3];
        private final double[] eVec = new double[3];

        @Override
        public double[] gradient(double[] gradient, Interaction interaction) {
            ShapeElement n1 = interaction.getNode1();
            ShapeElement n2 = interaction.getNode2();
            if (((n1.getMolID() == molID) || (n2.getMolID() == molID)) && !((n1.getMolID() == molID) && (n2.getMolID() == molID))) {
                double der = interaction.derivateDividedByDist();
                if (der == 0) return gradient;
                // x1 will be the coordinates of our molecule
                double[] x1 = n1.crd;
                double[] x2 = n2.crd;
                if (n1.getMolID() != molID) {
                    x1 = n2.crd;
                    x2 = n1.crd;
                }
                // eVec runs from the partner node to our node, and vab runs from the rotation
                // center to our node.
                CoordinateCalculation.minusVec(x1, x2, eVec);
                CoordinateCalculation.minusVec(x1, center, vab);
                ubc[0] = 1;
                ubc[1] = 0;
                ubc[2] = 0;
                // Each unit axis is combined with vab through getVector3D and projected onto eVec,
                // giving one gradient slot per axis.
                CoordinateCalculation.getVector3D(ubc, vab, ubcXvab);
                gradient[getPosition()] += MolGeom.dot3D(eVec, ubcXvab) * der;
                ubc[0] = 0;
                ubc[1] = 1;
                ubc[2] = 0;
                CoordinateCalculation.getVector3D(ubc, vab, ubcXvab);
                gradient[getPosition() + 1] += MolGeom.dot3D(eVec, ubcXvab) * der;
                ubc[0] = 0;
                ubc[1] = 0;
                ubc[2] = 1;
                CoordinateCalculation.getVector3D(ubc, vab, ubcXvab);
                gradient[getPosition() + 2] += MolGeom.dot3D(eVec, ubcXvab) * der;
            }
            return gradient;
        }

        @Override
        public double[] getVariable(double[] variables) {
            variables[getPosition()] = valueX;
            variables[getPosition() + 1] = valueY;
            variables[getPosition() + 2] = valueZ;
            return variables;
        }

        @Override
        public void setVariable(double[] variables) {
            // Only the wrapped change from the stored angles is applied, because the nodes already
            // carry the previous rotation.
            double ax = MolGeom.dihedralDifference(variables[getPosition()], valueX);
            double ay = MolGeom.dihedralDifference(variables[getPosition() + 1], valueY);
            double az = MolGeom.dihedralDifference(variables[getPosition() + 2], valueZ);

            rot.setEulerXYZ(ax, ay, az);
            for (int i = 0; i < nodes.size(); i++) {
                double[] x = nodes.get(i).crd;
                x[0] -= center[0];
                x[1] -= center[1];
                x[2] -= center[2];
                x = rot.rotate(x);
                x[0] += center[0];
                x[1] += center[1];
                x[2] += center[2];
            }
            setVariableValueOnly(variables);
        }

        @Override
        public void setVariableValueOnly(double[] variables) {
            valueX = variables[getPosition()];
            valueY = variables[getPosition() + 1];
            valueZ = variables[getPosition() + 2];
        }

        @Override
        public boolean isEnabled() {
            return enableTranslateAndRotate;
        }

        @Override
        public boolean isSmallStep(double[] d) {
            if (!isEnabled()) {
                return false;
            }
            // π/360 rad, i.e. half a degree per axis.
            double small = Math.PI / 360;
            return (Math.abs(MolGeom.dihedralDifference(d[getPosition()], valueX)) < small)
                    && (Math.abs(MolGeom.dihedralDifference(d[getPosition() + 1], valueY)) < small)
                    && (Math.abs(MolGeom.dihedralDifference(d[getPosition() + 2], valueZ)) < small);
        }
    }

    /**
     * Rotation DOF whose three variables form a rotation vector. Changes are applied as
     * incremental quaternion rotations about center, so the current orientation lives in the node
     * coordinates rather than in a matrix.
     */
    private class DOFQuat extends DF3My {

        private double vX = 0, vY = 0, vZ = 0;

        @Override
        public int getLength() {
            return 3;
        }

        @Override
        public double[] gradient(double[] gradient, Interaction pot) {
            ShapeElement node1 = pot.getNode1();
            ShapeElement node2 = pot.getNode2();
            // Same filter as the translation DOF: exactly one of the two nodes must belong to this
            // molecule.
            if (!(((node1.getMolID() == molID) || (node2.getMolID() == molID))
                    && !((node1.getMolID() == molID) && (node2.getMolID() == molID)))) {
                return gradient;
            }

            double der = pot.derivateDividedByDist();
            if (der == 0) {
                return gradient;
            }

            // x1 will be the coordinates of our molecule
            double[] x1 = node1.crd;
            double[] x2 = node2.crd;
            if (node1.getMolID() != molID) {
                x1 = node2.crd;
                x2 = node1.crd;
            }

            CoordinateCalculation.minusVec(x1, x2, eVec); // eVec is the vector between the two atoms
            CoordinateCalculation.mul(eVec, der); // include the derivative

            CoordinateCalculation.minusVec(x1, center, vab);  // vab is the coordinates of the particle taken off from the center of rotation

            // get the gradient of the rotation matrix by v, times vab
            Matrix3x3 dRdvXVab = rot.getdRdV3XVab(0, 0, 0, vab);
            double[] rotgrad = new double[3];
            dRdvXVab.multiplyByVec(eVec, rotgrad);

            gradient[getPosition()] += rotgrad[0];
            gradient[getPosition() + 1] += rotgrad[1];
            gradient[getPosition() + 2] += rotgrad[2];

            return gradient;
        }
        private final double[] eVec = new double[3];
        private final double[] vab = new double[3];

        @Override
        public double[] getVariable(double[] variables) {
            variables[getPosition()] = vX;
            variables[getPosition() + 1] = vY;
            variables[getPosition() + 2] = vZ;
            return variables;
        }
        final double[] dX = new double[3];

        /**
         * Saves the old rotation vector, stores the new one, and rotates all nodes by the
         * quaternion built from the difference dX and its length, so repeated calls compose
         * increments onto the coordinates.
         */
        @Override
        public void setVariable(double[] variables) {

            double vX = this.vX;
            double vY = this.vY;
            double vZ = this.vZ;
            setVariableValueOnly(variables);

            dX[0] = this.vX - vX;
            dX[1] = this.vY - vY;
            dX[2] = this.vZ - vZ;

            Quaternion q = rot.getExpM(dX, CoordinateCalculation.getLength(dX));

            rotateAllNodes(q);

        }

        @Override
        public void setVariableValueOnly(double[] variables) {
            vX = variables[getPosition()];
            vY = variables[getPosition() + 1];
            vZ = variables[getPosition() + 2];
        }
        final private QuatRotate rot = new QuatRotate();

        /**
         * The rotation matrix is refreshed before use; each coordinate is moved to the center's
         * frame, rotated in place and moved back.
         */
        private void rotateAllNodes(Quaternion q) {
            q.updateRotationMatrix();
            for (ShapeElement node : nodes) {
                double[] x = node.crd;
                CoordinateCalculation.minusVec(x, center, x);
                q.rotate(x);
                MolGeom.plusVec(x, center, x);
            }
        }

        @Override
        public boolean isEnabled() {
            return enableTranslateAndRotate;
        }

        /**
         * Never reports a small step.
         */
        @Override
        public boolean isSmallStep(double[] d) {
            return false;
        }
    }

    /**
     * Recomputes center from the current coordinates without moving any node; it does nothing
     * while translation and rotation are disabled.
     */
    void calcMyCenter() {
        if (isEnableTranslateAndRotate()) {
            center = calcCenter(center);
        }
    }

    /**
     * Recomputes the actual centroid of the centering nodes (centerActual) and returns its
     * distance from the rotation center the translation variables track.
     */
    double centerDistance() {
        if (center == null) {
            return 0;
        }
        centerActual = calcCenter(centerActual);
        double dx = centerActual[0] - center[0], dy = centerActual[1] - center[1], dz = centerActual[2] - center[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Overwrites and returns the given array with the mean of the nodes flagged as centering
     * members; for example, (0,0,0) and (2,4,6) give (1,2,3). Throws when no node is flagged,
     * which avoids dividing by zero.
     */
    double[] calcCenter(double[] centerCalcd) {
        centerCalcd[0] = 0;
        centerCalcd[1] = 0;
        centerCalcd[2] = 0;
        int count = 0;
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).isCenteringMembers()) {
                double[] c = nodes.get(i).crd;
                centerCalcd[0] += c[0];
                centerCalcd[1] += c[1];
                centerCalcd[2] += c[2];
                count++;
            }
        }
        if (count == 0) {
            throw new UnsupportedOperationException("No atom selected for center");

        }
        centerCalcd[0] /= count;
        centerCalcd[1] /= count;
        centerCalcd[2] /= count;

        return centerCalcd;
    }

    /**
     * Reads only the first getAtomCount nodes and expects each to be a ShapeElementNode.
     */
    int[] getTypesAsArray() {
        int[] ret = new int[getAtomCount()];
        for (int i = 0; i < ret.length; i++) {
            ShapeElementNode sse = (ShapeElementNode) nodes.get(i);
            ret[i] = sse.getType();
        }
        return ret;
    }

    public int getMolID() {
        return molID;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    Molecule getAlignedMolecule() {
        return standardizedMol.originalWithUpdatedCoordinates();
    }

    /**
     * Requires status, which exists only after initVariables.
     */
    boolean isRigidMol() {
        return status.isRigidMol();
    }

    boolean isRigidPath() {
        return status.isRigidPath();
    }

    boolean isRigid() {
        return isRigidMol() || isRigidPath();
    }

    /**
     * Does nothing while translation and rotation are disabled, since crdSafe is null in that
     * case.
     */
    public void crdSafeRefresh() {
        if (isEnableTranslateAndRotate()) {
            for (int i = 0; i < nodes.size(); i++) {
                double[] c = nodes.get(i).crd;
                crdSafe[i][0] = c[0];
                crdSafe[i][1] = c[1];
                crdSafe[i][2] = c[2];
            }
        }
    }

    /**
     * Restores every node from crdSafe and then recomputes center, so the translation variable
     * matches the restored coordinates.
     */
    public void crdMolRefresh() {
        if (isEnableTranslateAndRotate()) {
            for (int i = 0; i < nodes.size(); i++) {
                double[] c = nodes.get(i).crd;
                c[0] = crdSafe[i][0];
                c[1] = crdSafe[i][1];
                c[2] = crdSafe[i][2];
            }
            calcMyCenter();
        }
    }

    /**
     * The reference molecule must have exactly getAtomCount atoms; only those nodes are
     * overwritten, and update then rebuilds the derived nodes and rewinds the iterator.
     */
    void copyCoordinatesFrom(Molecule m) {
        double[][] refCrds = MolGeom.getCoordniates(m);
        Preconditions.checkArgument(refCrds.length == getAtomCount());
        for (int i = 0; i < refCrds.length; i++) {
            double[] c = nodes.get(i).crd;
            c[0] = refCrds[i][0];
            c[1] = refCrds[i][1];
            c[2] = refCrds[i][2];
        }
        crdSafeRefresh();
        update();
    }

    /**
     * Unlike copyCoordinatesFrom, crdSafe is not refreshed here.
     */
    void copyCoordinatesFromStandardizedMolecule() {
        standardizedMol.setCoordinatesToCurrent();
        update();
    }

    /**
     * Covers every node, derived nodes included, and runs neither update nor crdSafeRefresh.
     */
    void updateMyCoordinatesWith(double[][] crd) {
        Preconditions.checkArgument(crd.length == nodes.size(), "crd.length: " + crd.length + " nodes.size: " + nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            double[] c = nodes.get(i).crd;
            c[0] = crd[i][0];
            c[1] = crd[i][1];
            c[2] = crd[i][2];
        }
    }

    void updateIterator() {
        iteratorPos = 0;
    }

    void updateGaussianProducts() {
        nodes.updateGaussianProducts();
    }

    void updateRingCenters() {
        nodes.updateRingCenters();
    }

    /**
     * Rewinds the DF iterator, then recomputes Gaussian products and ring centers from the current
     * coordinates.
     */
    void update() {
        updateIterator();
        updateGaussianProducts();
        updateRingCenters();
    }

    /**
     * Returns the matching crdSafe row itself, not a copy; when several nodes match, the last one
     * wins, and with no match a fresh zero vector comes back.
     */
    double[] getOrigCrd(ShapeElement node) {
        double[] crd = new double[3];
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).equals(node)) {
                crd = crdSafe[i];
            }
        }
        return crd;
    }

    public double getVolume() {
        return nodes.integral();
    }

    /**
     * Excludes ring centers and correction nodes, so it can be smaller than getNodeCount.
     */
    public int getAtomCount() {
        return nodes.getRealAtomCount();
    }

    StandardizedMolecule getStandardizedMol() {
        return standardizedMol;
    }

    public Molecule getMoleculeOrig() {
        return standardizedMol.getOriginalMolecule();
    }

    /**
     * Appends one atom per ring center at the center's coordinates, in node order. The atom number
     * comes from the original atom type, is replaced for aliphatic or aromatic ring-center types,
     * and is a fixed value for every center when for2d is set.
     */
    Molecule addRingCenterNodes(Molecule m, boolean for2d) {
        NodeSum s = nodes;
        for (int i = s.size() - s.getRingCenterCount(); i < s.size(); i++) {
            ShapeElementRingCenter mu = (ShapeElementRingCenter) s.get(i);
            int atno = mu.getOriginalAtomType();
            if (NodeColor.isAliphaticRingCenter(mu.getType())) {
                atno = 74;
            }
            if (NodeColor.isAromaticRingCenter(mu.getType())) {
                atno = 42;
            }
            MolAtom ma = null;
            if (for2d) {
                ma = new MolAtom(134);
            } else {
                ma = new MolAtom(atno);
            }
            ma.setXYZ(mu.crd[0], mu.crd[1], mu.crd[2]);
            m.add(ma);
        }
        return m;
    }

    /**
     * Atom i of the returned molecule is taken to be node i, and ring-center atoms follow the real
     * atoms. All atoms go into set 1 (blue) and selected ones into set 2 (yellow); real atoms are
     * always labelled, ring centers only when selected.
     */
    Molecule getSelectedAtomsColored() {
        Molecule ret = standardizedMol.getCurrentMolecule();
        addRingCenterNodes(ret, /*2d*/false);

        NodeSum g = nodes;

        MDocument mdoc = new MDocument(ret);
        mdoc.setAtomSetColorMode(1, 1);
        mdoc.setAtomSetRGB(1, Color.BLUE.getRGB());
        mdoc.setAtomSetColorMode(2, 1);
        mdoc.setAtomSetRGB(2, Color.YELLOW.getRGB());

        for (int i = 0; i < ret.getAtomCount(); i++) {
            ret.getAtom(i).setSetSeq(1);
        }

        for (int i = 0; i < g.getRealAtomCount(); i++) {
            ShapeElementAtomic n = (ShapeElementAtomic) g.get(i);
            MolAtom a = ret.getAtom(i);
            a.setExtraLabel("" + i + color.typeLabel(n.getType()));
            if (n.isSelected()) {
                a.setSetSeq(2);
            }

        }
        int pos = g.size() - g.getRingCenterCount();
        for (int i = pos; i < g.size(); i++) {
            ShapeElementRingCenter n = (ShapeElementRingCenter) g.get(i);
            // Maps ring-center node i to the atom appended after the real atoms; for example, with
            // 10 atoms and pos 13, node 13 becomes atom 10.
            MolAtom a = ret.getAtom(i - pos + g.getRealAtomCount());
            if (n.isSelected()) {
                a.setExtraLabel("" + i + color.typeLabel(n.getType()));
                a.setSetSeq(2);
            }
        }

        return ret;
    }

    /**
     * Same set scheme as the 3D version, in black and green, built on a clone of the original
     * molecule, and only selected atoms are labelled.
     */
    Molecule getSelectedAtomsColored2D() {
        Molecule ret = getMoleculeOrig().clone();
        addRingCenterNodes(ret, /*2D*/true);

        NodeSum g = nodes;

        MDocument mdoc = new MDocument(ret);
        mdoc.setAtomSetColorMode(1, 1);
        mdoc.setAtomSetRGB(1, Color.BLACK.getRGB());
        mdoc.setAtomSetColorMode(2, 1);
        mdoc.setAtomSetRGB(2, Color.GREEN.getRGB());

        for (int i = 0; i < ret.getAtomCount(); i++) {
            ret.getAtom(i).setSetSeq(1);
        }

        for (int i = 0; i < g.getRealAtomCount(); i++) {
            ShapeElementAtomic n = (ShapeElementAtomic) g.get(i);
            MolAtom a = ret.getAtom(i);
            if (n.isSelected()) {
                String s = color.typeLabel(n.getType());
                a.setExtraLabel("" + i + s);
                a.setSetSeq(2);
            }

        }
        int pos = g.size() - g.getRingCenterCount();
        for (int i = pos; i < g.size(); i++) {
            ShapeElementRingCenter n = (ShapeElementRingCenter) g.get(i);
            MolAtom a = ret.getAtom(i - pos + g.getRealAtomCount());
            if (n.isSelected()) {
                a.setExtraLabel("" + i + color.typeLabel(n.getType()));
                a.setSetSeq(2);
            }
        }

        // the bonds added below are removed again after cleaning
        int bc = ret.getBondCount();

        NodeSum s = nodes;
        // The first ring-center atom sits right after the real atoms, so each center is bonded to
        // the atoms at its members' first atom indices.
        int centerAtom = getAtomCount();
        for (int i = s.size() - s.getRingCenterCount(); i < s.size(); i++) {
            ShapeElementRingCenter mu = (ShapeElementRingCenter) s.get(i);
            ShapeElementAtomic a[] = mu.getMembers();
            for (ShapeElementAtomic element : a) {
                MolAtom a1 = ret.getAtom(centerAtom);
                MolAtom a2 = ret.getAtom(element.getFirstAtomSeq());
                MolBond mb = new MolBond(a1, a2);
                ret.add(mb);
            }
            centerAtom++;
        }
        Cleaner.clean(ret, 2, "");
        // The temporary bonds were appended after index bc, so removing from the end restores the
        // original bond list.
        while (ret.getBondCount() > bc) {
            ret.removeBond(ret.getBondCount() - 1);
        }
        return ret;
    }

    /**
     * Appends two atoms with atom number 1: one at center and one at centerActual as
     * centerDistance last computed it. When translation and rotation are disabled, m is returned
     * unchanged.
     */
    Molecule addMolCenters(Molecule m) {
        if (center == null) {
            return m;
        }
        MolAtom ma = new MolAtom(1);
        ma.setXYZ(center[0], center[1], center[2]);
        m.add(ma);
        ma.setExtraLabel("centerSupposed");

        MolAtom ma2 = new MolAtom(1);
        ma2.setXYZ(centerActual[0], centerActual[1], centerActual[2]);
        m.add(ma2);
        ma2.setExtraLabel("centerActual");

        return m;
    }

    /**
     * Appends one atom per node after the real atoms without setting coordinates, refreshing each
     * node first. The atom number follows the member count's parity: an even count gives 7, and an
     * odd count, such as 3, gives 8.
     */
    Molecule addGaussProducts(Molecule ret) {

        for (int i = getAtomCount(); i < nodes.size(); i++) {
            ShapeElementCorrection n = (ShapeElementCorrection) nodes.get(i);
            n.update();
            int z = 8;
            if (n.getMemberCount() % 2 == 0) {
                z = 7;
            }
            MolAtom ma = new MolAtom(z);
            ret.add(ma);
        }
        return ret;
    }

    /**
     * Returns the nodes' live arrays, so writing into them moves the nodes.
     */
    double[][] getAllCrd() {
        double[][] ret = new double[getNodeCount()][];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = nodes.get(i).crd;
        }
        return ret;

    }

    public void setAssigned(int i, boolean b) {
        assigned.set(i, b);
    }

    /**
     * A correction node counts as assigned when any member bit is set. For example, members {2,5}
     * with assigned {5} give true; the intersection is made on a copy so that assigned is left
     * unchanged.
     */
    boolean isAssigned(int i) {
        if (i < nodes.getRealAtomCount()) {
            return assigned.get(i);
        }
        ShapeElementCorrection p = (ShapeElementCorrection) nodes.get(i);
        BitSet tmp = new BitSet();
        tmp.or(p.members);
        tmp.and(assigned);
        return tmp.cardinality() > 0;
    }

    public void clearAssigned() {
        assigned.clear();
    }

    @Override
    public String toString() {
        String s = "molID: " + molID + "\n";
        s += "Nodes:" + "\n";
        for (int i = 0; i < nodes.size(); i++) {
            ShapeElement node = nodes.get(i);
            s += i + " " + node.toString() + "\n";
        }
        return s;
    }

    StatusMol getStatus() {
        return status;
    }

    /**
     * Like getAllCrd but limited to real atoms, and also returns live arrays.
     */
    public double[][] getMolCrd() {
        double[][] crd = new double[getAtomCount()][];
        for (int i = 0; i < crd.length; i++) {
            crd[i] = nodes.get(i).crd;
        }
        return crd;
    }

    ShapeElement getAtom(int atomSeq) {
        return nodes.get(atomSeq);
    }

    /**
     * Writes crdOrig back into the first getAtomCount nodes only; crdSafe, center and derived
     * nodes are left as they were.
     */
    void resetToOriginalCoordinates() {
        for (int i = 0; i < getAtomCount(); i++) {
            double[] c = nodes.get(i).crd;
            MolGeom.arrayCopy(crdOrig[i], c);
        }
    }

    public boolean isEnableTranslateAndRotate() {
        return enableTranslateAndRotate;
    }

    /**
     * Enabling needs the DOFs that initVariables creates; disabling is always allowed and keeps
     * them. The iterator is rebuilt and rewound either way.
     */
    public void setEnableTranslateAndRotate(boolean enableTranslateAndRotate) throws AlignmentException {
        if (((translate == null) || (rotate == null)) && enableTranslateAndRotate) {
            throw new AlignmentException("translate and rotate was not enabled at initVariables");
        }
        this.enableTranslateAndRotate = enableTranslateAndRotate;
        createDFIterator();

        updateIterator();
    }

    /**
     * With 15 nodes, 10 real atoms and 2 ring centers there are 3 extra Gaussians, so both flags
     * give 15 and ring centers alone give 12.
     */
    int getAtomCountInReturnedMol(boolean withExtraGaussianNodes, boolean withRingCenters) {
        int ringCenterCount = 0;
        int extraGaussCount = 0;
        NodeSum g = nodes;
        if (withRingCenters) {
            ringCenterCount = g.getRingCenterCount();
        }
        if (withExtraGaussianNodes) {
            extraGaussCount = g.size() - g.getRealAtomCount() - g.getRingCenterCount();
        }
        return getAtomCount() + extraGaussCount + ringCenterCount;
    }

    /**
     * Atomic nodes map through their first atom index. Other nodes are found by position after the
     * real atoms, and an unmatched node leaves pos at -1 before any shift.
     */
    int getAtomSeqInReturnedMol(ShapeElement n, boolean withExtraGaussianNodes) {
        if (n instanceof ShapeElementAtomic) {
            return ((ShapeElementAtomic) n).getFirstAtomSeq();
        } // for gauss:
        NodeSum g = nodes;
        int pos = -1;

        for (int i = g.getRealAtomCount(); i < g.size(); i++) {
            if (g.get(i).equals(n)) {
                pos = i;
                break;
            }
        }
        // Without extra Gaussians, ring centers follow the atoms directly; with 10 atoms and 3
        // Gaussians, ring-center node 13 maps to atom 10.
        if (!withExtraGaussianNodes) {
            int extraGaussCount = g.size() - g.getRealAtomCount() - g.getRingCenterCount();
            pos -= extraGaussCount;
        }
        return pos;
    }

    /**
     * Matches getAtomSeqInReturnedMol called without extra Gaussians, since only ring-center atoms
     * are appended. All atoms go into set 2 (yellow), and selected ones into set 3 (red) with an
     * index and type label.
     */
    public Molecule showSelectedNodes() {
        Molecule ret = getAlignedMolecule().clone();
        addRingCenterNodes(ret, /*2d*/false);
        MDocument mdoc = new MDocument(ret);

        mdoc.setAtomSetColorMode(2, 1);
        mdoc.setAtomSetRGB(2, Color.YELLOW.getRGB());

        mdoc.setAtomSetColorMode(3, 1);
        mdoc.setAtomSetRGB(3, Color.RED.getRGB());

        for (int i = 0; i < ret.getAtomCount(); i++) {
            ret.getAtom(i).setSetSeq(2);
        }

        ShapeElementNode[] sel = nodes.getSelectedNodes();
        for (ShapeElementNode node : sel) {
            int atom = getAtomSeqInReturnedMol(node, /*extra gaussians*/false);
            ret.getAtom(atom).setSetSeq(3);
            ret.getAtom(atom).setExtraLabel("" + atom + "_" + color.typeLabel(node.getType()));
        }
        return ret;
    }

    /**
     * Scores this molecule against itself in the given accuracy mode; an AlignmentException is
     * rethrown as IllegalArgumentException.
     */
    public double ownOverlap(AlignmentAccuracyMode mode) {
        try {
            VolumeOverlap overlap = new VolumeOverlap(this, this);
            overlap.setMode(mode.getMode());
            overlap.initConstraints();
            overlap.update();
            return overlap.getWeightedOverlap();
        } catch (AlignmentException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * 3 + 3 = 6 when translation and rotation are enabled, otherwise 0.
     */
    int getDFCount() {
        int dfc = 0;
        if (enableTranslateAndRotate) {
            dfc = translate.getLength() + rotate.getLength();
        }
        return dfc;
    }
}
