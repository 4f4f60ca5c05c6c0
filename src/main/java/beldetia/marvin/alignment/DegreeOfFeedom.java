package beldetia.marvin.alignment;

/**
 * A degree of freedom of a molecule in an alignment (translation, rotation or a dihedral angle):
 * a block of {@link #getLength()} optimizer variables starting at {@link #getPosition()}.
 */
interface DegreeOfFeedom {

    /** The index of the first variable of this degree of freedom in the optimizer's array. */
    int getPosition();

    /**
     * A block covers positions pos to pos + getLength() - 1 of the optimizer's array.
     */
    void setPosition(int pos);

    /** The number of variables. */
    int getLength();

    /** The id of the molecule this degree of freedom moves. */
    int getMolID();

    /**
     * Whether this degree of freedom takes part in the alignment.
     */
    boolean isEnabled();

    /** Writes the current values into the optimizer's array and returns it. */
    double[] getVariable(double[] variables);

    /** Moves the molecule to the values in the optimizer's array. */
    void setVariable(double[] variables);

    /** Takes the values from the optimizer's array without moving the molecule. */
    void setVariableValueOnly(double[] variables);

    /** Adds the derivative of the interaction's energy by these variables to the gradient. */
    double[] gradient(double[] gradient, Interaction interaction);

    /** Whether the values in the array differ only a little from the current ones. */
    boolean isSmallStep(double[] variables);
}
