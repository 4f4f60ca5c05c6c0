package com.beldetia.markush.standardizer;

import static com.beldetia.markush.MarkushStructures.addGroup;
import static com.beldetia.markush.MarkushStructures.formulas;
import static com.beldetia.markush.MarkushStructures.markush;
import static com.beldetia.markush.MarkushStructures.member;
import static com.beldetia.markush.MarkushStructures.mol;
import static com.beldetia.markush.MarkushStructures.rAtomIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.standardizer.MarkushStandardizer.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Markush standardizer: its actions run in order on the fragment model of a Markush
 * structure.
 */
public class MarkushStandardizerTest {

    /**
     * The result is read back from the standardizer; the input is not changed, as the
     * trivial-group test shows.
     */
    private static RgMolecule run(RgMolecule markush, Action... actions) {
        MarkushStandardizer s = new MarkushStandardizer(markush, actions);
        s.run();
        return s.getMarkushMolecule();
    }

    private static List<Molecule> enumerate(RgMolecule markush) {
        List<Molecule> list = new ArrayList<Molecule>();
        MolEnumerator e = new MarkushEnumeratorFactory().createEnumerator(markush);
        while (e.hasMoreElements()) {
            list.add(e.nextElement());
        }
        return list;
    }

    @Test
    public void trivialRGroupIsInlinedAndUnusedOnesDropped() {
        RgMolecule m = markush("Oc1ccccc1[*] |$;;;;;;;_R1$|");
        addGroup(m, 1, "Cl");
        addGroup(m, 2, "Br", "I");
        // Order matters: inlining R1 first leaves R1 and R2 without R-atoms, so both are then
        // dropped.
        RgMolecule out = run(m, Action.INLINE_TRIVIAL_RGROUPS, Action.REMOVE_UNUSED_RGROUPS);
        assertEquals(0, out.getRgroupCount());
        // Phenol with Cl inlined gives C6H5ClO.
        assertEquals("C6H5ClO", out.getRoot().getFormula());
        // the input is left as it was
        assertEquals(2, m.getRgroupCount());
    }

    @Test
    public void inliningRemovesAttachmentPointAtoms() {
        RgMolecule m = markush("CC[*] |$;;_R1$|");
        // member() leaves atom 0 unmarked here because the _AP1 atom marks the attachment.
        m.addRgroup(1, member("OC[*] |$;;_AP1$|"));
        RgMolecule out = run(m, Action.INLINE_TRIVIAL_RGROUPS);
        // C–C joined to C–O gives propanol; three bonds mean the AP atom and the R-atom are both
        // gone.
        assertEquals("C3H8O", out.getRoot().getFormula());
        assertEquals(3, out.getRoot().getBondCount());
    }

    @Test
    public void groupWithTwoMembersIsNotTrivial() {
        RgMolecule m = addGroup(markush("CC[*] |$;;_R1$|"), 1, "Cl", "Br");
        RgMolecule out = run(m, Action.INLINE_TRIVIAL_RGROUPS, Action.REMOVE_UNUSED_RGROUPS);
        assertEquals(1, out.getRgroupCount());
        // R1 has two members, so it stays in place.
        assertEquals(Arrays.asList(1), rAtomIds(out.getRoot()));
    }

    @Test
    public void listAtomBecomesAnRGroupOfItsElements() {
        Molecule root = mol("CC[*] |$;;_R1$|");
        MolAtom list = new MolAtom(MolAtom.LIST);
        list.setList(new int[] {7, 8});
        root.add(list);
        // The list atom is bonded to root atom 0.
        root.add(new MolBond(root.getAtom(0), list, 1));
        RgMolecule m = addGroup(new RgMolecule(), 1, "Cl");
        m.setRoot(root);
        RgMolecule out = run(m, Action.CONVERT_LIST_ATOMS_TO_RGROUPS);
        // the new group takes the next free id, the list atom's place and bond
        assertEquals(Arrays.asList(1, 2), rAtomIds(out.getRoot()));
        assertEquals(2, out.getRgroupMemberCount(out.findRgroupIndex(2)));
        // With R1 = Cl, the O member gives C2H5ClO and the N member gives C2H6ClN.
        assertEquals(Arrays.asList("C2H5ClO", "C2H6ClN"), formulas(enumerate(out)));
    }

    @Test
    public void rGroupsAreRenumberedFromOne() {
        RgMolecule m = markush("[*]CC[*] |$_R5;;;_R3$|");
        addGroup(m, 5, "Cl", "Br");
        addGroup(m, 3, "O", "N");
        RgMolecule out = run(m, Action.REORDER_RGROUPS);
        // New ids follow atom order: R5 becomes 1 and R3 becomes 2.
        assertEquals(Arrays.asList(1, 2), rAtomIds(out.getRoot()));
        assertEquals("Cl", out.getRgroupMember(out.findRgroupIndex(1), 0).getAtom(0).getSymbol());
        assertEquals("O", out.getRgroupMember(out.findRgroupIndex(2), 0).getAtom(0).getSymbol());
        // the library is the same
        assertEquals(formulas(enumerate(m)), formulas(enumerate(out)));
    }

    @Test
    public void mergingDuplicatedRGroupsNeedsTheStructureSearchLicence() {
        RgMolecule m = markush("[*]CC[*] |$_R1;;;_R2$|");
        addGroup(m, 1, "Cl", "Br");
        addGroup(m, 2, "Cl", "Br");
        try {
            // Comparing the members needs the Structure Search licence.
            run(m, Action.MERGE_DUPLICATED_RGROUPS);
            fail("duplicates were compared without a Structure Search licence");
        } catch (LicenseException e) {
            assertEquals(true, e.getMessage().contains("Structure Search"));
        }
    }

    @Test
    public void fragmentOrderDoesNotDependOnTheInputOrder() {
        RgMolecule a = addGroup(markush("c1ccccc1[*] |$;;;;;;_R1$|"), 1, "CCCC", "Cl", "CC");
        RgMolecule b = addGroup(markush("c1ccccc1[*] |$;;;;;;_R1$|"), 1, "CC", "CCCC", "Cl");
        // FIXER_2D only changes coordinates, so the formulas still match b.
        RgMolecule sa = run(a, Action.REORDER_FRAGMENTS, Action.FIXER_2D);
        RgMolecule sb = run(b, Action.REORDER_FRAGMENTS);
        for (int j = 0; j < 3; j++) {
            // Group index 0 is the only R-group.
            assertEquals(sa.getRgroupMember(0, j).getFormula(), sb.getRgroupMember(0, j).getFormula());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void atLeastOneActionIsNeeded() {
        // An empty action array is refused.
        new MarkushStandardizer(markush("C"), new MarkushStandardizerAction[0]);
    }
}
