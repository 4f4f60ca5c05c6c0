package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lays out the superatom (abbreviation) groups of a segment for the SKC export. An expanded
 * group keeps its atoms in the segment and is written after them as a group record. A
 * contracted group is replaced in the segment by a superatom: a new atom labelled with the
 * group's name, joined to the outer atoms by new bonds. The superatom is followed in the file by
 * a block of its own: the group's atoms, inner bonds, the original crossing bonds with the outer
 * atoms they reach, and the group record, whose attachment records point into that block.
 */
public class SuperatomSgroupConversionUtil {

    /** Expanded (true) or contracted (false) state of each superatom group. */
    private final Map<Sgroup, Boolean> expandedFlags;
    /** Original locations of atoms and superatom groups. */
    private final Map<Object, DPoint3> originalLocations;
    /** Superatom to the objects of its block. */
    private final Map<Object, List<Object>> superAtomMap = new HashMap<>();
    /** Superatom to its new bonds, in the reverse order of the group's crossing bonds. */
    private final Map<MolAtom, List<MolBond>> superAtomBonds = new HashMap<>();
    /** Crossing bond of a contracted group to the bond written for it in the group's block. */
    private final Map<MolBond, MolBond> blockBonds = new HashMap<>();

    /**
     * Both maps are kept as given, so later changes by the caller are seen here.
     */
    public SuperatomSgroupConversionUtil(Map<Sgroup, Boolean> expandedFlags,
                                         Map<Object, DPoint3> originalLocations) {
        this.expandedFlags = expandedFlags;
        this.originalLocations = originalLocations;
    }

    public Map<Object, List<Object>> getSuperAtomMap() {
        return superAtomMap;
    }

    public Map<MolAtom, List<MolBond>> getSuperatomAndAcrossBondMap() {
        return superAtomBonds;
    }

    /**
     * Returns the bond written in the block of a contracted group for one of its crossing bonds,
     * or null if the bond crosses no contracted group.
     */
    public MolBond getAbbreviationBond(MolBond bond) {
        // Each crossing bond maps to itself (see createBlock), so this returns the same bond or
        // null.
        return blockBonds.get(bond);
    }

    /**
     * For each fragment, the atom lists of the superatom groups of the molecule that have atoms
     * in it.
     */
    public Map<MoleculeGraph, List<List<MolAtom>>> getComponentsOfSeleMolecule(MoleculeGraph[] fragments,
                                                                            Molecule mol) {
        Map<MoleculeGraph, List<List<MolAtom>>> result = new HashMap<>();
        for (MoleculeGraph fragment : fragments) {
            List<List<MolAtom>> components = new ArrayList<>();
            for (Sgroup sg : mol.getSgroupArray()) {
                if (sg instanceof SuperatomSgroup) {
                    // This copies into an ArrayList, because removeIf on the fixed-size list from
                    // Arrays.asList throws once an element has to go.
                    List<MolAtom> atoms = new ArrayList<>(Arrays.asList(sg.getAtomArray()));
                    atoms.removeIf(a -> !fragment.contains(a));
                    // Groups with no atoms in the fragment are skipped. A group spanning two
                    // fragments gives a partial list in each.
                    if (!atoms.isEmpty()) {
                        components.add(atoms);
                    }
                }
            }
            result.put(fragment, components);
        }
        return result;
    }

    /**
     * Lifts the superatom groups of the given components that lie more than one segment deep to
     * the top of the segment, where the export looks for them.
     */
    public void rebuildSpecialSuperSgroup(Segment segment, List<List<MolAtom>> components) {
        if (components == null || components.isEmpty()) {
            return;
        }
        // Only groups from the grandchildren down are lifted; groups in direct children stay where
        // they are.
        for (Segment child : segment.getChildren()) {
            for (Segment grandChild : child.getChildren()) {
                liftGroups(segment, grandChild, components);
            }
        }
    }

    private void liftGroups(Segment top, Segment nested, List<List<MolAtom>> components) {
        // This iterates over a copy because the nested list is changed inside the loop.
        for (Object o : new ArrayList<>(nested.getObjects())) {
            if (o instanceof SuperatomSgroup && isComponent((Sgroup) o, components)) {
                nested.getObjects().remove(o);
                // addSgroup appends, which keeps the groups after all other objects of the top
                // segment.
                top.addSgroup((Sgroup) o);
            } else if (o instanceof Segment) {
                liftGroups(top, (Segment) o, components);
            }
        }
    }

