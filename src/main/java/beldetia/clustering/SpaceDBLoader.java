/*
 * Builds a ChemicalSpace from the rows of one SQL query, one compound per row. loadOne reads each
 * row's columns, and loadSpace adds the compounds and prepares the inverted file. The statement is
 * prepared in the constructor and closed at the end of loadSpace, so each instance serves one
 * load. Unless the repository metadata holds a valid cluster registration code, loading is capped
 * by MAX_COUNT_CLUSTERING_DEMO.
 */
package beldetia.clustering;

import beldetia.jchem.base.search.ObsoleteRegistrationCodeSupport;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureRepositoryMetaData;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * loads the space from a database.
 * STORED FINGERPRINTS MUST BE LOADED IN ROW BY ROW!!!
 */
final class SpaceDBLoader implements SpaceLoader {

    /**
     * the PreparedStatement that will be used for the database query.
     */
    private PreparedStatement pstmt = null;
    
    /**
     * Set by loadSpace before any row is read; loadOne uses entries from index 1 upward to scale
     * coordinates.
     */
    private float[] weights = null;
    
	/**
     * 
     * @param conh the connectionhandler that will be used.
     * @param sql the sql query text as a string.
     * @throws SQLException
     */
    public SpaceDBLoader(ConnectionHandler conh, String sql) throws SQLException {
        pstmt = conh.getConnection().prepareStatement(sql);
        try {
        	// Any failure while reading the registration code is swallowed, which leaves
        	// isDemoMode true.
        	StructureRepositoryMetaData metaData = PersistenceObjectFactory.createRepositoryMetaData(conh); 
        	long code = metaData.getObsoleteRegistrationCodes().clusterRegistrationCode;
        	if (code != 0 && ObsoleteRegistrationCodeSupport.isValidClusterRegistrationCode(code))
        		isDemoMode = false;
        } catch (Throwable throwable){
        }
    }
    
    private boolean isDemoMode = true;
    private boolean readid = true;
    /**
     * Counter for generated ids when readid is false; it is not reset, so ids keep rising across
     * calls.
     */
    private int actid = 0;
    public static final int MAX_COUNT_CLUSTERING_DEMO = 1000;
    
    /**
     * loads the chemical space from the data received by the pstments in the constructor.
     */
    public ChemicalSpace loadSpace(int fpsize, int dimensions, float[] weights, boolean readid) throws SQLException, InvalidLicenseKeyException {
        ResultSet rs = null;
        this.readid = readid;
        ChemicalSpace space = new ChemicalSpace(weights, fpsize, dimensions);
        this.weights = weights;
        try {
            rs = pstmt.executeQuery();
            
            int i = 0;
            int max = MAX_COUNT_CLUSTERING_DEMO;
            
            while (rs.next()) {
                space.add(loadOne(i, rs, fpsize, dimensions));
                // The check runs after the add, so with max 1000 the row at i == 1000 (the 1001st)
                // is added and then the exception is thrown.
                if (isDemoMode && i == max )
                	throw new InvalidLicenseKeyException("Error! Clustering is limited to "+max+" structures in demo mode.\n" +
                			"Please contact sales@vendor.example for a license key.");
                i++;
            }
        }
        catch (SQLException sqle) {
            // A failed load clears the partial space and rethrows, so the caller never gets a
            // half-filled space.
            space.clear();
            space = null;
            throw sqle;
        }
        catch (InvalidLicenseKeyException ile) {
            space.clear();
            space = null;
            throw ile;
        }
        finally {
            if (rs != null) rs.close();
            if (pstmt != null) pstmt.close();
        }
        // Runs only after every row has loaded without error.
        space.prepareInvertedFile();
        return space;
    }

    /**
     * loads one compound.
     */
    private ACompoundInTheSpace loadOne(int index, ResultSet rs, int fpsize, int dimensions) throws SQLException {
    	int i = 0;
    	// One int column per 32 fingerprint bits, for example fpsize 512 gives 16 columns.
    	int[] fp = new int[fpsize / 32];
        float[] coordinates = (dimensions==0)?null:new float[dimensions];
        
        int id;
        // Column layout is optional id, then fingerprint ints, then coordinates; i is the next
        // 1-based JDBC column.
        if (readid) {
        	id = rs.getInt(1);
        	i = 2;
        } else {
        	id = ++actid;
        	i = 1;
        }
        
        for (int j = 0; j < fp.length; j++) {
            fp[j] = rs.getInt(i);
            i++;
        }
        
        for (int j = 0; j < dimensions; j++) {
        	// Coordinate j is multiplied by the square root of weights[j+1]; weights[0] is never
        	// read here.
        	coordinates[j] = (float)(rs.getFloat(i) * Math.sqrt(weights[j+1]));
        	i++;
        }
        
        return new ACompoundInTheSpace(index, id, fp, fpsize, coordinates);
    }
    
    protected void finalize(){
    	try {
    		pstmt.close();
    	} catch (SQLException exc){
    		exc.printStackTrace();
    	}
    }

}
