/*
 * Serves structure searches over RMI. Each search builds a QueryHandler from the SearchInfo,
 * starts it and wraps it in a SearchScan. The scan's id later resolves through TimeWatchedTask
 * when hits are fetched and when the search is disposed. getHitCount runs a whole search, counts
 * one batch of hits and frees everything again. hitColorAndAlign instead builds a database-level
 * JChemSearch primed by a dummy run, maps the caller's row list to ids and exports the colored
 * hits as mrv strings. Most public methods hand failures to RmiExceptionHandler.handleError and
 * fall back to null or -1 if that call returns.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.adapters.JChemSearchOptionsAdapter;
import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchExInfo;
import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchScan;
import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.servlets.search.QueryHandler;
import beldetia.jchem.cartridge.servlets.search.QueryHandlerFactory;
import beldetia.jchem.cartridge.servlets.search.QueryWithSource;
import beldetia.jchem.cartridge.sharedorajcsrv.AdminProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.StringAndIntAndFormatterUtils;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemSearch;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.TableScan;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchExecInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.db.distributed.DistributedNodeCache;
import beldetia.jchem.db.distributed.DistributedNodes;
import beldetia.jchem.interop.InteropMiscellanious;
import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.CxOptions;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JChemSearchImpl implements JChemSearch, SearchConstants 
{
	/**
	 * Logger.
	 */
    private static final Logger logger = Logger.getLogger(JChemSearchImpl.class.getName());

    /**
     * @see beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemSearch#getHitCount(beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo)
     */
    @Override
	public int getHitCount(SearchInfo searchInfo) throws RemoteException {
    	// Stays 0 when the first batch of hits is null.
    	int hitCount = 0;
        if (logger.isLoggable(Level.FINE))
        {
			logger.fine("BEGIN: searchInfo=" + searchInfo);
		}
        
        // Force to do not use the early results optimization in this case.
        searchInfo.setEarlyResults(false);
    	
    	TableScan scan = search(searchInfo); // Actually, it always returns SearchScan object.
    	try
        {
    		// Only the first getNextHits batch is counted, so a result of 12 means that one call
    		// returned 12 rows; early results are switched off above for this call.
    		byte[][] hits  = scan.getNextHits();
    		if (hits != null)
    		{
    			hitCount = hits.length;
    		}
        }
    	finally
        {
        	// Release the scan, then free the search task.
    		try
    		{
	    		// The nested finally makes disposeSearch run with the scan's id even when
	    		// scan.dispose throws, so the task behind the id is released either way.
	    		try 
	    		{
	    			scan.dispose();
	    		}
	    		finally
	    		{
	    			disposeSearch(scan.getId());
	    		}
    		}
    		catch (Exception e)
    		{
    			// Failures while releasing go to the handler here instead of escaping the outer
    			// finally.
    			RmiExceptionHandler.handleError(logger, e);
    		}
    	}
    	
		if (logger.isLoggable(Level.FINE))
		{
			logger.fine("About to return " + hitCount + " hit(s)");
		}
        
		return hitCount;
    }
    
    /**
     * @see beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemSearch#search(beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo)
     */
    @Override
	public TableScan search(SearchInfo searchInfo) throws RemoteException {
        if (logger.isLoggable(Level.FINE))
        {
			logger.fine("BEGIN: searchInfo=" + searchInfo);
		}
        try
        {
            // The factory picks the QueryHandler from the SearchInfo. The scan is built around
            // that handler before start() runs, and the caller reads hits from the scan.
            QueryHandlerFactory queryHandlerFactory = new QueryHandlerFactory(searchInfo);
			QueryHandler queryHandler = queryHandlerFactory.create();
            TableScan scan = new SearchScan(queryHandler, searchInfo);
            queryHandler.start();
            if (logger.isLoggable(Level.FINE))
			{
            	logger.fine("About to return " + scan);
			}
            return scan;
        }
        catch (Throwable throwable)
        {
            RmiExceptionHandler.handleError(logger, throwable);
        }
        // Reached only when handleError returns instead of throwing.
        return null;
    }

	public int[] test(String args, int i) throws RemoteException {
    	return new int[1024 * i];
    }

    /**
     * @see beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemSearch#searchReturnSearchId(beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo)
     */
	@Override
	public long searchReturnSearchId(SearchInfo searchInfo) throws RemoteException {
		// Stays -1 when a failure reaches the handler and that call returns.
		long id = -1;
    	try
    	{
    		QueryHandlerFactory queryHandlerFactory = new QueryHandlerFactory(searchInfo);
			QueryHandler queryHandler = queryHandlerFactory.create();
    		queryHandler.start();
            SearchScan scan = new SearchScan(queryHandler, searchInfo);
            // The scan's id is the handle that getNextHits and disposeSearch later take as
            // searchId.
            long searchId = scan.getId();
            if (logger.isLoggable(Level.FINE))
    		{
            	logger.fine("returning search id: " + searchId);
    		}
    		return searchId;
    	}
    	catch (Throwable throwable)
        {
            RmiExceptionHandler.handleError(logger, throwable);
        }
		return id;
	}

	/**
	 * @see JChemSearch#getNextHits(Long)
	 */
	 @Override
	public byte[][] getNextHits(Long searchId) throws RemoteException {
	    TimeWatchedTask task;
	    TableScan jcresult;
	    try {
	        // The id resolves through TimeWatchedTask to the TableScan stored as the task's
	        // resource. Any failure on the way, including the cast, is passed to the handler and
	        // gives null.
	        task = TimeWatchedTask.get(searchId);
	        jcresult = (TableScan) task.getResource();
	        return jcresult.getNextHits();
	    } catch(Exception e) {
	        RmiExceptionHandler.handleError(logger, e);
	        return null;
	    }
	}
	
	 /**
     * @see beldetia.jchem.cartridge.sharedorajcsrv.rmi.JChemSearch#disposeSearch(java.lang.Long)
     */
	@Override
	public void disposeSearch(Long searchId) throws RemoteException {
	    try {
	        // Releases the task registered under the id; getHitCount calls this after disposing
	        // its own scan.
	        TimeWatchedTask.dispose(searchId);
	    } catch (Exception e)  {
	        RmiExceptionHandler.handleError(logger, e);
	    }
	}
	 
	 /**
     * Creates a JChemSearch object prepared for hit visualization by running a dummy search
     * with a -1 filter list.
     * @param sinfo
     * @param ch
     * @return the initialized JChemSearch object
     * @throws Exception
     */
    private beldetia.jchem.db.JChemSearch initJChemSearchForHitVisualization(SearchInfo sinfo, ConnectionHandler ch) throws Exception
    {
    	// Options are wrapped once and reused both for the search object and for parsing the query
    	// below.
    	JChemSearchOptionsAdapter searchOptions = new JChemSearchOptionsAdapter(sinfo.getOptions());
    	beldetia.jchem.db.JChemSearch jcSearch = null;
    	
    	// The indexed table is qualified as schema.table, or left as the bare table name when no
    	// schema is set; for example, schema S and table T give S.T.
    	String indexedTable = sinfo.getBaseSchemaName() + '.' + sinfo.getBaseTableName();
    	if (sinfo.getBaseSchemaName() == null)
		{
			indexedTable = sinfo.getBaseTableName();
		}
    	String indexTable = sinfo.getIndexTableQName();
    	// A JChem table has no separate index table, or its index table name equals the indexed
    	// table name under case-sensitive equals. Otherwise the search is built over the indexed
    	// table and its indexed column.
    	boolean isJChemTable = (indexTable == null || indexTable.equals(indexedTable));
    	
    	if (isJChemTable)
		{
    		// In distributed mode the node set comes from DistributedNodeCache for this table,
    		// session and jcprop table; the other branch repeats the same lookup.
    		if (AdminProperties.isDistributedEnabled())
        	{
    			DistributedNodes distributedNodes = DistributedNodeCache.INSTANCE.getDistributedNodes(
    					sinfo.getDistributedTableInfo(), sinfo.getSessionInfo(), sinfo.getJcpropTableName());
    			jcSearch = new beldetia.jchem.db.JChemSearch(distributedNodes);
        	}
        	else
        	{
        	    jcSearch = new beldetia.jchem.db.JChemSearch();
        	}
		}
		else
		{
			if (AdminProperties.isDistributedEnabled())
	    	{
				DistributedNodes distributedNodes = DistributedNodeCache.INSTANCE.getDistributedNodes(
						sinfo.getDistributedTableInfo(), sinfo.getSessionInfo(), sinfo.getJcpropTableName());
				jcSearch = new beldetia.jchem.db.JChemSearch(distributedNodes, indexedTable, sinfo.getIndexedColumn());
	    	}
	    	else
	    	{
	    		jcSearch = new beldetia.jchem.db.JChemSearch(indexedTable, sinfo.getIndexedColumn());
	    	}
		}
    	// Set the structure table.
    	jcSearch.setStructureTable(getStructureTable(sinfo));
    	// Set the search options.
    	jcSearch.setSearchOptions(searchOptions);
        // Set the ConnectionHandler object.
        jcSearch.setConnectionHandler(ch);
        // Set query molecule; an empty structure is used if there is no query.
        List<QueryWithSource> queriesWithSource = QueryWithSource.getQueriesWithSource(sinfo.getQuery(), false, searchOptions, sinfo.getTableType());
        // Only the first parsed query is used. With none, an empty molfile with zero atoms and
        // zero bonds is set instead.
        if (queriesWithSource.size() > 0)
		{
        	jcSearch.setQueryStructure(queriesWithSource.get(0).getQueryMolecule());
		}
        else
		{
        	jcSearch.setQueryStructure("\n" + "  Empty structure" + "\n" + "\n" + "  0  0  0  0  0  0            999 V2000" + "\n" + "M  END");
		}

        /*
         * A dummy structure search started with -1 filter list initializes
         * the search object before the hits are fetched from it.
         */
        if (logger.isLoggable(Level.FINEST))
        {
			logger.finest("Dummy query starting...");
		}
        jcSearch.setFilterIDList(new int[]{-1});
        try
        {
        	// The commit in finally runs even if run() throws, and the exception then still
        	// propagates to hitColorAndAlign.
        	jcSearch.run();
			if (logger.isLoggable(Level.FINEST))
	        {
				logger.finest("Dummy query stopped.");
			}
        }
        finally
        {
        	//Commit to leave as it was.
        	ch.getConnection().commit();
        }
        return jcSearch;
    }
	/**
	 * Returns cd_id's for the given rowids of hits/molecules.
	 * @param con
	 * @param structureTable
	 * @param rowids
	 * @param isHaltOnError
	 * @return the cd_id's found for the rowids
	 * @throws SQLException
	 * @throws IllegalOptionException
	 */
	private int[] getCdIdFromRowids(Connection con, String structureTable, String rowids, boolean isHaltOnError) throws SQLException, IllegalOptionException
	{
		// A null rowids string throws IllegalOptionException when halting on error, and otherwise
		// yields an empty id array.
		if (rowids == null)
		{
			String errmsg = "No rowids set.";
			if (logger.isLoggable(Level.FINE))
			{
				logger.fine(errmsg);
			}
			if (isHaltOnError)
			{
				throw new IllegalOptionException(errmsg);
			}
			else
			{
				return new int[0];
			}
		}
		StringBuilder sqlBuilder = new StringBuilder();
		// structureTable is concatenated into the SQL text, while each rowid is bound as a
		// parameter.
		sqlBuilder.append("select cd_id from").append(' ').append(structureTable).append(' ').append("where rid in (");
		int idCount = 0;
		// Both comma and space act as delimiters and runs of them are skipped, so "AAA, BBB"
		// yields the tokens AAA and BBB and the SQL ends in rid in (?,?).
		StringTokenizer st = new StringTokenizer(rowids, ", ");
		List<String> rowidList = new ArrayList<>();
		
		while (st.hasMoreTokens())
		{
			if (idCount > 0)
			{
				sqlBuilder.append(",");
			}
			sqlBuilder.append("?");
			rowidList.add(st.nextToken());
			++idCount;
		}
		sqlBuilder.append(")");
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("sql: " + sqlBuilder.toString());
		}
		// Sized for one cd_id per rowid, while resultIdCount counts the rows actually returned.
		int[] cdIdArray = new int[idCount];
		ResultSet rs = null;
		PreparedStatement stmt = con.prepareStatement(sqlBuilder.toString());
		int resultIdCount = 0;
		try
		{
			for (int i = 0; i < rowidList.size(); i++)
			{
				stmt.setString(i + 1, rowidList.get(i));
			}
			rs = stmt.executeQuery();
			for (resultIdCount=0; rs.next(); ++resultIdCount)
			{
				cdIdArray[resultIdCount] = rs.getInt(1);
			}
		}
		catch (SQLException e)
		{
			// invalid rowid error (ORA-01410) is handled according to the halt on error setting
			if (e.getErrorCode() == 1410)
			{
				String errmsg = "Invalid rowid.";
				if (logger.isLoggable(Level.FINE))
				{
					logger.fine(errmsg);
				}
				if (isHaltOnError)
				{
					throw new IllegalOptionException(errmsg);
				}
				else
				{
					return new int[0];
				}
			}
			// Any other SQL error propagates unchanged after the finally block closes the result
			// set and the statement.
			throw e;
		}
		finally
		{
			// The nested finally closes the statement even if closing the result set throws.
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			finally
			{
				stmt.close();
			}
		}
		// Rowids with no matching row make the counts differ. For example, 3 rowids with 2 rows
		// found report 1 unidentified rowid, then either throw or, without halting, return only
		// the 2 ids found.
		if (idCount != resultIdCount)
		{
			String errmsg = "Bad rowids parameter, rowid count: " + idCount + ", unidentified rowid count: " + (idCount - resultIdCount) + ", rowids parameter: " + rowids;
			if (logger.isLoggable(Level.FINE))
			{
				logger.fine(errmsg);
			}
			if (isHaltOnError)
			{
				throw new IllegalOptionException(errmsg);
			}
		}
		// copyOfRange trims the unused tail, so the result length equals the number of rows found.
		return Arrays.copyOfRange(cdIdArray, 0 , resultIdCount);
	}

	/**
	 * Colors the hit structures.
	 */
    @Override
	public String[] hitColorAndAlign(SearchInfo sinfo, String rowids, String hitColorAndAlignOptionList)
			throws RemoteException
	{
		try
    	{
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("sinfo=" + sinfo + ", hitColorAndAlignOptionList=" + hitColorAndAlignOptionList);
			}
    		HitColoringAndAlignmentOptions hcaaOptions = new HitColoringAndAlignmentOptions();
    		// The option list string is parsed into hcaaOptions in place.
    		HitColoringAndAlignmentOptions.setOptions(hcaaOptions, hitColorAndAlignOptionList);
            if (logger.isLoggable(Level.FINEST))
            {
    			logger.finest(
    					"hcaaOptions.coloring=" + hcaaOptions.isColoringEnabled()
    					+ ", hcaaOptions.hitColor=" + hcaaOptions.getHitColor()
    					);
    		}
            Molecule[] mols = null;
            ConnectionHandler ch = JccConnectionManager.getInstance().createConnectionHandler(sinfo.getSessionInfo(),
                    sinfo.getJcpropTableName(), ModuleInfo.create(JChemSearchImpl.class, "hitColorAndAlign"));
            try
    		{
            	// Separate ConnectionHandler on the same connection for the search object.
            	boolean autoCommit = true;
				// This second handler wraps the same connection with autoCommit true, and the
				// dummy search runs and commits on it. The original ch is the one closeFix
				// releases.
				ConnectionHandler cmittableCh = new ConnectionHandler(ch.getConnection(), ch.getPropertyTable(), autoCommit);
				beldetia.jchem.db.JChemSearch jcSearch = initJChemSearchForHitVisualization(sinfo, cmittableCh);
				try
				{
					// idList will contain the id's of the selected molecules.
					int[] idList = null;
					// For JChem tables rowids already holds the numeric ids, split on the same ",
					// " delimiters. Otherwise it holds rowids of the structure table, which are
					// mapped to cd_id values.
					if (sinfo.isJchemTable())
					{
						idList = StringAndIntAndFormatterUtils.parseIntList(rowids, ", ");
					}
					// in this case the list of selected molecules is given by rowid's in the ps-jcr structure table
					else
					{
						CxOptions cxOptions = new CxOptions(sinfo.getOptions());
						// haltOnError defaults to true, so a null, invalid or unmatched rowid
						// raises IllegalOptionException unless the options turn it off.
						boolean haltOnError = cxOptions.getBoolValue("haltOnError", true);
						idList = getCdIdFromRowids(ch.getConnection(), getStructureTable(sinfo), rowids, haltOnError);
					}
					if (logger.isLoggable(Level.FINEST))
					{
						logger.finest("Coloring starting...");
					}
					// Hits for exactly these ids are fetched from the primed search object, then
					// colored or aligned as hcaaOptions says.
					mols = jcSearch.getHitsAsMolecules(idList, hcaaOptions, null, null);
					if (logger.isLoggable(Level.FINEST))
					{
						logger.finest("Coloring stopped...");
					}
				}
				finally
				{
					// The running flag is cleared even if id mapping or coloring fails.
					jcSearch.setRunning(false);
				}
    		}
    		finally
    		{
    			JccConnectionManager.getInstance().closeFix(ch);
    		}
    		// Conversion to mrv strings happens after the connection is closed and uses only the
    		// Molecule objects already fetched.
    		return InteropMiscellanious.exportMoleculesToArray(mols, "mrv");
    	}
        catch (Throwable throwable)
        {
            RmiExceptionHandler.handleError(logger, throwable);
        }
        return null;
	}
	
	/**
	 * Repeats the table choice from initJChemSearchForHitVisualization: a JChem table is its own
	 * structure table, otherwise the separate index table is used. For example, base table S.T
	 * with index table S.X returns S.X.
	 */
	private String getStructureTable(SearchInfo sinfo)
	{
		String indexedTable = sinfo.getBaseSchemaName() + '.' + sinfo.getBaseTableName();
    	if (sinfo.getBaseSchemaName() == null)
		{
			indexedTable = sinfo.getBaseTableName();
		}
    	String indexTable = sinfo.getIndexTableQName();
    	boolean isJChemTable = (indexTable == null || indexTable.equals(indexedTable));
    	if (isJChemTable)
		{
			return indexedTable;
		}
		else	// ps-jcr
		{
			return indexTable;
		}
	}

	@Override
	public SearchExecInfo getSearchExecInfo(Long searchId) throws RemoteException
	{
		try
		{
			// The entry for the id is taken through SearchExInfo.remove, and an id with nothing
			// stored gives null. Only the unique and total screened counts are copied into the
			// transfer object.
			SearchExInfo sinfo = SearchExInfo.remove(searchId);
			if (sinfo == null)
			{
				return null;
			}
			return new SearchExecInfo(sinfo.getScreenedCountUnique(), sinfo.getScreenedCountTotal());
		}
		catch (Throwable throwable)
		{
			RmiExceptionHandler.handleError(logger, throwable);
		}
		return null;
	}
}
