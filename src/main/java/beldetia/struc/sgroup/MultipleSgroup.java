package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Multiple S-group: a repeating unit written once with a multiplier, e.g. (CH2)3. Its
 * repeating unit atoms are the atoms of one unit. Expanded, the molecule holds multiplier - 1
 * further copies of the unit (also atoms of the group), chained between the head and tail
 * crossing bonds when the unit has two crossing bonds; contracted, only the unit remains.
 */
public class MultipleSgroup extends Sgroup implements Expandable {

    /**
     * The multiplier is never below 1, since both setters clamp it.
     */
    private int multiplier = 1;
    private final List<MolAtom> unitAtoms = new ArrayList<MolAtom>();
    private boolean expanded;

    /**
     * @param parent the molecule
     * @param expanded whether the atoms of the group in the molecule are already the expanded
     *        form (all copies present)
     */
    public MultipleSgroup(Molecule parent, boolean expanded) {
        super(parent, ST_MULTIPLE);
        this.expanded = expanded;
        // Only records the state; it neither expands nor contracts the atoms.
        super.setXState(expanded ? XSTATE_X : XSTATE_C);
    }

    public int getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int m) {
        // For example, 0 or -2 becomes 1, and the subscript then reads "1".
        this.multiplier = Math.max(1, m);
        super.setSubscript(String.valueOf(multiplier));
    }

    /** Sets the multiplier from its text; the subscript is the multiplier. */
    @Override
    public void setSubscript(String s) {
        super.setSubscript(s);
        try {
            // For example, " 3 " gives 3. Text that is not a number, such as "n", gives 1 while
            // the subscript keeps that text.
            multiplier = Math.max(1, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            multiplier = 1;
        }
    }

    /** Marks (or unmarks) an atom of the group as an atom of the repeating unit. */
    public void setRepeatingUnitAtom(MolAtom a, boolean set) {
        if (set) {
            // Marking a unit atom also adds it to the group. Unmarking only drops the unit role;
            // the atom stays in the group.
            add(a);
            if (!unitAtoms.contains(a)) {
                unitAtoms.add(a);
            }
        } else {
            unitAtoms.remove(a);
        }
    }

    public boolean isRepeatingUnitAtom(MolAtom a) {
        return unitAtoms.contains(a);
    }

    @Override
    public void removeAtom(MolAtom a) {
        super.removeAtom(a);
        unitAtoms.remove(a);
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Adds multiplier - 1 copies of the repeating unit to the molecule, each shifted by the
     * width of the unit along its head-to-tail direction; with two crossing bonds the copies are
     * chained and the tail bond moves to the last copy.
     */
    @Override
    public boolean expand(int flags) {
        Molecule mol = getParentMolecule();
        // Nothing happens when the group is already expanded, has no molecule or has no unit
        // atoms.
        if (expanded || mol == null || unitAtoms.isEmpty()) {
            return false;
        }
        List<MolBond> crossing = unitCrossingBonds();
        MolAtom head = null, tail = null, tailOuter = null;
        MolBond tailBond = null;
        // Only exactly two crossing bonds give a chain: the first is taken as the head bond and
        // the second as the tail bond. Otherwise the copies are placed side by side with no bonds
        // to the unit.
        if (crossing.size() == 2) {
            MolBond hb = crossing.get(0);
            tailBond = crossing.get(1);
            head = unitAtoms.contains(hb.getAtom1()) ? hb.getAtom1() : hb.getAtom2();
            tail = unitAtoms.contains(tailBond.getAtom1()) ? tailBond.getAtom1() : tailBond.getAtom2();
            tailOuter = tailBond.getOtherAtom(tail);
        }
        double[] shift = unitShift(head, tail);
        MolBond[] inner = unitBonds();
        if (tailBond != null) {
            // The tail bond leaves before copying. The unit's tail then links to the head of copy
            // 1, and the outer atom is bonded to the last copy further down.
            detachBond(mol, tailBond);
        }
        MolAtom prevTail = tail;
        for (int k = 1; k < multiplier; k++) {
            Map<MolAtom, MolAtom> map = new HashMap<MolAtom, MolAtom>();
            for (MolAtom a : unitAtoms) {
                MolAtom c = a.clone();
                // Copy k is moved by k times the shift and keeps its z. For example, a shift of
                // (2.54, 0) places copy 2 at x + 5.08.
                c.setXYZ(a.getX() + k * shift[0], a.getY() + k * shift[1], a.getZ());
                map.put(a, c);
                mol.add(c);
                add(c);
            }
            for (MolBond b : inner) {
                MolBond c = b.cloneBond(map.get(b.getAtom1()), map.get(b.getAtom2()));
                mol.add(c);
            }
            if (prevTail != null) {
                // The links are clones of the tail bond, so they keep its type. Each one runs from
                // the previous tail to this copy's head.
                MolBond link = tailBond.cloneBond(prevTail, map.get(head));
                mol.add(link);
                prevTail = map.get(tail);
            }
        }
        if (tailBond != null) {
            // The outer atom keeps the same end of the bond that it had in the original tail bond.
            MolBond b = tailBond.getAtom1() == tailOuter ? tailBond.cloneBond(tailOuter, prevTail)
                    : tailBond.cloneBond(prevTail, tailOuter);
            mol.add(b);
        }
        expanded = true;
        super.setXState(XSTATE_X);
        return true;
    }

    /**
     * Removes the copies of the repeating unit from the molecule; a bond from the last copy to
     * the outside moves back to the unit.
     */
    @Override
    public boolean contract(int flags) {
        Molecule mol = getParentMolecule();
        if (!expanded || mol == null || unitAtoms.isEmpty()) {
            return false;
        }
        List<MolAtom> copies = new ArrayList<MolAtom>();
        // The copies are the group atoms that are not unit atoms.
        for (MolAtom a : getAtomArray()) {
            if (!unitAtoms.contains(a)) {
                copies.add(a);
            }
        }
        // bonds from the copies to atoms outside the group go to the unit's open end
        List<MolBond> outer = new ArrayList<MolBond>();
        for (MolAtom c : copies) {
            for (int i = 0; i < c.getBondCount(); i++) {
                MolBond b = c.getBond(i);
                if (!contains(b.getOtherAtom(c))) {
                    outer.add(b);
                }
            }
        }
        // This must run while the copies are still in the group, because openUnitEnd uses contains
        // to recognise them.
        MolAtom unitEnd = openUnitEnd();
        for (MolAtom c : copies) {
            super.removeAtom(c);
        }
        for (MolBond b : outer) {
            MolAtom c = copies.contains(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
            MolAtom o = b.getOtherAtom(c);
            // Each outer bond is rebuilt on the unit's open end with its direction kept. When no
            // unit atom is bonded to a copy, the outer bond is dropped.
            detachBond(mol, b);
            if (unitEnd != null) {
                MolBond nb = b.getAtom1() == o ? b.cloneBond(o, unitEnd) : b.cloneBond(unitEnd, o);
                mol.add(nb);
            }
        }
        // The atoms are removed last. The contains check skips copies that are no longer in the
        // molecule.
        for (MolAtom c : copies) {
            if (mol.contains(c)) {
                detachAtom(mol, c);
            }
        }
        expanded = false;
        super.setXState(XSTATE_C);
        return true;
    }

    /** A unit atom bonded to a copy (the tail of a chained unit), or null. */
    private MolAtom openUnitEnd() {
        // Returns the first such unit atom in unit order.
        for (MolAtom a : unitAtoms) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolAtom o = a.getBond(i).getOtherAtom(a);
                if (contains(o) && !unitAtoms.contains(o)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** Bonds from unit atoms to atoms outside the group. */
    private List<MolBond> unitCrossingBonds() {
        List<MolBond> r = new ArrayList<MolBond>();
        for (MolAtom a : unitAtoms) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                if (!contains(b.getOtherAtom(a)) && !r.contains(b)) {
                    r.add(b);
                }
            }
        }
        return r;
    }

    private MolBond[] unitBonds() {
        List<MolBond> r = new ArrayList<MolBond>();
        for (MolAtom a : unitAtoms) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                // Each inner bond is met once from each end; the contains check keeps a single
                // entry.
                if (unitAtoms.contains(b.getOtherAtom(a)) && !r.contains(b)) {
                    r.add(b);
                }
            }
        }
        return r.toArray(new MolBond[0]);
    }

    /**
     * The displacement of one copy: along head to tail, the unit's extent plus a bond length;
     * without crossing bonds, to the right by the unit's width plus a bond length.
     */
    private double[] unitShift(MolAtom head, MolAtom tail) {
        double dx = 1, dy = 0;
        if (head != null && tail != null && head != tail) {
            dx = tail.getX() - head.getX();
            dy = tail.getY() - head.getY();
            double len = Math.hypot(dx, dy);
            // The shift is the head-to-tail vector lengthened by one bond length, 1.54. For
            // example, head (0,0) and tail (3,4) give len 5 and a shift of (3.924, 5.232).
            return new double[] {dx + 1.54 * dx / len, dy + 1.54 * dy / len};
        }
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (MolAtom a : unitAtoms) {
            min = Math.min(min, a.getX());
            max = Math.max(max, a.getX());
        }
        // For example, unit atoms with x from 0 to 2 give a shift of (3.54, 0).
        return new double[] {max - min + 1.54 * dx, dy};
    }

    @Override
    public Sgroup cloneSgroup(Molecule m, Map<MolAtom, MolAtom> atomMap) {
        // The copy keeps the expanded flag. Unit atoms missing from the map are left out, and a
        // null map shares the same atoms.
        MultipleSgroup sg = new MultipleSgroup(m, expanded);
        copyPropertiesTo(sg, atomMap);
        sg.multiplier = multiplier;
        for (MolAtom a : unitAtoms) {
            MolAtom c = atomMap == null ? a : atomMap.get(a);
            if (c != null) {
                sg.unitAtoms.add(c);
            }
        }
        return sg;
    }
}
