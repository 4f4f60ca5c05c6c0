package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;

import java.util.Locale;

import javax.media.opengl.GL2;

/**
 * A monitor measuring a geometric quantity of its items (distance, angle, dihedral). It draws a
 * dashed line through the items and keeps its label's text on the current value.
 */
public abstract class MeasurementMonitor extends Monitor {
    private Label label;
    /**
     * NaN until the first full measurement, and updateLabel skips NaN, so the label keeps its own
     * text until then.
     */
    private double value = Double.NaN;

    protected MeasurementMonitor(int itemCount) {
        super(itemCount);
        setName(getClass().getSimpleName());
    }

    /** The label showing the value; its text is kept up to date. */
    public void setLabel(Label label) {
        this.label = label;
        updateLabel();
    }

    /** Measures the items (once full) and returns the value; NaN while items are missing. */
    public double measurement() {
        if (!isFull())
            return Double.NaN;
        float[][] p = new float[items.size()][];
        for (int i = 0; i < p.length; i++)
            p[i] = itemPosition(i);
        // The value is cached so that getValueText and the label show the last measurement; the
        // item positions are read again on every call.
        value = measure(p);
        updateLabel();
        return value;
    }

    /** The quantity from the items' coordinates. */
    protected abstract double measure(float[][] p);

    /** The unit appended to the value in the label. */
    protected abstract String getUnit();

    /** The value as the label shows it, e.g. "1.54 Å" or "109.5°". */
    public String getValueText() {
        // Locale.US keeps a dot as the decimal separator whatever the default locale is, e.g.
        // 1.5432 gives "1.54" followed by the unit.
        return String.format(Locale.US, "%.2f", value) + getUnit();
    }

    @Override
    public String getDescription() {
        return getValueText();
    }

    @Override
    protected void itemsChanged() {
        if (isFull())
            measurement();
    }

    private void updateLabel() {
        if (label != null && !Double.isNaN(value))
            label.setText(getValueText());
    }

    @Override
    public void draw() {
        if (!isFull())
            return;
        // These attributes restore lighting, stipple, line width and colour at the pop, so other
        // drawing is not affected.
        gl.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_LINE_BIT | GL2.GL_CURRENT_BIT);
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_LINE_STIPPLE);
        // Each bit of 0x0F0F covers 2 pixels, so the line is 8 pixels on and 8 pixels off.
        gl.glLineStipple(2, (short) 0x0F0F);
        gl.glLineWidth(isSelected() ? 3f : 1.5f);
        gl.glColor3bv(isSelected() ? Colors.yellow : Colors.white, 0);
        gl.glBegin(GL2.GL_LINE_STRIP);
        for (int i = 0; i < items.size(); i++) {
            float[] p = itemPosition(i);
            gl.glVertex3f(p[0], p[1], p[2]);
        }
        gl.glEnd();
        gl.glPopAttrib();
    }

    static float[] sub(float[] a, float[] b) {
        return new float[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double dot(float[] a, float[] b) {
        // Each product is taken in double, so the sum keeps more precision than float arithmetic
        // would.
        return (double) a[0] * b[0] + (double) a[1] * b[1] + (double) a[2] * b[2];
    }

    static float[] cross(float[] a, float[] b) {
        return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
