package beldetia.marvin.modules.mprop;

import beldetia.common.util.MProgressMonitor;
import beldetia.core.spi.MPropHandlerIface;
import beldetia.formats.MolFormatException;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Gaussian Cube format implementation
 *
 */
public class VolumetricData extends MProp {

    private static final String SEP = "\t";
    
    private static final String COMMENT1 = "Gaussian Cube file with atom data.";
    
    private static final String COMMENT2 = "No surface data provided.";

    /**
     * The cube file format uses atomic units every other format uses Angstrom - the library uses A.
     */
    private static final float BOHR_TO_ANGSTROMS_FACTOR = 0.5291772F;
    private static final float ANGSTROMS_TO_BOHR_FACTOR = 1.889726F;

    public String comment1 = COMMENT1;
    public String comment2 = COMMENT2;
    
    public float[] origo = new float[3];

    public float[][] axes = new float[3][3];

    public float[] step = new float[3];

    public float[][][] grid = null;
    
    public int[] size = new int[3];
    
    /**
     * Dummy 1 point surface.
     */
    public VolumetricData(){
    	setDummyData();
    }

    public VolumetricData(String sval) throws MolFormatException {
    	this(sval, null);
    	
    }

    public VolumetricData(String sval, MProgressMonitor pmon) throws MolFormatException{
    	new Parser(sval, pmon).parseVolumetricData();
    	// The file holds Bohr values; they are turned into Angstrom once, right after parsing, and
    	// toString multiplies them back.
    	convertAfterImport();
    }
    
    /**
     * This should be used very carefully since no parsing takes place
     */
    public VolumetricData(float[][] axes, float[] step, float[] origo, float[][][] grid){
    	super();
    	this.comment1 = COMMENT1;
    	this.comment2 = COMMENT2;
    	// The arrays are stored as given, not copied, and no unit conversion is applied, so they
    	// must already be in Angstrom.
    	this.axes = axes;
    	this.step = step;
    	this.origo = origo;
    	this.grid = grid;
    	this.size= new int[3];
    	// The grid must be non-empty in every dimension, otherwise reading the inner lengths
    	// throws.
    	this.size[0] = grid.length;
    	this.size[1] = grid[0].length;
    	this.size[2] = grid[0][0].length;
    }    
    
    
    /**
     * Dummy 1 point surface initialization
     */
    private void setDummyData() {
    	// comments
    	comment1 = COMMENT1;
    	comment2 = COMMENT2;
    	// one grid point along each axis, unit axes
    	size[0] = size[1] = size[2] = 1;
    	axes[0][0] = 1;
    	axes[1][1] = 1;
    	axes[2][2] =1;
    	// step
    	// x		y		z
    	// 1		1		1
    	step[0] = step[1] = step[2] = 1;
    	
    	// grid
    	grid = new float[1][1][1];
    	grid[0][0][0] = 0;
	}

	/*
	 * convert a value from Angstrom scale to Bohr scale
	 */
	private static float convertBeforeExport(float v){
		return v * ANGSTROMS_TO_BOHR_FACTOR;
	}
    
    
    private void convertAfterImport() {
    	convert(BOHR_TO_ANGSTROMS_FACTOR);
	}
	/**
	 * Only origo, step and axes are scaled; grid values are taken as they are.
	 */
	private void convert(float factor){
    	for(int i = 0; i <3; i++){
    		origo[i]*=factor;
    		step[i]*=factor;
    		for(int j = 0; j <3;j++){
    			axes[i][j]*=factor;
    		}
    	}
    }
    
    class Parser {

    	int pos = 0;
	    String sval = null;
	    int len = 0;
    	MProgressMonitor pmon = null;
    	
    	
    	Parser(String sval, MProgressMonitor pmon){
        	super();
	        this.sval = sval;
    	    len = sval.length();
	        this.pmon = pmon;
    	}

    	void parseVolumetricData() throws MolFormatException{
    		initProgress();
    		parseComments();
    		// The origin line follows the two free-text comment lines, which readLine has already
    		// consumed including their newlines.
    		pos = findWordStart();//skip whitespace before the origin
    		parseOrigo();
    		setProgress(5);
    		parseAxes();
    		setProgress(10);
    		parseGrid();
    		setProgress(100);
    	}
 	
