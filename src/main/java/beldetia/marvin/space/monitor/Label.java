package beldetia.marvin.space.monitor;

import beldetia.marvin.space.ComponentElement;

import com.jogamp.opengl.util.gl2.GLUT;

import java.awt.Color;

import javax.media.opengl.GL2;

/**
 * A text label attached to a scene item (an atom, a molecule, a measurement). By default it is
 * drawn in the plane of the screen, in a box next to the projection of its item; the user can drag
 * it ({@link #shift}) and edit its text. With "Label.Draw2D" false it is drawn as plain text at
 * the item's 3D position. The scene-wide "Label.*" draw properties (size, background, border,
 * colours as Color.decode strings) apply unless {@link #ignoreDrawProperties} is set.
 */
public class Label extends Monitor {
    /** Border colour modes of {@link #setBorderColorMode}. */
    public static final int BORDER_NONE = 0;
    /**
     * Kept in step with the switch in borderColor().
     */
    public static final int BORDER_FOREGROUND = 1;
    public static final int BORDER_COLOR = 2;
    public static final int BORDER_DARKER_BACKGROUND = 3;

    /**
     * Pixels between the text and the edge of the box.
     */
    private static final int PAD = 3;
    private static final GLUT GLUT_INSTANCE = new GLUT();

    private String text;
    private Color foreground = Color.black;
    private Color background = new Color(255, 255, 200);
    private Color borderColor = Color.black;
    /**
     * With BORDER_COLOR and the default borderColor, the border starts black.
     */
    private int borderColorMode = BORDER_COLOR;
    private boolean drawBackground = true;
    private boolean drawBorder = true;
    private boolean draw2D = true;
    private int font = GLUT.BITMAP_HELVETICA_12;
    private boolean ignoreDrawProperties;
    private int relativeX;
    private int relativeY;
    /**
     * By default the box sits 6 pixels right of and above the projected point. shift() changes
     * these offsets.
     */
    private int offsetX = 6;
    private int offsetY = 6;
    /**
     * Holds two values (window pixels) when fixedWindowPosition is set, three (a point of space)
     * when anchored in space, and is null for the item's own position.
     */
    private float[] position;
    private boolean fixedWindowPosition;
    /** The box last drawn, in window pixels: x, y, width, height. */
    private final int[] box = new int[4];

    public Label() {
        super(1);
        setName("Label");
    }

    /** The text, or null if none was set (the item's description is shown then). */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * With no text set, the label shows the item's description, falling back to its component's
     * description. With no item it shows an empty string.
     */
    private String shownText() {
        if (text != null)
            return text;
        ComponentElement ce = getSelectedItem();
        if (ce == null)
            return "";
        String d = ce.getDescription();
        return d != null ? d : ce.getComponent().getDescription();
    }

    @Override
    public String getDescription() {
        return shownText();
    }

    public void setForegroundColor(Color c) {
        foreground = c;
    }

    public void setBackgroundColor(Color c) {
        background = c;
    }

    /** One of BORDER_NONE, BORDER_FOREGROUND, BORDER_COLOR, BORDER_DARKER_BACKGROUND. */
    public void setBorderColorMode(int mode) {
        borderColorMode = mode;
    }

    /** Left edge of the label's cell on the canvas; projected positions are taken relative to it. */
    public void setRelativeXCoordinate(int x) {
        relativeX = x;
    }

    /** Bottom edge of the label's cell on the canvas. */
    public void setRelativeYCoordinate(int y) {
        relativeY = y;
    }

    /** Places the label at a fixed point of its cell, in pixels from the lower left corner. */
    public void setPosition(float x, float y) {
        // The offsets are reset so the box's corner sits exactly at the point. Later shifts move
        // it from there.
        position = new float[] {x, y};
        fixedWindowPosition = true;
        offsetX = 0;
        offsetY = 0;
    }

    /** Anchors the label to a point of space instead of its item's position. */
    public void setPosition(float x, float y, float z) {
        // The offsets are kept, so the box stays displaced by the same amount from the new point.
        position = new float[] {x, y, z};
        fixedWindowPosition = false;
    }

