package beldetia.struc.sgroup;

import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Superatom (abbreviation) S-group, such as COOH or Ph. Expanded, its atoms are part of the
 * parent molecule. Contracted, they are taken out of the molecule and one {@link SgroupAtom}
 * labelled with the subscript stands in their place, carrying the crossing bonds; expanding puts
 * the atoms and their bonds back and moves the crossing bonds to the attachment atoms again.
 * <p>
 * The places where bonds may leave the group are its {@link AttachmentPoint}s.
 */
public class SuperatomSgroup extends Sgroup implements Expandable, AbbreviationForBuilder<Integer> {

    /**
     * Points are kept in the order they were added. Orders can repeat through
     * addAttachmentPoint(a, order), and lookups by order find the first match.
     */
    private final List<AttachmentPoint> attachmentPoints = new ArrayList<AttachmentPoint>();
    private SgroupAtom superAtom;
    private boolean contracted;

    /** Inner bonds of the group, kept while the atoms are out of the molecule. */
    private List<MolBond> hiddenBonds = Collections.emptyList();
    /** For each crossing bond of the superatom, the group atom it was taken from. */
    private final Map<MolBond, MolAtom> crossingOrigins = new HashMap<MolBond, MolAtom>();
    /** Superatom location at contraction, to move the atoms with it when expanding. */
    private DPoint3 contractedAt;

    public SuperatomSgroup(Molecule parent) {
        this(parent, ST_SUPERATOM);
    }

    protected SuperatomSgroup(Molecule parent, int type) {
        super(parent, type);
        // This goes through the override. Since the group is not contracted, expand(0) returns
        // false and only the state is recorded.
        setXState(XSTATE_X);
    }

    /** The pseudo atom shown in place of the group while it is contracted. */
    public SgroupAtom getSuperAtom() {
        // The superatom is made on first use and kept afterwards; it never joins the atom list.
        if (superAtom == null) {
            superAtom = new SgroupAtom(this);
        }
        return superAtom;
    }

    @Override
    public void add(MolAtom a) {
        if (a != superAtom) {
            super.add(a);
        }
    }

    /** Removes the atom and its attachment points. */
    @Override
    public void removeAtom(MolAtom a) {
        super.removeAtom(a);
        // The loop runs backwards so that removing by index skips nothing.
        for (int i = attachmentPoints.size() - 1; i >= 0; i--) {
            if (attachmentPoints.get(i).getAtom() == a) {
                attachmentPoints.remove(i);
            }
        }
        // The attach parent is cleared only when it points at this group.
        if (a.getAttachParentSgroup() == this) {
            a.setAttachParentSgroup((Sgroup) null);
        }
    }

    /** Tells whether the atom belongs to the group; the superatom counts as well. */
    @Override
    public boolean contains(MolAtom a) {
        // Code in this class calls super.contains where only the real atoms may count.
        return (superAtom != null && a == superAtom) || super.contains(a);
    }

    // ----- expansion and contraction

    public boolean isContracted() {
        return contracted;
    }

    @Override
    public boolean isExpanded() {
        return !contracted;
    }

