package beldetia.naming.n2s.parse;

import static org.junit.Assert.assertEquals;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class PolyCyclicSpiroSystemTest {

    @Test
    public void spiroCyclopentaneOxaneJoinsCarbonOneWithCarbonFourPrime() {
        // spiro[cyclopentane-1,4'-oxane]: the primed locant names an atom of the second ring
        ArrayList<Str> rings = new ArrayList<>(Arrays.asList(
                StructureToken.create("cyclopentane", "C1CCCC1 |$1;2;3;4;5$|"),
                StructureToken.create("oxane", "O1CCCCC1 |$1;2;3;4;5;6$|")));
        // One locant list per spiro junction. SimpleLocant(4, 1) is the primed 4' of the second
        // ring.
        PolyCyclicSpiroSystem spiro = new PolyCyclicSpiroSystem(rings,
                Arrays.asList(LocantList.create(new SimpleLocant(1, 0), new SimpleLocant(4, 1))));
        Molecule m = spiro.getMolPublic();
        // The rings share one atom: 5 + 6 - 1 = 10 atoms. No bond is shared: 5 + 6 = 11 bonds.
        assertEquals(10, m.getAtomCount());
        assertEquals(11, m.getBondCount());
        int spiroAtoms = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getBondCount() == 4) {
                spiroAtoms++;
                assertEquals(6, m.getAtom(i).getAtno());
                // the spiro atom is para to the oxygen in the six-membered ring
                assertEquals(3, distanceToElement(m.getAtom(i), 8));
            }
        }
        assertEquals(1, spiroAtoms);
    }

    /**
     * A breadth-first search gives the bond count to the nearest atom of the element, or -1 if
     * none is reachable.
     */
    private static int distanceToElement(MolAtom from, int atno) {
        java.util.Map<MolAtom, Integer> dist = new java.util.HashMap<>();
        java.util.ArrayDeque<MolAtom> queue = new java.util.ArrayDeque<>();
        dist.put(from, 0);
        queue.add(from);
        while (!queue.isEmpty()) {
            MolAtom a = queue.poll();
            // The starting atom itself counts at distance 0.
            if (a.getAtno() == atno) {
                return dist.get(a);
            }
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom b = a.getBond(j).getOtherAtom(a);
                // putIfAbsent keeps the first, shortest distance and queues each atom only once.
                if (dist.putIfAbsent(b, dist.get(a) + 1) == null) {
                    queue.add(b);
                }
            }
        }
        return -1;
    }
}
