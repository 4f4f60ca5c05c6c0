package beldetia.formats;

import beldetia.core.spi.CleanerIface;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.util.ErrorProcessor;
import beldetia.util.MolFilter;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * This class allows for arbitrary exporting of molecules in different
 * formats (and character encodings). It automates
 * the export in that way that the created records
 * in the same output stream can have different formats.
 * (Opening/closing the stream and writing headers/footers
 * are done automatically.
 *
 * <p>Sample usage: see MolConverter examples.
 */
public class MolExporter {
    /**
     * Textual output, line separators are converted for OS.
     */
    public static final int TEXT = 1;
    /**
     * Write each record into a separate file (numbered file name).
     */
    public static final int MULTIPLE = 2;

    /**
     * Export option.
     */
    public static final int C_CLOSE_STREAM = 1;
    /**
     * Export option.
     */
    public static final int C_FLUSH_STREAM = 2;

    /**
     * Filter accepting molecules with zero dimension.
     */
    public static final MolFilter FILTER_DIM0 = new MolFilter() {
        @Override
        public boolean accept(Molecule mol) {
            return mol.getDim() == 0;
        }
    };

    private String outputFilename;
    private OutputStream outputStream;
    private long outputStreamCount;
    private Writer printWriter;
    private MolExportModule exportModule;
    private ObjectOutputStream objectOutputStream;
    private String format;

    private int threadCount = 1;

    private int cleanDim = 0;
    private String cleanOpts = null;
    private MolFilter cleanFilter = null;

    private long writeCount;
    private int outputFlags;

    private ErrorProcessor errorProcessor = null;
    private volatile MolExportException error = null;

    private static final int QUEUE_CAPACITY = 100;
    private static final Object POISON = new Object();
    private static final Object VOID = new Object();

    private ConcurrentProcessor concurrentProcessor = null;
    private MInputProducer inputProducer = null;
    private MWorkUnitFactory workUnitFactory = null;
    private FutureTask writerTask = null;
    private Thread writerThread = null;
    private String fmtopts1 = null;
    private String fmtopts2 = null;
    private String encoding = null;
    private boolean BOM = false;


    /******** concurrent implementation *********/
    
    private class MInputProducer implements InputProducer {
        /**
         * Holds at most 100 entries, so put() blocks the writing thread once workers fall that far
         * behind.
         */
        private final ArrayBlockingQueue<Object> molQueue =
                new ArrayBlockingQueue<Object>(QUEUE_CAPACITY);
        /**
         * VOID marks "nothing fetched yet". It differs from POISON, which marks end of input, and
         * both differ from any molecule the caller passes.
         */
        private Object next = VOID;
        
        /**
         * Blocks until the queue yields an element and caches it, so calling hasNext twice
         * consumes only one entry. After POISON has been taken it keeps returning false, because
         * next stays POISON.
         */
        public boolean hasNext() throws InterruptedException,
                                        ExecutionException {
            if (next == VOID) {
                next = molQueue.take();
            }
            return next != POISON;
        }
        
        /**
         * Takes the cached element and resets the cache to VOID, so the next hasNext takes a fresh
         * entry from the queue.
         */
        public Object getNext() throws InterruptedException,
                                        ExecutionException {
            if (!hasNext()) {
                throw new java.util.NoSuchElementException();
            }
            Object tmp = next;
            next = VOID;
            return tmp;
        }
        
        public void put(Molecule mol) throws InterruptedException {
            molQueue.put(mol);
        }
        
        /**
         * Retries putting POISON until it succeeds, because the consumer would otherwise block
         * forever in take(). An interrupt seen while retrying is restored on the thread afterwards
         * rather than lost.
         */
        public void close() {
            InterruptedException ie = null;
            while (true) {
                try {
                    molQueue.put(POISON);
                    break;
                } catch (InterruptedException e) {
                    ie = e;
                }
            }
            if (ie != null) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * One worker's state: its own export module and a copy of the clean settings, so workers never
     * share a module.
     */
    private static class MWorkUnit implements WorkUnit {
        private MolExportModule exportMod = null;
        private int cleanDim = 0;
        private String cleanOpts = null;
        private MolFilter cleanFilter = null;
        
        private Molecule mol = null;
        
        public MWorkUnit(int cleanDim, String cleanOpts, MolFilter cleanFilter, MolExportModule exportMod)
                                                throws MolExportException {
            this.cleanDim = cleanDim;
            this.cleanOpts = cleanOpts;
            this.cleanFilter = cleanFilter;
            this.exportMod = exportMod;
        }
        
        public void setInput(Object obj) throws java.util.concurrent.ExecutionException {
            mol = (Molecule)obj;
        }
        
        /**
         * Cleans the molecule in place when cleaning is on and the filter accepts it. It then
         * converts the molecule with this worker's module. A conversion failure is returned as a
         * value rather than thrown, so the writer thread can see it in order and pass it to the
         * error processor. A null input yields null, which the writer skips.
         */
        public Object call() throws Exception {
            if (cleanDim > 0 && mol != null)
            {
                if (cleanFilter == null || cleanFilter.accept(mol))
                    MolExporter.clean(mol, cleanDim, cleanOpts);
            }
            try
            {
                return mol == null ? null : exportMod.convert(mol);
            }
            catch (MolExportException e)
            {
                // maybe we should not wrap it here?
                return e;
            }
        }
        
        public void close() throws MolExportException
        {
            exportMod.close();
        }
    }
    
    /**
     * Builds one work unit per worker thread, each with a freshly opened export module. It
     * remembers every unit so close() can close all of their modules.
     */
    private static class MWorkUnitFactory implements WorkUnitFactory {
        private int cleanDim = 0;
        private String cleanOpts = null;
        private MolFilter cleanFilter = null;
        private String fmtopts1 = null;
        private String fmtopts2 = null;
        private String encoding = null;
        
        private final java.util.ArrayList<MWorkUnit> workUnits = new java.util.ArrayList<MWorkUnit>();
        
        public MWorkUnitFactory(int cleanDim, String cleanOpts, MolFilter cleanFilter, String fmtopts1, String fmtopts2, String encoding)
        {
            this.cleanDim = cleanDim;
            this.cleanOpts = cleanOpts;
            this.cleanFilter = cleanFilter;
            this.fmtopts1 = fmtopts1;
            this.fmtopts2 = fmtopts2;
            this.encoding = encoding;
        }
        
        public WorkUnit createWorkUnit() throws Exception {
            // The module is created from fmtopts1, the format string before the encoding rewrite
            // and field appending. It is then opened with fmtopts2, the adjusted string also used
            // by the main module.
            MolExportModule exportMod = MFileFormatUtil.createExportModule(fmtopts1);
            exportMod.setEncoding(fmtopts1, encoding);
            // The header this open returns is discarded. Only the main exportModule's header
            // reaches the output, in ensureOpen.
            exportMod.open(fmtopts2);
            MWorkUnit workUnit = new MWorkUnit(cleanDim, cleanOpts, cleanFilter, exportMod);
            workUnits.add(workUnit);
            return workUnit;
        }
     
        /**
         * Closes units in reverse creation order. Their closing output is not written anywhere.
         */
        public void close() throws MolExportException {
            for (int i=workUnits.size()-1; i>=0; --i)
            {
                workUnits.get(i).close();
            }
            workUnits.clear();
        }
    }

    /**
     * Runs on its own thread. It pulls converted records from the concurrent processor and writes
     * them, so output is produced on a single thread.
     */
    private class CallableWriter implements Callable {
        
        public CallableWriter()
        {
        }
        
        public Object call() throws Exception {
            // Counts non-null results in output order, so an error gets the index of the molecule
            // that failed.
            int molIndex = -1;
            while (concurrentProcessor.hasNext())
            {
                Object o = concurrentProcessor.getNext();
                // Once an error is recorded, the loop keeps draining results without writing them,
                // so the workers can finish.
                if (o != null && error == null)
                {
                    ++molIndex;
                    if (o instanceof MolExportException)
                    {
                        MolExportException e = (MolExportException)o;
                        e.setMolIndex(molIndex);

                        // If the processor refuses the error, it is recorded for write() and
                        // close() to report, and nothing is written for that molecule. If it
                        // accepts, an empty molecule's record is written in its place so the
                        // record count stays aligned.
                        if (!errorProcessor.processError(e))
                        {
                            error = e;
                            continue;
                        }
                        o = exportModule.convert(new Molecule());
                    }
                    if (o != null) {
                        ensureOpen();
                        writeRecordObject(o);
                    }
                }
            }
            return null;
        }
    }

    /**
     * The default when no processor is set: it rejects every error, so the first failure stops the
     * concurrent export.
     */
    static class InterruptingErrorProcessor implements ErrorProcessor {
        public boolean processError (Throwable error) {
            return false;
        }
    }


    /**
     * Open a new molecule exporter with parameters (file name version).
     * @param fname output filename or null
     * @param fmtWithOpts output file format and possible options (":a:b:c")
     * @param outflags output flags (TEXT, MULTIPLE)
     * @param incFields molecule fields to export (null if all)
     * @param enc character encoding
     * @throws beldetia.marvin.io.MolExportException
     * @throws java.io.IOException
     * @throws IllegalArgumentException
     */
    public MolExporter(String fname, String fmtWithOpts, int outflags,
                       String[] incFields, String enc)
        throws MolExportException, IOException, IllegalArgumentException {
        init(null, fname, fmtWithOpts, outflags, incFields, enc);
    }

    /**
     * Open a new molecule exporter with parameters.
     * Set target format to Molecule to use serialization.
     * <p>Usage:
     * <pre>
     * 	MolExporter exp = new MolExporter(out, fmtopts);
     * 	for (all the molecules) {
     *  	...
     * 	    exp.write(m);
     * 	}
     * 	exp.close();
     * </pre>
     * See MolConverter example.
     *
     * @param fname output filename
     * @param fmtWithOpts output format and possible options (":a:b:c")
     */
    public MolExporter(String fname, String fmtWithOpts)
                throws IOException, IllegalArgumentException {
        init(null, fname, fmtWithOpts, TEXT, null, null);
    }

    /**
     * Open a new molecule exporter with parameters (OutputStream version with no GUI properties section)
     * @param out output stream or null
     * @param fmtWithOpts output format and possible options (":a:b:c")
     * @param text textual output, line separators are converted for OS
     * @param incFields molecule fields to export (null if all)
     * @param enc character encoding
     */
    public MolExporter(OutputStream out, String fmtWithOpts,
                       boolean text, String[] incFields, String enc)
        throws MolExportException, IOException, IllegalArgumentException {
        init(out, null, fmtWithOpts, (text ? TEXT : 0), incFields, enc);
    }

    /**
     * Open a new molecule exporter with parameters (OutputStream version with no GUI properties section)
     * @param out output stream or null
     * @param fmtWithOpts output format and possible options (":a:b:c")
     */
    public MolExporter(OutputStream out, String fmtWithOpts)
        throws IOException, IllegalArgumentException {
        init(out, null, fmtWithOpts, TEXT, null, null);
    }

    /**
     * Open a new molecule exporter with parameters (OutputStream version with no GUI properties section)
     * @param out output stream or null
     * @param fmtWithOpts output format and possible options (":a:b:c")
     * @param text textual output, line separators are converted for OS
     * @param incFields molecule fields to export (null if all)
     */
    public MolExporter(OutputStream out, String fmtWithOpts, boolean text, String[] incFields)
            throws MolExportException, IOException, IllegalArgumentException 
    {
        init(out, null, fmtWithOpts, (text ? TEXT : 0), incFields, null);
    }

    /**
     * Open a new molecule exporter with parameters (OutputStream version with no GUI properties section)
     * @param out output stream or null
     * @param fmtWithOpts output format and possible options (":a:b:c")
     * @param enc character encoding
     */
    public MolExporter(OutputStream out, String fmtWithOpts, String enc)
        throws IOException, IllegalArgumentException {
        init(out, null, fmtWithOpts, 0, null, enc);
    }

    /**
     * Writes through the given writer, and takes the encoding from it when one can be read. The
     * writer is kept open, because ensureOpen only creates a writer when none is set.
     */
    MolExporter(Writer writer, String options) throws IOException {
        this.printWriter = writer;
        if (writer instanceof OutputStreamWriter) {
            encoding = ((OutputStreamWriter)writer).getEncoding();
        }
        init(null, null, options, 0, null, encoding);
    }

       private void init(OutputStream out, String fname, String fmtopts,
    		   int outflags,
		       String[] incFields, String enc)
    	       throws MolExportException, IOException, IllegalArgumentException {

        this.outputStream = out;
        this.outputFilename = fname;
        this.outputFlags = outflags;

        // The format name is the text before the first ':'. For example, "sdf:a:b" gives "sdf",
        // and a string with no colon is used whole.
        int i = fmtopts.indexOf((int) ':');
        format = fmtopts.substring(0, (i >=0 ? i :fmtopts.length()));
        // Serialized Molecule output and "null" output have no export module. Any other name
        // without a module is rejected.
        if (format.equals("beldetia.struc.Molecule")) {
            exportModule = null;
        } else if (format.equals("null")) {
            exportModule = null; // skip output
        } else if ( (exportModule = MFileFormatUtil.createExportModule(fmtopts, enc)) == null) {
            throw new MolExportException("Cannot export in \""+format+"\" format.");
        }
        if (exportModule != null) {
            fmtopts1 = fmtopts;
            encoding=enc;
            String e=null;
            // setEncoding may rewrite the option string. The encoding it reports afterwards takes
            // precedence over enc.
            fmtopts = exportModule.setEncoding(fmtopts, enc);
            if ((e=exportModule.getEncoding()) != null) encoding = e;
            // For the SMILES and SMARTS family, the requested fields are appended as a T option.
            // For example, "smiles:u" with fields {"A","B"} becomes "smiles:u,T:A:B", and plain
            // "smiles" becomes "smiles:T:A:B".
            if (incFields != null && (fmtopts.startsWith("smiles") || fmtopts.startsWith("smarts") || fmtopts.startsWith("cxsmiles") || fmtopts.startsWith("cxsmarts"))) {
                StringBuffer sbuf = new StringBuffer();
                sbuf.append(fmtopts.indexOf((int) ':') >= 0 ? ",T" : ":T");
                for (i=0; i<incFields.length; i++) {
                    sbuf.append(":");
                    sbuf.append(incFields[i]);
                }
                fmtopts += sbuf.toString();
            }
            fmtopts2 = fmtopts;

        }

        writeCount = 0;
        // -1 means no stream is open yet. ensureOpen compares this value with writeCount to tell
        // whether the current stream is already open.
        outputStreamCount = -1;
        // In single-file mode the file and header are opened right away. In MULTIPLE mode opening
        // waits for the first write.
        if ( (outputFlags & MULTIPLE)==0)
            ensureOpen();
    }

    /**
     * Opens the output and writes the header at most once per stream. In single-file mode that
     * means only before the first record. In MULTIPLE mode it means once before each record.
     */
    private void ensureOpen() throws MolExportException, IOException {
        if (outputStreamCount == writeCount) {
            return; // stream has been open, we can write into it
        }
        // In single-file mode, with records already written, the stream is not reopened even after
        // close() has nulled it.
        if (writeCount != 0 && (outputFlags & MULTIPLE)==0) {
            return; // stream has been closed or MULTIPLE is not set
        }
        if (outputFilename != null) {
            String fname = outputFilename;
            // In MULTIPLE mode each record gets its own file, numbered from 1 and inserted before
            // a known extension. For example, "out.sdf" with outputStreamCount -1 gives
            // "out1.sdf", then "out2.sdf". Without a known extension the number is appended.
            if ( (outputFlags & MULTIPLE) != 0) {
                String ext = MFileFormatUtil.getKnownExtension(outputFilename);
                if (ext != null) {
                    int i = outputFilename.length() - ext.length() + 1;
                    fname = outputFilename.substring(0, i-1)
                            + String.valueOf(outputStreamCount+2)
                            + outputFilename.substring(i-1);				
                } else {
                    fname = outputFilename + String.valueOf(outputStreamCount+2);
                }
            }
            final OutputStream out = new FileOutputStream(fname);
            outputStream = new BufferedOutputStream(out);
        }
        if (format.equals("beldetia.struc.Molecule")) {
            objectOutputStream = new ObjectOutputStream(outputStream);
        } else if (format.equals("null")) {
            objectOutputStream = null; // skip output
        } else if (exportModule != null) {
            if (printWriter == null) {
                if (encoding == null) {
                    printWriter = new OutputStreamWriter(outputStream);
                } else {
                    printWriter = new OutputStreamWriter(outputStream, encoding);
                }
            }
            // The "BOM" marker is removed from the options before the module opens. A BOM is
            // emitted only when the writer's encoding name is exactly "UTF8", and is then
            // prepended once by writeObject.
            if (fmtopts2.contains("BOM") && printWriter instanceof OutputStreamWriter
                    && !(printWriter instanceof UTF8WriterWithBOM)) {
                fmtopts2=fmtopts2.replace("BOM", "");
                String enc = ((OutputStreamWriter)printWriter).getEncoding();
                if (enc.equals("UTF8")) {
                    BOM = true;
                }
            }
            final Object o = exportModule.open(fmtopts2);
            writeObject(o);
        } else {
            printWriter = null;
        }
        // Marks the stream as open for the current record count. A later call with no records
        // written in between returns at once.
        outputStreamCount = writeCount;
    }


    /**
     * Used only in MULTIPLE mode after a record. It writes the module's footer and closes that
     * record's file, so the next ensureOpen starts a new numbered file.
     */
    private void closeIfNeeded() throws IOException {
        if (writeCount != 0 && (outputFlags & MULTIPLE) != 0) {
            if (exportModule != null) {
                final Object o = exportModule.close();
                writeObject(o);
            }
            if (objectOutputStream != null) {
                objectOutputStream.close();
                objectOutputStream = null;
            } else if (printWriter != null) {
                printWriter.close();
                printWriter = null;
            }
            outputStream = null;
        }		
    }

    /**
     * Sets the number of worker threads.
     */
    public void setThreadCount(int threadCount)
            throws IllegalStateException {
        if (concurrentProcessor != null) {
            throw new IllegalStateException(
                "setThreadCount() should be called before write().");
        }
        this.threadCount = threadCount;
    }

    /**
     * Sets the clean method of the conversion.
     *
     * @param cleanDim the dimension of the cleaning method.
     * @param cleanOpts the additional parameters of the cleaning method.
     */
    public void setClean(int cleanDim, String cleanOpts)
        throws IllegalStateException
    {
        setClean (cleanDim, cleanOpts, null);
    }
    
    /**
     * Ignored without error when the export module reports it is not cleanable. With no module
     * (serialized or null output) cleaning is always allowed.
     */
    public void setClean(int cleanDim, String cleanOpts, MolFilter cleanFilter)
        throws IllegalStateException {

        if (concurrentProcessor != null) {
            throw new IllegalStateException(
                "setClean() should be called before write().");
        }
        if (isCleanable()) {
            this.cleanDim = cleanDim;
            this.cleanOpts = cleanOpts;
            this.cleanFilter = cleanFilter;
        }
    }

    /**
     * Sets the error handler.
     *
     * @param errorProcessor ErrorProcessor instance,
     *  or null for default interruption.
     */
    public void setErrorProcessor(ErrorProcessor errorProcessor)
            throws IllegalStateException {
        if (concurrentProcessor != null) {
            throw new IllegalStateException(
                "setErrorHandler() should be called before write().");
        }
        this.errorProcessor = errorProcessor;
    }

    /**
     * Starts the worker pool and the single writer thread. The clean settings and error processor
     * are captured here, so later setters are refused. If startup fails, the partly built
     * processor is cleaned up and the field is reset, so later writes fall back to sequential
     * output.
     */
    private void startConcurrentProcessor()
                throws java.util.concurrent.ExecutionException {														   

        final int processorType = 1;

        inputProducer = new MInputProducer();
        workUnitFactory = new MWorkUnitFactory(
						cleanDim, cleanOpts, cleanFilter, fmtopts1, fmtopts2, encoding);
        if (errorProcessor == null) {
            errorProcessor = new InterruptingErrorProcessor();
        }

        writerTask = new FutureTask(new CallableWriter());
        writerThread = new Thread(writerTask);
        // As a daemon thread, the writer does not keep the JVM alive. flushConcurrentProcessor
        // must run, through close() or flush(), before output is complete.
        writerThread.setDaemon(true);

        try {
            concurrentProcessor =
                ConcurrentProcessors.create(processorType,
                                            inputProducer,
                                            workUnitFactory);

            if (threadCount > 0) {
                concurrentProcessor.setWorkerThreadCount(threadCount);
            }
            concurrentProcessor.start();
            
            writerThread.start();
        } catch (ExecutionException e) {
            if (concurrentProcessor != null) {
                try {
                    concurrentProcessor.cleanup();
                } catch (Exception e1) { }
            }
            concurrentProcessor = null;
            throw e;
        }
    }
    
    public String getFormat()
    {
        return format;
    }
    
    public boolean isCleanable()
    {
        return exportModule != null ? exportModule.isCleanable() : true;
    }

    /**
     * Sequentially write molecules to the opened export module.
     * @param m the molecule to be written into the output stream.
     * @return false if an earlier error stopped the concurrent export
     */
    public boolean write(Molecule m)
        throws MolExportException, IOException {
            		
        if (exportModule != null) {						
            // The processor is started lazily on the first write when more than one thread is
            // requested. If startup fails, the molecule is written sequentially.
            if (concurrentProcessor == null && threadCount != 1) {
                try {
                    startConcurrentProcessor();
                } catch (ExecutionException e) {
                    System.err.println(
                        "MolExporter could not start concurrent processor: " + e
                    );
                }
            }
            
           	if (concurrentProcessor != null) {
                // Returns false without queueing once an earlier molecule's error has been
                // recorded.
                if (error != null) { return false; }
                try {
                    // Blocks while the queue is full.
                    inputProducer.put(m);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
           	} else {
                if (cleanDim > 0 && (cleanFilter == null || cleanFilter.accept(m)))
                {
                    MolExporter.clean(m, cleanDim, cleanOpts);
                }
		        ensureOpen(); /* lazy opening during write */
		        final Object o = exportModule.convert(m);
		        writeRecordObject(o);
           	}
           
        } else if (objectOutputStream != null || (format.equals("beldetia.struc.Molecule")
                && (outputFlags & MULTIPLE) != 0)) {
            m = m.cloneMolecule();
            if (cleanDim > 0 && (cleanFilter == null || cleanFilter.accept(m)))
            {
                MolExporter.clean(m, cleanDim, cleanOpts);
            }
            ensureOpen();
            objectOutputStream.writeObject(m);
            ++writeCount;
            closeIfNeeded();
        } else if (!format.equals("null")) {
            throw new IOException("MolExporter cannot write into closed file");
        }
        return true;
    }

    /**
     * Closes all opened resources. However, auxiliary methods
     * like setClean() can be used afterwards.
     */

    public void close()
        throws MolExportException, IOException {
        close(C_CLOSE_STREAM);
    }
    
    /**
     * Closes/flushes the output stream.
     * However, auxiliary methods like setClean() can be used afterwards.
     */
    public void close(int opts)
        throws MolExportException, IOException {

        if (concurrentProcessor != null)
        {
            flushConcurrentProcessor();
        }
     
        if (exportModule != null) {
            if ((outputFlags & MULTIPLE) == 0) {
                final Object o = exportModule.close();
                writeObject(o);
            }
            exportModule = null;
        }
        if (objectOutputStream != null) {
            if ((opts & C_CLOSE_STREAM) != 0) {
	        objectOutputStream.close();
            } else if ((opts & C_FLUSH_STREAM) != 0) {
                objectOutputStream.flush();
            }
        } else if (printWriter != null) {
            if ((opts & C_CLOSE_STREAM) != 0) {
        	printWriter.close();
            } else if ((opts & C_FLUSH_STREAM) != 0) {
                printWriter.flush();
            }
        }

        if ((opts & C_CLOSE_STREAM) != 0) {
            objectOutputStream = null;
            printWriter = null;
            outputStream = null;
        }

        if (error != null) {
            throw error;
        }
    }

    /**
     * Flushes the output stream.
     */
    public void flush() throws MolExportException, IOException {
        final MolExportException before = error;
        if (concurrentProcessor != null)
        {
            flushConcurrentProcessor();
        }

        if (objectOutputStream != null) {
            objectOutputStream.flush();
        } else if (printWriter != null) {
            printWriter.flush();
        }
        if (error != null && error != before) {
            throw error;
        }
    }
    
    /**
     * POISON is sent first, so the workers and then the writer thread see end of input. Waiting on
     * writerTask ensures every queued record is written before the module footer. The worker
     * modules are closed afterwards.
     */
    private void flushConcurrentProcessor()
                throws MolExportException {

        inputProducer.close();
        try {
            writerTask.get();
            writerThread.join();
        } catch (Exception e) {
            e.printStackTrace();
            if (error == null) {
                error = new MolExportException("Concurrent export failed: " + e);
            }
        }
        
        try {
            concurrentProcessor.cleanup();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        workUnitFactory.close();
        
        inputProducer = null;
        workUnitFactory = null;
        writerTask = null;
        writerThread = null;
        concurrentProcessor = null;
    }
    
    
    protected void finalize()
        throws MolExportException, IOException {
            
        if (concurrentProcessor != null)
        {
            flushConcurrentProcessor();
        }
        
        if (exportModule != null) {
            if ((outputFlags & MULTIPLE) == 0) {
                final Object o = exportModule.close();
                writeObject(o);
            }
            exportModule = null;
        }
        if (objectOutputStream != null) {
            objectOutputStream.flush();
        } else if (printWriter != null) {
            printWriter.flush();
        }
    }

    private void writeRecordObject(Object o) throws IOException
    {
        writeObject(o);
        ++writeCount;
        
        closeIfNeeded();
    }

    /**
     * Null objects are skipped. Strings go through the writer; byte arrays go straight to
     * outputStream.
     */
    private void writeObject(Object o) throws IOException {

        if (o == null) {
            return;
        } else if (o instanceof String) {
            final StringBuilder sb = new StringBuilder();
            if (BOM) {
                sb.append('\ufeff');
                BOM = false;
           }
            final String s = (String)o;
            String finalLineEnding = "\n";
            // With TEXT set on a platform whose separator is not "\n", each "\n" is replaced by
            // the platform separator. For example, "a\nb" becomes "a\r\nb" where the separator is
            // "\r\n".
            if ((outputFlags & TEXT) != 0 && !"\n".equals(System.getProperty("line.separator"))) {
                int index = 0;
                final String separator = "\n";
                final String NL = System.getProperty("line.separator");
                finalLineEnding = NL;
                final char[] array = s.toCharArray();
                do {
                    final int eolindex = s.indexOf(separator, index);
                    if (eolindex < 0) { // no more line breaks
                        sb.append(String.valueOf(array, index, array.length - index));
                        index = s.length();
                    } else {
                        sb.append(String.valueOf(array, index, eolindex - index));
                        sb.append(NL, 0, NL.length());
                        index = eolindex + separator.length();
                    }
                } while (index < s.length());
            } else {
                sb.append(s);
            }
            final String string = sb.toString();
            // Each string chunk is forced to end with one line ending.
            if (!string.endsWith(finalLineEnding)) {
                sb.append(finalLineEnding);
            }
            printWriter.write(sb.toString());
            // Flushed after every chunk, so output written so far reaches the stream even if
            // close() is never called.
            printWriter.flush();
        } else if (o instanceof byte[]) {
            final byte[] b = (byte[])o;
            outputStream.write(b);
            outputStream.flush();
        }
    }


    /**
     * Export the given MDocument into string representation.
     *
     * @param document MDocument object to convert
     * @param fmt Molecule format name
     * @return string representation of the given MDocument
     * @throws IOException if the input MDocument cannot be converted
     */
    public static Object exportToObject(MDocument document, String fmt)
            throws IOException {
        final MolExportModule module = MFileFormatUtil.createExportModule(fmt);
        if (module == null) {
            throw new IOException("Cannot export document in unknown format \""+fmt+"\"");
        }

        Molecule[] mols = null;
        if (! module.isDocumentExport()) {
            final MMoleculeMovie mmm = document.getMoleculeMovie();
            if (mmm != null) {
                mols = mmm.getMolecules();
            }
        }
        if (mols == null) {
            final MoleculeGraph molg = document.getMainMoleculeGraph();
            if (molg instanceof Molecule) {
                mols = new Molecule[1];
                mols[0] = (Molecule)molg;
            }
        }
        if (mols != null) {
            // Only mrv output receives the document's GUI properties.
            if (fmt.equals("mrv")) { // only GUI section
                module.setGlobalGUIProperties(document.getGUIPropertyContainer());
            }
            return MolExporter.exportToObject(mols, fmt, module);
        } else {
            throw new IOException("Main molecule graph is not a real Molecule");
        }
    }

    public static String convertToString(MDocument document, String fmt, int flags)
    throws IOException {
    	// A null format means mrv. A leading XML declaration is removed together with the
    	// whitespace that follows it.
    	String s = exportToFormat(document, fmt == null ? "mrv" : fmt);
    	if (s.startsWith("<?xml") || s.startsWith("<?XML")) {
    		int i = s.indexOf("?>");
    		s = s.substring(i+2).trim();
    	}
		return s;
    }

    /**
     * Export the given MDocument into string representation.
     *
     * @param document MDocument object to convert
     * @param fmt Molecule format name
     * @return string representation of the given molecule
     * @throws IOException if the input molecule cannot be converted
     */
    public static final String exportToFormat(MDocument document, String fmt)
            throws IOException {
        final Object o = exportToObject(document, fmt);
        if (o instanceof String) {
            return (String)o;
        }
        return null;
    }

    /**
     * Export the given MDocument into binary representation.
     *
     * @param document MDocument object to convert
     * @param fmt Molecule format name
     * @return binary representation of the given molecule
     * @throws IOException if the input molecule cannot be converted
     */
    public static final byte[] exportToBinFormat(MDocument document, String fmt)
            throws IOException {
        // Each char is narrowed to its low 8 bits, so the result only matches the string for
        // characters below 256.
        final Object o = exportToObject(document, fmt);
        if (o != null) {
            if (o instanceof String) {
                final String s = (String)o;
                final int len = s.length();
                final byte[] data = new byte[len];
                for (int i=0; i<len; i++) {
                    data[i] = (byte)s.charAt(i);
                }
                return data;
            } else if (o instanceof byte[]) {
                return (byte[])o;
            }
        }
        return null;
    }


    /**
     * Export the given molecule into string representation.
     *
     * @param molecule       molecule to convert
     * @param fmt            Molecule format name
     *
     * @return String  string representation of the given molecule
     * @throws IOException   if the input molecule cannot be converted
     */
    public static final String exportToFormat(Molecule molecule, String fmt)
            throws IOException {
        final Object o = exportToObject(molecule, fmt);
        if (o == null) {
            return null;
        }
        return o instanceof String ? (String)o : null;
    }

    /**
     * Drops the trailing newline only when the string's first '\n' is its last character. For a
     * multi-line string every newline is kept.
     */
    private static String removeNewline(String s) {
        final int l = s.length();
        if (l > 0 && s.indexOf('\n') == l-1) {
            s = s.substring(0, l-1);
        }
        return s;
    }

    /**
     * Export the given molecule into byte array representation.
     *
     * @param molecule molecule to convert
     * @param fmt Molecule format name
     * @return binary representation of the given molecule
     * @throws IOException if the input molecule cannot be converted
     */
    public static final byte[] exportToBinFormat(Molecule molecule, String fmt)
            throws IOException {
        final Object o = exportToObject(molecule, fmt);
        if (o != null) {
            if (o instanceof String) {
                final String s = (String)o;
                final int len = s.length();
                final byte[] data = new byte[len];
                for (int i=0; i<len; i++) {
                    data[i] = (byte)s.charAt(i);
                }
                return data;
            } else if (o instanceof byte[]) {
                return (byte[])o;
            }
        }
        return null;
    }

    /**
     * Export a given molecule in the given format
     * to an object.
     *
     * @param molecule molecule to convert
     * @param fmt export format to use
     * @return the exported molecule object
     * @throws IOException if the molecule cannot be exported
     */
    public static Object exportToObject(Molecule molecule, String fmt)
            throws IOException {
        final MolExportModule module = MFileFormatUtil.createExportModule(fmt);
        if (module == null) {
            throw new IOException(String.format("Cannot export in unknown format: '%s'", fmt));
        }
        final Molecule[] mols = new Molecule[1];
        mols[0] = molecule;
        
        // TODO setGlobalGUIProperties is not set here. Is it an issue?

        MPropertyContainer guiProperties = null;
        if (molecule.getDocument() != null) {
            guiProperties = molecule.getDocument().getGUIPropertyContainer();
        }
        return exportToObject(mols, fmt, module, guiProperties);
    }

    /**
     * Export molecules in the given format to an object.
     * It is a helper method without modifing the molecules (for MolConverter utility).
     * (The GUI properties section is not used)
     *
     * @param mols molecules to convert
     * @param fmt export format to use
     * @param module export module
     * @return the molecules converted into given format
     * @throws IOException if any molecule cannot be exported
     */
    public static Object exportToObject(Molecule[] mols, String fmt, MolExportModule module)
        throws IOException 
    {
        return exportToObject(mols, fmt, module, null);
    }

    /**
     * Export molecules in the given format to an object -- now with the GUI properties section!
     * It is a helper method without modifing the molecules (for MolConverter utility).
     *
     * @param mols molecules to convert
     * @param fmt export format to use
     * @param module export module
     * @param gui global GUI properties map (or null)
     * @return the molecules converted into given format (the last one for images)
     * @throws IOException if any molecule cannot be exported
     */
    private static Object exportToObject(Molecule[] mols, String fmt, MolExportModule module, MPropertyContainer gui)
            throws IOException {
        // mrv is used if format is null
        if (fmt == null) {
            fmt = "mrv";
        }
        // returns the pure format name without any options
        String pureFormat = getPureFormat(fmt);
        if (pureFormat == null) {
            return null;
        }
        // The format flags select the kind of result: bit 8 alone means binary, bit 16 alone means
        // image, and neither means string. When both are set, null is returned.
        if (isBinary(pureFormat)) {
           return MolExporter.exportToByteArray(mols, fmt, module, gui);
        }
        else if (isImage(pureFormat))
        {
            if (mols != null && mols.length > 0)
            {
                // An image format renders only the last molecule.
                return MolExporter.exportToImage(mols[mols.length - 1],
                                                 fmt,
                                                 module,
                                                 gui);
            }
        }
        else if (isString(pureFormat))
        {
            return MolExporter.exportToString(mols, fmt, module, gui);
        }
        return null;
    }

    private static String getPureFormat(String fmt) {
        final String[] split = MFileFormatUtil.splitFormatAndOptions(fmt);
        return split[0];
    }

    private static boolean isBinary(String format) {
    	format = format.toLowerCase();
        return MFileFormatUtil.getFormat(format).isFlagSet(8L)
            && !MFileFormatUtil.getFormat(format).isFlagSet(16L);
    }

    private static boolean isImage(String format) {
    	format = format.toLowerCase();
        return MFileFormatUtil.getFormat(format).isFlagSet(16L)
            && !MFileFormatUtil.getFormat(format).isFlagSet(8L);
    }

    private static boolean isString(String format) {
    	format = format.toLowerCase();
        return !MFileFormatUtil.getFormat(format).isFlagSet(16L)
            && !MFileFormatUtil.getFormat(format).isFlagSet(8L);
    }

    private static Object exportToString(Molecule[] mols, String fmt, MolExportModule module, MPropertyContainer gui)
            throws IOException {
        final Object header = (gui == null) ? module.open(fmt) : module.open(fmt, gui);
        StringBuffer sb = null;
        if (header != null) {
            sb = new StringBuffer((String)header);
        }
        for (Molecule m : mols) {
            final Object o = module.convert(m);
            if (o == null) {
                throw new IOException(""+module+".convert returns null");
            }
            // The header, if present, comes first. Every record must be a String, or the cast
            // fails.
            sb = sb == null ? new StringBuffer((String)o) : sb.append(o);
        }
        final Object lastSection = module.close();
        if (lastSection != null) {
            if (sb == null) { // could be null
                sb = new StringBuffer();
            }
            sb.append((String)lastSection);
        }
        return sb != null ? removeNewline(sb.toString()) : null;
    }

    private static Object exportToByteArray(Molecule[] mols, String fmt, MolExportModule module, MPropertyContainer gui)
            throws IOException {
        final Object header = (gui == null) ? module.open(fmt) : module.open(fmt, gui);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean written = false;
        if (header != null) {
            written = MolExporter.writeBytes(baos, (byte[])header);
        }
        for (Molecule m : mols) {
            final Object o = module.convert(m);
            if (o == null) {
                throw new IOException("" + module + ".convert returns null");
            }
            written = MolExporter.writeBytes(baos, (byte[])o);
        }
        final Object lastSection = module.close();
        if (lastSection != null) {
            written = MolExporter.writeBytes(baos, (byte[])lastSection);
        }
        // Returns null when nothing at all was written, not an empty array.
        return written ? baos.toByteArray() : null;
    }

    private static Image exportToImage(Molecule mol, String fmt, MolExportModule module, MPropertyContainer gui)
            throws IOException {
        final Object o = (gui == null) ? module.open(fmt) : module.open(fmt, gui);
        final Object convertedMol = module.convert(mol);
        final Object lastSection = module.close();
        if (convertedMol == null) {
            throw new IOException("" + module + ".convert returns null");
        } else {
            return (Image)convertedMol;
        }
    }

    /**
     * Write bytes to a byte array output stream. This method is used by
     * other methods in this class.
     */
    private static boolean writeBytes(ByteArrayOutputStream os, byte[] bytes)
            throws IOException {
        try {
            os.write(bytes);
            return true;
        } catch (IOException ex) {
            throw new IOException("Cannot write byte array output stream");
        }
    }

    /**
     * Uses the first CleanerIface found by ServiceLoader. If none is registered or loading fails,
     * the molecule is left unchanged without any error.
     */
    private static void clean(Molecule m, int dim, String opts)
    {
        CleanerIface cleaner = null;

        ServiceLoader<CleanerIface> loader = ServiceLoader.load(CleanerIface.class);
        Iterator<CleanerIface> iterator = loader.iterator();
        try
        {
            if(iterator.hasNext())
            {
                cleaner = iterator.next();
            }
        } catch(ServiceConfigurationError sce)
        {
            cleaner = null;
        }

        if (cleaner != null)
            cleaner.clean(m, dim, opts, null);
    }

}
