package beldetia.marvin.modelling.edit;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Rotation of the atoms of a graph about an axis.
 */
public class Rotate {

    /**
     * Rotates the atoms of {@code g} by {@code phi} radians (right-hand rule) about the axis from
     * {@code origin} through {@code axisPoint}.
     */
    public static void rotate(MoleculeGraph g, DPoint3 origin, DPoint3 axisPoint, double phi) {
        CTransform3D t = new CTransform3D();
        // The axis direction matters: swapping origin and axisPoint turns the atoms the other way.
        t.setRotation(axisPoint.x - origin.x, axisPoint.y - origin.y, axisPoint.z - origin.z, phi);
        // Rotating about origin makes the axis pass through it rather than through the coordinate
        // origin.
        t.setRotationCenter(origin);
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            DPoint3 p = a.getLocation();
            t.transform(p);
            // Written back with setLocation, so the atom gets the transformed point even if
            // getLocation handed out a separate object.
            a.setLocation(p);
        }
    }
}
