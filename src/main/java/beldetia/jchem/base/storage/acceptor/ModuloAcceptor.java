package beldetia.jchem.base.storage.acceptor;

/**
 * Class choosing the specific Integers from the collection according to
 * their modulo - divisor and returning their remainder
 */
public class ModuloAcceptor implements IdAcceptor {

    /**
     * Splits ids into divisor classes; for instance, with divisor 4 and modulo 1, ids 1, 5 and 9
     * are accepted.
     */
    private static final long serialVersionUID = -9005653144221055331L;

    private final int divisor;
    private final int modulo;

    /**
     * Constructor with divisor and modulo
     * 
     * @param divisor
     *            : divisor
     * @param modulo
     *            : remainder
     */
    public ModuloAcceptor(int divisor, int modulo) {
        // The order of checks means a divisor of 0 or below always fails the second test, because
        // modulo is at least 0, so no division by zero can happen.
        if (modulo < 0) {
            throw new IllegalArgumentException("Modulo must be greater or equal than 0, modulo:" + modulo);
        }
        if (modulo >= divisor) {
            throw new IllegalArgumentException("Modulo must be less than divisor, " + "modulo: " + modulo
                    + ", divisor: " + divisor);
        }
        this.divisor = divisor;
        this.modulo = modulo;
    }

    @Override
    public boolean isAccepted(long value) {
        // Java's % keeps the sign of the dividend, so a negative id gives a remainder of 0 or
        // below and is accepted only when modulo is 0 and the id divides evenly. Example: -5 % 4
        // == -1, which is rejected.
        return value % divisor == modulo;
    }
    
    @Override
    public boolean isEverythingAccepted() {
        // False even for divisor 1, where every nonnegative id would match.
        return false;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", divisor: " + divisor + ", modulo: " + modulo;
    }

}
