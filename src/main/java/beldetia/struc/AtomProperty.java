package beldetia.struc;

/**
 * Atom property value types.
 */
public class AtomProperty {

    /**
     * Radical states. The int value (the ordinal) is what {@link MolAtom#getRadical()} holds, and
     * the order follows the radical codes of extended SMILES.
     */
    public enum Radical {
        /**
         * The int value is the ordinal, so adding or reordering constants changes the stored
         * codes. Electron counts repeat: DIVALENT and its two variants all give 2.
         */
        NO_RADICAL(0),
        MONOVALENT(1),
        DIVALENT(2),
        DIVALENT_SINGLET(2),
        DIVALENT_TRIPLET(2),
        TRIVALENT(3),
        TRIVALENT_DOUBLET(3),
        TRIVALENT_QUARTET(3),
        QUADRIVALENT(4);

        /**
         * Cached, because each values() call creates a new array.
         */
        private static final Radical[] VALUES = values();
        private final int electrons;

        Radical(int electrons) {
            this.electrons = electrons;
        }

        /**
         * Returns the radical state of an int value; unknown values give NO_RADICAL.
         */
        public static Radical forIntValue(int v) {
            // Negative or too large values give NO_RADICAL: 8 gives QUADRIVALENT, 9 and -1 give
            // NO_RADICAL.
            return (v >= 0 && v < VALUES.length) ? VALUES[v] : NO_RADICAL;
        }

        public int getIntValue() {
            return ordinal();
        }

        /**
         * Returns the number of unpaired electrons, which is also the valence the radical uses up.
         */
        public int getElectronCount() {
            return electrons;
        }
    }
}
