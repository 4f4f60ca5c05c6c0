package beldetia.marvin.space.util;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

/** Images of the OpenGL frame buffer. */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * The pixels of a rectangle of the current read buffer (lower left corner at x, y in OpenGL window
     * coordinates) as an RGB image, top row first.
     */
    public static BufferedImage readPixels(GL2 gl, int x, int y, int width, int height) {
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 3);
        // Rows are packed tightly at width × 3 bytes, matching the buffer and the index below. The
        // default alignment of 4 would pad a 5-pixel row from 15 bytes to 16.
        gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
        gl.glReadPixels(x, y, width, height, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, buf);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int i = (row * width + col) * 3;
                // The & 0xff turns the signed bytes into 0..255.
                int rgb = (buf.get(i) & 0xff) << 16 | (buf.get(i + 1) & 0xff) << 8 | (buf.get(i + 2) & 0xff);
                // OpenGL rows run bottom-up, so each row is flipped into the image.
                img.setRGB(col, height - 1 - row, rgb);
            }
        }
        return img;
    }
}
