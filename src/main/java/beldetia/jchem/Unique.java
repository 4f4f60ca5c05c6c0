/*
 * Reads molecules from standard input, files, SMILES text or database tables, drops duplicates and
 * writes the remaining records in a chosen format. realMain calls setParameters, init and run in
 * that order, and calls closeConnections in finally. init creates an embedded Derby database under
 * the temp directory, with a structure table that has duplicate filtering enabled. run starts two
 * threads and puts each record's text into candidates. DuplicateFilteringThread passes each record
 * to UpdateHandler and moves accepted records to results, which ResultWriterThread exports.
 * Failures become ExitException exit codes.
 */
package beldetia.jchem;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import com.beldetia.version.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class Unique {

    // default output format
    private static final String FORMAT_DEFAULT = "SMILES";

    // number of database hits fetched at once
    private static final int DB_CHUNK_SIZE = 10000;

    private static final String lineSep = System.getProperty("line.separator");
    // help text
    private static final 
    String 
    helpText = "JChem Duplicate Filtering Utility " + VersionInfo.getVersion() + lineSep +
	"Usage: jcunique [-f format] [-o file] [input...]" + lineSep +
    	"Options:" + lineSep +
    	"       -f format       output format (default: smiles)" + lineSep +
	"                       see: 'molconvert -h' for a complete list of supported formats" + lineSep + 
	"       -o file    write output to file, if not specified standard output is used." + lineSep + 
	"Supported inputs:" + lineSep +
	"       '-'             standard input" + lineSep +
    	"       [file_name]     file" + lineSep +
	"       DB:[table_name] database table"+lineSep+
	"Note: utility can handle multiple input sources"+lineSep;

    /**
     * This list and inputOptions grow together, so entry i of each describes the same input.
     */
    private ArrayList<Object> inputs;
    private ArrayList<String> inputOptions;

    // output parameters
    private String outputFormat = null;
    /**
     * This is set by -o, or defaults in setParameters to a wrapper around System.out.
     * ResultWriterThread writes to it.
     */
    private OutputStream output = null;

    /**
     * ch connects to the temporary Derby database. user_ch is opened from saved settings only when
     * a DB: input is read.
     */
    private ConnectionHandler ch;
    private ConnectionHandler user_ch;
    private UpdateHandler uh;
    /**
     * This is a prefix; init appends the absolute value of a random long.
     */
    private static String tableName = "JC_UNIQUE_";
    /**
     * candidates holds raw record text waiting to be filtered. results holds records that passed
     * and are waiting to be written.
     */
    private LinkedBlockingQueue<String> results;
    private LinkedBlockingQueue<String> candidates;
    private DuplicateFilteringThread dft;
    protected ResultWriterThread rwt;
    /**
     * The worker threads set this on failure. run stops starting new inputs once it is set, and
     * rethrows it after the threads end.
     */
    public ExitException runtimeException ;
    private File tempDbDir;
    
    /**
     * This carries the process exit code back to realMain: 0 after help, 1 for usage, input or
     * output errors, and 3 for a filtering failure.
     */
    class ExitException extends RuntimeException {
    	private static final long serialVersionUID = 1L;
    	private int exitcode;
    	public ExitException(int code) {
    		this.exitcode=code;
    	}
    	public int getExitCode() {
    		return exitcode;
    	}
    }

    private final class DuplicateFilteringThread extends Thread {
	private boolean canRun  = true;
	public DuplicateFilteringThread() {
	    super();
	}

	public void run() {
	    try{
		// The loop keeps running after halt until candidates is empty, so records queued before
		// halt are still processed.
		while (canRun || (!candidates.isEmpty())) {
		    if ((candidates.size())>0) {
			String s = candidates.take();
			uh.setStructure(s);
			// A negative result drops the record. Any other result sends it on to the writer.
			if (uh.execute(true)>=0) {
			    // Passed the duplicate filtering
			    results.add(s);
			}
		    }
		}
		// The writer is halted only after all candidates are drained, so it stops once results is
		// empty.
		rwt.halt();
	    } catch (Exception ex) {
		ex.printStackTrace();
		System.err.println("Unexpected error during duplicate filtering.");
		runtimeException = new ExitException(3);
	    }
	}
	public void halt() {
	    canRun=false;
	}
    }

    private final class ResultWriterThread extends Thread {
	private boolean canRun  = true;
	public ResultWriterThread() {
	    super();
	}

	/**
	 * Each result is parsed again with MolImporter.importMol and exported in outputFormat, with a
	 * flush after every record.
	 */
	public void run() {
	    MolExporter me = null;
	    try{
		me = new MolExporter(output,outputFormat); 
		while (canRun || (!results.isEmpty())) {
		    if ((results.size())>0) {
			String s = results.take();
			me.write(MolImporter.importMol(s));
			me.flush();
		    }
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
		System.err.println("Unexpected error during writing results.");
		runtimeException = new ExitException(1);
	    } finally {
		// The exporter is closed even after a failure. A failure while closing also sets exit code
		// 1.
		if (me!=null) {
		    try{
			me.close();
		    } catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("Unexpected error during writing results.");
			runtimeException = new ExitException(1);
		    }
		}
	    }
	}
	public void halt() {
	    canRun=false;
	}
    }


    /**
     * The queues are unbounded LinkedBlockingQueue instances, so put does not block the reader.
     */
    public Unique () {
        inputs = new ArrayList<Object>();
        inputOptions = new ArrayList<String>();
	results = new LinkedBlockingQueue<String>();
	candidates = new LinkedBlockingQueue<String>();
    }

    /**
     *  This method supposed to set up parameters
     */
    private void setParameters(String[] args) {
		// Each argument is handled in turn. "-" adds standard input, any "--" option is rejected,
		// and -o and -f consume the next argument. Arguments starting with "DB" become table
		// inputs, and anything else is taken as a file name with optional format options. With no
		// inputs given, standard input is used; the defaults are standard output and SMILES.
		String parts[];
		int argsIndex = 0;
		
		while (argsIndex < args.length) {
		    String s = args[argsIndex];
	
		    if (s.equals("-")) {
			inputs.add(System.in);
			inputOptions.add("");
		    } else if (s.startsWith("--")) {
			System.err.println("Unknown option: "+s);
			System.err.println("Use -h for help.");
			throw new ExitException(1);
		    } else if (s.startsWith("-")) {
			// Only the second character is checked, so "-oX" acts like "-o". A lone "-" is handled
			// above, so index 1 exists.
			char opt = s.charAt(1);
			switch (opt) {
	
			    case 'o':
			        argsIndex++;
	        	        if (output != null) {
	        		    // there was already an output parameter
	        		    System.err.println("error: more than one output file specified");
	        		    throw new ExitException(1);
	        		}
				if (argsIndex == args.length) {
				    System.err.println("error: Please specify a file name for option \"-o\" using the following syntax: -o filename");
				    throw new ExitException(1);
				} else {
				    s = args[argsIndex];
				}
	        	        try {
	        		    output = new FileOutputStream (s);
	        		} catch (Exception ex) {
	        		    System.err.println(s + ": cannot" + "open for writing");
	        		    throw new ExitException(1);
	        		}
	        		break;
				
			    case 'f':
			        argsIndex++;
		        	if (argsIndex == args.length) {
		        	    System.err.println("error: output format not specified");
		        	    throw new ExitException(1);
        			}
		        	outputFormat = args[argsIndex];
		        	// The format is validated here, before any input is opened.
		        	if (MFileFormatUtil.getFormat(outputFormat) == null) {
		        	    System.err.println("error: unrecognized output format: "
		        		    + outputFormat);
		        	    throw new ExitException(1);
		        	}
				break;
				
			    case 'h':
				showHelp();
				throw new ExitException(0);

			    default:
				System.err.println("Unknown option: "+"-"+opt);
				System.err.println("Use -h for help.");
				throw new ExitException(1);
	        	    }
        	    
		    } else if (s.startsWith("DB")) {
	                // The full string is stored, and run strips the "DB:" prefix.
	                inputs.add(s);
	                inputOptions.add("");
		    } else {
	        	// input is interpreted as file name
	        	// new check for existence of file
	        	parts = MFileFormatUtil.splitFileAndOptions(s);
	        	inputs.add(parts[0]);
	        	// parts[0] is the name and parts[1] holds the format options. A null options part
	        	// is stored as an empty string.
	        	inputOptions.add((parts[1]==null) ? "" : parts[1]);
		    	InputStream is;
			
	        	// A name that does not exist is still kept as an input, and run decides how to
	        	// read it. Only other I/O errors stop the program here.
	        	try {
	        	    is = new FileInputStream(s);
	        	    is.close();
	        	} catch (FileNotFoundException ex) {
	    	        } catch (IOException ex) {
	    		    System.err.println(s + ": cannot open");
	    		    throw new ExitException(1);
			}
	    	    }
	    	    argsIndex++;
		}	// while argsIndex < args.length
	
		// setting default parameters
		if (inputs.size() == 0) {
		    inputs.add(System.in);
		    inputOptions.add("");
		}

		if (output == null) {
		    // set default output
		    output = new OutputStream(){
			    @Override
                public void write(int b) throws IOException {
				System.out.write(b);
			    }};
		}		

		if (outputFormat == null) {
		    // set default outputFormat
		    outputFormat = FORMAT_DEFAULT;
	    	}
    	}

    private static void showHelp() {
	    System.out.println(helpText);
    }

    private void init() {
	// The random suffixes on the table and database names keep separate runs from sharing storage.
	tableName= tableName+Math.abs(new Random().nextLong());
	StructureTableOptions opts = new StructureTableOptions(tableName, 2);
	opts.setDuplicateFiltering(true);

	uh = null;
	try {
	    String dbname = "jcunique.tmpdb."+Math.abs(new Random().nextInt());
	    ch = createTempDb(dbname);
	            
	    if( !DatabaseProperties. propertyTableExists(ch) ) {
		DatabaseProperties.createPropertyTable(ch);
	    }

	    // A failed drop is ignored, so a missing table is not an error.
	    try {
        		UpdateHandler.dropStructureTable(ch, tableName);
	    } catch (Exception ex) {
        		// table does not exist, no error
	    }
	        
	    UpdateHandler.createStructureTable(ch, opts);
	    uh = new UpdateHandler(ch, 1, tableName, null);
	} catch (Exception ex) {
	    System.err.println("error: " + "unable to connect to database: "+ex.getMessage());
	    ex.printStackTrace();
	    throw new ExitException(1);
	}
    }

    /**
     * The directory sits under java.io.tmpdir, and create=true makes Derby create it. tempDbDir is
     * stored so closeConnections can delete it. A read-only connection is closed before the
     * exception is thrown.
     */
    private ConnectionHandler createTempDb(String name) throws ClassNotFoundException, SQLException {
	ConnectionHandler ch = new ConnectionHandler();
	String dirPath = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + name;
        tempDbDir = new File(dirPath);
        ch.setUrl( "jdbc:derby:"+tempDbDir.getAbsolutePath()+";create=true" );
        ch.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
        ch.connectToDatabase();

        if (ch.getConnection().isReadOnly()) {
            ch.close();
            throw new RuntimeException("database "+tempDbDir.getAbsolutePath()+" is readonly");
        }
	return ch;
    }

    private void run() {
	MolInputStream mis = null;
	
	// Both threads start before any input is read, so filtering and writing overlap with reading.
	dft = new DuplicateFilteringThread();
	dft.start();
	rwt = new ResultWriterThread();
	rwt.start();

	try {
	    for (int inputIndex = 0; inputIndex < inputs.size() && runtimeException==null; inputIndex++) {
		Object input = inputs.get(inputIndex);
            	String option = inputOptions.get(inputIndex);
	        
            	try {
		    if (input instanceof InputStream) {
		        if (input instanceof MolInputStream) {
		    	    mis = (MolInputStream)input;
		    	} else {
		    	    mis = new MolInputStream((InputStream)input);
		    	}
		    } else if (input instanceof File) {
		    	File f = (File)input;
		    	if (option.equals("")) {
		    	    option=MFileFormatUtil.getUnguessableFormat(f.getName());
		    	}
		    	mis = new MolInputStream(new FileInputStream(f), option, null, f.getPath());
		    } else if (input instanceof String) {
			String s = (String)input;
			// Table inputs go to runDatabase, and continue skips the record import below.
			if (s.startsWith("DB:")) {
			    String inputTableName = s.substring(3,s.length());
			    if (ch!=null) {
				runDatabase(inputTableName);
				continue;
			    } else {
				System.err.println("ERROR: table name not specified?");
				throw new ExitException(1);
			    }
			} else if (!MFileFormatUtil.isURLOrFileName((String)input)) {
			    // SMILES input ...
			    if (option.equals("")) {
				option="cxsmiles";
			    }
			    mis =  new MolInputStream(new ByteArrayInputStream(ByteArrayConverterUtil.convertToByteArray(s)),option,null,s);
			} else {
			    if (option.equals("")) {
				// option "" can occur as well, if user set it to ""
				option = MFileFormatUtil.getUnguessableFormat(s);
                    	    }
        
                	// we have input file
	                if (option!=null && option.equals("")) {
        		    // format is unguessable
        		    mis = new MolInputStream(new FileInputStream(s), null,
        			    null, s);
        		} else {
        		    // format is guessable
        		    mis = new MolInputStream(new FileInputStream(s), option,
        			    null, s);
        		}
			}
            	    }
            	} catch (ExitException ex) {
		    // Errors that carry an exit code propagate. Other errors skip only the current input.
		    throw ex;
            	} catch (Exception ex) {
		    System.err.println(input+": error reading input stream.");
		    continue;
		}
		    
		MolImporter molImporter = new MolImporter(mis);
		String s;
        	// Only raw record text is queued here; parsing happens in the worker threads.
        	while ((s = molImporter.readRecordAsText())!=null) {
		    candidates.put(s);
		}

		molImporter.close();
	    }
	    // input are read in. interrupt filtering thread
	    dft.halt();
	    while (rwt.isAlive() && runtimeException==null) {
	    }
	    
	    // Both threads are halted again so they also stop after a failure, and the loop below
	    // spins until both have ended.
	    rwt.halt();
	    dft.halt();
	    
	    while (rwt.isAlive() || dft.isAlive()) {
		// wait for the threads to finish
	    }
	} catch (Exception ex) {
	    System.err.println("Error while reading input: " + ex.getMessage());
	    ex.printStackTrace();
	    throw new ExitException(1);
	}
	if (runtimeException!=null) throw runtimeException;
    }
    
    /**
     * user_ch is opened once from SettingsHandler settings and reused for later tables. An empty
     * substructure query is run over the table, and the hits are exported in chunks as mrv text
     * into candidates.
     */
    private void runDatabase(String inputTableName) {
	if (user_ch==null){
	    try {
		SettingsHandler settingsHandler = new SettingsHandler();
		Properties props = settingsHandler.getSettings();
		user_ch = new ConnectionHandler();
		user_ch.loadValuesFromProperties(props);
		user_ch.connectToDatabase();
		
		
	    } catch (Exception ex) {
		System.err.println("error: " + "unable to connect to database: "+ex.getMessage());
		ex.printStackTrace();
		throw new ExitException(1);
	    }
	}
	JChemSearch searcher = new JChemSearch();
	searcher.setQueryStructure("");// Dummy MolSearch
	searcher.setConnectionHandler(user_ch);
	searcher.setStructureTable(inputTableName);
	JChemSearchOptions jcso = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
	searcher.setSearchOptions(jcso);
	
	try {
	    searcher.run();
	    // For 25000 hits this gives 24999/10000+1 = 3 chunks: 0–9999, 10000–19999 and 20000–24999.
	    // With 0 hits, -1/10000 is 0, so one chunk with an empty range is read.
	    int chunkCount = (searcher.getResultCount() - 1) / DB_CHUNK_SIZE  + 1;
	    for (int chunkIndex = 0; chunkIndex < chunkCount; ++ chunkIndex) {
		Molecule[] mols;
		mols = searcher.getHitsAsMolecules(
			Arrays.copyOfRange(searcher.getResults(), chunkIndex * DB_CHUNK_SIZE, Math.min(searcher.getResults().length, (chunkIndex + 1) *DB_CHUNK_SIZE)), null,
				new ArrayList<>(), new ArrayList<>());
		for(int molIndex=0; molIndex<mols.length; molIndex++){
			 candidates.put(MolExporter.exportToFormat(mols[molIndex], "mrv"));
	        }
	    }
	} catch (NoSuchElementException ex) {
	    // no more results
	} catch (Exception ex) {
	    System.err.println(inputTableName+": error while reading table.");
	    throw new ExitException(1);
	}
    }

    /**
     * The process exits with the code returned by realMain.
     */
    public static void main(String[] args) {
	int retCode = realMain(args);
	System.exit(retCode);
    }

    /**
     * With no arguments, help is printed and 0 is returned. Otherwise the result is the
     * ExitException code, 2 for any other exception, or 0. Cleanup runs in every case.
     */
    public static int realMain(String[] args) {
	
	if (args.length == 0) {
	    // printing help
	    showHelp();
	    return 0;
	}

	Unique uq = new Unique();

	try {
	    uq.setParameters(args);
	    uq.init();
	    uq.run();
	} catch (ExitException ex) {
	    return ex.getExitCode();
	} catch (Exception ex) {
	    ex.printStackTrace();
	    return 2;
	} finally {
	    try {
		uq.closeConnections();
	    } catch (Exception ex) {
		System.err.println("Unexpected error: " + ex.getMessage());
		ex.printStackTrace();
	    }
	}
		
	return 0;
    }
    /**
     * A path that is not a directory is ignored. Files are deleted and subdirectories are emptied
     * recursively before the directory itself is deleted.
     */
    private void deleteRecursive(File path) {
         if(!path.isDirectory())return;
         File[] filelist_rps=path.listFiles();
         for (File f: filelist_rps) {
           if (f.isDirectory()){
                deleteRecursive(f);
                continue;
           } else
                f.delete();
        }
        path.delete();
    }
    private void closeConnections() throws SQLException {
        // ch is set only after createTempDb succeeds, so the drop and directory cleanup are
        // skipped when the temporary database was never connected.
        if(ch!=null) {
            UpdateHandler.dropStructureTable(ch,tableName);
            ch.close();
            deleteRecursive(tempDbDir);
        }
        if(user_ch!=null)user_ch.close();
    }
}
