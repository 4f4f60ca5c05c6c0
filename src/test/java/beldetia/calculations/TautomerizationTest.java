package beldetia.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

/**
 * Tautomer enumeration, the canonical, major and generic tautomers and the distribution, through
 * the engine as TautomerizationPlugin drives it, and the plugin's licence check in front of it.
 */
public class TautomerizationTest {

    /**
     * Aromatizes the imported structure with type 2 before any engine sees it.
     */
    private static Molecule mol(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles, "smiles");
        m.aromatize(2);
        return m;
    }

    /**
     * Collects the SMILES of every tautomer. It serves only as the message of a count assertion,
     * so duplicates collapse here but still count in getTCount.
     */
    private static Set<String> smilesOf(Tautomerization t) throws Exception {
        Set<String> s = new HashSet<>();
        for (int i = 0; i < t.getTCount(); i++) {
            s.add(MolExporter.exportToFormat(t.getTMolecule(i), "smiles"));
        }
        return s;
    }

    /**
     * With resonance off, the engine enumerates tautomers. resonanceStructures builds its own
     * engine with it on.
     */
    private static Tautomerization engine(Molecule m) {
        Tautomerization t = new Tautomerization();
        t.setResonantCalc(false);
        t.setMolecule(m);
        return t;
    }

    @Test
    public void pluginRefusesWithoutLicence() throws Exception {
        TautomerizationPlugin p = new TautomerizationPlugin();
        // Parameters and a molecule are both set before run(), so the only failure expected is the
        // licence check.
        p.setParameters(new Properties());
        p.setMolecule(mol("Oc1ccccn1"));
        try {
            p.run();
            fail("ran without licence");
        } catch (LicenseException expected) {
        }
    }

    @Test
    public void hydroxypyridineAndPyridone() throws Exception {
        Tautomerization t = engine(mol("Oc1ccccn1"));
        t.createDACouples();
        assertFalse(t.getCriticalErrorFlag());
        // the 3H-pyridin-2-one form breaks the aromatic ring: aromaticity protection drops it
        assertEquals(smilesOf(t).toString(), 2, t.getTCount());
        boolean hydroxy = false;
        boolean oxo = false;
        // Atom 0 (oxygen) and atom 6 (ring nitrogen) keep their indices in every tautomer. The
        // hydroxy form has H on O; the oxo form has H on N and a C=O double bond.
        for (int i = 0; i < 2; i++) {
            Molecule m = t.getTMolecule(i);
            hydroxy |= m.getAtom(0).getImplicitHcount() == 1 && m.getAtom(6).getImplicitHcount() == 0;
            oxo |= m.getAtom(0).getImplicitHcount() == 0 && m.getAtom(6).getImplicitHcount() == 1
                    && m.getAtom(0).getBond(0).getType() == 2;
        }
        assertTrue(hydroxy && oxo);

        // The same engine is rerun with protection off. The non-aromatic 3H form is then admitted,
        // giving three tautomers.
        t.protectAromaticity(false);
        t.createDACouples();
        assertEquals(3, t.getTCount());
    }

    @Test
    public void canonicalTautomerDoesNotDependOnTheInputForm() throws Exception {
        // Both input forms must yield the identical SMILES string, not merely equivalent
        // structures.
        String a = MolExporter.exportToFormat(engine(mol("Oc1ccccn1")).createCanonicTautomer(), "smiles");
        String b = MolExporter.exportToFormat(engine(mol("O=C1C=CC=CN1")).createCanonicTautomer(), "smiles");
        assertEquals(a, b);
        String s1 = MolExporter.exportToFormat(engine(mol("CC(=O)CC(C)=O")).createStandardTautomer(), "smiles");
        String s2 = MolExporter.exportToFormat(engine(mol("CC(O)=CC(C)=O")).createStandardTautomer(), "smiles");
        assertEquals(s1, s2);
    }

    @Test
    public void acetylacetoneMajorTautomerIsTheChelatedEnol() throws Exception {
        Tautomerization t = engine(mol("CC(=O)CC(C)=O"));
        t.createDACouples();
        assertEquals(2, t.getTCount());

        // After the distribution is calculated, index 0 holds the larger share and the two shares
        // sum to 100 percent.
        t.calcDominantTautomerDistribution();
        assertEquals(2, t.getTCount());
        assertEquals(100.0, t.getTauDistribution(0) + t.getTauDistribution(1), 1e-6);
        assertTrue(t.getTauDistribution(0) > t.getTauDistribution(1));
        Molecule major = t.getTMolecule(0);
        int oh = 0;
        // Counts the hydrogens on oxygens. Exactly one means the major form is the mono-enol, not
        // the diketone.
        for (int i = 0; i < major.getAtomCount(); i++) {
            oh += major.getAtom(i).getAtno() == 8 ? major.getAtom(i).getImplicitHcount() : 0;
        }
        assertEquals(1, oh);

        t.setTakeMajorTautomer(true);
        // With the major-tautomer option on, recalculating keeps only that one form.
        t.calcDominantTautomerDistribution();
        assertEquals(1, t.getTCount());
    }

    @Test
    public void protectionRules() throws Exception {
        // acetone: the enol is a 1,3 shift of the only ketone; acetic acid keeps its COOH
        Tautomerization acid = engine(mol("CC(O)=O"));
        acid.createDACouples();
        assertEquals(1, acid.getTCount());
        // a path of one bond allows no 1,3 shift
        Tautomerization t = engine(mol("CC(=O)CC(C)=O"));
        // A path length of 1 allows no 1,3 shift, so only the input form remains.
        t.setTautomerPathLengthCriteria(1);
        t.createDACouples();
        assertEquals(1, t.getTCount());
        // max species count
        Tautomerization u = engine(mol("Oc1ccccn1"));
        // Capping the species count at 1 leaves only a single form.
        u.setMaxSpeciesCount(1);
        u.createDACouples();
        assertEquals(1, u.getTCount());
    }

    @Test
    public void genericTautomerMarksMobileBonds() throws Exception {
        Molecule g = engine(mol("CC(=O)CC(C)=O")).createGenericTautomer();
        int mobile = 0;
        for (int i = 0; i < g.getBondCount(); i++) {
            mobile += g.getBond(i).getType() == MolBond.SINGLE_OR_DOUBLE ? 1 : 0;
        }
        // O=C-C-C=O: both C-O and both C-C bonds of the chelate, not the methyl bonds
        assertEquals(4, mobile);
        // Bond 0 is the methyl C-C bond and stays single. Atom 3, the central carbon, carries no
        // implicit hydrogen in the generic form.
        assertEquals(MolBond.SINGLE, g.getAtom(0).getBond(0).getType());
        assertEquals(0, g.getAtom(3).getImplicitHcount());
    }

    @Test
    public void explicitHydrogensAreMappedAway() throws Exception {
        // The explicit H at index 0 is dropped before enumeration. The old index 0 maps to -1, new
        // index 0 is old index 1, and 7 heavy atoms remain.
        Molecule m = MolImporter.importMol("[H]OC(C)=CC(C)=O", "smiles");
        Tautomerization t = engine(m);
        t.createDACouples();
        assertTrue(t.getExplicitHFlag());
        assertEquals(7, t.getImplicitizedAtomCount());
        assertEquals(-1, t.getOldNewIndexMap()[0]);
        assertEquals(1, t.getNewOldIndexMap()[0]);
        assertEquals(2, t.getTCount());
    }

    @Test
    public void tautomerAbility() throws Exception {
        assertTrue(TautomerizationPlugin.hasTautomers(mol("Oc1ccccn1")));
        assertFalse(TautomerizationPlugin.hasTautomers(mol("CCCC")));
        assertFalse(TautomerizationPlugin.hasTautomers(mol("c1ccccc1")));
    }

    @Test
    public void resonanceStructures() throws Exception {
        Tautomerization t = new Tautomerization();
        t.setResonantCalc(true);
        t.setMolecule(mol("C=CC=C[O-]"));
        t.createDACouples();
        // the enolate charge on O, on C3 and on the terminal C1
        assertEquals(3, t.getTCount());
        // The engine is reused with a new molecule. With the major resonance option on, only one
        // structure results, and its oxygen (atom 3) is uncharged.
        t.setMolecule(mol("CC(N)=O"));
        t.setMajorResonantCalc(true);
        t.createDACouples();
        assertEquals(1, t.getTCount());
        assertEquals(0, t.getTMolecule(0).getAtom(3).getCharge());
    }

    @Test
    public void failedEnumerationKeepsTheInput() throws Exception {
        // InChI finds no mobile hydrogen in acetate: the single form is the input, unchanged
        Tautomerization t = engine(mol("CC([O-])=O"));
        t.createDACouples();
        assertEquals(1, t.getTCount());
        Molecule m = t.getTMolecule(0);
        // Atom 2 keeps its -1 charge and atom 3 keeps its double bond, exactly as in the input.
        assertEquals(-1, m.getAtom(2).getCharge());
        assertEquals(2, m.getAtom(3).getBond(0).getType());
    }
}