    	void parseComments() throws MolFormatException {
    		comment1 = readLine();
    		comment2 = readLine();
    	}
    	
    	void parseOrigo() throws MolFormatException{
    		// read origin coordinates
    		origo[0] = readFloat();
    		origo[1] = readFloat();
    		origo[2] = readFloat();
    	}
    	
    	void parseAxes() throws MolFormatException{
    		for(int i = 0; i < 3;i++){
    			// read nr of data points in each axes dimension-> z y x order
    			size[2-i] = Math.abs(readInteger()); 
    			// get step direction data
    			axes[i][0] = readFloat();
    			axes[i][1] = readFloat();
    			axes[i][2] = readFloat();
    			// step size along this axis
    			step[i]=axes[i][i];
    		}
    	}
    	
    	void parseGrid() throws MolFormatException{
    		// Sizes come from Math.abs of the header counts, so zero is the only bad value that
    		// reaches here; it would make the loops empty and divide by zero in the progress step.
    		if (size[0] < 1 || size[1] < 1 || size[2] < 1) {
    			throw new MolFormatException("invalid grid size: " + size[2] + " " + size[1] + " " + size[0]);
    		}
    		// every grid value takes at least one character of the remaining input
    		long count = (long) size[0] * size[1] * size[2];
    		// Every grid value needs at least one character of the remaining input, so more values
    		// than characters left cannot be parsed; rejecting that here keeps a huge header from
    		// allocating the grid.
    		if (count > len - pos) {
    			throw new MolFormatException("grid size exceeds the available data: " + size[2] + " " + size[1] + " " + size[0]);
    		}
    		// The grid is indexed [z][y][x]: size[0] is the count from the third axis line,
    		// size[2] the count from the first.
    		grid = new float[size[0]][size[1]][size[2]];
    		// order on file: z < y < x
    		int pl = 90/size[2];// the remaining 90% of progress is split over the outer loop
    		for(int ix = 0; ix < size[2]; ix++){
	    		for(int iy = 0; iy < size[1]; iy++){
    				for(int iz = 0; iz < size[0]; iz++){
	    				grid[iz][iy][ix] = readFloat(); 
       				}
	    		}
	    		setProgress(10+ix*pl);
    		}
    	}
 
    	
    	// ---------------------- parser tools

	
	    private int findWordEnd() {
	        int i = pos;
	        for (; i < len && !Character.isWhitespace(sval.charAt(i)); i++);
	        return i;
	    }
	
	    private int findWordStart() {
	        int i = pos;
	        for (; i < len && Character.isWhitespace(sval.charAt(i)); i++);
	        return i;
	    }
	
	    private int findLineEnd() {
	        int i = pos;
	        while (i < len && sval.charAt(i) != '\n') {
	            i++;
	        }
	        return i;
	    }
	
	    private int readInteger() throws MolFormatException {
	        int i = pos;
	        int result;
	        // Tokens end at whitespace, and afterwards the position skips to the next token, so
	        // tokens may be spread across lines in any way.
	        pos = findWordEnd();
	        try {
	            result = Integer.parseInt(sval.substring(i, pos));
	        } catch (NumberFormatException e) {
	            throw new MolFormatException(sval.substring(i, pos) + " - integer expected at position: " + i);
	        }
	        pos = findWordStart();
	        
	        return result;
	    }
	
	    private float readFloat() throws MolFormatException {
	        int i = pos;
	        float result;
	        pos = findWordEnd();
	        try {
	            result = Float.parseFloat(sval.substring(i, pos));
	        } catch (NumberFormatException e) {
	            throw new MolFormatException(sval.substring(i, pos) + " - float expected at position: " + i);
	        }
	        pos = findWordStart();
	        
	        return result;
	    }
	    
	    /**
	     * reads a whole line from file then moves to the beginning of the next line
	     */
	    private String readLine() throws MolFormatException {
	    	int i = pos;
	        pos = findLineEnd();
	        String line = sval.substring(i, pos);
	        // If the input ends without a newline, the position stays at the end.
	        if(pos<len){
	        	pos++;
	        }
	        
	    	return line;
	    }
	
	    private void initProgress() {
	        if (pmon != null) {
	            pmon.initProgressMonitor("Reading volumetric data", 0, 100);
	        }
	    }
	
