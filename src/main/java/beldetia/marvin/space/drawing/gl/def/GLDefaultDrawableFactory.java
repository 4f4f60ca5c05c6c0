package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.Bond;
import beldetia.marvin.space.drawing.DrawableCollection;
import beldetia.marvin.space.drawing.DrawableException;
import beldetia.marvin.space.drawing.DrawableFactory;
import beldetia.marvin.space.drawing.OrthoBond;
import beldetia.marvin.space.drawing.Transform;
import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ITransform;

import com.jogamp.common.nio.Buffers;

import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

public class GLDefaultDrawableFactory extends DrawableFactory
{

  private IDrawable _referenceCylinderStick = null;

  private IDrawable _referenceCylinderBond = null;

  private IDrawable _referenceCylinderDoubleAndTripleBond = null;

  private GLUniformSphere _referenceBall = null;

  private GLUniformSphere _referenceJoint = null;

  /**
   * Creates a reference cylinder with the settings provided by the settings
   * provider for stick bonds; length 1
   */
  @Override
  public IDrawable CreateReferenceCylinderStick()
  {
    // Unit length so each bond can scale it to its own length; the created cylinder is cached and
    // returned shared, not cloned.
    return _referenceCylinderStick = new GLCylinder(GetSettingsProvider().GetStickRadius(), 1,
        GetSettingsProvider().GetStickSlicePrecision(), 1);
  }

  public IDrawable GetReferenceCylinderStick()
  {
    // Created lazily on first use; later calls return the same instance until Create is called
    // again.
    return _referenceCylinderStick == null ? CreateReferenceCylinderStick() : _referenceCylinderStick;
  }

  /**
   * Creates a reference cylinder with the settings provided by the settings
   * provider for bonds; length 1
   */
  @Override
  public IDrawable CreateReferenceCylinderBond()
  {
    return _referenceCylinderBond = new GLCylinder(GetSettingsProvider().GetBondRadius(), 1, GetSettingsProvider()
        .GetBondSlicePrecision(), 1);
  }

  public IDrawable GetReferenceCylinderBond()
  {
    return _referenceCylinderBond == null ? CreateReferenceCylinderBond() : _referenceCylinderBond;
  }

  @Override
  public IDrawable CreateReferenceCylinderDoubleAndTripleBond()
  {
    return _referenceCylinderDoubleAndTripleBond = new GLCylinder(GetSettingsProvider().GetDoubleBondRadius(), 1,
        GetSettingsProvider().GetBondSlicePrecision(), 1);
  }

  public IDrawable GetReferenceCylinderDoubleAndTripleBond()
  {
    return _referenceCylinderDoubleAndTripleBond == null ? CreateReferenceCylinderDoubleAndTripleBond()
        : _referenceCylinderDoubleAndTripleBond;
  }

  @Override
  public IDrawable CreateBond(int drawType, int bondType, float[] startPos, float[] endPos, float[] color1,
      float[] color2) throws DrawableException
  {
    // Orthogonal layout applies only to multi-order bonds when bond order display is on; bond
    // types 1 and 4 always use the plain Bond.
    return GetSettingsProvider().OrthogonalBonds() && bondType != 1 && bondType != 4
        && GetSettingsProvider().DisplayBondOrder() ? new OrthoBond(drawType, bondType, startPos, endPos, color1,
        color2) : new Bond(drawType, bondType, startPos, endPos, color1, color2);
  }

  /**
   * Creates a reference ball with the settings provided by the settings
   * provider
   */
  @Override
  public IDrawable CreateReferenceBall()
  {
    return _referenceBall = new GLUniformSphere(GetSettingsProvider().GetBallRadius(), GetSettingsProvider()
        .GetBallPrecision());
  }

  /**
   * Returns a clone of the previously created reference ball, creating the
   * reference ball first if there is none yet
   */
  @Override
  public IDrawable GetReferenceBall()
  {
    // The first call returns the reference itself and only later calls return clones, so the first
    // caller shares the cached instance.
    return _referenceBall == null ? CreateReferenceBall() : _referenceBall.clone();
  }

  /**
   * Creates a reference ball that can further be cloned to each joint
   * 
   * The joint is currently a sphere with predefined radius and precision
   * 
   */
  @Override
  public IDrawable CreateReferenceJoint()
  {
    return _referenceJoint = new GLUniformSphere(GetSettingsProvider().GetJointRadius(), GetSettingsProvider()
        .GetJointPrecision());
  }

  /**
   * Returns a cloned joint
   * 
   */
  @Override
  public IDrawable GetReferenceJoint()
  {
    // Same as the ball: the first call hands out the reference instance, later calls get clones.
    return _referenceJoint == null ? CreateReferenceJoint() : _referenceJoint.clone();
  }

  /**
   * Replaces the static GL context used by all GLBase drawables, including ones created earlier.
   */
  public GLDefaultDrawableFactory(GL2 gl, GLU glu)
  {
    GLBase.setGL(gl);
    GLBase.setGLU(glu);
  }

  /********** drawable creation methods *********************/

  @Override
  public IDrawable CreateCircle(float r, int s)
  {
    return new GLCircle(r, s);
  }

