package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.struc.MolAtom;

/**
 * The atom tool of one kind of atom: an element, a generic atom (any, hetero), an alias group
 * (M, X, G ...) or a query property that the placed atom carries (attached hydrogens,
 * connections, ring counts, valence, aromaticity; the value 257 stands for "one more", 255 for
 * "one less"). The action shows itself selected while the panel's atom tool has an atom alike.
 */
@SuppressWarnings("serial")
public class AtomModeAction extends AbstractSketchModeAction {

    /**
     * The pattern atom; the tool gets a copy of it, never this instance.
     */
    private final MolAtom atom;

    /** The tool of an element or special atom (atomic number). */
    public AtomModeAction(int atno) {
        this(new MolAtom(atno));
    }

    private AtomModeAction(MolAtom atom) {
        this.atom = atom;
    }

    /** The tool of an atom standing for a group named by an alias (e.g. "M" for metal). */
    public static AtomModeAction withAlias(String alias) {
        MolAtom a = new MolAtom(0);
        a.setAliasstr(alias);
        return new AtomModeAction(a);
    }

    /** The tool of a query atom whose aromaticity is set (1 aromatic, 2 aliphatic). */
    public static AtomModeAction withAromaticy(int aromatic) {
        MolAtom a = new MolAtom(0);
        a.setQueryAromaticity(aromatic);
        return new AtomModeAction(a);
    }

    /** The tool of a query atom with a valence property. */
    public static AtomModeAction withValanceProp(int value) {
        MolAtom a = new MolAtom(0);
        a.setValenceProp(value);
        return new AtomModeAction(a);
    }

    /** The tool of a query atom with a query property (e.g. "H" attached hydrogens). */
    public static AtomModeAction withQProperty(String name, int value) {
        MolAtom a = new MolAtom(0);
        a.setQProp(name, value);
        return new AtomModeAction(a);
    }

    @Override
    protected EditorTool createSketchMode() {
        // Each tool gets its own clone, so atoms the tool places or changes never alter the
        // pattern that isModeSelected compares against.
        return new AtomSM(getEditor(), getPanel(), atom.clone());
    }

    @Override
    protected boolean isModeSelected() {
        // Matches by atom, not by tool identity, so an atom tool made elsewhere with a like atom
        // also shows this action selected.
        EditorTool t = getPanel().getTool();
        return t instanceof AtomSM && Utils.equals(((AtomSM) t).getAtom(), atom);
    }
}
