package beldetia.struc.graphics;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;
import java.util.List;

/**
 * Electron flow arrow of a reaction mechanism: a curved arrow moving one or two electrons from a
 * source (an atom, a bond, or an electron of an {@link MElectronContainer}) to a sink (an atom,
 * a bond, or an atom pair of an incipient bond). The source may remember its electron by the
 * index of the container among those of the atom and the index of the electron in it, so that
 * it can be bound again when the containers of the atom are rebuilt.
 */
public class MEFlow extends MPolyline {
    private static final long serialVersionUID = 1L;

    /** Default bending of new flows, in degrees. */
    public static final double DEFAULT_ARC_ANGLE = 120;

    /** Head length and width of new flows. */
    private static final double HEAD_LENGTH = 0.5;
    private static final double HEAD_WIDTH = 0.4;
    /** Arrow flag of a one-electron (fishhook) head. */
    private static final int HALF_HEAD = 2;

    /** End skip at atoms, and at atom pairs or larger skips if the sink has lone pairs drawn. */
    private static final double SKIP = 0.25;
    private static final double SINK_ATOM_SKIP = 0.85;
    private static final double SINK_PAIR_SKIP = 0.9;

    private int numElectrons;
    /**
     * -1 in either index means the source is not a container electron.
     */
    private int baseElectronContainerIndex = -1;
    private int baseElectronIndexInContainer = -1;

    /**
     * Creates a flow without points, used as a prototype of the properties.
     * @param numElectrons 1 or 2
     */
    public MEFlow(int numElectrons) {
        this.numElectrons = numElectrons;
        setArcAngle(DEFAULT_ARC_ANGLE);
        setArrowLength(1, HEAD_LENGTH);
        setArrowWidth(1, HEAD_WIDTH);
        // One-electron flows get a fishhook head; two-electron flows get a full head (flag 0).
        setArrowFlags(1, numElectrons == 1 ? HALF_HEAD : 0);
    }

    /**
     * Creates a flow from a source to a sink point.
     * @param numElectrons 1 or 2
     */
    public MEFlow(MPoint source, MPoint sink, int numElectrons) {
        this(numElectrons);
        // The source must be point 0 and the sink point 1; getMolObject and the skips rely on this
        // order.
        setPoints(new MPoint[] {source, sink});
    }

    @Override
    public MEFlow clone() {
        return (MEFlow) super.clone();
    }

    /**
     * Copies the drawing properties, electron count and base electron indices to <code>f</code>.
     */
    public void copyProperties(MEFlow f) {
        super.copyProperties(f);
        f.numElectrons = numElectrons;
        f.baseElectronContainerIndex = baseElectronContainerIndex;
        f.baseElectronIndexInContainer = baseElectronIndexInContainer;
    }

    public int getNumElectrons() {
        return numElectrons;
    }

    /**
     * Returns the index of the source container among the containers of its atom, -1 if the flow
     * does not start from a container.
     */
    public int getBaseElectronContainerIndex() {
        return baseElectronContainerIndex;
    }

    public void setBaseElectronContainerIndex(int i) {
        baseElectronContainerIndex = i;
    }

    /**
     * Returns the index of the source electron in its container, -1 if none.
     */
    public int getBaseElectronIndexInContainer() {
        return baseElectronIndexInContainer;
    }

    public void setBaseElectronIndexInContainer(int i) {
        baseElectronIndexInContainer = i;
    }

    /**
     * Returns the chemical object at an end: a {@link MolAtom} for an atom (also for an electron
     * of it), a {@link MolBond} for a bonded atom pair, a <code>MolAtom[]</code> for an unbonded
     * pair (incipient bond), or null.
     * @param i 0 for the source, 1 for the sink
     */
    public Object getMolObject(int i) {
        // An end that does not exist, as in the prototype without points, gives null.
        if (i >= points.length) {
            return null;
        }
        MPoint p = points[i];
        // Electron and base points both answer with their atom, so a flow starting from an
        // electron counts as starting at that atom.
        if (p instanceof MElectron) {
            return ((MElectron) p).container.getAtom();
        }
        if (p instanceof MEFlowBasePoint) {
            return ((MEFlowBasePoint) p).getAtom();
        }
        if (p instanceof MAtomSetPoint) {
            MolAtom[] atoms = ((MAtomSetPoint) p).getAtoms();
            if (atoms.length == 1) {
                return atoms[0];
            }
            if (atoms.length == 2) {
                // A bonded pair is reported as its bond; an unbonded pair as a copy of the array,
                // so changing it does not move the point.
                MolBond b = atoms[0].getBondTo(atoms[1]);
                return b != null ? b : atoms.clone();
            }
        }
        // Other points, and atom sets of three or more atoms, give null.
        return null;
    }

    /**
     * Tells whether the sink is a single atom.
     */
    public boolean sinkIsAtom() {
        // A bond or an unbonded pair at the sink is not an atom.
        return getMolObject(1) instanceof MolAtom;
    }

    /**
     * Returns the sink atom, null if the sink is not a single atom.
     */
    public MolAtom getSinkAtom() {
        Object o = getMolObject(1);
        return o instanceof MolAtom ? (MolAtom) o : null;
    }

