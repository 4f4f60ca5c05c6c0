/*
 * Reads and writes key/value metadata in Oracle property tables and queries the data dictionary
 * about indexes, tables and sequences, preparing every statement through one DbSession. A property
 * row holds a prop_name key, a VARCHAR2 prop_value and a binary prop_value_ext. Writers choose the
 * column by value length, and readers fall back to the binary column when prop_value is null.
 * Per-index keys join an optional "idx" prefix, "table.", the upper-cased table name and the
 * property name. Setters read first, then update or insert, recovering from unique-key and
 * missing-table errors. A static singleton and a static structure-check flag are shared JVM-wide.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.JccConfigConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.SharedTableTypeConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Implements JccConfigConstants only to bring its constants into scope; no method here is
 * synchronized, and the only state shared between instances is the two static fields.
 */
public class JcMetaDataFunctions implements JccConfigConstants
{
  private static final JCartLogger logger = JCartLogger
      .getLogger(JcMetaDataFunctions.class);

  /**
   * Singleton returned by getJspInstance and replaced by setInstance; it keeps the session of
   * whichever call created it.
   */
  private static JcMetaDataFunctions instance;

  /**
   * Column names of every property table; the SQL in this class spells these names out literally
   * rather than using the constants.
   */
  public static final String NAME_COLUMN = "prop_name";

  public static final String VALUE_COLUMN = "prop_value";

  public static final String VALUE_COLUMN_EXT = "prop_value_ext";

  /**
   * Every query and DDL statement here is prepared through this session, which also supplies the
   * real user, the cartridge owner and statement invalidation.
   */
  private DbSession dbSession;

  /**
   * Creates a JcMetaDataFunctions object for the specified database session.
   * */
  public JcMetaDataFunctions( DbSession dbSession )
  {
    this.dbSession = dbSession;
  }

  /**
   * Returns singleton instance of this class. Checks whether dbSession is a
   * JavaStoredProcedureSession.
   * */
  public static JcMetaDataFunctions getJspInstance( DbSession dbSession ) 
  
  {
    // The first caller's session becomes the singleton's session; later calls ignore their
    // argument and only recheck the stored session.
    if ( instance == null )
    {
      instance = new JcMetaDataFunctions( dbSession );
    }
    // Checked on every call, so a singleton whose session is not on the server side throws
    // IllegalStateException each time, not just at creation.
    if ( ! ( instance.dbSession.isOnServerSide() ) )
    {
      throw new IllegalStateException("dbSession is not JavaStoredProcedureSession");
    }
    return instance;
  }
  
  
  /**
   * Returns the host and instance name of the connected Oracle. If there are not
   * enough privileges (for example, the user does not have select right on the 
   * v$instance table), null is returned.
   * 
   * */
  public String[] getHostAndInstanceName() throws Exception
  {
    // Needs select access on v$instance; without it Oracle raises error 942, which the catch below
    // turns into a null result.
    String sql = "SELECT host_name, instance_name FROM v$instance";
    PreparedStatement pstmt = dbSession.prepareStatement(sql);
    try
    {
      ResultSet rs = pstmt.executeQuery();
      try
      {
        String[] names = null;
        // With zero rows names stays null, so null is returned and no exception is raised.
        if ( rs.next() )
        {
          names = new String[2];
          names[0] = rs.getString("host_name");
          names[1] = rs.getString("instance_name");
        }
        else if ( logger.isWarningEnabled() )
        {
          logger.warning("\"" + sql + "\" returned no rows.");
        }
        // A second row only logs a warning; the first row's values are still returned.
        if ( rs.next() && logger.isWarningEnabled() )
          logger.warning("Too many Oracle instances");
        return names;
      }
      finally
      {
        rs.close();
      }
    }
    catch (SQLException sqlException)
    {
      // Every SQLException yields null; only error 942 (table or view does not exist) is logged,
      // and only at debug level.
      if ( sqlException.getErrorCode() == 942 && logger.isDebugEnabled() )
      {
        logger.debug("Name of the connected Oracle instance could not be obtained, " +
                "no privileges for accessing v$instance table.");
      }
      return null;
    }
    finally
    {
      pstmt.close();
    }
  }
  
  
  /**
   * Resolves idxSchema and idxName into tableSchema.tableName
   * @param idxSchema
   * @param idxName
   * @return The base table name.
   * @throws Exception
   */
  public String getBaseTableQName( String idxSchema, String idxName ) 
    throws Exception
  {
    // Joins owner and table name unquoted, e.g. index SCOTT.MOLIDX on table SCOTT.MOLS gives
    // "SCOTT.MOLS"; lookup exceptions propagate unchanged.
    String[] bt = getBaseTableSchemaAndName(idxSchema, idxName);
    return bt[0] + "." + bt[1];
  }
  
  /**
   * Returns the tablename and the tableSchema of the base table of the 
   * specified index.
   * @param idxSchema
   * @param idxName
   * @return [tableSchema, tableName]
   * @throws RuntimeException if no such index or too many indexes are found
   */
  public String[] getBaseTableSchemaAndName( String idxSchema, String idxName ) throws SQLException
  {
    String tblSchema = null;
    String tblName = null;

    // Both names are bound exactly as passed, so they must match the dictionary's stored case,
    // which for unquoted Oracle names is upper case.
    PreparedStatement pstmt = 
      dbSession.prepareStatement(
          "SELECT table_owner, table_name FROM all_indexes " + 
          "WHERE owner = ? and index_name = ?");
    try
    {
      pstmt.setString(1, idxSchema);
      pstmt.setString(2, idxName);
      ResultSet rs = pstmt.executeQuery();
      try
      {
        // Exactly one row is required: zero rows and a second row each raise RuntimeException, and
        // the finally blocks still close the result set and statement.
        if (rs.next())
        {
          tblSchema = rs.getString("table_owner");
          tblName = rs.getString("table_name");
        }
        else
        {
          throw new RuntimeException("Index not found: " + idxSchema +
              "." + idxName);
        }
        if ( rs.next() ) 
        {
          throw new RuntimeException
            ("Found too many index: " + idxSchema + "." + idxName);
        }
      }
      finally
      {
        rs.close();
      }
      return new String[] {tblSchema, tblName};
    }
    finally
    {
      pstmt.close();
    }
  }
  
  
  /**
   * Returns the name of the only column of the idxSchema.idxName
   * @param idxSchema
   * @param idxName
   * @return column name
   * @throws Exception if no such index or too many indexes are found
   */
  public String getIndexedColName( String idxSchema, String idxName ) 
    throws Exception
  {
    // A multi-column index returns several rows here, which this method reports as "too many
    // index" instead of picking one column.
    PreparedStatement pstmt = 
      dbSession.prepareStatement(
          "SELECT column_name FROM all_ind_columns " + 
          "WHERE index_owner = ? and index_name = ?");
    try
    {
      pstmt.setString(1, idxSchema);
      pstmt.setString(2, idxName);
      ResultSet rs = pstmt.executeQuery();
      try
      {
        String colName = null;
        if (rs.next())
        {
          colName = rs.getString("column_name");
        }
        else
        {
          throw new Exception("Index not found: " + idxSchema + "." + idxName);
        } 
        if ( rs.next() )
        {
          throw new Exception("Found too many index: " + idxSchema + "." + idxName);
        }
        return colName;
      }
      finally
      {
        rs.close();
      }
    }
    finally
    {
      pstmt.close();
    }
  }

