/*
 * Holds a mesh in direct NIO buffers and renders it through the inherited gl handle: three floats
 * per vertex and per normal, four color bytes per vertex in an opaque and a half-alpha copy, plus
 * an optional int index array. A constructor sizes the buffers, after which callers fill them with
 * putVertex, putNormal or putColor, and putTriangle or putPolygon before drawing. draw and
 * drawTransparentPart choose between client-array drawing (drawSurface) and a compiled display
 * list (drawRawSurface). Both first shift the indices to zero-based once and compute normals if
 * none were supplied. The draw type selects dots, wireframe, translucent or filled output, an
 * optional bounding box clips it with six planes, and createGData flattens the indexed mesh into a
 * GData vertex stream.
 */
package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.drawing.GData;

import com.jogamp.common.nio.Buffers;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * This class handles triangulated meshes, typically isosurfaces.
 * It can draw vertices (dot), wireframe (mesh) and filled surfaces.
 * It stores vertex data in direct buffers.
 *
 */
public class SurfaceComponent extends GraphicComponent {
    /**
     * Values stored in the inherited drawType; MESH_TYPE and TRANSPARENT_TYPE are the ones
     * hasTransparentPart reports, so draw skips them and drawTransparentPart renders them.
     */
    public static final int DOTTED_TYPE = 1;
    public static final int MESH_TYPE = 2;
    public static final int FILLED_TYPE = 3;
    public static final int TRANSPARENT_TYPE = 4;
    
    /** Default surface color. */
    protected static final float[] DEFAULT_COLOR = {0.8f, 0.8f, 0.8f};
    
    /** Triangle vertices. */
    private FloatBuffer vertices;
    /** Vertex normals. */
    private FloatBuffer normals;
    /** Colors. */
    private ByteBuffer colors;
    /** Colors for transparent drawing. */
    private ByteBuffer trcolors;
    
    /** Indicates constant coloring mode. */
    private boolean constantColoring = true;
    
    /**
     * Flat vertex index list, primitiveNodeCount entries per primitive; it exists only when
     * primitiveCount > 0, so putTriangle and putPolygon need a constructor that sets a positive
     * primitiveCount.
     */
    private int[] primitives;
    /**
     * Next free slot in primitives, advanced by putTriangle and putPolygon.
     */
    private int primitivePointer = 0;
    private int vertexCount = 0;
    private int primitiveCount = 0;

    /** Triangles by default. */
    private int primitiveType = 4; 
    /** 3 vertex in a triangle */
    private int primitiveNodeCount = 3; 

    /** If true, the raw display list is used for surface drawing. */
    private boolean drawWithDisplayList = false;
    
    /** Indicates that the raw display list has been generated. */
    private boolean rawDisplayListIsGenerated = false;
    
    /**
     * GL list id, 0 until first generated; a non-zero id is reused when coloring() forces the list
     * to be recompiled.
     */
    private int rawDisplayList = 0;
    private boolean dotListIsGenerated = false;
    private int dotList = 0;
    /**
     * Set by putTriangle as soon as any index is 0; while false, tidyIndices treats the whole
     * index array as one-based and shifts it down.
     */
    private boolean indicesStartWithZero = false;
    
    /** If true, the surface is clipped based on a bounding box. */
    private boolean clippingEnabled = false;
    
    /** Indicates that certain vertices (colored with exclusiveColor) will not used in drawing. */
    private boolean exclusiveDrawing = false;
        
    /** Color of removed vertices. */
    private byte[] exclusiveColor = Colors.lightgray;
    
    /**
     * May be the very array passed to setColor, or the shared static DEFAULT_COLOR; getColorF
     * hands this array out directly.
     */
    protected float[] color = DEFAULT_COLOR;
    
    /**
     * Separate copy of the RGB components, so getColor3 and getColor3F keep their own array even
     * when color is replaced.
     */
    protected float[] color3 = {0.8f, 0.8f, 0.8f};
    
    private static float[] specular = {0.393548f, 0.271906f, 0.166721f, 1.0f};
    private static float shininess = 2.0f;
    
    
    /**
     * Without a primitive count no index array is allocated, so this mesh is drawn straight from
     * vertex order by directDraw or the non-indexed display-list branch.
     */
    public SurfaceComponent(int vertexCount) {
    	super();
        this.modifiesOrigin = false;
        this.vertexCount = vertexCount;
        drawType = FILLED_TYPE;
        allocate();
    }

