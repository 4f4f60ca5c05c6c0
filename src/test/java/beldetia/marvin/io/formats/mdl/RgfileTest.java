package beldetia.marvin.io.formats.mdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.search.util.rgmol.RgroupAttachmentChecker;

import org.junit.Test;

/** R-group structures in MRV and MDL Rgfiles: the members keep their attachment points. */
public class RgfileTest {

    /** Benzene with R1; R1 is hydroxy or amino, attached at the heteroatom. */
    private static RgMolecule phenylR1() throws Exception {
        // The '*' is atom 6, after the six ring atoms. It is turned into an R1 atom.
        Molecule root = MolImporter.importMol("c1ccccc1*");
        root.getAtom(6).setAtno(MolAtom.RGROUP);
        root.getAtom(6).setRgroup(1);
        RgMolecule rg = new RgMolecule();
        rg.setRoot(root);
        for (String s : new String[] {"O", "N"}) {
            Molecule member = MolImporter.importMol(s);
            // The attachment is on the heteroatom, so it takes one of that atom's hydrogens.
            member.getAtom(0).addRgroupAttachmentPoint(1, 1);
            rg.addRgroup(1, member);
        }
        return rg;
    }

    @Test
    public void rgroupQueryMakesTheRoundTripThroughMrvAndAnRgfile() throws Exception {
        Molecule mrv = MolImporter.importMol(MolExporter.exportToFormat(phenylR1(), "mrv"));
        String rgf = MolExporter.exportToFormat(mrv, "rgf");
        // The Rgfile must start with its revision line and carry an APO line for the attachment
        // point.
        assertTrue(rgf, rgf.startsWith("$MDL  REV  1\n") && rgf.contains("M  APO  1   1   1\n"));
        RgMolecule back = (RgMolecule) MolImporter.importMol(rgf);
        assertEquals(1, back.getRoot().getAtom(6).getRgroup());
        assertEquals(2, back.getRgroupMemberCount(0));
        // After reading back, O keeps 1 hydrogen and N keeps 2, one fewer than in water and
        // ammonia.
        int[] hydrogens = {1, 2};
        for (int j = 0; j < 2; j++) {
            Molecule member = back.getRgroupMember(0, j);
            // The attachment point comes back as a separate atom at index 1, bonded to the
            // heteroatom at index 0.
            MolAtom point = member.getAtom(1);
            assertEquals(MolAtom.RGROUP_ATTACHMENT, point.getAtno());
            assertEquals(1, point.getRgroupAttachmentPointOrder());
            assertEquals(member.getAtom(0), point.getLigand(0));
            assertEquals(hydrogens[j], member.getAtom(0).getImplicitHcount());
        }
        // Runs the attachment-bond check on the structure that was read back.
        new RgroupAttachmentChecker(back).checkInconsistentAttachmentBonds(false);
    }

    @Test
    public void attachmentOrderOnAnElementAtomTakesAHydrogen() throws Exception {
        MolAtom o = MolImporter.importMol("O").getAtom(0);
        // An attachment order on O takes one hydrogen (2 becomes 1). Clearing it to 0 gives the
        // hydrogen back.
        o.setRgroupAttachmentPointOrder(1);
        assertEquals(1, o.getImplicitHcount());
        o.setRgroupAttachmentPointOrder(0);
        assertEquals(2, o.getImplicitHcount());
    }
}
