package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/**
 * Element classes used by the nomenclature rules.
 */
public class Chem {

    private Chem() {
    }

    /**
     * The groups of the last hetero atom that fix the six-membered ring endings of
     * Hantzsch-Widman names: 6A (O, S, Se, Te, Bi, Hg) "ine"/"ane", 6B (N, Si, Ge, Sn, Pb)
     * "ine"/"inane", 6C (B, F, Cl, Br, I, P, As, Sb) "inine"/"inane".
     */
    public enum HantzschWidmanGroup { Group6A, Group6B, Group6C }

    /** The Hantzsch-Widman group of an element, or null if it has no replacement prefix. */
    public static HantzschWidmanGroup getHantzschWidmanGroup(int atno) {
        // Cases are atomic numbers, in the order the enum lists the elements.
        switch (atno) {
            case 8: case 16: case 34: case 52: case 83: case 80:
                return HantzschWidmanGroup.Group6A;
            case 7: case 14: case 32: case 50: case 82:
                return HantzschWidmanGroup.Group6B;
            case 5: case 9: case 17: case 35: case 53: case 15: case 33: case 51:
                return HantzschWidmanGroup.Group6C;
            default:
                // Carbon, hydrogen and every element outside the three lists, Po included, give
                // null.
                return null;
        }
    }

    /** Whether the element is a chalcogen (O, S, Se, Te, Po). */
    public static boolean isChalcogen(int atno) {
        // Po (84) counts here though it has no Hantzsch-Widman group above.
        return atno == 8 || atno == 16 || atno == 34 || atno == 52 || atno == 84;
    }

    /** The hydrogens of an atom: implicit and explicit. */
    public static int getHCount(MolAtom a) {
        return a.getImplicitHcount() + a.getExplicitHcount();
    }
}