    public SurfaceComponent(int vertexCount, int primitiveCount) {
    	super();
        this.modifiesOrigin = false;
        this.vertexCount = vertexCount;
        this.primitiveCount = primitiveCount;
        drawType = FILLED_TYPE;
        allocate();
    }


    /**
     * Defines the drawing type of the surface.
     *
     * @param vertexCount   the number of vertices
     * @param primitiveCount    the number of primitives
     * @param primitiveType   triangle, polygon, etc.
     * @param primitiveNodeCount    number of vertices in a primitive
     */
    public SurfaceComponent(int vertexCount, int primitiveCount, int primitiveType, int primitiveNodeCount) {
    	super();
        this.modifiesOrigin = false;
        this.vertexCount = vertexCount;
        this.primitiveCount = primitiveCount;
        this.primitiveType = primitiveType;
        this.primitiveNodeCount = primitiveNodeCount;
        drawType = FILLED_TYPE;
        allocate();
    }



    /**
     * Builds a GData stream with one entry per index: colors are read as 4-byte groups with the
     * fourth byte dropped, and vertices and normals are read in step, so the normal buffer must
     * exist. Each index i maps to offset i*3 in all three flattened lists. For example, index 5
     * reads elements 15 to 17 of each list. The relative gets move the buffer positions to the
     * end. di.count ends as primitiveNodeCount * primitiveCount.
     */
    public GData createGData() {
    	vertices.rewind();
    	normals.rewind();
    	
    	ArrayList<Float> vertexArray = new ArrayList<Float>(vertices.capacity());
    	ArrayList<Float> normalArray = new ArrayList<Float>(normals.capacity());
    	
    	ArrayList<Short> colorArray = null;
    	
    	if (colors != null) {
    		colors.rewind();
    		colorArray = new ArrayList<Short>(colors.capacity()/4*3);
    		while (colors.remaining() > 0) {
    			colorArray.add((short)colors.get());
    			colorArray.add((short)colors.get());
    			colorArray.add((short)colors.get());
    			colors.get();
    		}
    	}
    	
    	while (vertices.remaining() > 0) {
    		vertexArray.add(vertices.get());
    		normalArray.add(normals.get());
    	}    	
    	
    	GData data = new GData(4);
    	int first = 0;
    	int count = 0;
    	
    	GData.DI di = data.push(4, 0);
    	
    	for (int i = 0; i < primitiveNodeCount * primitiveCount; ++i) {
    		int idx = (primitives[i] * 3);
    		count++;
        	
    		data.addN(
    			new float[] {vertexArray.get(idx), vertexArray.get(idx + 1), vertexArray.get(idx + 2)},
    			new float[] {normalArray.get(idx), normalArray.get(idx + 1), normalArray.get(idx + 2)},
    			new short[] {colorArray.get(idx), colorArray.get(idx + 1), colorArray.get(idx + 2)});
    	}
    
    	di.count = count;
    	first += count;
    	count = 0;
    	
    	return data;
    }    
    
    
    /**
     * Deletes the dot display list if one was built, then clears and drops every buffer and the
     * index array, so no method that reads them can be used afterwards; normals is null-checked
     * because it is only created on demand.
     */
    public void onRemoveGraphicComponent() {
        super.onRemoveGraphicComponent();
        if (dotListIsGenerated) {
            try {
                gl.glDeleteLists(dotList, 1);
            } catch (Exception ex) {
                System.out.println(getClass().getName() + ": error calling glDeleteLists: " + ex.getMessage());
            }
        }
        vertices.clear();
        if (normals != null) {
            normals.clear();
        }
        colors.clear();
        trcolors.clear();
   
        vertices = null;
        normals = null;
        colors = null;
        trcolors = null;
   
        primitives = null;
    }


    /** Specifies whether use a display list for drawing the surface or not. */
    public void setDrawing(boolean b) {
        drawWithDisplayList = b;
    }

    /**
     * Sets the drawing type of connected vertices.
     * @param   primitiveType   acceptable values are the standards from GL
     */
    public void setDrawingPrimitiveType(int primitiveType) {
        this.primitiveType = primitiveType;
    }

