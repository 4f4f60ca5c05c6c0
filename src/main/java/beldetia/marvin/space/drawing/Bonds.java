/*
 * Builds the drawables for a molecule's bonds once, in the constructor. It walks every bond and
 * drops those touching hidden atoms, hydrogens when they are off, or lone pairs when they are off.
 * For each remaining bond it asks DrawableFactory for one drawable, or for two meeting at the
 * midpoint when the settings provider says the bond needs two colors. Static drawables go into a
 * DrawableCollection that the IDrawable methods delegate to; drawables of other draw types go into
 * the caller's shared dynamic map.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.struc.MoleculeIterators;

import java.util.Arrays;
import java.util.HashMap;

public class Bonds implements IDrawable {

    protected static final int HIDDEN = -1;
    protected static final int FADED = -2;
    protected static final int LONE_PAIR_TYPE = 130;
    protected IDrawable _drawable;
    /**
     * Map supplied by the caller; bonds whose draw type isn't STATIC are added to it instead of
     * the local collection.
     */
    protected HashMap<Integer, IDrawable> _dynamicDrawables;

    public Bonds(HashMap<Integer, IDrawable> dynamicDrawables, int drawType, int[] atomDrawTypes, MoleculeIterators.MoleculeInterface p) throws Exception {
        _dynamicDrawables = dynamicDrawables;
        ISettingsProvider sp = DrawableFactory.GetSettingsProvider();

        boolean drawHydrogen = sp.GetDrawHydrogens();
        MoleculeIterators.BondIteratorInterface bi = p.getBondIterator(drawHydrogen);
        MoleculeIterators.AtomIteratorInterface ai = p.getAtomIterator(true);
        p.getBondIterator(true);

        boolean[] lonelyAtoms = new boolean[ai.getMaxIndex()];
        Arrays.fill(lonelyAtoms, true);
        HashMap<Integer, IDrawable> bonds;


        if (bi.getCount() > 0) {
            // Leaves room for two entries per bond, because a split bond makes two drawables; 50
            // bonds give an initial capacity of 100.
            bonds = new HashMap<Integer, IDrawable>(bi.getCount() << 1);
        } else {
            bonds = new HashMap<Integer, IDrawable>();
        }
        // Running key for both maps, starting at 1, so the drawables added in this walk never
        // share a key.
        int i = 0;
        for (bi.reset(); bi.hasNext(); bi.next()) {
            if (atomDrawTypes[bi.getAtomIndex(1)] != HIDDEN && atomDrawTypes[bi.getAtomIndex(2)] != HIDDEN) {
                if (!drawHydrogen && (bi.getAtomType(1) == 1 || bi.getAtomType(2) == 1)) {
                    continue;
                }
                if (!sp.GetDrawLonePairs() && (bi.getAtomType(1) == LONE_PAIR_TYPE || bi.getAtomType(2) == LONE_PAIR_TYPE)) {
                    continue;
                }
                float[] pos1 = new float[]{bi.getX(1), bi.getY(1), bi.getZ(1)};
                float[] color = DrawableFactory.GetSettingsProvider().getColor(1);
                // One drawable from end to end when the colors match or smooth coloring blends
                // them, shaded from getColor(1) to getColor(2).
                if (sp.drawBondOnePiece(bi) || (sp.SmoothStickColoring())) {
                    float[] secondaryColor = DrawableFactory.GetSettingsProvider().getColor(2);
                    float[] pos2 = new float[]{bi.getX(2), bi.getY(2), bi.getZ(2)};
                    IDrawable bond = DrawableFactory.Get().CreateBond(drawType, bi.getBondType(), pos1, pos2, color, secondaryColor);
                    if (bond.getDrawType() == DrawType.STATIC) {
                        bonds.put(++i, bond);
                    } else {
                        _dynamicDrawables.put(++i, bond);
                    }
                } else {
                    // split the bond at its midpoint, each half in the color of its own atom
                    float[] end = new float[]{bi.getX(2), bi.getY(2), bi.getZ(2)};
                    // Midpoint of the bond; ends (0,0,0) and (2,4,6) give (1,2,3).
                    float[] pos2 = new float[]{(end[0] + pos1[0]) / 2, (end[1] + pos1[1]) / 2, (end[2] + pos1[2]) / 2};
                    IDrawable bond = DrawableFactory.Get().CreateBond(drawType, bi.getBondType(), pos1, pos2, color, color);
                    if (bond.getDrawType() == DrawType.STATIC) {
                        bonds.put(++i, bond);
                    } else {
                        _dynamicDrawables.put(++i, bond);
                    }
                    color = DrawableFactory.GetSettingsProvider().getColor(2);
                    bond = DrawableFactory.Get().CreateBond(drawType, bi.getBondType(), pos2, end, color, color);
                    if (bond.getDrawType() == DrawType.STATIC) {
                        bonds.put(++i, bond);
                    } else {
                        _dynamicDrawables.put(++i, bond);
                    }
                }


            }
        }
        // Only the static drawables are wrapped, and init prepares them before the object is used.
        _drawable = new DrawableCollection(bonds);
        init();
    }

    @Override
    public void cleanup() {
        _drawable.cleanup();
    }

    public void select(boolean va) {
        _drawable.select(va);
    }

    public void setColor(float[] fs) {
    }

    /**
     * Final because the constructor calls it, so a subclass can't override it and run before its
     * own fields are set.
     */
    public final void init() {
        _drawable.init();
    }

    /**
     * Draws, counts and reports only the static collection; drawables placed in the dynamic map
     * aren't reached from here.
     */
    public void draw() {
        _drawable.draw();
    }

    public DrawType getDrawType() {
        return _drawable.getDrawType();
    }

    public int getVertexCount() {
        return _drawable.getVertexCount();
    }
}
