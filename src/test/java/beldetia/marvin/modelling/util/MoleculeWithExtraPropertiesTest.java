package beldetia.marvin.modelling.util;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

/** The braced MRV block form of an encapsulated molecule reads back (StringConversionUtility.getStringBlock). */
public class MoleculeWithExtraPropertiesTest {

    @Test
    public void textFormRoundTrip() throws Exception {
        Molecule m = MolImporter.importMol("OCC(=O)N");
        MoleculeWithExtraProperties w = new MoleculeWithExtraProperties(m);
        assertEquals(m.getAtomCount(), w.getAtomCount());
        // The text from toString must be accepted by the string constructor.
        MoleculeWithExtraProperties back = new MoleculeWithExtraProperties(w.toString());
        assertEquals(m.getAtomCount(), back.getAtomCount());
        assertEquals(m.getBondCount(), back.getMoleculeWithExtraProperties().getBondCount());
        // The lines strictly between "{" and "}" come back joined by newlines, without the braces
        // or the lines outside them.
        assertEquals("a\nb", StringConversionUtility.getStringBlock(new java.util.StringTokenizer("x\n{\na\nb\n}\ny", "\n")));
    }
}
