package beldetia.struc;

/**
 * A selection: a graph of atoms and bonds owned by another graph. Adding to or removing from the
 * selection never changes the atoms' parents or their bond lists.
 */
public class SelectionMolecule extends MoleculeGraph {

    private static final long serialVersionUID = -6157263412838196707L;

    /** Creates an empty selection. */
    public SelectionMolecule() {
        super(null, 16, 16);
    }

    /** A selection does not own its atoms. */
    @Override
    protected boolean isRealAtomParent() {
        return false;
    }

    /** Changes of a selection do not concern the graph owning the atoms. */
    @Override
    void changed() {
        ++grinvCC;
    }

    @Override
    public MoleculeGraph newInstance() {
        SelectionMolecule s = new SelectionMolecule();
        makeItSimilar(s);
        return s;
    }

    /**
     * Returns the document of the selected structure: that of the owner graph or of the first
     * atom's parent.
     */
    @Override
    public MDocument getDocument() {
        if (parentGraph != null) {
            return parentGraph.getDocument();
        }
        if (getAtomCount() > 0) {
            MoleculeGraph p = getAtom(0).parentGraph;
            if (p != null && p != this) {
                return p.getDocument();
            }
        }
        return null;
    }

    /**
     * Returns a selection of clones of the selected atoms and bonds; the clones belong to a new
     * molecule, so that their bonds are registered in them.
     */
    @Override
    public SelectionMolecule clone() {
        Molecule owner = new Molecule();
        makeItSimilar(owner);
        cloneAtomsAndBonds(null, owner);
        SelectionMolecule s = new SelectionMolecule();
        makeItSimilar(s);
        owner.fillSelectionMolecule(s);
        s.parentGraph = owner;
        s.cloneSource = owner.cloneSource;
        return s;
    }

    /** Copies clones of the selected atoms and the selected bonds between them into m. */
    public void clonecopy(Molecule m) {
        m.removeAll();
        cloneAtomsAndBonds(null, m);
    }
}
