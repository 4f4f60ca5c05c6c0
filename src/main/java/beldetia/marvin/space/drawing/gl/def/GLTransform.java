package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.ITransform;

import javax.media.opengl.fixedfunc.GLMatrixFunc;

/** {@link ITransform} on the fixed-function model-view matrix of the shared GL context. */
public class GLTransform extends GLBase implements ITransform {

    private final float[] pos = new float[3];
    /**
     * Axis z, angle 0: no rotation until setRot is called.
     */
    private final float[] rot = new float[] {0, 0, 1, 0};
    private final float[] scale = new float[] {1, 1, 1};

    public void setPos(float x, float y, float z) {
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
    }

    public void setRot(float x, float y, float z, float angle) {
        rot[0] = x;
        rot[1] = y;
        rot[2] = z;
        rot[3] = angle;
    }

    public void setScale(float x, float y, float z) {
        scale[0] = x;
        scale[1] = y;
        scale[2] = z;
    }

    public void push() {
        gl.glPushMatrix();
    }

    public void pop() {
        gl.glPopMatrix();
    }

    public void translate() {
        gl.glTranslatef(pos[0], pos[1], pos[2]);
    }

    /** Rotates unless the angle is 0 or the axis degenerate (a bond along z). */
    public void rotate() {
        // glRotatef with a zero axis has no defined result, so zero axes, NaN axes and zero angles
        // are skipped.
        if (rot[3] != 0 && (rot[0] != 0 || rot[1] != 0 || rot[2] != 0)
                && !Float.isNaN(rot[0] + rot[1] + rot[2])) {
            gl.glRotatef(rot[3], rot[0], rot[1], rot[2]);
        }
    }

    public void scale() {
        gl.glScalef(scale[0], scale[1], scale[2]);
    }

    public float[] getViewMatrix() {
        // OpenGL returns it column-major, the 16-float layout that VectorUtil.MatMul reads.
        float[] m = new float[16];
        gl.glGetFloatv(GLMatrixFunc.GL_MODELVIEW_MATRIX, m, 0);
        return m;
    }
}
