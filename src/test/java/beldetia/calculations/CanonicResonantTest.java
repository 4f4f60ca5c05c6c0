package beldetia.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

/** The canonical resonance structure does not depend on the resonance structure given. */
public class CanonicResonantTest {

    /**
     * With conserve true, the canonical structure is written into the given molecule; the
     * assertSame below relies on this.
     */
    private static CanonicResonant canonic(Molecule m, boolean conserve) {
        CanonicResonant cr = new CanonicResonant();
        cr.setMolecule(m);
        cr.setParentOfCanonicalStructureConserved(conserve);
        cr.calcCanonicalResonant();
        return cr;
    }

    private static String smiles(Molecule m) throws Exception {
        return MolExporter.exportToFormat(m, "smiles");
    }

    @Test
    public void sameStructureFromEveryResonanceForm() throws Exception {
        // charge-separated amide -> neutral amide; the neutral one is kept as it is
        CanonicResonant sep = canonic(MolImporter.importMol("CC([O-])=[N+](C)C", "smiles"), false);
        CanonicResonant neutral = canonic(MolImporter.importMol("CC(=O)N(C)C", "smiles"), false);
        // isThesame is false only when the canonical structure differs from the input.
        assertFalse(sep.isThesame());
        assertTrue(neutral.isThesame());
        assertEquals(smiles(neutral.getCanonicResonant()), smiles(sep.getCanonicResonant()));
        // enolate and carbanion forms of the acetone anion give the enolate, written into the input
        Molecule carbanion = MolImporter.importMol("[CH2-]C(C)=O", "smiles");
        CanonicResonant c = canonic(carbanion, true);
        assertSame(carbanion, c.getCanonicResonant());
        assertFalse(c.isThesame());
        // Acetone anion atoms are C0 C1 C2 O3. The charge moves from C0 to O3.
        assertEquals(0, carbanion.getAtom(0).getCharge());
        assertEquals(-1, carbanion.getAtom(3).getCharge());
        assertEquals(smiles(canonic(MolImporter.importMol("C=C(C)[O-]", "smiles"), false).getCanonicResonant()),
                smiles(carbanion));
        // with external donor/acceptor atoms, a charge away from them does not move
        CanonicResonant ext = new CanonicResonant();
        ext.setExternalADFlag(true);
        ext.setExternalADCouples(new int[] {6});
        ext.setMolecule(MolImporter.importMol("[CH2-]C(C)=O.CC(O)=O", "smiles"));
        ext.calcCanonicalResonant();
        // The result is unchanged, and the charge stays on carbon 0.
        assertTrue(ext.isThesame());
        assertEquals(-1, ext.getCanonicResonant().getAtom(0).getCharge());
    }
}
