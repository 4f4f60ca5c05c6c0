package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * Tests for the Markush features of a structure: R-group definitions, link nodes, position
 * variation (multicenters), repeating units and homology groups. Query atoms (lists, R-atoms
 * without definition) are matched by the search and are not Markush features here.
 */
public final class ExpansionUtilHelper {

    private ExpansionUtilHelper() {
    }

    public static boolean containsLinkNode(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).isLinkNode()) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if the structure has list, not-list or R atoms. */
    public static boolean containsMarkushQueryAtom(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int z = mol.getAtom(i).getAtno();
            // Not-list atoms count here too, although only list atoms are expanded.
            if (z == MolAtom.LIST || z == MolAtom.NOTLIST || z == MolAtom.RGROUP) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsMulticenter(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsRepeatingUnit(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            // Any SRU counts here, even one whose count range is open or invalid and so cannot be
            // expanded.
            if (sg.getSgroupType() == SgroupType.SRU) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if the structure has any Markush feature. */
    public static boolean isMarkushMolecule(Molecule mol) {
        return isMarkushMoleculeExceptHomology(mol) || HomologyUtil.containsHomology(mol);
    }

    /** Returns true if the structure has a Markush feature other than homology groups. */
    public static boolean isMarkushMoleculeExceptHomology(Molecule mol) {
        // Any R-group definition counts, even one that no R-atom uses.
        if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) {
            return true;
        }
        // When an RgMolecule has no definitions it has no members either, so checking the root is
        // enough.
        Molecule m = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        return containsLinkNode(m) || containsMulticenter(m) || containsRepeatingUnit(m);
    }
}
