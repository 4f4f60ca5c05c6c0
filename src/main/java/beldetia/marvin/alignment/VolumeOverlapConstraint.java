/*
 * Holds one overlap term between two shape nodes, built from the pair function PairFactory gives
 * for them. update stores a signed integral and derivative, the sign being positive when the two
 * member counts sum to an even number and negative otherwise. getEnergy and derivateDividedByDist
 * negate these and scale them by type scale and color weight. For member counts 1 and 1 the sign
 * is +1, so an integral of 0.5 with scale 2 and weight 1 gives energy -1.
 */
package beldetia.marvin.alignment;

class VolumeOverlapConstraint implements Interaction {

    private final ShapeElement node1;
    private final ShapeElement node2;
    private final ElementFn prod;
    /*
     * a derivaltja, osztva a ketto kozotti tavolsaggal
     */
    private double derivate = 0.;
    private double energy = 0.;
    /**
     * Starts at 0, so energy and gradient read as 0 until calcTypeScale or setTypeScale sets it.
     */
    private double typeScale = 0.;
    private double currentColorWeight = 1.d;
    boolean disabled = false;

    VolumeOverlapConstraint(ShapeElement ag1, ShapeElement ag2) {
        this.prod = PairFactory.create(ag1, ag2);
        this.node1 = ag1;
        this.node2 = ag2;
    }

    boolean isDisabled() {
        return disabled;
    }

    void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Disables this pair if either of its nodes matches either node of the constraint; it never
     * clears the flag.
     */
    void setDisabled(AlignmentConstraint a) {
        if (node1.equalsForDisabling(a.getNode1()) || node1.equalsForDisabling(a.getNode2())
                || node2.equalsForDisabling(a.getNode1()) || node2.equalsForDisabling(a.getNode2())) {
            setDisabled(true);
        }
    }

    public void update() {
        // sign depends on the parity of the summed member counts
        double sign = -1.;
        if ((node1.getMemberCount() + node2.getMemberCount()) % 2 == 0) {
            sign = 1.d;
        }
        // The cast requires PairFactory to have returned an ElementFnPair.
        final ElementFnPair p = (ElementFnPair) prod;
        p.update();
        derivate = p.getDerivateDividedByDist() * sign;
        energy = prod.integral() * sign;
    }

    void calcTypeScale(int type1, int type2, NodeColor c) {
        typeScale = node1.getTypeScale(type1, c) * node2.getTypeScale(type2, c);
    }

    void setTypeScale(double typeScale) {
        this.typeScale = typeScale;
    }

    /**
     * Evaluates the pair at the given coordinates without the stored values, with the same sign
     * but without the negation getEnergy applies.
     */
    double getValue(double[] crd) {
        double sign = -1.;
        if ((node1.getMemberCount() + node2.getMemberCount()) % 2 == 0) {
            sign = 1.d;
        }
        return prod.getValue(crd) * typeScale * currentColorWeight * sign;
    }

    public ShapeElement getNode1() {
        return node1;
    }

    public ShapeElement getNode2() {
        return node2;
    }

    public double getDist() {
        return Math.sqrt(getDistSQ());
    }

    public double getDistSQ() {
        return node1.getDistSQ(node2);
    }

    public double derivateDividedByDist() {
        return (-derivate * typeScale * currentColorWeight);
    }

    public double getEnergy() {
        return (-energy * typeScale * currentColorWeight);
    }

    void setCurrentColorWeight(double currentColorWeight) {
        this.currentColorWeight = currentColorWeight;
    }

    @Override
    public String toString() {
        // Calls update, so printing refreshes the stored energy and derivative.
        update();
        return "VolumeOverlapConstraint between: \n" + node1.toString() + "\n" + node2.toString()
                + " tscale: " + typeScale;
    }

    double getCurrentColorWeight() {
        return currentColorWeight;
    }

    double getTypeScale() {
        return typeScale;
    }
}
