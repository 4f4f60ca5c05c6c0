/*
 * Lazily loads default configuration properties from the database through JcMetaDataFunctions and
 * caches each one in a field or in a Properties map, filling it on the first getter call.
 * getInstance hands out one static instance, created with the first DbSession passed in, and calls
 * checkValidityTimestamp on every call. That check reads a validity timestamp from the owner's
 * property table, joined with the current user's table when one exists. If the timestamp differs
 * from the last one seen, reset() clears the cached fields so the getters reload them from the
 * database.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.JccConfigConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;

import java.util.Arrays;
import java.util.Properties;

/**
 * Stores the default configuration properties
 * <p>
 * Before executing an SQL statement the Jcc readers need
 * to determine the values of configuration properties
 * that have not been specified on the SQL call level.
 * The DP (default properties) are stored in the database as a 
 * set of key-value pairs.
 */
public class JccDefaultProperties implements JChemProperties, JccConfigConstants {
	
	private static final JCartLogger logger = JCartLogger.getLogger(JccDefaultProperties.class);


	/**
	 * Stored in jcp for names whose lookup returned null, so later lookups skip the database;
	 * getJChemProperty recognizes it by comparing against this exact object.
	 */
	public static final String UNSET_PROPERTY = "NOTSET";

	/** Sentinel marking that the metadata has not been loaded yet. */
	protected static final MdMetaData[] UNINITIALIZED_MDDATA = new MdMetaData[0];
	/**
	 * Shared by every caller of getInstance; it keeps the DbSession of the first call even when
	 * later calls pass a different session.
	 */
	private static JccDefaultProperties instance;


	/**
	 * Null until the first checkValidityTimestamp call, which probes whether a per-user property
	 * table with a timestamp exists; true makes the timestamp query join that table.
	 */
	private Boolean hasCustomDp;

	protected DbSession dbSession;
	/**
	 * Source of every default property value read by the init methods below.
	 */
	protected JcMetaDataFunctions metaData;


	protected Boolean absoluteStereo;
	/**
	 * The getter compares against this literal by identity, so a null loaded from the database is
	 * cached as null and not reloaded.
	 */
	protected String standardizerConfig = "UNINITIALIZED_STRING";

	protected Boolean duplicateSearchTautomer;
	protected Boolean protectTautomerChirality;

	/**
	 * Holds numberOfBits, numberOfOnes and numberOfEdges in that order.
	 */
	protected int[] fingerPrintProps;
	protected Integer structuralFpColCount;

	protected MdMetaData[] mdMetaData = UNINITIALIZED_MDDATA;

	/**
	 * Cache for arbitrary property names, holding either the database value or UNSET_PROPERTY.
	 */
	protected Properties jcp = new Properties();

	/**
	 * The timestamp seen by the last checkValidityTimestamp call; null before the first one.
	 */
	private String validityTimestamp;


	protected JccDefaultProperties(DbSession dbSession) {
		this.dbSession = dbSession;
		metaData = new JcMetaDataFunctions(dbSession);
	}


	/**
	 * Sets the fields listed here back to their unloaded markers, so their getters query the
	 * database again; hasCustomDp is cleared too, so the next check probes the user table again.
	 */
	public void reset() {
		hasCustomDp = null;
		mdMetaData = UNINITIALIZED_MDDATA;
		absoluteStereo = null;
		standardizerConfig = "UNINITIALIZED_STRING";
		fingerPrintProps = null;
		structuralFpColCount = null;
		protectTautomerChirality = null;
	}


	public DbSession getDbSession() {
		return dbSession;
	}


	protected String initStandardizerConfig() throws Exception {
		String propertyName = "standardizerConfig";
		return metaData.getDefaultProperty("standardizerConfig");
	}


	protected String initAbsoluteStereo() throws Exception {
		return metaData.getDefaultProperty("absoluteStereo");
	}


	protected Boolean initDuplicateSearchTautomer() throws Exception {
		String s = metaData.getDefaultProperty("tautomerDuplicateFiltering");
		// Only the exact, case-sensitive string "true" gives true; a missing key or any other text
		// gives false.
		return new Boolean(s != null && s.equals("true"));
	}


	protected Boolean initProtectTautomerChirality() throws Exception {
		String s = metaData.getDefaultProperty("genericTautomerProtectsChirality");
		// A missing key falls back to the PROTECT_TAUTOMER_CHIRALITY_DEFAULT constant, while a
		// present key is true only when it is exactly "true".
		if (s == null)
			return new Boolean(PROTECT_TAUTOMER_CHIRALITY_DEFAULT);
		else
			return new Boolean(s.equals("true"));
	}


	protected String initJChemProperty(String name) throws Exception {
		return metaData.getDefaultProperty(name);
	}


