package com.beldetia.markush.overlap;

import static com.beldetia.markush.MarkushStructures.addGroup;
import static com.beldetia.markush.MarkushStructures.markush;
import static com.beldetia.markush.MarkushStructures.mol;
import static com.beldetia.markush.MarkushStructures.rAtomIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Markush overlap analysis: refused without the "Markush Overlap" licence; behind it the
 * query is turned into a fragment model whose fragments are searched in the target, and the
 * search itself is refused without the "Structure Search" licence.
 */
public class MarkushOverlapTest {

    private static RgMolecule halobenzene() {
        return addGroup(markush("c1ccccc1[*] |$;;;;;;_R1$|"), 1, "Cl", "Br");
    }

    @Test
    public void overlapNeedsTheMarkushOverlapLicence() {
        try {
            // The constructor itself checks the licence.
            new MarkushOverlapCalculator();
            fail("overlap calculator made without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Markush Overlap"));
        }
    }

    @Test
    public void queryScaffoldIsWrappedIntoAnRGroup() {
        OverlapFragmentModel q = OverlapInputPreprocessor.transformQuery(halobenzene());
        // the scaffold is one R-atom standing for the original scaffold as its only fragment
        Molecule scaffold = q.getScaffold();
        assertEquals(1, scaffold.getAtomCount());
        int wrapper = scaffold.getAtom(0).getRgroup();
        assertEquals(MolAtom.RGROUP, scaffold.getAtom(0).getAtno());
        // The wrapper's id is listed after R1.
        assertEquals(Arrays.asList(1, wrapper), q.getRGroupIdList());
        List<Molecule> scaffolds = q.getFragments(wrapper);
        assertEquals(1, scaffolds.size());
        // The wrapped scaffold still holds its own R1 atom.
        assertEquals(Arrays.asList(1), rAtomIds(scaffolds.get(0)));
        assertEquals(2, q.getFragmentCount(1));
    }

    @Test
    public void plainQueryIsWrappedToo() {
        // A molecule without R-groups is wrapped too, giving exactly one R-group.
        OverlapFragmentModel q = OverlapInputPreprocessor.transformQuery(mol("c1ccccc1O"));
        assertEquals(1, q.getRGroupCount());
        int wrapper = q.getScaffold().getAtom(0).getRgroup();
        assertEquals("C6H6O", q.getFragments(wrapper).get(0).getFormula());
    }

    @Test
    public void joinerRGroupIsEnumeratedBehindTheEnumerationLicence() {
        // R1 sits between the ring and R2, and its member has two attachment points, so
        // preprocessing enumerates it and needs the enumeration licence.
        RgMolecule m = markush("c1ccccc1[*][*] |$;;;;;;_R1;_R2$|");
        m.addRgroup(1, mol("[*]C[*] |$_AP1;;_AP2$|"));
        addGroup(m, 2, "Cl", "O");
        try {
            OverlapInputPreprocessor.transformQuery(m);
            fail("the joiner was enumerated without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Markush Enumeration Plugin"));
        }
    }

    @Test
    public void eachFragmentGivesATentacleMatchingItsDegreeExactly() {
        OverlapTree tree = new OverlapTree(OverlapInputPreprocessor.transformQuery(halobenzene()), mol("Clc1ccccc1"));
        Molecule root = tree.getRoot().getTentacle();
        // Expanding the wrapper atom gives back the one scaffold.
        List<Molecule> scaffolds = tree.expandRAtom(root, root.getAtom(0));
        assertEquals(1, scaffolds.size());
        Molecule scaffold = scaffolds.get(0);
        MolAtom r1 = null;
        for (int i = 0; i < scaffold.getAtomCount(); i++) {
            if (scaffold.getAtom(i).getAtno() == MolAtom.RGROUP) {
                r1 = scaffold.getAtom(i);
            }
        }
        List<Molecule> tentacles = tree.expandRAtom(scaffold, r1);
        assertEquals(2, tentacles.size());
        // Tentacles follow member order: Cl, then Br.
        assertEquals("C6H5Cl", tentacles.get(0).getFormula());
        assertEquals("C6H5Br", tentacles.get(1).getFormula());
        // a ring carbon with a hydrogen may not match a substituted one
        for (MolAtom a : tentacles.get(0).getAtomArray()) {
            // Each atom's "s" query property equals its bond count in the tentacle.
            assertEquals(a.getBondCount(), a.getQProp("s"));
        }
    }

    @Test
    public void searchingTheFragmentsNeedsTheStructureSearchLicence() throws Exception {
        OverlapTree tree = new OverlapTree(OverlapInputPreprocessor.transformQuery(halobenzene()), mol("Clc1ccccc1"));
        try {
            // build runs the substructure search, which is what needs the licence.
            tree.build();
            fail("fragments were searched without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Structure Search"));
        }
    }
}