    /**
     * Sets the drawing type of connected vertices.
     *
     * @param   primitiveType   acceptable values are the standards from GL
     *
     * @param   primitiveNodeCount  the number of vertices in a primitive
     */
    public void setDrawingPrimitiveType(int primitiveType, int primitiveNodeCount) {
        this.primitiveType = primitiveType;
        this.primitiveNodeCount = primitiveNodeCount;
    }


    //=============================================================================

    public int getVertexCount() {
        return vertexCount;
    }

    /**
     * Vertex i occupies floats 3i to 3i+2, so vertex 2 reads X from float 6; the absolute get
     * leaves the write position unchanged.
     */
    public float getVertexX(int i) {
        return vertices.get(i * 3);
    }

    public float getVertexY(int i) {
        return vertices.get(i * 3 + 1);
    }
    
    public float getVertexZ(int i) {
        return vertices.get(i * 3 + 2);
    }

    /**
     * Adds a vertex to the set of the vertices of the surface.
     *
     * @return  vertex index
     */
    public int putVertex(float vx, float vy, float vz) {
        // The index returned is the vertex count before this write: after two vertices the
        // position is 6, so this returns 2. Writing past the capacity set in allocate throws
        // BufferOverflowException.
        int pos = vertices.position() / 3;
        vertices.put(vx);
        vertices.put(vy);
        vertices.put(vz);
        return pos;
    }

    /**
     * Same indexing as the three-float form; the array's length decides how many floats are
     * written.
     */
    public int putVertex(float[] v) {
        int pos = vertices.position() / 3;
        vertices.put(v);
        return pos;
    }

    /**
     * Returns the normal vector id of the ith vertex.
     */
    public int getNormal(int i) {
        // Returns a GeomCalc vector handle built from the stored components, not the buffer data
        // itself.
        return GeomCalc.newVector(normals.get(i * 3), normals.get(i * 3 + 1), normals.get(i * 3 + 2));
    }

    /**
     * Writes the three components of handle n at absolute positions, leaving the relative write
     * position used by putNormal untouched.
     */
    void setNormal(int i, int n) {
        normals.put(i * 3, GeomCalc.getX(n));
        normals.put(i * 3 + 1, GeomCalc.getY(n));
        normals.put(i * 3 + 2, GeomCalc.getZ(n));
    }

    /**
     * Adds a normal vector to the set of vertex normals.
     */
    public void putNormal(float nx, float ny, float nz) {
        // The first putNormal allocates a buffer sized for vertexCount normals; normals must then
        // be added in vertex order.
        if (normals == null) {
            manuallySetNormals(true);
        }
        normals.put(nx);
        normals.put(ny);
        normals.put(nz);
    }

    /**
     * Adds a normal vector to the set of vertex normals.
     */    
    public void putNormal(float[] n) {
        if (normals == null) {
            manuallySetNormals(true);
        }
        normals.put(n);
    }
    
    /**
     * Writes one raw byte into both color copies, so callers supply all four RGBA bytes
     * themselves.
     */
    public void putColorComponent(byte c) {
        colors.put(c);
        trcolors.put(c);
    }


    /**
     * Alpha 127 is the largest signed byte, used for the opaque copy; the trcolors copy gets about
     * half of that for the translucent draw types.
     */
    public void putColor(byte[] c) { // c has length 3
        colors.put(c[0]);
        colors.put(c[1]);
        colors.put(c[2]);
        colors.put((byte) 127);
        trcolors.put(c[0]);
        trcolors.put(c[1]);
        trcolors.put(c[2]);
        trcolors.put((byte) 63); // 0.5f
    }

    public int[] getPrimitives() {        
        return primitives;
    }

    /**
     * Returns the triangle's ordinal: after the first call primitivePointer is 3, so it returns 0.
     * Any zero index marks the array as already zero-based.
     */
    public int putTriangle(int x, int y, int z) {
        if (!indicesStartWithZero && (x == 0 || y == 0 || z == 0)) {
            indicesStartWithZero = true;
        }
        primitives[primitivePointer++] = x;
        primitives[primitivePointer++] = y;
        primitives[primitivePointer++] = z;
        return (primitivePointer / 3) - 1;
    }

    /**
     * Copies exactly primitiveNodeCount entries from polygon and ignores any extra elements.
     */
    public void putPolygon(int[] polygon) {
        for (int i = 0; i < primitiveNodeCount; i++) {
            primitives[primitivePointer++] = polygon[i];
        }
    }

