package beldetia.naming.document;

import beldetia.formats.MolConverter;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.document.osr.MockOSR;
import beldetia.naming.document.patent.PatentFetcher;
import beldetia.naming.document.patent.PatentNumber;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;

/**
 * The d2s tool (document to structure). 
 * 
 * <p>It wraps <a href="http://tika.apache.org/">Apache Tika</a> and provides a common API to handle 
 * all its input formats.</p>
 * 
 * <p>First create an InputStream. Then wrap it into a D2S object, 
 * and read the molecules from it. Also close it if not reading the whole stream.</p>
 * 
 *  InputStream is = new FileInputStream(xyz);
 *  D2S d2s = new D2S(is);
 *  Molecule m;
 *  while(null != (m = d2s.read())) {
 *     // use it
 *  }
 */
public class D2S implements TikaParser.EventHandler, MoleculeImporterIface {

    
    /**
     * Options to fine tune D2S behaviour.
     */
    public static class Options implements Cloneable {
        
        /**
         * On, off and default.
         */
        public static enum OnOffDefault { 
            /**
             * Default leaves the choice to whatever code reads the option; the option parser only
             * ever sets On or Off.
             */
            On,
            Off,
            Default;
        }
        
        /**
         * Whether SMILES strings are recognized.
         */
        public boolean enableSmiles                         = true;
        
        /**
         * Whether InChI strings are recognized.
         */
        public boolean enableInChI                          = true;
        
        /**
         * Whether OSRA structure recognition is used.
         */
        public OnOffDefault enableOSRA                      = OnOffDefault.Default;
        
        /**
         * Whether Imago structure recognition is used.
         */
        public OnOffDefault enableImago                     = OnOffDefault.Default;

        /**
         * Whether Clide structure recognition is used.
         */
        public OnOffDefault enableClide                     = OnOffDefault.Default;
        
        /**
         * <code>MockOSR</code> structure recognition result.
         * It is used in internal unit tests.
         */
        public MockOSR.DesiredResult enableMockOSR          = null;
        
        /**
         * Whether the internal OSRA is used.
         */
        public boolean enableInternalOSRA                   = false;
        
        /**
         * Whether OCR is used.
         */
        public boolean enableOCR                            = true;
        
        /**
         * The document will be OCR'd only; OLE and image based structure recognition are switched off.
         */
        public boolean ocrOnly                              = false;
        
        /**
         * The PDF will be rendered and then processed by an
         * image-based structure recognition.
         */
        public boolean runOsrOnRenderedPDF                  = false;
        
        /**
         * The document text will be used.
         */
        public boolean enableText                           = true;

        /**
         * OLE objects will be interpreted.
         */
        public boolean enableOle                            = true;
        
        /**
         * Acronyms will be interpreted to chemical names.
         */
        public boolean enableAcronyms                       = false;
        
        /**
         * Substrates will be interpreted as molecules.
         */
        public boolean enableSubstrates                     = false;
        
        /**
         * Enables only strict structure formats.
         */
        public boolean strictStructureFormats               = false;
        

        /**
         * Enables vernacular names.
         */
        public boolean enableVernacular = false;
        
        /**
         * false positive prevention
         */
        public double confidence                            = 0.3;
        
        public boolean filterOSR                            = true;

        /**
         * Resolution of rendered pdfs. Applies only to OSRs.
         * 
         * -1 is auto from document.
         */
        public int osrResolution                            = -1;
        
        /**
         * The defaults cover every page. The page=, startpage= and endpage= options narrow this
         * range.
         */
        public int startPage                                = Integer.MIN_VALUE;
        public int endPage                                  = Integer.MAX_VALUE;
        
        /**
         * Explicit content type
         */
        public String contentType                           = null;

        /**
         * Whether metadata property is set for all molecules.
         */
        public boolean metadata                             = false;

        /**
         * Whether metadata is also provided as a molecule.
         */
        public boolean metadataMol                          = false;
        
        /**
         * in seconds
         */
        public int timeout                                  = 0;
        public int osraTimeout                              = 20;
        public int imagoTimeout                             = 20;
        public int clideTimeout                             = 20;
        
        /**
         * Whether the PDF text stripper keeps track of the character positions of the text it extracts from a PDF.
         */
        public boolean pdfboxCharPos = false;
        
        public boolean saveBytePosition = false;
        
        /**
         * {@link beldetia.naming.n2s.Options n2s options}.
         */
        public beldetia.naming.n2s.Options n2sOptions = new beldetia.naming.n2s.Options(null, true, true, 5, false, true);
        /**
         * Set only through insideTag(). It stays null until that is called.
         */
        private String insideTag;

        public boolean keepImages;
        
        /**
         * the radius of the context region 
         */
        public int contextRadius;
        /**
         * whether a context index is made
         */
        public boolean contextIndex;
        