    /**
     * Contracts the group: removes its atoms from the parent molecule and puts the superatom,
     * placed at the first attachment atom (or the group's center), in their place. The crossing
     * bonds are moved to the superatom.
     * @return false if the group was already contracted or has no atoms or molecule
     */
    @Override
    public boolean contract(int flags) {
        Molecule mol = getParentMolecule();
        if (contracted || mol == null || isEmpty()) {
            return false;
        }
        // Attachment points are refreshed while the group is still expanded, because they are
        // recomputed from the current crossing bonds.
        calculateAttachmentPoints();
        MolBond[] crossing = findCrossingBonds();
        SgroupAtom sa = getSuperAtom();
        MolAtom anchor = findAttachAtom();
        // The superatom goes to the attach atom, or to the centroid when the group has no
        // attachment point.
        DPoint3 p = anchor != null ? anchor.getLocation() : center();
        sa.setXYZ(p.x, p.y, p.z);
        // A separate copy of the position, so that expand can tell how far the superatom has
        // moved.
        contractedAt = new DPoint3(p.x, p.y, p.z);
        // Must run before contracted is set, because while contracted getBondArray returns
        // hiddenBonds.
        hiddenBonds = new ArrayList<MolBond>(java.util.Arrays.asList(getBondArray()));
        crossingOrigins.clear();
        // Computed before anything is detached. inner[i] is the group atom of crossing[i].
        MolAtom[] inner = getCrossingAtoms(crossing);
        // Crossing bonds leave before the atoms do. Each is later rebuilt on the superatom.
        for (MolBond b : crossing) {
            detachBond(mol, b);
        }
        MolAtom[] atoms = getAtomArray();
        for (MolAtom a : atoms) {
            if (mol.contains(a)) {
                detachAtom(mol, a);
            }
        }
        for (MolAtom a : atoms) {
            // the molecule drops removed leaving group atoms from its S-groups
            super.add(a);
        }
        mol.add(sa);
        for (int i = 0; i < crossing.length; i++) {
            MolBond b = crossing[i];
            // The clone keeps the bond's direction, with the group end replaced by the superatom.
            MolBond nb = b.getAtom1() == inner[i] ? b.cloneBond(sa, b.getAtom2()) : b.cloneBond(b.getAtom1(), sa);
            mol.add(nb);
            crossingOrigins.put(nb, inner[i]);
            // Other groups that bind b to an attachment point now bind nb instead.
            replaceBondInGroups(mol, b, nb);
        }
        contracted = true;
        // super.setXState is used because the override would call contract again.
        super.setXState(XSTATE_C);
        return true;
    }

    /**
     * Expands the group: takes the superatom out of the molecule and puts the group's atoms and
     * inner bonds back, moved along if the superatom was moved. Each bond of the superatom goes
     * back to the atom it came from, or, for a bond made while contracted, to a free attachment
     * atom.
     * @return false if the group was not contracted
     */
    @Override
    public boolean expand(int flags) {
        Molecule mol = getParentMolecule();
        if (!contracted || mol == null) {
            return false;
        }
        MolAtom sa = getSuperAtom();
        // The bonds are collected before the superatom leaves the molecule.
        List<MolBond> sbonds = new ArrayList<MolBond>();
        for (int i = 0; i < sa.getBondCount(); i++) {
            sbonds.add(sa.getBond(i));
        }
        double dx = 0, dy = 0, dz = 0;
        // For example, a superatom moved from (1,1) to (3,2) shifts every atom by (2,1).
        if (contractedAt != null) {
            dx = sa.getX() - contractedAt.x;
            dy = sa.getY() - contractedAt.y;
            dz = sa.getZ() - contractedAt.z;
        }
        if (mol.contains(sa)) {
            detachAtom(mol, sa);
        }
        for (MolAtom a : getAtomArray()) {
            if (dx != 0 || dy != 0 || dz != 0) {
                a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
            }
            mol.add(a);
        }
        for (MolBond b : hiddenBonds) {
            mol.add(b);
        }
        for (MolBond sb : sbonds) {
            MolAtom inner = crossingOrigins.get(sb);
            AttachmentPoint ap = findAttachmentPointOfBond(sb);
            // A bond made while contracted, or one whose atom has left the group, goes to its
            // bound point's atom. Failing that it goes to the first free attach atom, and failing
            // that to the first atom.
            if (inner == null || !super.contains(inner)) {
                inner = ap != null ? ap.getAtom() : firstFreeAttachAtom();
            }
            if (inner == null) {
                inner = getAtom(0);
            }
            // The clone keeps the bond's direction, with the superatom end replaced.
            MolBond nb = sb.getAtom1() == sa ? sb.cloneBond(inner, sb.getAtom2()) : sb.cloneBond(sb.getAtom1(), inner);
            mol.add(nb);
            // A bond with no point takes a free point of its new atom. If there is none, it stays
            // unbound.
            if (ap == null) {
                ap = firstFreeAttachmentPointOf(inner);
            }
            if (ap != null) {
                ap.setBond(nb);
            }
            crossingOrigins.remove(sb);
            replaceBondInGroups(mol, sb, nb);
        }
        // From here the bonds are in the molecule again, and getBondArray reads them from there.
        hiddenBonds = Collections.emptyList();
        crossingOrigins.clear();
        contracted = false;
        super.setXState(XSTATE_X);
        return true;
    }

