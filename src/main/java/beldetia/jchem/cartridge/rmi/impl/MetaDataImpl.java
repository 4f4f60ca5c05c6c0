/*
 * Answers metadata queries about a structure index over RMI. Each query opens its own
 * ConnectionHandler through getConnectionHandler and releases it with closeFix in a finally block.
 * getMdMetaData lists the molecular descriptors with their type, settings, table name and
 * configurations. idxCompatibility turns the regeneration check into a compatibility code, and
 * getChemTermsMap maps chemical terms to the columns that store them. Errors go to
 * RmiExceptionHandler.handleError.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.MetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.util.ConnectionHandler;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetaDataImpl implements MetaData {

	private static final Logger logger = Logger.getLogger(MetaDataImpl.class.getName());

	@Override
	public MdMetaData[] getMdMetaData(TableOpInfo tableOpInfo,
			boolean isJChemTable) throws RemoteException {
		String idxTableQName = tableOpInfo.getIndexTableQName();
		try {
			ConnectionHandler ch = getConnectionHandler(tableOpInfo, ModuleInfo.create(MiscellaniousImpl.class, "getMdMetaData"));
			try {
				// The handler receives !isJChemTable, so the flag is passed on inverted; each
				// descriptor name then gets one MdMetaData filled through it.
				MDTableHandler mdTableHandler = new MDTableHandler(ch, idxTableQName, !isJChemTable);
				String[] mdNames = mdTableHandler.getMolecularDescriptors();
				MdMetaData[] mdMetaDataArray = new MdMetaData[mdNames.length];
				for (int i = 0; i < mdNames.length; i++) {
					MdMetaData mdMetaData = new MdMetaData();
					mdMetaData.name = mdNames[i];
					fillMdMetaData(idxTableQName, mdTableHandler, mdMetaData);
					mdMetaDataArray[i] = mdMetaData;
				}
				return mdMetaDataArray;
			} finally {
				JccConnectionManager.getInstance().closeFix(ch);
			}
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
		}
		// Reached only when handleError returns after a failure.
		return null;
	}

	private void fillMdMetaData(String idxTableQName,
			MDTableHandler mdTableHandler, MdMetaData mdMetaData) throws SQLException {
		String mdName = mdMetaData.name;
		mdMetaData.type = mdTableHandler.getMDType(mdName);
		mdMetaData.settings = mdTableHandler.getMDSettings(mdName);
		mdMetaData.tableName = MDTableHandler.getMDTableName(idxTableQName, mdName);
		String[] configNames = mdTableHandler.getMDConfigs(mdName);
		// configs is an n-by-2 array of name and value pairs; for example, configs a and b give
		// {{a, value of a}, {b, value of b}}.
		mdMetaData.configs = new String[configNames.length][2];
		for (int i = 0; i < configNames.length; i++) {
			String configName = configNames[i];
			mdMetaData.configs[i][0] = configName;
			mdMetaData.configs[i][1] = mdTableHandler.getMDConfig(mdName, configName);
		}
	}

	@Override
	public int idxCompatibility(TableOpInfo tableOpInfo, boolean isJChemTable) throws RemoteException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("tableOpInfo=" + tableOpInfo);
		}
		try {
			ConnectionHandler ch = getConnectionHandler(tableOpInfo, ModuleInfo.create(MiscellaniousImpl.class, "idxCompatibility"));
			try {
				DatabaseProperties dp = new DatabaseProperties(ch, !isJChemTable);
				// The index table name is upper-cased before the check. Result 0 maps to 0, 1 to
				// -1 and 2 to 1, and any other value throws IllegalArgumentException.
				int i = RegenerationChecker.isRegenerationNeeded(tableOpInfo.getIndexTableQName().toUpperCase(), dp);

				// Maps the regeneration check result to the index compatibility value.
				if (i == 0) {
					return 0;
				}
				else if (i == 1) {
					return -1;
				}
				else if (i == 2) {
					return 1;
				}
				else throw new IllegalArgumentException("Unknown index compatibility value: " + i);
			} finally {
				JccConnectionManager.getInstance().closeFix(ch);
			}
		}
		catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
		}
		// -1 is also the result when an unknown check value or any other failure reaches the
		// handler and that call returns.
		return -1;
	}

	private ConnectionHandler getConnectionHandler(TableOpInfo tableOpInfo,ModuleInfo moduleInfo)
			throws Exception {
		// Every connection in this class is opened with the session and jcprop table carried by
		// tableOpInfo, tagged with the given ModuleInfo.
		return JccConnectionManager.getInstance().createConnectionHandler(
				tableOpInfo.getSessionInfo(),
				tableOpInfo.getJcpropTableName(),
				moduleInfo
				);
	}

	@Override
	public Map<String, String> getChemTermsMap(TableOpInfo tableOpInfo) throws RemoteException {
		try {
			Map<String, String> chemTermsMap = new HashMap<String, String>();
			ConnectionHandler ch = getConnectionHandler(tableOpInfo, ModuleInfo.create(MetaData.class, "ctmap"));
			try {
				// DatabaseProperties is built with true here, whereas idxCompatibility passes
				// !isJChemTable.
				DatabaseProperties dprops = new DatabaseProperties(ch, true);
				String[] columnNames = dprops.getChemTermColumns(tableOpInfo.getIndexTableQName());
				for (int i = 0; i < columnNames.length; i++) {
					// Keys are chem terms and values are column names. If two columns share a
					// term, the later column in the array replaces the earlier one.
					chemTermsMap.put(
							dprops.getChemTermForColumn(tableOpInfo.getIndexTableQName(), columnNames[i]),
							columnNames[i]
									);
				}
			} finally {
				JccConnectionManager.getInstance().closeFix(ch);
			}
			return chemTermsMap;
		} catch (Throwable error) {
			// The handler's return value is cast to Map and returned as the result.
			return (Map) RmiExceptionHandler.handleError(logger, error);
		}
	}
}