    /** Keeps the label's own look when scene-wide "Label.*" properties change. */
    public void ignoreDrawProperties(boolean ignore) {
        ignoreDrawProperties = ignore;
    }

    /** Moves the label by the given number of pixels (y upwards). */
    public void shift(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    @Override
    public void setDrawProperty(String name, String value) throws Exception {
        if (!name.startsWith("Label."))
            return;
        // Draw2D applies even when ignoreDrawProperties is set, because it changes how the label
        // is drawn, not how it looks.
        boolean local = name.equals("Label.Draw2D");
        if (ignoreDrawProperties && !local)
            return;
        // The value is stored before it is parsed below. If parsing throws, the field keeps its
        // old value and the exception propagates.
        storeDrawProperty(name, value);
        switch (name) {
            case "Label.Draw2D": draw2D = Boolean.parseBoolean(value); break;
            case "Label.Background": drawBackground = Boolean.parseBoolean(value); break;
            case "Label.Border": drawBorder = Boolean.parseBoolean(value); break;
            case "Label.BackgroundColor": background = Color.decode(value); break;
            case "Label.ForegroundColor": foreground = Color.decode(value); break;
            // Setting a border colour also switches the mode back to BORDER_COLOR.
            case "Label.BorderColor": borderColor = Color.decode(value); borderColorMode = BORDER_COLOR; break;
            case "Label.Size":
                // Any size other than Small or Large falls back to 12-point.
                font = "Small".equalsIgnoreCase(value) ? GLUT.BITMAP_HELVETICA_10
                        : "Large".equalsIgnoreCase(value) ? GLUT.BITMAP_HELVETICA_18 : GLUT.BITMAP_HELVETICA_12;
                break;
            default:
                break;
        }
    }

    private float[] anchor() {
        // The point in space counts only when the label is not fixed to the window. Otherwise the
        // item's coordinates are used.
        if (position != null && !fixedWindowPosition)
            return position;
        float[] c = new float[3];
        getCoordinates(c);
        return c;
    }

    @Override
    public boolean has2DPart() {
        // A fixed window position forces drawing in the screen plane, even when Draw2D is false.
        return draw2D || fixedWindowPosition;
    }

    /** Plain text at the anchor point, when the label is not drawn in the screen plane. */
    @Override
    public void draw() {
        // Labels drawn in the screen plane are drawn only by draw2DPart(), never here too.
        if (has2DPart())
            return;
        float[] a = anchor();
        gl.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_CURRENT_BIT);
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glColor3bv(bytes(foreground), 0);
        gl.glRasterPos3f(a[0], a[1], a[2]);
        GLUT_INSTANCE.glutBitmapString(font, shownText());
        gl.glPopAttrib();
    }

    /** The boxed text next to the projected anchor (or at the fixed position), in window pixels. */
    @Override
    public void draw2DPart() {
        int[] vp = new int[4];
        gl.glGetIntegerv(GL2.GL_VIEWPORT, vp, 0);
        double x;
        double y;
        if (fixedWindowPosition) {
            x = position[0];
            y = position[1];
        } else {
            double[] mv = new double[16];
            double[] pr = new double[16];
            double[] win = new double[3];
            gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, mv, 0);
            gl.glGetDoublev(GL2.GL_PROJECTION_MATRIX, pr, 0);
            float[] a = anchor();
            if (!glu.gluProject(a[0], a[1], a[2], mv, 0, pr, 0, vp, 0, win, 0))
                return;
            // The projected position is made relative to the label's cell, matching the offsets
            // and locateObject.
            x = win[0] - relativeX;
            y = win[1] - relativeY;
        }
        // Each "\n" starts a new line, and the box is as wide as the widest line.
        String[] lines = shownText().split("\n");
        int w = 0;
        for (String l : lines)
            w = Math.max(w, GLUT_INSTANCE.glutBitmapLength(font, l));
        int lh = lineHeight();
        box[0] = (int) Math.round(x) + offsetX;
        box[1] = (int) Math.round(y) + offsetY;
        box[2] = w + 2 * PAD;
        // For example, two 12-point lines give 2 × 15 + 2 × 3 = 36 pixels of height.
        box[3] = lines.length * lh + 2 * PAD;

