package beldetia.marvin.space.gl.shader;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLContext;
import javax.media.opengl.glu.GLU;

/**
 * An offscreen frame buffer the scene is drawn into (a colour texture and a depth buffer of the
 * viewport's size); {@link #renderToScreen} then copies the picture to the window as a textured quad.
 * Used when the graphics card supports frame buffer objects.
 */
public class RenderTargets {

    private final int width;
    private final int height;
    private final int[] fbo = new int[1];
    private final int[] texture = new int[1];
    private final int[] depth = new int[1];

    /** True when the current OpenGL context has frame buffer objects. */
    public static boolean IsSupported() {
        GLContext ctx = GLContext.getCurrent();
        // False when no context is current on this thread.
        return ctx != null && ctx.hasBasicFBOSupport();
    }

    /**
     * Creates the frame buffer for a viewport of the size (needs a current context).
     * @throws IllegalStateException if the frame buffer is not complete
     */
    public RenderTargets(GL2 gl, GLU glu, int width, int height) {
        // A zero-sized texture or depth buffer would leave the frame buffer incomplete.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        gl.glGenTextures(1, texture, 0);
        gl.glBindTexture(GL.GL_TEXTURE_2D, texture[0]);
        // Linear filtering without mipmaps: the default minifying filter needs mipmap levels that
        // are never made, and the texture would be incomplete.
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        // Allocates storage only. null leaves the contents undefined until the scene is drawn into
        // it.
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, this.width, this.height, 0, GL.GL_RGBA,
                        GL.GL_UNSIGNED_BYTE, null);
        gl.glGenRenderbuffers(1, depth, 0);
        gl.glBindRenderbuffer(GL.GL_RENDERBUFFER, depth[0]);
        gl.glRenderbufferStorage(GL.GL_RENDERBUFFER, GL.GL_DEPTH_COMPONENT16, this.width, this.height);
        gl.glGenFramebuffers(1, fbo, 0);
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, fbo[0]);
        gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, texture[0], 0);
        gl.glFramebufferRenderbuffer(GL.GL_FRAMEBUFFER, GL.GL_DEPTH_ATTACHMENT, GL.GL_RENDERBUFFER, depth[0]);
        int status = gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER);
        // Unbound before returning or throwing, so the window stays the drawing target.
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
        if (status != GL.GL_FRAMEBUFFER_COMPLETE) {
            // Frees what was already made before throwing.
            dispose(gl);
            throw new IllegalStateException("Frame buffer not complete: 0x" + Integer.toHexString(status));
        }
    }

    /** Makes the offscreen buffer the drawing target. */
    public void bind() {
        // Uses the current context, which must be the one the buffer was made in. The viewport is
        // not changed.
        GL gl = GLContext.getCurrentGL();
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, fbo[0]);
    }

    /** Copies the offscreen picture to the window (the window's frame buffer must be bound). */
    public void renderToScreen(int viewportWidth, int viewportHeight) {
        GL2 gl = GLContext.getCurrentGL().getGL2();
        // Lighting, depth test, texturing and viewport are restored afterwards, but the current
        // colour stays white.
        gl.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_VIEWPORT_BIT);
        gl.glViewport(0, 0, viewportWidth, viewportHeight);
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_TEXTURE_2D);
        gl.glBindTexture(GL.GL_TEXTURE_2D, texture[0]);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // The unit square fills the viewport with texture corner (0,0) at the bottom left, as in
        // OpenGL, so the picture is not flipped.
        gl.glOrtho(0, 1, 0, 1, -1, 1);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glColor4f(1, 1, 1, 1);
        gl.glBegin(GL2.GL_QUADS);
        gl.glTexCoord2f(0, 0);
        gl.glVertex2f(0, 0);
        gl.glTexCoord2f(1, 0);
        gl.glVertex2f(1, 0);
        gl.glTexCoord2f(1, 1);
        gl.glVertex2f(1, 1);
        gl.glTexCoord2f(0, 1);
        gl.glVertex2f(0, 1);
        gl.glEnd();
        gl.glPopMatrix();
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glPopMatrix();
        // Leaves the matrix mode at MODELVIEW.
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
        gl.glPopAttrib();
    }

    /** Frees the frame buffer, texture and depth buffer. */
    public void dispose(GL2 gl) {
        gl.glDeleteFramebuffers(1, fbo, 0);
        gl.glDeleteRenderbuffers(1, depth, 0);
        gl.glDeleteTextures(1, texture, 0);
    }
}
