package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Converts the convertible homology groups of a molecule into query features the search
 * matches: "Halogen" becomes an atom list of F, Cl, Br and I; the other convertible groups
 * (any group, haloalkyl, hydroxyalkyl, heterocyclyl, protecting group) become undefined
 * R-atoms, which match any substituent. Converted atoms keep their place (the index map is the
 * identity) and remember their alias, so {@link #deconvertHomologies} can restore them.
 */
public class HomologyConversionUtil {

    /** Atom property holding the alias of a converted homology group. */
    static final String CONVERTED_ALIAS = "beldetia.homology.convertedAlias";
    /** Atom property set on homology atoms that are translated the same way everywhere. */
    public static final String EQUAL_TRANSLATION = "beldetia.homology.equalTranslation";

    /**
     * Atomic numbers of F, Cl, Br and I.
     */
    private static final int[] HALOGENS = {9, 17, 35, 53};

    private final Molecule converted;
    private final int[] map;

    /**
     * @param mol the molecule (not changed)
     * @param convertAll if false, groups marked for equal translation are left unconverted
     */
    public HomologyConversionUtil(Molecule mol, boolean convertAll) {
        // Only the clone is converted; the molecule passed in stays as it was.
        converted = mol.clone();
        // deconvertHomologies walks the same graph union, so both visit the same atoms.
        MoleculeGraph g = converted.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            // Only pseudo atoms with a convertible alias are converted; everything else is left
            // alone.
            if (!a.isPseudo() || !HomologyUtil.isConvertibleHomology(a.getAliasstr())) {
                continue;
            }
            if (!convertAll && hasEqualTranslationProperty(a)) {
                continue;
            }
            convert(a);
        }
        // Conversion only changes atom kinds and never adds or removes atoms, so the map is the
        // identity.
        map = new int[converted.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = i;
        }
    }

    private static void convert(MolAtom a) {
        String alias = a.getAliasstr();
        // The alias is stored before it is cleared, so deconvertHomologies can restore it.
        a.putProperty(CONVERTED_ALIAS, alias);
        a.setAliasstr(null);
        if (HomologyGroup.get(alias) == HomologyGroup.HALOGEN) {
            a.setAtno(MolAtom.LIST);
            // A copy is set, so the shared constant is never handed to an atom.
            a.setList(HALOGENS.clone());
        } else {
            a.setAtno(MolAtom.RGROUP);
            // R-group 0 is the undefined R-atom that matches any substituent.
            a.setRgroup(0);
        }
    }

    /** The converted copy. */
    public Molecule getConvertedMol() {
        return converted;
    }

    /** For each atom of the converted copy the index of the original atom. */
    public int[] getMap() {
        // A copy, so callers cannot change the stored map.
        return map.clone();
    }

    /** Restores the homology groups a conversion made into query atoms, in place. */
    public static void deconvertHomologies(Molecule mol, boolean all) {
        MoleculeGraph g = mol.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            Object alias = a.getProperty(CONVERTED_ALIAS);
            // Atoms never converted are skipped. Unless all is set, atoms marked for equal
            // translation stay converted.
            if (alias == null || (!all && hasEqualTranslationProperty(a))) {
                continue;
            }
            a.setAtno(MolAtom.PSEUDO);
            a.setAliasstr(alias.toString());
            // Removing the marker makes a second call do nothing; isHomologyRAtom is then false
            // for the atom.
            a.removeProperty(CONVERTED_ALIAS);
        }
    }

    /** Returns true if the homology atom is marked to be translated the same way everywhere. */
    public static boolean hasEqualTranslationProperty(MolAtom atom) {
        return atom.getProperty(EQUAL_TRANSLATION) != null;
    }

    /** Returns true if the R-atom was made from a homology group. */
    public static boolean isHomologyRAtom(MolAtom atom) {
        return atom.getAtno() == MolAtom.RGROUP && atom.getProperty(CONVERTED_ALIAS) != null;
    }
}
