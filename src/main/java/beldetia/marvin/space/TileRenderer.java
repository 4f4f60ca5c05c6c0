package beldetia.marvin.space;

import java.nio.Buffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

/**
 * Renders an image larger than the window in tiles: for each tile the projection is set to that part
 * of the whole view ({@link #beginTile}), the scene is drawn, and the tile's pixels are copied into the
 * image buffer ({@link #endTile}, which tells whether tiles remain). Tiles go row by row from the bottom
 * left, as OpenGL stores images.
 */
public class TileRenderer {

    private int tileWidth = 256;
    private int tileHeight = 256;
    private int border;
    private int imageWidth;
    private int imageHeight;
    private int format = GL.GL_RGB;
    private int type = GL.GL_UNSIGNED_BYTE;
    private Buffer image;
    private double left;
    private double right;
    private double bottom;
    private double top;
    private double near;
    private double far;
    private int current;
    private int rows;
    private int cols;
    private final int[] viewport = new int[4];

    /** The size of a tile with its border (the border is drawn but not copied, hiding edge artefacts). */
    public void setTileSize(int width, int height, int border) {
        this.tileWidth = width;
        this.tileHeight = height;
        this.border = border;
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    /** Where the image goes: pixel format and type as {@code glReadPixels} takes them, and the buffer. */
    public void setImageBuffer(int format, int type, Buffer buffer) {
        this.format = format;
        this.type = type;
        this.image = buffer;
    }

    /** The perspective of the whole image, as {@code gluPerspective} takes it. */
    public void trPerspective(float fovy, float aspect, float zNear, float zFar) {
        // Frustum of the whole image, e.g. fovy 30 and zNear 1 give top about 0.268.
        top = zNear * Math.tan(Math.toRadians(fovy) / 2);
        bottom = -top;
        left = bottom * aspect;
        right = top * aspect;
        near = zNear;
        far = zFar;
    }

    private int innerWidth() {
        return tileWidth - 2 * border;
    }

    private int innerHeight() {
        return tileHeight - 2 * border;
    }

    /** Sets the viewport and projection of the current tile. */
    public void beginTile(GL2 gl) {
        if (current == 0) {
            // Ceiling division, e.g. width 1000, tile 256 and border 0 give 4 columns, the last
            // 232 wide. The border must be less than half the tile size, or this divides by zero
            // or a negative number.
            cols = (imageWidth + innerWidth() - 1) / innerWidth();
            rows = (imageHeight + innerHeight() - 1) / innerHeight();
            // The window's viewport is saved at the first tile and restored after the last.
            gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
        }
        int col = current % cols;
        int row = current / cols;
        // The last column and the last row take whatever is left of the image.
        int w = col < cols - 1 ? innerWidth() : imageWidth - (cols - 1) * innerWidth();
        int h = row < rows - 1 ? innerHeight() : imageHeight - (rows - 1) * innerHeight();
        gl.glViewport(0, 0, w + 2 * border, h + 2 * border);
        // The tile's share of the whole image, widened by the border on every side, so the first
        // tile starts at -border.
        double x0 = col * innerWidth() - border;
        double y0 = row * innerHeight() - border;
        double x1 = x0 + w + 2 * border;
        double y1 = y0 + h + 2 * border;
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // Maps the pixel range linearly onto the whole frustum, so the tiles fit together without
        // seams.
        gl.glFrustum(left + (right - left) * x0 / imageWidth, left + (right - left) * x1 / imageWidth,
                     bottom + (top - bottom) * y0 / imageHeight, bottom + (top - bottom) * y1 / imageHeight,
                     near, far);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
    }

    /**
     * Copies the current tile into the image.
     * @return true if more tiles remain (the viewport is restored after the last one)
     */
    public boolean endTile(GL2 gl) {
        gl.glFlush();
        int col = current % cols;
        int row = current / cols;
        int w = col < cols - 1 ? innerWidth() : imageWidth - (cols - 1) * innerWidth();
        int h = row < rows - 1 ? innerHeight() : imageHeight - (rows - 1) * innerHeight();
        if (image != null) {
            // Row length and skips place the tile at its offset in the full image buffer.
            // Alignment 1 keeps rows unpadded. The row and skip settings are reset afterwards.
            gl.glPixelStorei(GL2.GL_PACK_ROW_LENGTH, imageWidth);
            gl.glPixelStorei(GL2.GL_PACK_SKIP_ROWS, row * innerHeight());
            gl.glPixelStorei(GL2.GL_PACK_SKIP_PIXELS, col * innerWidth());
            gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
            // Starting at (border, border) leaves out the border.
            gl.glReadPixels(border, border, w, h, format, type, image);
            gl.glPixelStorei(GL2.GL_PACK_ROW_LENGTH, 0);
            gl.glPixelStorei(GL2.GL_PACK_SKIP_ROWS, 0);
            gl.glPixelStorei(GL2.GL_PACK_SKIP_PIXELS, 0);
        }
        current++;
        if (current >= rows * cols) {
            // Resetting to 0 lets the next beginTile recompute the grid for a new image.
            current = 0;
            gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            return false;
        }
        return true;
    }
}
