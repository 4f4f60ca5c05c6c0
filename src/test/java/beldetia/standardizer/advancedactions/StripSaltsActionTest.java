package beldetia.standardizer.advancedactions;

import static beldetia.standardizer.BehindLicence.apply;
import static beldetia.standardizer.BehindLicence.canonical;
import static beldetia.standardizer.BehindLicence.mol;
import static beldetia.standardizer.BehindLicence.smiles;
import static org.junit.Assert.assertEquals;

import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Salts of the default dictionary are stripped as whole fragments and listed as properties; the
 * last component stays. Needs the structure search in the build.
 */
public class StripSaltsActionTest {

    @Test
    public void dictionarySaltsAreStrippedAndListed() throws Exception {
        // An empty map leaves the default salt dictionary in use.
        StripSaltsAction strip = new StripSaltsAction(new HashMap<String, String>());
        Molecule m = mol("C[NH3+].[Cl-].[Na+].[Cl-]");
        apply(strip, m);
        assertEquals(canonical("C[NH3+]"), smiles(m));
        assertEquals("chloride", m.getProperty("salt#1"));
        // The two chlorides make one listed salt with multiplicity 2, not two entries.
        assertEquals("2", m.getProperty("salt#1 multiplicity"));
        assertEquals("sodium", m.getProperty("salt#2"));

        Molecule onlySalt = mol("[Na+].[Cl-]");
        apply(strip, onlySalt);
        // When every fragment is a salt, the last component stays, so one atom is left.
        assertEquals(1, onlySalt.getAtomCount());

        Map<String, String> custom = new HashMap<String, String>();
        // With the defaults off, only acetate is in the dictionary, so the chloride stays.
        custom.put(StripSaltsAction.USE_DEFAULT_SALTS_KEY, "false");
        custom.put("acetate", "CC([O-])=O");
        Molecule acetate = mol("CC([O-])=O.C[NH3+].[Cl-]");
        apply(new StripSaltsAction(custom), acetate);
        assertEquals(canonical("C[NH3+].[Cl-]"), smiles(acetate));
    }
}
