/*
 * Models a molecule whose alignment degrees of freedom are its rotatable dihedral angles, on top
 * of the rigid translation and rotation handled by AlignmentMolecule. functionValue sums user
 * intramolecular constraints, ring-closure constraints, proximity-pair terms and optional
 * force-field dihedral terms, and gradient adds matching rows per enabled dihedral. getVariables,
 * setVariables and setVariableValueOnly walk the dihedrals in list order, take only enabled ones,
 * and skip all of them once the rigid-path flag is set. setRigidPath and setRigidMol rebuild the
 * degree-of-freedom iterator after changing that flag. Randomizing and extend find dihedrals
 * through the atom-pair table btabForDihedrals and a lazily built shortest-path object.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * This class contains a flexible Molecule and the necessary information for its alignment.
 * Quantities which are Degrees of Freedom for the alignment calculations are Dihedral Angles in a FlexibleMolecule.
 * For details on constraint types see AlignmentMolecule.
 */
class FlexibleMolecule extends AlignmentMolecule {

    // DFs in a Flexible Molecule are Dihedral angles
    private final List<Dihedral> dihedrals;

    /**
     * Distance constraints that keep rings closed; they enter functionValue and gradient only
     * while enableRingConstraints is true, and updateConstraints refreshes them.
     */
    private final List<MolecularConstraint> ringConstraints;
    /**
     * User defined intramolecular constraints.
     */
    private transient ArrayList<MolecularConstraint> wishes;

    /**
     * When false, functionValue and gradient skip the proximity-pair terms; the force-field
     * dihedral terms are gated separately by the type of proximityConstraint.
     */
    private transient boolean enableProximityConstraints =true;
    private transient boolean enableRingConstraints =true;
    /**
     * One reusable constraint: functionValue points its two nodes at each proximity pair in turn,
     * so afterwards it holds the last pair evaluated. If it is a ProximityConstraintFF, the
     * dihedral force-field terms are switched on as well.
     */
    private ProximityConstraint proximityConstraint;
    /**
     * Pairs of nodes read as element [0] and [1]; getProximityEnabledNodes hands out this array or
     * the selected one, depending on selectedMode.
     */
    private ShapeElementNode[][] proximityEnabledNodes;
    private ShapeElementNode[][] proximityEnabledNodesSelected;
    private boolean selectedMode =false;
    /**
     * Built on first use by getSP from the current molecule and then reused without being rebuilt.
     */
    private transient ShortestPath sp;
    /**
     * Square table indexed by two atom indices: a non-negative entry is the position in dihedrals
     * of the dihedral about that bond, a negative entry means there is none.
     */
    private final int[][] btabForDihedrals;
    static final boolean CENTER_DISPLACEMENT = true;

    /**
     * <p>Constructor for FlexibleMolecule.</p>
     *
     * @param nodes a {@link NodeSum} object.
     * @param sm a {@link StandardizedMolecule} object.
     * @param shapeNodes an array of {@link ShapeElementNode} objects.
     * @param dihedrals a {@link ArrayList} object.
     * @param ringConstraints a {@link ArrayList} object.
     * @param btabForDihedrals an array of int arrays.
     */
    FlexibleMolecule(NodeSum nodes, StandardizedMolecule sm, ShapeElementNode[] shapeNodes, ArrayList<Dihedral> dihedrals, ArrayList<MolecularConstraint> ringConstraints, int[][] btabForDihedrals) {
        super(nodes, shapeNodes, sm);
        // The lists are kept as given rather than copied, so a caller that still holds them sees
        // later changes made here, and the other way round.
        this.dihedrals = dihedrals;
        this.ringConstraints = ringConstraints;
        this.btabForDihedrals = btabForDihedrals;
    }

    /**
     * <p>Setter for the field <code>selectedMode</code>.</p>
     *
     * @param selectedMode a boolean.
     */
    public void setSelectedMode(boolean selectedMode) {
        this.selectedMode = selectedMode;
    }

    /**
     * {@inheritDoc}
     *
     * Shares molID with all impacted Dihedrals
     */
    @Override
    public void setMolID(int molID) {
        // Each dihedral receives the same molID, so constraints carrying a molID can be matched
        // against both the molecule and its dihedrals.
        super.setMolID(molID);
        for (Dihedral d : dihedrals) {
            d.setMolID(molID);
        }
    }

