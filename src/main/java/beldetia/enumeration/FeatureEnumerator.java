package beldetia.enumeration;

import beldetia.common.util.IntRange;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumerates the atom-level Markush features of the structures another enumerator gives: each
 * list atom becomes each of its elements in turn, the bonds of a position variation (bonds to
 * the central atom of a multicenter S-group) go to each atom of the group in turn, and a link
 * node is repeated each number of times of its range in the chain between its two outer atoms
 * (its side chains are repeated with it), as is the unit of a repeating unit S-group with a
 * finite count range (head to tail, between its two crossing bonds).
 */
final class FeatureEnumerator extends MolEnumerator {

    /** Feature bit of link nodes. */
    static final int LINK_NODES = 1;
    /**
     * Feature bit of atom lists (among the Markush feature bits 0x1839 that SearchEnumerator
     * routes to the Markush enumerators; link nodes and repeating units are 1 and 4096).
     */
    static final int ATOM_LISTS = 16;
    /** Feature bit of position variation (multicenter) bonds. */
    static final int POSITION_VARIATION = 2048;
    /** Feature bit of repeating units. */
    static final int REPEATING_UNITS = 4096;

    private MolEnumerator source;
    private final int features;
    private final boolean selectedOnly;
    /**
     * This holds structures still to be expanded or handed out. The first one is the structure
     * being worked on.
     */
    private List<Molecule> pending = new ArrayList<>();

    /**
     * @param selectedOnly whether only the features of selected atoms are enumerated (a position
     *        variation by its central atom, a repeating unit by any of its atoms)
     */
    FeatureEnumerator(MolEnumerator source, int features, boolean selectedOnly) {
        this.source = source;
        this.features = features;
        this.selectedOnly = selectedOnly;
    }

    /** Whether the molecule has a feature of the mask to enumerate. */
    static boolean hasFeature(Molecule m, int features) {
        // The order here does not matter. expand() handles lists first, then link nodes, then
        // repeating units, then position variation.
        return ((features & ATOM_LISTS) != 0 && findListAtom(m, false) >= 0)
                || ((features & POSITION_VARIATION) != 0 && findPositionVariation(m, false) >= 0)
                || ((features & LINK_NODES) != 0 && findLinkNode(m, false) >= 0)
                || ((features & REPEATING_UNITS) != 0 && findRepeatingUnit(m, false) >= 0);
    }