  /**
   * Reads a global property from jc_name.
   * @param jc_name The name of the metadata table.
   * @param propName The name of the property.
   * @return The value of the first matching row, or null if there is none
   * or the query fails.
   */
  String getGlobalJchemProperty( String jc_name, String propName )
    throws Exception
  {
    // The table name is concatenated into the SQL, so jc_name must be a usable identifier; only
    // the property name is bound.
    final String stmt = "SELECT prop_value FROM " + jc_name + 
        " WHERE PROP_NAME = ?";
    PreparedStatement ps = dbSession.prepareStatement(stmt);
    try
    {
      // Any Exception from binding, executing or reading, including a missing table, is swallowed
      // and reported as null, so a failure looks the same as an absent property.
      try
      {
        ps.setString(1, propName);
        ResultSet rset = ps.executeQuery();
        try
        {
          if ( ! rset.next() )
          {
            return null;
          }
          // Only the first matching row's prop_value is read; prop_value_ext is not consulted
          // here, so a value kept in the extension column reads as null.
          return rset.getString(1);
        }
        finally
        {
          rset.close();
        }
      } 
      catch (Exception ex)
      {
        return null;  
      }
    }
    finally
    {
      ps.close();
    }
  }

  /**
   * Static, so once any instance finishes checkMasterTableStructure, later inserts into any
   * schema's master table skip the check for the rest of the JVM's life.
   */
  private static boolean masterTableStructureChecked=false;

  /**
   * Prefix used by the per-index property methods for non-JChem tables, giving keys such as
   * "idxtable.S.MOLS.tableType".
   */
  public static final String JCPROPTABLE_PREFIX_IDX = "idx";

  /** Master metadata table */
  public static final String MASTER_METADATATABLE = "JC_IDX_PROPERTY";

  /** Table to store user-defined operations in user schemas. */
  public static final String USER_DEF_OP_TABLE_NAME = "JC_IDX_UDOP";
  /**
   * The timestamp of the last change in the JC_IDX_PROPERTY table.
   */
  public static final String DEFAULTPROPERTIES_TIMESTAMP_KEY = "defaultProperties.validityTimestamp";


  /**
   * Checks the structure of the master metadata table. If it does not exists,
   * the method returns without error. If it does exist, has the required columns, 
   * the method returns without error. If it does exist, but it has not the required columns
   * or columns, it throws an Exception.
   * In case of this structure incompatibility, the indexes created with the older
   * version of JChem Cartridge must be dropped together with the the metadata table.
   */
  public void checkMasterTable() throws Exception
  {
    // user_tab_columns covers only the current user's schema, so the count is the number of
    // columns of JC_IDX_PROPERTY there, or 0 if it has none.
    final String stmt = "SELECT count(*) FROM user_tab_columns WHERE table_name = ?";
    int count = -1;
    PreparedStatement ps = dbSession.prepareStatement(stmt);
    try
    {
      ps.setString(1, MASTER_METADATATABLE);
      ResultSet rset = ps.executeQuery();
      try
      {
        // count(*) always returns exactly one row, so the result of next() is not checked.
        rset.next();
        count = rset.getInt(1);
      }
      finally
      {
        rset.close();
      }
    }
    finally
    {
      ps.close();
    }
    // 0 means the table is absent and 3 matches prop_name, prop_value and prop_value_ext; any
    // other column count is rejected as an incompatible layout.
    if ( count != 0 && count != 3 )
    {
      String errMsg = "The structure of the master metadata table '" 
        + JcMetaDataFunctions.MASTER_METADATATABLE  + "' is incompatible with "
        + "this version of JChem Cartridge. Please, drop all your jc_idxtype "
        + "indexes (if you have not done so yet) and drop the table '" 
        + JcMetaDataFunctions.MASTER_METADATATABLE + "'";
      throw new Exception( errMsg );
    }
  }

  
  /**
   * @param idxSchema The owner of the index table.
   * @param idxName The name of the index.
   * @return The name (QName) of the JChemProperties table, if any, otherwise null.
   * If the registered name is unqualified and does not exist in the current schema,
   * the index schema and then the base table schema are tried.
   * @throws SQLException
   */
  public String getPropertyTableName( String idxSchema, String idxName, String idxPartition )
    throws SQLException
  {
    // Key example: schema "scott", index "molidx", partition "p1" give
    // "SCOTT.MOLIDX_P1.JChemProperties", looked up in the master table of idxSchema, or of the
    // real user when idxSchema is null.
    String idxQName = getIdxQName(idxSchema, idxName, idxPartition);
    StringBuffer buffer = new StringBuffer( "SELECT prop_value FROM " );
    buffer.append( getMasterIdxTableName(idxSchema) )
          .append( " WHERE prop_name= ?") ;
    String sql = buffer.toString();
    String bind1 = null;
    PreparedStatement ps = dbSession.prepareStatement(sql);
    try
    {
      try
      {
        buffer = new StringBuffer( idxQName.toUpperCase() );
        buffer.append( ".JChemProperties" );
        bind1 = buffer.toString();
        ps.setString(1, bind1);
        if ( logger.isDebugEnabled() )
        {
          logger.debug("Executing: " + sql + 
              " [bind1=" + bind1 + "]...");
        }
        String propTableName = null;
        ResultSet rset = ps.executeQuery();
        try
        {
          // If several rows matched, the last one read wins; prop_name is unique in the master
          // tables created here, so normally at most one row comes back.
          while ( rset.next() )
            propTableName = rset.getString(1);
        } finally
        {
          rset.close();
        }
        // An unqualified registered name is kept if it exists in the current user's schema, else
        // qualified with idxSchema, else with the base table's owner; if none exists, the
        // unqualified name is still returned after an error log.
        if ( propTableName != null && propTableName.indexOf('.') == -1
            && ! tableExists(propTableName) && idxSchema != null )
        {
          String ptName1 = idxSchema + "." + propTableName;
          if ( tableExists(ptName1) )
          {
            propTableName = ptName1;
          }
          else
          {
            // getBaseTableSchemaAndName throws RuntimeException when the index is not found, and
            // that escapes this method because only SQLException is caught.
            String ptName2 = getBaseTableSchemaAndName(idxSchema, idxName)[0] + "."
              + propTableName;
            if ( tableExists(ptName2) )
            {
              propTableName = ptName2;
            }
            else
            {
              if ( logger.isErrorEnabled() )
              {
                logger.error("Potential internal error: " + propTableName 
                    + " is registered as JChemProperties table for " 
                    + idxSchema + "." + idxName + "." + idxPartition
                    + ", but neither it nor " + ptName1 + " nor " + ptName2 
                    + " exists");
              }
            }
          }
        }
        if ( logger.isDebugEnabled() )
        {
          logger.debug("Returning " + propTableName + " for " + idxSchema 
                       + "." + idxName);
        }
        return propTableName;
      }
      catch (SQLException sqlE)
      {
        if ( logger.isErrorEnabled() )
        {
          logger.error("Failed statement: " + sql + " [bind1=" + bind1 + "]");
        }
        throw sqlE;
      }
    }
    finally
    {
      ps.close();
    }
  }
  
  /**
   * A missing property falls back to the any-structures type; a stored value that is not an
   * integer throws NumberFormatException.
   */
  public int getTableType( String jcptName, String idxTblQName, boolean isJChemTable ) throws SQLException
  {
    int dfltTableType = SharedTableTypeConstants.getAnyStructures(); 
    String value = 
      getJChemPropertyForIndex(jcptName, idxTblQName, isJChemTable, "tableType"); 
    if ( value == null )
    {
      return dfltTableType;
    }
    return Integer.parseInt(value);
  }