    /**
     * {@inheritDoc}
     * Fails if the molecule has no dihedrals.
     */
    @Override
    public void initVariables(boolean enableTranslateAndRotate) {
        // Base initialization runs first; an empty dihedral list is then rejected, otherwise the
        // status records the dihedral count and clears both rigidity flags, so the torsions start
        // out free.
        super.initVariables(enableTranslateAndRotate);
        if (dihedrals.isEmpty()) {
            throw new IllegalStateException("rigid molecule was found");
        } else {
            status.setDihedralCount(dihedrals.size());
            status.cleanRigidMol();
            status.cleanRigidPath();
        }
    }

    /**
     * <p>getSP.</p>
     *
     * @return a {@link ShortestPath} object.
     */
    private ShortestPath getSP() {
        // Cached after the first call; getPathBetween relies on this call having filled the field
        // before it reads sp directly.
        if (sp != null) {
            return sp;
        }
        sp = new ShortestPathImpl(standardizedMol.getCurrentMolecule());
        return sp;
    }

    /**
     * <p>Setter for the field <code>proximityConstraint</code>.</p>
     *
     * @param p a {@link ProximityConstraint} object.
     */
    public void setProximityConstraint(ProximityConstraint p) {
        this.proximityConstraint = p;
    }

    /**
     * <p>Setter for the field <code>proximityEnabledNodes</code>.</p>
     *
     * @param proximityEnabledNodes an array of {@link ShapeElementNode} objects.
     */
    public void setProximityEnabledNodes(ShapeElementNode[][] proximityEnabledNodes) {
        this.proximityEnabledNodes = proximityEnabledNodes;
    }

    /**
     * <p>Setter for the field <code>proximityEnabledNodesSelected</code>.</p>
     *
     * @param proximityEnabledNodesSelected an array of {@link ShapeElementNode} objects.
     */
    public void setProximityEnabledNodesSelected(ShapeElementNode[][] proximityEnabledNodesSelected) {
        this.proximityEnabledNodesSelected = proximityEnabledNodesSelected;
    }

    /**
     * <p>Getter for the field <code>proximityEnabledNodes</code>.</p>
     *
     * @return an array of {@link ShapeElementNode} objects.
     */
    public ShapeElementNode[][] getProximityEnabledNodes() {
        // Selected mode switches every proximity-based energy and gradient to the selected pair
        // array without changing either stored array.
        if (selectedMode) {
            return proximityEnabledNodesSelected;
        } else {
            return proximityEnabledNodes;
        }
    }

    /**
     * <p>dihedsToString.</p>
     *
     * @return a {@link String} object.
     */
    public String dihedsToString() {
        // Writes one line per dihedral: the first atom index of nB, a space, then that of nC.
        StringBuilder sb = new StringBuilder();
        for (Dihedral dihedral : dihedrals) {
            sb.append(dihedral.nB.getFirstAtomSeq()).append(" ").append(dihedral.nC.getFirstAtomSeq()).append("\n");
        }
        return sb.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        String s = super.toString();
        s += "Dihedrals:\n";
        for (Dihedral dihedral : dihedrals) {
            s += dihedral.toString() + "\n";
        }
        s += "Ring Constraints:\n";
        for (MolecularConstraint m : ringConstraints) {
            s += m.toString() + "\n";
        }
        s += "Proximity Constraints:\n";
        for (ShapeElementNode[] m : proximityEnabledNodes) {
            s += m[0].getFirstAtomSeq() + " " + m[1].getFirstAtomSeq() + "\n";
        }
        return s;
    }

