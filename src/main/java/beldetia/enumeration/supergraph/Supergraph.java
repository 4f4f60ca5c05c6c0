package beldetia.enumeration.supergraph;

import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * The supergraph of a Markush structure: one molecule holding the atoms of the root and of
 * every R-group member, so that all expansions are subgraphs of it. Each atom remembers the
 * R-group member it comes from; atoms of different members of the same R-group never occur
 * together in an expansion ({@link #isCompatible}). The Markush structure itself is kept
 * ({@link #getConvertedMarkush}, {@link #saveStructure}).
 */
public class Supergraph extends Molecule {

    private static final long serialVersionUID = 1L;

    /** Atom property marking the R-group member of a supergraph atom: "id:member". */
    static final String MEMBER = "beldetia.supergraph.member";
    /** Atom property marking atoms made by homology conversion. */
    static final String HOMOLOGY_CONVERTED = "beldetia.supergraph.homologyConverted";

    /**
     * Null until a structure is loaded. saveStructure and hasExpandedMarkushFeature test for this.
     */
    private Molecule markush;

    /** An empty supergraph; {@link #loadStructure} fills it. */
    public Supergraph() {
    }

    /**
     * The supergraph of the Markush structure.
     *
     * @throws SupergraphException if the structure cannot be expanded
     */
    public Supergraph(Molecule markush) throws SupergraphException {
        loadStructure(markush);
    }

    /**
     * Fills the supergraph from a Markush structure.
     *
     * @throws SupergraphException if the structure cannot be expanded
     */
    public void loadStructure(Molecule markush) throws SupergraphException {
        // Validation runs before removeAll, so a rejected structure leaves the current atoms and
        // Markush structure as they were.
        String error = errorInSupergraphRepresentation(markush);
        if (error != null) {
            throw new SupergraphException(error);
        }
        // Drops the atoms of any earlier load, so the same supergraph can be reloaded.
        removeAll();
        build(markush);
    }

    private void build(Molecule m) {
        // Kept as given, not copied, so changes to the caller's structure show through
        // getConvertedMarkush.
        markush = m;
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) m;
            // Root atoms get no member marker, so isCompatible accepts them with every atom.
            addPart(rg.getRoot(), null);
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    // The marker is "id:j", e.g. the second member of the R-group with id 1 is
                    // "1:1". isCompatible compares only the part before the first ':'.
                    addPart(rg.getRgroupMember(i, j), rg.getRgroupId(i) + ":" + j);
                }
            }
        } else {
            addPart(m, null);
        }
    }

    private void addPart(Molecule part, String member) {
        // The marker is put on a copy, so the Markush part itself stays unmarked.
        Molecule copy = part.clone();
        for (int i = 0; i < copy.getAtomCount(); i++) {
            if (member != null) {
                copy.getAtom(i).putProperty(MEMBER, member);
            }
        }
        fuse(copy, false);
    }

    /**
     * Returns the Markush structure (a copy) for storing.
     * @throws SupergraphException if the supergraph was not built of a Markush structure
     */
    public Molecule saveStructure() throws SupergraphException {
        if (markush == null) {
            throw new SupergraphException("The supergraph has no Markush structure to store.");
        }
        // Returns a copy, so the caller cannot change the kept structure.
        return markush.clone();
    }

    /** The Markush structure the supergraph was built of. */
    public Molecule getConvertedMarkush() {
        return markush;
    }

    /**
     * Returns true if the structure has Markush features to expand (homology groups count only
     * if asked).
     */
    public boolean hasExpandedMarkushFeature(boolean includeHomology) {
        if (markush == null) {
            return false;
        }
        return ExpansionUtilHelper.isMarkushMoleculeExceptHomology(markush)
                || (includeHomology && HomologyUtil.containsHomology(markush));
    }

    /** Returns true unless the two atoms come from different members of the same R-group. */
    public boolean isCompatible(int atom1, int atom2) {
        String m1 = (String) getAtom(atom1).getProperty(MEMBER);
        String m2 = (String) getAtom(atom2).getProperty(MEMBER);
        // An unmarked atom, or two atoms of the same member, are always compatible.
        if (m1 == null || m2 == null || m1.equals(m2)) {
            return true;
        }
        // Different members of one R-group clash, while different R-groups combine, e.g. "1:0" and
        // "1:2" are incompatible, "1:0" and "2:0" compatible.
        return !m1.substring(0, m1.indexOf(':')).equals(m2.substring(0, m2.indexOf(':')));
    }

    /** Returns true if the atom was made by converting a homology group. */
    public boolean isHomologyConversionResult(int atom, boolean includeEqualTranslation) {
        return getAtom(atom).getProperty(HOMOLOGY_CONVERTED) != null;
    }

    @Override
    public MoleculeGraph newInstance() {
        // The new instance is empty and holds no Markush structure.
        return new Supergraph();
    }

    /** Returns true if the structure is a Markush structure (or a supergraph of one). */
    public static boolean isMarkushMolecule(Molecule mol) {
        if (mol instanceof Supergraph) {
            // A supergraph is judged by its kept Markush structure, homology groups included, not
            // by its own atoms.
            return ((Supergraph) mol).hasExpandedMarkushFeature(true);
        }
        return mol != null && ExpansionUtilHelper.isMarkushMolecule(mol);
    }

    /** The reason the structure cannot be represented as a supergraph, null if it can. */
    public static String errorInSupergraphRepresentation(Molecule mol) {
        try {
            // Only an ExpansionException becomes an error message; any other exception passes
            // through.
            ExpansionCounter.checkMarkushStructure(mol);
            return null;
        } catch (ExpansionException e) {
            return e.getMessage();
        }
    }

    /** Removes the supergraph markers from the atoms of a molecule. */
    public static void clearMarkers(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // Both markers are removed whether or not they are set.
            a.removeProperty(MEMBER);
            a.removeProperty(HOMOLOGY_CONVERTED);
        }
    }
}
