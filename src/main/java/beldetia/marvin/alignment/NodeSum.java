/*
 * Builds and evaluates a shape model of one molecule as a list of elements: one atomic element per
 * atom, correction products of atoms allowed to overlap, and optional ring center nodes.
 * NodeSum.create fills that list, sorts it, adds ring centers, then derives node selection and the
 * set of distinct node types. Integral, value and volData sum the elements' contributions,
 * optionally per type and with ring centers gated by ringNodeEnabled. The layout of sum is shared
 * state that many methods index directly: atoms first at the index of their atom, then products,
 * then ring centers at the tail.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import com.google.common.base.Preconditions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class NodeSum implements Visualizable, Iterable<ShapeElement> {

    /**
     * Index layout after create: [0, realAtomCount) atoms in atom order, then correction products
     * up to size() - ringCenterNodeCount, then ring centers; updateGaussianProducts,
     * updateRingCenters, setSelectedNodes and get(BitSet) cast by these ranges.
     */
    private List<ShapeElement> sum;
    private NodeColor color;
    /**
     * Nodes which are generated from real atoms.
     */
    private int realAtomCount = 0;
    /**
     * Number of ring center elements at the tail of sum; methods locate the ring center range as
     * the last ringCenterNodeCount entries.
     */
    private int ringCenterNodeCount = 0;
    /**
     * When false, ring center elements are left out of both integrals and of value in the full
     * (not selected-only) mode.
     */
    private boolean ringNodeEnabled = false;
    /**
     * P and LAMBDA are passed to each Gaussian element, with LAMBDA divided by the squared van der
     * Waals radius of that element.
     */
    private static final double P = 2.7;
    private static final double LAMBDA = Math.pow(12.882493375126646, 1.0 / 3.0);
    /**
     * Padding added around the node extent in volData; it grows to any radius plus 0.1 that
     * exceeds it.
     */
    private float margin = 2f;
    /**
     * Grid spacing for volData, used both as step and as the number of grid points per unit
     * length.
     */
    private float bin = 0.2f;
    private float scaleVis = 1f;
    /**
     * Sorted single types followed by the aromatic and aliphatic ring center codes when present;
     * rebuilt by calcDifferentTypes.
     */
    private int[] differentTypes;
    /**
     * Null means every pair of elements may form a product; otherwise it holds index pairs (i < j)
     * allowed to overlap.
     */
    private final List<int[]> acceptedAtomPairs;
    /**
     * An existing element is combined with a new atom only while its member count is below this
     * limit.
     */
    private final int productLimit;
    /**
     * When true, value methods sum only selected nodes and ignore ringNodeEnabled.
     */
    private boolean visualizeSelectedNodesOnly = false;

    /**
     * Private constructor, just initializes the member variables.
     */
    private NodeSum(int evalLimit, List<int[]> acceptedAtomPairs, NodeColor nc) {
        // The other counters keep their field defaults; create sets them after filling the list.
        sum = new ArrayList<ShapeElement>();
        color = nc;
        productLimit = evalLimit;
        this.acceptedAtomPairs = acceptedAtomPairs;
        sum = new ArrayList<ShapeElement>();
    }

    @Override
    public Iterator<ShapeElement> iterator() {
        return sum.iterator();
    }

    ShapeElement get(int index) {
        return sum.get(index);
    }

    int size() {
        return sum.size();
    }

    @Override
    public void setScaleVis(float scaleVis) {
        this.scaleVis = scaleVis;
    }

    /**
     * Recomputes the type list and the correction type scales right after the flag changes.
     */
    void setRingNodeEnabled(boolean ringNodeEnabled) {
        this.ringNodeEnabled = ringNodeEnabled;
        calcDifferentTypes();
    }

    void setVisualizeSelectedNodesOnly(boolean visualizeSelectedNodesOnly) {
        this.visualizeSelectedNodesOnly = visualizeSelectedNodesOnly;
    }

    

    /**
     * Walks the whole list, so selected ring centers are returned as well as selected atoms, in
     * list order.
     */
    ShapeElementNode[] getSelectedNodes() {
        List<ShapeElementNode> ret = new ArrayList<ShapeElementNode>();
        for (int i = 0; i < size(); i++) {
            ShapeElement n = sum.get(i);
            if (n instanceof ShapeElementNode) {
                ShapeElementNode shapeNode = (ShapeElementNode) n;
                if (shapeNode.isSelected()) {
                    ret.add(shapeNode);
                }
            }
        }
        return ret.toArray(new ShapeElementNode[ret.size()]);
    }

    /**
     * Minimum or maximum of the i-th coordinate among the nodes of the given type.
     */
    double getMinMax(int i, boolean max, int t) {
        // If no node matches type t, the loop never assigns val and Double.NEGATIVE_INFINITY is
        // returned for both min and max.
        double val = Double.NEGATIVE_INFINITY;
        boolean first = true;
        for (ShapeElement element : sum) {
            if (!(element instanceof ShapeElementNode)) {
                continue;
            }
            ShapeElementNode node = (ShapeElementNode) element;
            if (!color.isSameType(t, node.getType())) {
                continue;
            }
            double c = element.crd[i];
            if (first) {
                val = c;
                first = false;
            }
            if (max) {
                if (c > val) {
                    val = c;
                }
            } else {
                if (c < val) {
                    val = c;
                }
            }
        }
        return val;
    }

    /**
     * Builds the model in a fixed order: accepted pairs, atoms with their products, appended
     * disabled atoms, sort, counters, ring centers, selection and finally types;
     * calcDifferentTypes throws if the molecule has no atoms.
     */
    static NodeSum create(ShapeData sd, AlignmentProperties.NodeType nt,
                          int ringSizeForCenters,
                          boolean createRingCenters,
                          AlignmentProperties.ColorNotSpecifiedCase colorNotSpecifiedCase)  {
        Molecule mol = sd.toMolecule();
        ShortestPath sp = new ShortestPathImpl(mol);
        Molecule hydrogenMol = nt.isHydrogenFilter() ? mol : null;
        List<int[]> acceptedAtomPairs = acceptPairs(
                sd.getAtomCount(), sp, nt.getAcceptNeighbor(), hydrogenMol);
        NodeColor c = NodeColor.create(sd.getColoringScheme());
        c.setNotSpec(colorNotSpecifiedCase);
        NodeSum nodeSum = new NodeSum(nt.getAcceptProduct(),
                acceptedAtomPairs, c);
        List<ShapeElementAtomic> disabled = new ArrayList<ShapeElementAtomic>();
        // Only enabled atoms go through add and thus gain products; disabled atoms are kept aside
        // without any product.
        for (int j = 0; j < sd.getAtomCount(); j++) {
            double vdw = PeriodicSystem.getVanDerWaalsRadius(
                    sd.getAtomicNumber(j));
            // Atomic number 130 gets a fixed radius of 1.5 in place of the periodic table value.
            if (sd.getAtomicNumber(j) == 130)
                vdw = 1.5;
            ElementFn elementFn = create(vdw, sd.getCoordinate(j),
                    nt.isGaussLike());
            boolean enabled = sd.isEnabled(j);
            ShapeElementAtomic atom = new ShapeElementAtomic(j,
                    sd.getAtomType(j), sd.getAtomicNumber(j), vdw, elementFn,
                    enabled);
            if (enabled) {
                nodeSum.add(atom);
            } else {
                disabled.add(atom);
            }
            // Called for every atom, disabled ones included, so the margin covers the largest
            // radius of all atoms.
            nodeSum.updateMargin(vdw);
        }
        // Disabled atoms are appended after the products here and only reach their place among the
        // atoms through the sort below.
        nodeSum.sum.addAll(disabled);
        // The stable sort moves every atom, disabled or not, before the products so that index i
        // holds atom i.
        nodeSum.sort();
        // Overwrites the count that add raised for enabled atoms only, so disabled atoms also fall
        // in the atom range.
        nodeSum.realAtomCount = sd.getAtomCount();
        nodeSum.ringCenterNodeCount = 0;
        // A ring size of 2 or less, or a false flag, leaves the model without ring centers and
        // ringCenterNodeCount at zero.
        if (ringSizeForCenters > 2 && createRingCenters) {
            nodeSum.addRingCenterNodes(mol, ringSizeForCenters, nt.isGaussLike());
        }
        nodeSum.setSelectedNodes();
        nodeSum.calcDifferentTypes();
        return nodeSum;
    }

    /**
     * Gaussian elements take a width of LAMBDA / vdw², so a radius of 1.5 gives LAMBDA / 2.25;
     * otherwise a simple element of radius vdw is used.
     */
    private static ElementFn create(double vdw, double[] crds, boolean gauss) {
        if (gauss) {
            return new ElementFnGaussian(P, LAMBDA / (vdw * vdw), crds);
        } else {
            return new ElementFnSimple(crds, vdw);
        }
    }

    /**
     * Adds nodes for aromatic rings and for aliphatic rings not larger than ringSize.
     *
     * @param m Working molecul (assumed to be valid).
     * @param ringSize Max aliphatic ring size for generating node.
     * @param gauss Gauss like.
     */
    private void addRingCenterNodes(Molecule m, int ringSize, boolean gauss) {
        double vdw;
        vdw = 1.41;
        RingDetector rings = new RingDetectorImpl(m);
        int[][] ringAromatic = rings.aromaticRings();
        if (ringAromatic != null) {
            for (int[] element : ringAromatic) {
                ShapeElementAtomic[] ringNodes = new ShapeElementAtomic[element.length];
                for (int j = 0; j < ringNodes.length; j++) {
                    // The ring atom index is used directly as a list index, which depends on the
                    // sorted atom layout built in create.
                    ringNodes[j] = (ShapeElementAtomic) get(element[j]);
                }
                int ringCenterType = 512;
                // The ring center gets a fresh zeroed coordinate array rather than an atom
                // position, with a fixed radius of 1.41.
                ElementFn g = create(vdw, new double[3], gauss);
                // Its id is its index in sum, so ring centers keep consecutive ids after the atoms
                // and products.
                ShapeElementRingCenter a = new ShapeElementRingCenter(sum.size(), ringCenterType, vdw, g, ringNodes);
                sum.add(a);
                ringCenterNodeCount++;
            }
        }

        int[][] ringAliphatic = rings.aliphaticRings();
        if (ringAliphatic != null) {
            for (int[] element : ringAliphatic) {
                // Aromatic rings are always added; aliphatic rings only up to ringSize, so with
                // ringSize 6 a seven-membered aliphatic ring gets no center.
                if (element.length <= ringSize) {
                    ShapeElementAtomic[] ringNodes = new ShapeElementAtomic[element.length];
                    for (int j = 0; j < ringNodes.length; j++) {
                        ringNodes[j] = (ShapeElementAtomic) get(element[j]);
                    }
                    int ringCenterType = 1024;
                    ElementFn g = create(vdw, new double[3], gauss);
                    ShapeElementRingCenter a = new ShapeElementRingCenter(sum.size(), ringCenterType, vdw, g, ringNodes);
                    sum.add(a);
                    ringCenterNodeCount++;
                }
            }
        }
    }

    /**
     * Only atoms get their selection from the color scheme; ring centers are not set here and only
     * deselect their members.
     */
    private void setSelectedNodes() {
        for (int i = 0; i < realAtomCount; i++) {
            ShapeElementAtomic atomElement = (ShapeElementAtomic) sum.get(i);
            atomElement.setSelected(color.isSelected(atomElement.getType()));
        }
        for (int j = sum.size() - ringCenterNodeCount; j < sum.size(); j++) {
            ShapeElementRingCenter ringCenter = (ShapeElementRingCenter) sum.get(j);
            if (!(color.isSameType(ringCenter.getType(), 1024)
                    || color.isSameType(ringCenter.getType(), 512))) {
                // Ring members are deselected if the ring center is of
                // neither ring type.
                for (ShapeElementAtomic a : ringCenter.getMembers()) {
                    a.setSelected(false);
                }
            }
        }
    }

    /**
     * Sets the big size and soft volume of each node element.
     *
     * @param b If true the node elements expand their range, if false the node
     * elements shrink their range.
     */
    void bigSoft(boolean b) {
        for (int i = 0; i < sum.size(); i++) {
            ShapeElement mg = sum.get(i);
            mg.bigAndSoft(b);
        }
    }

    /**
     * Get the number of node elements that represent real atoms.
     *
     * @return Number of real atoms which have node elements.
     */
    int getRealAtomCount() {
        return realAtomCount;
    }

    int getRingCenterCount() {
        return ringCenterNodeCount;
    }

    @Override
    public int[] getDifferentTypes() {
        return differentTypes;
    }

    /**
     * The type list is built in ascending order of single types, then 512 for aromatic and 1024
     * for aliphatic ring centers, matching the codes given in addRingCenterNodes.
     */
    private void calcDifferentTypes() {
        if (getRealAtomCount() == 0) {
            throw new IllegalStateException();
        }
        BitSet singleTypes = new BitSet();
        for (int i = 0; i < getRealAtomCount(); i++) {
            ShapeElementAtomic as = (ShapeElementAtomic) sum.get(i);
            color.markSingleTypes(singleTypes, as.getType());
        }
        boolean arom = false;
        boolean aliph = false;
        for (int i = sum.size() - ringCenterNodeCount; i < sum.size(); i++) {
            ShapeElementRingCenter ringCenter = (ShapeElementRingCenter) sum.get(i);
            if (NodeColor.isAliphaticRingCenter(ringCenter.getType())) {
                aliph = true;
            }
            if (NodeColor.isAromaticRingCenter(ringCenter.getType())) {
                arom = true;
            }
        }
        int typeCount = singleTypes.cardinality();
        if (arom) {
            typeCount++;
        }
        if (aliph) {
            typeCount++;
        }
        // typeCount is reused first as the array length and then as the write position.
        differentTypes = new int[typeCount];
        typeCount = 0;
        for (int i = 0; i < singleTypes.length(); i++) {
            if (singleTypes.get(i)) {
                differentTypes[typeCount++] = i;
            }
        }
        if (arom) {
            differentTypes[typeCount++] = 512;
        }
        if (aliph) {
            differentTypes[typeCount++] = 1024;
        }

        // Each product gets, for every type, the share of its members of that type.
        for (ShapeElement element : sum) {
            if (element instanceof ShapeElementCorrection) {
                ShapeElementCorrection correction = (ShapeElementCorrection) element;
                double[] typeScales = new double[differentTypes.length];
                for (int j = 0; j < differentTypes.length; j++) {
                    typeCount = 0;
                    for (int i = 0; i < correction.members.length(); i++) {
                        if (correction.members.get(i)) {
                            ShapeElementAtomic atomElement = (ShapeElementAtomic) sum.get(i);
                            if (atomElement.getMolID() != correction.getMolID()) {
                                throw new IllegalStateException();
                            }
                            if (color.isSameType(atomElement.getType(), differentTypes[j])) {
                                typeCount++;
                            }
                        }
                    }
                    // For a product over atoms 0 and 3 where only atom 0 matches
                    // differentTypes[j], the scale is 1 / 2 = 0.5.
                    typeScales[j] = (double) typeCount / correction.members.cardinality();
                }
                correction.setPossibleTypes(differentTypes);
                correction.setTypeScales(typeScales);
            }
        }
    }

    /**
     * @return false if one of them is hydrogen and the other atom is not its
     * neighbouring atom, else true.
     */
    private static boolean acceptCriteriumHydrogen(Molecule m, int i, int j) {
        boolean accepted = true;
        if (m.getAtom(i).getAtno() == 1 || m.getAtom(j).getAtno() == 1) {
            int hIndex = -1;
            int other = -1;
            if (m.getAtom(i).getAtno() == 1) {
                hIndex = i;
                other = j;
            }
            if (m.getAtom(j).getAtno() == 1) {
                hIndex = j;
                other = i;
            }
            // Compares against the first entry of the hydrogen's connection row; if both atoms are
            // hydrogens, j is treated as the hydrogen.
            if (m.getCtab()[hIndex][0] == other) // Other means here the neighbour of the hydrogen atom.
            {
                accepted = true;
            } else {
                accepted = false;
            }
        }
        return accepted;
    }

    private static List<int[]> acceptPairs(
            int atomCount, ShortestPath sp, int acceptLimit, Molecule m) {
        // A limit of 1 returns null, which isAcceptable reads as accepting every pair.
        if (acceptLimit == 1) {
            return null;
        }
        List<int[]> acceptedAtomPairs = new ArrayList<int[]>();
        // Each unordered pair is visited once with i < j, so the list stores pairs in that order.
        for (int i = 0; i < atomCount - 1; i++) {
            for (int j = i + 1; j < atomCount; j++) {
                boolean hydrogenAccepted = true;
                if (m != null) {
                    if (!acceptCriteriumHydrogen(m, i, j)) {
                        hydrogenAccepted = false;
                    }
                }
                if (hydrogenAccepted) {
                    int distance = sp.distanceOf(i, j);
                    // The limit is exclusive: with acceptLimit 3, pairs at path distance 1 or 2
                    // are kept and pairs at distance 3 are not.
                    if (distance < acceptLimit) {
                        acceptedAtomPairs.add(new int[]{i, j});
                    }
                }
            }
        }
        return acceptedAtomPairs;
    }

    @Override
    public String toString() {
        // One line per element in list order, each ending with a newline.
        String result = "";
        for (ShapeElement g : sum) {
            result += g.toString() + "\n";
        }
        return result;
    }

    /**
     * Updates the default margin.
     *
     * @param vdw
     */
    public void updateMargin(double vdw) {
        // With the default margin of 2, a radius of 2.4 raises it to 2.5 while a radius of 1.8
        // leaves it unchanged.
        if (margin < vdw) {
            margin = (float) (vdw + 0.1); //Adjusting a trivial margin for the margin value. 
        }
    }

    /**
     * Adding an atom element into the sum of elements. If more than one
     * elements's common usage is allowed the element product is added also.
     *
     */
    private void add(ShapeElementAtomic g) {
        if (margin < g.getVanDerWaalsRadius()) {
            margin = (float) (g.getVanDerWaalsRadius() + 0.1); //Adjusting a trivial margin for the margin value. 
        }
        int count = 0;
        // The bound is taken before the loop, so products appended during this call are not
        // combined with the same atom again.
        int max = this.sum.size();

        while (count < max) {
            ShapeElement existing = sum.get(count++);
            // A product is formed only with elements whose member count is below productLimit and
            // whose every member is paired with the new atom.
            if (existing.getMemberCount() < productLimit) {
                if (isAcceptable(g, existing)) {
                    ShapeElementCorrection product = new ShapeElementCorrection(g, existing);
                    sum.add(product);
                }
            }
        }
        // The atom goes after its products; the sort in create later restores
        // atoms-before-products order.
        sum.add(g);
        realAtomCount++;
    }
    

    private void sort() {
        Collections.sort(sum, new SumComparator()); 
    }

    private static class SumComparator implements Comparator<ShapeElement> {

        @Override
        public int compare(ShapeElement o1, ShapeElement o2) {
            // Orders by member count first, then atoms by atom index; elements that tie keep their
            // insertion order because Collections.sort is stable.
            if (o1.getMemberCount() < o2.getMemberCount()) {
                return -1;
            } else if (o1.getMemberCount() > o2.getMemberCount()) {
                return 1;
            }

            if (o1 instanceof ShapeElementAtomic && o2 instanceof ShapeElementAtomic) {
                int a1 = ((ShapeElementAtomic) o1).getFirstAtomSeq();
                int a2 = ((ShapeElementAtomic) o2).getFirstAtomSeq();
                if (a1 < a2) {
                    return -1;
                } else if (a1 > a2) {
                    return 1;
                }
            }
            return 0;
        }

    }

    /**
     * Linear scan over all accepted pairs in both orders, so each call costs the number of pairs.
     */
    private boolean isAcceptedAtomPair(int a1, int a2) {
        for (int i = 0; i < acceptedAtomPairs.size(); i++) {
            int[] pair = acceptedAtomPairs.get(i);
            if (pair[0] == a1 && pair[1] == a2) {
                return true;
            } else if (pair[1] == a1 && pair[0] == a2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true if ga is acceptable in the neighbourhood of mg.
     */
    private boolean isAcceptable(ShapeElementAtomic ga, ShapeElement mg) {
        // With no pair list, any element may be combined with any atom.
        if (acceptedAtomPairs == null) {
            return true;
        }
        int c = 0, a1, a2;
        a2 = ga.getFirstAtomSeq();
        if (mg instanceof ShapeElementAtomic) {
            a1 = ((ShapeElementAtomic) mg).getFirstAtomSeq();
            if (isAcceptedAtomPair(a1, a2)) {
                c++;
            }
        } else if (mg instanceof ShapeElementCorrection) {
            ShapeElementCorrection correction = (ShapeElementCorrection) mg;

            Iterator<Integer> iter = correction.getAtomSeqIterator();
            while (iter.hasNext()) {
                a1 = iter.next();
                if (isAcceptedAtomPair(a1, a2)) {
                    c++;
                }
            }
        } else {
            throw new IllegalStateException("Not supported shape element type.");
        }
        // Acceptable only when the atom pairs with every member: for a product of atoms 1 and 4,
        // both (1, a2) and (4, a2) must be accepted pairs.
        return (c == mg.getMemberCount()) ? true : false;
    }

    /**
     * Sums the integral of every element, products included, so overlapping atoms are corrected by
     * their product terms.
     */
    double integral() {
        double integral = 0.0;
        for (ShapeElement g : sum) {
            if (g instanceof ShapeElementRingCenter && !ringNodeEnabled)
                continue;
            integral += g.integral();
        }
        return integral;
    }

    double integral(int type) {
        double integral = 0.0;
        for (ShapeElement g : sum) {
            if (g instanceof ShapeElementRingCenter && !ringNodeEnabled)
                continue;
            // Each element's integral is weighted by its share of the requested type, for example
            // 0.5 for a half-matching product.
            double typeWeight = g.getTypeScale(type, color);
            integral += g.integral() * typeWeight;
        }
        return integral;
    }

    /**
     * The untyped field value at a point, scaled by scaleVis; used by volData when type is -1.
     */
    private double value(double[] crdPos) {
        double val = 0.0;
        for (ShapeElement g : sum) {
            if (!visualizeSelectedNodesOnly) {
                if (g instanceof ShapeElementRingCenter && !ringNodeEnabled) {
                    continue;
                }
                val += g.getValue(crdPos) * scaleVis;
            } else {
                // In selected-only mode, elements that are not ShapeElementNode never contribute.
                if (g instanceof ShapeElementNode && ((ShapeElementNode) g).isSelected()) {
                    val += g.getValue(crdPos) * scaleVis;
                }
            }
        }
        return val;
    }

    void updateGaussianProducts() {
        // Iterates exactly the product range, so it relies on the layout kept by create and
        // addRingCenterNodes.
        for (int i = realAtomCount; i < sum.size() - ringCenterNodeCount; i++) {
            ShapeElementCorrection correction = (ShapeElementCorrection) sum.get(i);
            correction.update();
        }
    }

    void updateRingCenters() {
        // Refreshes each ring center in the tail range.
        for (int i = sum.size() - ringCenterNodeCount; i < sum.size(); i++) {
            ShapeElementRingCenter ringCenter = (ShapeElementRingCenter) sum.get(i);
            ringCenter.update();
        }
    }

    /**
     * Field value of one type at a point: matching nodes count fully, other elements count by
     * their type scale.
     */
    double value(double[] crdPos, int type) {
        double val = 0.0;
        for (ShapeElement g : sum) {
            if (!visualizeSelectedNodesOnly) {
                if (g instanceof ShapeElementRingCenter && !ringNodeEnabled) {
                    continue;
                }
                if (g instanceof ShapeElementNode) {
                    if (color.isSameType(type, ((ShapeElementNode) g).getType())) {
                        val += g.getValue(crdPos) * scaleVis;
                    }
                }
                if (!(g instanceof ShapeElementNode)) {
                    // For a product, the scale is the share of its members of the requested type,
                    // computed in calcDifferentTypes.
                    double scale = g.getTypeScale(type, color);
                    // Do not consider the nodes with zero type scales,
                    // otherwise (because of zero scaling factor) the summary
                    // value would be zero too.
                    if (scale > 0) {
                        val += g.getValue(crdPos) * scale * scaleVis;
                    }
                }
            } else {
                // Only selected atomic elements of the type count here; ring centers and products
                // are left out.
                if (g instanceof ShapeElementAtomic) {
                    if (((ShapeElementAtomic) g).isSelected() && color.isSameType(type, ((ShapeElementNode) g).getType())) {
                        val += g.getValue(crdPos) * scaleVis;
                    }
                }
            }
        }
        return val;
    }

    @Override
    public void setBin(float bin) {
        this.bin = bin;
    }

    @Override
    public void setMargin(float margin) {
        this.margin = margin;
    }

    @Override
    public VolumetricData volData(int type) {
        // Samples the field on a regular grid around the nodes of the type, padded by margin, and
        // reports progress to standard error.
        System.err.println("voldata");
        double[] crdPos = new double[3];
        float[] step = {bin, bin, bin};
        float[][] axes = {{bin, 0, 0}, {0, bin, 0}, {0, 0, bin}};
        float[] origo = new float[3];
        // Bounds come from the nodes of the requested type only, each side extended by margin.
        origo[0] = (float) (getMinMax(0, false, type) - margin);
        double maxX = getMinMax(0, true, type) + margin;
        origo[1] = (float) (getMinMax(1, false, type) - margin);
        double maxY = getMinMax(1, true, type) + margin;
        origo[2] = (float) (getMinMax(2, false, type) - margin);
        double maxZ = getMinMax(2, true, type) + margin;
        // Sizes are truncated: x from 0 to 5 with margin 2 and bin 0.2 spans -2 to 7, giving (int)
        // (9 / 0.2) = 45 points.
        int sizeX = (int) ((maxX - origo[0]) / bin);
        int sizeY = (int) ((maxY - origo[1]) / bin);
        int sizeZ = (int) ((maxZ - origo[2]) / bin);
        int tot = sizeZ * sizeY * sizeX;
        System.err.println("total gridpoint : " + tot);
        System.err.println("Color: " + color.typeLabel(type));
        int count = 0;
        // The grid is stored in z, y, x order while the loops run x outermost.
        float[][][] grid = new float[sizeZ][sizeY][sizeX];
        double last = Double.MAX_VALUE;
        DecimalFormat format = new DecimalFormat("0.");
        for (int ix = 0; ix < sizeX; ix++) {
            crdPos[0] = origo[0] + ix * bin;
            for (int iy = 0; iy < sizeY; iy++) {
                crdPos[1] = origo[1] + iy * bin;
                for (int iz = 0; iz < sizeZ; iz++) {
                    crdPos[2] = origo[2] + iz * bin;
                    // A type of -1 samples the untyped field value.
                    if (type != -1) {
                        double v = value(crdPos, type);
                        grid[iz][iy][ix] = (float) v;
                    } else {
                        grid[iz][iy][ix] = (float) value(crdPos);
                    }
                    count++;
                    double per = (((double) count) / ((double) tot)) * 100;
                    // Prints when the remainder modulo 10 drops, that is at the first point and
                    // each time a new 10 percent band begins.
                    if (per % 10 < last) {
                        System.err.println(format.format(per) + "%");
                    }
                    last = per % 10;
                }
            }
        }
        crdPos = null;
        return new VolumetricData(axes, step, origo, grid);
    }

    ShapeElement get(BitSet members) {
        // An empty member set is rejected with IllegalArgumentException.
        Preconditions.checkArgument(members.cardinality() != 0);

        // A single member is looked up by its highest set bit as a direct atom index, and the
        // atom's own index must match it.
        if (members.cardinality() == 1) {
            // Ring centers would fail this cast, so the product search below stops before the
            // ring centers at the tail.
            ShapeElementAtomic atom = (ShapeElementAtomic) sum.get(members.length() - 1);
            if (atom.getFirstAtomSeq() != members.length() - 1) {
                throw new IllegalStateException();
            }
            return atom;
        }

        // Products are matched by exact member set with a linear scan over the product range.
        for (int i = realAtomCount; i < sum.size() - ringCenterNodeCount; i++) {
            ShapeElementCorrection p = (ShapeElementCorrection) sum.get(i);
            if (members.equals(p.members)) {
                return p;
            }
        }

        // Null when no product has exactly these members, for example when productLimit or the
        // accepted pairs prevented it.
        return null;
    }

    /**
     * The color member variable spreads the type information among all the
     * ShapeElement objects. By this method the container class can get this
     * information.
     */
    public NodeColor getColor() {
        return color;
    }
}