    private static boolean isComponent(Sgroup sg, List<List<MolAtom>> components) {
        // This compares sets, so atom order and repeated atoms do not matter.
        Set<MolAtom> atoms = new HashSet<>(Arrays.asList(sg.getAtomArray()));
        for (List<MolAtom> c : components) {
            if (atoms.equals(new HashSet<>(c))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The connected components of the atoms of the objects (nested segments included), joined by
     * the bonds among the objects, each in object order.
     */
    public List<List<MolAtom>> getAllComponentsFromObjects(List<Object> objects) {
        List<MolAtom> atoms = new ArrayList<>();
        List<MolBond> bonds = new ArrayList<>();
        // Groups are not needed here and go into a throwaway list.
        collect(objects, atoms, bonds, new ArrayList<>());
        Map<MolAtom, Integer> comp = new HashMap<>();
        for (int i = 0; i < atoms.size(); i++) {
            // Each atom starts as its own component, labelled with its index.
            comp.put(atoms.get(i), i);
        }
        boolean changed = true;
        // This repeats until no bond joins two labels. Example: atoms 0, 1, 2 with bonds (1,2),
        // (0,1): pass one gives labels 0, 0, 1, pass two gives 0, 0, 0, and pass three changes
        // nothing.
        while (changed) {
            changed = false;
            for (MolBond b : bonds) {
                Integer c1 = comp.get(b.getAtom1());
                Integer c2 = comp.get(b.getAtom2());
                // A bond with an end outside the collected atoms is ignored.
                if (c1 != null && c2 != null && !c1.equals(c2)) {
                    int min = Math.min(c1, c2);
                    comp.put(b.getAtom1(), min);
                    comp.put(b.getAtom2(), min);
                    changed = true;
                }
            }
        }
        // Components keep the order of their first atom.
        Map<Integer, List<MolAtom>> groups = new LinkedHashMap<>();
        for (MolAtom a : atoms) {
            groups.computeIfAbsent(comp.get(a), k -> new ArrayList<>()).add(a);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Returns the objects of the segment as they are written: the atoms in component order, with
     * the superatom of each contracted group in place of its atoms, the bonds (the new superatom
     * bonds in place of the crossing bonds, the inner bonds of contracted groups left out), the
     * expanded superatom groups, and the other groups of nested segments. The blocks of the
     * contracted groups are recorded for {@link #getSuperAtomMap()}.
     */
    public List<Object> getFinalTopObjectsOfSegment(List<List<MolAtom>> components, List<Sgroup> superSgroups,
                                                    List<Object> objects) {
        List<MolAtom> atoms = new ArrayList<>();
        List<MolBond> bonds = new ArrayList<>();
        List<Sgroup> nestedGroups = new ArrayList<>();
        collect(objects, atoms, bonds, nestedGroups);
        // A group both passed in and found nested appears once, at its first position.
        Set<Sgroup> groups = new LinkedHashSet<>(superSgroups);
        List<Sgroup> others = new ArrayList<>();
        for (Sgroup sg : nestedGroups) {
            // Nested groups of other types stay unchanged and are written after the expanded ones.
            if (sg.getType() == Sgroup.ST_SUPERATOM) {
                groups.add(sg);
            } else {
                others.add(sg);
            }
        }
        Map<MolAtom, Sgroup> owner = new HashMap<>();
        Map<Sgroup, MolAtom> superAtoms = new LinkedHashMap<>();
        List<Sgroup> expanded = new ArrayList<>();
        for (Sgroup sg : groups) {
            // Only an explicit FALSE contracts; a group missing from the flags counts as expanded.
            if (Boolean.FALSE.equals(expandedFlags.get(sg))) {
                superAtoms.put(sg, createSuperAtom(sg));
                for (MolAtom a : sg.getAtomArray()) {
                    // An atom in two contracted groups ends up owned by the later one.
                    owner.put(a, sg);
                }
            } else {
                expanded.add(sg);
            }
        }
        List<Object> result = new ArrayList<>();
        // Without components, atoms keep their collection order.
        List<List<MolAtom>> ordered = components != null ? components : Collections.singletonList(atoms);
        for (List<MolAtom> component : ordered) {
            for (MolAtom a : component) {
                Sgroup sg = owner.get(a);
                Object o = sg == null ? a : superAtoms.get(sg);
                // The superatom is placed once, where the group's first atom would be. contains is
                // a linear search.
                if (!result.contains(o)) {
                    result.add(o);
                }
            }
        }
        Map<MolBond, MolBond> topBonds = new HashMap<>();
        for (MolBond b : bonds) {
            Sgroup g1 = owner.get(b.getAtom1());
            Sgroup g2 = owner.get(b.getAtom2());
            // A bond that touches no contracted group is written unchanged.
            if (g1 == null && g2 == null) {
                result.add(b);
            } else if (g1 != g2) {
                MolAtom a1 = g1 == null ? b.getAtom1() : superAtoms.get(g1);
                MolAtom a2 = g2 == null ? b.getAtom2() : superAtoms.get(g2);
                MolBond nb = b.cloneBond(a1, a2);
                // This records the clone of each crossing bond for createBlock.
                topBonds.put(b, nb);
                result.add(nb);
            }
        }
        for (Map.Entry<Sgroup, MolAtom> e : superAtoms.entrySet()) {
            // Blocks are built only after every crossing bond has its clone.
            createBlock(e.getKey(), e.getValue(), topBonds);
        }
        result.addAll(expanded);
        result.addAll(others);
        return result;
    }

    /** A new atom standing for a contracted group, at the group's original place. */
    private MolAtom createSuperAtom(Sgroup sg) {
        // A pseudo atom labelled with the group subscript.
        MolAtom sa = new MolAtom(MolAtom.PSEUDO);
        sa.setAliasstr(sg.getSubscript());
        DPoint3 p = originalLocations.get(sg);
        // Without a stored location, the mean x and y of the group atoms is used and z stays 0. A
        // group with no atoms stays at the origin, with no division done.
        if (p == null) {
            p = new DPoint3(0, 0, 0);
            MolAtom[] atoms = sg.getAtomArray();
            for (MolAtom a : atoms) {
                p.x += a.getX() / atoms.length;
                p.y += a.getY() / atoms.length;
            }
        }
        sa.setXYZ(p.x, p.y, p.z);
        return sa;
    }

    private void createBlock(Sgroup sg, MolAtom superAtom, Map<MolBond, MolBond> topBonds) {
        List<Object> block = new ArrayList<>(Arrays.asList(sg.getAtomArray()));
        MolBond[] crossing = sg.findCrossingBonds();
        Set<MolBond> crossingSet = new HashSet<>(Arrays.asList(crossing));
        Set<MolBond> inner = new LinkedHashSet<>();
        for (MolAtom a : sg.getAtomArray()) {
            // Any bond of a group atom that is not crossing counts as inner; the set keeps a bond
            // shared by two group atoms once.
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                if (!crossingSet.contains(b)) {
                    inner.add(b);
                }
            }
        }
        block.addAll(inner);
        List<MolBond> newBonds = new ArrayList<>();
        List<MolAtom> outer = new ArrayList<>();
        for (MolBond b : crossing) {
            block.add(b);
            // The identity entry only marks the bond as written in a block.
            blockBonds.put(b, b);
            // This takes the end of the crossing bond that lies outside the group.
            MolAtom o = sg.contains(b.getAtom1()) ? b.getAtom2() : b.getAtom1();
            if (!outer.contains(o)) {
                outer.add(o);
            }
            if (topBonds.containsKey(b)) {
                // Inserting at 0 gives the reverse of the crossing order, as the superAtomBonds
                // field describes.
                newBonds.add(0, topBonds.get(b));
            }
        }
        // Block order: group atoms, inner bonds, crossing bonds, outer atoms, then the group
        // record. Attachment records index into this block, so the order must not change.
        block.addAll(outer);
        block.add(sg);
        superAtomMap.put(superAtom, block);
        superAtomBonds.put(superAtom, newBonds);
    }

    /** Collects the atoms, bonds and groups of the objects and of the nested segments. */
    private static void collect(List<Object> objects, List<MolAtom> atoms, List<MolBond> bonds,
                                List<Sgroup> nestedGroups) {
        // Groups directly in the given objects are not collected; only those of nested segments
        // are.
        for (Object o : objects) {
            if (o instanceof MolAtom) {
                atoms.add((MolAtom) o);
            } else if (o instanceof MolBond) {
                bonds.add((MolBond) o);
            } else if (o instanceof Segment) {
                List<Object> inner = ((Segment) o).getObjects();
                List<Sgroup> groups = new ArrayList<>();
                collect(inner, atoms, bonds, groups);
                for (Object x : inner) {
                    if (x instanceof Sgroup) {
                        groups.add((Sgroup) x);
                    }
                }
                // Groups from deeper segments come before those of the segment that holds them.
                nestedGroups.addAll(groups);
            }
        }
    }
}
