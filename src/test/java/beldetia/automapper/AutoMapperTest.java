package beldetia.automapper;

import static beldetia.reaction.TestStructures.rxn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Mapper.MappingStyle;
import com.beldetia.mapper.marker.MarkerUtil;
import com.beldetia.mapper.score.ChainedScore;
import com.beldetia.mapper.score.MappingScoreGeneratorZsM;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Reaction atom mapping: the automapper pipeline (simplifier, mapper modules, finalizing and
 * mapping style) maps an unmapped reaction. The MCS module needs the maximum common substructure
 * search; here the pipeline runs with the heuristic module alone.
 */
public class AutoMapperTest {

    /** The automapper with the heuristic module only. */
    private static MCSBasedAutoMapper heuristicMapper() {
        // Overriding getMapperModules limits the pipeline to the heuristic module. The other steps
        // of the pipeline stay as they are.
        return new MCSBasedAutoMapper() {
            @Override
            protected MapperModule[] getMapperModules() {
                return new MapperModule[] {new HeuristicMapperModule()};
            }
        };
    }

    /**
     * Keys are map numbers. Atoms with map number 0 are skipped, and a number used twice on one
     * side of the reaction fails the test.
     */
    private static Map<Integer, MolAtom> byMap(Molecule[] mols) {
        Map<Integer, MolAtom> m = new HashMap<Integer, MolAtom>();
        for (Molecule mol : mols) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                if (a.getAtomMap() > 0) {
                    assertTrue("map number used twice", m.put(a.getAtomMap(), a) == null);
                }
            }
        }
        return m;
    }

    @Test
    public void mapsAnUnmappedAmideFormation() {
        // Atom indices: acid C0 C1 O2 O3, amine C0 N1; product C0 C1 O2 N3 C4.
        RxnMolecule r = rxn("CC(=O)O.CN>>CC(=O)NC");
        assertTrue(heuristicMapper().map(r));
        Map<Integer, MolAtom> reactants = byMap(r.getReactants());
        Map<Integer, MolAtom> products = byMap(r.getProducts());
        Molecule amide = r.getProduct(0);
        // every product atom is mapped to a reactant atom of the same element
        for (int i = 0; i < amide.getAtomCount(); i++) {
            MolAtom p = amide.getAtom(i);
            MolAtom a = reactants.get(p.getAtomMap());
            assertTrue("unmapped product atom " + i, a != null);
            assertEquals(p.getAtno(), a.getAtno());
        }
        // the amide N comes from the amine, its carbonyl C from the acid
        MolAtom n = amide.getAtom(3);
        assertEquals(r.getReactant(1).getAtom(1), reactants.get(n.getAtomMap()));
        assertEquals(r.getReactant(0).getAtom(1), reactants.get(amide.getAtom(1).getAtomMap()));
        // As many distinct map numbers as product atoms means every product atom got its own map
        // number.
        assertEquals(products.size(), amide.getAtomCount());
        // between mapped atoms only the C-N bond forms (the leaving O has no counterpart)
        assertEquals(1, MappingScoreGeneratorZsM.countBondChanges(r));
    }

    @Test
    public void iteratedMcsModuleAloneMapsEveryProductAtom() {
        RxnMolecule r = rxn("CC(=O)O.CN>>CC(=O)NC");
        MCSBasedAutoMapper mapper = new MCSBasedAutoMapper() {
            @Override
            protected MapperModule[] getMapperModules() {
                return new MapperModule[] {new MaxCliqueMCSBasedMapperModule(true, false)};
            }
        };
        // The constructor arguments are used as given here.
        assertTrue(mapper.map(r));
        // the last (here the only) MCS hit is scored and applied
        assertEquals(r.getProduct(0).getAtomCount(), byMap(r.getProducts()).size());
    }

    @Test
    public void changingStyleKeepsOnlyTheReactionCenter() {
        RxnMolecule r = rxn("CC(=O)O.CN>>CC(=O)NC");
        MCSBasedAutoMapper mapper = heuristicMapper();
        mapper.setMappingStyle(MappingStyle.CHANGING);
        assertTrue(mapper.map(r));
        // The CHANGING style keeps map numbers only on atoms whose bonds change.
        Map<Integer, MolAtom> products = byMap(r.getProducts());
        // the carbonyl C and the N change their bonds; the methyls and the carbonyl O do not
        assertEquals(2, products.size());
    }

    @Test
    public void keptMappingStaysAndMarksShowTheCenter() {
        // Map number 7 is already on the carbonyl C on both sides; with keepMapping it must
        // survive mapping.
        RxnMolecule r = rxn("C[C:7](=O)O.CN>>C[C:7](=O)NC");
        MCSBasedAutoMapper mapper = heuristicMapper();
        mapper.setKeepMapping(true);
        mapper.setMarkBonds(true);
        assertTrue(mapper.map(r));
        assertEquals(7, r.getReactant(0).getAtom(1).getAtomMap());
        assertEquals(7, r.getProduct(0).getAtom(1).getAtomMap());
        MolBond cn = r.getProduct(0).getAtom(1).getBondTo(r.getProduct(0).getAtom(3));
        // The mask removes the bond's other flags. The C-N bond is formed in the product (atoms 1
        // and 3).
        assertEquals(MarkerUtil.MAKE_OR_BREAK, cn.getFlags() & MolBond.REACTING_CENTER_MASK);
        MolBond co = r.getReactant(0).getAtom(1).getBondTo(r.getReactant(0).getAtom(3));
        // The C-O bond to the hydroxyl O (reactant atoms 1 and 3) breaks.
        assertEquals(MarkerUtil.MAKE_OR_BREAK, co.getFlags() & MolBond.REACTING_CENTER_MASK);
        MolBond cc = r.getProduct(0).getAtom(0).getBondTo(r.getProduct(0).getAtom(1));
        // The methyl-carbonyl bond is unchanged, so it carries no reacting-centre mark.
        assertEquals(0, cc.getFlags() & MolBond.REACTING_CENTER_MASK);
    }

    @Test
    public void scoresPreferTheMappingWithFewerBondChanges() {
        // Here the methyl (map 1) and the carbonyl C (map 2) keep their numbers on both sides.
        RxnMolecule good = rxn("[C:1][C:2](=[O:3])[O:4].[C:5][N:6]>>[C:1][C:2](=[O:3])[N:6][C:5]");
        // a mapping that swaps the two carbons of the acid breaks and makes more bonds
        RxnMolecule bad = rxn("[C:2][C:1](=[O:3])[O:4].[C:5][N:6]>>[C:1][C:2](=[O:3])[N:6][C:5]");
        assertTrue(new MappingScoreGeneratorZsM().score(good) > new MappingScoreGeneratorZsM().score(bad));
        // ChainedScore is only required not to prefer the worse mapping, so ties pass.
        assertTrue(new ChainedScore().score(good) >= new ChainedScore().score(bad));
    }

    /**
     * The spellings list the same atoms in different orders, so the result must not depend on
     * input atom order.
     */
    private static final String SUZUKI = "Brc1ccccc1.OB(O)c1ccccc1>>c1ccc(cc1)-c1ccccc1";
    /** The Suzuki coupling with bromobenzene, phenylboronic acid and biphenyl written each way. */
    private static final String[] SUZUKI_SPELLINGS = {SUZUKI,
        "c1ccccc1Br.OB(O)c1ccccc1>>c1ccc(cc1)-c1ccccc1", "c1ccc(Br)cc1.OB(O)c1ccccc1>>c1ccc(cc1)-c1ccccc1",
        "Brc1ccccc1.c1ccccc1B(O)O>>c1ccc(cc1)-c1ccccc1", "c1ccccc1Br.c1ccccc1B(O)O>>c1ccc(cc1)-c1ccccc1",
        "c1ccc(Br)cc1.c1ccccc1B(O)O>>c1ccc(cc1)-c1ccccc1", "c1ccc(Br)cc1.OB(O)c1ccccc1>>c1ccccc1-c1ccccc1"};
    private static final String SUZUKI_SUBSTITUTED = "COc1ccc(Br)cc1.OB(O)c1ccc(C)cc1>>COc1ccc(cc1)-c1ccc(C)cc1";

    /** The new aryl-aryl bond joins the atoms mapped to the carbons that carried Br and B. */
    private static void assertSuzukiCentre(MCSBasedAutoMapper mapper, String smiles) throws Exception {
        RxnMolecule r = (RxnMolecule) MolImporter.importMol(smiles, "smiles");
        assertTrue(mapper.map(r));
        // Collects the map numbers of carbons bonded to Br (35) or B (5).
        Set<Integer> carriers = new HashSet<Integer>();
        for (Molecule m : r.getReactants()) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                // The atno check in the loop condition skips ligands of non-carbon atoms.
                for (int k = 0; a.getAtno() == 6 && k < a.getLigandCount(); k++) {
                    if (a.getLigand(k).getAtno() == 35 || a.getLigand(k).getAtno() == 5) {
                        carriers.add(a.getAtomMap());
                    }
                }
            }
        }
        Molecule p = r.getProduct(0);
        for (int i = 0; i < p.getBondCount(); i++) {
            MolBond b = p.getBond(i);
            // In the products used here, the only acyclic bond between two atoms with aromatic
            // bonds is the new aryl-aryl bond. The methoxy O and the methyl C have no aromatic
            // bonds.
            if (!p.isRingBond(i) && b.getAtom1().hasAromaticBond() && b.getAtom2().hasAromaticBond()) {
                Set<Integer> joined = new HashSet<Integer>(Arrays.asList(b.getAtom1().getAtomMap(), b.getAtom2().getAtomMap()));
                // The SMILES is the assertion message, so a failure names the spelling.
                assertEquals(smiles, carriers, joined);
            }
        }
    }

    @Test
    public void suzukiCouplingJoinsTheCarbonsThatCarriedBromineAndBoron() throws Exception {
        for (String smiles : SUZUKI_SPELLINGS) {
            assertSuzukiCentre(new MCSBasedAutoMapper(), smiles);
        }
        assertSuzukiCentre(new MCSBasedAutoMapper(), SUZUKI_SUBSTITUTED);
    }

    @Test
    public void suzukiCentreWithIteratedMatchesAndWithTheHeuristicModule() throws Exception {
        MCSBasedAutoMapper iterating = new MCSBasedAutoMapper();
        iterating.setIterateAllMatches(true);
        assertSuzukiCentre(iterating, SUZUKI_SUBSTITUTED);
        for (String smiles : SUZUKI_SPELLINGS) {
            assertSuzukiCentre(iterating, smiles);
            assertSuzukiCentre(heuristicMapper(), smiles);
        }
        assertSuzukiCentre(heuristicMapper(), SUZUKI_SUBSTITUTED);
    }
}