    /**
     * If the normals are set manually, 
     * a new empty buffer is created.
     * Otherwise the normal vectors are calculated from the primitives.
     */
    public void manuallySetNormals(boolean flag) {
        // true replaces any existing normals with a new empty buffer to be filled by putNormal;
        // false computes them in setNormals.
        if (flag) {
            normals = Buffers.newDirectFloatBuffer(vertexCount * 3);
        }
        else {
        	setNormals();
        }
    }
    
    
    /** Returns the color components as floats. */
	public float[] getColor3F() {
		return color3;
	}	
    
    /** Returns the color components scaled to the 0..127 byte range. */
    public byte[] getColor3() {
    	// Scales each float to 0..255 and halves it into the signed byte range: 0.8 gives 204 and
    	// then 102, and 1.0 gives 255 and then 127.
    	return new byte[] {(byte)((((int)(color3[0] * 255) & 0xFF) >> 1)), 
    			           (byte)((((int)(color3[1] * 255) & 0xFF) >> 1)), 
    			           (byte)((((int)(color3[2] * 255) & 0xFF) >> 1))};           
	}
	
	/** Returns the current color. */
    public Color getColor() {
    	return Utils.toColor(color);
    }
    
	/** Returns the current color. */
    public float[] getColorF() {
    	return color;
    }

    /**
     * Stores c by reference as color but copies its first three components into color3, so later
     * changes to c also affect color.
     */
    public void setColor(float[] c) {
    	color = c;
    	
    	color3[0] = c[0];
    	color3[1] = c[1];
    	color3[2] = c[2];
    	
    }

    /** Sets current color. */
    public void setColor(Color c) {
        setColor(Utils.fromColor(c));
    }


    /** Color of removed vertices. */
    public void setExclusiveColor(byte[] exclusiveColor) {
        this.exclusiveColor = exclusiveColor;
    }

    /** If certain vertices have to be excluded from drawing, set it to true. */
    public void setExclusiveDrawing(boolean b) {
        exclusiveDrawing = b;
    }


    //========= drawing methods =================================================
    
    private void dot() {
        // The dot shape is compiled once and then reused for every vertex and every frame.
        if (!dotListIsGenerated) {
            generateDotList();
            dotListIsGenerated = true;
        }
        gl.glDisable(2896);
        // In per-vertex color mode each vertex takes its own RGB, and vertices matching
        // exclusiveColor are skipped when exclusiveDrawing is on.
        for (int i = 0; i < vertexCount; i++) {
            if (!constantColoring) {
                byte c0 = colors.get(i*4);
                byte c1 = colors.get(i*4 + 1);
                byte c2 = colors.get(i*4 + 2);
                
                if (exclusiveDrawing && (c0 == exclusiveColor[0] && c1 == exclusiveColor[1] && c2 == exclusiveColor[2])) {
                    continue;
                }
                gl.glColor3b(c0, c1, c2);
            }
            // Each dot is translated to its vertex and then multiplied by the matrix
            // GeomCalc.getMatrix returns for irm, inside a push/pop pair so the transforms do not
            // accumulate.
            gl.glPushMatrix();
            gl.glTranslated((double) vertices.get(i*3), (double) vertices.get(i*3 + 1), (double) vertices.get(i*3 + 2));
            gl.glMultMatrixf(GeomCalc.getMatrix(irm), 0);
            gl.glCallList(dotList);
            gl.glPopMatrix();
        }
        gl.glEnable(2896);
    }
    
    
    private void generateDotList() {
        // Allocates the list id only once; later calls recompile into the same id.
        if (dotList == 0) {
            dotList = gl.glGenLists(1);
        }
        
        // Builds a small octagon of radius 0.04 in the XY plane: the center comes first, then the
        // eight rim points, with the first rim point repeated to close the shape.
        double e = 0.04;
        double sqrt2p2 = Math.sqrt(2.0d)/2.0d;
        double s = sqrt2p2 * e;
        
        gl.glNewList(dotList, 4864);
        gl.glBegin(6);
        gl.glVertex3d( 0.0, 0.0, 0.0);
        gl.glVertex3d(  -e, 0.0, 0.0);
        gl.glVertex3d(  -s,  -s, 0.0);
        gl.glVertex3d( 0.0,  -e, 0.0);
        gl.glVertex3d(   s,  -s, 0.0);
        gl.glVertex3d(   e, 0.0, 0.0);
        gl.glVertex3d(   s,   s, 0.0);
        gl.glVertex3d( 0.0,   e, 0.0);
        gl.glVertex3d(  -s,   s, 0.0);
        gl.glVertex3d(  -e, 0.0, 0.0);
        gl.glEnd();
        gl.glEndList();
    }
    
    
    /**
     * Wireframe is the filled path run with blending on, depth writes off and a different polygon
     * mode, and each of these is restored afterward so later drawing is not affected.
     */
    private void mesh() {
        gl.glEnable(3042);
        gl.glDepthMask(false);
        gl.glPolygonMode(1032, 6913);
        gl.glLineWidth(1.0f);
        filled();
        gl.glDisable(3042);
        gl.glDepthMask(true);   
        gl.glPolygonMode(1032, 6914);
    }
    
    
    /**
     * Exclusion takes precedence over the indexed and direct paths; all three read the client
     * arrays that drawSurface sets up, so filled only works when called from there.
     */
    private void filled() {
        if (exclusiveDrawing) {
            drawNonColored();
        } else if (primitiveCount > 0) {
            indexedDraw();
        } else {
            directDraw();
        }
    }   
    
