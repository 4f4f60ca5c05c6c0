/*
 * Helpers for reading and writing database values over JDBC and Oracle LOBs: result columns of
 * BLOB, CLOB, byte array or string type are wrapped as InputData, strings are written into
 * temporary Oracle LOBs, and numeric text from Oracle is adjusted to the JVM's default locale.
 * getStringResult and fixDecimalSeparator share readInputData and a lazily cached Oracle NLS
 * setting, which is read once through getStringResult and reused for every later call.
 */
package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.persist.impl.InputData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class JCartBasicSqlFunctions {

    private static Logger logger =
            Logger.getLogger(JCartBasicSqlFunctions.class.getName());


    /**
     * Executes a simple SQL statement without parameters and returns a single result of type string, typically number.
     */
    public static String getStringResult(Connection connection, String sql)
        throws SQLException
    {
        String retval = null;

        // Statement and result set are closed in nested finally blocks, so both are released even
        // when the result check throws.
        final PreparedStatement pstmt =
                connection.prepareStatement(sql);

        try {
            final ResultSet rs = pstmt.executeQuery();

            try {
                // Exactly one row is required: zero rows and a second row both raise
                // IllegalArgumentException; only the first column is read, converted to a string
                // through InputData.
                if (!rs.next())  throw new IllegalArgumentException("SQL return no result: " + sql);
                InputData inputData = readInputData(rs, 1, null);
                retval = inputData.getAsString();
                if (rs.next())  throw new IllegalArgumentException("SQL returns more than one result: " + sql);
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }

        return retval;
    }

    
    /**
     * Reads one column by index when colidx is positive, otherwise by colname, and wraps the
     * value: SQL NULL becomes an InputData holding a null string, LOBs are read whole from
     * position 1, and byte arrays and strings are wrapped directly.
     */
    private static InputData readInputData(ResultSet rs, int colidx, String colname) throws SQLException {
    	final Object o = getObject(rs, colidx, colname);
    	
    	// Extract all field types we can handle
    	if (o == null) {
    		return new InputData((String)null);
    	}
    	
    	if (o instanceof Blob) {
    		final Blob blob = (Blob)o;

    		// Note: Blob length is limited to max. size of 'int' (j.s.l.Integer).
    		return new InputData(blob.getBytes(1, (int)blob.length()));
    	}
    	
    	if (o instanceof Clob) {
    		final Clob clob = (Clob)o;

    		// Note: Clob length is limited to max. size of 'int' (j.s.l.Integer)
    		return new InputData(clob.getSubString(1, (int)clob.length()));
    	}
    	
    	if (o instanceof byte[]) {
    		return new InputData((byte[])o);
    	}
    	
    	if (o instanceof String) {
    		return new InputData((String)o);
    	}
    	
    	// For other types the error names the column, taken from result metadata when addressed by
    	// index.
    	String fName = null;
    	if (colidx > 0) {
	    	fName = rs.getMetaData().getColumnName(colidx);
    	} else {
    		fName = colname;
    	}
    	
    	throw new SQLException("Cannot handle type in field \"" + fName + "\": " + o.getClass().getName());
    }

    
    
    /**
     * Index takes precedence; colname is used only when colidx is zero or negative.
     */
    private static Object getObject(ResultSet rs, int colidx, String colname) throws SQLException {
    	if (colidx > 0) {
    		return rs.getObject(colidx);
    	}
    	return rs.getObject(colname);
    }
    
    

    /** Returns trailing suffix (basename of table names etc.) */
    public static String oracleObjectBaseName(String objName) {
        final char separator = '.';
        // Keeps the text after the last dot: "SCOTT.TBL" gives "TBL", "A.B.C" gives "C", and a
        // name without a dot is returned unchanged.
        final int idx = objName.lastIndexOf(separator);
        if (idx != -1)  return objName.substring(idx + 1);
        return objName;
    }

    
    public static InputData readInputData(ResultSet rs, String columnName) throws SQLException {
        return readInputData(rs, 0, columnName);
    }


    public static InputData readInputData(ResultSet rs, int idx) throws SQLException {
        return readInputData(rs, idx, null);
    }


    /**
     * Copies the stream in chunks sized by the LOB's buffer size until read returns -1; a null LOB
     * yields InputData with a null string, as readInputData does for SQL NULL.
     */
    public static InputData blobToInputData(BLOB blob) throws Exception {
        if (blob == null)  return new InputData((String)null);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int bufferSize = blob.getBufferSize();
        byte[] buffer = new byte[bufferSize];

        InputStream instream = blob.getBinaryStream();
        try {
            int readCount = instream.read(buffer);
            while (readCount != -1) {
                bout.write(buffer, 0, readCount);
                readCount = instream.read(buffer);
            }
            byte[] result = bout.toByteArray();
            return new InputData(result);
        } finally {
            instream.close();
        }
    }

    /**
     * Writes the string into a temporary CLOB; a new session duration temporary CLOB
     * is created if none is given.
     */
    
    public static CLOB stringToTmpClob(Connection conn, String string, CLOB tempClob) throws Exception {
        if (logger.isLoggable(Level.FINE))  {
            logger.fine("JCFunctionsClob.stringToTmpClob(): string=" + string + ", tempClob=" + tempClob);
        }

        // A null string returns null without creating or writing a LOB, even when tempClob is
        // passed.
        if (string == null) return null;

        // 10: session duration
        if (tempClob == null) tempClob = CLOB.createTemporary(conn, true, 10);

        Writer writer = tempClob.getCharacterOutputStream();
        try {
            writer.write(string);
            return tempClob;
        } finally {
            writer.close();
        }
    }

    
    public static BLOB stringToTmpBlob(Connection conn, String string, BLOB tempBlob) throws Exception {
        if (logger.isLoggable(Level.FINE))  {
            logger.fine("JCFunctionsBlob.stringToTmpBlob(): string=" + string + ", tempBlob=" + tempBlob);
        }
        
        // Same contract as stringToTmpClob, but the string goes in as bytes from
        // ByteArrayConverterUtil.
        if (string == null) return null;

        // 10: session duration
        if (tempBlob == null) tempBlob = BLOB.createTemporary(conn, true, 10);

        OutputStream os = tempBlob.getBinaryOutputStream();
        try {
            os.write(ByteArrayConverterUtil.convertToByteArray(string));
            return tempBlob;
        } finally {
            os.close();
        }
    }

    /**
     * Reads the CLOB character stream in buffer-size chunks into one string; null gives InputData
     * holding a null string.
     */
    public static InputData clobToInputData(CLOB clob) throws Exception {
        if (clob == null) return new InputData((String)null);

        StringWriter swriter = new StringWriter();
        int bufferSize = clob.getBufferSize();
        char[] buffer = new char[bufferSize];

        Reader reader = clob.getCharacterStream();
        try {
            int readCount = reader.read(buffer);
            while (readCount != -1) {
                swriter.write(buffer, 0, readCount);
                readCount = reader.read(buffer);
            }
            swriter.flush();
            return new InputData(swriter.toString());
        } finally {
            reader.close();
        }
    }
    
    
    public static boolean isEmptySmiles(InputData inputData) {
        return isEmptySmiles(inputData.getAsString());
    }
    
    /**
     * A lone space counts as empty SMILES; an empty string does not.
     */
    public static boolean isEmptySmiles(String s) {
        return s.equals(" ");
    }
    
    public static boolean mayBeLobSeed(InputData clob) {
        return clob.isEmpty();
    }
    
   
    /**
     * Static cache filled on first call and never reset here, so all later connections reuse the
     * value read through the first one.
     */
    private static String oracleDecimalSeparator = null;
    /**
     * Returns the numeric characters of the Oracle session (NLS_NUMERIC_CHARACTERS).
     */
    public static String getOracleDecimalSeparator(Connection connection)
        throws Exception
    {
        if (oracleDecimalSeparator == null) {
            String sql =
                "select value from v$nls_parameters where parameter='NLS_NUMERIC_CHARACTERS'";
            oracleDecimalSeparator = getStringResult(connection, sql);
        }

        return oracleDecimalSeparator;
    }
    
    
    public static String fixDecimalSeparator(Connection connection, String number)
        throws Exception
    {
        final char decimalSeparator = getDecimalSeparator(Locale.getDefault());
        String oracleDecimalSeparators =
            getOracleDecimalSeparator(connection);

        if (logger.isLoggable(Level.FINE))
            logger.fine("Decimal separators are changed to '" + decimalSeparator +
                        "'");

        // Every character of the Oracle setting is replaced by the locale separator: with ",." and
        // a '.' locale, "3,5" becomes "3.5" and '.' stays '.'.
        for (int i = 0; i < oracleDecimalSeparators.length(); i++) {
            number =
                    number.replace(oracleDecimalSeparators.charAt(i), decimalSeparator);
        }
        return number;
    }

    
    private static char getDecimalSeparator(Locale locale) {
        // The number format is cast to DecimalFormat to read its decimal separator symbol for the
        // given locale.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);

        DecimalFormat decimalFormat = (DecimalFormat)numberFormat;

        DecimalFormatSymbols decimalFormatSymbols =
            decimalFormat.getDecimalFormatSymbols();

        return decimalFormatSymbols.getDecimalSeparator();
    }
    

}
