package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.prop.MDocumentProp;
import beldetia.struc.util.MDocumentCloneable;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A document: the main molecule graph, wrapped in an {@link MChemicalStruct} (or a
 * {@link MMoleculeMovie} of several molecules) as object 0, followed by the other objects
 * (arrows, text boxes, polylines, further structures). It also holds the colours, fonts and
 * bond thicknesses of the atom and bond sets, checker marks, properties, GUI properties and the
 * page settings, and the editing state (focus, dragged and highlighted objects).
 * <p>
 * The main graph is linked to the document, so that {@link MoleculeGraph#getDocument()}
 * returns it.
 */
public class MDocument implements Serializable {

    private static final long serialVersionUID = 4753041716532104288L;

    /**
     * The main object, when set through setMainObject, is at index 0; other objects follow in
     * drawing order.
     */
    private List<MObject> objects = new ArrayList<>();
    private MObject mainObject;

    /**
     * The set arrays grow on demand. A set beyond an array's length reads as the default, so an
     * empty array means all defaults.
     */
    private int[] atomSetRGB = new int[0];
    private int[] atomSetColorMode = new int[0];
    private MFont[] atomSetFont = new MFont[0];
    private int[] bondSetRGB = new int[0];
    private int[] bondSetColorMode = new int[0];
    private double[] bondSetThickness = new double[0];
    private int[] extraLabelSetRGB = new int[0];

    private List<CheckerMark> checkerMarks = new ArrayList<>();
    private MPropertyContainer properties;
    private MPropertyContainer guiProperties;
    private PageSettings pageSettings = new PageSettings();
    /**
     * -1 means the position in the source file is not set.
     */
    private long startPosition = -1;
    private long endPosition = -1;

    /**
     * The editing state is transient: it is not serialized and is null after deserialization.
     */
    private transient MObject focus;
    private transient MObject draggedObject;
    private transient MObject objectContainingSelection;
    private transient Set<MObject> highlighted;
    private transient Map<String, Object> temporaryObjects;

    /**
     * Creates a document with g as its main graph.
     */
    public MDocument(MoleculeGraph g) {
        setMainObject(new MChemicalStruct(g));
        // Links the graph to the document, so getDocument of the main graph returns this document.
        g.setDocument(this);
    }

    /**
     * Creates a document holding a molecule movie of the given molecules (frames).
     */
    public MDocument(Molecule[] mols) {
        setMainObject(new MMoleculeMovie(mols));
        for (Molecule m : mols) {
            // Every frame is linked to the document, not only the current one.
            m.setDocument(this);
        }
    }

    /**
     * Creates an empty document without main object, for subclasses.
     */
    protected MDocument() {
    }

    /**
     * Sets the main object (object 0).
     */
    protected final void setMainObject(MObject o) {
        // The old main object is removed before the new one is inserted at 0, so the list never
        // holds two main objects.
        if (mainObject != null) {
            objects.remove(mainObject);
        }
        mainObject = o;
        objects.add(0, o);
    }

    // ---------------------------------------------------------------- main structure

    /**
     * Returns the main graph: the structure of the main object, or the current frame of a
     * movie.
     */
    public MoleculeGraph getMainMoleculeGraph() {
        // For a movie, the main graph changes as the current frame changes.
        if (mainObject instanceof MMoleculeMovie) {
            return ((MMoleculeMovie) mainObject).getCurrentMolecule();
        }
        // Requires a main object: a document made by the protected constructor needs setMainObject
        // first.
        return ((MChemicalStruct) mainObject).getMoleculeGraph();
    }

    /**
     * Replaces the main graph. The old main graph is unlinked from the document and the new one
     * is linked to it.
     */
    public void setMainMoleculeGraph(MoleculeGraph g) {
        if (mainObject instanceof MChemicalStruct) {
            MoleculeGraph old = ((MChemicalStruct) mainObject).getMoleculeGraph();
            // The old graph is unlinked only if it still points here, so a graph already moved to
            // another document keeps that link.
            if (old != g && old != null && old.getDocument() == this) {
                old.setDocument(null);
            }
            ((MChemicalStruct) mainObject).setMoleculeGraph(g);
        } else {
            // A movie (or other non-structure) main object is replaced by a new structure object
            // holding g.
            setMainObject(new MChemicalStruct(g));
        }
        g.setDocument(this);
    }

    /**
     * Returns the main molecule: the main graph if it is a Molecule, otherwise the first
     * Molecule among the structures; null if there is none.
     */
    public Molecule getPrimaryMolecule() {
        MoleculeGraph g = getMainMoleculeGraph();
        if (g instanceof Molecule) {
            return (Molecule) g;
        }
        Molecule[] mols = getAllMolecules();
        return mols.length > 0 ? mols[0] : null;
    }

    /**
     * Returns the molecule movie of the document, or null if it has none.
     */
    public MMoleculeMovie getMoleculeMovie() {
        for (MObject o : objects) {
            if (o instanceof MMoleculeMovie) {
                return (MMoleculeMovie) o;
            }
        }
        return null;
    }

    /**
     * Returns the molecules of all structures and movies of the document, the main one first.
     */
    public Molecule[] getAllMolecules() {
        List<Molecule> list = new ArrayList<>();
        for (MObject o : objects) {
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                if (g instanceof Molecule) {
                    list.add((Molecule) g);
                }
            } else if (o instanceof MMoleculeMovie) {
                list.addAll(Arrays.asList(((MMoleculeMovie) o).getMolecules()));
            }
        }
        return list.toArray(new Molecule[0]);
    }

    /**
     * Returns the molecules of the document that have atoms.
     */
    public List<Molecule> getAllNonEmptyMolecules() {
        List<Molecule> list = new ArrayList<>();
        for (Molecule m : getAllMolecules()) {
            if (!m.isEmpty()) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * Returns a clone of the main molecule together with a clone of the document around it.
     */
    public Molecule cloneMainMolecule() {
        // The whole document is cloned, so objects bound to the molecule come along with it.
        return cloneDocument().getPrimaryMolecule();
    }

    /**
     * Replaces the main molecule with its simplified form (see
     * {@link Molecule#getSimplifiedMolecule()}), for example an R-group molecule without
     * R-groups with a plain molecule.
     */
    public void simplifyMolecule() {
        MoleculeGraph g = getMainMoleculeGraph();
        if (g instanceof Molecule && mainObject instanceof MChemicalStruct) {
            Molecule s = ((Molecule) g).getSimplifiedMolecule();
            // The same instance back means nothing was simplified, and the main graph is left
            // untouched.
            if (s != g) {
                setMainMoleculeGraph(s);
            }
        }
    }

    /**
     * Returns the input format of the main molecule, or null.
     */
    public String getInputFormat() {
        MoleculeGraph g = getMainMoleculeGraph();
        return g instanceof Molecule ? ((Molecule) g).getInputFormat() : null;
    }

    /**
     * Returns the centre of the rectangle that holds all objects of the document.
     */
    public DPoint3 calcCenter() {
        return calcCenter(null);
    }

    /**
     * Returns the centre of the rectangle that holds all objects of the document transformed by t
     * (null for none); the origin if the document is empty.
     */
    public DPoint3 calcCenter(CTransform3D t) {
        // The bounds are minX, minY, maxX, maxY, starting inverted so that the first object sets
        // them.
        double[] r = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (MObject o : getAllObjects()) {
            o.updateBoundingRect(r, t);
        }
        // Still inverted means no object widened the rectangle, and the origin is returned.
        if (r[0] > r[2]) {
            return new DPoint3(0, 0, 0);
        }
        // z is always 0: only the xy rectangle is measured.
        return new DPoint3((r[0] + r[2]) / 2, (r[1] + r[3]) / 2, 0);
    }

    /**
     * Returns whether o belongs to one of the document's molecules (such as a reaction arrow)
     * rather than to the document itself.
     */
    public boolean isExtraObject(MObject o) {
        // An extra object is found only in the object lists of the molecules, never in the
        // document's own list.
        return indexOf(o) < 0 && getAllObjects().contains(o);
    }

    /**
     * Sets the input format of the main molecule.
     */
    public void setInputFormat(String fmt) {
        MoleculeGraph g = getMainMoleculeGraph();
        if (g instanceof Molecule) {
            ((Molecule) g).setInputFormat(fmt);
        }
    }

    /**
     * Removes the atom from the structure of the document that contains it.
     */
    public void removeAtom(MolAtom a) {
        for (MoleculeGraph g : getStructures()) {
            if (g.contains(a)) {
                g.removeAtom(a);
                return;
            }
        }
    }

    /**
     * Removes the electron containers (lone pairs, radicals) of the atom.
     */
    public void removeElectronsOf(MolAtom a) {
        // Walks backwards, so removing an object does not shift the indexes still to be visited.
        for (int i = objects.size() - 1; i >= 0; --i) {
            MObject o = objects.get(i);
            if (o instanceof MElectronContainer && ((MElectronContainer) o).getAtom() == a) {
                removeObject(i);
            }
        }
    }

    /**
     * Brings the lone pair electron containers (two-electron {@link MElectronContainer}s) of the
     * atoms of the main structure in line with the lone pair settings: each atom gets as many as
     * it has lone pairs (calculated if <code>autoCalc</code>, otherwise its electron property),
     * none if the lone pairs are not <code>visible</code>. Containers used by electron flows are
     * kept; new ones are placed in the widest free direction around the atom.
     */
    public static void fixElectronContainers(MDocument doc, boolean autoCalc, boolean visible) {
        // The union graph is walked, and i indexes both its atoms and its lone pair counts.
        MoleculeGraph g = doc.getMainMoleculeGraph().getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            // A negative count from either source is treated as 0.
            int n = !visible ? 0 : Math.max(0, autoCalc ? g.getLonePairCount(i) : a.getElectronProp());
            List<MElectronContainer> pairs = new ArrayList<>();
            List<Double> angles = new ArrayList<>();
            DPoint3 loc = a.getLocation();
            DPoint3 p = new DPoint3();
            for (MObject o : doc.objects) {
                if (o instanceof MElectronContainer && ((MElectronContainer) o).getAtom() == a) {
                    MElectronContainer c = (MElectronContainer) o;
                    c.calcCenter(p, null);
                    // Directions of all the atom's containers, pairs or not, are collected, so new
                    // pairs avoid them.
                    angles.add(Math.atan2(p.y - loc.y, p.x - loc.x));
                    if (c.getPointCount() == 2) {
                        pairs.add(c);
                    }
                }
            }
            // Removes free pairs from the end until at most n remain; pairs used by electron flows
            // stay, even if that leaves more than n.
            for (int k = pairs.size() - 1; k >= 0 && pairs.size() > n; --k) {
                if (pairs.get(k).isContainerFree()) {
                    doc.removeObject(pairs.remove(k));
                }
            }
            // Bond directions are added too, so new pairs are not placed on a bond.
            for (int k = 0; k < a.getBondCount(); ++k) {
                DPoint3 q = a.getBond(k).getOtherAtom(a).getLocation();
                angles.add(Math.atan2(q.y - loc.y, q.x - loc.x));
            }
            // Each new direction joins the list, so the next pair avoids it. For example, one bond
            // at 0 puts the first pair at pi and the second at pi/2.
            for (int k = pairs.size(); k < n; ++k) {
                double angle = widestGapMiddle(angles);
                angles.add(angle);
                doc.addObject(new MElectronContainer(a, 2, angle));
            }
        }
    }

    /**
     * Returns the direction in the middle of the widest gap between the given directions
     * (radians), or pi/2 if there are none.
     */
    private static double widestGapMiddle(List<Double> angles) {
        if (angles.isEmpty()) {
            return Math.PI / 2;
        }
        List<Double> a = new ArrayList<>();
        for (double x : angles) {
            // Brings each direction into [-pi, pi], so that sorting orders them around the circle.
            a.add(Math.IEEEremainder(x, 2 * Math.PI));
        }
        Collections.sort(a);
        double best = -1, mid = 0;
        for (int i = 0; i < a.size(); ++i) {
            double from = a.get(i);
            // The last gap wraps round to the first direction plus 2pi. For one direction x, the
            // gap is 2pi and its middle is x + pi.
            double to = i + 1 < a.size() ? a.get(i + 1) : a.get(0) + 2 * Math.PI;
            // Strict comparison: on equal gaps the first one found wins.
            if (to - from > best) {
                best = to - from;
                mid = (from + to) / 2;
            }
        }
        return mid;
    }

    /**
     * Returns whether the document has no atoms and no objects besides its structures.
     */
    public boolean isEmpty() {
        // Any object other than a structure or movie makes the document non-empty, even if it is
        // itself blank.
        for (MObject o : objects) {
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                if (g != null && !g.isEmpty()) {
                    return false;
                }
            } else if (o instanceof MMoleculeMovie) {
                for (Molecule m : ((MMoleculeMovie) o).getMolecules()) {
                    if (!m.isEmpty()) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        MoleculeGraph g = getMainMoleculeGraph();
        // The main molecule's own objects (such as a reaction arrow) also count.
        return !(g instanceof Molecule) || ((Molecule) g).getObjectCount() == 0;
    }

    /**
     * Returns whether every structure and object of d is a part of this document.
     */
    public boolean contains(MDocument d) {
        List<MoleculeGraph> own = getStructures();
        for (MObject o : d.objects) {
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                boolean found = false;
                for (MoleculeGraph h : own) {
                    // A graph of d counts as contained if it is one of the structures here or a
                    // part of one.
                    found = found || h == g || h.contains(g);
                }
                if (!found) {
                    return false;
                }
            } else if (!contains(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Transforms the structures and the objects of the document.
     */
    public void transform(CTransform3D t) {
        transform(t, 0, null);
    }

    /**
     * Transforms the structures and the objects of the document.
     * @param t the transformation, in molecule coordinates
     * @param opts options passed on to {@link MObject#transform(CTransform3D, int, CTransform3D)}
     * @param viewT the view transform (may be null); the objects are given t in its system
     */
    public void transform(CTransform3D t, int opts, CTransform3D viewT) {
        for (MoleculeGraph g : getStructures()) {
            g.transform(t);
        }
        // The graphs get t in molecule coordinates; the other objects get it expressed in the view
        // system.
        CTransform3D vt = inViewSystem(t, viewT);
        for (MObject o : objects) {
            // Structures and movies are skipped, because their graphs were already transformed
            // above.
            if (!(o instanceof MChemicalStruct) && !(o instanceof MMoleculeMovie)) {
                o.transform(vt, opts, viewT);
            }
        }
    }

    /**
     * Returns viewT t viewT<sup>-1</sup>: the molecule-coordinate transform t expressed in the
     * system of viewT (t itself if viewT is null), as {@link MObject#transform} expects it.
     */
    static CTransform3D inViewSystem(CTransform3D t, CTransform3D viewT) {
        if (viewT == null) {
            return t;
        }
        // The product is viewT·t·viewT⁻¹. With viewT the identity, the result equals t.
        CTransform3D inv = new CTransform3D(viewT);
        inv.invert();
        CTransform3D m = new CTransform3D(viewT);
        m.mul(t);
        m.mul(inv);
        return m;
    }

    /**
     * Returns whether the document holds nothing but its main structure.
     */
    public boolean isSimpleMolecule() {
        for (MObject o : objects) {
            // Compared by identity: any object other than the main one makes the document not
            // simple.
            if (o != mainObject) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- objects

    public int getObjectCount() {
        return objects.size();
    }

    public MObject getObject(int i) {
        return objects.get(i);
    }

    /**
     * Replaces the i-th object.
     */
    public void setObject(MObject o, int i) {
        MObject old = objects.set(i, o);
        // Replacing the main object's slot makes the new object the main one.
        if (old == mainObject) {
            mainObject = o;
        }
        o.addNotify(this);
    }

    /**
     * Appends an object and notifies it ({@link MObject#addNotify(MDocument)}).
     */
    public void addObject(MObject o) {
        objects.add(o);
        o.addNotify(this);
    }

    /**
     * Appends an object without notifying it.
     */
    void appendObject(MObject o) {
        // Package-private, and no addNotify is sent, unlike addObject.
        objects.add(o);
    }

    /**
     * Moves an object of the document to the given position of the drawing order (0 is drawn
     * first, at the back; the last position is the front). The position is clamped to the list.
     */
    public void moveObject(MObject o, int index) {
        int i = indexOf(o);
        if (i < 0) {
            return;
        }
        // The target index applies to the list after removal and is clamped into 0..size.
        objects.remove(i);
        objects.add(Math.max(0, Math.min(index, objects.size())), o);
    }

    /**
     * Moves the main structure to the front: it is drawn after the other objects.
     */
    public void moveMainMoleculeGraphToFront() {
        if (mainObject != null) {
            // After the removal the list is one shorter, so the old last index equals the new size
            // and the object is appended at the end.
            moveObject(mainObject, objects.size() - 1);
        }
    }

    /**
     * Removes an object of the document, or, if it is not a document object, from the
     * molecules of the document (such as a reaction arrow). The main object is never removed.
     */
    public void removeObject(MObject o) {
        int i = indexOf(o);
        if (i >= 0) {
            removeObject(i);
        } else {
            for (MoleculeGraph g : getStructures()) {
                if (g instanceof Molecule) {
                    ((Molecule) g).removeObject(o);
                }
            }
        }
        // Editing state that refers to o is cleared in every case, whether or not it was removed.
        forget(o);
    }

    /**
     * Removes the i-th object, unless it is the main object.
     */
    public void removeObject(int i) {
        // An attempt to remove the main object is ignored.
        if (objects.get(i) != mainObject) {
            forget(objects.remove(i));
        }
    }

    /**
     * Returns whether o is an object of the document or of one of its molecules.
     */
    public boolean contains(MObject o) {
        return indexOf(o) >= 0 || getAllObjects().contains(o);
    }

    /**
     * Returns the objects of the document followed by the objects of each of its molecules
     * (for example the reaction arrow), in a new list.
     */
    public List<MObject> getAllObjects() {
        // Starts with the document's own objects; molecule objects follow, structure by structure.
        List<MObject> list = new ArrayList<>(objects);
        for (MObject o : objects) {
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                if (g instanceof Molecule) {
                    list.addAll(((Molecule) g).getAllObjects());
                }
            }
        }
        return list;
    }

    /**
     * Returns the number of objects that can be selected together with the structures: the
     * objects of the document and of its molecules.
     */
    public int getConnectedObjectCount() {
        // Builds the full object list on each call.
        return getAllObjects().size();
    }

    /**
     * Returns the i-th object that can be selected together with the structures.
     * @see #getConnectedObjectCount()
     */
    public MObject getConnectedObject(int i) {
        // Builds the full list on each call, so a loop over all indexes builds it once per index.
        return getAllObjects().get(i);
    }

    /**
     * Selects or deselects every object of the document and the atoms and objects of its
     * structures.
     */
    public void selectAllObjects(boolean s) {
        for (MObject o : objects) {
            o.setSelected(s);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                // All atoms of the union graph are selected, not only those of the top-level
                // graph.
                for (MolAtom a : g.getGraphUnion().getAtomArray()) {
                    a.setSelected(s);
                }
                if (g instanceof Molecule) {
                    ((Molecule) g).selectAllObjects(s);
                }
            }
        }
    }

    /**
     * Empties the main structure and removes everything else: objects, checker marks, set
     * colours and fonts, properties and the editing state.
     */
    public void clear() {
        // The main object is put back at 0, and its graph is emptied rather than replaced.
        objects.clear();
        if (mainObject != null) {
            objects.add(mainObject);
        }
        if (mainObject instanceof MChemicalStruct) {
            MoleculeGraph g = getMainMoleculeGraph();
            g.removeAll();
            if (g instanceof Molecule) {
                ((Molecule) g).clearObjects();
            }
        }
        atomSetRGB = new int[0];
        atomSetColorMode = new int[0];
        atomSetFont = new MFont[0];
        bondSetRGB = new int[0];
        bondSetColorMode = new int[0];
        bondSetThickness = new double[0];
        extraLabelSetRGB = new int[0];
        checkerMarks.clear();
        // The GUI properties and page settings are kept.
        properties = null;
        focus = null;
        draggedObject = null;
        objectContainingSelection = null;
        highlighted = null;
        temporaryObjects = null;
    }

    /**
     * Returns a deep copy: the structures, objects, sets, properties and page settings are
     * copied (checker marks are not); objects and temporary objects that refer to atoms
     * ({@link MDocumentCloneable}) are moved over to the copied structures.
     */
    public MDocument cloneDocument() {
        MDocument d = newDocument();
        for (MObject o : objects) {
            // Skipped, because the cloned graphs come with their own S-groups and brackets.
            if (isSgroupBracket(o)) {
                continue; // the copied S-groups bring their own
            }
            MObject c;
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                // A new structure object is made around a clone of the graph.
                c = new MChemicalStruct(g.clone());
            } else {
                c = o.clone();
            }
            if (o == mainObject) {
                // setMainObject puts the copy at index 0, keeping the main object first in the
                // copy.
                d.setMainObject(c);
                if (c instanceof MChemicalStruct) {
                    ((MChemicalStruct) c).getMoleculeGraph().setDocument(d);
                }
            } else {
                // Added straight to the list, so copied objects get no addNotify.
                d.objects.add(c);
            }
        }
        d.cloneSets(this);
        d.properties = properties != null ? properties.clone() : null;
        d.guiProperties = guiProperties != null ? guiProperties.clone() : null;
        d.pageSettings = pageSettings.copy();
        d.startPosition = startPosition;
        d.endPosition = endPosition;
        // References are rewired only after every object is copied, so they can be pointed at the
        // copied structures.
        for (MObject o : d.objects) {
            if (o instanceof MDocumentCloneable) {
                ((MDocumentCloneable) o).updateReferences(this, d);
            }
        }
        if (temporaryObjects != null) {
            for (Map.Entry<String, Object> e : temporaryObjects.entrySet()) {
                // Only temporaries that are MDocumentCloneable are carried over; the others are
                // dropped.
                if (e.getValue() instanceof MDocumentCloneable) {
                    MDocumentCloneable c = ((MDocumentCloneable) e.getValue()).clone();
                    c.updateReferences(this, d);
                    d.storeTemporaryObject(e.getKey(), c);
                }
            }
        }
        return d;
    }

    /**
     * Returns a deep copy ({@link #cloneDocument()}) that also has copies of the "no structure"
     * markers of this document.
     */
    @Override
    public MDocument clone() {
        MDocument d = cloneDocument();
        // The markers are made again with the same location and selection and stored in the copy.
        for (NoStructure n : NoStructure.getAllFromDocument(this)) {
            NoStructure c = new NoStructure(n.getLocation());
            c.setSelected(n.isSelected());
            NoStructure.storeInDocument(c, d);
        }
        return d;
    }

    /**
     * Creates the empty document that {@link #cloneDocument()} fills.
     */
    protected MDocument newDocument() {
        // Subclasses override this so that cloneDocument yields a copy of their own type.
        return new MDocument();
    }

    // ---------------------------------------------------------------- editing state

    /**
     * Returns the object that has the keyboard focus (for example an edited text box).
     */
    public MObject getFocus() {
        return focus;
    }

    public void setFocus(MObject o) {
        focus = o;
    }

    /**
     * Returns the object being dragged with the mouse, or null.
     */
    public MObject getDraggedObject() {
        return draggedObject;
    }

    public void setDraggedObject(MObject o) {
        draggedObject = o;
    }

    /**
     * Returns the object holding a text selection, or null.
     */
    public MObject getObjectContainingSelection() {
        return objectContainingSelection;
    }

    public void setObjectContainingSelection(MObject o) {
        objectContainingSelection = o;
    }

    /**
     * Marks the object as highlighted (pointed by the mouse).
     */
    public void highlight(MObject o) {
        if (highlighted == null) {
            // An identity-based set, so objects are told apart even if their equals says
            // otherwise.
            highlighted = Collections.newSetFromMap(new IdentityHashMap<>());
        }
        highlighted.add(o);
    }

    public void unhighlightAll() {
        highlighted = null;
    }

    public boolean isHighlighted(MObject o) {
        return highlighted != null && highlighted.contains(o);
    }

    // ---------------------------------------------------------------- atom and bond sets

    /**
     * Returns the number of atom sets that have a colour, colour mode or font stored.
     */
    public int getAtomSetSize() {
        // The three arrays can have different lengths; the longest one gives the count.
        return Math.max(Math.max(atomSetRGB.length, atomSetColorMode.length), atomSetFont.length);
    }

    /**
     * Returns the colour of the atom set as 0xRRGGBB (with alpha), or -1 if it has none.
     */
    public int getAtomSetRGB(int set) {
        return set < atomSetRGB.length ? atomSetRGB[set] : -1;
    }

    public void setAtomSetRGB(int set, int rgb) {
        // grow pads new slots with -1, meaning no colour. For example, length 2 and set 4 give
        // length 5 with slots 2 to 4 at -1, then slot 4 is set.
        atomSetRGB = grow(atomSetRGB, set, -1);
        atomSetRGB[set] = rgb;
    }

    /**
     * Returns the colouring mode of the atom set: 0 for the default colouring, 1 for colouring
     * with the set colour.
     */
    public int getAtomSetColorMode(int set) {
        return set < atomSetColorMode.length ? atomSetColorMode[set] : 0;
    }

    public void setAtomSetColorMode(int set, int mode) {
        atomSetColorMode = grow(atomSetColorMode, set, 0);
        atomSetColorMode[set] = mode;
    }

    /**
     * Returns the colour of the atom set, or null if it has none.
     */
    public Color getAtomSetColor(int set) {
        int rgb = getAtomSetRGB(set);
        // The top byte is used as alpha, so 0xFF0000 without an alpha byte is fully transparent;
        // -1 is reserved for no colour.
        return rgb != -1 ? new Color(rgb, true) : null;
    }

    /**
     * Returns the font of the atom labels in the set, or null for the default font.
     */
    public MFont getAtomSetFont(int set) {
        return set < atomSetFont.length ? atomSetFont[set] : null;
    }

    public void setAtomSetFont(int set, MFont font) {
        if (set >= atomSetFont.length) {
            // copyOf pads with null, which means the default font.
            atomSetFont = Arrays.copyOf(atomSetFont, set + 1);
        }
        atomSetFont[set] = font;
    }

    /**
     * Returns the number of bond sets that have a colour, colour mode or thickness stored.
     */
    public int getBondSetSize() {
        return Math.max(Math.max(bondSetRGB.length, bondSetColorMode.length),
                bondSetThickness.length);
    }

    /**
     * Returns the colour of the bond set, or -1 if it has none.
     */
    public int getBondSetRGB(int set) {
        return set < bondSetRGB.length ? bondSetRGB[set] : -1;
    }

    public void setBondSetRGB(int set, int rgb) {
        bondSetRGB = grow(bondSetRGB, set, -1);
        bondSetRGB[set] = rgb;
    }

    /**
     * Returns the colour of the bond set, or null if it has none.
     */
    public Color getBondSetColor(int set) {
        int rgb = getBondSetRGB(set);
        return rgb != -1 ? new Color(rgb, true) : null;
    }

    /**
     * Returns the colouring mode of the bond set (0 default, 1 set colour).
     */
    public int getBondSetColorMode(int set) {
        return set < bondSetColorMode.length ? bondSetColorMode[set] : 0;
    }

    public void setBondSetColorMode(int set, int mode) {
        bondSetColorMode = grow(bondSetColorMode, set, 0);
        bondSetColorMode[set] = mode;
    }

    /**
     * Returns the line thickness of the bonds in the set, or 0 for the default thickness.
     */
    public double getBondSetThickness(int set) {
        return set < bondSetThickness.length ? bondSetThickness[set] : 0;
    }

    public void setBondSetThickness(int set, double thickness) {
        if (set >= bondSetThickness.length) {
            // copyOf pads with 0, which means the default thickness.
            bondSetThickness = Arrays.copyOf(bondSetThickness, set + 1);
        }
        bondSetThickness[set] = thickness;
    }

    /**
     * Returns the number of extra label sets that have a colour stored.
     */
    public int getExtraLabelSetSize() {
        return extraLabelSetRGB.length;
    }

    /**
     * Returns the colour of the extra labels (atom properties, map numbers...) of the atom set,
     * or -1 if it has none.
     */
    public int getExtraLabelSetRGBs(int set) {
        return set < extraLabelSetRGB.length ? extraLabelSetRGB[set] : -1;
    }

    public void setExtraLabelSetRGBs(int set, int rgb) {
        extraLabelSetRGB = grow(extraLabelSetRGB, set, -1);
        extraLabelSetRGB[set] = rgb;
    }

    /**
     * Copies every set colour, colour mode, font and thickness of d into this document.
     */
    public void cloneSets(MDocument d) {
        atomSetRGB = d.atomSetRGB.clone();
        atomSetColorMode = d.atomSetColorMode.clone();
        atomSetFont = d.atomSetFont.clone();
        bondSetRGB = d.bondSetRGB.clone();
        bondSetColorMode = d.bondSetColorMode.clone();
        bondSetThickness = d.bondSetThickness.clone();
        extraLabelSetRGB = d.extraLabelSetRGB.clone();
    }

    /**
     * Removes the set colours and colour modes, so the molecules are drawn with the default
     * colours.
     */
    public void removeColorsFromMolecules() {
        atomSetRGB = new int[0];
        atomSetColorMode = new int[0];
        bondSetRGB = new int[0];
        bondSetColorMode = new int[0];
        // Fonts and bond thicknesses are kept.
        extraLabelSetRGB = new int[0];
    }

    /**
     * Returns the same array when index already fits; otherwise a copy of length index + 1, with
     * the new slots set to fill.
     */
    private static int[] grow(int[] a, int index, int fill) {
        if (index < a.length) {
            return a;
        }
        int n = a.length;
        int[] b = Arrays.copyOf(a, index + 1);
        Arrays.fill(b, n, b.length, fill);
        return b;
    }

    // ---------------------------------------------------------------- checker marks

    /**
     * Adds a mark showing a problem found by a structure checker.
     */
    public void addCheckerMark(CheckerMark m) {
        checkerMarks.add(m);
    }

    public void clearCheckerMarks() {
        checkerMarks.clear();
    }

    /**
     * Returns the checker marks in a new array.
     */
    public CheckerMark[] getCheckerMarks() {
        // A copy of the list, but the marks themselves are shared.
        return checkerMarks.toArray(new CheckerMark[0]);
    }

    // ---------------------------------------------------------------- properties

    /**
     * Returns the properties of the document (such as view settings), created on demand.
     */
    public MPropertyContainer properties() {
        // Created on first use; clear() drops it, and the next call makes a new, empty container.
        if (properties == null) {
            properties = new MPropertyContainer();
        }
        return properties;
    }

    /**
     * Returns the GUI settings stored with the document (for MRV export), or null.
     */
    public MPropertyContainer getGUIPropertyContainer() {
        return guiProperties;
    }

    public void setGUIPropertyContainer(MPropertyContainer p) {
        guiProperties = p;
    }

    /**
     * Returns this document as a property value.
     */
    public MProp getMProp() {
        return new MDocumentProp(this);
    }

    public PageSettings getPageSettings() {
        return pageSettings;
    }

    /**
     * Sets the position of the first byte of the document in its source file.
     */
    public void setStartPosition(long pos) {
        startPosition = pos;
    }

    public long getStartPosition() {
        return startPosition;
    }

    /**
     * Sets the position after the last byte of the document in its source file.
     */
    public void setEndPosition(long pos) {
        endPosition = pos;
    }

    public long getEndPosition() {
        return endPosition;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Returns the temporary (not saved, not copied) object stored with the key.
     */
    Object getTemporaryObject(String key) {
        return temporaryObjects != null ? temporaryObjects.get(key) : null;
    }

    void storeTemporaryObject(String key, Object o) {
        if (temporaryObjects == null) {
            temporaryObjects = new HashMap<>();
        }
        temporaryObjects.put(key, o);
    }

    /**
     * Returns the graphs of the structure objects, the main one first.
     */
    List<MoleculeGraph> getStructures() {
        // Graphs that are null are skipped, and every frame of a movie is included.
        List<MoleculeGraph> list = new ArrayList<>();
        for (MObject o : objects) {
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                if (g != null) {
                    list.add(g);
                }
            } else if (o instanceof MMoleculeMovie) {
                list.addAll(Arrays.asList(((MMoleculeMovie) o).getMolecules()));
            }
        }
        return list;
    }

    /**
     * Returns whether o is a bracket of an S-group of one of the structures.
     */
    private boolean isSgroupBracket(MObject o) {
        for (MoleculeGraph g : getStructures()) {
            if (g instanceof Molecule) {
                for (Sgroup sg : ((Molecule) g).allSgroups()) {
                    if (sg.getBrackets().contains(o)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the position of the object among the objects of the document, or -1.
     */
    public int indexOf(MObject o) {
        // Matches by identity, not equals.
        for (int i = 0; i < objects.size(); ++i) {
            if (objects.get(i) == o) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops every editing-state reference to o, so a removed object is not kept as focus, dragged
     * or highlighted.
     */
    private void forget(MObject o) {
        if (focus == o) {
            focus = null;
        }
        if (draggedObject == o) {
            draggedObject = null;
        }
        if (objectContainingSelection == o) {
            objectContainingSelection = null;
        }
        if (highlighted != null) {
            highlighted.remove(o);
        }
    }

    /**
     * A mark of atoms and bonds that a structure checker found problematic, painted with a
     * colour.
     */
    public static class CheckerMark implements Serializable {

        private static final long serialVersionUID = -2709178870016839532L;

        private final MolAtom[] atoms;
        private final MolBond[] bonds;
        private final Color color;

        /**
         * @param atoms the marked atoms (may be null)
         * @param bonds the marked bonds (may be null)
         * @param color the colour of the mark
         */
        public CheckerMark(MolAtom[] atoms, MolBond[] bonds, Color color) {
            // The arrays are kept as given, not copied, and the getters return these same arrays.
            this.atoms = atoms;
            this.bonds = bonds;
            this.color = color;
        }

        public MolAtom[] getAtoms() {
            return atoms;
        }

        public MolBond[] getBonds() {
            return bonds;
        }

        public Color getColor() {
            return color;
        }
    }
}