    /**
     * Like mesh, but with filled polygons and face culling enabled; drawSurface re-enables culling
     * after the draw.
     */
    private void transparent() {               
        gl.glEnable(3042);
        gl.glDepthMask(false);
        gl.glEnable(2884);
        gl.glCullFace(1029);
        filled();
        gl.glDisable(3042);
        gl.glDepthMask(true);   
    }
    
    /**
     * Draws each normal as a red segment from its vertex to vertex plus normal, so its visible
     * length equals the normal's magnitude.
     */
    private void normals() {    
        gl.glDisable(2896);
        gl.glColor3bv(Colors.red, 0);
        gl.glBegin(1);
        for (int i = 0; i < vertexCount; i++) {
            gl.glVertex3f(vertices.get(i*3), vertices.get(i*3 + 1), vertices.get(i*3 + 2));
            gl.glVertex3f(vertices.get(i*3) + normals.get(i*3), vertices.get(i*3 + 1) + normals.get(i*3 + 1), vertices.get(i*3 + 2) + normals.get(i*3 + 2));
        }
        gl.glEnd();
        gl.glEnable(2896);
    }
    
    
    private void directDraw() {
        gl.glDrawArrays(primitiveType, 0, vertexCount);
    }
    
    
    /**
     * Wraps the index array on every call, so indices changed later are picked up without extra
     * copying.
     */
    private void indexedDraw() {
        gl.glDrawElements(primitiveType, primitiveNodeCount * primitiveCount, 5125, IntBuffer.wrap(primitives));
    }
    
    
    
    /**
     * Emits indices one by one through glArrayElement and drops a whole primitive if any of its
     * vertices has exclusiveColor's RGB; alpha is not compared. Under constant coloring nothing is
     * excluded.
     */
    private void drawNonColored() {
        gl.glBegin(primitiveType);
        for (int i = 0; i < primitiveCount; i++) {
            boolean draw = true;
            if (!constantColoring) {
                for (int j = 0; j < primitiveNodeCount; j++) {
                    int vi = primitives[i * primitiveNodeCount + j];
                    if (colors.get(vi*4) == exclusiveColor[0] &&
                        colors.get(vi*4 + 1) == exclusiveColor[1] &&
                        colors.get(vi*4 + 2) == exclusiveColor[2]) {
                        draw = false;
                        break;
                    }
                }
            }
            if (draw) {
                for (int j = 0; j < primitiveNodeCount; j++) {
                    gl.glArrayElement(primitives[i * primitiveNodeCount + j]);
                }                
            }
        }
        gl.glEnd();
    }
    
    
    /**
     * Unlike draw, this renders every draw type, so translucent meshes can be drawn in a separate
     * pass.
     */
    public void drawTransparentPart() {
    	
        if (visible && gl != null) {

        	if (vertexCount == 0) {
                return;
            }
            
            if (drawWithDisplayList) {
	            drawRawSurface();
	        } 
	        else {
	            drawSurface();
	        }
        }
    }
    
    
    /**
     * Empty meshes return early; mesh and transparent types are left to drawTransparentPart.
     */
    public void draw() {
    	
        if (visible && gl != null) {

            if (vertexCount == 0) {
                return;
            }
            
            if (drawType != MESH_TYPE && drawType != TRANSPARENT_TYPE) {	            
                if (drawWithDisplayList) {
	                drawRawSurface();
	            } 
	            else {	            	
	                drawSurface();
	            }	            
            }                                        
        }
    }    


