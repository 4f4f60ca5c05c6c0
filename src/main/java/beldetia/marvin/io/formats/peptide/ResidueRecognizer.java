package beldetia.marvin.io.formats.peptide;

import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds which residue of a dictionary an abbreviation group is: by its label where the group and
 * the dictionary entry are of the same kind, else by its structure (the elements and the bonds
 * of its atoms, leaving groups and hydrogens left out).
 */
public final class ResidueRecognizer {

    private ResidueRecognizer() {
    }

    /**
     * The key of the dictionary entry the group is, or null.
     * @param dictionary a residue dictionary (Map of String to SuperatomSgroup)
     * @param sgroup the group (an Sgroup)
     */
    public static String getNameInDictionary(Object dictionary, Object sgroup) {
        // Arguments of any other type give null, not an exception.
        if (!(dictionary instanceof Map) || !(sgroup instanceof Sgroup)) {
            return null;
        }
        Sgroup sg = (Sgroup) sgroup;
        Map<?, ?> dict = (Map<?, ?>) dictionary;
        String label = sg.getSubscript();
        for (Map.Entry<?, ?> e : dict.entrySet()) {
            // Every value of the dictionary must be an Sgroup, or this cast throws.
            Sgroup d = (Sgroup) e.getValue();
            // A label counts only between groups of the same class. The first match in the map's
            // iteration order wins, and the key is returned even when only the entry's subscript
            // matched.
            if (label != null && d.getClass() == sg.getClass()
                    && (label.equals(e.getKey()) || label.equals(d.getSubscript()))) {
                return (String) e.getKey();
            }
        }
        // The structure is compared only when no label matched.
        String sig = signature(sg);
        // A group without heavy atoms would otherwise match every entry whose signature is also
        // empty.
        if (sig.isEmpty()) {
            return null;
        }
        for (Map.Entry<?, ?> e : dict.entrySet()) {
            if (sig.equals(signature((Sgroup) e.getValue()))) {
                return (String) e.getKey();
            }
        }
        return null;
    }

    /** Whether the group is a DNA nucleotide. */
    public static boolean isDNA(SuperatomSgroup sg) {
        return getNameInDictionary(Dictionaries.getFastaDNADictionary(), sg) != null;
    }

    /** Whether the group is an RNA nucleotide. */
    public static boolean isRNA(SuperatomSgroup sg) {
        return getNameInDictionary(Dictionaries.getFastaRNADictionary(), sg) != null;
    }

    /**
     * A structure key of the group: for each heavy atom that is no leaving group, its element,
     * and the sorted element pairs and types of the bonds inside the group (aromatic bonds
     * counted as one kind whatever their Kekule form).
     */
    private static String signature(Sgroup sg) {
        Map<MolAtom, Boolean> in = new IdentityHashMap<MolAtom, Boolean>();
        List<String> atoms = new ArrayList<String>();
        for (int i = 0; i < sg.getAtomCount(); ++i) {
            MolAtom a = sg.getAtom(i);
            // Hydrogens (atomic number 1) and leaving group atoms take no part in the key or in
            // the degree counts.
            if (!(a instanceof LeavingGroupAtom) && a.getAtno() != 1) {
                in.put(a, Boolean.TRUE);
                atoms.add(String.valueOf(a.getAtno()));
            }
        }
        List<String> bonds = new ArrayList<String>();
        for (MolAtom a : in.keySet()) {
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolBond b = a.getBond(k);
                MolAtom o = b.getOtherAtom(a);
                // Only the bond's first atom writes it, so each bond inside the group is listed
                // once. Bonds to atoms outside the group are left out.
                if (b.getAtom1() == a && in.containsKey(o)) {
                    // Elements are ordered low to high, but the two degrees stay in first atom /
                    // second atom order.
                    int x = Math.min(a.getAtno(), o.getAtno());
                    int y = Math.max(a.getAtno(), o.getAtno());
                    // For example, a C-O bond whose carbon has three neighbours in the group gives
                    // "6-8:3/1".
                    bonds.add(x + "-" + y + ":" + degreeKey(a, in) + "/" + degreeKey(o, in));
                }
            }
        }
        Collections.sort(atoms);
        Collections.sort(bonds);
        // For example "[6, 6, 8]|[6-6:1/2, 6-8:2/1]". The sort is by string, so "16" comes before
        // "6".
        return atoms.isEmpty() ? "" : atoms + "|" + bonds;
    }

    /**
     * The number of the atom's ligands that are counted heavy atoms of the group.
     */
    private static int degreeKey(MolAtom a, Map<MolAtom, Boolean> in) {
        int n = 0;
        for (int k = 0; k < a.getLigandCount(); ++k) {
            if (in.containsKey(a.getLigand(k))) {
                ++n;
            }
        }
        return n;
    }
}
