package beldetia.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;

import org.junit.Test;

/** Polar group classification as Charge fills it for the tautomer and pKa engines. */
public class PolarGroupsTest {

    /**
     * No aromatization type is set here, so Charge runs with its default. The groups are the ones
     * Charge filled during calcCharges.
     */
    private static PolarGroups groups(String smiles) throws Exception {
        Charge c = new Charge();
        c.setMolecule(MolImporter.importMol(smiles, "smiles"));
        c.calcCharges();
        return c.getPolarGroups();
    }

    @Test
    public void classifiesGroups() throws Exception {
        // acetic acid, acetate: the carbon and both oxygens are carboxyl
        int[] acid = groups("CC(=O)O").carboxy;
        // The methyl carbon belongs to no polar group and is marked -1.
        assertEquals(-1, acid[0]);
        assertEquals(PolarGroups.CARBOXYL, acid[1]);
        assertEquals(PolarGroups.CARBOXYL, acid[2]);
        assertEquals(PolarGroups.CARBOXYL, acid[3]);
        assertEquals(PolarGroups.CARBOXYL, groups("CC(=O)[O-]").carboxy[3]);
        // acetone is a ketone; N-methylacetamide a secondary amide; 2-pyrrolidone a lactam
        assertEquals(PolarGroups.KETO, groups("CC(C)=O").carboxy[3]);
        PolarGroups amide = groups("CC(=O)NC");
        assertEquals(PolarGroups.AMIDE, amide.carboxy[3]);
        assertEquals(PolarGroups.NH, amide.groupProperty[1]);
        // In "O=C1CCCN1" the carbonyl carbon is index 1, so the lactam class is read on the
        // carbon.
        assertEquals(PolarGroups.LACTAM, groups("O=C1CCCN1").carboxy[1]);
        // phenol: enol-type hydroxy with the phenol property; ethanol a plain hydroxy; ester O an ether
        PolarGroups phenol = groups("Oc1ccccc1");
        assertEquals(PolarGroups.HYDROXY, phenol.carboxy[0]);
        // The carboxy array gives HYDROXY while getGroupType gives ENOL for the same atom. The two
        // tables classify independently.
        assertEquals(PolarGroups.ENOL, phenol.getGroupType(0));
        assertEquals(PolarGroups.PHENOL, phenol.groupProperty[0]);
        assertEquals(PolarGroups.ETHER, groups("CC(=O)OC").carboxy[3]);
        assertFalse(phenol.isAraOxExist());
        assertTrue(groups("c1ccoc1").isAraOxExist());
        // nitrogen oxides and azides
        PolarGroups nitro = groups("C[N+](=O)[O-]");
        assertEquals(PolarGroups.NITRO, nitro.carboxy[1]);
        assertEquals(PolarGroups.YLIDE, nitro.groupProperty[3]);
        assertEquals(PolarGroups.AMINE_OXIDE, groups("C[N+](C)(C)[O-]").groupProperty[1]);
        PolarGroups protonated = groups("C[N+](C)(C)O");
        // Atom 4 is the hydroxy oxygen on the ammonium nitrogen.
        assertEquals(PolarGroups.PROTONATED_YLIDE_O, protonated.getGroupType()[4]);
        assertTrue(protonated.isProtonatedYlideOxygenExist());
        // Atom 1 is the ring nitrogen carrying the oxide.
        assertEquals(PolarGroups.ARA_N_OXIDE, groups("[O-][n+]1ccccc1").groupProperty[1]);
        PolarGroups azide = groups("CN=[N+]=[N-]");
        assertTrue(azide.isAzideGroupExist());
        assertEquals(PolarGroups.AZIDE_PROP, azide.groupProperty[3]);
        // The N=O bonds of the nitro group do not count as an azide.
        assertFalse(nitro.isAzideGroupExist());
        assertEquals(PolarGroups.RESONANT_NITROSO, groups("CCN=O").groupType[2]);
    }
}