	protected
	int[] initFingerPrintProps() throws Exception
	{
		String tmpStr = null;
		int[] r = new int[3];

		// When the bit count is missing the method returns null, so getFingerPrintProps keeps
		// retrying on later calls.
		tmpStr = metaData.getDefaultProperty("fingerprint.numberOfBits");
		if (tmpStr == null) return null;

		r[0] = Integer.parseInt(tmpStr);

		tmpStr = metaData.getDefaultProperty("fingerprint.numberOfOnes");
		r[1] = Integer.parseInt(tmpStr);

		tmpStr = metaData.getDefaultProperty("fingerprint.numberOfEdges");
		r[2] = Integer.parseInt(tmpStr);

		return r;
	}


	protected Integer initStructuralFpColCount() throws Exception {
		String numColStr = metaData.getDefaultProperty("fingerprint.numberOfStrucFPCols");
		return new Integer(Integer.parseInt(numColStr));
	}


	protected
		MdMetaData[] initMdMetaData() throws Exception
	{
		return null;
	}


	public
	String getStandardizerConfig() throws Exception {
		// The first call replaces the sentinel object with the database value, even when that
		// value is null.
		if (standardizerConfig == "UNINITIALIZED_STRING") {
			standardizerConfig = initStandardizerConfig();
		}
		return standardizerConfig;
	}


	public String getJChemProperty(String name) throws Exception {
		// Example: the first lookup of a name with no stored value caches UNSET_PROPERTY and
		// returns null, and the second lookup finds the marker and returns null without a query.
		String value = jcp.getProperty(name);

		if (value == null) {
			value = initJChemProperty(name);
			if (value == null)
				jcp.setProperty(name, UNSET_PROPERTY);
			else
				jcp.setProperty(name, value);
		} else if (value == UNSET_PROPERTY) {
			value = null;
		}
		return value;
	}

	public
	boolean getBooleanJChemProperty(String name) throws Exception {
		String value = getJChemProperty(name);
		return value != null && value.equals("true");
	}

	public
	boolean isAbsoluteStereo(Character absoluteStereoChar) throws Exception {
		String v;

		// The default is loaded once; when the key is absent, ABSOLUTE_STEREO_DEFAULT is used.
		if (absoluteStereo == null) {
			v = initAbsoluteStereo();
			if (v == null) {
				absoluteStereo = ABSOLUTE_STEREO_DEFAULT;
			} else {
				// Boolean(String) is true only for "true" ignoring case, so "TRUE" gives true and
				// "yes" gives false.
				absoluteStereo = new Boolean(v);
			}
		}

		// With no per-call option, the cached database default decides.
		if (absoluteStereoChar == null)
			return absoluteStereo.booleanValue();

		switch (absoluteStereoChar.charValue()) {
			case 'c' :
			case 'C' :
				return false;
			case 'a' :
			case 'A' :
				return true;
		}

		// Any character other than c, C, a or A is rejected.
		char carr[] = { absoluteStereoChar.charValue() };
		throw new IllegalArgumentException("Invalid option value for absoluteStereo: "
				 + new String(carr));
	}


	public
	boolean isDuplicateSearchTautomer() throws Exception
	{
		if (duplicateSearchTautomer == null) {
			duplicateSearchTautomer = initDuplicateSearchTautomer();
		}

		return duplicateSearchTautomer.booleanValue();
	}


	public
	boolean isProtectTautomerChirality() throws Exception
	{
		if (protectTautomerChirality == null) {
			protectTautomerChirality = initProtectTautomerChirality();
		}

		return protectTautomerChirality.booleanValue();
	}


	public int[] getFingerPrintProps() throws Exception
	{
		if (fingerPrintProps == null) {
			fingerPrintProps = initFingerPrintProps();
		}

		return fingerPrintProps;
	}


	public int getFingerPrintLength() throws Exception
	{
		// The bit count is turned into a count of 32-bit words: 1024 bits gives 32, and integer
		// division makes 1000 bits give 31.
		return getFingerPrintProps()[0] / 32;
	}


	public Integer getStructuralFpColCount() throws Exception
	{
		if (structuralFpColCount == null) {
			structuralFpColCount = initStructuralFpColCount();
		}

		return structuralFpColCount;
	}