  /**
   * Same lookup as getTableType but for the "idxSubType" key, defaulting to 0 when the property is
   * absent.
   */
  public int getIdxSubType( String jcptName, String idxTblQName, boolean isJChemTable )
    throws SQLException
  {
    int dfltIdxSubtype = 0;
    String value = 
      getJChemPropertyForIndex(jcptName, idxTblQName, isJChemTable, "idxSubType"); 
    if ( value == null )
    {
      return dfltIdxSubtype;
    }
    return Integer.parseInt(value);
  }

  /**
   * Plain read that takes no row locks.
   */
  public String getJChemPropertyForIndex
    ( String jcptName, String idxTblQName, boolean isJChemTable, String propertyName )
  throws SQLException
  {
    return getJChemPropertyForIndex(jcptName, idxTblQName, isJChemTable, propertyName, false);
  }

  /**
   * Returns the JChem property for a specific table. If it is not there, returns null.
   * The value may be null in case when there is no property entry in the metadata table. 
   * @throws SQLException
   */
  public String getJChemPropertyForIndex
    ( String jcptName, String idxTblQName, boolean isJChemTable, String propertyName, boolean forUpdate )
    throws SQLException
  {
    String propertyValue = null;
    // The table part of the key is upper-cased, but propertyName keeps its case, so "TableType"
    // and "tableType" are different keys.
    idxTblQName = idxTblQName.toUpperCase();
    String jcidxPrefix="";
    if ( ! isJChemTable )
    {
      jcidxPrefix = JcMetaDataFunctions.JCPROPTABLE_PREFIX_IDX;
    }
    StringBuffer buffer =  new StringBuffer( "SELECT prop_value FROM " );
    buffer.append(jcptName).append(" WHERE prop_name = ?");
    // With forUpdate the matched row stays locked until the caller's transaction commits or rolls
    // back, so no other session can change it in between.
    if ( forUpdate )
      buffer.append(" FOR UPDATE"); // acquires the row locks
    String sql =  buffer.toString();
    // Key example: idxTblQName "s.mols", isJChemTable false and propertyName "tableType" give
    // "idxtable.S.MOLS.tableType"; with isJChemTable true the "idx" prefix is dropped.
    buffer = new StringBuffer(jcidxPrefix);
    buffer.append("table.").append(idxTblQName).append(".")
          .append(propertyName);
    if ( logger.isDebugEnabled() )
    {
      logger.debug("Executing: \"" + sql + "\" with ?1=" + buffer.toString());
    }
    PreparedStatement ps = dbSession.prepareStatement(sql);
    try
    {
      try
      {
        ps.setString(1, buffer.toString());
        ResultSet rset = ps.executeQuery();
        try
        {
          if( rset.next() ) 
          {
            String propValue = rset.getString("prop_value");
            // A non-null prop_value is trimmed and returned; a null one sends the lookup to
            // prop_value_ext, where the writers of this class put long values.
            if ( propValue != null ) 
            {
              propertyValue = propValue.trim();
            } 
            else
            {
              // The extension column is read by a second query on the same key rather than from
              // the current row, and its value is returned without trimming.
              buffer = new StringBuffer("SELECT prop_value_ext FROM ");
              buffer.append(jcptName)
                    .append(" WHERE prop_name = ? ");
              sql = buffer.toString();
              PreparedStatement psExt = dbSession.prepareStatement(sql);
              try
              {
                buffer = new StringBuffer(jcidxPrefix);
                buffer.append("table.").append(idxTblQName).append(".").append(propertyName);
                psExt.setString(1, buffer.toString());
                ResultSet rsetExt = psExt.executeQuery();
                try
                {
                  // The row just found by the first query is expected to still be there, so next()
                  // is not checked.
                  rsetExt.next();

                  propertyValue = JCartBasicSqlFunctions.readInputData( rsetExt, "prop_value_ext" )
                      .getAsString();
                }
                finally
                {
                  rsetExt.close();
                }
              }
              finally
              {
                psExt.close(); 
              }
            }
          }
          else
          {
            propertyValue = null;
          }
        } finally
        {
          rset.close();
        }
        if ( logger.isDebugEnabled() )
        {
          logger.debug("Returning: " + propertyValue);
        }
        return propertyValue;
      } 
      catch (SQLException sqlE)
      {
        // sql holds whichever query was built last, the main or the extension one, and that text
        // is invalidated in the session before the exception is rethrown.
        dbSession.invalidate(sql);
        if ( logger.isErrorEnabled() )
        {
          logger.error("JFunctions.getJChemPropertyForIndex: " +
              "failing statment: " + sql + " bind#1: '" + buffer.toString());
        }
        throw sqlE;
      }
    } finally
    {
      ps.close();
    }
  }

  /**
   * Returns true if the property is present for the specified table.
   * */
  public boolean jChemPropertyForIndexExists
    ( String jcptName, String idxTblQName, boolean isJChemTable, String propertyName )
    throws SQLException
  {
    // Builds the same key as getJChemPropertyForIndex, so existence checks and reads agree on case
    // and prefix.
    idxTblQName = idxTblQName.toUpperCase();
    String jcidxPrefix="";    
    if ( ! isJChemTable )
    {
      jcidxPrefix = JcMetaDataFunctions.JCPROPTABLE_PREFIX_IDX;
    }
    StringBuffer buffer =  new StringBuffer("SELECT prop_value FROM ");
    buffer.append(jcptName).append(" WHERE prop_name = ?");
    String sql = buffer.toString();
    buffer = new StringBuffer(jcidxPrefix);
    buffer.append("table.").append(idxTblQName).append(".")
          .append(propertyName);
    PreparedStatement ps = dbSession.prepareStatement(sql);
    try
    {
      ps.setString(1, buffer.toString());
      ResultSet rset = ps.executeQuery();
      try
      {
        // true only says a row exists; its prop_value may still be null.
        return rset.next();
      } finally
      {
        rset.close();
      }
    } catch (SQLException sqlE)
    {
      if ( logger.isErrorEnabled() )
      {
        logger.error("JFunctions.getJChemPropertyForIndex: " +
            "failing statment: " + sql);
      }
      throw sqlE;
    } finally
    {
      ps.close();
    }
  }


  /**
   * Sets the JChem property for a specific table.
   * @throws SQLException
   */
  public void setJChemPropertyForIndex
     (String jcptName, String idxTblQName, boolean isJChemTable, String propertyName, String propertyValue)
    throws SQLException
  {
    // Both this prefix and the one built inside jChemPropertyForIndexExists are "idx" for
    // non-JChem tables and "" for JChem tables, so the check and the write use the same key.
    idxTblQName = idxTblQName.toUpperCase();
    String jcidxPrefix="idx";
    if ( isJChemTable )
    {
      jcidxPrefix = "";
    }
    // The existence check and the write are separate statements, so the choice between update and
    // insert rests on the state the check saw.
    boolean propertyExists =
      jChemPropertyForIndexExists(jcptName, idxTblQName, isJChemTable, propertyName);
    if ( propertyExists )
    {
      updateJChemProperty(jcptName, idxTblQName, propertyName, propertyValue, 
          jcidxPrefix);
    }
    else
    {
      insertJChemProperty(jcptName, idxTblQName, propertyName, propertyValue,
          jcidxPrefix);
    }
    // After every set, the table's validityTimestamp entry gets the current time in
    // Timestamp.toString form; this is an UPDATE only, so nothing changes when no such row exists.
    updateJChemProperty(jcptName, idxTblQName, "validityTimestamp", 
        new Timestamp( System.currentTimeMillis() ).toString(), jcidxPrefix);
  }


