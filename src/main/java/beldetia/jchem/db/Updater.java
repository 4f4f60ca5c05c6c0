/*
 * Runs a step-by-step upgrade of an older database schema, one kind of change per step.
 * getNextUpdateInfo advances a step counter through nineteen checks and stops at the first check
 * that finds work. Each check inspects structure tables, cache tables or the property table and
 * returns an UpdateInfo with user-facing text and the affected entities. The counter and the
 * entity and additional-information arrays of the last returned UpdateInfo are shared state, so
 * performCurrentUpdate must follow getNextUpdateInfo: it dispatches on the same step number to the
 * matching ALTER, CREATE or recalculation routine. The optional table filter from the second
 * constructor narrows most candidate lists through intersectTables, and a cancelled ProgressWriter
 * ends a scan early.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.impl.sql.OracleColumnSettings;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class examines the current structure table organization of the database.
 * If this organization
 * needs to be changed, the class provides the possibility for this
 * function.
 * The use is a little bit tricky because JChem supports the usage of older database version.
 * For this reason, the user must perform certain operations on the database or invoke
 * certain methods
 * in order to upgrade these older tables, while the older version of JChem may run at the same time.
 * <br><br>ADVANCED DEVELOPMENT
 */
public class Updater {
	/**
	 * text used to update information and to check whether update is necessary
	 */
	private static final String UPDATE_INFO_TEXT = "Checking whether table update is necessary";
	/**
	 * connection handler
	 */
	private ConnectionHandler conh = null;
	/**
	 * current step in getNextUpdateInfo and corresponding update
	 */
	private int currentStep = 0;
	/**
	 * maximum step number in getNextUpdateInfo and corresponding update
	 */
	private static final int MAX_STEPS = 20;
	/**
	 * table list of last return UpdateInfo from getNextUpdateInfo()
	 */
	private String[] lastEntityList = null;
	/**
	 * additional information of last returned UpdateInfo from getNextUpdateInfo()
	 */
	private String[] lastAdditionalInformation = null;
	private static final Log log = LogFactory.getLog(Updater.class);

	/**
	 * List of table names to search tables to update. Can be null.
	 */
	private List<String> tablesToLookAt;

	/**
	 * An object of this class contains data that may be used to inform 
	 * the user about the actual update endeavor.
	 */
	public class UpdateInfo implements Serializable {

		private static final long serialVersionUID = 4160146885445230514L;

		/**
		 * A message describing the update. This may be used as a the contents
		 * of the question asking whether to perform the update.
		 */
		public String message = null;
		
		/**
		 * List of tables that may need to be upgraded.
		 */
		public String[] entityList = null;

		/**
		 * Message that describes what will JChem do during table update procedure.
		 * This can be for example a question in a message box.
		 */
		public String processingMessage = null;

		/**
		 * True if this upgrade is a regeneration.
		 */
		@Deprecated
		public boolean isRegeneration = false;

		/**
		 * True if progress monitoring is supported during the operation.
		 */
		public boolean isProgressMonitoringSupported = false;

		/**
		 * Type of regeneration.
		 * -1 if none.
		 */
		public int regenerationType = -1;

		/**
		 * True if this upgrade information has to be performed on table(s).
		 * If the value is set to false, operating the method 
		 * {@link Updater#isUpdateNeededForTable(String) isUpdateNeededForTable(String)}
		 * will never return true value for these tables.
		 */
		public boolean isOperationRequired = true;
		
		/**
		 * True if this upgrade changes the table structures.
		 */
		public boolean isStructuralChange = true;

		/**
		 * Table specific additional information about the update.
		 */
		public String[] additionalInformation;
	}

	/**
	 * Starts before step 1 with no table filter, so tablesToLookAt stays null and intersectTables
	 * keeps every candidate table.
	 */
	public Updater(ConnectionHandler conh) {
		this.conh = conh;
		currentStep = 0;
	}