    /**
     * Expands this group of a copy of molecule other, keeping the atoms where they are in
     * other: the superatom's displacement is measured from the same group of other.
     */
    public boolean expandOther(int flags, Molecule other) {
        // This relies on the group having the same S-group index in both molecules.
        int i = getParentMolecule() == null ? -1 : getParentMolecule().indexOf(this);
        if (i >= 0 && i < other.getSgroupCount() && other.getSgroup(i) instanceof SuperatomSgroup) {
            SuperatomSgroup o = (SuperatomSgroup) other.getSgroup(i);
            // This matches where contract would place the superatom in other: at its attach atom
            // or at its centroid.
            DPoint3 p = o.contracted ? o.getSuperAtom().getLocation() : o.findAttachAtomLocation();
            if (p != null) {
                contractedAt = new DPoint3(p.x, p.y, p.z);
            }
        }
        return expand(flags);
    }

    private DPoint3 findAttachAtomLocation() {
        MolAtom a = findAttachAtom();
        return a != null ? a.getLocation() : (isEmpty() ? null : center());
    }

    /**
     * Sets the expansion state: {@link #XSTATE_C} contracts, {@link #XSTATE_X} expands the
     * group; {@link #XSTATE_XC} is only recorded.
     */
    @Override
    public void setXState(int x) {
        if (x == XSTATE_C) {
            contract(0);
        } else if (x == XSTATE_X) {
            expand(0);
        }
        // XSTATE_XC and other values change neither the atoms nor the bonds.
        super.setXState(x);
    }

    /**
     * Shows the group and its superatom descendants contracted (true) or expanded (false)
     * without changing their recorded state.
     */
    public void setGUIStateRecursively(boolean contract) {
        // The recorded state is restored at the end, so only the display changes.
        int x = getXState();
        // Child groups change before this one.
        for (int i = 0; i < getChildSgroupCount(); i++) {
            if (getChildSgroup(i) instanceof SuperatomSgroup) {
                ((SuperatomSgroup) getChildSgroup(i)).setGUIStateRecursively(contract);
            }
        }
        if (contract) {
            contract(0);
        } else {
            expand(0);
        }
        super.setXState(x);
    }

