package beldetia.standardizer.actions;

import static beldetia.standardizer.BehindLicence.apply;
import static beldetia.standardizer.BehindLicence.canonical;
import static beldetia.standardizer.BehindLicence.mol;
import static beldetia.standardizer.BehindLicence.smiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.standardizer.StandardizerUtil;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import org.junit.Test;

/**
 * The fragment, metal, stereo care, S-group expansion, stoichiometry and R-group definition
 * actions, run behind the licence check.
 */
public class StructureActionsTest {

    private static StandardizerConfiguration config(String actionString) {
        return StandardizerUtil.initializeReader(actionString).getConfiguration();
    }

    private static String standardize(String actionString, String smiles) throws Exception {
        return smiles(apply(config(actionString), mol(smiles)));
    }

    @Test
    public void fragmentsAreKeptOrRemovedBySize() throws Exception {
        String mixture = "OCC(O)CO.[Na+].CCCCCCCC.[K+]";
        assertEquals(canonical("CCCCCCCC"), standardize("removefragment", mixture));
        assertEquals(canonical("[Na+]"), standardize("removefragment:method=keepsmallest", mixture));
        assertEquals(canonical("OCC(O)CO.[Na+].[K+]"), standardize("removefragment:method=removelargest:measure=molmass", mixture));
        assertEquals(canonical("OCC(O)CO.CCCCCCCC.[K+]"), standardize("removefragment:removesmallest:molmass", mixture));
        assertEquals(canonical("CCO"), standardize("removefragment:method=removelargest", "CCO"));
        assertFalse(config("removefragment:method=keepsome").isValid());
    }

    @Test
    public void metalsAreDisconnectedFromHeteroatomsOnly() throws Exception {
        assertEquals(canonical("C[O-].[Na+]"), standardize("disconnectmetalatoms", "CO[Na]"));
        assertEquals(canonical("C[Mg+].[Br-]"), standardize("disconnectmetalatoms", "C[Mg]Br"));
        assertEquals(canonical("CCO"), standardize("disconnectmetalatoms", "CCO"));
    }

    @Test
    public void stereoCareMarksAreRemoved() throws Exception {
        Molecule m = mol("CC=CC");
        MolBond db = m.getAtom(1).getBondTo(m.getAtom(2));
        db.setFlags(StereoConstants.STEREO_CARE, StereoConstants.STEREO_CARE);
        apply(config("removestereocarebox"), m);
        assertEquals(0, db.getFlags() & StereoConstants.STEREO_CARE);
        assertEquals(MolBond.DOUBLE, db.getType());
    }

    @Test
    public void contractedGroupsAreExpandedUnlessExcluded() throws Exception {
        Molecule ph = new AbbrevGroupStorage().getAbbrevGroup("Ph");
        ph.contractSgroups();
        apply(config("expandsgroups:exclude=Ph"), ph);
        assertEquals(1, ph.getAtomCount());
        apply(config("expandsgroups"), ph);
        assertEquals(6, ph.getAtomCount());
        assertEquals(1, ph.getSgroupCount());
        // the old form of the action string
        ph.contractSgroups();
        apply(config("sgroups:act=expand"), ph);
        assertEquals(6, ph.getAtomCount());
    }

    @Test
    public void stoichiometryIsWrittenOut() throws Exception {
        Molecule m = mol("Cl.CN");
        m.clean(2, null);
        DataSgroup data = new DataSgroup(m);
        data.add(m.getAtom(0));
        data.setFieldName("Stoichiometry");
        data.setData("3");
        m.addSgroup(data, true);
        apply(config("expand"), m);
        assertEquals(canonical("Cl.Cl.Cl.CN"), smiles(m));
        assertEquals(0, m.getSgroupCount());
    }

    @Test
    public void clearStereoRemovesTetrahedralStereo() throws Exception {
        assertEquals(canonical("CC(N)C(=O)O"), standardize("clearstereo", "C[C@H](N)C(=O)O"));
        // with coordinates the wedge goes too
        Molecule m = mol("C[C@H](N)C(=O)O");
        m.clean(2, null);
        apply(config("clearstereo"), m);
        assertEquals(canonical("CC(N)C(=O)O"), smiles(m));
        try {
            config("clearstereo").getActions().get(0).standardize(mol("C[C@H](N)C(=O)O"));
            fail("clearstereo ran without the Standardizer licence");
        } catch (LicenseException expected) {
        }
    }

    @Test
    public void rgroupDefinitionsAreRemovedKeepingTheRoot() throws Exception {
        RgMolecule rg = new RgMolecule();
        rg.setRoot(mol("CCO"));
        rg.addRgroup(1, mol("C"));
        rg.addRgroup(1, mol("CC"));
        apply(config("removal:method=rgroups"), rg);
        assertEquals(0, rg.getRgroupCount());
        assertEquals(3, rg.getRoot().getAtomCount());
    }
}