	/**
	 * Use this only if you are sure, it is worth only to check the updates for some tables.
	 * @param conh
	 * @param tablesToConsider list of table names to consider
	 */
	public Updater(ConnectionHandler conh, List<String> tablesToConsider) {
		// Delegates first so the step counter and connection handler are set exactly as in the
		// unfiltered constructor.
		this(conh);

		// intersectTables compares names by exact, case-sensitive String equality, so each name is
		// resolved to its schema-qualified form here to match the form of the candidate names. The
		// filter is an empty list rather than null even when nothing resolves.
		tablesToLookAt = new ArrayList<String>();
		for (String tableName : tablesToConsider) {
			try {
				tablesToLookAt.add(TableInfo.getTableNameWithSchema(
						conh.getConnection(), tableName));
			} catch (SQLException e) {
				// A name that cannot be resolved is logged and left out of the filter. If every
				// name fails, the filter is empty and intersectTables rejects every candidate, so
				// every filtered check reports nothing to do.
				log.info("Table doesn't exist: " + tableName);
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method provides an object that contains (if necessary) information 
	 * about the update operation.
	 * The method can be invoked without performing any actual task on the database.
	 * It is then decided if any database change has to be made.
	 * If the method decides that such update has to be made,
	 * then it provides the object that can be used to guide the user when actual
	 * changing operation is started.
	 * If actual upgrade operation is performed, then most probably the database
	 * structure of the tables are changed and maybe also the property table
	 * is changed. Because of this change, the retrieved information
	 * becomes useless, thus the same object must not be reused.
	 * @return information about the update operation if needed.
	 * If no update is necessary, the method returns null.
	 * 
	 * @throws SQLException
	 */
	public UpdateInfo getNextUpdateInfo() throws SQLException {
		// Runs the scan without progress reporting, so cancellation can't interrupt it.
		return getNextUpdateInfo(null);
	}

	/**
	 * This method provides an object that contains (if necessary) information
	 * about the update operation.
	 * The method can be invoked without performing any actual task on the database.
	 * It is then decided if any database change has to be made.
	 * If the method decides that such update has to be made,
	 * then it provides the object that can be used to guide the user when
	 * actual
	 * changing operation is started.
	 * If actual upgrade operation is performed, then most probably the database
	 * structure of the tables are changed and maybe also the property table
	 * is changed. Because of this change, the retrieved information
	 * becomes useless, thus the same object must not be reused.
	 * @param pw a progress writer
	 * @return information about the update operation if needed.
	 * If no update is necessary, the method returns null.
	 *
	 * @throws SQLException
	 */
	public UpdateInfo getNextUpdateInfo(ProgressWriter pw) throws SQLException {
		// Each call resumes after the step reached by the previous call and tries steps until one
		// yields an UpdateInfo or the counter reaches MAX_STEPS. A step whose update was skipped
		// is not examined again.
		UpdateInfo ui = null;
		while (ui == null && currentStep < MAX_STEPS) {
			// The counter is incremented before the check, so after a non-null return it still
			// holds the number of the step that produced the info. performCurrentUpdate depends on
			// this to pick the matching action.
			currentStep++;
			if (log.isDebugEnabled())
				log.debug("currentStep in getNextUpdateInfo: " + currentStep);
			// The note shows which step is being examined, using the same numbering as the switch
			// below.
			if (pw != null) {
				pw.setText(UPDATE_INFO_TEXT);
				pw.setNote(getUpdateInfoMessage(currentStep));
			}
			// Only the table-scanning steps (1 and 4 to 14) get an iterator, and each gets a fresh
			// one because a check drains it. Steps 2, 3 and 15 to 19 receive null and don't use
			// it.
			Iterator<String> tables = (
					currentStep == 1 || (currentStep >= 4 && currentStep <= 14) ?
							TableNames.iterator(conh, pw)
						:
							null);
			try {
			switch (currentStep) {
			case 1:
				ui = getUpdateInfoForMissingPgSchemaPrefix(tables);
				break;
			case 2:
				ui = getUpdateInfoForPropertyTableUpdate();
				break;
			case 3:
				ui = getUpdateInfoForGlobalProperties();
				break;
			case 4:
				ui = getUpdateInfoForTableProperties(tables);
				break;
			case 5:
				ui = getUpdateInfoForAddingHashColumn(tables);
				break;
			case 6:
				ui = getUpdateInfoForCacheTables(tables);
				break;
			case 7:
				ui = getUpdateInfoForAddingSortableFormulaColumn(tables);
				break;
			case 8:
				ui = getUpdateInfoForUpdatingSortableFormulaColumn(tables);
				break;
			case 9:
				ui = getUpdateInfoForAddingPreCalculatedColumn(tables);
				break;
			case 10:
				ui = getUpdateInfoForUpdatingCdSmartsColumns(tables);
				break;
			case 11:
				ui = getUpdateInfoForUpdatingCdTableColumns(tables);
				break;
			case 12:
				ui = getUpdateInfoForAddingCdTableColumns(tables);
				break;
			case 13:
				ui = getUpdateInfoForModifyingLogTables(tables);
				break;
			case 14:
				ui = getUpdateInfoForUpgradingMarkushDescriptorTables(tables);
				break;
			case 15:
				ui = getUpdateInfoForPreCalculatedData(pw);
				break;
			case 16:
				ui = getUpdateInfoForRegeneratingMDTables(pw);
				break;
			case 17:
				ui = getUpdateInfoForRegeneratingCTColumns(pw);
				break;
			case 18:
				ui = getUpdateInfoForRegeneratingWithoutCTColumns(pw);
				break;
			case 19:
				ui = getUpdateInfoForRegeneratingTables(pw);
				break;
			// Step 20, the last value the loop can reach, yields null, so the loop ends with
			// nothing found.
			default:
				ui = null;
				break;
			}
			} catch (NoSuchElementException e) {
				// the iterator was stopped because a user hit cancel. this is normal behavior
				log.debug("------- INTERRUPT -------");
				// Cancellation surfaces as NoSuchElementException from the table iterator. The
				// break leaves the loop with ui null, so the caller sees the same result as when
				// no update remains, while currentStep stays at the interrupted step.
				assert pw != null && pw.isCanceled();
				ui = null;
				break;
			}
		}
		// The lists are cleared on a null result, so performCurrentUpdate can never act on the
		// lists of an earlier step.
		storeEntityList(ui);
		return ui;
	}

	/**
	 * Returns a message for the actual operation string.
	 * @return the message
	 */
	private static String getUpdateInfoMessage(int step) {
		// Supplies the progress note for a step number. Values outside 1 to 19 give an empty note.
		switch (step) {
		case 1:
			return "Tables with missing schema prefix ...";
		case 2:
			return "Deciding Property table update ...";
		case 3:
			return "Global properties ...";
		case 4:
			return "Table properties ...";
		case 5:
			return "Tables with adition of hash column ...";
		case 6:
			return "Cache tables ...";
		case 7:
			return "Tables with addition of sortable forumla column ...";
		case 8:
			return "Tables with sortable formula column ....";
		case 9:
			return "Tables with addition of precalculated column ...";
		case 10:
			return "Tables with upgrade of columns ...";
		case 11:
			return "Tables with upgrade of new columns ...";
		case 12:
			return "Tables with addition of new columns ...";
		case 13:
			return "Log tables ...";
		case 14:
			return "Markush descriptor tables ...";
		case 15:
			return "Precalculated data ...";
		case 16:
			return "MD tables ...";
		case 17:
			return "Tables with CT columns ...";
		case 18:
			return "Tables without CT columns ...";
		case 19:
			return "Tables to regenerate ...";
		default:
			return "";
		}
	}

	/**
	 * It examines if the table has to be updated for the current version of JChem.
	 * Because of incompatibilities built in the database structure for older JChem versions,
	 * several tasks may have to be performed on the database, while an older version of JChem
	 * may be used on it. If these changes have some impact on the existing tables, then for
	 * the safe use of the tables, it may be necessary to examine the whole database.
	 * The purpose of this method is to give an indication back if such examination has to be done for the 
	 * current table.<br><br>
	 * This method can be invoked without performing any actual task on the database.
	 * It is then decided if any database change has to be made.
	 * @param tableName
	 * @return true, if any version dependent update is needed
	 * @throws SQLException
	 * 
	 * @see #getNextUpdateInfo()
	 */
	public boolean isUpdateNeededForTable(String tableName) throws SQLException {
		// The argument and each entity have their schema stripped and are compared ignoring case.
		// For example, "s1.mols" matches an entity "MOLS".
		tableName = TableInfo.getTableNameWithoutSchema(tableName);
		UpdateInfo ui = null;
		// Uses the same shared step counter as getNextUpdateInfo. After a true result the Updater
		// is positioned on the matching step. After false every step has been consumed, and no
		// method here resets the counter.
		while ((ui = getNextUpdateInfo()) != null) {
			// Steps 3, 4, 13 and 15 set isOperationRequired to false, and the regeneration steps
			// 15 to 19 set isStructuralChange to false, so none of them can make this method
			// return true.
			if (ui.isOperationRequired && ui.isStructuralChange) {
				if (!ui.isProgressMonitoringSupported) {
					// A null entity list counts as affecting every table. Step 2 never sets one,
					// so a property table needing the new column makes this return true for any
					// name. Step 6 can also return info with a null list.
					if (ui.entityList == null)
						return true;
					for (String entity : ui.entityList) {
						entity = TableInfo.getTableNameWithoutSchema(entity);
						if (entity.equalsIgnoreCase(tableName))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * This method performs the upgrade of the tables with which the returned
	 * information is associated.
	 * The method is to be invoked right after the method {@link Updater#getNextUpdateInfo()}.
	 * @return possible warning message associated with upgrade
	 * @throws SQLException if other error occurs during upgrade
	 */
	public String performCurrentUpdate() throws SQLException {
		// Applies the current step without progress reporting or cancellation.
		return performCurrentUpdate(null);
	}

	/**
	 * This method performs the upgrade of the tables with which the returned
	 * information is associated.
	 * The method is to be invoked right after the method {@link Updater#getNextUpdateInfo()}.
	 * @param pw a progress writer
	 * @return possible warning message associated with upgrade
	 * @throws SQLException if other error occurs during upgrade
	 */
	public String performCurrentUpdate(ProgressWriter pw) throws SQLException {
		if (log.isDebugEnabled())
			log.debug("currentStep in performCurrentUpdate: " + currentStep);
		if (log.isTraceEnabled())
			log.trace("performCurrentUpdate",
				new Throwable("performCurrentUpdate"));
		// Dispatches on the step left by the last getNextUpdateInfo call. At step 0 (no scan yet)
		// or step 20 (scan exhausted) it returns null and changes nothing. Calling it twice
		// applies the same step twice.
		switch (currentStep) {
		case 1:
			return addPgSchemaPrefix(conh, lastEntityList);
		case 2:
			return updatePropertyTable(conh);
		case 3:
			// For step 3 the stored entity list holds property names, not table names.
			return ensureGlobalProperties(conh, lastEntityList);
		case 4:
			return ensureTableProperties(conh, lastEntityList);
		case 5:
			return addHashColumn(conh, lastEntityList);
		case 6:
			return createCacheTables(conh, lastEntityList);
		case 7:
			return addSortableFormulaColumn(conh, lastEntityList);
		case 8:
			return dropSortableFormulaColumn(conh, lastEntityList);
		case 9:
			return addPreCalculatedColumn(conh, lastEntityList);
		case 10:
			return updateCdSmartsColumns(conh, lastEntityList);
		case 11:
			// Steps 11 and 12 also pass the column names stored in parallel with the tables. Entry
			// i of both arrays describes one table and column pair.
			return updateCdTableColumns(
					conh, lastEntityList, lastAdditionalInformation);
		case 12:
			return addCdTableColumns(
					conh, lastEntityList, lastAdditionalInformation);
		case 13:
			return modifyUpdateLogTables(conh, lastEntityList);
		case 14:
			return upgradeMarkushDescriptorTables(conh, lastEntityList);
		case 15:
			return applyPreCalculatedData(conh, lastEntityList, pw);
		case 16:
			return regenerateMDTables(conh, lastEntityList, pw);
		case 17:
			return regenerateCTColumns(conh, lastEntityList, pw);
		case 18:
			return regenerateAllButCTColumns(conh, lastEntityList, pw);
		case 19:
			return regenerateTables(conh, lastEntityList, pw);
		default:
			return null;
		}
	}

	/**
	 * Gives back only those table names of the given list that are among the
	 * tables to consider (all of them, if no tables to consider were given).
	 * 
	 * @param oldTables
	 * @return a String array of the table names or <code>null</code> if no
	 * table name remains
	 */
	private String[] intersectTables(List<String> oldTables) {
		// Callers treat a null result as "nothing to do", and an empty array is never returned.
		// The argument itself must not be null.
		if (oldTables.isEmpty()) {
			if (log.isDebugEnabled()) {
				log.debug("No tables were found");
			}
			return null;
		}

		if (log.isDebugEnabled()) {
			if (tablesToLookAt == null)
				log.debug("No table names defined for filtering");
			else
				for (String t : tablesToLookAt) {
					log.debug(t);
				}
		}

		// Without a filter the candidate list is converted as is. With a filter, only candidates
		// found in it are kept, in candidate order. For example, candidates [A, B, C] and filter
		// [B, D] give [B].
		List<String> upgradedTableList = new ArrayList<String>();
		if (tablesToLookAt == null)
			upgradedTableList = oldTables;
		else
			for (String oldTable : oldTables) {
				if (tablesToLookAt.contains(oldTable)) {
					upgradedTableList.add(oldTable);
				}
			}

		// Also null when the filter removes every candidate.
		if (upgradedTableList.isEmpty())
			return null;

		String[] tables = new String[upgradedTableList.size()];
		upgradedTableList.toArray(tables);
		return tables;
	}

	/**
	 * Keeps the entity list and additional information of the info just returned for
	 * performCurrentUpdate, or clears both when the scan found nothing.
	 */
	private void storeEntityList(UpdateInfo ui) {
		if (ui == null) {
			lastEntityList = null;
			lastAdditionalInformation = null;
		} else {
			lastEntityList = ui.entityList;
			lastAdditionalInformation = ui.additionalInformation;
		}
	}

	/**
	 * Step 2 check. It leaves entityList null because the update touches only the property table.
	 */
	private UpdateInfo getUpdateInfoForPropertyTableUpdate() throws SQLException {
		if (!propertyTableUpdateNeeded(conh))
			return null;
		String propTable = conh.getPropertyTable();
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that property table \""
				+ propTable
				+ "\" was created with "
				+ "an older version of JChem.\n\n"
				+ "Do you want JChem to upgrade the table now?"
				+ "\n\n"
				+ "Before you select Proceed, please stop all other JChem applications.\n"
				+ "NOTE: You must have the sufficient rights to ALTER this table.";
		ui.processingMessage = "Upgrading property table \"" + propTable + "\"";
		return ui;
	}

	/**
	 * Step 3 check. Each listed property name missing from the property table is collected so
	 * ensureGlobalProperties can act on that name.
	 */
	private UpdateInfo getUpdateInfoForGlobalProperties() throws SQLException {
		UpdateInfo ui = new UpdateInfo();
		List<String> generalPropertiesToCheck = new ArrayList<String>();
		generalPropertiesToCheck.add("propertytable.identifier");
		DatabaseProperties dbProps = new DatabaseProperties(conh, false);
		List<String> missingProps = new ArrayList<String>();
		for (String prop : generalPropertiesToCheck) {
			if (dbProps.getProperty(prop) == null)
				missingProps.add(prop);
		}
		if (missingProps.isEmpty())
			return null;
		ui.message =
			"JChem has detected that some important properties are missing from "
				+ "the property table.\n\n"
				+ "Do you want JChem to add these properties now?"
				+ "\n\n"
				+ "Before you select Proceed, please stop all other JChem applications.\n"
				+ "NOTE: You must have the sufficient rights to UPDATE the property table.";
		ui.processingMessage = "Adding new properties";
		// The entity list carries property names. Because isOperationRequired is false below,
		// isUpdateNeededForTable never compares them with table names.
		ui.entityList = missingProps.toArray(new String[0]);
		
		ui.isOperationRequired = false; // update makes sense but not required
		
		return ui;
	}

	/**
	 * Step 4 check: collects tables whose required general properties fail the TableInfo check.
	 * Unlike most checks, the list is not passed through intersectTables, so the table filter does
	 * not narrow it.
	 */
	private UpdateInfo getUpdateInfoForTableProperties(Iterator<String> tables) throws SQLException {
		UpdateInfo ui = new UpdateInfo();
		List<String> oldTables = new ArrayList<String>();
		while (tables.hasNext()) {
			String tableName = tables.next();
			if (!TableInfo.checkRequiredGeneralProperties(conh, false, tableName)) {
				oldTables.add(tableName);
			}
		}
		if (oldTables.isEmpty())
			return null;
		ui.message =
			"JChem has detected that some important table properties "
				+ "are missing from the property table.\n\n"
				+ "Do you want JChem to add these properties now?"
				+ "\n\n"
				+ "Before you select Proceed, please stop all other JChem applications.\n"
				+ "NOTE: You must have the sufficient rights to UPDATE the property table.";
		ui.processingMessage = "Adding new table properties";
		ui.entityList = oldTables.toArray(new String[0]);
		
		ui.isOperationRequired = false; // update makes sense but not required
		
		return ui;
	}

	/**
	 * Step 5 check. Detection looks only for a missing cd_hash column, while addHashColumn then
	 * adds cd_hash, cd_flags and cd_timestamp together.
	 */
	private UpdateInfo getUpdateInfoForAddingHashColumn(Iterator<String> tables) throws SQLException {
		List<String> oldTables = getTablesWithColumnMissing(conh, "cd_hash", tables);
		String[] alterTables = intersectTables(oldTables);
		if (alterTables == null)
			return null;
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with "
				+ "an older version "
				+ "of JChem, and should be altered to be usable with this version.\n\n"
				+ "Do you want JChem to upgrade these tables now?\n\n"
				+ "Before you select Proceed, please stop all other JChem applications.\n"
				+ "NOTE: You must have the sufficient rights to ALTER these tables.";
		ui.processingMessage = "Altering tables";
		ui.entityList = alterTables;
		return ui;
	}

	/**
	 * Step 8 detection. Tables are flagged only on MySQL with a major version below 5, and only
	 * those whose stored table version is exactly 107. Every other DBMS or version yields an empty
	 * list without reading the iterator.
	 */
	private static List<String> getTablesWithWrongSortableFormulaColumn(
			ConnectionHandler conh, Iterator<String> tables)
			throws SQLException {
		List<String> oldTables = new ArrayList<String>();
		Connection con = conh.getConnection();
		int dbmsType = DatabaseOptions.getDBMSType(con);
		if (dbmsType == DatabaseOptions.MYSQL) {
			DatabaseMetaData metaData = con.getMetaData();
			int dataBaseVersion = 0;
			try {
				dataBaseVersion = metaData.getDatabaseMajorVersion();
			} catch (AbstractMethodError e) {
				// older JDBC drivers may not implement this method
				return new ArrayList<String>();
			}
			if (dataBaseVersion < 5) {
				while (tables.hasNext()) {
					String tName = tables.next();
					int version = TableInfo.getTableVersion(conh, tName);
					if (version == 107) {
						oldTables.add(tName);
					}
				}
			}
		}
		return oldTables;
	}

	/**
	 * Flags tables whose colName column has the local type that TypeConverter maps from the given
	 * java.sql.Types code. A table whose check throws is skipped rather than flagged.
	 */
	private static List<String> getTablesWithWrongCdTableColumn(
			ConnectionHandler conh, String colName, int wrongColumnType,
			Iterator<String> tables) throws SQLException {
		TypeConverter tc = new TypeConverter(conh.getConnection());
		List<String> oldTables = new ArrayList<String>();
		while (tables.hasNext()) {
			String tName = tables.next();
			boolean containsColumn = false;
			try {
				containsColumn =
					TableInfo.containsColumn(
						conh, tName, colName,
						tc.getLocalTypeByCode(wrongColumnType));
			} catch (SQLException e) {
				//SQLException can be thrown when table does not exist
				System.err.println("Error for table " + tName);
				e.printStackTrace();
				continue;
			}
			if (containsColumn) {
				oldTables.add(tName);
			}
		}
		return oldTables;
	}

	/**
	 * Step 8 check. It fires only for the MySQL tables described in
	 * getTablesWithWrongSortableFormulaColumn.
	 */
	private UpdateInfo getUpdateInfoForUpdatingSortableFormulaColumn(
			Iterator<String> tables)
			throws SQLException {
		List<String> oldTables = getTablesWithWrongSortableFormulaColumn(conh, tables);
		String[] alterTables = intersectTables(oldTables);
		if (alterTables == null)
			return null;
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with "
				+ "an older version "
				+ "of JChem, and the column type \"of cd_sortable_formula\" has changed in this version.\n\n"
				+ "Do you want JChem to upgrade these tables now?\n\n"
				+ "Before you select Proceed, please stop all other JChem applications.\n"
				+ "NOTE: You must have the sufficient rights to ALTER these tables.";
		ui.processingMessage = "Altering tables";
		ui.entityList = alterTables;
		return ui;
	}

	/**
	 * Step 7 check: tables with no cd_sortable_formula column, narrowed by the table filter.
	 */
	private UpdateInfo getUpdateInfoForAddingSortableFormulaColumn(
			Iterator<String> tables)
			throws SQLException {
		List<String> oldTables =
			getTablesWithColumnMissing(conh, "cd_sortable_formula", tables);
		String[] alterTables = intersectTables(oldTables);
		if (alterTables == null)
			return null;
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with "
				+ "an older version "
				+ "of JChem,\n and the column \"cd_sortable_formula\" should be added to be usable with this version.\n\n"
				+ "Do you want JChem to upgrade these tables now?\n\n"
				+ "Before you select Proceed, please stop all other JChem applications.\n"
				+ "NOTE: You must have the sufficient rights to ALTER these tables.";
		ui.processingMessage = "Altering tables";
		ui.entityList = alterTables;
		return ui;
	}

	/**
	 * Step 9 check: tables with no cd_pre_calculated column, narrowed by the table filter.
	 */
	private UpdateInfo getUpdateInfoForAddingPreCalculatedColumn(Iterator<String> tables) throws SQLException {
		List<String> oldTables = getTablesWithColumnMissing(conh, "cd_pre_calculated", tables);
		String[] alterTables = intersectTables(oldTables);
		if (alterTables == null)
			return null;
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with "
			+ "an "
			+ "older version of JChem,\n and the column \"cd_pre_calculated\" should be "
			+ "added to be usable with this version.\n\n"
			+ "Do you want JChem to upgrade these tables now?\n\n"
			+ "This may take several minutes for large tables.\n"
			+ "Before you select Proceed, please stop all other JChem applications.\n"
			+ "NOTE: You must have the sufficient rights to ALTER these tables.";
		ui.processingMessage = "Altering tables";
		ui.entityList = alterTables;
		return ui;
	}

	/**
	 * Step 12 check. It produces parallel arrays of table names and CdTableField constant names,
	 * one entry per missing column, so a table missing two fields appears twice.
	 */
	private UpdateInfo getUpdateInfoForAddingCdTableColumns(Iterator<String> tables) throws SQLException {
		Map<CdTableField, String[]> changedTables = new HashMap<CdTableField, String[]>();
		int size = 0;
		List<String> iteratedTables = new ArrayList<String>();
		// The iterator is drained into a list because every field needs its own pass over the
		// tables, and an iterator can be walked only once.
		while (tables.hasNext()) {
			iteratedTables.add(tables.next());
		}
		for (CdTableField cdTableField : CdTableField.values()) {
			List<String> oldTables =
				getTablesWithColumnMissing(
					conh, cdTableField.getFieldName(),
					iteratedTables.iterator());
			String[] interSectedTables = intersectTables(oldTables);
			if (interSectedTables != null) {
				size += interSectedTables.length;
				changedTables.put(cdTableField, interSectedTables);
			}
		}
		if (size == 0)
			return null;
		// Pairs are flattened in the HashMap's key order, which is unspecified. For example, field
		// F1 missing from T1 and T2 and field F2 missing from T1 give three pairs. name() stores
		// the enum constant name, which changeCdTableColumns turns back into the constant with
		// valueOf.
		String[] alterTables = new String[size];
		String[] columnNames = new String[size];
		int current = 0;
		for (CdTableField cdTableField : changedTables.keySet()) {
			String[] interSectedTables = changedTables.get(cdTableField);
			for (int i = 0; i < interSectedTables.length; i++) {
				alterTables[current] = interSectedTables[i];
				columnNames[current] = cdTableField.name();
				current++;
			}
		}
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with "
				+ "an older version "
				+ "of JChem,\n and some columns should be added to be usable with this version.\n\n"
				+ "Do you want JChem to upgrade these tables now?\n\n"
				+ "This may take several minutes for large tables.\n"
				+ "Before you select Proceed, please stop all other JChem applications.\n"
				+ "NOTE: You must have the sufficient rights to ALTER these tables.";
		ui.processingMessage = "Altering tables";
		ui.entityList = alterTables;
		ui.additionalInformation = columnNames;
		return ui;
	}

	/**
	 * Step 11 check. It mirrors step 12 but flags columns that still have an obsolete SQL type, so
	 * those columns can be dropped and re-added.
	 */
	private UpdateInfo getUpdateInfoForUpdatingCdTableColumns(Iterator<String> tables) throws SQLException {
		Map<CdTableField, String[]> changedTables = new HashMap<CdTableField, String[]>();
		int size = 0;
		List<String> iteratedTables = new ArrayList<String>();
		while (tables.hasNext()) {
			iteratedTables.add(tables.next());
		}
		for (CdTableField cdTableField : CdTableField.values()) {
			// A field without an obsolete type has never changed type, so it is skipped.
			if (cdTableField.getObsoleteSqlType() == null)
				continue;
			List<String> oldTables =
				getTablesWithWrongCdTableColumn(
					conh, cdTableField.getFieldName(),
					cdTableField.getObsoleteSqlType(),
					iteratedTables.iterator());
			String[] interSectedTables = intersectTables(oldTables);
			if (interSectedTables != null) {
				size += interSectedTables.length;
				changedTables.put(cdTableField, interSectedTables);
			}
		}
		if (size == 0)
			return null;
		String[] alterTables = new String[size];
		String[] columnNames = new String[size];
		int current = 0;
		for (CdTableField cdTableField : changedTables.keySet()) {
			String[] interSectedTables = changedTables.get(cdTableField);
			for (int i = 0; i < interSectedTables.length; i++) {
				alterTables[current] = interSectedTables[i];
				columnNames[current] = cdTableField.name();
				current++;
			}
		}
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with "
				+ "an older version "
				+ "of JChem,\n and the type of some columns should be modified to be usable with this version.\n\n"
				+ "Do you want JChem to upgrade these tables now?\n\n"
				+ "This may take several minutes for large tables.\n"
				+ "Before you select Proceed, please stop all other JChem applications.\n"
				+ "NOTE: You must have the sufficient rights to ALTER these tables.";
		ui.processingMessage = "Altering tables";
		ui.entityList = alterTables;
		ui.additionalInformation = columnNames;
		return ui;
	}

	/**
	 * Step 10 check: tables whose cd_smarts column still has the local BLOB type.
	 */
	private UpdateInfo getUpdateInfoForUpdatingCdSmartsColumns(Iterator<String> tables) throws SQLException {
		List<String> oldTables = getTablesWithWrongCdTableColumn(
				conh,
				"cd_smarts", Types.BLOB, tables);
		String[] alterTables = intersectTables(oldTables);
		if (alterTables == null || alterTables.length == 0)
			return null;
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with "
				+ "an older version "
				+ "of JChem,\n and the type of cd_smarts columns should be modified to be usable with this version.\n\n"
				+ "Do you want JChem to upgrade these tables now?\n\n"
				+ "This may take several minutes for large tables.\n"
				+ "Before you select Proceed, please stop all other JChem applications.\n"
				+ "NOTE: You must have the sufficient rights to ALTER these tables.";
		ui.processingMessage = "Altering tables";
		ui.entityList = alterTables;
		return ui;
	}

	/**
	 * Step 6 check. It fires when any table's cache structure is invalid, or when the cache
	 * registration table name is unset or that table doesn't exist.
	 */
	private UpdateInfo getUpdateInfoForCacheTables(Iterator<String> tables) throws SQLException {
		DatabaseProperties dbProps = new DatabaseProperties(conh, false);
		List<String> oldTables = getTablesForWrongLogTables(conh, dbProps, tables);
		String[] alterTables = intersectTables(oldTables);
		String regTableName = dbProps.getCacheRegistrationTableName();
		// Null is returned only when no table needs work and the registration table exists. If the
		// tables are fine but the registration table is missing, the info carries a null entity
		// list, and createCacheTables then only creates the registration table.
		if (alterTables == null
				&& regTableName != null
				&& TableUtil.isTableExists(conh.getConnection(), regTableName))
			return null;
			
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with "
				+ "an older version "
				+ "of JChem, and cache tables should be created for them to be usable "
				+ "with this version.\n\n"
				+ "Do you want JChem to create these cache tables now?\n\n"
				+ "Before you select Proceed, please stop all JChem operations and searches.\n"
				+ "NOTE: You must have the CREATE TABLE right for this.";
		ui.processingMessage = "Creating log tables";
		ui.entityList = alterTables;
		return ui;
	}

	/**
	 * Step 13 check. Each table's cache updater type decides whether its cache log column sizes
	 * are invalid. A PersistenceException goes through APIEvolutionSupport.throwSQLException
	 * because this method declares only SQLException.
	 */
	private UpdateInfo getUpdateInfoForModifyingLogTables(Iterator<String> stTables) throws SQLException {
		DatabaseProperties dbProps = new DatabaseProperties(conh, false);
		List<String> modTables = new ArrayList<String>();
		while (stTables.hasNext()) {
			String table = stTables.next();
			CacheUpdaterType cacheUpdaterType = 
				CacheUpdaterType.getTypeOnMaster(dbProps.getCacheUpdaterType(table));
			try {
				if (cacheUpdaterType.isCacheColumnSizeInvalid(conh, table))
					modTables.add(table);
			} catch (PersistenceException e) {
				APIEvolutionSupport.throwSQLException(e);
			}
		}
		String [] tables = intersectTables(modTables);
		if (tables == null)
			return null;
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with an older version of JChem\n"
				+ "and the field definition of the corresponding cache log tables are obsolete.\n\n"
				+ "Do you want JChem to update cache log tables now?\n\n"
				+ "Before you select Proceed, please stop all JChem operations and searches.\n"
				+ "NOTE: You must have the ALTER TABLE right for this.";
		ui.processingMessage = "Modifying log tables";
		
		ui.isOperationRequired = false; // update makes sense but not required
		
		ui.entityList = tables;
		return ui;
	}

	/**
	 * Step 14 check: Markush library tables whose descriptor tables fail MarkushTableInfo's check.
	 */
	private UpdateInfo getUpdateInfoForUpgradingMarkushDescriptorTables(Iterator<String> tables)
			throws SQLException {
		List<String> oldTables = getMarkushTablesToUpgrade(conh, tables);
		String[] uiTables = intersectTables(oldTables);
		if (uiTables == null)
			return null;
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some Markush library tables were created with "
				+ "an older version of JChem,\n"
				+ "and internal descriptor tables should be created or upgraded for them to "
				+ "be usable with this version.\n\n"
				+ "Do you want JChem to upgrade these tables now?\n\n"
				+ "Before you select Proceed, please stop all other JChem applications.\n"
				+ "NOTE: You must have the sufficient rights to upgrade descriptor tables.";
		ui.processingMessage = "Upgrading internal Markush descriptor tables";
		ui.entityList = uiTables;
		return ui;
	}
	
	/**
	 * Step 15 check. It merges the regeneration candidates of types 0, 1 and 2 and keeps those
	 * that already have pre-regenerated data. A table listed under more than one type is kept once
	 * per listing, since addAll and intersectTables keep duplicates.
	 */
	private UpdateInfo getUpdateInfoForPreCalculatedData(ProgressWriter pw)
			throws SQLException {
		if (log.isTraceEnabled())
			log.trace(
				"getUpdateInfoForPreCalculatedData",
				new Throwable("getUpdateInfoForPreCalculatedData"));
		List<String> oldTables =
			RegenerationChecker.getTablesToRegenerate(
				conh, 0, pw);
		oldTables.addAll(
			RegenerationChecker.getTablesToRegenerate(
				conh, 1, pw));
		oldTables.addAll(
			RegenerationChecker.getTablesToRegenerate(
				conh, 2, pw));
		List<String> preCalcTables = new ArrayList<String>();
		PreRegeneration pr = new PreRegeneration(conh);
		for (String table : oldTables) {
			if (pr.preRegeneratedDataExist(table)) {
				preCalcTables.add(table);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("These tables are examined if they need to be regenerated:");
			for (String tableName : preCalcTables) {
				log.debug(tableName);
			}
		}
		String[] tables = intersectTables(preCalcTables);
		if (tables == null) {
			if (log.isDebugEnabled())
				log.debug("nothing to do");
			return null;
		}
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were precalculated with this "
			+ "version of JChem.\n\n"
			+ "Do you want JChem to apply these changes ?\n\n"
			+ "This may take some time, depending on the size of your database.\n"
			+ "If you select Skip, recalculation may be needed on the live system.\n";
		ui.processingMessage = "Applying precalculated data";
		ui.entityList = tables;
		ui.isProgressMonitoringSupported = true;
		
		// With isOperationRequired and isStructuralChange both false, isUpdateNeededForTable never
		// reports this step.
		ui.isOperationRequired = false; // recalculation makes sense but not required
		ui.isStructuralChange = false;
		
		return ui;
	}

	/**
	 * Step 19 check: regeneration type 0, which performCurrentUpdate applies through
	 * UpdateHandler.recalculateTable. It is the only step that still sets the deprecated
	 * isRegeneration flag.
	 */
	private UpdateInfo getUpdateInfoForRegeneratingTables(ProgressWriter pw)
			throws SQLException {
		List<String> oldTables =
			RegenerationChecker.getTablesToRegenerate(
				conh, 0, pw);
		String[] tables = intersectTables(oldTables);
		if (tables == null)
			return null;
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with an older "
				+ "version of JChem,\n"
				+ "and may contain obsolete calculated values or Chemical Terms data that "
				+ "need\nfull "
				+ "recalculation.\n\n"
				+ "Do you want JChem to recalculate these tables?\n\n"
				+ "This may take some time, possibly hours, depending on the size "
				+ "of your database.\n"
				+ "If you select Skip, search results will be inaccurate for these tables.\n";
		ui.processingMessage = "Recalculating structure tables";
		ui.entityList = tables;
		ui.isRegeneration = true;
		ui.isProgressMonitoringSupported = true;
		ui.regenerationType = 0;
		
		ui.isStructuralChange = false;
		
		return ui;
	}

	/**
	 * Step 18 check: regeneration type 2, applied through
	 * UpdateHandler.recalculateWithoutCTColumns.
	 */
	private UpdateInfo getUpdateInfoForRegeneratingWithoutCTColumns(ProgressWriter pw)
			throws SQLException {
		List<String> oldTables =
			RegenerationChecker.getTablesToRegenerate(
				conh, 2, pw);
		String[] tables = intersectTables(oldTables);
		if (tables == null)
			return null;
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with "
				+ "an older version of JChem,\n"
				+ "and may contain obsolete calculated values that "
				+ "need recalculation.\n\n"
				+ "Do you want JChem to recalculate these tables?\n\n"
				+ "This may take some time, possibly hours, depending on the size "
				+ "of your database.\n"
				+ "If you select Skip, search results will be inaccurate for these tables.\n";
		ui.processingMessage = "Recalculating structure tables";
		ui.entityList = tables;
		ui.isProgressMonitoringSupported = true;
		ui.regenerationType = 2;
		
		ui.isStructuralChange = false;
		
		return ui;
	}

	/**
	 * Step 17 check: regeneration type 1, applied through UpdateHandler.recalculateCTColumns with
	 * each table's Chemical Terms column list.
	 */
	private UpdateInfo getUpdateInfoForRegeneratingCTColumns(ProgressWriter pw)
			throws SQLException {
		List<String> oldTables =
			RegenerationChecker.getTablesToRegenerate(
				conh, 1, pw);
		String[] tables = intersectTables(oldTables);
		if (tables == null)
			return null;
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with an older "
				+ "version of JChem,\n"
				+ "and may contain obsolete Chemical Terms data that need "
				+ "to be recalculated.\n\n"
				+ "Do you want JChem to recalculate these tables?\n\n"
				+ "This may take some time, possibly hours, depending on the size "
				+ "of your database.\n"
				+ "If you select Skip, search results will be inaccurate for these tables.\n";
		ui.processingMessage = "Recalculating chemical terms in structure tables";
		ui.entityList = tables;
		ui.isProgressMonitoringSupported = true;
		ui.regenerationType = 1;
		
		ui.isStructuralChange = false;
		
		return ui;
	}

	/**
	 * Step 16 check: regeneration type 3, applied through UpdateHandler.recalculateMDTables.
	 */
	private UpdateInfo getUpdateInfoForRegeneratingMDTables(ProgressWriter pw)
			throws SQLException {
		List<String> oldTables =
			RegenerationChecker.getTablesToRegenerate(
				conh, 3, pw);
		String[] tables = intersectTables(oldTables);
		if (tables == null)
			return null;
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with an older "
				+ "version of JChem,\n"
				+ "and may contain obsolete Molecular Decriptors that need to be recalculated.\n\n"
				+ "Do you want JChem to recalculate these tables?\n\n"
				+ "This may take some time, possibly hours, depending on the size "
				+ "of your database.\n"
				+ "If you select Skip, search results will be inaccurate for these tables.\n";
		ui.processingMessage = "Recalculating molecular descriptors";
		ui.entityList = tables;
		ui.isProgressMonitoringSupported = true;
		ui.regenerationType = 3;
		
		ui.isStructuralChange = false;
		
		return ui;
	}
	
	/**
	 * Step 1 check. It applies only to DatabaseOptions.POSTGRESQL. On any other DBMS it returns
	 * before reading the iterator.
	 */
	private UpdateInfo getUpdateInfoForMissingPgSchemaPrefix(Iterator<String> tables)
			throws SQLException {
		if (DatabaseOptions.getDBMSType(conh.getConnection()) != DatabaseOptions.POSTGRESQL)
			return null;
		List<String> tablesToProcess = getTablesWithMissingPgSchemaPrefix(conh, tables);
		String [] uiTables = intersectTables(tablesToProcess);
		if (uiTables == null)
			return null;
		UpdateInfo ui = new UpdateInfo();
		ui.message =
			"JChem has detected that some tables were created with "
			+ "an older version of JChem,\nand their names in the JChemProperties table "
			+ "are not schema-prefixed.\n In order for these tables to work properly "
			+ "with the current version of JChem, \n"
			+ "the names of these tables must be prefixed with the proper schema name.\n\n"
			+ "Do you want JChem to add the schema-prefixes now?\n\n"
			+ "Before you select Proceed, please stop all other JChem applications.\n";
		ui.processingMessage = "Prefixing names of structure tables";
		ui.entityList = uiTables;
		return ui;
	}

	/**
	 * The WHERE 1=2 query returns no rows but still exposes column metadata. Any column count
	 * other than three (two or four, for example) reports that an update is needed.
	 */
	private static boolean propertyTableUpdateNeeded(ConnectionHandler conh)
			throws SQLException {
		String propTable = conh.getPropertyTable();
		Connection con = conh.getConnection();
		String sql =
			"SELECT * FROM " + propTable + " WHERE 1=2";
		boolean result = true;
		Statement stmt = con.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			try {
				ResultSetMetaData rsmd = rs.getMetaData();
				// an up-to-date property table has exactly three columns
				if (rsmd.getColumnCount() == 3)
					result = false;
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return result;
	}

	/**
	 * Step 2 update: adds prop_value_ext using the local type for LONGVARBINARY. DB2 gets an
	 * explicit "(1M)" size, and the NULL clause is left out on DB2 and INTERBASE.
	 */
	private static String updatePropertyTable(ConnectionHandler conh)
			throws SQLException {
		Connection con = conh.getConnection();
		String propTable = conh.getPropertyTable();
		int dbmsType = DatabaseOptions.getDBMSType(con);
		TypeConverter tc = new TypeConverter(con);
		String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);
		if (dbmsType == DatabaseOptions.DB2)
			typeName += "(1M)";
		String sql =
			"ALTER TABLE "
				+ propTable
				+ " ADD "
				+ "prop_value_ext"
				+ " "
				+ typeName;
		if (dbmsType != DatabaseOptions.DB2
			&& dbmsType != DatabaseOptions.INTERBASE) {
			sql += " NULL";
		}
		Statement stmt = con.createStatement();
		try {
			stmt.executeUpdate(sql);
		} finally {
			stmt.close();
		}
		return "Property table " + propTable + " has been upgraded successfully.";
	}

	/**
	 * Step 3 update. Only the "propertytable.identifier" name has an action, so any other name in
	 * the list is ignored.
	 */
	private static String ensureGlobalProperties(
			ConnectionHandler conh,
			String[] properties)
			throws SQLException {
		DatabaseProperties dbProps = new DatabaseProperties(conh, false);
		for (String prop : properties) {
			if (prop.equals("propertytable.identifier")) {
				DatabaseOptions.setPropertyTableIdentifier(dbProps);
			}
		}
		return "Properties have been added successfully.";
	}

	/**
	 * Step 4 update: each listed table gets its required general properties added through
	 * TableInfo.
	 */
	private static String ensureTableProperties(
			ConnectionHandler conh,
			String[] oldTables)
			throws SQLException {
		for (String tName : oldTables) {
			TableInfo.ensureRequiredGeneralProperties(conh, false, tName);
		}
		return "Table properties have been added successfully.";
	}

	/**
	 * Returns tables that lack colName. A table whose check throws is reported on stderr and left
	 * out, so it is never altered.
	 */
	private static List<String> getTablesWithColumnMissing(ConnectionHandler conh, String colName, Iterator<String> tables)
			throws SQLException {
		List<String> oldTables = new ArrayList<String>();
		while (tables.hasNext()) {
			String tName = tables.next();
			boolean containsColumn = false;
			try {
				containsColumn = TableInfo.containsColumn(conh, tName, colName);
			} catch (SQLException e) {
				//SQLException can be thrown when table does not exist
				System.err.println("Error for table " + tName);
				e.printStackTrace();
				continue;
			}
			if (!containsColumn) {
				oldTables.add(tName);
			}
		}
		return oldTables;
	}

	/**
	 * Step 5 update. For each table it adds cd_hash, cd_flags and cd_timestamp, fills cd_timestamp
	 * where no default does, tightens NOT NULL on PostgreSQL, replaces the old fingerprint index
	 * with a hash index, and on Oracle creates a sequence. One Statement serves every table and is
	 * closed in the finally block.
	 */
	private static String addHashColumn(ConnectionHandler conh, String[] oldTables) throws SQLException {
		Connection con = conh.getConnection();
		int dbmsType = DatabaseOptions.getDBMSType(con);
		String timeStamp = DatabaseOptions.getTimestamp(dbmsType);
		Statement stmt = con.createStatement();
		try {
			for (int x = 0; x < oldTables.length; x++) {
				String tableName = oldTables[x];
				TypeConverter tc;
				String sql;
				tc = new TypeConverter(con);
				String typeName = tc.getLocalTypeByCode(Types.INTEGER);
				String hashDef = "cd_hash " + typeName;
				// On PostgreSQL the columns are added without DEFAULT or NOT NULL. The constraint
				// is applied afterwards by the separate ALTER COLUMN statements further down.
				if (dbmsType != DatabaseOptions.POSTGRESQL) {
					// this is the same as NULL for Postgresql actually
					if (dbmsType != DatabaseOptions.ACCESS)
						// not allowed in ALTER
						hashDef += " DEFAULT 0 ";
					hashDef += " NOT NULL";
				}
				// cd_flags is a 20-character VARCHAR. The explicit NULL clause is left out on DB2,
				// INTERBASE and DERBY.
				String flagsDef =
					"cd_flags "
						+ tc.getLocalTypeByCode(Types.VARCHAR)
						+ "("
						+ 20
						+ ")";
				if (dbmsType != DatabaseOptions.DB2
					&& dbmsType != DatabaseOptions.INTERBASE
					&& dbmsType != DatabaseOptions.DERBY) {
					flagsDef += " NULL";
				}
				// Every DBMS except MySQL, Access and PostgreSQL gets a DEFAULT timestamp. MySQL,
				// Access and PostgreSQL rely on the UPDATE below to fill existing rows.
				String timeStampDef = "cd_timestamp " + tc.getLocalTypeByCode(Types.TIMESTAMP);
				if (dbmsType != DatabaseOptions.POSTGRESQL) {
					if (dbmsType != DatabaseOptions.MYSQL && dbmsType != DatabaseOptions.ACCESS)
						timeStampDef += " DEFAULT " + timeStamp;
					timeStampDef += " NOT NULL";
				}
				if (dbmsType == DatabaseOptions.ACCESS
						|| dbmsType == DatabaseOptions.INTERBASE
						|| dbmsType == DatabaseOptions.DB2
						|| dbmsType == DatabaseOptions.POSTGRESQL) {
					// these systems allow adding only one column in a single
					// ALTER statement
					String column = "";
					// Access needs the COLUMN keyword in ADD, which gives "ALTER TABLE t ADD
					// COLUMN cd_hash ...".
					if (dbmsType == DatabaseOptions.ACCESS)
						column = "COLUMN ";
					sql = "ALTER TABLE " + tableName + " ADD " + column + hashDef;
					stmt.executeUpdate(sql);

					sql = "ALTER TABLE " + tableName + " ADD " + column + flagsDef;
					stmt.executeUpdate(sql);

					sql =
						"ALTER TABLE "
							+ tableName
							+ " ADD "
							+ column
							+ timeStampDef;
					stmt.executeUpdate(sql);
				} else {
					// All three columns go into one statement, in parentheses except on
					// MSSQLSERVER. For example: "ALTER TABLE t ADD (cd_hash ..., cd_flags ...,
					// cd_timestamp ...)".
					sql = "ALTER TABLE " + tableName + " ADD ";
					if (dbmsType != DatabaseOptions.MSSQLSERVER)
						sql += "(";
					sql += hashDef + ", " + flagsDef + ", " + timeStampDef;
					if (dbmsType != DatabaseOptions.MSSQLSERVER)
						sql += ")";
					stmt.executeUpdate(sql);
				}
				if (dbmsType == DatabaseOptions.MYSQL
					|| dbmsType == DatabaseOptions.ACCESS
					|| dbmsType == DatabaseOptions.POSTGRESQL
					|| dbmsType == DatabaseOptions.INTERBASE) {
					// set to timeStamp
					// for the other DBMSs this is ensured with
					// DEFAULT timeStamp
					sql =
						"UPDATE "
							+ tableName
							+ " SET "
							+ "cd_timestamp"
							+ "="
							+ timeStamp;
					stmt.executeUpdate(sql);
				}
				// This runs after the UPDATE above has set cd_timestamp on existing rows, so the
				// constraint is added only once the column is populated.
				if  (dbmsType == DatabaseOptions.POSTGRESQL) {
					
					sql =
						"ALTER TABLE "
						+ tableName
						+ " ALTER COLUMN "
						+ "cd_hash"
						+ " SET NOT NULL";
					stmt.executeUpdate(sql);
					
					sql =
						"ALTER TABLE "
						+ tableName
						+ " ALTER COLUMN "
						+ "cd_timestamp"
						+ " SET NOT NULL";
					stmt.executeUpdate(sql);
				}
				// drop the old style index on tableName_fp
				try {
					// Index syntax differs by DBMS. MSSQLSERVER qualifies the index as "t.t_fp",
					// and MySQL and Access append "ON t". A failure is printed and ignored, so a
					// table without that index still gets upgraded.
					sql = "DROP INDEX ";
					if (dbmsType == DatabaseOptions.MSSQLSERVER)
						sql += tableName + ".";
					sql += tableName + "_fp";
					if (dbmsType == DatabaseOptions.MYSQL
						|| dbmsType == DatabaseOptions.ACCESS)
						sql += " ON " + tableName;
					stmt.execute(sql);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				// The new index on cd_hash is built by TableInfo for the current DBMS.
				sql =
						TableInfo.createCreateIndexOnHashStatement(
							con, tableName, "cd_hash", "hx");
				stmt.execute(sql);

				// Only Oracle also gets a sequence, named after the table with a "_USQ" suffix.
				if (dbmsType == DatabaseOptions.ORACLE) {
					sql =
						OracleColumnSettings.INSTANCE.createSequenceString(tableName + "_USQ");
					stmt.execute(sql);
				}
			} // for x
		} finally {
			stmt.close();
		}
		return "New columns have been added successfully to structure tables.";
	}

	/**
	 * Step 8 update. It drops cd_sortable_formula from every listed table and then re-adds it
	 * through addSortableFormulaColumn with the current type and index, so the column's old values
	 * are not kept. An empty array returns an empty message without touching the database.
	 */
	private static String dropSortableFormulaColumn(
			ConnectionHandler conh,
			String[] oldTables)
			throws SQLException {
		String message = "";
		if (oldTables.length != 0) {
			Connection con = conh.getConnection();
			Statement stmt = con.createStatement();
			try {
				for (int x = 0; x < oldTables.length; x++) {
					String tableName = oldTables[x];
					String sql = null;
					sql =
						"ALTER TABLE "
							+ tableName
							+ " DROP COLUMN "
							+ "cd_sortable_formula";
					stmt.executeUpdate(sql);
				}
			} finally {
				stmt.close();
			}
			message = addSortableFormulaColumn(conh, oldTables);
		}
		return message;
	}

	/**
	 * Steps 7 and 8 use this to add cd_sortable_formula as a VARCHAR of 255, or 500 on Oracle, and
	 * then create its index.
	 */
	private static String addSortableFormulaColumn(ConnectionHandler conh, String[] oldTables) throws SQLException {
		Connection con = conh.getConnection();
		int dbmsType = DatabaseOptions.getDBMSType(con);
		Statement stmt = con.createStatement();
		try {
			TypeConverter tc;
			String sql;
			int sortableFormulaLength = 255;
			if (dbmsType == DatabaseOptions.ORACLE)
				sortableFormulaLength = 500;
			for (int x = 0; x < oldTables.length; x++) {
				String tableName = oldTables[x];
				tc = new TypeConverter(con);
				String fieldDef =
					"cd_sortable_formula"
						+ " "
						+ tc.getLocalTypeByCode(Types.VARCHAR)
						+ "("
						+ sortableFormulaLength
						+ ")";
				sql = null;
				String column = "";
				if (dbmsType == DatabaseOptions.ACCESS)
					column = "COLUMN ";
				
				sql =
						"ALTER TABLE "
							+ tableName
							+ " ADD "
							+ column
							+ fieldDef;
					stmt.executeUpdate(sql);
				

				// create the new style index on cd_sortable_formulas
				sql = TableInfo.createCreateIndexOnSortableFormulaStatement(con, tableName);
				stmt.execute(sql);

			} // for x
		} finally {
			stmt.close();
		}
		return "Column \"cd_sortable_formula\" has been added successfully to structure tables.";
	}

	/**
	 * Step 9 update: adds a BIT column cd_pre_calculated with DEFAULT 0 NOT NULL and its index.
	 * Access gets NOT NULL without a default.
	 */
	private static String addPreCalculatedColumn(ConnectionHandler conh, String[] oldTables)
			throws SQLException {
		Connection con = conh.getConnection();
		int dbmsType = DatabaseOptions.getDBMSType(con);
		Statement stmt = con.createStatement();
		try {
		for (int x = 0; x < oldTables.length; x++) {
			String tableName = oldTables[x];
			TypeConverter tc = new TypeConverter(con);
			String fieldDef =
				"cd_pre_calculated"
					+ " "
					+ tc.getLocalTypeByCode(Types.BIT)
					+ (dbmsType == DatabaseOptions.ACCESS ? "" : " DEFAULT 0")
					+ " NOT NULL";
			
			String column = "";
			if (dbmsType == DatabaseOptions.ACCESS)
				column = "COLUMN ";
			
			String sql =
					"ALTER TABLE "
						+ tableName
						+ " ADD "
						+ column
						+ fieldDef;
				stmt.executeUpdate(sql);
			
			sql = TableInfo.createCreateIndexOnPreCalculatedStatement(con, tableName);
			stmt.execute(sql);

		} // for x
		} finally {
			stmt.close();
		}
		return "Column \"cd_pre_calculated\" has been added "
				+ "successfully to structure tables.";
	}

	/**
	 * Step 12 update: adds each listed column without dropping anything first.
	 */
	private static String addCdTableColumns(ConnectionHandler conh,
			String[] oldTables, String[] cdTableFieldString) throws SQLException {
		changeCdTableColumns(conh, oldTables, cdTableFieldString, false);
		return "Columns have been added successfully to structure tables.";
	}
	
	/**
	 * Step 11 update: drops each listed column and re-adds it with its current definition.
	 */
	private static String updateCdTableColumns(ConnectionHandler conh,
			String[] oldTables, String[] cdTableFieldString) throws SQLException {
		changeCdTableColumns(conh, oldTables, cdTableFieldString, true);
		return "Columns have been updated successfully in structure tables.";
	}

	/**
	 * Step 10 update. For each table it drops cd_smarts and re-adds it as a VARCHAR of 4000 on
	 * Oracle, 255 on Access and 1000 elsewhere, so existing cd_smarts values are not kept.
	 */
	private static String updateCdSmartsColumns(ConnectionHandler conh,
			String[] oldTables) throws SQLException {
		Connection con = conh.getConnection();
		int dbmsType = DatabaseOptions.getDBMSType(con);
		Statement stmt = con.createStatement();
		try {
			int x = 0;
			// x advances only after the ADD succeeds. Any failing statement prints its SQL and
			// rethrows the original exception, which ends the loop, so earlier tables stay
			// altered.
			while (x < oldTables.length) {
				String tableName = oldTables[x];
				TypeConverter tc = new TypeConverter(con);
				String sqlDrop = "ALTER TABLE " + tableName + " DROP COLUMN " + "cd_smarts";
				try {
					stmt.executeUpdate(sqlDrop);
				} catch (SQLException sqlE) {
					System.err.println("Error for query " + sqlDrop);
					throw sqlE;
				}
				// DB2 places a table in reorg-pending state after DROP COLUMN, so the table is
				// reorganized through SYSPROC.ADMIN_CMD before the column is added back.
				if (dbmsType == DatabaseOptions.DB2) {
					String sqlReorg = "CALL SYSPROC.ADMIN_CMD ('REORG TABLE " + tableName + "')";
					try {
					stmt.execute(sqlReorg);
					} catch (SQLException sqlE) {
						System.err.println("Error for query " + sqlReorg);
						throw sqlE;
					}
				}
					
				String column = "";
				if (dbmsType == DatabaseOptions.ACCESS)
					column = "COLUMN ";
					
	 			StringBuilder sbAlter = new StringBuilder("ALTER TABLE " + tableName + " ADD " + column);
	 			String localType = tc.getLocalTypeByCode(Types.VARCHAR);
				sbAlter.append("cd_smarts" + " " + localType);
				int size;
	 			if (dbmsType == DatabaseOptions.ORACLE) {
		 			size = 4000;
	 			} else if (dbmsType == DatabaseOptions.ACCESS) {
		 			size = 255;
				} else {
		 			size = 1000;
	 			}
	 			sbAlter.append("(" + String.valueOf(size) + ")");
		 			
				// The NULL clause is left out on DB2, INTERBASE and DERBY, the same rule that
				// addHashColumn applies to cd_flags.
				if (dbmsType != DatabaseOptions.DB2
						&& dbmsType != DatabaseOptions.INTERBASE
						&& dbmsType != DatabaseOptions.DERBY) {
					sbAlter.append(" NULL");
				}
					
				try {
					stmt.executeUpdate(sbAlter.toString());
					x++;
				} catch (SQLException sqlE) {
					System.err.println("Error for query " + sbAlter.toString());
					throw sqlE;
				}
			}
		} finally {
			stmt.close();
		}
		return "Cd_smarts column have been updated successfully in structure tables.";
	}

	/**
	 * Shared by steps 11 and 12. Index x of oldTables and cdTableFieldString names one table and
	 * column pair, so both arrays must be the same length. valueOf throws IllegalArgumentException
	 * for a name that isn't a CdTableField constant.
	 */
	private static void changeCdTableColumns(ConnectionHandler conh, String[] oldTables, String[] cdTableFieldString,
			boolean dropFirst) throws SQLException {
		Connection con = conh.getConnection();
		int dbmsType = DatabaseOptions.getDBMSType(con);
		Statement stmt = con.createStatement();
		try {
			for (int x = 0; x < oldTables.length; x++) {
				String tableName = oldTables[x];
				TypeConverter tc = new TypeConverter(con);
				CdTableField cdTableField 
					= CdTableField.valueOf(cdTableFieldString[x]);
				CdTableFieldHandler cdTableFieldHandler 
					= new CdTableFieldHandler(cdTableField);
				if (dropFirst) {
					String sqlDrop = "ALTER TABLE " + tableName + " DROP COLUMN " + cdTableField.getFieldName();
					try {
						stmt.executeUpdate(sqlDrop);
					} catch (SQLException sqlE) {
						System.err.println("Error for query " + sqlDrop);
						throw sqlE;
					}
				}
				// On DB2 the reorganization runs for every pair, including the add-only path where
				// nothing was dropped.
				if (dbmsType == DatabaseOptions.DB2) {
					String sqlReorg = "CALL SYSPROC.ADMIN_CMD ('REORG TABLE " + tableName + "')";
					try {
						stmt.execute(sqlReorg);
					} catch (SQLException sqlE) {
						System.err.println("Error for query " + sqlReorg);
						throw sqlE;
					}
				}
					
				String column = "";
				if (dbmsType == DatabaseOptions.ACCESS)
					column = "COLUMN ";
					
	 			StringBuilder sbAlter = new StringBuilder("ALTER TABLE " + tableName + " ADD " + column);
				sbAlter.append(cdTableFieldHandler.getAlterTableScript(tc, dbmsType));
					
				try {
					stmt.executeUpdate(sbAlter.toString());
				} catch (SQLException sqlE) {
					System.err.println("Error for query " + sbAlter.toString());
					throw sqlE;
				}
				// CdTableFieldHandler may supply a per-DBMS ALTER COLUMN clause to run after the
				// ADD. Null means no second statement is needed.
				String alterFinalization = cdTableFieldHandler.getAlterTableScriptFinalization(dbmsType);
				if (alterFinalization != null) {
					String sqlFinalize = "ALTER TABLE " + tableName + " ALTER COLUMN " + alterFinalization;
					try {
						stmt.executeUpdate(sqlFinalize);
					} catch (SQLException sqlE) {
						System.err.println("Error for query " + sqlFinalize);
						throw sqlE;
					}
				}
					
				// The index is optional as well. A null script means the field has no index on
				// this DBMS.
				String sqlCreateIndex = cdTableFieldHandler.getCreateIndexScript(tableName, dbmsType);
				if (sqlCreateIndex != null) {
					try {
						stmt.execute(sqlCreateIndex);
					} catch (SQLException sqlE) {
						System.err.println("Error for query " + sqlCreateIndex);
						throw sqlE;
					}
				}
 			}
		} finally {
			stmt.close();
		}
	}

	/**
	 * Flags tables whose cache structure the table's cache updater type reports as invalid,
	 * converting PersistenceException as the log-table check does.
	 */
	private static List<String> getTablesForWrongLogTables(ConnectionHandler conh, DatabaseProperties dbProps,
			Iterator<String> tables) throws SQLException {
		List<String> oldTables = new ArrayList<String>();
		while (tables.hasNext()) {
			String tName = tables.next();
			CacheUpdaterType cacheUpdaterType 
				= CacheUpdaterType.getTypeOnMaster(dbProps.getCacheUpdaterType(tName));
			try {
				if (cacheUpdaterType.isCacheStructureInvalid(conh, tName))
					oldTables.add(tName);
			} catch (PersistenceException e) {
				APIEvolutionSupport.throwSQLException(e);
			}
		}
		return oldTables;
	}

	/**
	 * Step 6 update. It recreates the cache table of each listed table, then creates the cache
	 * registration table, then deletes obsolete counter and update entries from the property
	 * table. A null list, from the registration-only case, skips straight to the registration
	 * table.
	 */
	private static String createCacheTables(
			ConnectionHandler conh,
			String[] oldTables)
			throws SQLException {
		Connection con = conh.getConnection();
		DatabaseOptions dbOptions = new DatabaseOptions(conh);
		if (oldTables != null) {
			for (String tableName : oldTables) {
				DatabaseProperties dbProps = new DatabaseProperties(conh, false);
				CacheUpdaterType cacheUpdaterType = 
					CacheUpdaterType.getTypeOnMaster(dbProps.getCacheUpdaterType(tableName));
				try {
					cacheUpdaterType.reCreateTableScript(conh, dbOptions, tableName, 0);
				} catch (PersistenceException e) {
					APIEvolutionSupport.throwSQLException(e);
				}
			}
		}
		TableInfo.createCacheRegistrationTableWithProperty(conh);
		String propTable = conh.getPropertyTable();
		String msg = "Cache tables have been created successfully.";
		// delete obsolete property table entries
		try {
			Statement stmt = con.createStatement();
			try {
				String sql =
					"DELETE FROM "
						+ propTable
						+ " WHERE "
						+ "prop_name"
						+ " LIKE 'table.%.updateCounter' OR "
						+ "prop_name"
						+ " LIKE 'update.%'";
				stmt.execute(sql);
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			msg = e.getMessage() + "\n" + msg;
		}
		return msg;
	}

	/**
	 * Step 13 update: each table's cache updater type modifies its helper log table, with
	 * PersistenceException converted as in the check.
	 */
	private static String modifyUpdateLogTables(ConnectionHandler conh, String[] modTables)
			throws SQLException {
		DatabaseProperties dbProp = new DatabaseProperties(conh, false);
		for (String table : modTables) {
			CacheUpdaterType cacheUpdaterType = 
				CacheUpdaterType.getTypeOnMaster(dbProp.getCacheUpdaterType(table));
			try {
				cacheUpdaterType.modifyHelperTable(conh, table);
			} catch (PersistenceException e) {
				APIEvolutionSupport.throwSQLException(e);
			}
		}
		return "Cache log tables have been modified successfully.";
	}

	/**
	 * A table is selected only if its type is TABLE_TYPE_MARKUSH_LIBRARIES and its descriptor
	 * tables fail the check.
	 */
	private static List<String> getMarkushTablesToUpgrade(
			ConnectionHandler conh, Iterator<String> tables)
			throws SQLException {
		List<String> oldTables = new ArrayList<String>();
		DatabaseProperties dp = new DatabaseProperties(conh, false);
		while (tables.hasNext()) {
			String tName = tables.next();
			if (dp.getTableType(tName) == TableTypeConstants.TABLE_TYPE_MARKUSH_LIBRARIES
				&& !MarkushTableInfo.checkMarkushDescriptorTables(conh, tName)) {
				oldTables.add(tName);
			}
		}
		return oldTables;
	}

	/**
	 * Step 14 update: upgrades the descriptor tables of each listed Markush table, in list order.
	 */
	private static String upgradeMarkushDescriptorTables(
			ConnectionHandler conh,
			String[] oldTables)
			throws SQLException {
		for (String tName : oldTables) {
			MarkushTableInfo.upgradeMarkushDescriptorTables(conh, tName);
		}
		return "Internal Markush descriptor tables have been upgraded successfully.";
	}

	/**
	 * Step 15 update. For each table that still has pre-regenerated data, it applies that data,
	 * reads the stored regeneration type and runs the matching recalculation. The temporary table
	 * is removed only while success is still true. success never resets, so after the first
	 * failing recalculation no later temporary table is removed.
	 */
	private static String applyPreCalculatedData(
			ConnectionHandler conh,
			String[] preCalculatedTables,
			ProgressWriter pw) throws SQLException {
		if (log.isTraceEnabled())
				log.trace(
						"applyPreCalculatedData",
						new Throwable("applyPreCalculatedData"));
		boolean success = true;
		PreRegeneration pr = new PreRegeneration(conh);
		for (String table : preCalculatedTables) {
			if (pr.preRegeneratedDataExist(table)) {
				if (pw != null) {
					pw.reset();
					pw.setText("Applying precalculated data for " + table + "...\n");
				}
				pr.applyRegeneratedData(table);
				int regenType = pr.getPreRegenerationType(table);
				// A missing type (-1) is reported on stderr and no recalculation runs, although
				// the data was already applied. Types other than 0, 1 and 2 also run no
				// recalculation.
				if (regenType == -1) {
					System.err.println("Recalculation type not found for table: " + table);
				} else {
					try {
						if (regenType == 0) {
							if (!UpdateHandler.recalculateTable(
										conh, table, false, null, null, null, pw, 2))
								success = false;
						} else if (regenType == 2) {
							if (!UpdateHandler.recalculateWithoutCTColumns(
										conh, table, false, null, null, pw, 2))
								success = false;
						} else if (regenType == 1) {
							if (!UpdateHandler.recalculateCTColumns(
										conh,
										table, pr.getDbProperties().getChemTermColumns(table), pw, 2))
								success = false;
						}
						if (success) {
							pr.removeTempTable(table);
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw new SQLException(e.getMessage());
					}
					// Cancellation is checked after each table, and the step returns early with a
					// message that depends on whether any recalculation has failed so far.
					if (pw != null && pw.isCanceled()) {
						if (success)
							return "Applying precalculation results cancelled.";
						else
							return "Applying precalculation results canceled.\n"
							+ "Check the console output because errors have occured during recalculation.";
					}
				}
			}
		}
		if (success)
			return "Precalculation results have been set successfully.";
		return "Errors have occurred during the application of precalculated results.\n"
				+ "Check the console output for details.";
	}
	
	/**
	 * Step 19 update. It recalculates each table in turn, records failures in a flag that never
	 * resets, and stops with a cancel message once the progress writer reports cancellation.
	 * Exceptions are rethrown as SQLException with only their message.
	 */
	private static String regenerateTables(ConnectionHandler conh, String[] oldTables, ProgressWriter pw)
			throws SQLException {
		boolean success = true;
		for (int x = 0; x < oldTables.length; x++) {
			String tableName = oldTables[x];
			if (pw != null) {
				pw.reset();
				pw.setText("Recalculating " + tableName + "...\n");
			}
			try {
				if (!UpdateHandler.recalculateTable(conh, tableName, false, null, null, null, pw))
					success = false;
				if (pw != null && pw.isCanceled()) {
					if (success)
						return "Recalculation cancelled.";
					else
						return "Recalculation cancelled.\n"
							+ "Check the console output because errors "
							+ "have occured during recalculation.";
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException(e.getMessage());
			}
		}
		if (success)
			return "Tables have been recalculated successfully.";
		return "Errors have occurred during recalculation.\n"
				+ "Check the console output for details.";
	}

	/**
	 * Step 18 update. It follows the same per-table loop, cancellation and failure rules as
	 * regenerateTables but calls recalculateWithoutCTColumns.
	 */
	private static String regenerateAllButCTColumns(ConnectionHandler conh,
			String[] oldTables, ProgressWriter pw) throws SQLException {
		boolean success = true;
		for (int x = 0; x < oldTables.length; x++) {
			String tableName = oldTables[x];
			if (pw != null) {
				pw.reset();
				pw.setText("Recalculating " + tableName + "...\n");
			}
			try {
				if (!UpdateHandler.recalculateWithoutCTColumns(conh, tableName, false, null, null, pw))
					success = false;
				if (pw != null && pw.isCanceled()) {
					if (success)
						return "Recalculation cancelled";
					else
						return "Recalculation cancelled.\n"
							+ "Check the console output because errors have occured during recalculation.";
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException(e.getMessage());
			}
		}
		if (success)
			return "Tables have been recalculated successfully";
		return "Errors have occurred during recalculation.\n"
				+ "Check the console output for details.";
	}

	/**
	 * Step 17 update. Each table's Chemical Terms column list is read from the property table and
	 * passed to recalculateCTColumns. Cancellation and failures are handled as in
	 * regenerateTables.
	 */
	private static String regenerateCTColumns(
			ConnectionHandler conh,
			String[] oldTables,
			ProgressWriter pw)
			throws SQLException {
		boolean success = true;
		DatabaseProperties dbProp = new DatabaseProperties(conh, false);
		for (int x = 0; x < oldTables.length; x++) {
			String tableName = oldTables[x];
			if (pw != null) {
				pw.reset();
				pw.setText("Recalculating Chemical Terms of " + tableName + "...\n");
			}
			try {
				if (!UpdateHandler.recalculateCTColumns(
						conh, tableName, dbProp
							.getChemTermColumns(tableName), pw))
					success = false;
				if (pw != null && pw.isCanceled()) {
					if (success)
						return "Chemical Terms recalculation cancelled";
					else
						return "Chemical Terms recalculation cancelled.\n"
							+ "Check the console output because errors have occured during recalculation.";
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException(e.getMessage());
			}
		}
		if (success)
			return "Chemical Terms columns have been recalculated successfully.";
		return "Errors have occurred during Chermical Terms"
				+ " recalculation.Check the console output for details.";
	}

	/**
	 * Step 16 update: recalculates molecular descriptor tables per table, with the same
	 * cancellation and failure rules as regenerateTables.
	 */
	private static String regenerateMDTables(ConnectionHandler conh, String[] oldTables,
			ProgressWriter pw) throws SQLException {
		boolean success = true;
		for (int x = 0; x < oldTables.length; x++) {
			String tableName = oldTables[x];
			if (pw != null) {
				pw.reset();
				pw.setText("Recalculating Molecular Descriptors of " + tableName + "...\n");
			}
			try {
				if (!UpdateHandler.recalculateMDTables(conh, tableName, pw))
					success = false;
				if (pw != null && pw.isCanceled()) {
					if (success)
						return "Molecular Descriptors recalculation cancelled";
					else
						return "Molecular Descriptors recalculation cancelled."
							+ "Check the console output because errors "
							+ "have occured during recalculation.";
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException(e.getMessage());
			}
		}
		if (success)
			return "Molecular Descriptors have been recalculated successfully";
		return "Errors have occurred during Molecular Descriptors recalculation.\n"
				+ "Check the console output for details.";
	}
	
	/**
	 * A table is flagged when its name has no dot and TableInfo finds a schema name for it. Names
	 * that already contain a dot are treated as prefixed.
	 */
	private static List<String> getTablesWithMissingPgSchemaPrefix(ConnectionHandler conh, 
			Iterator<String> tables) throws SQLException {
		List<String> tablesWithMissingPrefix = new ArrayList<String>();
		while (tables.hasNext()) {
			String tName = tables.next();
			if (tName.indexOf('.') == -1) {
				String schemaName = TableInfo.getPgSchemaName(conh.getConnection(), tName);
				if (schemaName != null) {
					tablesWithMissingPrefix.add(tName);
				}
			}
		}
		return tablesWithMissingPrefix;
	}

	/**
	 * Step 1 update. For each table, every property row whose name matches the table's property
	 * prefix, compared in upper case on both sides, is renamed so the schema is inserted after the
	 * first dot.
	 */
	private static String addPgSchemaPrefix(ConnectionHandler conh, String[] tables) throws SQLException {
		Connection con = conh.getConnection();
		String sqlSelect = "select prop_name from " + conh.getPropertyTable() 
							+ " where upper(prop_name) like ?";
		PreparedStatement psSelect = con.prepareStatement(sqlSelect);
		try {
			String sqlUpdate = "update " +  conh.getPropertyTable() + " set prop_name = ?"
								+ " where prop_name = ?";
			PreparedStatement psUpdate = con.prepareStatement(sqlUpdate);
			try {
				for (int x = 0; x < tables.length; x++) {
					String tableName = tables[x];
					String schemaName = TableInfo.getPgSchemaName(con, tableName);
					DatabaseProperties dbProp = new DatabaseProperties(conh, false);
					String propNamePattern = dbProp.tablePrefix(tableName) + "%";
					propNamePattern = propNamePattern.toUpperCase();
					psSelect.setString(1, propNamePattern);
					ResultSet rs = psSelect.executeQuery();
					try {
						while (rs.next()) {
							String oldPropName = rs.getString(1);
							StringBuffer propName = new StringBuffer(oldPropName);
							// For example, with schema "s1" the name "a.mols.b" becomes
							// "a.s1.mols.b". A name without a dot gets indexOf -1, so the schema
							// is inserted at the start, giving "s1.name".
							int firstDotPos = propName.indexOf(".");
							propName.insert(firstDotPos + 1, schemaName + ".");
							psUpdate.setString(1, propName.toString());
							psUpdate.setString(2, oldPropName);
							psUpdate.execute();
						}
					} finally {
						rs.close();
					}
				}
				// Commits once after every table has been processed, so when the connection is not
				// in auto-commit mode all renames become durable together.
				con.commit();
			} finally {
				psUpdate.close();
			}
		} finally {
			psSelect.close();
		}
		return "Schema-prefixes have been added successfully";
	}
}