  private void updateJChemProperty(String jcptName, String idxTblQName,
      String propertyName, String propertyValue, String jcidxPrefix) throws SQLException
  {
    boolean extended = false;

    // Values over 200 characters go to prop_value_ext with prop_value set to null, the null that
    // readers use to switch columns; a null propertyValue throws NullPointerException here.
    if ( propertyValue.length() > 200 )
      extended = true;

    StringBuffer buffer = new StringBuffer("UPDATE ");
    buffer.append(jcptName)
          .append(" SET prop_value = ?, prop_value_ext = ? WHERE prop_name = ? ");

    String sql = buffer.toString();
    buffer = new StringBuffer(jcidxPrefix);
    buffer.append("table." ).append(idxTblQName.toUpperCase())
          .append(".")
          .append(propertyName);

    String pName = buffer.toString();
    PreparedStatement ps = 
      dbSession.prepareStatement(sql);
    try
    {
      if ( extended )
      {
        ps.setString(1, null);
        byte[] bytes = ByteArrayConverterUtil.convertToByteArray(propertyValue);
        // Arrays over 2000 bytes are bound as a stream with an explicit length; smaller ones are
        // bound directly with setBytes.
        if ( bytes.length > 2000 ) 
        {
          ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
          ps.setBinaryStream(2, bais, bytes.length);
        } 
        else 
        {
          ps.setBytes(2, bytes);
        }
      }
      else
      {
        ps.setString(1, propertyValue);
        // Short values clear prop_value_ext so that an earlier long value does not remain in the
        // extension column.
        ps.setBytes(2, null);
      }
      // If no row has this key, the UPDATE changes zero rows and raises no error.
      ps.setString(3, pName);
      ps.execute();
    } finally
    {
      ps.close();
    }

  }

  /**
   * Inserts a JChem property into the jc_property table
   * @param qualifTblName schema.name of the table or 
   * idxQname, if jcidxPrefix==null
   * @param propertyName
   * @param propertyValue
   * @param jcidxPrefix If this prefix is null, then the whole
   * JChem property name is "propertyName", i.e.
   * the property name is freely given. Otherwise it is:
   * "jcidxPrefix + table.qualifTblName + . + propertyName"
   * @throws SQLException
   */
  private void insertJChemProperty(String jcptName, String qualifTblName,
      String propertyName, String propertyValue, String jcidxPrefix)
    throws SQLException
  {
    boolean extended = false;

    // Same 200-character rule as updateJChemProperty, but every extended value is bound as a
    // stream whatever its byte length.
    if ( propertyValue.length() > 200 )
      extended = true;

    String fullPrefix = "";

    // The only caller here passes "idx" or "", never null, so the key always has the table part,
    // e.g. "" and "s.mols" give "table.S.MOLS.name".
    if ( jcidxPrefix != null )
      fullPrefix = jcidxPrefix + "table." + qualifTblName.toUpperCase() + ".";

    // VALUES(?, ?, ?) relies on the column order prop_name, prop_value, prop_value_ext, which is
    // the order in the tables this class creates.
    PreparedStatement ps = dbSession.prepareStatement("INSERT INTO " + jcptName + " VALUES(?, ?, ?)");
    try
    {
      ps.setString(1, fullPrefix + propertyName);

      if (extended)
      {
        ps.setString(2, null);

        byte[] bytes = ByteArrayConverterUtil.convertToByteArray(propertyValue);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ps.setBinaryStream(3, bais, bytes.length);
      }
      else
      {
        ps.setString(2, propertyValue);
        ps.setBytes(3, null);
      }
      ps.execute();
    } finally
    {
      ps.close();
    }
  }


  public boolean getJChemPropertyAsBoolean( String jcpName, String idxTblQName,
      boolean isJChemTable, String propertyName, boolean defaultValue ) throws SQLException
  {
    String strValue = getJChemPropertyForIndex(jcpName, idxTblQName, isJChemTable, propertyName);
    if ( strValue == null )
    {
      return defaultValue;
    } 
    else
    {
      // Only a case-insensitive "TRUE" gives true; any other stored text, such as "yes" or "1",
      // gives false, and only an absent property yields defaultValue.
      return strValue.equalsIgnoreCase("TRUE");
    }
  }



  /**
   * Reads without taking a row lock.
   */
  public String getProperty(String tblName, String propertyName) throws SQLException
  {
    return getProperty(tblName, propertyName, false);
  }

  
  /**
   * Returns the value of a metadata table value. Returns null, if there
   * is no row with the specified metadata key.
   */
  public String getProperty(String tblName, String propertyName, 
      boolean forUpdate)
    throws SQLException
  {
    String propertyValue = null;

    // propertyName is the complete key here, used verbatim with no prefix and no upper-casing.
    StringBuffer buffer = new StringBuffer("SELECT prop_value FROM ");
    buffer.append(tblName).append(" WHERE prop_name = ?");
    // The row lock lasts until the caller's transaction commits or rolls back.
    if ( forUpdate )
    {
      buffer.append(" for update");
    }

    String sql = buffer.toString();
    PreparedStatement ps = dbSession.prepareStatement(sql);
    try
    {
      try
      {
        ps.setString(1, propertyName);

        if ( logger.isDebugEnabled() )
        {
          logger.debug("Executing: " + sql);
        }

        ResultSet rset = ps.executeQuery();
        try
        {
          if (rset.next()) 
          {
            String propValue = rset.getString("prop_value");
            // Short values come back trimmed; long ones are decoded from the extension bytes
            // untrimmed. If both columns are null, null is returned even though the row exists.
            if ( propValue != null ) 
            {
              propertyValue = propValue.trim();
            } 
            else
            {
              buffer = new StringBuffer("SELECT prop_value_ext FROM ");
              buffer.append(tblName)
                    .append(" WHERE prop_name = ? ");
              sql = buffer.toString();
              PreparedStatement psExt = dbSession.prepareStatement(sql);
              try
              {
                psExt.setString(1, propertyName);
                ResultSet rsetExt = psExt.executeQuery();
                try
                {
                  rsetExt.next();
                  // A null byte array leaves propertyValue null.
                  byte[] data = JCartBasicSqlFunctions.readInputData( rsetExt, "prop_value_ext" ).getAsByteArray();
                  if ( data != null ) 
                  {
                    propValue = ByteArrayConverterUtil.convertToString(data);
                    propertyValue = propValue; 
                  }
                } 
                finally
                {
                  rsetExt.close();
                }
              } 
              finally 
              {
                psExt.close(); 
              }
            }
          }
        } finally
        {
          rset.close();
        }
        if ( logger.isDebugEnabled() )
        {
          logger.debug("Returning '" + propertyValue + "' for" + 
              " tblName=" + tblName + ", propertyName=" + propertyName +
              ", forUpdate=" + forUpdate);
        }
        return propertyValue;
      }
      catch (SQLException sqlE)
      {
          if ( logger.isDebugEnabled() )
          {
            logger.debug("Failing statement: " + sql +
             " [propertyName=" + propertyName + "]: " + 
             sqlE.getMessage());
          }
        // Only error 942 (table or view does not exist) invalidates this statement text in the
        // session; other errors just propagate.
        if ( sqlE.getErrorCode() == 942 ) 
        {
          dbSession.invalidate(sql);
        }
        throw sqlE;
      }
    }
    finally
    {
      ps.close();
    }
  }


