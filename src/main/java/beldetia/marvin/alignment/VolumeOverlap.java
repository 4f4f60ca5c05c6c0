/*
 * Collects the pairwise overlap terms between the shape nodes of two alignment molecules and
 * evaluates their total and gradient. The constructor sorts pairs into three lists: atom pairs
 * with positive color weight, pairs involving a non-atomic node, and selected pairs, which are
 * selected atom pairs plus ring center pairs. The mode picks the lists. SELECTED reads its list
 * directly, while ATOMIC and FULL read a cache that initConstraints builds, so initConstraints
 * must run again after any change of mode or disabling, since each drops the cache. Energies read
 * are those stored by the last update.
 */
package beldetia.marvin.alignment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class VolumeOverlap {

    AlignmentMolecule am1;
    AlignmentMolecule am2;
    NodeSum sum1;
    NodeSum sum2;
    List<VolumeOverlapConstraint> atomicOverlaps;
    List<VolumeOverlapConstraint> productOverlaps;
    List<VolumeOverlapConstraint> selectedNodeOverlaps;
    int[] typesOfShape1;
    int[] typesOfShape2;
    NodeColor col;

    private MODE mode = MODE.FULL;

    /**
     * Coloring schemes are compared by reference and must agree, since one NodeColor serves both
     * molecules. With 10 nodes and 2 ring centers, the first loop covers nodes 0 to 7 and the ring
     * loop nodes 8 and 9.
     */
    VolumeOverlap(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
        this.am1 = am1;
        this.am2 = am2;
        this.sum1 = am1.nodes;
        this.sum2 = am2.nodes;

        if (am1.getColoringScheme() != am2.getColoringScheme()) {
            throw new UnsupportedOperationException("Coloring scheme mismatch");
        }

        col = am1.getColors();

        atomicOverlaps = new ArrayList<VolumeOverlapConstraint>();
        productOverlaps = new ArrayList<VolumeOverlapConstraint>();
        selectedNodeOverlaps = new ArrayList<VolumeOverlapConstraint>();

        for (int j = 0; j < sum1.size() - sum1.getRingCenterCount(); j++) {
            ShapeElement a1 = sum1.get(j);
            // Atomic nodes that are assigned or disabled for constraints take part in no pair;
            // non-atomic nodes are not skipped.
            if (a1 instanceof ShapeElementAtomic && (am1.isAssigned(j) || ((ShapeElementAtomic) a1).isDisabledForConstraints())) {
                continue;
            }
            for (int i = 0; i < sum2.size() - sum2.getRingCenterCount(); i++) {
                ShapeElement a2 = sum2.get(i);
                if (a2 instanceof ShapeElementAtomic && (am2.isAssigned(i) || ((ShapeElementAtomic) a2).isDisabledForConstraints())) {
                    continue;
                }
                if (a1 instanceof ShapeElementAtomic && a2 instanceof ShapeElementAtomic) {

                    ShapeElementAtomic aa1 = (ShapeElementAtomic) a1;
                    ShapeElementAtomic aa2 = (ShapeElementAtomic) a2;

                    double w = col.getWeight(aa1.getType(), aa2.getType());

                    if (w > 0.d) {

                        VolumeOverlapConstraint vc = new VolumeOverlapConstraint(a1, a2);
                        vc.setCurrentColorWeight(w);
                        vc.calcTypeScale(aa1.getType(), aa2.getType(), col);

                        // A selected pair is the same object in both lists, so updating or
                        // disabling it through one affects the other.
                        if (aa1.isSelected() && aa2.isSelected()) {
                            selectedNodeOverlaps.add(vc);
                        }

                        atomicOverlaps.add(vc);
                    }

                } else {
                    // Product pairs keep color weight 1 and type scale 0 until the cache supplies
                    // per-type values.
                    productOverlaps.add(new VolumeOverlapConstraint(a1, a2));
                }
            }
        }
        // Ring centers pair only with ring centers and feed only the selected list, so they count
        // only in SELECTED mode.
        for (int j = sum1.size() - sum1.getRingCenterCount(); j < sum1.size(); j++) {
            ShapeElementRingCenter a1 = (ShapeElementRingCenter) sum1.get(j);
            for (int i = sum2.size() - sum2.getRingCenterCount(); i < sum2.size(); i++) {
                ShapeElementRingCenter a2 = (ShapeElementRingCenter) sum2.get(i);

                double w = col.getWeight(a1.getType(), a2.getType());
                if (w > 0.d) {
                    VolumeOverlapConstraint vc = new VolumeOverlapConstraint(a1, a2);
                    vc.setCurrentColorWeight(w);
                    vc.calcTypeScale(a1.getType(), a2.getType(), col);

                    selectedNodeOverlaps.add(vc);
                }
            }
        }


        typesOfShape1 = sum1.getDifferentTypes();
        typesOfShape2 = sum2.getDifferentTypes();
    }

    public enum MODE {

        SELECTED,
        ATOMIC,
        FULL;
    };

    /**
     * Drops the cache, whose contents depend on the mode, and passes the selected flag to each
     * flexible molecule.
     */
    public void setMode(MODE mode) {
        this.cached = null;
        this.mode = mode;
        if (mode == MODE.SELECTED) {
            if (!am1.isRigid()) {
                ((FlexibleMolecule) am1).setSelectedMode(true);
            }
            if (!am2.isRigid()) {
                ((FlexibleMolecule) am2).setSelectedMode(true);
            }
        } else {
            if (!am1.isRigid()) {
                ((FlexibleMolecule) am1).setSelectedMode(false);
            }
            if (!am2.isRigid()) {
                ((FlexibleMolecule) am2).setSelectedMode(false);
            }
        }
    }

    public MODE getMode() {
        return mode;
    }

    private void update(List<VolumeOverlapConstraint> v) {
        for (int i = 0; i < v.size(); i++) {
            VolumeOverlapConstraint vc = v.get(i);
            vc.update();
        }
    }

    /**
     * Recomputes the terms the mode uses: SELECTED only the selected list, ATOMIC the atom pairs,
     * FULL the atom and product pairs.
     */
    public void update() throws AlignmentException {
        if (this.mode == MODE.SELECTED) {
            update(selectedNodeOverlaps);

            return;
        }

        update(atomicOverlaps);
        if (mode == MODE.ATOMIC) {
            return;
        }

        if (mode == MODE.FULL) {
            update(productOverlaps);
            return;
        }
    }

    /**
     * For each type pair present in the two shapes with nonzero weight, adds each enabled pair
     * whose type scale for it is positive. A pair can enter the cache several times, once per type
     * pair, each with its own weight and scale. Disabled pairs are left out here, so the cache
     * must be rebuilt after disabling.
     */
    void initConstraints() {
        cached = new VolumeOverlapConstraintList();

        try {

            for (int type1 : typesOfShape1) {
                for (int type2 : typesOfShape2) {
                    double w = col.getWeight(type1, type2);
                    if (w == 0.) {
                        continue;
                    }
                    initOnList(type1, type2, w, atomicOverlaps);
                    if (mode == MODE.FULL) {
                        initOnList(type1, type2, w, productOverlaps);
                    }

                }
            }
        } catch (AlignmentException ae) {
            throw new RuntimeException(ae);
        }

    }

    private void initOnList(int type1, int type2, double w, List<VolumeOverlapConstraint> list) {
        for (VolumeOverlapConstraint vc : list) {
            if (vc.isDisabled()) {
                continue;
            }
            // This overwrites the constraint's own type scale; the cache entry keeps the value and
            // puts it back before each evaluation.
            vc.calcTypeScale(type1, type2, col);
            double typeScale = vc.getTypeScale();
            if (typeScale > 0.) {
                cached.add(vc, w, typeScale);
            }
        }
    }

    /**
     * In SELECTED mode sums the energies of enabled selected pairs; otherwise the cache sums its
     * entries, which needs initConstraints to have run since the last reset.
     */
    public double getWeightedOverlap() throws AlignmentException {
        if (mode == MODE.SELECTED) {
            double weightedOverlapSum = 0.;
            for (VolumeOverlapConstraint vc : selectedNodeOverlaps) {

                if (vc.isDisabled()) {
                    continue;
                }
                weightedOverlapSum += vc.getEnergy();
            }
            return weightedOverlapSum;
        }
        return cached.overlap();
    }

    /**
     * Disables each atom or product pair sharing a node with any given constraint; ring center
     * pairs of the selected list are not touched.
     */
    void disableConstraints(List<AlignmentConstraint> constr) {
        cached = null;
        for (AlignmentConstraint a : constr) {
            for (VolumeOverlapConstraint at : atomicOverlaps) {
                at.setDisabled(a);
            }
            for (VolumeOverlapConstraint p : productOverlaps) {
                p.setDisabled(a);
            }
        }
    }

    public void enableAll() {
        cached = null;
        for (VolumeOverlapConstraint at : atomicOverlaps) {
            at.setDisabled(false);
        }
        for (VolumeOverlapConstraint p : productOverlaps) {
            p.setDisabled(false);
        }
    }
    private VolumeOverlapConstraintList cached;

    /**
     * A disabled degree of freedom leaves the gradient unchanged.
     */
    private double[] calcOverlapDerivate(DegreeOfFeedom df, double[] gradient) throws AlignmentException {

        if (!df.isEnabled()) {
            return gradient;
        }
        if (mode == MODE.SELECTED) {
            for (int k = 0; k < selectedNodeOverlaps.size(); k++) {
                VolumeOverlapConstraint vc = selectedNodeOverlaps.get(k);
                if (vc.isDisabled()) {
                    continue;
                }

                gradient = df.gradient(gradient, vc);

            }

            return gradient;
        }

        return cached.gradient(df, gradient);

    }

    /**
     * Resets each molecule's iterator position before walking its degrees of freedom; both
     * molecules add into the same gradient array.
     */
    public double[] gradient(double[] gradient) throws AlignmentException {
        am1.iteratorPos = 0;

        Iterator<DegreeOfFeedom> df1 = am1.getDfIterator();

        while (df1.hasNext()) {
            DegreeOfFeedom df = df1.next();
            gradient = calcOverlapDerivate(df, gradient);

        }
//molecule2 dof-jai:
        am2.iteratorPos = 0;

        Iterator<DegreeOfFeedom> df2 = am2.getDfIterator();
        while (df2.hasNext()) {
            DegreeOfFeedom df = df2.next();
            gradient = calcOverlapDerivate(df, gradient);

        }
        return gradient;
    }
}
