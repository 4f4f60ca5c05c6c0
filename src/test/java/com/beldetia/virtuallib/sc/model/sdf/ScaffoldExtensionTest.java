package com.beldetia.virtuallib.sc.model.sdf;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import com.beldetia.virtuallib.sc.util.IntMatch;
import java.util.List;
import org.junit.Test;

public class ScaffoldExtensionTest {

    /** Cutting Z1-C-R1 out of Z1-C-C-O leaves C-O with the new Z2 on the carbon the R stood for. */
    @Test
    public void reduceFragmentPutsTheNewZOnTheKeptAtomOfTheR() throws Exception {
        Molecule m = MolImporter.importMol("*CCO");
        m.getAtom(0).setAliasstr("Z1");
        m.setProperty(RgFrag.REACTANT_ID_SDFIELD, "A1");
        RgFrag frag = new RgFrag(m);
        List<ScaffoldExtension> ext = frag.constructSingleAtomExtensions(1);
        assertEquals(1, ext.size());
        IntMatch match = ext.get(0).fragmentMatches(frag).iterator().next();

        RgFrag reduced = ext.get(0).reduceFragment(frag, match);

        assertEquals(2, reduced.getRealAtomCount());
        Attachment z2 = reduced.zAttachments().byIndex(2);
        Molecule r = reduced.getMolecule();
        assertEquals(6, r.getAtom(z2.getAttachedAtomIndex()).getAtno());
        assertEquals(2, r.getAtom(z2.getAttachedAtomIndex()).getBondCount());
    }
}