  /**
   * Update when a value reads back, otherwise insert. A row with both columns null reads as null,
   * so the insert then fails with error 1 (unique constraint violated) and the update path runs;
   * the same path covers another session inserting the key first.
   */
  public void setProperty(String tblName, String propertyName, String propertyValue) throws Exception
  {
    String old = getProperty(tblName, propertyName);
    if (old != null)
    {
      updateProperty(tblName, propertyName, propertyValue);
    }
    else
    {
      try
      {
        insertProperty(tblName, propertyName, propertyValue);
      }
      catch (SQLException sqlE)
      {
        if (sqlE.getErrorCode() != 1) // unique exception
              throw sqlE;
        updateProperty(tblName, propertyName, propertyValue);
      }
    }
  }

  private void updateProperty(String tblName, String propertyName,
      String propertyValue) throws Exception
  {
    boolean extended = false;

    // The threshold here is 4000 characters, matching VARCHAR2(4000) prop_value in the tables
    // created by this class, unlike the 200-character per-index rule; a null value is written as
    // null to both columns.
    if ( propertyValue != null && propertyValue.length() > 4000 )
      extended = true;

    String sql = new StringBuilder()
    .append("UPDATE ").append( tblName ).append(" SET prop_value = ?, prop_value_ext = ? ")
    .append("WHERE prop_name = ? ")
    .toString();

    PreparedStatement ps = dbSession.prepareStatement(sql);
    try
    {
      if (extended)
      {
        ps.setString(1, null);

        byte[] bytes = ByteArrayConverterUtil.convertToByteArray(propertyValue);
        // Byte arrays over 2000 bytes are streamed with an explicit length, smaller ones bound
        // directly.
        if ( bytes != null && bytes.length > 2000 )
        {
          ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
          ps.setBinaryStream(2, bais, bytes.length);
        } else
        {
          ps.setBytes(2, bytes);
        }
      }
      else
      {
        ps.setString(1, propertyValue);
        ps.setBytes(2, null);
      }

      ps.setString(3, propertyName);
      ps.execute();
    }
    catch (SQLException sqlE)
    {
        if (logger.isErrorEnabled())
        {
          logger.error("Failing statement: " + sql +
              " [propertyName=" + propertyName +
              ", propertyValue=" + propertyValue + "]: " +
              sqlE.getMessage());
        }
      
      // A failed update invalidates its statement text in the session before rethrowing.
      dbSession.invalidate(sql);
      throw sqlE;
    }
    finally
    {
      ps.close();
    } // finally
   
  } // updateProperty

  private void insertProperty(String tblName, String propertyName,
      String propertyValue) throws Exception
  {
    boolean extended = false;

    // Same 4000-character rule as updateProperty, so values written through either method land in
    // the same column.
    if ( propertyValue != null && propertyValue.length() > 4000 )
      extended = true;

    PreparedStatement ps = dbSession.prepareStatement("INSERT INTO " + tblName + " VALUES(?, ?, ?)");
    try
    {
      // propertyName is the whole key, unlike insertJChemProperty, which assembles it.
      ps.setString(1, propertyName);
      if (extended)
      {
        ps.setString(2, null);

        byte[] bytes = ByteArrayConverterUtil.convertToByteArray(propertyValue);
        if ( bytes != null && bytes.length > 2000 )
        {
          ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
          ps.setBinaryStream(3, bais, bytes.length);
        } else 
        {
          ps.setBytes(3, bytes);
        }
      }
      else
      {
        ps.setString(2, propertyValue);
        ps.setBytes(3, null);
      }
      ps.execute();
    }
    catch (SQLException e)
    {
        if (logger.isErrorEnabled())
        {
          logger.error("Problem with inserting: name=" + propertyName + 
              ", value=" + propertyValue);
        }
      // Rethrown unchanged so callers such as setProperty and setMasterProperty can inspect the
      // error code for a unique violation.
      throw e;
    }
    finally
    {
      ps.close();
    }
  }


  /**
   * Writes to idxSchema's master table, or the real user's when null, creating it on a
   * missing-table error. The write is skipped when the stored value equals propertyValue; a null
   * propertyValue never equals a stored value, so it leads to an update.
   */
  public void setMasterProperty(String idxSchema, String propertyName, String propertyValue) 
    throws Exception
  {
    String pv = null;
    try
    {
      pv = getProperty( getMasterIdxTableName(idxSchema), propertyName );
    }
    catch (SQLException e)
    {
      // Errors other than 942 are rethrown by createMasterTableMaybe. If the table already existed
      // it returns false and pv stays null, so the insert below is tried.
      if ( createMasterTableMaybe(idxSchema, e) )
      {
        pv = getProperty( getMasterIdxTableName(idxSchema), propertyName );
      }
    }
    if ( pv == null )
    {
      try
      {
        insertMasterProperty(idxSchema, propertyName, propertyValue);
      }
      catch (SQLException sqlE)
      {
        // Error 1 means the key already exists, e.g. inserted by another session or present with
        // both columns null, so the value is updated instead.
        if (sqlE.getErrorCode() != 1) // not unique constraint violation
          throw sqlE;          
        updateMasterProperty(idxSchema, propertyName, propertyValue);
      }
    } else if (!pv.equals(propertyValue))
    {
      updateMasterProperty(idxSchema, propertyName, propertyValue);
    }
  }


  /**
   * This method should be called if the exception e is a result
   * of no table.
   * @return true if the master idx table has been created
   */
  private boolean createMasterTableMaybe(String idxSchema,
      SQLException e) throws Exception
  {
    // A null exception skips the error-code test, which lets checkMasterTableStructure call this
    // without an error in hand.
    if ( e != null && e.getErrorCode() != 942) 
    {
      throw e;
    }
    String masterTable = getMasterIdxTableName(idxSchema);
    // Existence is rechecked, so a 942 raised for some other missing object does not lead to a
    // second CREATE; false is returned then.
    if (!tableExists(masterTable))
    {
      execDDLStatement(createMasterTableSql(masterTable));
      if (logger.isDebugEnabled())
      {
        logger.debug(masterTable + " has been created.");
      }
      return true;
    }
    return false;
  }

  /**
   * prop_name is unique, which the error-code-1 fallbacks in setProperty and setMasterProperty
   * depend on; prop_value_ext is created as BLOB here.
   */
  private String createMasterTableSql(String masterTable)
  {
    return new StringBuilder()
         .append("CREATE TABLE ").append(masterTable)
          .append("(prop_name VARCHAR2(")
         .append(4000).append(") unique, ")
          .append("prop_value VARCHAR2(")
          .append(4000).append("), ")
          .append("prop_value_ext BLOB)").toString();
  }


  private void insertMasterProperty(String idxSchema, String propertyName,
      String propertyValue) throws Exception
  {
    // Runs the structure check before an insert at most once per JVM, since the static flag is set
    // at the end of checkMasterTableStructure.
    if ( ! masterTableStructureChecked ) 
    {
      checkMasterTableStructure(idxSchema);
    }
    insertProperty(getMasterIdxTableName(idxSchema), propertyName,
        propertyValue);
  }


  public String getMasterPropertyTimestamp() throws Exception
  {
    // Reads from the current user's master table the timestamp written by
    // setDefaultPropertiesTimeStamp.
    return getProperty(getMasterIdxTableName(null), DEFAULTPROPERTIES_TIMESTAMP_KEY);
  }


