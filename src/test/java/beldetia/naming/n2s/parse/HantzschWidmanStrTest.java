package beldetia.naming.n2s.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class HantzschWidmanStrTest {

    /**
     * The arguments alternate between a prefix name and an atomic number.
     */
    private static ArrayList<HeteroAtomStr> heteros(Object... nameAtno) {
        ArrayList<HeteroAtomStr> l = new ArrayList<>();
        for (int i = 0; i < nameAtno.length; i += 2) {
            l.add(new HeteroAtomStr((String) nameAtno[i], (Integer) nameAtno[i + 1]));
        }
        return l;
    }

    private static String elements(Molecule m) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.getAtomCount(); i++) {
            sb.append(m.getAtom(i).getSymbol());
        }
        return sb.toString();
    }

    @Test
    public void oxazoleIsAnAromaticFiveRingWithOxygenAtOneAndNitrogenAtThree() {
        // Without locants, the heteroatoms take positions in the order given: O at 1 and N at 3.
        HantzschWidmanStr hw = HantzschWidmanStr.create(null, heteros("ox", 8, "az", 7), "ole", false);
        Molecule m = hw.getMolPublic();
        assertEquals("OCNCC", elements(m));
        assertEquals(5, m.getBondCount());
        for (int i = 0; i < m.getBondCount(); i++) {
            assertEquals(MolBond.AROMATIC, m.getBond(i).getType());
        }
        assertEquals(7, hw.getAtom(new SimpleLocant(3)).getAtno());
    }

    @Test
    public void locantsPlaceTheHeteroAtomsAndPyrroleTypeNitrogenCarriesTheHydrogen() {
        // Locants 1, 2 and 4 place the three nitrogens, giving NNCNC. Only N1 keeps a hydrogen.
        HantzschWidmanStr hw = HantzschWidmanStr.create(LocantList.simpleList(1, 2, 4),
                heteros("az", 7, "az", 7, "az", 7), "ole", false);
        Molecule m = hw.getMolPublic();
        assertEquals("NNCNC", elements(m));
        MolAtom n1 = hw.getAtom(new SimpleLocant(1));
        assertEquals(1, n1.getImplicitHcount());
        assertEquals(0, hw.getAtom(new SimpleLocant(2)).getImplicitHcount());
    }

    @Test
    public void saturatedSixRingEndingsFollowTheLastHeteroAtomsGroup() {
        // 1,4-dioxane: oxygen is in group 6A, so "ane" is its saturated six-membered ending
        HantzschWidmanStr dioxane = HantzschWidmanStr.create(null, heteros("ox", 8, "ox", 8), "ane", false);
        Molecule m = dioxane.getMolPublic();
        assertEquals("OCCOCC", elements(m));
        // Bond type 1 is single; the ring is saturated.
        assertEquals(1, m.getBond(0).getType());
        // nitrogen (group 6B) takes "inane", never "ane"; boron (6C) never "ine"
        assertNull(HantzschWidmanStr.create(null, heteros("az", 7), "ane", false));
        assertNull(HantzschWidmanStr.create(null, heteros("bor", 5), "ine", false));
        // Boron takes "inine" for the unsaturated six-ring.
        assertEquals(6, HantzschWidmanStr.create(null, heteros("bor", 5), "inine", false).getMolPublic().getAtomCount());
    }

    @Test
    public void spiroBiMergesTheNamedAtomsOfTwoCopies() {
        Str ring = HantzschWidmanStr.create(null, heteros("ox", 8), "olane", false);
        // 2,2'-spirobi[oxolane]: the two copies share their carbon 2
        MultipliedSpiroStr spiro = new MultipliedSpiroStr(ring, 2,
                LocantList.create(new SimpleLocant(2, 0), new SimpleLocant(2, 1)));
        Molecule m = spiro.getMolPublic();
        // One shared atom: 2 × 5 - 1 = 9 atoms. No bond is shared: 2 × 5 = 10 bonds.
        assertEquals(9, m.getAtomCount());
        assertEquals(10, m.getBondCount());
        int quaternary = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getBondCount() == 4) {
                quaternary++;
                // The spiro atom is a carbon with no hydrogen left.
                assertEquals(Arrays.asList(6, 0), Arrays.asList(m.getAtom(i).getAtno(), m.getAtom(i).getImplicitHcount()));
            }
        }
        assertEquals(1, quaternary);
    }

    @Test
    public void olineEndingBuiltAtRunTimeGivesOneFixedDoubleBond() {
        // The ending is built at run time, so it is equal to "oline" but not the same String
        // instance as a literal. It must therefore be matched by value.
        String ending = new StringBuilder("ol").append("ine").toString();
        Molecule m = HantzschWidmanStr.create(null, heteros("ox", 8, "az", 7), ending, false).getMolPublic();
        int doubles = 0;
        for (int i = 0; i < m.getBondCount(); i++) {
            doubles += m.getBond(i).getType() == MolBond.DOUBLE ? 1 : 0;
        }
        assertEquals(1, doubles);
    }
}