  @Override
  public IDrawable CreateCircle(float r)
  {
    return new GLCircle(r, 20);
  }

  @Override
  public IDrawable CreateLines(FloatBuffer vertices)
  {
    return new GLLine(vertices);
  }

  @Override
  public IDrawable CreateLines(float[] vertices)
  {
    return new GLLine(vertices);
  }
  
  @Override
  public IDrawable CreateTorus(float r1, float r2, int s1, int s2)
  {
    return new GLTorus(r1, r2, s1, s2);
  }
  
  @Override
  public IDrawable CreateTorus(float r2)
  {
    return new GLTorus(GetSettingsProvider().GetARingR1(), r2, 10, 20);
  }

  /********* chemistry drawable methods ********/

  /**
   * Creates a gl color buffer from the specified colors. Note: col2 takes
   * place first in the buffer, because of the order of the vertices
   * 
   * @param vertexCount
   * @param col1
   * @param col2
   */
  private FloatBuffer CreateCylinderColorBuffer(int vertexCount, float[] col1, float[] col2)
  {
    // Three floats per vertex; the loop writes pairs of vertices, so for an odd vertex count the
    // last three floats stay zero. For example, 40 vertices give 20 pairs, or 120 floats.
    FloatBuffer colorBuffer = Buffers.newDirectFloatBuffer(vertexCount * 3);
    // Vertices alternate between the two cylinder ends, so each pair gets col2 then col1 to color
    // each half of the bond.
    for (int i = 0; i < (vertexCount >> 1); i++)
    {
      colorBuffer.put(col2[0]);
      colorBuffer.put(col2[1]);
      colorBuffer.put(col2[2]);
      colorBuffer.put(col1[0]);
      colorBuffer.put(col1[1]);
      colorBuffer.put(col1[2]);
    }
    // Rewind so the buffer is read from the start.
    colorBuffer.rewind();
    return colorBuffer;
  }

  /**
   * Creates a colorBuffer, then returns a GLColorBuffer<br>
   * The drawable must only contain cylinders for which this method was created
   * 
   * @param drawable
   * @param col1
   * @param col2
   * @throws DrawableException
   */
  public IDrawable ColorBufferBond(IDrawable drawable, float[] col1, float[] col2) throws DrawableException
  {
    // The vertex count must come from the wrapped cylinder so the color array matches its vertex
    // array.
    FloatBuffer colorBuffer = CreateCylinderColorBuffer(drawable.getVertexCount(), col1,
        col2);

    drawable = CreateColorBuffer(drawable, colorBuffer);

    return drawable;
  }

  @Override
  public IDrawable CreateBond(int drawType, int bondType, float[] col1, float[] col2) throws DrawableException
  {
    // Draw type 4 is a stick; 6 draws bonds with optional order lines; any other type returns
    // null.
    if (drawType == DRAW_TYPE_STICK)
    {
      return ColorBufferBond(GetReferenceCylinderStick(), col1, col2);
    }
    if (drawType == DRAW_TYPE_BALL_AND_STICK)
    {
      // the operations below are responsible for drawing the different bond
      // types
      int n = bondType == 3 ? 3 : bondType == 2 ? 2 : 1;

      HashMap<Integer, IDrawable> bonds = new HashMap<Integer, IDrawable>(n);

      // if display bond order was not set we should display a middle line for
      // all bond types
      // bond types 1 and 4 need no shifted bonds
      if (bondType != 1 && bondType != 4 && GetSettingsProvider().DisplayBondOrder())
      {
        for (int i = 0; i < n; i++)
        {
          // Each line gets its own color buffer and transform around the shared reference
          // cylinder, so shifting one line leaves the others in place.
          Transform transform = new Transform(ColorBufferBond(GetReferenceCylinderDoubleAndTripleBond(), col1, col2));

          // we have to modify relative positions for different types
          float[] pos = GetSettingsProvider().GetBondShifting(i + 1, n, drawType);
          transform.getTransform().setPos(pos[0], pos[1], pos[2]);
          bonds.put(i, transform);
        }
        return new DrawableCollection(bonds);
      }
      else
      {
        return ColorBufferBond(GetReferenceCylinderBond(), col1, col2);
      }
    }
    return null;
  }

  @Override
  public IDrawable CreateAtom(int drawType)
  {
    // Draw type 4 uses the smaller joint sphere instead of the full ball.
    if (drawType == DRAW_TYPE_STICK)
    {
      return new GLList(GetReferenceJoint());
    }
    else
    {
    	return new GLList(GetReferenceBall());
    }		
  }
  
  @Override
  public ITransform CreateTransform()
  {
    return new GLTransform();
  }

  @Override
  public IDrawable _CreateStaticDrawable(IDrawable drawable)
  {
    return new GLList(drawable);
  }
  
  @Override
  public IDrawable CreateColorBuffer(IDrawable drawable, FloatBuffer colorBuf)
  {
    return new GLColorBuffer(drawable, colorBuf);
  }
  
  @Override
  public IDrawable CreateColorBuffer(IDrawable drawable, float[] colorBuf)
  {
    return new GLColorBuffer(drawable, colorBuf);
  }

}