    /** {@inheritDoc} */
    @Override
    void createDFIterator() {
        // Counts two slots for translate and rotate when translate exists, plus one per dihedral
        // unless the path is rigid. Example: with translate and 3 dihedrals the iterator yields 5
        // items; with a rigid path it yields only translate and rotate.
        int maxDF = 0;
        if (translate != null) {
            maxDF = 2;
        }
        if (!isRigidPath()) {
            maxDF += dihedrals.size();
        }
        final int maxDF2 = maxDF;
        dfIterator = new Iterator<DegreeOfFeedom>() {

            @Override
            public boolean hasNext() {
                return iteratorPos < maxDF2;
            }

            @Override
            public DegreeOfFeedom next() {
                // Position 0 gives translate and 1 gives rotate. From position 2 the counter is
                // incremented before the lookup, so index iteratorPos - 3 maps position 2 to
                // dihedral 0. Disabled dihedrals are still returned.
                if (translate != null) {
                    if (iteratorPos == 0) {
                        iteratorPos++;
                        return translate;
                    } else if (iteratorPos == 1) {
                        iteratorPos++;
                        return rotate;
                    } else {
                        iteratorPos++;
                        return dihedrals.get(iteratorPos - 3);
                    }
                } else {
                    return dihedrals.get(iteratorPos++);
                }

            }

            @Override
            public void remove() {
                throw new IllegalStateException("Not supported yet.");
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    int getDFCount() {
        // Adds every dihedral, enabled or not, unless the rigid-path flag is set.
        int ret = super.getDFCount();
        if (!isRigidPath()) {
            ret += dihedrals.size();
        }
        return ret;
    }

    /**
     * <p>freezeFlexibleBond.</p>
     *
     * @param atom2 a int.
     * @param atom3 a int.
     * @param freeze a boolean.
     */
    public void freezeFlexibleBond(int atom2, int atom3, boolean freeze) {
        // Identical atoms are rejected. Otherwise each dihedral for which isCentralAtom holds for
        // both atoms is enabled or disabled, so the order of the two arguments does not matter.
        if (atom3 == atom2) {
            throw new IllegalStateException();
        }
        for (Dihedral d : dihedrals) {
            if (d.isCentralAtom(atom2) && d.isCentralAtom(atom3)) {
                d.setEnabled(!freeze);
            }
        }
    }

    /**
     * <p>Getter for the field <code>ringConstraints</code>.</p>
     *
     * @return a {@link List} object.
     */
    public List<MolecularConstraint> getRingConstraints() {
        return ringConstraints;
    }

    /**
     * <p>freezeAllBonds.</p>
     *
     * @param freeze a boolean.
     */
    public void freezeAllBonds(boolean freeze) {
        for (Dihedral d : dihedrals) {
            d.setEnabled(!freeze);
        }
    }

    /**
     * <p>fillWarningInfo.</p>
     */
    public void fillWarningInfo() {
    }

    /**
     * <p>removeAllIntraMolConstr.</p>
     */
    public void removeAllIntraMolConstr() {
        // Empties the list but keeps it, so wishes stays non-null once it has been created.
        if (wishes != null) {
            wishes.clear();
        }
    }

    /**
     * <p>addIntraMolConstr.</p>
     *
     * @param intra a {@link MolecularConstraint} object.
     * @throws AlignmentException if any.
     */
    public void addIntraMolConstr(MolecularConstraint intra) throws AlignmentException {
        // A constraint with an unmapped node raises an exception, one that belongs to another
        // molecule is dropped silently, and the list is created on the first constraint accepted.
        if (intra.getNode1() == null || intra.getNode2() == null) {
            throw new AlignmentException("Intra molecular distance constraint was not mapped");
        }
        if (intra.getMolID() != molID) {
            return;
        }
        if (wishes == null) {
            wishes = new ArrayList<MolecularConstraint>();
        }
        wishes.add(intra);
    }

    /**
     * <p>functionValue.</p>
     *
     * @return a double.
     */
    public double functionValue() {
        // The ring and proximity sums are each gated by their own flag. The force-field dihedral
        // energies are added whenever proximityConstraint is a ProximityConstraintFF, even while
        // proximity terms are disabled.
        double ret = 0;
        if (wishes != null) {
            for (int i = 0; i < wishes.size(); i++) {
                ret += wishes.get(i).getEnergy();
            }
        }
        if (enableRingConstraints) {
            for (int i = 0; i < ringConstraints.size(); i++) {
                ret += ringConstraints.get(i).getEnergy();
            }
        }
        if (enableProximityConstraints) {
            ShapeElementNode[][] p = getProximityEnabledNodes();
            if (p != null) {
                for (ShapeElementNode[] element : p) {
                    proximityConstraint.setNode1(element[0]);
                    proximityConstraint.setNode2(element[1]);
                    // The distance is recomputed after both nodes are re-pointed, so the energy
                    // read next belongs to this pair and not the previous one.
                    proximityConstraint.calcDist();
                    ret += proximityConstraint.getEnergy();
                }
            }
        }
        if (proximityConstraint instanceof ProximityConstraintFF) {
            for (Dihedral dihedral : dihedrals) {
                ret += dihedral.getForceFieldEnergy();
            }

        }
        return ret;
    }

    /**
     * <p>ownVoumeToChange.</p>
     *
     * @return a double.
     */
    public double ownVoumeToChange() {
        double ret = 0.0;
        NodeSum gs = nodes;
        // Sums the energies of the nodes that lie after the atoms and before the ring centres, and
        // casts each one to ShapeElementCorrection. Example: 10 atoms, 16 nodes and 2 ring centres
        // cover indices 10 to 13.
        int stop = gs.size() - gs.getRingCenterCount();
        for (int i = getAtomCount(); i < stop; i++) {
            ShapeElementCorrection inter = (ShapeElementCorrection) nodes.get(i);
            ret += inter.getEnergy();
        }
        return ret;
    }

    /**
     * <p>setOneSideRotationForAllDihedrals.</p>
     *
     * @param oneSide a boolean.
     */
    public void setOneSideRotationForAllDihedrals(boolean oneSide) {
        for (Dihedral dihedral : dihedrals) {
            dihedral.setOneSideRotation(oneSide);
        }
    }

    /**
     * <p>setOneSideRotation.</p>
     *
     * @param constr a {@link ArrayList} object.
     */
    public void setOneSideRotation(ArrayList<AlignmentConstraint> constr) {
        // A null or empty list is a no-op. For each constraint the node on this molecule is taken
        // (node1, else node2), and constraints with neither are skipped. The atoms of all such
        // nodes are unioned, and an empty union raises an exception. Each dihedral that cannot
        // tweak those atoms is then told to keep them fixed.
        if ((constr == null) || (constr.size() <= 0)) {
            return;
        }
        BitSet selectedAtoms = new BitSet();
        BitSet tmp = new BitSet();
        for (AlignmentConstraint e : constr) {
            ShapeElement n = e.getNode1();
            if (n.getMolID() != molID) {
                n = e.getNode2();
            }
            if (n.getMolID() != molID) {
                continue;
            }
            n.markAtoms(tmp);
            selectedAtoms.or(tmp);
        }
        if (selectedAtoms.cardinality() == 0) {
            throw new IllegalStateException();
        }
        for (Dihedral d : dihedrals) {
            if (!d.canTweakTheseAtoms(selectedAtoms)) {
                d.setAtomsToKeepFixed(selectedAtoms);
            }
        }
    }

    /**
     * Same final step as the list-based overload, applied to a ready-made atom set and without the
     * empty check.
     */
    void setOneSideRotation(BitSet selectedAtoms) {
        for (Dihedral d : dihedrals) {
            if (!d.canTweakTheseAtoms(selectedAtoms)) {
                d.setAtomsToKeepFixed(selectedAtoms);
            }
        }
    }

    /**
     * Each dihedral ends up enabled exactly when it cannot tweak the given atoms. A dihedral
     * disabled earlier is therefore re-enabled if it cannot tweak them.
     */
    void disableIfCanTweakTheseAtoms(BitSet selectedAtoms) {
        for (Dihedral d : dihedrals) {
            d.setEnabled(!d.canTweakTheseAtoms(selectedAtoms));
        }
    }

    void enableAllDihedrals() {
        for (Dihedral d : dihedrals) {
            d.setEnabled(true);
        }
    }

    void setBothSideRotAllDihedrals() {
        for (Dihedral d : dihedrals) {
            d.setRotationSide(2);
        }
    }

    /**
     * <p>isThereFlexiblePathBetween.</p>
     *
     * @param a1 a int.
     * @param a2 a int.
     * @return a boolean.
     */
    public boolean isThereFlexiblePathBetween(int a1, int a2) {
        // True when (a1, a2) equals the first-atom indices of some proximity pair, in either
        // order. Both the plain and the selected arrays are searched whatever selectedMode is.
        for (ShapeElementNode[] m : proximityEnabledNodes) {
            int n1 = m[0].getFirstAtomSeq();
            int n2 = m[1].getFirstAtomSeq();
            if ((a1 == n1) && (a2 == n2)) {
                return true;
            }
            if ((a2 == n1) && (a1 == n2)) {
                return true;
            }
        }
        for (ShapeElementNode[] m : proximityEnabledNodesSelected) {
            int n1 = m[0].getFirstAtomSeq();
            int n2 = m[1].getFirstAtomSeq();
            if ((a1 == n1) && (a2 == n2)) {
                return true;
            }
            if ((a2 == n1) && (a1 == n2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>Setter for the field <code>rigidPath</code>.</p>
     *
     * @param r a boolean.
     */
    public void setRigidPath(boolean r) {
        // Sets or clears status flag 128, then rebuilds the iterator so the degree-of-freedom
        // count follows the new state.
        if (r) {
            status.setStatus(128);
        } else {
            status.cleanRigidPath();
        }
        createDFIterator();
    }

    /**
     * <p>setRigidMol.</p>
     */
    public void setRigidMol() {
        // Sets flag 64 and the same flag 128 that setRigidPath(true) sets, then rebuilds the
        // iterator.
        status.setStatus(64);
        status.setStatus(128);
        createDFIterator();
    }

    /**
     * <p>calcRigidPath.</p>
     *
     * @param al a {@link List} object.
     */
    void calcRigidPath(List<AlignmentConstraint> al) {
        // Once the path is rigid, later calls return at once and never clear it. Otherwise, every
        // pair of constraints whose own-molecule nodes are ShapeElementNodes is tested, and a
        // single pair found by isThereFlexiblePathBetween keeps the molecule flexible. With zero
        // or one constraint the loops find no pair, so the path becomes rigid.
        if (status.isRigidPath()) {
            return;
        }
        status.cleanRigidPath();
        for (int i = 0; i < al.size() - 1; i++) {
            AlignmentConstraint a1 = al.get(i);
            ShapeElement n1 = a1.getNode1();
            if (n1.getMolID() != getMolID()) {
                n1 = a1.getNode2();
            }
            if ((n1.getMolID() != molID) || !(n1 instanceof ShapeElementNode)) {
                continue;
            }
            for (int j = i + 1; j < al.size(); j++) {
                AlignmentConstraint a2 = al.get(j);
                ShapeElement n2 = a2.getNode1();
                if (n2.getMolID() != getMolID()) {
                    n2 = a2.getNode2();
                }
                if ((n2.getMolID() == molID) && (n2 instanceof ShapeElementNode) && isThereFlexiblePathBetween(((ShapeElementNode) n1).getFirstAtomSeq(), ((ShapeElementNode) n2).getFirstAtomSeq())) {
                    return;
                }
            }
        }
        setRigidPath(true);
    }

    void disableDihedralsForRandomize(int[] index) {
        // Looks up only table[index[i]][index[j]] with i < j, never the reverse order. Example:
        // {4, 7, 9} checks (4,7), (4,9) and (7,9).
        for (int i = 0; i < index.length - 1; i++) {
            for (int j = i + 1; j < index.length; j++) {
                int dPos = btabForDihedrals[index[i]][index[j]];
                if (dPos >= 0) {
                    dihedrals.get(dPos).setDisableForRandomize(true);
                }
            }
        }
    }

    /**
     * Returns null when the bond has no dihedral or when that dihedral is flagged to be left out
     * of randomizing.
     */
    private Dihedral getRandomizableDihedral(int a1, int a2) {
        int dPos = btabForDihedrals[a1][a2];
        if (dPos < 0) {
            return null;
        }
        if (!dihedrals.get(dPos).isDisableForRandomize()) {
            return dihedrals.get(dPos);
        }
        return null;
    }

    private ShapeElementNode getFurtherNode(Dihedral base, Dihedral neigh) {
        // Returns whichever of neigh's nB and nC lies more bonds away from base's nB atom, or nC
        // on a tie.
        int a = base.nB.getFirstAtomSeq();
        ShortestPath spLocal = getSP();
        int lengthB = spLocal.distanceOf(a, neigh.nB.getFirstAtomSeq());
        int lengthC = spLocal.distanceOf(a, neigh.nC.getFirstAtomSeq());
        if (lengthC < lengthB) {
            return neigh.nB;
        } else {
            return neigh.nC;
        }
    }

    private int[] getPathBetween(ShapeElementNode n1, ShapeElementNode n2) {
        ShortestPath spLocal = getSP();
        int atom1 = n1.getFirstAtomSeq();
        int atom2 = n2.getFirstAtomSeq();
        // A ring centre is replaced by its member atom closest to the other end; between two rings
        // the closest member pair is used. Example: members at distances 3, 2 and 4 give the
        // second member, and ties keep the earlier member.
        if (n1 instanceof ShapeElementRingCenter && n2 instanceof ShapeElementAtomic) {
            ShapeElementAtomic[] arr = ((ShapeElementRingCenter) n1).getMembers();
            int pathLen = -1;
            atom2 = n2.getFirstAtomSeq();
            for (ShapeElementAtomic element : arr) {
                int curr = sp.distanceOf(element.getFirstAtomSeq(), atom2);
                if (pathLen == -1 || curr < pathLen) {
                    pathLen = curr;
                    atom1 = element.getFirstAtomSeq();
                }
            }
        } else if (n2 instanceof ShapeElementRingCenter && n1 instanceof ShapeElementAtomic) {
            ShapeElementAtomic[] arr = ((ShapeElementRingCenter) n2).getMembers();
            int pathLen = -1;
            atom1 = n1.getFirstAtomSeq();
            for (ShapeElementAtomic element : arr) {
                int curr = sp.distanceOf(element.getFirstAtomSeq(), atom1);
                if (pathLen == -1 || curr < pathLen) {
                    pathLen = curr;
                    atom2 = element.getFirstAtomSeq();
                }
            }
        } else if (n1 instanceof ShapeElementRingCenter && n2 instanceof ShapeElementRingCenter) {
            ShapeElementAtomic[] arr1 = ((ShapeElementRingCenter) n1).getMembers();
            ShapeElementAtomic[] arr2 = ((ShapeElementRingCenter) n2).getMembers();
            int pathLen = -1;
            for (ShapeElementAtomic atomicGaussian1 : arr1) {
                for (ShapeElementAtomic atomicGaussian2 : arr2) {
                    int curr = sp.distanceOf(atomicGaussian1.getFirstAtomSeq(), atomicGaussian2.getFirstAtomSeq());
                    if (pathLen == -1 || curr < pathLen) {
                        pathLen = curr;
                        atom1 = atomicGaussian1.getFirstAtomSeq();
                        atom2 = atomicGaussian2.getFirstAtomSeq();
                    }
                }
            }
        }
        return spLocal.pathBetween(atom1, atom2);
    }

    /**
     * Rotates the randomizable dihedrals on the path of the single user defined
     * constraint so that the distance between its targets is maximized.
     */
    public void extend() throws AlignmentException {
        // Needs exactly one user constraint. A path of three or fewer atoms has no inner bond to
        // turn, so the method returns.
        if (wishes.size() != 1) {
            throw new AlignmentException("Add only a single user defined constraint");
        }
        MolecularConstraint c = wishes.get(0);
        int[] path = getPathBetween((ShapeElementNode) c.getNode1(), (ShapeElementNode) c.getNode2());
        int length = path.length;
        if (length <= 3) {
            return;
        }
        List<Dihedral> dihs = new ArrayList<Dihedral>();
        // Takes the bonds path[i] to path[i+1] for i from 1 to length - 3, leaving out both
        // terminal bonds. Example: a 6-atom path gives bonds (1,2), (2,3) and (3,4), kept only if
        // randomizable.
        for (int i = 1; i < length - 2; i++) {
            Dihedral d = getRandomizableDihedral(path[i], path[i + 1]);
            if (d != null) {
                dihs.add(d);
            }
        }
        // Dihedrals are turned in path order, so each turn sees the geometry left by the ones
        // before. The outer reference nodes are the path ends, looked up with atom indices used
        // directly as node indices. Inner reference nodes are the farther atoms of the
        // neighbouring dihedrals.
        for (int j = 0; j < dihs.size(); j++) {
            Dihedral d = dihs.get(j);
            ShapeElementNode aa;
            if (j == 0) {
                aa = (ShapeElementNode) nodes.get(path[0]);
            } else {
                aa = getFurtherNode(d, dihs.get(j - 1));
            }
            ShapeElementNode dd;
            if (j == dihs.size() - 1) {
                dd = (ShapeElementNode) nodes.get(path[length - 1]);
            } else {
                dd = getFurtherNode(d, dihs.get(j + 1));
            }
            d.maximizeDistance(aa, dd);
        }
    }

    private void randomizeThisDihedral(Dihedral rot, Random rand) {
        if (!rot.isDisableForRandomize()) {
            // Draws an angle uniformly from [-π, π) and checks coordinates after the rotation.
            double rd = (rand.nextDouble() - 0.5) * 2.0 * Math.PI;
            rot.rotateBy(rd);
            checkCoordinates();
        }
    }

    /**
     * <p>randomizeDihedrals.</p>
     *
     * @param rand a {@link Random} object.
     */
    public void randomizeDihedrals(Random rand) {
        for (Dihedral rotr : dihedrals) {
            randomizeThisDihedral(rotr, rand);
            checkCoordinates();
        }
    }

    /**
     * <p>updateConstraints.</p>
     *
     * @param c a {@link List} object.
     */
    public static void updateConstraints(List<? extends Interaction> c) {
        // Calls update on each interaction in list order.
        for (Interaction constraint : c) {
            constraint.update();
        }
    }

    /**
     * Ring constraints are always refreshed, and user constraints only once the list exists.
     */
    public void updateConstraints() {
        updateConstraints(ringConstraints);
        if (wishes != null) {
            updateConstraints(wishes);
        }
    }

    /**
     * <p>updateDihedrals.</p>
     */
    public void updateDihedrals() {
        // A linear bond angle is turned into an unchecked IllegalStateException, and dihedrals
        // after the failing one keep their old angles.
        try {
            for (Dihedral dihedral : dihedrals) {
                dihedral.recalcAngle();
            }
        } catch (MolGeom.LinearBondAngleException l) {
            throw new IllegalStateException(l);
        }
    }

    /**
     * <p>resetProximities.</p>
     */
    public void resetProximities() {
        for (Dihedral dihedral : dihedrals) {
            dihedral.resetMyProximities();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void update() {
        // The base update runs first, then constraints, then dihedral angles, then proximity
        // resets.
        super.update();
        updateConstraints();
        updateDihedrals();
        resetProximities();
    }

    /**
     * <p>updateForceFieldPotential.</p>
     */
    public void updateForceFieldPotential() {
        // Only a force-field proximity constraint is affected; it receives the current molecule
        // coordinates.
        if (proximityConstraint instanceof ProximityConstraintFF) {
            ProximityConstraintFF pp = (ProximityConstraintFF) proximityConstraint;
            pp.getFfi().setCoordinates(getMolCrd());
        }
    }

    /**
     * <p>addForceFieldPotentialToDihedrals.</p>
     */
    public void addForceFieldPotentialToDihedrals() {
        // All dihedrals share the single force-field object taken from the proximity constraint.
        if (proximityConstraint instanceof ProximityConstraintFF) {
            ProximityConstraintFF pp = (ProximityConstraintFF) proximityConstraint;
            for (Dihedral dihedral : dihedrals) {
                dihedral.setFfi(pp.getFfi());
            }
        }
    }

    String ownConstraintsToString() {
        String s = "";
        // Casts both nodes of each ring constraint to ShapeElementAtomic, so any other node type
        // fails here.
        for (MolecularConstraint r : ringConstraints) {
            ShapeElementAtomic a1 = (ShapeElementAtomic) r.getNode1();
            ShapeElementAtomic a2 = (ShapeElementAtomic) r.getNode2();
            s += "Ring " + a1.getFirstAtomSeq() + " " + a2.getFirstAtomSeq() + "\n";
        }
        for (ShapeElementNode[] p : proximityEnabledNodes) {
            s += "Prox " + p[0].getFirstAtomSeq() + " " + p[1].getFirstAtomSeq() + "\n";
        }
        return s;
    }

    /** {@inheritDoc} */
    @Override
    double[] gradient(double[] gradient, List<? extends AlignmentConstraint> constr) {
        // The base fills the rigid-transformation rows, and under a rigid path nothing more is
        // added. Each enabled dihedral then takes the same terms that functionValue sums, under
        // the same flags, plus the alignment constraints passed in, which functionValue does not
        // include.
        super.gradient(gradient, constr); // Rigid molecular transformations.
        if (isRigidPath()) {
            return gradient;
        }
        for (Dihedral df : dihedrals) { // Fill rows corresponding to torsion flexibility
            if (!df.isEnabled()) {
                continue;
            }
            if (wishes != null) {
                for (MolecularConstraint mc : wishes) {
                    gradient = df.gradient(gradient, mc);
                }
            }
            if (enableRingConstraints) {
                for (MolecularConstraint mc : ringConstraints) {
                    gradient = df.gradient(gradient, mc);
                }
            }
            if (enableProximityConstraints) {
                if (getProximityEnabledNodes() != null) {
                    gradient = df.proximityGradients(gradient, proximityConstraint, getProximityEnabledNodes());
                }
            }
            if (constr != null) {
                for (AlignmentConstraint mc : constr) {
                    gradient = df.gradient(gradient, mc);
                }
            }
            if (proximityConstraint instanceof ProximityConstraintFF) {
                df.ffGradient(gradient);
            }
        }
        return gradient;
    }

    /**
     * <p>ownVolumeGradient.</p>
     *
     * @param gradient an array of {@link double} objects.
     * @return an array of {@link double} objects.
     */
    double[] ownVolumeGradient(double[] gradient) {
        // For every dihedral, passes each correction node in the same index range as
        // ownVoumeToChange to its gradient.
        for (Dihedral df : dihedrals) {
            NodeSum gs = nodes;
            int stop = gs.size() - gs.getRingCenterCount();
            for (int i = getAtomCount(); i < stop; i++) {
                ShapeElementCorrection vol = (ShapeElementCorrection) nodes.get(i);
                df.gradient(gradient, vol);
            }
        }
        return gradient;
    }

    /** {@inheritDoc} */
    @Override
    void setVariables(double[] variables) {
        // Only enabled dihedrals are written, and none under a rigid path, matching getVariables
        // so that both sides use the same vector positions.
        super.setVariables(variables);
        if (!isRigidPath()) {
            for (Dihedral df : dihedrals) {
                if (df.isEnabled()) {
                    df.setVariable(variables);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    void setVariableValueOnly(double[] variables) {
        super.setVariableValueOnly(variables);
        if (!isRigidPath()) {
            for (Dihedral df : dihedrals) {
                if (df.isEnabled()) {
                    df.setVariableValueOnly(variables);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    double[] getVariables(double[] variables) {
        // Appends the value of each enabled dihedral after the base variables, in list order.
        variables = super.getVariables(variables);
        if (!isRigidPath()) {
            for (Dihedral df : dihedrals) {
                if (df.isEnabled()) {
                    variables = df.getVariable(variables);
                }
            }
        }
        return variables;
    }

    /**
     * <p>Getter for the field <code>dihedrals</code>.</p>
     *
     * @return a {@link List} object.
     */
    public List<Dihedral> getDihedrals() {
        return dihedrals;
    }

    /** {@inheritDoc} */
    @Override
    public int getRotBondCount() {
        return dihedrals.size();
    }

    /**
     * <p>Getter for the field <code>wishes</code>.</p>
     *
     * @return a {@link List} object.
     */
    public List<MolecularConstraint> getWishes() {
        return wishes;
    }

    /**
     * <p>setVolumeSign.</p>
     *
     * @param volumeSign a double.
     */
    public void setVolumeSign(double volumeSign) {
        // Sets the sign on every node from the first non-atom index to the end of nodes, casting
        // each one to ShapeElementCorrection.
        for (int i = getAtomCount(); i < nodes.size(); i++) {
            ShapeElementCorrection mp = (ShapeElementCorrection) nodes.get(i);
            mp.setMmsign(volumeSign);
        }
    }

    /**
     * <p>setEnableProximityConstraints.</p>
     *
     * @param proximity a boolean.
     */
    public void setEnableProximityConstraints(boolean proximity) {
        this.enableProximityConstraints = proximity;
    }

    /**
     * <p>setEnableRingConstraints.</p>
     *
     * @param enable a boolean.
     */
    public void setEnableRingConstraints(boolean enable) {
        this.enableRingConstraints = enable;
    }
}
