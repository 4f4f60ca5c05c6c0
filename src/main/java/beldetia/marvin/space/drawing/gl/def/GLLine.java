/*
 * Draws unlit line segments from a buffer of xyz triples using GL_LINES, with blending on during
 * the draw. Line width comes from the settings provider and select switches it between the normal
 * and selected values.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.DrawableFactory;
import beldetia.marvin.space.drawing.iface.IDrawable;

import com.jogamp.common.nio.Buffers;

import java.nio.FloatBuffer;

import javax.media.opengl.GL2;

/**
 * Drawable for line elements
 */
public class GLLine extends GLBase implements IDrawable
{
	protected FloatBuffer _vertices;	
	
	/**
	 * Read at construction, so the settings provider must be set before any line is created.
	 */
	protected float _lineWidth = DrawableFactory.GetSettingsProvider().GetLineWidth();

	public GLLine(FloatBuffer vertices)
	{
		_vertices = vertices;
	}
	
	/**
	 * Leaves the vertices null; a subclass must assign them before count or draw.
	 */
	protected GLLine()
	{
		
	}
	
	public GLLine(float[] vertices)
	{
		_vertices = Buffers.newDirectFloatBuffer( vertices.length );
		_vertices.rewind();
		_vertices.put( vertices );
	}	

	public void init()
	{

	}
	
	public int getElementType()
	{
		return GL2.GL_LINES;
	}
	
	public int getVertexCount()
	{
	  // Limit counts floats; 12 floats give 4 vertices, which make 2 segments, and leftover floats
	  // are dropped by integer division.
	  return _vertices.limit() / 3;
	}

	public void draw()
	{
		color();
		gl.glPushClientAttrib((int) GL2.GL_CLIENT_ALL_ATTRIB_BITS);
		{
			gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
			// Lines carry no normals, so lighting is turned off, and it stays off after the pop
			// since it is server state.
			gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);			
			gl.glDisable(GL2.GL_LIGHTING);
			
			gl.glEnable(GL2.GL_BLEND);
			gl.glLineWidth(_lineWidth);
			gl.glVertexPointer(3, GL2.GL_FLOAT, 0, _vertices.rewind() );
			gl.glDrawArrays(getElementType(), 0, getVertexCount());
			// Blending is not covered by the client attribute push, so it is switched off here
			// explicitly.
			gl.glDisable(GL2.GL_BLEND);
		}
		gl.glPopClientAttrib();
	}

	public void select(boolean select)
	{
		// The new width only takes effect on the next draw.
		if(select)
			_lineWidth = DrawableFactory.GetSettingsProvider().GetSelectedLineWidth();
		else
			_lineWidth = DrawableFactory.GetSettingsProvider().GetLineWidth();
	}
	
	public void cleanup()
	{
	}
	
	@Override
	public DrawType getDrawType()
	{
		return DrawType.DYNAMIC;
	}
	
}
