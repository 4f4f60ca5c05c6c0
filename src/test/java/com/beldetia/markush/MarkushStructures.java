package com.beldetia.markush;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Markush structures of the tests: a root written as CXSMILES (R-atoms as {@code [*]} with
 * {@code _Rn} labels) and R-group members written as SMILES whose first atom is the attachment
 * atom, or as CXSMILES with {@code _APn} attachment point atoms.
 */
public final class MarkushStructures {

    private MarkushStructures() {
    }

    /**
     * Parse failures are rethrown unchecked with the input string as the message, so tests need no
     * IOException handling.
     */
    public static Molecule mol(String smiles) {
        try {
            return MolImporter.importMol(smiles);
        } catch (IOException e) {
            throw new IllegalArgumentException(smiles, e);
        }
    }

    /** An R-group member: its first atom takes the R-atom's bond unless it has _APn atoms. */
    public static Molecule member(String smiles) {
        Molecule m = mol(smiles);
        // This is a plain text check: "_AP" anywhere in the string stops atom 0 being marked as
        // the attachment.
        if (!smiles.contains("_AP")) {
            // Order 1 means the member takes the R-atom's single bond on its first atom.
            m.getAtom(0).setRgroupAttachmentPointOrder(1);
        }
        return m;
    }

    public static RgMolecule markush(String root) {
        RgMolecule rg = new RgMolecule();
        rg.setRoot(mol(root));
        return rg;
    }

    public static RgMolecule addGroup(RgMolecule rg, int id, String... members) {
        for (String m : members) {
            rg.addRgroup(id, member(m));
        }
        return rg;
    }

    public static String smiles(Molecule m) {
        try {
            // Export failures are rethrown unchecked so callers need no IOException handling.
            return MolExporter.exportToFormat(m, "smiles");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The molecular formulas of the molecules, sorted. */
    public static List<String> formulas(List<? extends Molecule> mols) {
        List<String> list = new ArrayList<String>();
        for (Molecule m : mols) {
            list.add(m.getFormula());
        }
        // Sorting lets comparisons ignore enumeration order, while duplicates are kept.
        Collections.sort(list);
        return list;
    }

    /** The R-group ids of the R-atoms of the molecule, in atom order. */
    public static List<Integer> rAtomIds(Molecule m) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            // R-atoms are recognised by atomic number RGROUP; repeated ids are each listed again.
            if (m.getAtom(i).getAtno() == MolAtom.RGROUP) {
                ids.add(m.getAtom(i).getRgroup());
            }
        }
        return ids;
    }
}
