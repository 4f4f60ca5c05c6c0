package beldetia.sss.search.tautomer;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Widens the tautomer regions ("BEC" data groups) of a generic tautomer for regionalized
 * electron matching, using the original (non-tautomerized) molecule, whose atoms have the same
 * indexes: aromatic systems touching a region join it, double bonds next to a region with
 * aromatic atoms join it, and regions sharing atoms are merged. The electron count of a widened
 * region is recounted from the original bonds (2 per bond order, 3 per aromatic bond); its
 * deuterium and tritium counts are summed.
 */
public class AromaticTautomerExtender {

    private final Molecule genericTautomer;
    private final Molecule original;

    public AromaticTautomerExtender(Molecule genericTautomer, Molecule original) {
        this.genericTautomer = genericTautomer;
        this.original = original;
    }

    /** Adds the aromatic ring systems that share an atom with a region to that region. */
    public void fuseIntersectingAromaticRegionsToTautomerRegion() {
        // Regions are read once before the loop; each one is widened in place.
        for (DataSgroup region : regions()) {
            Set<Integer> atoms = atomIndexes(region);
            Set<Integer> added = new HashSet<>();
            // Region atoms are collected too, but addAtoms skips the ones already in the region.
            for (int a : atoms) {
                collectAromaticSystem(a, added);
            }
            // Recounting happens only if the region grew. Zero extras keep its D and T counts.
            if (addAtoms(region, added)) {
                recount(region, 0, 0);
            }
        }
    }

    /** Adds double bonds with one end in a region holding aromatic atoms to the region. */
    public void fuseDoubleBondsNextToAromaticTautomerRegion() {
        for (DataSgroup region : regions()) {
            Set<Integer> atoms = atomIndexes(region);
            boolean aromatic = false;
            for (int a : atoms) {
                aromatic |= original.getAtom(a).hasAromaticBond();
            }
            if (!aromatic) {
                continue;
            }
            Set<Integer> added = new HashSet<>();
            for (int i = 0; i < original.getBondCount(); i++) {
                MolBond b = original.getBond(i);
                int i1 = original.indexOf(b.getAtom1());
                int i2 = original.indexOf(b.getAtom2());
                // A bond joins only when exactly one end is already in the region, and then both
                // ends are added.
                if (b.getType() == MolBond.DOUBLE && (atoms.contains(i1) != atoms.contains(i2))) {
                    added.add(i1);
                    added.add(i2);
                }
            }
            if (addAtoms(region, added)) {
                recount(region, 0, 0);
            }
        }
    }

    /** Merges the regions that share atoms. */
    public void fuseIntersectingTautomerRegions() {
        boolean merged = true;
        // The scan restarts after each merge, because ungrouping changes the region list. It
        // repeats until a full pass finds no shared atom.
        while (merged) {
            merged = false;
            List<DataSgroup> regions = regions();
            outer:
            for (int i = 0; i < regions.size(); i++) {
                for (int j = i + 1; j < regions.size(); j++) {
                    DataSgroup r1 = regions.get(i);
                    DataSgroup r2 = regions.get(j);
                    Set<Integer> a1 = atomIndexes(r1);
                    Set<Integer> a2 = atomIndexes(r2);
                    Set<Integer> common = new HashSet<>(a1);
                    common.retainAll(a2);
                    if (!common.isEmpty()) {
                        addAtoms(r1, a2);
                        // r2's D and T counts are read before r2 is ungrouped.
                        int d = count(r2.getData(), 'D');
                        int t = count(r2.getData(), 'T');
                        genericTautomer.ungroupSgroup(r2);
                        recount(r1, d, t);
                        merged = true;
                        break outer;
                    }
                }
            }
        }
    }

    private List<DataSgroup> regions() {
        List<DataSgroup> r = new ArrayList<>();
        for (Sgroup sg : TautomerUtil.getTautomerSgroups(genericTautomer)) {
            if (sg instanceof DataSgroup) {
                r.add((DataSgroup) sg);
            }
        }
        return r;
    }

    private Set<Integer> atomIndexes(Sgroup sg) {
        Set<Integer> s = new HashSet<>();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            // These are generic-tautomer indexes, and the other methods use them as original
            // indexes, relying on both molecules sharing atom indexes.
            s.add(genericTautomer.indexOf(sg.getAtom(i)));
        }
        return s;
    }

    private void collectAromaticSystem(int start, Set<Integer> into) {
        // An atom without aromatic bonds is not added and ends the walk there. Set.add returning
        // false stops revisits, which keeps the recursion finite on rings.
        if (!original.getAtom(start).hasAromaticBond() || !into.add(start)) {
            return;
        }
        MolAtom a = original.getAtom(start);
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getType() == MolBond.AROMATIC) {
                collectAromaticSystem(original.indexOf(a.getLigand(j)), into);
            }
        }
    }

    private boolean addAtoms(Sgroup region, Set<Integer> atoms) {
        boolean changed = false;
        for (int i : atoms) {
            MolAtom a = genericTautomer.getAtom(i);
            if (!region.contains(a)) {
                region.add(a);
                changed = true;
            }
        }
        return changed;
    }

    /** Recounts the electrons of the region's bonds in the original; adds D and T counts. */
    private void recount(DataSgroup region, int extraD, int extraT) {
        Set<Integer> atoms = atomIndexes(region);
        int electrons = 0;
        for (int i = 0; i < original.getBondCount(); i++) {
            MolBond b = original.getBond(i);
            if (atoms.contains(original.indexOf(b.getAtom1())) && atoms.contains(original.indexOf(b.getAtom2()))) {
                // Electrons are 3 per aromatic bond and otherwise 2 per order, with at least 2.
                // For example, a double bond gives 4 and a single bond gives 2.
                electrons += b.getType() == MolBond.AROMATIC ? 3 : 2 * Math.max(1, b.getType());
            }
        }
        int d = count(region.getData(), 'D') + extraD;
        int t = count(region.getData(), 'T') + extraT;
        // This produces data such as "10e1D0T".
        region.setData(electrons + "e" + d + "D" + t + "T");
    }

    private static int count(String data, char letter) {
        if (data == null) {
            return 0;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)" + letter).matcher(data);
        // Only the first number directly before the letter is read. It is 0 when there is none.
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }
}