    private DPoint3 center() {
        double x = 0, y = 0, z = 0;
        int n = getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            x += a.getX();
            y += a.getY();
            z += a.getZ();
        }
        // An empty group gives the origin instead of dividing by zero.
        return n == 0 ? new DPoint3(0, 0, 0) : new DPoint3(x / n, y / n, z / n);
    }

    // ----- crossing bonds

    /** Bonds leaving the group: the superatom's bonds while it is contracted. */
    @Override
    public MolBond[] findCrossingBonds() {
        if (contracted) {
            MolAtom sa = getSuperAtom();
            MolBond[] r = new MolBond[sa.getBondCount()];
            for (int i = 0; i < r.length; i++) {
                r[i] = sa.getBond(i);
            }
            return r;
        }
        return super.findCrossingBonds();
    }

    /** Inner bonds; while contracted, the bonds kept aside. */
    @Override
    public MolBond[] getBondArray() {
        // This returns a fresh array, not the hidden list itself.
        return contracted ? hiddenBonds.toArray(new MolBond[0]) : super.getBondArray();
    }

    /** Number of bonds of the atom leaving the group (all bonds of the superatom). */
    public int getExternalConnections(MolAtom a) {
        if (a == superAtom) {
            return a.getBondCount();
        }
        int n = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            // super.contains is used so that a bond to the superatom counts as leaving.
            if (!super.contains(a.getBond(i).getOtherAtom(a))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Removes a crossing bond from the molecule and frees its attachment point.
     */
    public void removeBond(MolBond b) {
        // Every point bound to b is freed, not only the first one.
        for (AttachmentPoint ap : attachmentPoints) {
            if (ap.getBond() == b) {
                ap.setBond(null);
            }
        }
        crossingOrigins.remove(b);
        Molecule mol = getParentMolecule();
        if (mol != null && mol.contains(b)) {
            detachBond(mol, b);
        }
    }

    /** Binds a crossing bond to the attachment point of the given order. */
    public void setCrossingBond(int order, MolBond b) {
        // An order with no matching point does nothing.
        AttachmentPoint ap = getAttachmentPoint(order);
        if (ap != null) {
            ap.setBond(b);
            // The origin is recorded only while contracted, so that expand reconnects the bond at
            // that point's atom.
            if (contracted) {
                crossingOrigins.put(b, ap.getAtom());
            }
        }
    }

    /**
     * Tells every superatom group of the molecule (this one too) that bond b was replaced by
     * nb, so attachment points of a neighbouring contracted group stay bound.
     */
    private static void replaceBondInGroups(Molecule mol, MolBond b, MolBond nb) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup g = mol.getSgroup(i);
            if (g instanceof SuperatomSgroup) {
                ((SuperatomSgroup) g).replaceBond(b, nb);
            }
        }
    }

    private void replaceBond(MolBond b, MolBond nb) {
        for (AttachmentPoint ap : attachmentPoints) {
            if (ap.getBond() == b) {
                ap.setBond(nb);
            }
        }
        // The bond's origin atom moves from b to nb.
        MolAtom inner = crossingOrigins.remove(b);
        if (inner != null) {
            crossingOrigins.put(nb, inner);
        }
    }

    /**
     * Binds bond b, leaving the group at atom a (or at the superatom for a contracted group), to
     * a free attachment point of a; a new point is made if a has no free one.
     */
    AttachmentPoint bindCrossingBond(MolAtom a, MolBond b) {
        // The bond's existing point is reused first, then a free point of a, then a new point with
        // the next order.
        AttachmentPoint ap = findAttachmentPointOfBond(b);
        if (ap == null) {
            ap = firstFreeAttachmentPointOf(a);
        }
        if (ap == null) {
            ap = addAttachmentPoint(a, nextOrder(), null);
        }
        ap.setBond(b);
        if (contracted) {
            crossingOrigins.put(b, a);
        }
        return ap;
    }

    /**
     * Removes a leaving group atom from the group and from the molecule (or, while contracted,
     * from the hidden atoms and bonds).
     */
    void dropLeavingAtom(LeavingGroupAtom lg) {
        Molecule mol = getParentMolecule();
        if (contracted) {
            // While contracted the atom is outside the molecule; only its hidden bonds are
            // dropped.
            List<MolBond> kept = new ArrayList<MolBond>();
            for (MolBond b : hiddenBonds) {
                if (b.getAtom1() != lg && b.getAtom2() != lg) {
                    kept.add(b);
                }
            }
            hiddenBonds = kept;
        } else if (mol != null && mol.contains(lg)) {
            mol.removeAtom(lg);
        }
        super.removeAtom(lg);
    }

    /** The free attachment points of atom a, lowest order first. */
    List<AttachmentPoint> freeAttachmentPointsOf(MolAtom a) {
        List<AttachmentPoint> r = new ArrayList<AttachmentPoint>();
        for (AttachmentPoint ap : attachmentPoints) {
            // For the superatom, every free point of the group qualifies.
            if ((ap.getAtom() == a || a == superAtom) && ap.isFree()) {
                r.add(ap);
            }
        }
        // The sort is stable, so points with equal orders keep the order in which they were added.
        r.sort((p, q) -> Integer.compare(p.getOrder(), q.getOrder()));
        return r;
    }

    // ----- attachment points

    /**
     * Adds an attachment point of the given order on atom a, bound to the crossing bond b (or
     * free if b is null).
     */
    public AttachmentPoint addAttachmentPoint(MolAtom a, int order, MolBond b) {
        AttachmentPoint ap = new AttachmentPoint(a, order);
        ap.setBond(b);
        attachmentPoints.add(ap);
        // The atom is marked as an attach atom of this group even when b is null.
        a.setAttachParentSgroup(this);
        return ap;
    }

    /** Adds a free attachment point of the given order on atom a. */
    public AttachmentPoint addAttachmentPoint(MolAtom a, int order) {
        return addAttachmentPoint(a, order, null);
    }

    /** Adds a free attachment point on a with the next unused order. */
    public AttachmentPoint addAttachmentPoint(MolAtom a) {
        return addAttachmentPoint(a, nextOrder(), null);
    }

    private int nextOrder() {
        // For example, orders 1 and 3 give 4, and no points give 1. Gaps are never filled.
        int max = 0;
        for (AttachmentPoint ap : attachmentPoints) {
            max = Math.max(max, ap.getOrder());
        }
        return max + 1;
    }

    /** Removes the attachment point of the given order. */
    public void removeAttachmentPoint(int order) {
        AttachmentPoint ap = getAttachmentPoint(order);
        if (ap != null) {
            // Only the first point with that order is removed.
            attachmentPoints.remove(ap);
        }
    }

    /**
     * Removes the free attachment points of atom a (those of the whole group for the
     * superatom); a then leaves the group's attachment atoms if it has no point left.
     */
    public void removeAttachmentPoints(MolAtom a) {
        // Bound points are kept, so the atom may keep its attach parent.
        attachmentPoints.removeIf(ap -> (ap.getAtom() == a || a == superAtom) && ap.isFree());
        // The superatom's attach parent is never cleared here.
        if (a != superAtom && getAttachmentPointOrders(a).isEmpty() && a.getAttachParentSgroup() == this) {
            a.setAttachParentSgroup((Sgroup) null);
        }
    }

    /**
     * Brings the attachment points up to date with the crossing bonds of the expanded group:
     * points on atoms no longer in the group are dropped, points whose bond is gone become free,
     * and each crossing bond not yet bound gets a free point of its atom, or a new point.
     */
    public void calculateAttachmentPoints() {
        // While contracted the crossing bonds belong to the superatom, so nothing is recomputed.
        if (contracted) {
            return;
        }
        MolBond[] crossing = findCrossingBonds();
        List<MolBond> cl = java.util.Arrays.asList(crossing);
        for (int i = attachmentPoints.size() - 1; i >= 0; i--) {
            AttachmentPoint ap = attachmentPoints.get(i);
            // super.contains is used so that a point on the superatom is dropped.
            if (!super.contains(ap.getAtom())) {
                attachmentPoints.remove(i);
            } else if (ap.getBond() != null && !cl.contains(ap.getBond())) {
                ap.setBond(null);
            }
        }
        MolAtom[] inner = getCrossingAtoms(crossing);
        for (int i = 0; i < crossing.length; i++) {
            // A bond that already has a point keeps it.
            if (findAttachmentPointOfBond(crossing[i]) != null) {
                continue;
            }
            AttachmentPoint ap = firstFreeAttachmentPointOf(inner[i]);
            if (ap == null) {
                ap = addAttachmentPoint(inner[i], nextOrder(), null);
            }
            ap.setBond(crossing[i]);
            inner[i].setAttachParentSgroup(this);
        }
    }

    public int getAttachmentPointCount() {
        return attachmentPoints.size();
    }

    /** The attachment point of the given order, or null. */
    public AttachmentPoint getAttachmentPoint(int order) {
        for (AttachmentPoint ap : attachmentPoints) {
            if (ap.getOrder() == order) {
                return ap;
            }
        }
        return null;
    }

    /** All attachment points, in the order they were added. */
    public List<AttachmentPoint> getAttachmentPoints() {
        // This is a read-only view that follows later changes.
        return Collections.unmodifiableList(attachmentPoints);
    }

    /** The orders of all attachment points, ascending. */
    public List<Integer> getAttachmentPointOrders() {
        List<Integer> r = new ArrayList<Integer>();
        for (AttachmentPoint ap : attachmentPoints) {
            r.add(ap.getOrder());
        }
        Collections.sort(r);
        return r;
    }

    /** The orders of the attachment points of atom a (all of them for the superatom). */
    public List<Integer> getAttachmentPointOrders(MolAtom a) {
        return orders(a, false);
    }

    /** The orders of all free attachment points, ascending. */
    public List<Integer> getFreeAttachmentPointOrders() {
        List<Integer> r = new ArrayList<Integer>();
        for (AttachmentPoint ap : attachmentPoints) {
            if (ap.isFree()) {
                r.add(ap.getOrder());
            }
        }
        Collections.sort(r);
        return r;
    }

    /** Number of free attachment points. */
    public int getFreeAttachmentPointCount() {
        return getFreeAttachmentPointOrders().size();
    }

    /** The orders of the free attachment points of atom a (of the group, for the superatom). */
    public List<Integer> getFreeAttachmentPointOrders(MolAtom a) {
        return orders(a, true);
    }

    private List<Integer> orders(MolAtom a, boolean freeOnly) {
        List<Integer> r = new ArrayList<Integer>();
        for (AttachmentPoint ap : attachmentPoints) {
            if ((a == superAtom || ap.getAtom() == a) && (!freeOnly || ap.isFree())) {
                r.add(ap.getOrder());
            }
        }
        Collections.sort(r);
        return r;
    }

    /** Atoms having at least one attachment point. */
    public MolAtom[] getAllAttachAtoms() {
        return attachAtoms(0);
    }

    /** Atoms having at least one free attachment point. */
    public MolAtom[] getFreeAttachAtoms() {
        return attachAtoms(1);
    }

    /** Atoms having at least one bound attachment point. */
    public MolAtom[] getBoundAttachAtoms() {
        return attachAtoms(2);
    }

    private MolAtom[] attachAtoms(int mode) {
        Set<MolAtom> r = new LinkedHashSet<MolAtom>();
        for (AttachmentPoint ap : attachmentPoints) {
            // Mode 0 takes all points, 1 the free ones and 2 the bound ones. The set keeps the
            // first-seen order without repeats.
            if (mode == 0 || (mode == 1) == ap.isFree()) {
                r.add(ap.getAtom());
            }
        }
        return r.toArray(new MolAtom[0]);
    }

    /**
     * The atom where a bond would attach to the group: the first atom with a free attachment
     * point, or else the first attachment atom; null if the group has no attachment point.
     */
    public MolAtom findAttachAtom() {
        MolAtom a = firstFreeAttachAtom();
        // When every point is bound, the atom of the first point added is used.
        if (a == null && !attachmentPoints.isEmpty()) {
            a = attachmentPoints.get(0).getAtom();
        }
        return a;
    }

    private MolAtom firstFreeAttachAtom() {
        AttachmentPoint best = null;
        for (AttachmentPoint ap : attachmentPoints) {
            // The strict comparison sends ties on order to the point added first.
            if (ap.isFree() && (best == null || ap.getOrder() < best.getOrder())) {
                best = ap;
            }
        }
        return best == null ? null : best.getAtom();
    }

    private AttachmentPoint firstFreeAttachmentPointOf(MolAtom a) {
        AttachmentPoint best = null;
        for (AttachmentPoint ap : attachmentPoints) {
            if (ap.getAtom() == a && ap.isFree() && (best == null || ap.getOrder() < best.getOrder())) {
                best = ap;
            }
        }
        return best;
    }

    AttachmentPoint findAttachmentPointOfBond(MolBond b) {
        for (AttachmentPoint ap : attachmentPoints) {
            if (ap.getBond() == b) {
                return ap;
            }
        }
        return null;
    }

    // ----- labels and copies

    /**
     * Creates a new molecule holding a copy of the group's atoms (leaving group atoms too) and
     * inner bonds, with a copy of this group, expanded, as its only S-group.
     */
    public Molecule createMolecule() {
        Molecule m = new Molecule();
        Map<MolAtom, MolAtom> map = new HashMap<MolAtom, MolAtom>();
        for (MolAtom a : getAtomArray()) {
            MolAtom c = a.clone();
            map.put(a, c);
            m.add(c);
        }
        for (MolBond b : getBondArray()) {
            // While contracted, getBondArray returns the hidden bonds.
            MolBond c = b.cloneBond(map.get(b.getAtom1()), map.get(b.getAtom2()));
            m.add(c);
        }
        SuperatomSgroup sg = cloneSgroup(m, map);
        // The copy's atoms are in m, so the copy must count as expanded.
        sg.contracted = false;
        sg.hiddenBonds = Collections.emptyList();
        m.addSgroup(sg, false);
        return m;
    }

    /**
     * Copies the group for molecule m; atoms are mapped through atomMap (null keeps them). The
     * attachment points follow the atoms; their bonds are kept only when both ends map.
     */
    @Override
    public SuperatomSgroup cloneSgroup(Molecule m, Map<MolAtom, MolAtom> atomMap) {
        // The lookup works on a copy of the map, so the caller's map is not changed.
        if (atomMap != null && contracted) {
            // the hidden atoms are not in the molecule, so its clone has no copies of them
            atomMap = new HashMap<MolAtom, MolAtom>(atomMap);
            for (MolAtom a : getAtomArray()) {
                if (!atomMap.containsKey(a)) {
                    atomMap.put(a, a.clone());
                }
            }
        }
        SuperatomSgroup sg = newInstance(m);
        copyPropertiesTo(sg, atomMap);
        copySuperatomPropertiesTo(sg, atomMap);
        return sg;
    }

    /** Creates an empty group of the same class for molecule m. */
    protected SuperatomSgroup newInstance(Molecule m) {
        return new SuperatomSgroup(m);
    }

    /** Copies the superatom, the attachment points and the contraction state into sg. */
    protected void copySuperatomPropertiesTo(SuperatomSgroup sg, Map<MolAtom, MolAtom> atomMap) {
        if (superAtom != null) {
            MolAtom msa = map(atomMap, superAtom);
            // A superatom mapped to another SgroupAtom is reused and pointed at sg. Otherwise sg
            // gets its own superatom at the same place.
            if (msa instanceof SgroupAtom && msa != superAtom) {
                sg.superAtom = (SgroupAtom) msa;
                sg.superAtom.setSgroup(sg);
            } else {
                sg.getSuperAtom().setXYZ(superAtom.getX(), superAtom.getY(), superAtom.getZ());
            }
        }
        // The superatom is set before this loop because mapBond needs sg.superAtom.
        for (AttachmentPoint ap : attachmentPoints) {
            MolAtom a = map(atomMap, ap.getAtom());
            if (a == null) {
                continue;
            }
            LeavingGroupAtom lg = ap.getLeavingGroupAtom();
            MolAtom nlg = lg == null ? null : map(atomMap, lg);
            // A leaving group atom with no leaving group counterpart gets a fresh clone.
            if (lg != null && !(nlg instanceof LeavingGroupAtom)) {
                nlg = lg.clone();
            }
            sg.attachmentPoints.add(ap.copy(a, mapBond(ap.getBond(), sg, atomMap), (LeavingGroupAtom) nlg));
            a.setAttachParentSgroup(sg);
        }
        if (contracted) {
            sg.contracted = true;
            sg.contractedAt = contractedAt;
            sg.hiddenBonds = new ArrayList<MolBond>();
            for (MolBond b : hiddenBonds) {
                MolAtom a1 = map(atomMap, b.getAtom1());
                MolAtom a2 = map(atomMap, b.getAtom2());
                if (a1 != null && a2 != null) {
                    // With a null map the copy shares the same bond objects.
                    sg.hiddenBonds.add(atomMap == null ? b : b.cloneBond(a1, a2));
                }
            }
            for (Map.Entry<MolBond, MolAtom> e : crossingOrigins.entrySet()) {
                MolBond nb = mapBond(e.getKey(), sg, atomMap);
                MolAtom inner = map(atomMap, e.getValue());
                // Entries whose bond or atom has no counterpart are dropped.
                if (nb != null && inner != null) {
                    sg.crossingOrigins.put(nb, inner);
                }
            }
        }
    }

    /** The bond of the copy that corresponds to b, or null. */
    private MolBond mapBond(MolBond b, SuperatomSgroup sg, Map<MolAtom, MolAtom> atomMap) {
        if (b == null || atomMap == null) {
            return b;
        }
        // Superatom ends map to sg's superatom, so copySuperatomPropertiesTo sets that superatom
        // before calling this.
        MolAtom a1 = b.getAtom1() == superAtom ? sg.superAtom : atomMap.get(b.getAtom1());
        MolAtom a2 = b.getAtom2() == superAtom ? sg.superAtom : atomMap.get(b.getAtom2());
        return a1 != null && a2 != null ? a1.getBondTo(a2) : null;
    }

    private static MolAtom map(Map<MolAtom, MolAtom> atomMap, MolAtom a) {
        return atomMap == null ? a : atomMap.get(a);
    }
}