        /**
         * output of molecule words learned from context
         */
        public boolean discover;
        
        /**
         * words not to interpret as molecules
         */
        public HashSet<String> ignoreList;
        public boolean ignoreAdjacent;
        /**
         * merge adjacent molecules
         */
        public boolean mergeAdjacent;
        
        public boolean pdf2htmlEx                             = false;
       
        public boolean documentAnnotator                      = false;
        
        public String[] clideCommandLineArguments             = null;

        /**
         * This option is ON by default.
         */
        public boolean noParaBreak = true;

        /** 
         * Whether to check the input for being a patent number and download if so.
         * 
         * The input stream must support mark and reset.
         */
        public boolean resolvePatentNumbers;
        
        /**
         * Directory given by the dir option.
         */
        public File directory;
        
        /**
         * Overrides some n2s defaults: CAS names, CAS numbers and explicit ion conversion start
         * off. The cas option or enableCAS turns CAS numbers back on.
         */
        public Options() {
            n2sOptions.convertElements = beldetia.naming.n2s.Options.OnOffDefault.Default;
            n2sOptions.casNames = false;
            n2sOptions.casNumbers = false;
            n2sOptions.convertExplicitIons = false;
            this.insideTag = null;
            this.keepImages = false;
            this.contextRadius = 40; // by default
            this.contextIndex = false;
            this.discover = false;
            this.ignoreList = null; // nothing to ignore
            this.ignoreAdjacent = false;
            this.mergeAdjacent = false;
            this.pdf2htmlEx = false;
            this.documentAnnotator = false;
            this.clideCommandLineArguments = null;
            this.noParaBreak = true;
            this.resolvePatentNumbers = false;
            this.directory = null;
        }

        /**
         * Enables or disables CAS numbers.
         */
        public Options enableCAS(boolean enable) {
            // Only casNumbers changes; casNames keeps its value. Returns this so calls can be
            // chained.
            n2sOptions.casNumbers = enable;
            return this;
        }

        /**
         * Only content inside the given tag is interpreted.
         * 
         * @param tag
         */
        public void insideTag(String tag) {
            this.insideTag = tag;
        }

        /**
         * 
         * @return whether insideTag has been set and which to
         */
        public String getInsideTag() {
            return insideTag;
        }
        
        public void setStartPage(int page) {
            startPage = page;
        }
        
        public void setEndPage(int page) {
            endPage = page;
        }

        /**
         * Object.clone is shallow, so the copy shares n2sOptions, ignoreList, directory and
         * clideCommandLineArguments with the original. Only fields assigned on the copy are
         * independent.
         */
        @Override
        public Options clone() {
            try {
                return (Options) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }
        
    }

    /**
     * Parses document to molecules.
     * 
     * @param document
     */
    public D2S(InputStream document) {
        this(document, new Options());
    }

    /**
     * Parses document to molecules.
     * 
     * @param document
     */
    public D2S(InputStream document, D2S.Options options) {
        this(document, new Metadata(), options);
    }

    /**
     * Parses document to molecules.
     * 
     * @param document
     */
    public D2S(InputStream document, D2S.Options options, Charset encoding) {
        this(document, setEncoding(new Metadata(), encoding), options);
    }
    
    /**
     * Parses document to molecules.
     * 
     * @param document
     */
    public D2S(InputStream document, D2S.Options options, String documentName) {
        this(document, setDocumentName(new Metadata(), documentName), options);
    }
    
    /**
     * A null name leaves the metadata as it was.
     */
    private static Metadata setDocumentName(Metadata metadata, String documentName) {
        if (documentName != null) {
            metadata.set("resourceName", documentName);
        }
        return metadata;
    }
    
    /**
     * A null charset leaves the metadata as it was.
     */
    private static Metadata setEncoding(Metadata metadata, Charset encoding) {
        if (encoding != null) {
            metadata.set("Content-Encoding", encoding.name());
        }
        return metadata;
    }

    /**
     * @return whatever we got as a document file name (if any)
     */
    private String getDocumentName() {
        return metadata.get("resourceName");
    }

    /**
     * Parses document to molecules.
     * 
     * @param document
     */
    public D2S(InputStream document, String options) throws D2SOptionParser.UnknownOptionException {
        this(document, options, null);
    }
    
    /**
     * Parses document to molecules.
     * 
     * @param document
     */
    public D2S(InputStream document, String options, String documentName) throws D2SOptionParser.UnknownOptionException {
        this(document, D2SOptionParser.parseOptions(options), documentName);
    }
    
    /**
     * Parses text.
     * 
     * @param text
     */
    public D2S(String text) {
        this(text, new Options());
    }
    
