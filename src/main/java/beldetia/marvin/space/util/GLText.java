package beldetia.marvin.space.util;

import com.jogamp.opengl.util.gl2.GLUT;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

/**
 * Draws text labels over the 3D scene in window coordinates: lines of a GLUT bitmap font in a box with
 * a background and a border.
 */
public class GLText {

    /** Space between the text and the box, in pixels. */
    private static final int PAD = 4;

    private final GL2 gl;
    private final GLUT glut = new GLUT();
    private int font = GLUT.BITMAP_HELVETICA_12;
    private byte[] foreground = {0, 0, 0};
    /**
     * glColor3bv maps 127 to full intensity, so the default background is white.
     */
    private byte[] background = {127, 127, 127};
    private byte[] border = {0, 0, 0};

    public GLText(GL2 gl, GLU glu) {
        this.gl = gl;
    }

    /** The GLUT bitmap font ({@code GLUT.BITMAP_...}, e.g. 6 for Helvetica 10). */
    public void setFont(int font) {
        this.font = font;
    }

    /** Colours as signed bytes, as {@code glColor3bv} takes them. */
    public void setForegroundColor(byte[] c) {
        foreground = c;
    }

    public void setBackgroundColor(byte[] c) {
        background = c;
    }

    public void setBorderColor(byte[] c) {
        border = c;
    }

    /**
     * These are line heights in pixels for each font. Fonts not listed get 15.
     */
    private int lineHeight() {
        switch (font) {
            case GLUT.BITMAP_HELVETICA_10: return 13;
            case GLUT.BITMAP_HELVETICA_18: return 22;
            case GLUT.BITMAP_TIMES_ROMAN_24: return 28;
            case GLUT.BITMAP_8_BY_13: return 15;
            case GLUT.BITMAP_9_BY_15: return 17;
            default: return 15;
        }
    }

    /**
     * Draws the text (lines separated by '\n') in a box whose lower left corner is at (x, y) pixels of a
     * window of the given size.
     */
    public void drawLabel2D(int x, int y, int width, int height, String text) {
        // split drops trailing empty lines, so "a\n" is one line. An empty text gives one empty
        // line.
        String[] lines = text.split("\n");
        int w = 0;
        for (String l : lines) {
            w = Math.max(w, glut.glutBitmapLength(font, l));
        }
        int lh = lineHeight();
        // For example, a 60-pixel line gives a box 68 wide. Two lines of the default font give a
        // height of 2 × 15 + 8 = 38.
        int bw = w + 2 * PAD;
        int bh = lines.length * lh + 2 * PAD;
        // The attribute push restores lighting, depth test and colour. The matrices are saved
        // separately because attributes do not include them.
        gl.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_CURRENT_BIT);
        gl.glDisable(GL2.GL_LIGHTING);
        // Depth testing is off so the box is drawn over the scene.
        gl.glDisable(GL2.GL_DEPTH_TEST);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // With one unit per pixel and the origin at the lower left, x and y are window pixels.
        gl.glOrtho(0, width, 0, height, -1, 1);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glColor3bv(background, 0);
        gl.glRecti(x, y, x + bw, y + bh);
        gl.glColor3bv(border, 0);
        gl.glBegin(GL2.GL_LINE_LOOP);
        gl.glVertex2i(x, y);
        gl.glVertex2i(x + bw, y);
        gl.glVertex2i(x + bw, y + bh);
        gl.glVertex2i(x, y + bh);
        gl.glEnd();
        gl.glColor3bv(foreground, 0);
        for (int i = 0; i < lines.length; i++) {
            // Line i's baseline is (i + 1) line heights below the top padding, raised by 3 pixels.
            gl.glRasterPos2i(x + PAD, y + bh - PAD - (i + 1) * lh + 3);
            glut.glutBitmapString(font, lines[i]);
        }
        // The modelview matrix is popped before the projection, and modelview is left as the
        // current mode.
        gl.glPopMatrix();
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPopAttrib();
    }
}
