package beldetia.marvin.space;

import javax.media.opengl.GL2;

/**
 * The axes of the scene's coordinate system: 20 Å from the origin along x (red), y (green) and z
 * (blue), with a tick every 5 Å. It does not move the scene's origin and cannot be picked.
 */
public class CoordinateComponent extends GraphicComponent {
    private static final float LENGTH = 20f;
    private static final float TICK = 0.4f;

    public CoordinateComponent() {
        modifiesOrigin = false;
        setName("Coordinate System");
        // The box runs from the origin to the axis ends, so framing the scene takes in all three
        // axes.
        boundingBox.setWithCondition(0f, 0f, 0f);
        boundingBox.setWithCondition(LENGTH, LENGTH, LENGTH);
        boundingBox.ready();
    }

    @Override
    public void draw() {
        if (!visible)
            return;
        super.draw(); // the three axes
        // Lighting is off so that glColor3bv sets the line colour directly; it is switched back on
        // afterwards, which assumes it was on before.
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glBegin(GL2.GL_LINES);
        byte[][] colors = {Colors.red, Colors.green, Colors.blue};
        for (int a = 0; a < 3; a++) {
            gl.glColor3bv(colors[a], 0);
            // Each tick lies across the next axis: ticks on x run along y, on y along z, and on z
            // along x.
            int b = (a + 1) % 3;
            // d = 5, 10, 15, 20 gives four ticks per axis, the last one at the axis end.
            for (float d = 5f; d <= LENGTH; d += 5f) {
                float[] p = new float[3];
                p[a] = d;
                p[b] = -TICK;
                gl.glVertex3f(p[0], p[1], p[2]);
                p[b] = TICK;
                gl.glVertex3f(p[0], p[1], p[2]);
            }
        }
        gl.glEnd();
        gl.glEnable(GL2.GL_LIGHTING);
    }

    @Override
    protected void drawSelection(int mode) {
    }
}