    /**
     * The number of structures the features of the molecule give (1 without features), of the
     * selected atoms' features only if {@code selectedOnly}.
     */
    static BigInteger countVariants(Molecule m, boolean selectedOnly) {
        BigInteger n = BigInteger.ONE;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (selectedOnly && !a.isSelected()) {
                continue;
            }
            if (a.getAtno() == MolAtom.LIST && a.getList() != null) {
                n = n.multiply(BigInteger.valueOf(a.getList().length));
            }
            if (outerAtoms(a) != null) {
                // The range is inclusive; for example, 1-4 repetitions gives a factor of 4.
                n = n.multiply(BigInteger.valueOf(a.getMaxRepetitions() - a.getMinRepetitions() + 1));
            }
        }
        for (int i = 0; i < m.getSgroupCount(); i++) {
            if (selectedOnly && !isSelected(m.getSgroup(i))) {
                continue;
            }
            if (isPositionVariation(m, m.getSgroup(i))) {
                // There is one structure per atom of the group; for example, 3 ring positions give
                // a factor of 3.
                n = n.multiply(BigInteger.valueOf(m.getSgroup(i).getAtomCount()));
            }
            List<Integer> counts = repeatCounts(m.getSgroup(i));
            if (counts != null) {
                // The counts hold no duplicates, so "1-3,2" gives 3.
                n = n.multiply(BigInteger.valueOf(counts.size()));
            }
        }
        return n;
    }

    /** A position variation counts as selected by its central atom, other groups by any atom. */
    private static boolean isSelected(Sgroup sg) {
        if (sg instanceof MulticenterSgroup) {
            MolAtom c = ((MulticenterSgroup) sg).getCentralAtom();
            return c != null && c.isSelected();
        }
        for (int i = 0; i < sg.getAtomCount(); i++) {
            if (sg.getAtom(i).isSelected()) {
                return true;
            }
        }
        return false;
    }

    private static int findListAtom(Molecule m, boolean selectedOnly) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == MolAtom.LIST && a.getList() != null && a.getList().length > 0
                    && (!selectedOnly || a.isSelected())) {
                return i;
            }
        }
        return -1;
    }

    private static int findLinkNode(Molecule m, boolean selectedOnly) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (outerAtoms(m.getAtom(i)) != null && (!selectedOnly || m.getAtom(i).isSelected())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The two outer atoms of a link node that can be expanded (a valid range and two distinct
     * outer ligands, the first two ligands when none are set), or null.
     */
    private static MolAtom[] outerAtoms(MolAtom a) {
        if (!a.isLinkNode() || a.getMinRepetitions() < 0 || a.getMaxRepetitions() < a.getMinRepetitions()) {
            return null;
        }
        int i0 = a.getLinkNodeOuterAtom(0);
        int i1 = a.getLinkNodeOuterAtom(1);
        // If either outer atom is unset, the first two ligands are used.
        if (i0 < 0 || i1 < 0) {
            i0 = 0;
            i1 = 1;
        }
        // The indexes are ligand positions; they must differ and must exist.
        if (i0 == i1 || i0 >= a.getLigandCount() || i1 >= a.getLigandCount()) {
            return null;
        }
        return new MolAtom[] {a.getLigand(i0), a.getLigand(i1)};
    }

    private static int findRepeatingUnit(Molecule m, boolean selectedOnly) {
        for (int i = 0; i < m.getSgroupCount(); i++) {
            if (repeatCounts(m.getSgroup(i)) != null && (!selectedOnly || isSelected(m.getSgroup(i)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The repetition counts of a repeating unit S-group with two crossing bonds and a finite
     * count range as subscript (e.g. "1-3" or "2,4"), or null.
     */
    private static List<Integer> repeatCounts(Sgroup sg) {
        if (!(sg instanceof RepeatingUnitSgroup) || sg.isEmpty() || crossingBonds((RepeatingUnitSgroup) sg) == null
                || !IntRange.isValidRangeString(sg.getSubscript())) {
            return null;
        }
        List<Integer> counts = new ArrayList<>();
        for (int[] iv : new IntRange(sg.getSubscript()).getIntervals()) {
            // An open upper bound or a negative count makes the unit not expandable.
            if (iv[1] == Integer.MAX_VALUE || iv[0] < 0) {
                return null;
            }
            for (int k = iv[0]; k <= iv[1]; k++) {
                // Duplicates are dropped, and the first occurrence keeps its place.
                if (!counts.contains(k)) {
                    counts.add(k);
                }
            }
        }
        return counts;
    }

    /** The head and the tail crossing bond of a repeating unit, or null if it has not two. */
    private static MolBond[] crossingBonds(RepeatingUnitSgroup sg) {
        MolBond[] head = sg.getHeadCrossingBonds();
        MolBond[] tail = sg.getTailCrossingBonds();
        // Explicit head and tail bonds are used when there is exactly one of each. Otherwise the
        // unit needs exactly two crossing bonds found in the structure.
        if (head != null && tail != null && head.length == 1 && tail.length == 1) {
            return new MolBond[] {head[0], tail[0]};
        }
        MolBond[] all = sg.findCrossingBonds();
        return all.length == 2 ? all : null;
    }

    private static int findPositionVariation(Molecule m, boolean selectedOnly) {
        for (int i = 0; i < m.getSgroupCount(); i++) {
            if (isPositionVariation(m, m.getSgroup(i)) && (!selectedOnly || isSelected(m.getSgroup(i)))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isPositionVariation(Molecule m, Sgroup sg) {
        if (!(sg instanceof MulticenterSgroup) || sg.getAtomCount() == 0) {
            return false;
        }
        MolAtom c = ((MulticenterSgroup) sg).getCentralAtom();
        // A group whose central atom has only coordinate bonds is not a position variation.
        return c != null && m.indexOf(c) >= 0 && ((MulticenterSgroup) sg).hasNonCoordinateBond();
    }

    @Override
    public boolean hasMoreElements() {
        // Expansion is lazy and happens when elements are asked for.
        fill();
        return !pending.isEmpty();
    }

    @Override
    public Molecule nextElement() {
        fill();
        if (pending.isEmpty()) {
            throw new NoSuchElementException();
        }
        return pending.remove(0);
    }

    /** Expands the first pending structure (taking the next one from the source if none). */
    private void fill() {
        while (true) {
            if (pending.isEmpty()) {
                if (!source.hasMoreElements()) {
                    return;
                }
                pending.add(source.nextElement());
            }
            Molecule m = pending.get(0);
            List<Molecule> expanded = expand(m);
            // A null result means the first structure has no features left and is ready to hand
            // out.
            if (expanded == null) {
                return;
            }
            pending.remove(0);
            // Results go to the front, so each one is fully expanded before its next sibling.
            pending.addAll(0, expanded);
        }
    }

    /** The structures of the first feature of the molecule, or null if it has none. */
    List<Molecule> expand(Molecule m) {
        List<Molecule> result = new ArrayList<>();
        // Only one feature is expanded per pass. Every clone goes back through fill() to expand
        // the rest.
        int li = (features & ATOM_LISTS) != 0 ? findListAtom(m, selectedOnly) : -1;
        if (li >= 0) {
            for (int atno : m.getAtom(li).getList()) {
                Molecule c = m.clone();
                MolAtom a = c.getAtom(li);
                // The list is cleared so the atom is no longer found as a list atom.
                a.setList(null);
                a.setAtno(atno);
                c.valenceCheck();
                result.add(c);
            }
            return result;
        }
        int ni = (features & LINK_NODES) != 0 ? findLinkNode(m, selectedOnly) : -1;
        if (ni >= 0) {
            MolAtom node = m.getAtom(ni);
            // A minimum of 0 gives a structure with the node and its side chains removed.
            for (int n = node.getMinRepetitions(); n <= node.getMaxRepetitions(); n++) {
                Molecule c = m.clone();
                repeat(c, c.getAtom(ni), n);
                c.valenceCheck();
                result.add(c);
            }
            return result;
        }
        int ui = (features & REPEATING_UNITS) != 0 ? findRepeatingUnit(m, selectedOnly) : -1;
        if (ui >= 0) {
            for (int n : repeatCounts(m.getSgroup(ui))) {
                Molecule c = m.clone();
                repeat(c, (RepeatingUnitSgroup) c.getSgroup(ui), n);
                c.valenceCheck();
                result.add(c);
            }
            return result;
        }
        int si = (features & POSITION_VARIATION) != 0 ? findPositionVariation(m, selectedOnly) : -1;
        if (si < 0) {
            return null;
        }
        MulticenterSgroup sg = (MulticenterSgroup) m.getSgroup(si);
        int center = m.indexOf(sg.getCentralAtom());
        for (int k = 0; k < sg.getAtomCount(); k++) {
            // The indexes are taken in m and used in the clone.
            int target = m.indexOf(sg.getAtom(k));
            Molecule c = m.clone();
            MolAtom cc = c.getAtom(center);
            MolAtom t = c.getAtom(target);
            for (int j = 0; j < cc.getBondCount(); j++) {
                MolBond b = cc.getBond(j);
                // Coordinate bonds are not moved; they are removed along with the central atom.
                if (b.getType() != MolBond.COORDINATE) {
                    c.add(new MolBond(b.getOtherAtom(cc), t, b.getFlags()));
                }
            }
            // The S-group is ungrouped before its central atom is removed.
            c.ungroupSgroup(c.getSgroup(si));
            c.removeAtom(cc);
            c.valenceCheck();
            result.add(c);
        }
        return result;
    }

    /**
     * Puts n copies of the link node (with its side chains) in a chain between its outer atoms;
     * with n = 0 the outer atoms are bonded to each other.
     */
    private static void repeat(Molecule m, MolAtom node, int n) {
        MolAtom[] outer = outerAtoms(node);
        // The flags of the bond to the second outer atom are used for every new bond in the chain.
        MolBond toSecond = node.getBondTo(outer[1]);
        List<MolAtom> unit = sideChains(node, outer);
        unit.add(0, node);
        if (n == 0) {
            // With n = 0, the direct bond between the outer atoms takes the flags of the bond to
            // the first outer atom.
            int flags = node.getBondTo(outer[0]).getFlags();
            for (MolAtom a : unit) {
                m.removeAtom(a);
            }
            m.add(new MolBond(outer[0], outer[1], flags));
            return;
        }
        // The node stays bonded to outer[0], and the copies follow it. For example, n = 3 gives
        // outer0–node–copy–copy–outer1.
        m.removeBond(toSecond);
        MolAtom last = node;
        for (int k = 1; k < n; k++) {
            MolAtom copy = copyUnit(m, unit);
            m.add(new MolBond(last, copy, toSecond.getFlags()));
            last = copy;
        }
        m.add(new MolBond(last, outer[1], toSecond.getFlags()));
        // The node becomes an ordinary atom, so it is not found again and fill() ends.
        node.setMinRepetitions(1);
        node.setMaxRepetitions(1);
        node.setLinkNodeOuterAtom(0, -1);
        node.setLinkNodeOuterAtom(1, -1);
    }

    /** The atoms of the node's side chains: reached from it without passing the outer atoms. */
    private static List<MolAtom> sideChains(MolAtom node, MolAtom[] outer) {
        List<MolAtom> seen = new ArrayList<>();
        seen.add(node);
        for (int i = 0; i < seen.size(); i++) {
            MolAtom a = seen.get(i);
            for (int k = 0; k < a.getLigandCount(); k++) {
                MolAtom l = a.getLigand(k);
                if (l != outer[0] && l != outer[1] && !seen.contains(l)) {
                    seen.add(l);
                }
            }
        }
        // The node is dropped from this list; the caller puts it back at the front so that
        // copyUnit() returns its copy.
        seen.remove(0);
        return seen;
    }

    /**
     * Puts n copies of the repeating unit head to tail between the outer atoms of its crossing
     * bonds and removes the S-group; with n = 0 the outer atoms are bonded to each other.
     */
    private static void repeat(Molecule m, RepeatingUnitSgroup sg, int n) {
        MolBond[] crossing = crossingBonds(sg);
        List<MolAtom> unit = new ArrayList<>(Arrays.asList(sg.getAtomArray()));
        // The head is the end of the first crossing bond that lies inside the unit; the tail is
        // found the same way.
        MolAtom head = sg.contains(crossing[0].getAtom1()) ? crossing[0].getAtom1() : crossing[0].getAtom2();
        MolAtom tail = sg.contains(crossing[1].getAtom1()) ? crossing[1].getAtom1() : crossing[1].getAtom2();
        MolAtom before = crossing[0].getOtherAtom(head);
        MolAtom after = crossing[1].getOtherAtom(tail);
        int tailFlags = crossing[1].getFlags();
        // The S-group is ungrouped first, so the unit is not found again.
        m.ungroupSgroup(sg);
        if (n == 0) {
            int headFlags = crossing[0].getFlags();
            for (MolAtom a : unit) {
                m.removeAtom(a);
            }
            m.add(new MolBond(before, after, headFlags));
            return;
        }
        // The original unit stays bonded to the atom before it through the head bond. For example,
        // n = 2 gives before–head…tail–head'…tail'–after.
        m.removeBond(crossing[1]);
        int headIndex = unit.indexOf(head);
        int tailIndex = unit.indexOf(tail);
        MolAtom last = tail;
        for (int k = 1; k < n; k++) {
            List<MolAtom> copy = copyAtoms(m, unit);
            m.add(new MolBond(last, copy.get(headIndex), tailFlags));
            last = copy.get(tailIndex);
        }
        m.add(new MolBond(last, after, tailFlags));
    }

    /** Adds a copy of the atoms (the link node first) and of the bonds among them. */
    private static MolAtom copyUnit(Molecule m, List<MolAtom> originals) {
        return copyAtoms(m, originals).get(0);
    }

    /** Adds copies of the atoms (in their order) and of the bonds among them. */
    private static List<MolAtom> copyAtoms(Molecule m, List<MolAtom> originals) {
        List<MolAtom> copies = new ArrayList<>();
        for (MolAtom a : originals) {
            MolAtom c = a.clone();
            // Copies of a link node are plain atoms, so they are not expanded again.
            c.setMinRepetitions(1);
            c.setMaxRepetitions(1);
            c.setLinkNodeOuterAtom(0, -1);
            c.setLinkNodeOuterAtom(1, -1);
            m.add(c);
            copies.add(c);
        }
        for (int i = 0; i < originals.size(); i++) {
            MolAtom a = originals.get(i);
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                int j = originals.indexOf(b.getOtherAtom(a));
                // j > i copies each inner bond once. Bonds to atoms outside the list (j = -1) are
                // not copied.
                if (j > i) {
                    m.add(new MolBond(copies.get(i), copies.get(j), b.getFlags()));
                }
            }
        }
        return copies;
    }

    @Override
    public void setLicenseEnvironment(String env) {
        super.setLicenseEnvironment(env);
        if (source != null) {
            source.setLicenseEnvironment(env);
        }
    }

    @Override
    public FeatureEnumerator clone() {
        FeatureEnumerator e = (FeatureEnumerator) super.clone();
        // The source and the pending structures are cloned so that the two enumerators can advance
        // separately.
        e.source = source.clone();
        e.pending = new ArrayList<>();
        for (Molecule m : pending) {
            e.pending.add(m.clone());
        }
        return e;
    }
}