  void checkMasterTableStructure(String idxSchema) throws Exception
  {
    // all_tab_cols gives PROP_NAME's declared length; owner is bound as passed, so a lower-case or
    // null idxSchema matches no row and leads to the creation branch.
    String sql = "SELECT data_length FROM all_tab_cols WHERE owner = ? AND " +
    "table_name = ? AND column_name = 'PROP_NAME'";
    PreparedStatement ps = dbSession.prepareStatement(sql);
    try
    {
      ps.setString(1, idxSchema);
      ps.setString(2, JcMetaDataFunctions.MASTER_METADATATABLE);
      ResultSet rs = ps.executeQuery();
      try
      {
        if ( rs.next() )
        {
          String mtName = idxSchema + "." + JcMetaDataFunctions.MASTER_METADATATABLE;
          int dataLength = rs.getInt(1);
          // A shorter prop_name, e.g. a length of 1000, is widened to 4000 in place with ALTER
          // TABLE ... MODIFY.
          if ( dataLength < 4000 )
          {
            String sqlAlter = "ALTER TABLE " + mtName
              + " MODIFY(prop_name VARCHAR2(4000))";
            execDDLStatement(sqlAlter);
            if ( logger.isInfoEnabled() )
              logger.info("prop_name column in " + mtName + " has been increased.");
          }                
        } 
        else
        {
          // No PROP_NAME column found: the master table is created if tableExists reports it
          // absent, and the boolean result is ignored.
          createMasterTableMaybe(idxSchema, null);
        }
      } 
      finally
      {
        rs.close();
      }
    }
    finally
    {
      ps.close();
    }
    // Reached only when nothing above threw, so a failed check is retried on the next insert.
    masterTableStructureChecked = true;
  }


  private void updateMasterProperty(String idxSchema, String propertyName,
      String propertyValue)
    throws Exception
  {
    // Updates never run the structure check; only insertMasterProperty does.
    updateProperty( getMasterIdxTableName(idxSchema), propertyName, propertyValue);
  }


  /**
   * This method returns null if the master index table has not
   * been yet created or the procured row of the master table
   * does not exist for the specified propertyName.
   */
  public String getMasterProperty(String idxSchema, String propertyName)
    throws SQLException
  {
    String masterIdxTblName = null;
    try
    {
      // Assigned before the read so the error message below can name the table.
      masterIdxTblName = getMasterIdxTableName(idxSchema);
      return getProperty(masterIdxTblName, propertyName);
    }
    catch (SQLException sqlE)
    {
      // On error 942, if idxSchema names the cartridge owner's schema and the caller is a
      // different user, IllegalArgumentException is raised; every other 942 case, including a null
      // idxSchema, returns null. Other errors are rethrown.
      if ( sqlE.getErrorCode() == 942 ) 
      {
        if ( idxSchema != null )
        {
          idxSchema = idxSchema.toUpperCase();
          String currUserSchema = dbSession.getRealUser().toUpperCase();
          String cartOwnerSchema = 
            dbSession.getJccOwner();
          if ( idxSchema.equals(cartOwnerSchema) &&
              ! idxSchema.equals(dbSession.getRealUser()) )
          {
            throw new IllegalArgumentException
            (masterIdxTblName + " is not visible in schema " + 
                currUserSchema);
          }
        }
      } else
      {
        throw sqlE;
      }
    }
    return null;
  }


  public String getMasterIdxTableName(String idxSchema) 
    throws SQLException
  {
    String schema = idxSchema;
    if ( idxSchema == null )
    {
      // Null means the real user's schema.
      schema = dbSession.getRealUser();
    }
    StringBuffer buffer =  
      new StringBuffer( schema );
    buffer.append(".").append(
        JcMetaDataFunctions.MASTER_METADATATABLE);
    // The whole name is lower-cased, e.g. null with real user SCOTT gives "scott.jc_idx_property";
    // Oracle resolves unquoted names case-insensitively, so SQL still reaches JC_IDX_PROPERTY.
    return buffer.toString().toLowerCase();
  }


  public String[] getIdxSchemaAndName
    (String tableSchema, String tableName, String tableCol, String itypOwner)
    throws Exception
  {
    // Without a schema the table name must be qualified, e.g. "scott.mols" splits at the first dot
    // into SCOTT and MOLS; an unqualified name throws.
    if (tableSchema == null)
    {
      int dotPos = tableName.indexOf('.');
      if (dotPos == -1)
      {
        throw new Exception ("Schema name missing: " + tableName);
      }
      tableSchema = tableName.substring(0, dotPos);
      tableName = tableName.substring(dotPos + 1);
    }
    tableSchema = tableSchema.toUpperCase();
    tableName = tableName.toUpperCase();
    tableCol = tableCol.toUpperCase();
    itypOwner = itypOwner.toUpperCase();
    // Holds the index owner, the index name and the indexed column's data type.
    String[] idxSchemaAndName = new String[3];
    // doesn't work if table or column name contains 
    // '.' or blanks and columnname is not enclosed 
    // in double quotes
    tableCol = tableCol.replace('"', ' ');
    // Double quotes become spaces that the trim then removes, so a quoted column name matches its
    // bare dictionary form.
    tableCol = tableCol.trim();
    // all_indexes restricts the match to JC_IDXTYPE indexes of the given indextype owner, and
    // all_tab_columns supplies the indexed column's data type.
    String sql ="select all_ind_columns.index_owner, all_ind_columns.index_name," + 
      "all_tab_columns.data_type from all_ind_columns, all_indexes, all_tab_columns " +
      "where all_ind_columns.table_owner = ? " +
      "and all_ind_columns.table_name = ? " +
      "and all_ind_columns.column_name = ? " +
      "and all_indexes.owner = all_ind_columns.index_owner " +
      "and all_indexes.index_name = all_ind_columns.index_name " +
      "and all_indexes.ityp_owner = ? " + 
      "and all_indexes.ityp_name = 'JC_IDXTYPE' " + 
      "and all_tab_columns.table_name=all_ind_columns.table_name " + 
      "and all_tab_columns.owner=all_ind_columns.table_owner " + 
      "and all_tab_columns.column_name=all_ind_columns.column_name";

    PreparedStatement pstmt = dbSession.prepareStatement(sql);
    try
    {
      pstmt.setString(1, tableSchema);
      pstmt.setString(2, tableName);
      pstmt.setString(3, tableCol);
      pstmt.setString(4, itypOwner);
      ResultSet rset = pstmt.executeQuery();
      try
      {
        // Only the first row is used; further matching indexes are not checked for.
        if ( ! rset.next() ) {
          throw new Exception(
              "No index found for " + tableSchema + "." + tableName + "."
              + tableCol + " for indextype owner=" + itypOwner); 
        }
        idxSchemaAndName[0] = rset.getString(1);
        idxSchemaAndName[1] = rset.getString(2);
        idxSchemaAndName[2] = rset.getString(3);          
      } 
      finally
      {
        rset.close();
      }
    }
    finally
    {
      pstmt.close();
    }
    return idxSchemaAndName;
  }


