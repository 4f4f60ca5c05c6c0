package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashMap;

/**
 * The rings drawn inside aromatic rings: for each smallest ring whose bonds are all aromatic, a torus in
 * the ring's plane around its center, a little smaller than the ring.
 */
public class AromaticRings implements IDrawable {

    /**
     * Holds one placed torus per aromatic ring, keyed 1, 2, 3... in SSSR order. Every IDrawable
     * call is passed on to it.
     */
    private final DrawableCollection _drawable;

    /** @param drawType the molecule's draw type (the rings look the same in every draw type) */
    public AromaticRings(int drawType, Molecule mol, float[] color) throws Exception {
        ISettingsProvider sp = DrawableFactory.GetSettingsProvider();
        HashMap<Integer, IDrawable> rings = new HashMap<>();
        int key = 0;
        for (int[] ring : mol.getSSSR()) {
            // Rings with a missing or non-aromatic bond are skipped, so a molecule without
            // aromatic rings gives an empty collection.
            if (!aromatic(mol, ring)) {
                continue;
            }
            float[] c = new float[3];
            for (int a : ring) {
                MolAtom at = mol.getAtom(a);
                c[0] += at.getX() / ring.length;
                c[1] += at.getY() / ring.length;
                c[2] += at.getZ() / ring.length;
            }
            // r is the mean distance of the atoms from the centre. n sums the cross products of
            // consecutive atom vectors. For a planar ring that is the plane normal, and for a
            // puckered ring an average. Its sign follows the ring order, which the symmetric torus
            // ignores.
            double r = 0;
            float[] n = {0, 0, 0};
            for (int i = 0; i < ring.length; i++) {
                float[] p = pos(mol.getAtom(ring[i]));
                float[] q = pos(mol.getAtom(ring[(i + 1) % ring.length]));
                r += VectorUtil.Distance(p, c) / ring.length;
                float[] x = VectorUtil.Cross(VectorUtil.VSub(p, c), VectorUtil.VSub(q, c));
                n[0] += x[0];
                n[1] += x[1];
                n[2] += x[2];
            }
            // Shrunk by the inset but never below 0.1. Benzene atoms 1.4 from the centre with an
            // inset of 0.5 give 0.9.
            float radius = (float) Math.max(0.1, r - sp.GetARingInset());
            // a tube as thick as a bond around a circle inside the ring
            Transform t = new Transform(DrawableFactory.Get().CreateTorus(radius, sp.GetARingR1(), 20, 10));
            float[] z = {0, 0, 1};
            VectorUtil.Normalize(n);
            // Turning by -angle about n x z carries the torus axis z onto n. When n is parallel to
            // z that cross product is zero, so x is used instead: an angle of 0 leaves the torus
            // as it is, and 180 flips it.
            float angle = VectorUtil.RadToDeg(VectorUtil.DotRad(n, z));
            float[] axis = VectorUtil.Cross(n, z);
            if (Float.isNaN(axis[0]) || VectorUtil.Distance(new float[] {0, 0, 0}, axis) == 0) {
                axis = new float[] {1, 0, 0};
            } else {
                VectorUtil.Normalize(axis);
            }
            t.getTransform().setPos(c[0], c[1], c[2]);
            t.getTransform().setRot(axis[0], axis[1], axis[2], -angle);
            t.setColor(color);
            rings.put(++key, t);
        }
        _drawable = new DrawableCollection(rings);
        _drawable.init();
    }

    private static float[] pos(MolAtom a) {
        return new float[] {(float) a.getX(), (float) a.getY(), (float) a.getZ()};
    }

    /** True when every bond of the ring is aromatic. */
    private static boolean aromatic(Molecule mol, int[] ring) {
        for (int i = 0; i < ring.length; i++) {
            MolBond b = mol.getAtom(ring[i]).getBondTo(mol.getAtom(ring[(i + 1) % ring.length]));
            if (b == null || b.getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void init() {
        _drawable.init();
    }

    @Override
    public void draw() {
        _drawable.draw();
    }

    @Override
    public void select(boolean select) {
        _drawable.select(select);
    }

    @Override
    public void cleanup() {
        _drawable.cleanup();
    }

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
