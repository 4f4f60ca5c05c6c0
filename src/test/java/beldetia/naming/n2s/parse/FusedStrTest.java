package beldetia.naming.n2s.parse;

import static org.junit.Assert.assertEquals;

import beldetia.naming.n2s.lex.data.FusionDescriptor;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SingleFusion;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.Molecule;

import org.junit.Test;

public class FusedStrTest {

    @Test
    public void benzoBThiopheneIsFusedAtTheBBondAndNumberedFromSulfur() {
        // The labels after the SMILES give the atoms their locants. Benzo's bond 1-2 is fused onto
        // the thiophene 'b' side.
        FusedStr fused = new FusedStr(StructureToken.create("benzo", "c1ccccc1 |$1;2;3;4;5;6$|"),
                StructureToken.create("thiophene", "s1cccc1 |$1;2;3;4;5$|"),
                new FusionDescriptor(new SingleFusion(1, 2, 'b')));
        Molecule m = fused.getMolPublic();
        // Two fusion atoms are shared: 6 + 5 - 2 = 9 atoms, and 6 + 5 - 1 = 10 bonds, since the
        // fusion bond is counted once.
        assertEquals(9, m.getAtomCount());
        assertEquals(10, m.getBondCount());
        // Locant 1 is the sulfur (atomic number 16).
        assertEquals(16, fused.getAtom(new SimpleLocant(1)).getAtno());
        // the fusion atoms are 3a and 7a, bonded to each other; 3a follows C3, 7a precedes S1
        assertEquals(3, fused.getAtom(new SimpleLocant(301)).getBondCount());
        assertEquals(3, fused.getAtom(new SimpleLocant(701)).getBondCount());
        assertEquals(fused.getAtom(new SimpleLocant(701)), fused.getAtom(new SimpleLocant(301))
                .getBondTo(fused.getAtom(new SimpleLocant(701))).getOtherAtom(fused.getAtom(new SimpleLocant(301))));
        assertEquals(fused.getAtom(new SimpleLocant(1)), fused.getAtom(new SimpleLocant(701))
                .getBondTo(fused.getAtom(new SimpleLocant(1))).getOtherAtom(fused.getAtom(new SimpleLocant(701))));
        assertEquals(fused.getAtom(new SimpleLocant(3)), fused.getAtom(new SimpleLocant(301))
                .getBondTo(fused.getAtom(new SimpleLocant(3))).getOtherAtom(fused.getAtom(new SimpleLocant(301))));
    }
}