  /**
   * Matches a JC_IDXTYPE index of any indextype owner on any column; rownum=1 stops after the
   * first hit. Both arguments must be non-null because they are upper-cased.
   */
  public boolean hasIndex(String tableSchema, String tableName)
    throws Exception
  {
    tableSchema = tableSchema.toUpperCase();
    tableName = tableName.toUpperCase();
    String sql =
      "select 1 from all_ind_columns, all_indexes " +
      "where all_ind_columns.table_owner = ? " +
      "and all_ind_columns.table_name = ? " +
      "and all_indexes.owner = all_ind_columns.index_owner " +
      "and all_indexes.index_name = all_ind_columns.index_name " +
      "and all_indexes.ityp_name = 'JC_IDXTYPE' " +
      "and rownum=1";
    PreparedStatement pstmt = dbSession.prepareStatement(sql);
    try
    {
      pstmt.setString(1, tableSchema);
      pstmt.setString(2, tableName);
      ResultSet rset = pstmt.executeQuery();
      try
      {
        return  rset.next();

      } finally
      {
        rset.close();
      }
    }
    finally
    {
      pstmt.close();
    }
  }


  /**
   * Returns the version of table tableName found in the jpName properties table,
   * or -1 if it is not present.
   * @throws Exception
   */
  public int getTableVersion( String jpName, String tableName, boolean isJChemTable ) throws Exception
  {
    String versionString = null;
    tableName = tableName.toUpperCase();
    versionString = 
      getJChemPropertyForIndex(jpName, tableName, isJChemTable, "version");
    // An absent version gives -1; a non-numeric stored value throws NumberFormatException.
    int version = 0;
    if ( versionString == null ) 
    {
      version = -1;
    }
    else
      version = Integer.parseInt(versionString);
    return version;
  }
  
  /**
   * Looks in the current user's master table first, then in the cartridge owner's, so a user value
   * overrides the owner's default; null if neither has the key.
   */
  public String getDefaultProperty( String propertyName ) throws Exception
  {
    String sconf =
      getMasterProperty(null, propertyName);
    if ( sconf == null )
    {
      sconf = getMasterProperty
      (dbSession.getJccOwner(), propertyName);
    }
    return sconf;
  }

  
  /**
   * Writes to the current user's master table and then refreshes the timestamp that
   * getMasterPropertyTimestamp returns.
   */
  public void setDefaultProperty( String propertyName, String propertyValue ) 
  throws Exception
  {
    setMasterProperty(null, propertyName, propertyValue);
    setDefaultPropertiesTimeStamp();
  }

  
  
  private void setDefaultPropertiesTimeStamp() throws Exception
  {
    String propertyName = DEFAULTPROPERTIES_TIMESTAMP_KEY;
    String propertyValue = new Timestamp( System.currentTimeMillis() ).toString();
    // Goes through setProperty, so no table creation or structure check happens here;
    // setMasterProperty has normally created the table just before.
    setProperty(getMasterIdxTableName(null), propertyName, propertyValue);
  }

  
  public boolean tableExists( String qualifTblName ) throws SQLException
  {
    String owner = null;
    String tableName = null;
    // Splits at the first dot; an unqualified name is looked up in the real user's schema. Both
    // parts are upper-cased, so quoted mixed-case names are not matched.
    int dotPos = qualifTblName.indexOf('.');
    if (dotPos == -1)
    {
      owner = dbSession.getRealUser().toUpperCase();
      tableName = qualifTblName.toUpperCase();
    }
    else
    {
      owner = qualifTblName.substring(0, dotPos).toUpperCase();
      tableName = qualifTblName.substring(dotPos + 1).toUpperCase();
    }
    // all_tables lists only tables visible to the user, so a view or an inaccessible table counts
    // as absent.
    final String stmt = "SELECT count(*) FROM all_tables WHERE owner=? AND table_name = ?";
    PreparedStatement ps = dbSession.prepareStatementNoCache(stmt);
    try
    {
      ps.setString(1, owner);
      ps.setString(2, tableName);
      ResultSet rset = ps.executeQuery();
      try
      {
        if ( ! rset.next() )
          return false;
        int c = rset.getInt(1);
        if ( c <= 0 )
          return false;
        return true;
      }
      finally
      {
        rset.close();
      }
    }
    catch (SQLException sqlE)
    {
      if ( logger.isErrorEnabled() )
      {
        logger.error("Failed statement: " + stmt);
      }
      throw sqlE;   
    }
    finally
    {
      ps.close();
    }
  }

  /**
   * Checks whether the metadata tables of schema idxSchema are present. 
   * If not creates them.
   * */
  public void initMetadataMaybe(String idxSchema) throws Exception
  {
    // Null means the real user's schema; the name is used unchanged in the DDL below.
    if ( idxSchema == null )
    {
      idxSchema = dbSession.getRealUser();
    }
    String masterTable = getMasterIdxTableName(idxSchema);
    if ( ! tableExists(masterTable) ) 
    {
      // Creates the master table with a LONG RAW extension column, while createMasterTableSql uses
      // BLOB; an existing table only gets its prop_name width checked.
      String stmt = new StringBuilder()
      .append("CREATE TABLE ").append(masterTable)
      .append("(prop_name VARCHAR2(")
      .append(4000).append(") unique, ")
      .append("prop_value VARCHAR2(")
      .append(4000).append("), ")
      .append("prop_value_ext LONG RAW)")
      .toString();
      execDDLStatement(stmt);
    } 
    else
    {
      checkMasterTableStructure(idxSchema);
    }
    // The user-defined-operation table is checked separately, so it is created even when the
    // master table already existed.
    if ( ! tableExists( idxSchema + "." + USER_DEF_OP_TABLE_NAME )  )
    {
      String stmt = new StringBuilder()
      .append("CREATE TABLE ").append(idxSchema).append(".")
      .append(USER_DEF_OP_TABLE_NAME)
      .append("(op_name VARCHAR2(4000), class_name VARCHAR2(4000), ")
      .append("delim VARCHAR2(4000), param_list VARCHAR2(4000))").toString();
      execDDLStatement(stmt);
    }
  }
  
  
  /**
   * true when all_sequences lists the sequence; the owner defaults to the real user and both names
   * are upper-cased before binding.
   */
  boolean sequenceExists( String seqOwner, String seqName ) throws SQLException
  {
    if ( seqOwner == null )
    {
      seqOwner = dbSession.getRealUser();
    }
    final String stmt = "SELECT last_number FROM all_sequences " + 
      " WHERE sequence_owner = ? AND sequence_name = ?";
    PreparedStatement ps = dbSession.prepareStatementNoCache(stmt);
    try
    {
      ps.setString(1, seqOwner.toUpperCase());
      ps.setString(2, seqName.toUpperCase()); 
      ResultSet rset = ps.executeQuery();
      try
      {
        if ( rset.next() )
          return true;
        else
          return false;
      } finally
      {
        rset.close();
      }
    }
    finally
    {
      ps.close();
    }
  }
  
  public void execDDLStatement( String stmt ) throws SQLException
  {
    // DDL uses the non-caching prepare; a failure is logged with the statement text and rethrown
    // unchanged.
    PreparedStatement ps = dbSession.prepareStatementNoCache(stmt); 
    try
    {
      ps.execute();
    }
    catch (SQLException e)
    {
        if (logger.isErrorEnabled())
        {
          logger.error("Failing statement: " + stmt + ": " +
              e.getMessage());
        }
      throw e;
    }
    finally
    {
      ps.close();
      ps = null;
    }
  }
  
  /**
   * @param idxSchema null means the schema of the current user
   * @param propertyName
   * @return The actual name of the registered and existing table. null
   * if it is not registered or the qualified table name obtained from the
   * master table does not exist. (This may occur, when the table is dropped
   * without cleaning the registry table.) 
   * @throws Exception 
   */
  public String getIdxTblQName( String idxSchema, String propertyName ) throws Exception
  {
    // Existence is checked with tableExists, so a registered name that is a view or is not visible
    // reads as null too.
    String qualifTblName = getMasterProperty(idxSchema, propertyName);
    if ( qualifTblName == null || ! tableExists(qualifTblName) )
    {
      return null;
    }
    return qualifTblName;
  }
  
