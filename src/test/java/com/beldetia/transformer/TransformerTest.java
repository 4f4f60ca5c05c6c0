package com.beldetia.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import org.junit.Test;

public class TransformerTest {

    private static Molecule mol(String s) throws Exception {
        return MolImporter.importMol(s);
    }

    @Test
    public void transformsTheMatchedGroupThroughTheNodePipeline() throws Exception {
        // Atom maps pair the reactant and product atoms: carbon 1 stays and atom 2 becomes Cl.
        Transformer t = new Transformer((RxnMolecule) mol("[C:1][OH:2]>>[C:1][Cl:2]"));
        Molecule target = mol("CCO");
        assertTrue(t.transform(target));
        // transform edits the target in place, so the target itself is exported.
        assertEquals("CCCl", MolExporter.exportToFormat(target, "smiles"));
    }

    @Test
    public void reportsNoChangeWhenTheQueryDoesNotMatch() throws Exception {
        Transformer t = new Transformer((RxnMolecule) mol("[C:1][OH:2]>>[C:1][Cl:2]"));
        Molecule target = mol("CCN");
        // When there is no match, false is returned and the target is left unchanged.
        assertFalse(t.transform(target));
        assertEquals("CCN", MolExporter.exportToFormat(target, "smiles"));
    }

    @Test
    public void makesAndBreaksBondsOfTheReactionCenter() throws Exception {
        // Atom 3 exists only in the product, so a new O is added and the ring is closed; the C=C
        // becomes single.
        Transformer t = new Transformer((RxnMolecule) mol("[C:1]=[C:2]>>[C:1]1[C:2][O:3]1"));
        Molecule target = mol("CC=C");
        assertTrue(t.transform(target));
        assertEquals("CC1CO1", MolExporter.exportToFormat(target, "smiles"));
    }
}
