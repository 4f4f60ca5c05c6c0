/*
 * Wraps another drawable and supplies per-vertex RGB colours from a float buffer while it draws.
 * Vertex count, selection and cleanup are passed straight to the wrapped drawable.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

import com.jogamp.common.nio.Buffers;

import java.nio.FloatBuffer;

import javax.media.opengl.GL2;

public class GLColorBuffer extends GLBase implements IDrawable
{
  private IDrawable _drawable;
  protected FloatBuffer _colorBuffer;
  
  /**
   * Leaves the colour buffer null, so a subclass must set it before draw.
   */
  protected GLColorBuffer(IDrawable drawable)
  {
    this._drawable = drawable;
  }
  
  public GLColorBuffer(IDrawable drawable, FloatBuffer colorBuf)
  {
    this._drawable = drawable;
    this._colorBuffer = colorBuf;
  }

  public GLColorBuffer(IDrawable drawable, float[] colorBuf)
  {
    this._drawable = drawable;
    this._colorBuffer = Buffers.newDirectFloatBuffer(colorBuf.length);
    this._colorBuffer.rewind();
    // put leaves the position at the end; draw rewinds before handing the buffer to GL.
    this._colorBuffer.put(colorBuf);
  }
  
  @Override
	public void init(){}
	@Override
	public void draw()
	{
		// An empty buffer skips the wrapped drawable as well, not just its colours.
		if (_colorBuffer.limit() <= 0) return;
		gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
		// Stride 0 with three floats per vertex: the buffer needs three times the vertex count in
		// floats. The array is enabled before the wrapped draw so that its glDrawArrays uses it,
		// and disabled afterwards so later drawables do not inherit it.
		gl.glColorPointer(3, GL2.GL_FLOAT, 0, _colorBuffer.rewind());
		_drawable.draw();
		gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
	}
	
	@Override
	public void cleanup()
	{
	  _drawable.cleanup();
	}
	
	@Override
	public int getVertexCount()
	{
	  return _drawable.getVertexCount();
	}
	
	@Override
	public DrawType getDrawType()
	{
	  return DrawType.DYNAMIC;
	}
	
	@Override
	public void select(boolean select)
	{
	  _drawable.select(select);
	}
  
}