    /**
     * Returns the flows of the document of the atom that start or end at it.
     */
    public static List<MEFlow> getEFlowsToAtom(MolAtom a) {
        List<MEFlow> list = new ArrayList<MEFlow>();
        // An atom whose molecule belongs to no document has no flows.
        MDocument doc = MElectronContainer.getDocument(a);
        if (doc == null) {
            return list;
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MEFlow && o.containsAtom(a)) {
                list.add((MEFlow) o);
            }
        }
        return list;
    }

    /**
     * Binds the source again to its electron after the containers of atom <code>a</code> in
     * <code>doc</code> were rebuilt: the container and electron are found by the stored indices
     * and marked occupied. If they no longer exist, the flow starts at the atom itself.
     */
    public void resetBaseElectronContainer(MolAtom a, MDocument doc) {
        // Only a flow with a stored container index whose source atom is a is rebound, compared by
        // identity; others are left untouched.
        if (baseElectronContainerIndex < 0 || points.length == 0 || a != getMolObject(0)) {
            return;
        }
        // Count 0 takes containers of every size in document order, the order the stored container
        // index counts in.
        List<MElectronContainer> cs = MElectronContainer.collect(a, doc, 0);
        if (baseElectronContainerIndex < cs.size()) {
            MElectronContainer c = cs.get(baseElectronContainerIndex);
            // A missing electron index (-1) falls back to the first electron of the container.
            int k = Math.max(baseElectronIndexInContainer, 0);
            if (k < c.getPointCount()) {
                MElectron e = (MElectron) c.getPoint(k);
                points[0] = new MEFlowBasePoint(a, e);
                // A two-electron flow takes the whole container; a one-electron flow takes only
                // its own electron.
                if (numElectrons > 1) {
                    c.setContainerFull();
                } else {
                    c.setOccupied(e);
                }
                return;
            }
        }
        // The container or electron is gone, so the flow starts at the atom. The stored indices
        // are kept, so a later rebuild can bind the source again.
        points[0] = new MEFlowBasePoint(a, null);
    }

    /**
     * Moves the atom references over to the copy <code>newDoc</code>, and an electron source to
     * the copy of its container.
     */
    @Override
    public void updateReferences(MDocument oldDoc, MDocument newDoc) {
        super.updateReferences(oldDoc, newDoc);
        MElectron e = getBaseElectron();
        if (e == null) {
            return;
        }
        // Objects are matched by position, so newDoc must hold the copies in the same order as
        // oldDoc.
        for (int i = 0; i < oldDoc.getObjectCount() && i < newDoc.getObjectCount(); i++) {
            MObject o = oldDoc.getObject(i);
            MObject n = newDoc.getObject(i);
            if (o == e.container && n instanceof MElectronContainer) {
                // The copy's electron is found by the same index the old one had in its container.
                MElectron ne = (MElectron) n.getPoint(e.container.indexOf(e));
                // The kind of source point is kept: a bare electron stays an electron, and a base
                // point is rebuilt on the copied container's atom.
                points[0] = points[0] instanceof MElectron ? ne
                        : new MEFlowBasePoint(((MElectronContainer) n).getAtom(), ne);
                return;
            }
        }
    }

    /**
     * Returns the electron the flow starts from, or null.
     */
    private MElectron getBaseElectron() {
        if (points.length == 0) {
            return null;
        }
        return points[0] instanceof MElectron ? (MElectron) points[0]
                : points[0] instanceof MEFlowBasePoint ? ((MEFlowBasePoint) points[0]).getElectron() : null;
    }

    /**
     * Frees the electrons the flow starts from, when the flow is removed.
     */
    public void releaseBaseMElectrons() {
        MElectron e = getBaseElectron();
        if (e == null) {
            return;
        }
        MElectronContainer c = e.container;
        // This frees as much as resetBaseElectronContainer took: the whole container for two
        // electrons, one electron otherwise.
        if (numElectrons > 1) {
            c.setContainerFree();
        } else {
            c.setFree(e);
        }
    }

    /**
     * Sets the end skips so that the arrow keeps off the atoms: larger at a sink atom that shows
     * lone pairs or radicals, none at an electron.
     */
    public void setSkipsToEndPoints() {
        MolAtom sink = getSinkAtom();
        // Drawn lone pairs or radicals at the sink, shown by their temporary coordinates, need
        // more room before the head.
        boolean dots = sink != null && (sink.getTemporaryObject("lonePairCoords") != null
                || sink.getTemporaryObject("radicalCoords") != null);
        // Only the two ends get skips; a flow with fewer points sets only those it has.
        for (int i = 0; i < 2 && i < points.length; i++) {
            MPoint p = points[i];
            // Only the sink, end 1, gets the larger skips; the source always keeps SKIP.
            double atomSkip = i == 1 && dots ? SINK_ATOM_SKIP : SKIP;
            double pairSkip = i == 1 && dots ? SINK_PAIR_SKIP : SKIP;
            if (p instanceof MAtomSetPoint) {
                // A single atom gets the atom skip, and a bond or pair the pair skip: with dots
                // that is 0.85 against 0.9.
                setSkip(i, ((MAtomSetPoint) p).getAtoms().length == 1 ? atomSkip : pairSkip);
            } else if (p instanceof MEFlowBasePoint) {
                // A base point counts as an atom at the source and as a pair at the sink.
                setSkip(i, i == 0 ? atomSkip : pairSkip);
            } else {
                // Electrons and any other points get no skip, so the arrow reaches the dot itself.
                setSkip(i, 0);
            }
        }
    }
}
