package beldetia.marvin.alignment;

import java.text.DecimalFormat;

/**
 * Class representing a constraint in the alignment. The constraint is expressed
 * by two {@code ShapeElement} instances and a {@code PotentialFunction}.
 *
 *
 * Molecule alignment is a tool to compare molecules in 3D that are described
 * from 3D point of view and with chemical properties (atom types, bond types,
 * charge etc.). The used method constructs a
 * {@code ShapeDescriptor} object which describes the molecule for the
 * alignment procedure. This process is done for all molecules to be aligned.
 * The algorithm to fit molecules is based on the similarity of
 * {@code ShapeDescriptor} objects.
 *
 *
 */
class Constraint<T extends PotentialFunction> implements Interaction {

    ShapeElement node1;
    ShapeElement node2;
    T pot;
    /**
     * A value of -1 marks the distance as not computed, and update() restores it. The energy,
     * derivative and getDist recompute it on every call.
     */
    double dist = -1;

    /**
     * Constructs a new {@code Constraint} instance from two
     * {@code ShapeElement} objects.
     */
    public Constraint(ShapeElement node1, ShapeElement node2, T pot) {
        this.node1 = node1;
        this.node2 = node2;
        this.pot = pot;
    }

    /**
     * Returns the first {@code ShapeElement} of this {@code Constraint}.
     * @return first node
     */
    @Override
    public ShapeElement getNode1() {
        return node1;
    }

    /**
     * Returns the second {@code ShapeElement} of this {@code Constraint}.
     * @return second node
     */
    @Override
    public ShapeElement getNode2() {
        return node2;
    }

    /**
     * Returns energy of the interaction.
     * @return energy
     */
    @Override
    public double getEnergy() {
        // The potential takes the distance itself, not its square.
        calcDist();
        return pot.functionValue(dist);
    }

    /**
     * Returns the first derivative of energy devided by the distance of the two
     * nodes. This trick is necessary for optimization.
     * @return dE/|r|
     */
    @Override
    public double derivateDividedByDist() {
        calcDist();
        return pot.functionDerivateDividedByDist(dist);
    }

    /**
     * Notifies the {@code Constraint} about the update of the nodes.
     */
    @Override
    public void update() {
        dist = -1;
    }

    /**
     * Calculates the distance between the two nodes.
     */
    void calcDist() {
        dist = Math.sqrt(getDistSQ());
    }

    /**
     * Returns square of distance of the two nodes
     * @return |r0-r1|<sup>2</sup>
     */
    @Override
    public double getDistSQ() {
        return node1.getDistSQ(node2);
    }
    
    /**
     * The square root of the potential's weight, the weight of this constraint's end points when
     * a weighted centroid is computed.
     */
    public double getWeightSqrt() {
        return Math.sqrt(pot.getWeight());
    }

    /**
     * Returns type of potential function used.
     *
     * @return type of potential function used.
     */
    public PotentialType getPotentialType() {
        return pot.getType();
    }

    /**
     * Checks that the constraint has correctly defined constained nodes.
     * @return {@code true} if constraint has been properly defined.
     */
    public boolean isAssigned() {
        return node1 != null && node2 != null;
    }

    @Override
    public double getDist() {
        calcDist();
        return dist;
    }

    /**
     * Returns a string representation of the constraint.
     * @return string representation.
     */
    @Override
    public String toString() {
        // The cached distance is reused here, so it is stale if the nodes moved without update().
        if (dist == -1) {
            dist = Math.sqrt(node1.getDistSQ(node2));
        }
        DecimalFormat df = new DecimalFormat("0.000");
        String s = "";
        // An empty string is returned when a node or its coordinates are missing.
        if (node1 != null && node2 != null && node1.crd != null && node2.crd != null) {
            s += node1.toString() + " " + node2.toString();
            s += " Dist: " + df.format(dist) + " " + getPotentialType().toString();
        }
        return s;
    }

    /**
     * Returns {@code true} if the given {@code Constraint} connects the same
     * two nodes as this, in either order.
     *
     * @param c to compare
     * @return true if constraint is identical
     */
    public boolean equals(Constraint c) {
        // This overloads rather than overrides Object.equals, so hash-based collections ignore it.
        // The potential is not compared.
        return (node1.equals(c.node1) && node2.equals(c.node2))
                || (node2.equals(c.node1) && node1.equals(c.node2));
    }
}
