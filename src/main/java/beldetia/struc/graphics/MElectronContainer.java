package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.util.MDocumentCloneable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Electrons of an atom that electron flow arrows can start from: a radical (one electron) or a
 * lone pair (two). Each electron is free or occupied by the flow starting from it.
 */
public class MElectronContainer extends MObject implements MDocumentCloneable {
    private static final long serialVersionUID = 1L;

    /** Distance of the electrons from the atom center. */
    private static final double DISTANCE = 0.45;
    /** Distance between the two electrons of a pair. */
    private static final double PAIR_GAP = 0.2;

    private MolAtom atom;
    private MElectron[] electrons;
    /**
     * occupied[i] belongs to electrons[i], and both arrays always have the same length.
     */
    private boolean[] occupied;

    /**
     * Creates the electrons beside the atom.
     * @param atom the atom
     * @param count 1 for a radical, 2 for a lone pair
     * @param angle direction of the electrons from the atom, in radians from the x axis
     */
    public MElectronContainer(MolAtom atom, int count, double angle) {
        this.atom = atom;
        electrons = new MElectron[count];
        occupied = new boolean[count];
        // (cx, cy) lies DISTANCE from the atom in the direction of angle.
        double cx = DISTANCE * Math.cos(angle), cy = DISTANCE * Math.sin(angle);
        for (int i = 0; i < count; i++) {
            // Pair electrons are spread perpendicular to angle, symmetric about (cx, cy). For
            // count 2, f is -0.1 and +0.1, so they are PAIR_GAP apart; angle 0 gives offsets
            // (0.45, -0.1) and (0.45, 0.1).
            double f = count == 1 ? 0 : PAIR_GAP * (i - (count - 1) / 2.0);
            electrons[i] = new MElectron(this, cx - f * Math.sin(angle), cy + f * Math.cos(angle));
        }
    }

    @Override
    public MElectronContainer clone() {
        MElectronContainer c = (MElectronContainer) super.clone();
        // The electrons are cloned and pointed at the copy, so they follow the copy's atom and the
        // two containers share no occupancy.
        c.electrons = new MElectron[electrons.length];
        for (int i = 0; i < electrons.length; i++) {
            c.electrons[i] = (MElectron) electrons[i].clone();
            c.electrons[i].container = c;
        }
        c.occupied = occupied.clone();
        return c;
    }

    /**
     * Returns the atom the electrons belong to.
     */
    public MolAtom getAtom() {
        return atom;
    }

    @Override
    public int getPointCount() {
        return electrons.length;
    }

    @Override
    public MPoint getPoint(int i) {
        // The stored electron itself is returned, because flows and indexOf find electrons by
        // identity.
        return electrons[i];
    }

    @Override
    public int getPointRefCount() {
        return electrons.length;
    }

    @Override
    public MPoint getPointRef(int i, CTransform3D t) {
        return electrons[i];
    }

    /**
     * Returns the index of the electron in this container, -1 if it is not here.
     */
    public int indexOf(MElectron e) {
        for (int i = 0; i < electrons.length; i++) {
            // Electrons are matched by identity, not by location.
            if (electrons[i] == e) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tells whether the electron is not used by a flow.
     */
    public boolean isFree(MElectron e) {
        int i = indexOf(e);
        // An electron of another container is never free here.
        return i >= 0 && !occupied[i];
    }

    /**
     * Marks the electron as used by a flow.
     */
    public void setOccupied(MElectron e) {
        int i = indexOf(e);
        // An electron of another container is ignored rather than causing an error.
        if (i >= 0) {
            occupied[i] = true;
        }
    }

    /**
     * Marks the electron as not used by a flow.
     */
    void setFree(MElectron e) {
        int i = indexOf(e);
        if (i >= 0) {
            occupied[i] = false;
        }
    }

    /**
     * Marks all electrons as used, by a flow moving them together.
     */
    public void setContainerFull() {
        Arrays.fill(occupied, true);
    }

    /**
     * Marks all electrons as free.
     */
    void setContainerFree() {
        Arrays.fill(occupied, false);
    }

    public boolean isContainerFull() {
        // A container without electrons counts as full and free at the same time.
        return getFreeElectronCount() == 0;
    }

    public boolean isContainerFree() {
        return getFreeElectronCount() == electrons.length;
    }

    public int getFreeElectronCount() {
        int n = 0;
        for (boolean o : occupied) {
            if (!o) {
                n++;
            }
        }
        return n;
    }

    @Override
    public boolean containsAtom(MolAtom a) {
        return a == atom;
    }

    /**
     * The electrons can be pointed one by one.
     */
    @Override
    public boolean isInternalSelectable() {
        return true;
    }

    @Override
    public double distanceFrom(double x, double y, CTransform3D t) {
        double d = Double.MAX_VALUE;
        for (MElectron e : electrons) {
            DPoint3 p = e.getLocation(t);
            d = Math.min(d, Math.hypot(p.x - x, p.y - y));
        }
        return d;
    }

    @Override
    public void calcCenter(DPoint3 p, CTransform3D t) {
        p.set(new DPoint3());
        for (MElectron e : electrons) {
            p.add(e.getLocation(t));
        }
        p.scale(1.0 / electrons.length);
    }

    @Override
    public void updateBoundingRect(double[] r, CTransform3D t) {
        for (MElectron e : electrons) {
            DPoint3 p = e.getLocation(t);
            r[0] = Math.min(r[0], p.x);
            r[1] = Math.min(r[1], p.y);
            r[2] = Math.max(r[2], p.x);
            r[3] = Math.max(r[3], p.y);
        }
    }

    /**
     * Moves the atom reference over to the copy <code>newDoc</code>.
     */
    public void updateReferences(MDocument oldDoc, MDocument newDoc) {
        // When no copy of the atom is found, the old reference is kept.
        MolAtom a = MPolyline.atomMap(oldDoc, newDoc).get(atom);
        if (a != null) {
            atom = a;
        }
    }

    /**
     * Returns the container of an electron.
     */
    public static MElectronContainer getContainerOfMelectron(MElectron e) {
        return e.container;
    }

    /**
     * Returns the electron containers of the atom in the document of its molecule, in document
     * order.
     */
    public static List<MElectronContainer> collectMElectronContainersOfAtom(MolAtom a) {
        // Document order matters because a flow's stored container index counts in this order.
        return collect(a, getDocument(a), 0);
    }

    /**
     * Returns the lone pair (two-electron) containers of the atom in the document of its molecule.
     */
    public static List<MElectronContainer> collectLonePairContainersOfAtom(MolAtom a) {
        return collect(a, getDocument(a), 2);
    }

    /**
     * Returns the containers of the atom in <code>doc</code> with <code>count</code> electrons, or
     * with any number if <code>count</code> is 0.
     */
    static List<MElectronContainer> collect(MolAtom a, MDocument doc, int count) {
        List<MElectronContainer> list = new ArrayList<MElectronContainer>();
        if (doc == null) {
            return list;
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MElectronContainer) {
                MElectronContainer c = (MElectronContainer) o;
                // Atoms are compared by identity, and count 0 matches every size.
                if (c.atom == a && (count == 0 || c.electrons.length == count)) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    /**
     * Returns the document of the molecule of the atom, looking through the parent graphs.
     */
    static MDocument getDocument(MolAtom a) {
        // The first graph up the parent chain that has a document wins; an atom with no parent
        // graph gives null.
        MoleculeGraph g = a.getParent();
        while (g != null) {
            MDocument d = g.getDocument();
            if (d != null) {
                return d;
            }
            g = g.getParent();
        }
        return null;
    }
}