    /**
     * Translucent types get alpha 0.5 and read the trcolors copy, while other types read the
     * opaque colors. Indices are made zero-based before any array drawing. The client color array
     * and the six clip planes are enabled only for this draw and turned off again at the end.
     */
    protected void drawSurface() {
        gl.glDisable(2884); 
        if (drawType == MESH_TYPE || drawType == TRANSPARENT_TYPE) {
            gl.glColor4f(color[0], color[1], color[2], 0.5f);
        } else {
            gl.glColor3f(color[0], color[1], color[2]);
        }
        tidyIndices();
        // position(0) rewinds the buffers so GL reads from the first vertex, whatever position the
        // put calls left behind.
        gl.glVertexPointer(3, 5126, 0, vertices.position(0));
        if (normals == null) {
            manuallySetNormals(false);
        }
        gl.glNormalPointer(5126, 0, normals.position(0));
        
        if (!constantColoring) {
            gl.glEnableClientState(32886);

            if (drawType == MESH_TYPE || drawType == TRANSPARENT_TYPE) {
                gl.glColorPointer(4, 5120, 0, trcolors.position(0));
            }
            else {
                gl.glColorPointer(4, 5120, 0, colors.position(0));                
            }
        }
        
        if (clippingEnabled) {
            setClippingPlanes();
            gl.glEnable(12288);
            gl.glEnable(12289);
            gl.glEnable(12290);
            gl.glEnable(12291);
            gl.glEnable(12292);
            gl.glEnable(12293);
        }
        if (drawType == DOTTED_TYPE) {
            dot();
        } else if (drawType == MESH_TYPE) {
            mesh();
        } else if (drawType == TRANSPARENT_TYPE) {
            transparent();
        } else if (drawType == FILLED_TYPE) {          
            filled();
        }
        if (!constantColoring) {
            gl.glDisableClientState(32886);
        }
        gl.glEnable(2884); 
        if (clippingEnabled) {
            gl.glDisable(12288);
            gl.glDisable(12289);
            gl.glDisable(12290);
            gl.glDisable(12291);
            gl.glDisable(12292);
            gl.glDisable(12293);
        }
    }
    
    
    /**
     * The display list is compiled on first use and reused until coloring() resets the flag, so
     * vertex, color or normal changes made later do not show until then. Dots are drawn directly
     * rather than from the list.
     */
    protected void drawRawSurface() {
        tidyIndices();
    	if (!rawDisplayListIsGenerated) {
            generateRawDisplayList();
            rawDisplayListIsGenerated = true;
        }        
        gl.glDisable(2884); 
        if (drawType == MESH_TYPE || drawType == TRANSPARENT_TYPE) {
            gl.glColor4f(color[0], color[1], color[2], 0.5f);
        } else {
            gl.glColor3f(color[0], color[1], color[2]);
        }

        if (normals == null) {
            manuallySetNormals(false);
        }
        
        if (clippingEnabled) {
            setClippingPlanes();
            gl.glEnable(12288);
            gl.glEnable(12289);
            gl.glEnable(12290);
            gl.glEnable(12291);
            gl.glEnable(12292);
            gl.glEnable(12293);
        }
        // Non-filled types draw with blending on and depth testing off, both restored after the
        // list is called.
        if (drawType != FILLED_TYPE) {
            gl.glEnable(3042);
            gl.glDisable(2929); 
        }
        if (drawType == MESH_TYPE) {
            gl.glPolygonMode(1032, 6913);
        }
        if (drawType == DOTTED_TYPE) {
            dot();
        } else {
            gl.glCallList(rawDisplayList);
            
        }
        if (drawType == MESH_TYPE) {
            gl.glPolygonMode(1032, 6914);
        }
        if (drawType != FILLED_TYPE) {
            gl.glDisable(3042);      
            gl.glEnable(2929);
        }
        gl.glEnable(2884); 
        if (clippingEnabled) {
            gl.glDisable(12288);
            gl.glDisable(12289);
            gl.glDisable(12290);
            gl.glDisable(12291);
            gl.glDisable(12292);
            gl.glDisable(12293);
        }
    }