	    private void setProgress(int i) {
	        if (pmon != null) {
	            pmon.setProgressValue(i);
	        }
	    }
    }
    
    
    // -------------- Implement abstract ------------------------ 

   @Override
   @Deprecated
   public String convertToString(String fmt, int flags) throws IllegalArgumentException {
       MPropHandlerIface handler = (MPropHandlerIface)MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
       return handler.convertToString(this, fmt);
   }
   
    /**
     * Writes the data in Gaussian Cube format.
     */
    @Override
	public String toString() {
		StringBuffer b = new StringBuffer();
	    b.append(comment1 + "\n" + comment2);
//ORIGIN
	    b.append("\n"+convertBeforeExport(origo[0])+"\t"+convertBeforeExport(origo[1])+"\t"+convertBeforeExport(origo[2]));
//RESOLUTION AXES-SIZES    
	    b.append("\n"+size[2]+"\t"+convertBeforeExport(axes[0][0])+"\t"+convertBeforeExport(axes[0][1])+"\t"+convertBeforeExport(axes[0][2]));
	    b.append("\n"+size[1]+"\t"+convertBeforeExport(axes[1][0])+"\t"+convertBeforeExport(axes[1][1])+"\t"+convertBeforeExport(axes[1][2]));
	    b.append("\n"+size[0]+"\t"+convertBeforeExport(axes[2][0])+"\t"+convertBeforeExport(axes[2][1])+"\t"+convertBeforeExport(axes[2][2]));
	    b.append("\n");
//GRID
	    b.append(convertGridToString());
	    return new String(b);
	}

    /**
     * This function converts the grid values in an array build of float[].... to
     * a string.
     * 
     * @return : the converted string.
     */
    
    public String convertGridToString() {
	        // create decimal format for the results
	        DecimalFormat df = new DecimalFormat("0.00000E00", DecimalFormatSymbols.getInstance(Locale.US));
	        StringBuffer s = new StringBuffer();
	        int k =0;
//INVERSE ORDER OF LOOPS FOR INDICES: Z - Y - X  order!!!
	        for(int ix = 0; ix < size[2];ix++){
	        	for(int iy = 0; iy < size[1];iy++){
	        		for(int iz = 0; iz < size[0];iz++) {
//SPACE+NUMBER FILLS UP +1 BYTE for NEGATIVE NUMBERS
		        		s.append((grid[iz][iy][ix]>0)?"  ":" ");
		        		s.append(df.format(grid[iz][iy][ix]));
		        		//6 columns
		        		if (++k == 6) {
		        			s.append("\n");
		        			k = 0;
		        		}
	        		}	
	        	}
	        }
//make sure the output ends with a newline
	        if (s.charAt(s.length() -1) != '\n') {
	        	s.append("\n");
	        }
	        return s.toString();
	    }

    @Override
    public Object getPropValue() {
        return this;
    }
    
        
    @Override
    public String getPropType() {
        return "VolumetricData";
    }

    @Override
    public String getPropXSDType() {
        return "ENTITY";
    }

	@Override
	public MProp cloneProp() {
		// The default constructor creates arrays of length 3, which the loops below fill.
		VolumetricData vd = new VolumetricData();
		vd.comment1 = this.comment1;
		vd.comment2 = this.comment2;
		for(int i =0; i <this.origo.length;i++){
			vd.origo[i] = this.origo[i];
		}
		for(int i =0; i <this.axes.length;i++){
			for(int j =0; j <this.axes[i].length;j++){
				vd.axes[i][j] = this.axes[i][j];
			}
		}
		for(int i =0; i <this.step.length;i++){
			vd.step[i] = this.step[i];
		}
		for(int i =0; i <this.size.length;i++){
			vd.size[i] = this.size[i];
		}
		// The copy takes its dimensions from size, so size must match the grid's real shape.
		vd.grid = new float[this.size[0]][this.size[1]][this.size[2]];
		for(int i =0; i <this.grid.length;i++){
			for(int j =0; j <this.grid[i].length;j++){
				System.arraycopy(this.grid[i][j], 0, vd.grid[i][j], 0, this.grid[i][j].length);
			}
		}
		return vd;
	}

	
	
    
    
}