    /**
     * Parses text.
     * 
     * @param text
     */
    public D2S(String text, Options options) {
        // The text is encoded as UTF-8, and the metadata declares UTF-8, so the parser decodes it
        // the same way.
        this(new ByteArrayInputStream(text.getBytes(IO.UTF8)), setEncoding(new Metadata(), IO.UTF8), textPlain(options));
    }
    
    /**
     * Works on a clone so the caller's Options object keeps its own contentType.
     */
    private static Options textPlain(Options options) {
        // to process plain text through InputStream.
        options = options.clone();
        options.contentType = "text/plain"; 
        return options;
    }

    /**
     * Returns the number of pool threads actively running parsers.
     */
    static int getAliveThreadCount() {
        // The cast holds because Executors.newCachedThreadPool returns a ThreadPoolExecutor.
        return ((ThreadPoolExecutor) pool).getActiveCount();
    }
    
    /**
     * Numbers pool threads so each one gets a distinct name.
     */
    private static AtomicInteger tikaThreadID = new AtomicInteger(0);

    private long startTime, deadlineTime;

    private String threadName;

    private Metadata metadata;
    
    /**
     * this.metadata must be assigned before resolvePatentNumbers runs, because that method writes
     * the patent number into it as the resource name.
     */
    private D2S(InputStream document, Metadata metadata, Options options) {
        this.metadata = metadata;
        metadata.set("Content-Type", options.contentType); // will set the content type if any

        // The license is checked before anything is submitted to the pool, so a failed check
        // leaves no parse running.
        LicenseHandler.getInstance().checkLicense("Document to Structure");
        
        this.threadName = "Tika thread";
        if (options.resolvePatentNumbers) {
            document = resolvePatentNumbers(document);
        }
        // A MolInputStream can carry its own path and encoding, which are passed on to Tika. The
        // path also labels the log message in close().
        if (document instanceof MolInputStream) {
            MolInputStream mis = (MolInputStream) document;
            String path = mis.getPath();
            if (path != null) {
                metadata.add("resourceName", path); // will set the file name if any
                this.threadName += " for " + path;
            }
            if (mis.getEncoding() != null) {
                metadata.add("Content-Encoding", mis.getEncoding().name());
            }
        }
        
        // Parsing runs on a pool thread and hands molecules back through hits. The constructor
        // returns without waiting for it.
        this.tikaThread = pool.submit(new TikaParser(document, metadata, this, options));
        
        // The clock starts once the parse is submitted, and the deadline covers the whole
        // document, not each molecule. Example: timeout=30 gives deadlineTime = startTime + 30000
        // ms. 0 means no deadline.
        this.startTime = System.currentTimeMillis();
        if (options.timeout == 0) {
            deadlineTime = Long.MAX_VALUE;
        } else {
            deadlineTime = startTime + options.timeout * 1000;
        }
    }
    
    /**
     * @param document
     * @return the fetched patent if document holds a valid patent number, otherwise the document itself
     */
    private InputStream resolvePatentNumbers(InputStream document) {
        // The bytes read while checking have to be given back, so streams without mark/reset are
        // never checked.
        if (!document.markSupported()) {
            return document;
        }
        try {
            int available = document.available();
            // Only inputs of 8 to 20 available bytes are treated as possible patent numbers.
            if (available < 8 || available > 20) {
                // too short or too long to be a patent number
                return document;
            }
            // The mark limit equals the number of bytes about to be read, so reset stays valid.
            document.mark(available);
            try {
                byte[] bytes = new byte[available];
                int read = document.read(bytes);
                String contents = new String(bytes, 0, read, IO.ASCII);
                PatentNumber patentNumber = new PatentNumber(contents);
                if (!patentNumber.hasValidSyntax()) {
                    // this may be a .pdf or any other document, not a patent number.
                    return document;
                }
                // this is a patent number, switch over to fetching it
                String patentContents = PatentFetcher.fetch(patentNumber);
                setDocumentName(metadata, patentNumber.toString());
                return new ByteArrayInputStream(patentContents.getBytes(IO.UTF8));
            } finally {
                // Runs on every path, so the original stream is rewound even when a fetched patent
                // replaces it.
                document.reset();
            }
        } catch (IOException e) {
            // On any I/O failure, including during the fetch, the original input is parsed
            // instead.
            log.log(Level.WARNING, "Could not fetch patent", e);
            return document;
        }
    }

