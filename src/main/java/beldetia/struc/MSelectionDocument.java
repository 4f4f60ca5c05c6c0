package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;

/**
 * The selection of an editor, as a document: its main graph is a {@link SelectionMolecule}
 * holding the selected atoms and bonds (owned by the edited document), its other objects are
 * the selected objects of the edited document. Objects added to a selection are not notified
 * and are not owned by it.
 */
public class MSelectionDocument extends MDocument {

    private static final long serialVersionUID = -1994282108458493839L;

    public MSelectionDocument(SelectionMolecule sel) {
        setMainObject(new MChemicalStruct(sel));
    }

    /**
     * Returns the selection graph.
     */
    @Override
    public SelectionMolecule getMainMoleculeGraph() {
        // The cast holds as long as the main object wraps a SelectionMolecule, as the constructor
        // sets up.
        return (SelectionMolecule) super.getMainMoleculeGraph();
    }

    /**
     * Adds an object to the selection, unless it is already there.
     */
    @Override
    public void addObject(MObject o) {
        // Duplicates are skipped so transform() does not move an object twice.
        if (!contains(o)) {
            appendObject(o);
        }
    }

    /**
     * Removes the atom and its bonds from the selected structures.
     */
    public void removeAtomFromGraphs(MolAtom a) {
        for (MoleculeGraph g : getStructures()) {
            g.removeAtom(a);
        }
    }

    /**
     * Moves the selected atoms and objects. An object that is a point of another selected
     * object is moved only once, with its parent.
     * @see MDocument#transform(CTransform3D, int, CTransform3D)
     */
    @Override
    public void transform(CTransform3D t, int opts, CTransform3D viewT) {
        // Selected atoms move by t directly; the other objects get t expressed in the view system.
        getMainMoleculeGraph().transform(t);
        CTransform3D vt = inViewSystem(t, viewT);
        for (int i = 0; i < getObjectCount(); ++i) {
            MObject o = getObject(i);
            // Structures are skipped because their selected atoms were already moved through the
            // selection graph above.
            if (o instanceof MChemicalStruct || !o.isTransformable()) {
                continue;
            }
            boolean child = false;
            // An object that is a child of any other selected object is left to its parent. This
            // check is quadratic in the object count.
            for (int j = 0; j < getObjectCount() && !child; ++j) {
                child = j != i && o.isChildOf(getObject(j));
            }
            if (!child) {
                o.transform(vt, opts, viewT);
            }
        }
    }

    @Override
    protected MDocument newDocument() {
        return new MSelectionDocument(new SelectionMolecule());
    }
}
