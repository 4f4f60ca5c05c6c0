package beldetia.standardizer.actions;

import static beldetia.standardizer.BehindLicence.apply;
import static beldetia.standardizer.BehindLicence.canonical;
import static beldetia.standardizer.BehindLicence.mol;
import static beldetia.standardizer.BehindLicence.smiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerUtil;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The rules of the actions, run behind the licence check. */
public class ActionRulesTest {

    private static StandardizerConfiguration config(String actionString) {
        return StandardizerUtil.initializeReader(actionString).getConfiguration();
    }

    private static String standardize(String actionString, String smiles) throws Exception {
        return smiles(apply(config(actionString), mol(smiles)));
    }

    @Test
    public void neutralizeMovesHydrogensToChargedAtoms() throws Exception {
        assertEquals(canonical("CC(=O)O"), standardize("neutralize", "CC(=O)[O-]"));
        assertEquals(canonical("CN"), standardize("neutralize", "C[NH3+]"));
        // a zwitterionic pair stays charged
        assertEquals(canonical("C[N+]([O-])=O"), standardize("neutralize", "C[N+]([O-])=O"));
    }

    @Test
    public void removeExplicitHydrogensKeepsSpecialOnesUnlessAsked() throws Exception {
        String explicit = "[H]OC([H])([2H])[H].[H+]";
        Molecule plain = apply(config("removeexplicith"), mol(explicit));
        assertEquals(canonical("[2H]CO.[H+]"), smiles(plain));
        Molecule all = apply(config("removeexplicith:isotopic:lonely"), mol(explicit));
        assertEquals(canonical("CO.[H+]"), smiles(all));
        assertEquals(canonical("CO"), smiles(apply(config("removeexplicith:charged:lonely:isotopic"), mol("[H]OC([H])([H])[H].[H]"))));

        Molecule m = mol("[H]C([H])([H])[H]");
        Changes changes = apply(new RemoveExplicitHydrogensAction(new HashMap<String, String>()), m);
        assertEquals(4, changes.getRemovedAtoms().size());
        assertEquals(1, m.getAtomCount());
        assertEquals(4, m.getAtom(0).getImplicitHcount());
    }

    @Test
    public void sgroupActionsContractUngroupAndRespectExcludes() throws Exception {
        Molecule ph = new AbbrevGroupStorage().getAbbrevGroup("Ph");
        Map<String, String> exclude = new HashMap<String, String>();
        exclude.put("exclude", "Ph");
        apply(new ContractSgroupsAction(exclude), ph);
        assertEquals(6, ph.getAtomCount());

        apply(new ContractSgroupsAction(new HashMap<String, String>()), ph);
        assertEquals(1, ph.getAtomCount());
        assertTrue(ph.getAtom(0) instanceof SgroupAtom);
        assertTrue(((SuperatomSgroup) ph.getSgroup(0)).isContracted());

        apply(new UngroupSgroupsAction(new HashMap<String, String>()), ph);
        assertEquals(0, ph.getSgroupCount());
        assertEquals(6, ph.getAtomCount());
        assertEquals(canonical("c1ccccc1"), smiles(ph));
    }

    @Test
    public void configurationOfSeveralActionsGivesTheStandardForm() throws Exception {
        String actions = "addexplicith..clearisotopes..removeexplicith..aromatize..neutralize";
        assertEquals(canonical("OC(=O)c1ccccc1"), standardize(actions, "[O-]C(=O)C1=CC=CC=C1"));
        assertEquals(canonical("Cc1ccccc1"), standardize(actions, "[13CH3]C1=CC=CC=C1"));
        Molecule groups = new AbbrevGroupStorage().getAbbrevGroup("COOH");
        assertEquals(1, groups.getSgroupCount());
        apply(config("ungroupsgroups..neutralize"), groups);
        assertEquals(0, groups.getSgroupCount());
        assertEquals(canonical("OC=O"), smiles(groups));
    }
}
