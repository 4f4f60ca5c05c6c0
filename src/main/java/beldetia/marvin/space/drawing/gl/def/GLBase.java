/*
 * Keeps the GL2 and GLU handles in static fields shared by every subclass, so setGL and setGLU
 * must run before any drawing or error check. Each instance also holds a colour that color()
 * applies. Error checks poll glGetError, turn the code into text with gluErrorString and pass it
 * on; when fatal, an ErrorDialog is shown and an exception thrown.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.gui.ErrorDialog;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

public class GLBase
{
	protected static GL2 gl;

	protected static GLU glu;

	/**
	 * Four components, but glColor3fv in color() reads only the first three.
	 */
	protected float[] _color  = new float[] { 0.7480315f, 0.7480315f, 0.7480315f, 1.0f };
	
	public static final boolean _prgSupported = false;
	
	public static GL2 getGL()
	{
		return gl;
	}

	public static GLU getGLU()
	{
		return glu;
	}
	
	public static void setGL(GL2 gl)
	{
		boolean initPrograms = GLBase.gl != gl;
		GLBase.gl = gl;
	}

	public static void setGLU(GLU glu)
	{
		GLBase.glu = glu;
	}

	/**
	 * Non-fatal check; any exception, such as a null GL handle, yields 0, the same value as
	 * GL_NO_ERROR.
	 */
	public int dumpError(String context)
	{
		try
		{
			return dumpError(context, false);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public void color()
	{
		 gl.glColor3fv(_color, 0);	
	}

	public void setColor(float[] color)
	{
		this._color = color;
	}
	
	public static void dumpError(String context, String errorMessage, boolean fatal) throws Exception
	{
		// A null or "no error" text counts as no error, yet a fatal call still shows a generic
		// dialog and throws.
		if (errorMessage==null || errorMessage.equals("no error"))
		{
			if (fatal)
			{
				ErrorDialog err = new ErrorDialog(null, "Error", context, "general error", false);
				err.setVisible(true);    			  						
				throw new Exception();
			}    			
		}
		else 
		{
			String msg = context==null ? "" : context + " error:  >>>  " + errorMessage + "  <<<  ";

	        System.out.println(msg);
			if (fatal)
			{
				ErrorDialog err = new ErrorDialog(null, "Error", context, errorMessage, false);
				err.setVisible(true);    			  						
				throw new Exception(msg);
			}
		}
	}

	public static int dumpError(String context, boolean fatal) throws Exception
	{
        int errorCode = gl.glGetError();
        
        // Returns early, so GLU is only asked for text when there is a real error.
        if (errorCode == GL2.GL_NO_ERROR) return errorCode;

        String errorMessage = glu.gluErrorString(errorCode);

        errorMessage = errorMessage + " 0x" + Integer.toHexString(errorCode) + ": " + errorMessage;
        
        dumpError(context, errorMessage, fatal);
        
        return errorCode;
	}
}
