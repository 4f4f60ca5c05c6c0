package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;

/**
 * Constants of the CXSMILES extension block.
 */
public final class CxsConstants {

    private CxsConstants() {
    }

    /**
     * The atom labels of special atoms in the "$...$" field: "label_p" is a pseudo atom with the
     * given label, "label_e" an extra (query) atom type such as "A" (any atom) or "Q" (hetero
     * atom).
     */
    public static final class SpecialAtoms {

        /** Suffix of pseudo atom labels. */
        public static final String PSEUDO_SUFFIX = "_p";
        /** Suffix of extra atom type labels. */
        public static final String EXTRA_SUFFIX = "_e";

        private SpecialAtoms() {
        }

        /** Makes the atom a pseudo atom with the given label. */
        public static void setPseudoAtomType(MolAtom atom, String label) {
            // The label lives in the alias; getLabel writes it back with the "_p" suffix.
            atom.setAtno(MolAtom.PSEUDO);
            atom.setAliasstr(label);
        }

        /**
         * Sets the extra atom type: "A" any atom, "Q" hetero atom, "*" star atom; other labels
         * give a pseudo atom.
         */
        public static void setExtraAtomType(MolAtom atom, String type) {
            if ("A".equals(type)) {
                atom.setAtno(MolAtom.ANY);
            } else if ("Q".equals(type)) {
                atom.setAtno(MolAtom.HETERO);
            } else if ("*".equals(type)) {
                atom.setAtno(MolAtom.STAR);
            } else {
                // Unknown types become pseudo atoms labelled with the bare type, without a suffix.
                setPseudoAtomType(atom, type);
            }
        }

        /** The "$...$" label of a special atom, or null for an ordinary atom. */
        public static String getLabel(MolAtom atom) {
            // Each special atom code maps to its "$...$" label; any other atno, including ordinary
            // elements, gives null.
            switch (atom.getAtno()) {
                case MolAtom.ANY:
                    return "A" + EXTRA_SUFFIX;
                case MolAtom.HETERO:
                    return "Q" + EXTRA_SUFFIX;
                case MolAtom.STAR:
                    return "*" + EXTRA_SUFFIX;
                case MolAtom.PSEUDO:
                    // A pseudo atom without an alias is written as "_p".
                    return (atom.getAliasstr() == null ? "" : atom.getAliasstr()) + PSEUDO_SUFFIX;
                default:
                    return null;
            }
        }
    }
}