	public MdMetaData[] getAllMdMetaData() throws Exception {

		// Checked by identity against the shared empty-array sentinel, so the init method runs
		// only while the sentinel is still in place.
		if (mdMetaData == UNINITIALIZED_MDDATA) {
			mdMetaData = initMdMetaData();
		}

		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < mdMetaData.length; ++i) {
				if (i > 0)
					sb.append(", ");
				MdMetaData mmd = mdMetaData[i];
				sb.append(mmd.name);
			}
			logger.debug("initMdMetaData: returning " + sb);
		}

		return mdMetaData;
	}


	public String getValidityTimestamp() {
		return validityTimestamp;
	}


	public String toString() {
		return getClass().getName() + "[absoluteStereo = " + absoluteStereo +
					", standardizerConfig = " + standardizerConfig +
					", mdNames = " + Arrays.asList(mdMetaData) +
					", fingerPrintProps  = " + fingerPrintProps + "]";
	}


	/**
	 * Callers should get the object here rather than keep it, because each call checks the
	 * database timestamp and may clear the caches.
	 */
	public static JccDefaultProperties getInstance(DbSession dbSession) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("About to read default property validity timestamp");
		}

		if (instance == null) {
			instance = new JccDefaultProperties(dbSession);
		}

		instance.checkValidityTimestamp();

		return instance;
	}


	public void checkValidityTimestamp() throws Exception
	{
		// The probe runs only once per reset cycle, and hasCustomDp starts as false in case the
		// user table is absent.
		if (hasCustomDp == null) {
			hasCustomDp = new Boolean(false);

			if (logger.isDebugEnabled()) {
				logger.debug("Checking custom dp table...");
			}

			// getMasterIdxTableName(null) names the current user's table, and it is queried only
			// if it exists.
			if (metaData.tableExists(metaData.getMasterIdxTableName(null))) {
				String vt = getRealValidityTimeStamp(true);
				hasCustomDp = new Boolean(vt != null);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("hasCustomDpTable=" + hasCustomDp);
			}
		}

		// Runs on every call, so the first call makes two timestamp queries when the user table
		// exists.
		String realVTimestamp = getRealValidityTimeStamp(hasCustomDp.booleanValue());

		// No reset happens on the first load because no timestamp has been stored yet; after that,
		// any change in the combined string clears the caches.
		if (getValidityTimestamp() != null &&
			!getValidityTimestamp().equals(realVTimestamp)) {
			reset();
		}

		setValidityTimestamp(realVTimestamp);
	}

    
	private String getRealValidityTimeStamp(boolean lookForCustomTimeStamp) throws java.sql.SQLException
	{
		String realVTimestamp;

		// With the user table the statement reads SELECT g.prop_value || u.prop_value as
		// prop_value FROM <owner table> g , <user table> u WHERE g.prop_name = ? AND u.prop_name =
		// ?, so a change in either table changes the result.
		StringBuffer buffer = new StringBuffer("SELECT g.prop_value ");

		if (lookForCustomTimeStamp) {
			buffer.append(" || u.prop_value ");
		}

		buffer.append("as prop_value FROM ");
		buffer.append(metaData.getMasterIdxTableName(dbSession.getJccOwner())).append(" g ");

		if (lookForCustomTimeStamp) {
			buffer.append(", ").append(metaData.getMasterIdxTableName(null)).append(" u ");
		}

		buffer.append("WHERE g.prop_name = ?");
		if (lookForCustomTimeStamp) {
			buffer.append(" AND u.prop_name = ?");
		}

		realVTimestamp = null;

		String sql = buffer.toString();
		java.sql.PreparedStatement ps = dbSession.prepareStatement(sql);
		try {
			// Both tables store the timestamp under the same property name.
			ps.setString(1, "defaultProperties.validityTimestamp");
			if (lookForCustomTimeStamp) {
				ps.setString(2, "defaultProperties.validityTimestamp");
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Executing: " + sql);
			}

			java.sql.ResultSet rset = ps.executeQuery();
			try {
				// Only the first row is read, and an empty result yields null.
				if (rset.next()) {
					String propValue = rset.getString("prop_value");
					if (propValue != null) {
						realVTimestamp = propValue.trim();
					}
				} else {
					realVTimestamp = null;
				}
			} finally {
				rset.close();
			}
		}
		catch (java.sql.SQLException sqlE) {

			// The cached statement is dropped from the session before the RuntimeException, so a
			// later call prepares it again.
			if (sqlE.getErrorCode() == 942) {
				//table does not exist
				dbSession.invalidate(sql);
				throw new RuntimeException("checkValidityTimestamp() failed with " + sqlE.getMessage());
			}

			if (logger.isErrorEnabled()) {
				logger.error("Statement \"" + sql + "\" failed with " + sqlE.getMessage());
			}

			// Other SQL errors are logged with the statement text and rethrown unchanged.
			throw sqlE;
		} finally {
			// Closing in finally releases the statement on both the success path and the error
			// path.
			ps.close();
		}


		if (logger.isDebugEnabled()) {
			logger.debug("getInstance(): instance.validityTimestamp=" +
					instance.getValidityTimestamp() + ", realVt=" + realVTimestamp);
		}
		return realVTimestamp;
	}


	private void setValidityTimestamp(String validityTimestamp) {
		this.validityTimestamp = validityTimestamp;
	}
}
