package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

/**
 * Ellipse inscribed in the rectangle of its four corner points.
 */
public class MEllipse extends MRectangle {
    private static final long serialVersionUID = 1L;

    private static final int OUTLINE_POINTS = 48;

    @Override
    public MEllipse clone() {
        return (MEllipse) super.clone();
    }

    /**
     * Returns points of the ellipse: center + a cos(phi) + b sin(phi), where a and b are the
     * half edges of the rectangle.
     */
    @Override
    DPoint3[] getOutline(CTransform3D t) {
        DPoint3 p0 = getPoint(0).getLocation();
        DPoint3 p1 = getPoint(1).getLocation();
        DPoint3 p2 = getPoint(2).getLocation();
        DPoint3 p3 = getPoint(3).getLocation();
        // The center is the midpoint of the diagonal p0–p2, and a and b are halves of the edges
        // p0→p1 and p0→p3, so the rectangle need not be axis-aligned.
        DPoint3 c = new DPoint3((p0.x + p2.x) / 2, (p0.y + p2.y) / 2, (p0.z + p2.z) / 2);
        DPoint3 a = new DPoint3((p1.x - p0.x) / 2, (p1.y - p0.y) / 2, (p1.z - p0.z) / 2);
        DPoint3 b = new DPoint3((p3.x - p0.x) / 2, (p3.y - p0.y) / 2, (p3.z - p0.z) / 2);
        // There is one point more than OUTLINE_POINTS: the last, at phi = 2π, repeats the first
        // and closes the outline.
        DPoint3[] r = new DPoint3[OUTLINE_POINTS + 1];
        for (int i = 0; i <= OUTLINE_POINTS; i++) {
            // Example: with 48 points, i = 12 gives phi = π/2, the point c + b in the middle of an
            // edge.
            double phi = 2 * Math.PI * i / OUTLINE_POINTS;
            double cs = Math.cos(phi), sn = Math.sin(phi);
            r[i] = new DPoint3(c.x + a.x * cs + b.x * sn, c.y + a.y * cs + b.y * sn, c.z + a.z * cs + b.z * sn);
            if (t != null) {
                t.transform(r[i]);
            }
        }
        return r;
    }
}