    /**
     * Bakes immediate-mode vertices into a display list: the indexed branch walks primitives, and
     * the other branch walks vertices in order. Per-vertex colors and exclusion apply only when
     * constantColoring is off, since exclusiveColor is compared against the colors buffer. Each
     * vertex sends its normal before its position so the normal applies to it.
     */
    protected void generateRawDisplayList() {
        if (rawDisplayList == 0) {
            rawDisplayList = gl.glGenLists(1);
        }
        gl.glNewList(rawDisplayList, 4864);
        if (primitiveCount > 0) {
            gl.glBegin(primitiveType);
            for (int t = 0; t < primitiveCount; t++) {

                boolean draw = true;
                int vi;
                if (!constantColoring) {
                    if (exclusiveDrawing) {
                        for (int j = 0; j < primitiveNodeCount; j++) {
                            vi = primitives[t * primitiveNodeCount + j];
                            if (colors.get(vi * 4) == exclusiveColor[0] &&
                                colors.get(vi * 4 + 1) == exclusiveColor[1] &&
                                colors.get(vi * 4 + 2) == exclusiveColor[2]) {
                                draw = false;
                                break;
                            }
                        }
                    }
                    if (draw) {
                        for (int j = 0; j < primitiveNodeCount; j++) {
                            vi = primitives[t * primitiveNodeCount + j];
                            gl.glColor3b(colors.get(vi * 4), colors.get(vi * 4 + 1), colors.get(vi * 4 + 2));
                            gl.glNormal3f(normals.get(vi * 3), normals.get(vi * 3 + 1), normals.get(vi * 3 + 2));
                            gl.glVertex3f(vertices.get(vi * 3), vertices.get(vi * 3 + 1), vertices.get(vi * 3 + 2));
                        }
                    }
                }
                else {
                    for (int j = 0; j < primitiveNodeCount; j++) {
                        vi = primitives[t * primitiveNodeCount + j];
                        gl.glNormal3f(normals.get(vi * 3), normals.get(vi * 3 + 1), normals.get(vi * 3 + 2));
                        gl.glVertex3f(vertices.get(vi * 3), vertices.get(vi * 3 + 1), vertices.get(vi * 3 + 2));
                    }
                }
            }
            gl.glEnd();
        } else {
            gl.glBegin(primitiveType);
            for (int i = 0; i < vertexCount; i++) {
                if (!constantColoring) {
                    byte c0 = colors.get(i*4);
                    byte c1 = colors.get(i*4 + 1);
                    byte c2 = colors.get(i*4 + 2);
                    if (exclusiveDrawing && (c0 == exclusiveColor[0] && c1 == exclusiveColor[1] && c2 == exclusiveColor[2])) {
                        continue;
                    }
                    gl.glColor3b(c0, c1, c2);
                }
                gl.glNormal3f(normals.get(i*3), normals.get(i*3 + 1), normals.get(i*3 + 2));
                gl.glVertex3f(vertices.get(i*3), vertices.get(i*3 + 1), vertices.get(i*3 + 2));
            }
            gl.glEnd();
        }
        gl.glEndList();
    }

    
    protected void drawSelection(int mode) {
    }
    


    //=============================================================================

