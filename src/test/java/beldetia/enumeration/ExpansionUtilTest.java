package beldetia.enumeration;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.fixers.RemoveUnreferencedRgroupDefinitionsFixer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** R-group definitions used by a query, their removal, and inserting a member for an R-atom. */
public class ExpansionUtilTest {

    /**
     * A single atom with attachment point order 1, so it can bond where an R-atom was.
     */
    private static Molecule member(int atno) {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(atno, 0, 0, 0);
        a.setRgroupAttachmentPointOrder(1);
        m.add(a);
        return m;
    }

    @Test
    public void unusedDefinitionsAreFoundAndRemoved() {
        RgMolecule rg = new RgMolecule();
        Molecule root = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        // r refers to group 2 only; group 1 is defined but nothing refers to it.
        MolAtom r = new MolAtom(134, 1.54, 0, 0);
        r.setRgroup(2);
        root.add(c);
        root.add(r);
        root.add(new MolBond(c, r, 1));
        rg.setRoot(root);
        rg.addRgroup(1, member(17));
        rg.addRgroup(2, member(35));
        // Only the index of group 2 is reported as referenced.
        assertEquals(Arrays.asList(rg.findRgroupIndex(2)), ExpansionUtil.getReferencedRgroupIndexes(rg));

        // The fixer takes an UNUSED_RGROUP result on rg. Group 1 can still be found afterwards,
        // but its member is left with no atoms, while group 2 keeps its atom.
        assertTrue(new RemoveUnreferencedRgroupDefinitionsFixer().fix(new DefaultStructureCheckerResult(null, null, null,
                StructureCheckerErrorType.UNUSED_RGROUP, rg, "", "", "", "", null, 1)));
        assertEquals(0, rg.getRgroupMember(rg.findRgroupIndex(1), 0).getAtomCount());
        assertEquals(1, rg.getRgroupMember(rg.findRgroupIndex(2), 0).getAtomCount());
    }

    @Test
    public void memberTakesThePlaceOfTheRatom() {
        Molecule mol = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom r = new MolAtom(134, 1.54, 0, 0);
        mol.add(c);
        mol.add(r);
        mol.add(new MolBond(c, r, 1));
        // The member atom takes r's place: the atom and bond counts stay the same, the bond to c
        // is kept, the atom takes r's x of 1.54, and its attachment point order is reset to 0.
        ExpansionUtil.insertRgroupMember(mol, r, member(17), true);
        assertEquals(2, mol.getAtomCount());
        assertEquals(1, mol.getBondCount());
        MolAtom cl = mol.getAtom(1);
        assertEquals(17, cl.getAtno());
        assertTrue(c.getBondTo(cl) != null);
        assertEquals(1.54, cl.getX(), 1e-9);
        assertEquals(0, cl.getRgroupAttachmentPointOrder());
    }
}
