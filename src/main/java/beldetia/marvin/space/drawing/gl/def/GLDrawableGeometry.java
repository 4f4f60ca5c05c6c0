/*
 * Base for vertex-array geometry. Subclasses give the vertex count and primitive type and fill the
 * buffers in createGeometry. init allocates and fills them once, and draw binds them with the
 * current colour and lighting on.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

import com.jogamp.common.nio.Buffers;

import java.nio.FloatBuffer;

import javax.media.opengl.GL2;

public abstract class GLDrawableGeometry extends GLBase implements IDrawable
{
	protected FloatBuffer _normals;
	
	protected FloatBuffer _vertices;

	protected void allocate()
	{
		// Three floats per vertex for both buffers, so getVertexCount must already be valid when
		// init runs.
		this._vertices = Buffers.newDirectFloatBuffer( getVertexCount()*3 );
		this._normals = Buffers.newDirectFloatBuffer( getVertexCount()*3 );
	}
	
	@Override
	public abstract int getVertexCount();

	
	public abstract int getElementType();
	
	protected abstract void createGeometry();
	
	@Override
	public void init()
	{
		// A non-null vertex buffer makes repeated init calls do nothing.
		if (_vertices != null) return; //if already initialized skip
		
		allocate();
		createGeometry();
	}
  
	@Override
	public void draw()
	{
		color();
		// The client push and pop restore array state, but glEnable(GL_LIGHTING) is server state
		// and stays on afterwards.
		gl.glPushClientAttrib((int) GL2.GL_CLIENT_ALL_ATTRIB_BITS);
		{
			gl.glEnable(GL2.GL_LIGHTING);
			
			gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
			// createGeometry leaves positions at the end; rewind makes GL read from index 0.
			gl.glNormalPointer(GL2.GL_FLOAT, 0, _normals.rewind() );
			gl.glVertexPointer(3, GL2.GL_FLOAT, 0, _vertices.rewind() );
			gl.glDrawArrays(getElementType(), 0, getVertexCount());
		}
		gl.glPopClientAttrib();
	}
	
	@Override
	public DrawType getDrawType()
	{
	  return DrawType.STATIC;
	}
	
  public FloatBuffer getVertices()
  {
    return _vertices;
  }
  
  public FloatBuffer getNormals()
  {
    return _normals;
  }  
	
}
