package beldetia.struc.util.atomutil;

/**
 * Aromaticity rules of single elements.
 */
public class AromaticUtil {

    private AromaticUtil() {
    }

    /**
     * Returns true for the elements that can be members of an aromatic ring and are written in
     * lower case in SMILES: B, C, N, O, P, S, As, Se and Te.
     */
    public static boolean canBeAromatic(int atno) {
        // Atomic numbers of the elements named above, in the same order; every other number, 0
        // included, gives false.
        switch (atno) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 15:
            case 16:
            case 33:
            case 34:
            case 52:
                return true;
            default:
                return false;
        }
    }
}