        gl.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_CURRENT_BIT);
        gl.glDisable(GL2.GL_LIGHTING);
        // With depth testing off, the box is drawn over the scene, never hidden by it.
        gl.glDisable(GL2.GL_DEPTH_TEST);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // One unit becomes one pixel with the origin at the lower left. Both matrices are pushed
        // here and popped below, so the scene's matrices are restored.
        gl.glOrtho(0, vp[2], 0, vp[3], -1, 1);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        int bx = box[0];
        int by = box[1];
        if (drawBackground) {
            gl.glColor3bv(bytes(background), 0);
            gl.glRecti(bx, by, bx + box[2], by + box[3]);
        }
        Color border = borderColor();
        if (drawBorder && border != null) {
            // A selected label gets a yellow border, but only when a border is drawn at all.
            gl.glColor3bv(bytes(isSelected() ? Color.yellow : border), 0);
            gl.glBegin(GL2.GL_LINE_LOOP);
            gl.glVertex2i(bx, by);
            gl.glVertex2i(bx + box[2], by);
            gl.glVertex2i(bx + box[2], by + box[3]);
            gl.glVertex2i(bx, by + box[3]);
            gl.glEnd();
        }
        gl.glColor3bv(bytes(foreground), 0);
        for (int i = 0; i < lines.length; i++) {
            // Lines are drawn top down. For one 12-point line with by = 0, box[3] is 21 and the
            // baseline is at 21 - 3 - 15 + 3 = 6.
            gl.glRasterPos2i(bx + PAD, by + box[3] - PAD - (i + 1) * lh + 3);
            GLUT_INSTANCE.glutBitmapString(font, lines[i]);
        }
        gl.glPopMatrix();
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPopMatrix();
        // The pops run in reverse order of the pushes and leave MODELVIEW as the current mode.
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPopAttrib();
    }

    private Color borderColor() {
        switch (borderColorMode) {
            // BORDER_NONE suppresses the border even when "Label.Border" is true.
            case BORDER_NONE: return null;
            case BORDER_FOREGROUND: return foreground;
            case BORDER_DARKER_BACKGROUND: return background.darker();
            default: return borderColor;
        }
    }

    private int lineHeight() {
        // Line heights in pixels for the 10-, 18- and 12-point fonts.
        switch (font) {
            case GLUT.BITMAP_HELVETICA_10: return 13;
            case GLUT.BITMAP_HELVETICA_18: return 22;
            default: return 15;
        }
    }

    /**
     * A hit when the point (window pixels from the lower left corner of the cell's canvas) is in
     * the box drawn last; labels drawn in space are not picked.
     */
    @Override
    public double locateObject(int x, int y) {
        // The point is made relative to the cell, as box is. box[2] is 0 until the first draw, so
        // a label never drawn is never picked. The edges count as inside.
        int px = x - relativeX;
        int py = y - relativeY;
        if (has2DPart() && box[2] > 0 && px >= box[0] && px <= box[0] + box[2]
                && py >= box[1] && py <= box[1] + box[3]) {
            pickedItem = new ComponentElement(this, COMPONENT_TYPE_ENTIRE, 0);
            pickedItem.setDescription(shownText());
            return PICK_IN_FRONT;
        }
        pickedItem = null;
        return -1;
    }

    /**
     * Maps 0..255 to 0..127, because glColor3bv takes signed bytes with 127 as full intensity. For
     * example, 255 becomes 127 and 200 becomes 99.
     */
    private static byte[] bytes(Color c) {
        return new byte[] {(byte) (c.getRed() * 127 / 255), (byte) (c.getGreen() * 127 / 255),
            (byte) (c.getBlue() * 127 / 255)};
    }
}