    /**
     * Daemon threads keep a parser that was never read to the end or closed from holding the JVM
     * open. The cached pool starts a new thread whenever none is idle.
     */
    private final static ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        
        @Override
        public Thread newThread(Runnable r) {
            Thread res = new Thread(r, "Tika thread " + tikaThreadID.incrementAndGet());
            res.setDaemon(true);
            return res;
        }
    });

    private Future<?> tikaThread;
    
    /**
     * The bounded queue makes the parser thread block in foundHit once 100 molecules wait unread,
     * so a slow reader holds the parser back.
     */
    private BlockingQueue<Molecule> hits = new ArrayBlockingQueue<Molecule>(100);
    private Molecule next;
    
    /**
     * Called on the parser thread. It blocks while the queue is full.
     */
    @Override
    public void foundHit(Molecule m) {
        try {
            hits.put(m);
        } catch (InterruptedException e) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Interrupted " + Thread.currentThread().getName(), e);
            }
            // close() cancels the task, which interrupts this thread. The flag is restored, and
            // the exception unwinds the parser instead of letting it keep parsing.
            Thread.currentThread()
                  .interrupt(); // make sure the application can act on it
            throw new StopD2SException(e);
        }
    }
    
    @SuppressWarnings("serial")
    static class StopD2SException extends RuntimeException {
        StopD2SException(Exception cause) {
            super(cause);
        }
    }

    /**
     * A sentinel compared by identity. read() never returns it and returns null in its place.
     */
    private static final Molecule endOfDocument = new Molecule();
    private Throwable abortionCause;
    

    @Override
    public void endOfDocument() {
        foundHit(endOfDocument);
    }
    
    @Override
    public void abort(Throwable t) {
        abortionCause = t;
        endOfDocument();
    }
    
    /**
     * Returns false for every call after the sentinel has been taken, even when the previous call
     * threw for an abort.
     */
    private boolean hasNext() throws IOException {
        
        if (next == endOfDocument) {
            return false; // already reported that the document has ended
        }
        
        // a molecule is already in hand
        if (next != null) {
            return true;
        }
        
        // else please make sure that there is some molecule queued
        
        try {
            // being here, one does not have any molecule in hand.
            final long timeout = deadlineTime - System.currentTimeMillis();
            
            if (timeout > 0) {
                next = hits.poll(timeout, TimeUnit.MILLISECONDS);
                // take it if present within this timeout
                // if not, the result will be null
            }
            
            // Null means nothing arrived before the deadline.
            if (next == null) {
                throw new TimeoutException(System.currentTimeMillis() - startTime);
            }
            
        } catch (InterruptedException e) {
            throw new IOException("d2s was interrupted", e);
        }
        
        // The abort cause is reported in place of the sentinel. Later calls return false.
        if (abortionCause != null) {
            throw makeException(abortionCause);
        }
        
        return next != endOfDocument;
        
    }

    /**
     * Tika's encrypted-document error becomes this package's own exception, carrying the document
     * name. Every other cause becomes a plain IOException.
     */
    private IOException makeException(Throwable abortionCause) {
        if (abortionCause instanceof org.apache.tika.exception.EncryptedDocumentException) {
            return new EncryptedDocumentException(getDocumentName(), abortionCause);
        } else {
            return new IOException("Document parsing failed", abortionCause);
        }
    }
    

    /**
     * Returns null at the end of the document. It may throw TimeoutException or an IOException for
     * a failed parse.
     */
    @Override
    public Molecule read() throws IOException {
        if (hasNext()) {
            Molecule res = next;
            // Clearing next makes the following hasNext take a fresh molecule from the queue.
            next = null; // mark that we have taken it and are waiting for the next molecule
            return res;
        } else {
            return null;
        }
    }
    
    

    /**
     * cancel(true) interrupts the parser thread. This also releases it when it is blocked putting
     * into a full queue.
     */
    @Override
    public void close() {
        log.fine("Interrupting " + threadName);
        tikaThread.cancel(true); // better than stopping it
    }

    
    /**
     * The last argument is the source file, which can be a directory too.
     * All arguments are passed to MolConverter for each file.
     * 
     * @param args
     * @throws IOException 
     */
    public static void main(String[] args) throws IOException {
        // The last argument is the source. Nothing runs without arguments.
        if (args.length > 0) {
            String source = args[args.length - 1];
            File sourceFile = new File(source);
            process(sourceFile, args);
        }
    }
    
    private static void process(File sourceFile, String[] args) {
        if (sourceFile.isDirectory()) {
            processDirectory(sourceFile, args);
        } else {
            processFile(sourceFile, args);
        }
    }

    private static void processFile(File sourceFile, String[] args) {
        // The same args array is shared by every file in a directory walk, and each file
        // overwrites its last slot before conversion.
        args[args.length - 1] = sourceFile.getPath();
        try {
            // A RuntimeException from one file is swallowed so the remaining files are still
            // converted.
            MolConverter.mainWithoutExit(args);
        } catch (RuntimeException e) {
            // ignore, just go with the next document
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void processDirectory(File sourceFile, String[] args) {
        // listFiles returns null on an I/O error, and such a directory is skipped.
        File[] contents = sourceFile.listFiles();
        if (contents != null) {
            for (File f:contents) {
                process(f, args);
            }
        }
    }

    private static final Logger log = LoggingUtil.getLogger(D2S.class);

    
}
