package beldetia.marvin.space.drawing;

import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.struc.MoleculeIterators;

import java.util.HashMap;

/**
 * The balls of a molecule's atoms: one atom shape per visible atom (hidden atoms and, when switched off,
 * hydrogens and lone pairs are left out), placed at the atom and coloured by the settings' colour
 * scheme. Atoms are selected one by one by their index.
 */
public class Atoms implements IDrawable {

    /**
     * Entries of atomDrawTypes: HIDDEN leaves the atom out, while FADED, like any other negative
     * value, falls back to the molecule's draw type.
     */
    static final int HIDDEN = -1;
    static final int FADED = -2;
    /**
     * Atom type that marks a lone pair. Such atoms are left out unless the settings draw lone
     * pairs.
     */
    static final int LONE_PAIR_TYPE = 130;

    private final DrawableCollection _drawable;

    /**
     * @param drawType the molecule's draw type (4: the small joint spheres of the stick style)
     * @param atomDrawTypes per atom index: its own draw type, or {@link #HIDDEN}/{@link #FADED}
     */
    public Atoms(int drawType, int[] atomDrawTypes, MoleculeIterators.MoleculeInterface mol) throws Exception {
        ISettingsProvider sp = DrawableFactory.GetSettingsProvider();
        HashMap<Integer, IDrawable> atoms = new HashMap<>();
        MoleculeIterators.AtomIteratorInterface ai = mol.getAtomIterator(sp.GetDrawHydrogens());
        for (ai.reset(); ai.hasNext(); ai.next()) {
            int idx = ai.current();
            // Atoms past the end of atomDrawTypes take the molecule's draw type.
            int own = idx < atomDrawTypes.length ? atomDrawTypes[idx] : drawType;
            if (own == HIDDEN || (!sp.GetDrawLonePairs() && ai.getAtomType() == LONE_PAIR_TYPE)) {
                continue;
            }
            Transform t = new Transform(DrawableFactory.Get().CreateAtom(own >= 0 ? own : drawType));
            t.getTransform().setPos((float) ai.getX(), (float) ai.getY(), (float) ai.getZ());
            // The cast requires mol to be a MoleculeVisualizer.
            t.setColor(sp.getColor(ai, (MacroMoleculeComponent.MoleculeVisualizer) mol));
            // Keyed by atom index, so select(int, boolean) reaches the atom's ball.
            atoms.put(idx, t);
        }
        _drawable = new DrawableCollection(atoms);
        init();
    }

    @Override
    public final void init() {
        _drawable.init();
    }

    @Override
    public void draw() {
        _drawable.draw();
    }

    /** Selects or deselects the atom of the index. */
    public void select(int atom, boolean select) {
        _drawable.select(atom, select);
    }

    @Override
    public void select(boolean select) {
        _drawable.select(select);
    }

    @Override
    public void cleanup() {
        _drawable.cleanup();
    }

    /** Colours are given per atom when the balls are made. */
    @Override
    public void setColor(float[] color) {
        _drawable.setColor(color);
    }

    @Override
    public DrawType getDrawType() {
        return _drawable.getDrawType();
    }

    @Override
    public int getVertexCount() {
        return _drawable.getVertexCount();
    }
}
