package beldetia.clustering;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * loads the space from an inputstream.
 */
final class SpaceInputStream implements SpaceLoader {
	
	/**
	 * BufferedReader that receives the objects to be processed.
	 */
	private BufferedReader br = null;
	
	/**
	 * whether each input line starts with the id of the compound.
	 */
	private boolean readid;

    
    /**
     * @param is the inputstream that will feed this instance.
     */
    public SpaceInputStream(InputStream is) {
    	br = new BufferedReader(new InputStreamReader(is));
    	this.readid = readid;
    }
    
    private int actid = 0;
    private float[] weights = null;
    
    /**
     * loads the space from the inputstream received by the constructor.
     * returns with the loaded ChemicalSpace object
     */
    public ChemicalSpace loadSpace(int fpsize, int dimensions, float[] weights, boolean readid) throws IOException {
        ChemicalSpace space = new ChemicalSpace(weights, fpsize, dimensions);
        int index = 0;
        this.weights = weights;
        this.readid = readid;
        String line = null;
        
        while ((line = br.readLine()) != null) {
        	ACompoundInTheSpace c = loadOne(index, line, fpsize, dimensions);
        	space.add(c);
            index++;
        }
        
        return space;
    }
    
    /**
     * loading one compound.
     */
    private ACompoundInTheSpace loadOne(int index, String line, int fpsize, int dimensions) throws IOException {
    	// Each line holds whitespace-separated tokens: an optional id, then fpsize/32 fingerprint
    	// ints, then the coordinates.
    	int[] fp = new int[fpsize/32];
    	float[] coordinates = (dimensions==0)?null:new float[dimensions];

        StringTokenizer st = new StringTokenizer(line);
        
        int id;
        
        if (readid) {
        	id = Integer.parseInt(st.nextToken());
        } else {
        	id = ++actid;
        }

        // The counter starts at 2 whatever readid is; it only indexes the arrays, while the
        // tokenizer supplies the tokens in order.
        int i = 2;
        int start;
        
        for (; i < fp.length + 2; i++) {
            fp[i-2] = Integer.parseInt(st.nextToken());
        }
        
        start = i;
        
        for (; i < fp.length + 2 + dimensions; i++) {
        	// i - start runs from 0 to dimensions - 1, so the weight used is weights[j+1], as in
        	// the database loader. NaN is rejected only for coordinates; malformed numbers fail in
        	// the parse calls.
        	float f = (float) (Float.parseFloat(st.nextToken()) * Math.sqrt(weights[i - start + 1]));
        	if (Float.isNaN(f))
        		throw new IOException("NaN float value given!");
        	coordinates[i - start] = f;
        }
        
        ACompoundInTheSpace c = new ACompoundInTheSpace(index, id, fp, fpsize, coordinates);
        
        return c;
    }

    /**
     * reconstructs a space from for instance a file fed earlier by NearestNeib
     * @return a ChemicalSpace loaded from a file
     * @throws IOException
     */
    public ChemicalSpace loadSpaceFromNNeibFile() throws IOException {
        // Each line holds an id followed by 1-based neighbour indexes, and line n describes the
        // compound at index n - 1.
        ChemicalSpace space = new ChemicalSpace(null, 0, 0);
        int index = 0;
        String line = null;

        while ((line = br.readLine()) != null) {
            if (space.size() <= index)
                space.setSize(index + 1);
            ACompoundInTheSpace c = space.get(index);
            // A neighbour named before its own line already exists as a placeholder with id -1. It
            // is reused here, so earlier neighbour links point to the object that receives the
            // real id.
            if (c == null)
                c = new ACompoundInTheSpace(index, -1, null, 0, null);
            space.set(index, c);
            loadOneFromNNeibFile(c, space, line);
            index++;
        }
        return space;
    }

    private void loadOneFromNNeibFile(ACompoundInTheSpace c, ChemicalSpace space, String line) {
        StringTokenizer st = new StringTokenizer(line);
        int id = Integer.parseInt(st.nextToken());
        c.setId(id);
        while (st.hasMoreTokens()) {
            // Indexes are converted from 1-based to 0-based. For example, the line "7 3 5" sets id
            // 7 and links to the compounds at indexes 2 and 4.
            int nindex = Integer.parseInt(st.nextToken()) - 1;
            if (space.size() <= nindex)
                space.setSize(nindex + 1);
            ACompoundInTheSpace neib  = space.get(nindex);
            if (space.get(nindex) == null) {
                // Compounds referenced before their own line are created with id -1, no
                // fingerprint and no coordinates.
                neib = new ACompoundInTheSpace(nindex, -1, null, 0, null);
                space.set(nindex, neib);
            }
            c.neighbours().add(neib);
        }
    }

}
