package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * The document object holding a molecule graph (molecule, reaction or R-group query).
 */
public class MChemicalStruct extends MObject {
    private static final long serialVersionUID = 1L;

    private MoleculeGraph molecule;

    public MChemicalStruct(MoleculeGraph molecule) {
        this.molecule = molecule;
    }

    public MoleculeGraph getMoleculeGraph() {
        return molecule;
    }

    public void setMoleculeGraph(MoleculeGraph g) {
        molecule = g;
    }

    /**
     * The points of a structure are its atoms.
     */
    @Override
    public int getPointCount() {
        // The count of points is the atom count, so a structure without atoms has no points.
        return molecule.getAtomCount();
    }

    /**
     * Returns a point bound to atom <code>i</code>.
     */
    @Override
    public MPoint getPoint(int i) {
        // A new point is made on each call, so two calls for the same atom return different
        // objects.
        return new MAtomSetPoint(new MolAtom[] {molecule.getAtom(i)});
    }

    @Override
    public boolean containsAtom(MolAtom a) {
        // An atom of another molecule gives index -1 and is not contained.
        return molecule.indexOf(a) >= 0;
    }

    /**
     * Moves the atoms of the molecule; if <code>lt</code> is not null, <code>t</code> is given in
     * its coordinate system.
     */
    @Override
    public void transform(CTransform3D t, int opts, CTransform3D lt) {
        molecule.transform(inSystem(t, lt));
    }

    /**
     * Returns lt<sup>-1</sup> t lt, the transform <code>t</code> given in the system of
     * <code>lt</code>, or <code>t</code> if <code>lt</code> is null.
     */
    static CTransform3D inSystem(CTransform3D t, CTransform3D lt) {
        if (lt == null) {
            return t;
        }
        // lt is copied before it is inverted so that the caller's transform is left unchanged.
        CTransform3D m = new CTransform3D(lt);
        m.invert();
        m.mul(t);
        m.mul(lt);
        return m;
    }

    /**
     * Puts the geometric center of the atoms, transformed with <code>t</code> if not null, into
     * <code>p</code>.
     */
    @Override
    public void calcCenter(DPoint3 p, CTransform3D t) {
        DPoint3 c = molecule.calcCenter();
        if (t != null) {
            t.transform(c);
        }
        p.set(c);
    }

    @Override
    public void updateBoundingRect(double[] r, CTransform3D t) {
        // r holds min x, min y, max x and max y and is only ever widened, so the caller's starting
        // values decide the result; z is ignored.
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            // The location is copied so that transforming it does not move the atom.
            DPoint3 p = new DPoint3(molecule.getAtom(i).getLocation());
            if (t != null) {
                t.transform(p);
            }
            r[0] = Math.min(r[0], p.x);
            r[1] = Math.min(r[1], p.y);
            r[2] = Math.max(r[2], p.x);
            r[3] = Math.max(r[3], p.y);
        }
    }

    /**
     * Returns the distance of the screen point from the nearest atom.
     */
    @Override
    public double distanceFrom(double x, double y, CTransform3D t) {
        // Without atoms the distance stays Double.MAX_VALUE, so an empty structure is never the
        // nearest object.
        double d = Double.MAX_VALUE;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            DPoint3 p = new DPoint3(molecule.getAtom(i).getLocation());
            if (t != null) {
                t.transform(p);
            }
            // Only x and y count, giving a distance on screen.
            d = Math.min(d, Math.hypot(p.x - x, p.y - y));
        }
        return d;
    }
}
