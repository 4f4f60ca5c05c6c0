package beldetia.marvin.io.formats.smiles;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.AtomProperty.Radical;
import beldetia.struc.MolAtom;

import org.junit.Test;

/** Bracket atoms of SMILES keep the hydrogen counts written. */
public class SmilesImportTest {

    private static MolAtom first(String s, String fmt) throws Exception {
        return MolImporter.importMol(s, fmt).getAtom(0);
    }

    @Test
    public void hydrogensMissingFromAnUnchargedAtomAreRadicalElectrons() throws Exception {
        MolAtom methyl = first("[CH3]", "smiles");
        // Three hydrogens written on an uncharged carbon leave one of its four valences empty,
        // which becomes one radical electron.
        assertEquals(3, methyl.getImplicitHcount());
        assertEquals(Radical.MONOVALENT, methyl.getRadicalValue());
        // 2 H plus 1 bond is 3 of 4, so this atom also gets a monovalent radical.
        assertEquals(Radical.MONOVALENT, first("[CH2]C", "smiles").getRadicalValue());
        // a cation, an atom written without hydrogens and the SMARTS query keep the count
        // through a fixed valence
        MolAtom cation = first("[CH3+]", "smiles");
        assertEquals(3, cation.getImplicitHcount());
        assertEquals(Radical.NO_RADICAL, cation.getRadicalValue());
        // An atom written without hydrogens, here only with a map number, gets no radical.
        assertEquals(Radical.NO_RADICAL, first("[C:1]=C", "smiles").getRadicalValue());
        // In SMARTS, H3 is a query count, so no radical is added.
        assertEquals(Radical.NO_RADICAL, first("[CH3]", "smarts").getRadicalValue());
    }
}