    private void allocate() {
        // Colors take four bytes per vertex (RGB plus alpha); the index array is created only for
        // a positive primitive count.
        vertices = Buffers.newDirectFloatBuffer(vertexCount * 3);
        colors = Buffers.newDirectByteBuffer(vertexCount * 4);
        trcolors = Buffers.newDirectByteBuffer(vertexCount * 4);
        if (primitiveCount > 0) {
            primitives = new int[primitiveCount * primitiveNodeCount];
        }   
    }
    
    
    /**
     * Runs at most once per mesh: if no zero index was seen, every index is decremented, so 1, 2,
     * 3 become 0, 1, 2, and the flag blocks a second shift.
     */
    private void tidyIndices() {
        if (!indicesStartWithZero) {
            for (int i = 0; i < primitiveCount * primitiveNodeCount; i++) {
                primitives[i]--;
            }
            indicesStartWithZero = true;
        }
    }

 
    /**
     * Calculates a normal vector for each primitive from its first three vertices.
     */
    private void setNormals() {
        // For each primitive, it takes the differences d and e from the first index to the second
        // and third, combines them into a vector, normalizes it and appends it through putNormal.
        // The GeomCalc handle is deleted once its components have been copied.
        normals = Buffers.newDirectFloatBuffer(primitiveCount * 3);
        for (int i = 0; i < primitiveCount; i++) {
            int i1 = primitives[i * 3];
            int i2 = primitives[i * 3 + 1];
            int i3 = primitives[i * 3 + 2];
            float dx = vertices.get(i2) - vertices.get(i1);
            float dy = vertices.get(i2 + 1) - vertices.get(i1 + 1);
            float dz = vertices.get(i2 + 2) - vertices.get(i1 + 2);
    
            float ex = vertices.get(i3) - vertices.get(i1);
            float ey = vertices.get(i3 + 1) - vertices.get(i1 + 1);
            float ez = vertices.get(i3 + 2) - vertices.get(i1 + 2);
    
            int n = GeomCalc.newVector(
                    dx * ey - dy * ex,
                    dz * ex - dx * ez,
                    dy * ez - dz * ey
                    );            
            GeomCalc.normalize(n);
            putNormal(GeomCalc.getX(n), GeomCalc.getY(n), GeomCalc.getZ(n));
            GeomCalc.deleteVector(n);
        }
    }
    
    
    /**
     * Passing true switches to per-vertex colors and replaces both color buffers with empty ones,
     * so colors must be supplied after this call. Either way the display list is marked for
     * regeneration.
     */
    public void coloring(boolean c) {
        constantColoring = !c;
        rawDisplayListIsGenerated = false;
        if (c && colors != null) {
            colors = Buffers.newDirectByteBuffer(vertexCount * 4);
            trcolors = Buffers.newDirectByteBuffer(vertexCount * 4);
        }
    }


    /**
     * "Off" only hides the component and leaves drawType as it was; the other names set drawType
     * without changing visibility, and any unrecognized string selects TRANSPARENT_TYPE.
     */
    public void setDrawType(String type) {
        if (type.equals("Off")) {
            this.visible = false;
        } else if (type.equals("Dot")) {
            this.drawType = DOTTED_TYPE;
        } else if (type.equals("Mesh")) {
            this.drawType = MESH_TYPE;
        } else if (type.equals("Solid")) {
        	this.drawType = FILLED_TYPE;
        } else {
            this.drawType = TRANSPARENT_TYPE;
        }
    }

    
    /**
     * Interpret SurfaceComponent specific draw properties.
     */
    public void setDrawProperty(String propertyName, String propertyValue) {
        if (propertyName.equals("Surface.DrawType")) {
            setDrawType(propertyValue);
        }
    }


    public boolean hasTransparentPart() {
        return drawType == MESH_TYPE || drawType == TRANSPARENT_TYPE;
    }
    
    public int getDrawType() {
        return drawType;
    }
    
    
    public boolean isClipped() {
        return clippingEnabled;
    }


    /**
     * Replaces the inherited bounding box contents with bb and turns clipping on; the six planes
     * are computed from it on each draw.
     */
    public void clipSurface(BoundingBox bb) {
        boundingBox.clear();
        boundingBox.setWithCondition(bb);
        clippingEnabled = true;
    }


    /**
     * Each plane (a, b, c, d) keeps points where ax + by + cz + d >= 0. For example, minx = -2
     * gives (1, 0, 0, 2), which keeps x >= -2, and maxx = 5 gives (-1, 0, 0, 5), which keeps x <=
     * 5.
     */
    private void setClippingPlanes() {
        gl.glClipPlane(12288, new double[] {1.0d, 0.0d, 0.0d, -boundingBox.minx()}, 0);
        gl.glClipPlane(12289, new double[] {0.0d, 1.0d, 0.0d, -boundingBox.miny()}, 0);
        gl.glClipPlane(12290, new double[] {0.0d, 0.0d, 1.0d, -boundingBox.minz()}, 0);
        gl.glClipPlane(12291, new double[] {-1.0d, 0.0d, 0.0d, boundingBox.maxx()}, 0);
        gl.glClipPlane(12292, new double[] {0.0d, -1.0d, 0.0d, boundingBox.maxy()}, 0);
        gl.glClipPlane(12293, new double[] {0.0d, 0.0d, -1.0d, boundingBox.maxz()}, 0);
    }
    
}