  public String getIdxQName( String idxSchema, String idxName, 
      String idxPartition )
  {
    // idxSchema must not be null, since StringBuffer rejects a null string. Example: "scott",
    // "molidx", "p1" give "SCOTT.MOLIDX_P1"; a null partition gives "SCOTT.MOLIDX".
    StringBuffer buffer = new StringBuffer( idxSchema );
    buffer.append(".").append( idxName );
    if ( idxPartition != null )
    {
      buffer.append("_").append( idxPartition );
    }
    return buffer.toString().toUpperCase();
  }
  
  
  /**
   * Returns the name of an index table found in Oracle metadata tables. 
   * @param idxSchema
   * @param idxName
   * @param idxPartition
   * @return index table name or null if there is no index given by idxSchema.idxName.
   */
  public String getIdxTableQNameForJcTable
    ( String idxSchema, String idxName, String idxPartition ) 
  throws SQLException
  {
    String sql = 
        "select table_owner, table_name from all_indexes where owner = ? and index_name = ?";
    PreparedStatement pstmt = dbSession.prepareStatement(sql);
    try
    {
      // Names are upper-cased before binding, so quoted mixed-case names do not match; only the
      // first row is used.
      pstmt.setString(1, idxSchema.toUpperCase());
      pstmt.setString(2, idxName.toUpperCase());
      ResultSet rs = pstmt.executeQuery();
      try
      {
        if (rs.next())
        {
          String tableOwner = rs.getString(1);
          String tableName = rs.getString(2);
          return tableOwner + "." + tableName;
        }
        else
          return null;
      }
      finally
      {
        rs.close();
      }
    }
    finally
    {
      pstmt.close();
    }
  }
  
  
  
  /**
   * Returns the index table name mentioned in the master metadata table. Returns null if such metadata
   * is not present. 
   * @throws SQLException
   */
  public String getIdxTableQName( String idxSchema, String idxName, String idxPartition,
      boolean evenIfJChemTable) throws SQLException
  {
    if ( logger.isDebugEnabled() )
    {
      logger.debug("idxSchema=" + idxSchema + ", idxName=" + idxName
          + ", idxPartition=" + idxPartition
          + ", evenIfJChemTable=" + evenIfJChemTable);
    }
    // Key example: "scott", "molidx" and a null partition give "SCOTT.MOLIDX.idxTable", read from
    // scott.jc_idx_property.
    String masterPropName = getIdxQName(idxSchema, idxName, idxPartition);
    masterPropName += "." + "idxTable";
    if ( logger.isDebugEnabled() )
    {
      logger.debug("masterPropName=" + masterPropName); 
    }
    String idxTblQName = getMasterProperty(idxSchema, masterPropName);
    if ( logger.isDebugEnabled() )
    {
      logger.debug("idxTblQName=" + idxTblQName);
    }
    // Falls back to the index's base table from all_indexes only when requested and nothing is
    // registered.
    if ( idxTblQName == null && evenIfJChemTable ) 
    {
      idxTblQName = 
          getIdxTableQNameForJcTable(idxSchema, idxName, idxPartition);
    }
    return idxTblQName;
  }
  

  public String getIdxTableQName( String idxSchema, String idxName, String idxPartition,
      int evenIfJChemTable) throws Exception
  {
    // Any non-zero int counts as true.
    return getIdxTableQName(idxSchema, idxName, idxPartition, evenIfJChemTable != 0);
  }
  
  
  public String getIdxTableQName( String idxSchema, String idxName, String idxPartition )
    throws Exception
  {
    return getIdxTableQName(idxSchema, idxName, idxPartition, false);
  }
  
  
  /**
   * @param qualifTblName The qualified table name. 
   * @return true if the qualTblName is a JChem table, false otherwise.
   * @throws SQLException
   */
  public boolean isJChemTable( String jcptName, String qualifTblName )
    throws SQLException
  { 
    PreparedStatement ps = dbSession.prepareStatement(
        "SELECT prop_value FROM " + jcptName +   
    " WHERE prop_name = ? ");
    try
    {
      // JChem tables are recognised by a fingerprint bit-count entry keyed without the "idx"
      // prefix, e.g. "s.mols" gives "table.S.MOLS.fingerprint.numberOfBits".
      ps.setString(1, "table." + qualifTblName.toUpperCase() + ".fingerprint." + "numberOfBits");
      ResultSet rset = ps.executeQuery();
      try
      {
        if ( rset.next() )
        {
          return true;
        }
        else
        {
          // With no entry, a missing table is reported as a new SQLException whose error code is
          // 0, not 942, so the catch below rethrows it.
          if ( ! tableExists(qualifTblName.toUpperCase()) )
          {  
            throw new SQLException( "Table or view '" + qualifTblName + "' does not exists.");
          }
          return false;
        }
      } finally
      {
        rset.close();
      }
    } 
    catch ( SQLException sqlException ) 
    {
      // 942 here means jcptName itself does not exist, which is reported as not a JChem table.
      if ( sqlException.getErrorCode() == 942 )
      {
        // missing jc_name
        return false;
      }
      throw sqlException;
    }
    finally
    {
      ps.close();
    }
  }
  
  
  /**
   * Sets the Java stored procedure JcMetaDataFunctions instance. 
   * @param jmdf
   */
  public static void setInstance( JcMetaDataFunctions jmdf )
  {
    // Replaces the singleton without the server-side check; getJspInstance performs that check on
    // its next call.
    instance = jmdf;
  }
  
  /**
   * 
   * @param conn
   * @param ps
   * @param paramIdx
   * @param columnType one of the {@link java.sql.Types} ids, e.g., CLOB, BLOB
   * @param value the object to write, null if null. At this time, BLOB, CLOB
   * and VARCHAR conversion is supported. 
   * @throws Exception
   */
  public static void setBytesToParam( Connection conn, PreparedStatement ps,
      int paramIdx, int columnType, byte[] value ) throws Exception
  {
    // The bytes are first turned into a string by ByteArrayConverterUtil, then written in the form
    // the column type needs.
    final String str;
    if ( value == null )
    {
      str = null;
    } 
    else
    {
      str = ByteArrayConverterUtil.convertToString(value);
    }
    if ( columnType == java.sql.Types.BLOB )
    {
      // Temporary LOBs are created on conn and filled before binding; only BLOB, CLOB and VARCHAR
      // are handled, and any other java.sql.Types id throws UnsupportedOperationException.
      BLOB tempBlob = BLOB.createTemporary(conn, true, 10);      
      JCartBasicSqlFunctions.stringToTmpBlob(conn, str, tempBlob);
      ps.setBlob(paramIdx, tempBlob);
    } 
    else if ( columnType == java.sql.Types.CLOB )
    {
      CLOB tempClob = CLOB.createTemporary(conn, true, 10);
      JCartBasicSqlFunctions.stringToTmpClob(conn, str, tempClob);
      ps.setClob(paramIdx, tempClob);
    } 
    else if (columnType == java.sql.Types.VARCHAR)
    {
      ps.setString(paramIdx, str);
    } 
    else
    {
      throw new UnsupportedOperationException(columnType + 
          " column type conversion not supported");
    }
  }

  
}
