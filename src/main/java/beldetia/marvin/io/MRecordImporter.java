package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseException;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MMoleculeStringProp;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The <code>MRecordImporter</code> class can read molecules and
 * documents from files of any format using a combination
 * of {@link MRecordReader} and {@link MolImportModule}.
 */
public class MRecordImporter {

    private static final int RETURN_ANY = 0;
    private static final int RETURN_MDOCUMENT = 1;
    private static final int RETURN_MOLECULE = 2;


    // --- Work unit objects for concurrent execution ---
    private class MInputProducer implements InputProducer<Object> {
        private MRecord rec = null;
        private Exception error = null;
        private boolean more = true;

        @Override
        public boolean hasNext()
             throws InterruptedException, ExecutionException {
            if (!more) {
                return false;
            }
            if (rec == null && error == null) {
                try {
                    rec = readRecord();
                    error = null;
                } catch (Exception e) {
                    rec = null;
                    error = e;
                }
            }
            // Caches the result so that once the reader has returned null, later calls return
            // false without touching the reader again. A pending record or error keeps this true
            // until getNext consumes it.
            return (more = (rec != null || error != null));
        }

        @Override
        public Object getNext()
             throws InterruptedException, ExecutionException {
            try {
                if (!hasNext()) {
                    return null;
                }
                // A read failure is handed to the processor as a value, not thrown, so it travels
                // to the work unit and reaches the caller in input order.
                return rec != null ? (Object)rec : (Object)error;
            } finally {
                // Clearing in finally ensures each record or error is delivered exactly once, even
                // when hasNext itself throws.
                rec = null;
                error = null;
            }
        }
    }

    private static abstract class MResult {
        protected MRecord record = null;

        MResult(final MRecord record) {
            this.record = record;
        }
    }

    private static class MolResult extends MResult {
        Molecule mol = null;

        MolResult(final MRecord record, final Molecule mol) {
            super(record);
            this.mol = mol;
        }
    }

    private static class MDocResult extends MResult {
        MDocument doc = null;

        MDocResult(final MRecord record, final MDocument doc) {
            super(record);
            this.doc = doc;
        }
    }

    private static abstract class MWorkUnit implements WorkUnit {
        protected MRecord rec = null;
        protected Exception error = null;
        protected MolImportModule importMod = null;

        public MWorkUnit(final MolImportModule importMod) {
            this.importMod = importMod;
        }

        @Override
        public void setInput(final Object obj)
             throws ExecutionException {
            // The producer only ever passes an MRecord or an Exception, so anything that is not a
            // record is treated as a carried-over read error.
            if (obj instanceof MRecord) {
                rec = (MRecord)obj;
                error = null;
            } else {
                rec = null;
                error = (Exception)obj;
            }
        }
    }

    private static class MDocWorkUnit extends MWorkUnit {
        private final String filePath;

        public MDocWorkUnit(final MolImportModule importMod, final String path) {
            super(importMod);
            this.filePath = path;
        }

        @Override
        public Object call() throws Exception {
            // A read error from the producer is passed through unchanged, so the reading thread
            // rethrows it through handleException.
            if (error != null) {
                return error;
            }
            try {
                // Each work unit owns its own import module from the factory, so parallel calls
                // never share parser state with each other or with molImportModule.
                return new MDocResult(rec, readDoc(rec, importMod, filePath));
            } catch (Exception e) {
                return e;
            }
        }
    }

    private static class MolWorkUnit extends MWorkUnit {
        private final String filePath;

        public MolWorkUnit(final MolImportModule importMod, final String path) {
            super(importMod);
            this.filePath = path;
        }

        @Override
        public Object call() throws Exception {
            if (error != null) {
                return error;
            }
            try {
                return new MolResult(rec, readMol(rec, importMod, null, filePath));
            } catch (Exception e) {
                return e;
            }
        }
    }

    private static abstract class MWorkUnitFactory implements WorkUnitFactory {
        protected String format;
        protected String options;

        public MWorkUnitFactory(final String format, final String options) {
            this.format = format;
            this.options = options;
        }

        @Override
        public abstract WorkUnit createWorkUnit() throws Exception;
    }

    private static class MDocWorkUnitFactory extends MWorkUnitFactory {
        private final String filePath;

        public MDocWorkUnitFactory(final String format, final String options, final String path) {
            super(format, options);
            this.filePath = path;
        }

        @Override
        public WorkUnit createWorkUnit() throws Exception {
            // A new module is built per work unit from the format name and options captured at
            // start. Options set later cannot reach running workers, which is why setOptions
            // refuses once the processor exists.
            final MolImportModule importMod = createImportMod(format);
            importMod.setOptions(options);
            return new MDocWorkUnit(importMod, filePath);
        }
    }

    private static class MolWorkUnitFactory extends MWorkUnitFactory {
        private final String filePath;

        public MolWorkUnitFactory(final String format, final String options, final String path) {
            super(format, options);
            this.filePath = path;
        }

        @Override
        public WorkUnit createWorkUnit() throws Exception {
            final MolImportModule importMod = createImportMod(format);
            importMod.setOptions(options);
            return new MolWorkUnit(importMod, filePath);
        }
    }

    // --- End of work unit definitions ---


    private final MolInputStream molInputStream;
    private final MRecordReader recordReader;
    private int recordNumber;
    private MRecord lastRecord;
    private String importModuleOptions;
    private final MolImportModule molImportModule;
    private String lastMoleculeString;
    private boolean queryMode;

    // concurrency options and objects
    private int threadCount = 1;
    private int returnType = RETURN_ANY;
    private ConcurrentProcessor concurrentProcessor = null;
    private boolean isSeekableCalled = false;


    /**
     * Constructor for an <code>MRecordImporter</code>.
     * The file format options <code>opts</code> may
     * be set according to the documentation
     * of the specific {@link MRecordReader} class used.
     * @param in the MolInputStream
     * @param opts the file format options
     * @throws MolFormatException
     * @throws IOException
     */
    public MRecordImporter(final MolInputStream in, final String opts)
            throws MolFormatException, IOException {

        molInputStream = in;
        // A null reader means no reader exists for the detected format. The error message
        // separates "format unknown" from "format known but unsupported".
        recordReader = MFileFormatUtil.createRecordReader(in, opts);
        if (recordReader == null) {
            final String fmt = in.getFormat();
            if (fmt == null || fmt.length() == 0) {
                throw new MolFormatException("File format not recognized");
            }
            throw new MolFormatException("Cannot create record reader for the \"" + fmt + "\" format");
        }
        final MolInputStream readerStream = recordReader.getMolInputStream();
        molImportModule = createImportMod(readerStream);
        molImportModule.setOptions(recordReader.getOptions());
        // The module is initialised on the reader's stream rather than on in, because the reader
        // may wrap or replace the original stream.
        molImportModule.initMolImport(readerStream);
        lastMoleculeString = null;
        queryMode = false;
    }

    /**
     * Sets the number of worker threads for concurrent execution.
     * A value of 1 means single-threaded reading, a larger value specifies
     * the exact number of worker threads, and zero or a negative value
     * means a default number of worker threads.
     *
     * NOTE: Calling this method after isSeekable()
     * or after calling readMol() / readDoc() will cause an IllegalStateException.
     * @param threadCount Number of worker threads in concurrent execution.
     */
    public void setThreadCount(final int threadCount)
          throws IllegalStateException {
        // Seekability depends on threadCount being 1, so changing the count after isSeekable()
        // would invalidate an answer the caller may already rely on.
        if (isSeekableCalled) {
            throw new IllegalStateException(
                "setThreadCount() should be called before isSeekable().");
        }
        if (this.concurrentProcessor != null) {
            throw new IllegalStateException(
                "setThreadCount() should be called before readMol() / readDoc().");
        }

        this.threadCount = threadCount;
    }

    private void startConcurrentProcessor(final int type)
            throws ExecutionException {
        final int processorType = 1;
        final InputProducer<?> inputProducer = new MInputProducer();
        final String format = recordReader.getMolInputStream().getFormat();
        final String options = importModuleOptions != null ? importModuleOptions : recordReader.getOptions();
        // The result type is fixed when the processor is created. After that, calls for the other
        // type are rejected in readDocConcurrent and readMolConcurrent.
        final WorkUnitFactory workUnitFactory = type == RETURN_MDOCUMENT ? new MDocWorkUnitFactory(format, options, molInputStream.getPath())
                                                              : new MolWorkUnitFactory(format, options, molInputStream.getPath());
        // if something goes wrong and the processor cannot be started, try to clean it up
        try {
            concurrentProcessor = ConcurrentProcessors.create(processorType, inputProducer, workUnitFactory);
            // A zero or negative thread count leaves the processor's default worker count in
            // place.
            if (threadCount > 0) {
                concurrentProcessor.setWorkerThreadCount(threadCount);
            }
            concurrentProcessor.start();
        } catch (final ExecutionException e) {
            if (concurrentProcessor != null) {
                try {
                    concurrentProcessor.cleanup();
                } catch (final Exception ee) {
                    // not much to do
                }
            }

            concurrentProcessor = null;
            throw e;
        }
    }

    /**
      * Set a progress monitor. The <code>MRecordReader</code>
      * used by this <code>MRecordImporter</code>
      * can make progress reports to the given monitor while
      * reading records.
      * @param pmon a progress monitor
      */
    public void setProgressMonitor(final MProgressMonitor pmon) {
        recordReader.setProgressMonitor(pmon);
    }


    /**
     * Returns a MolImportModule that can import molecules from the
     * given <code>mis</code>.
     * @param mis the molInputStream
     * @return a MolImportModule that can import molecules from the given
     * <code>mis</code>, or <code>null</code> if none is found.
     */
    public static MolImportModule createImportMod(final MolInputStream mis)
                throws IOException, MolFormatException {
        return createImportMod(mis.getFormat());
    }

    /**
     * Returns a MolImportModule that can import molecules
     * in the given format.
     * @param fmt the format name
     * @return a MolImportModule that can import molecules in the given
     * format, or <code>null</code> if none is found.
     */
    public static MolImportModule createImportMod(final String fmt)
                throws IOException, MolFormatException {
        final MFileFormat[] formats = MFileFormatUtil.findFormats(fmt, 0L, 0L);
        MolImportModule mod = null;
        // Formats are tried in the order findFormats returns them, and the first one that yields a
        // module wins. The result is null if none does.
        for (int i = 0; i < formats.length && mod == null; ++i) {
            mod = formats[i].createImportModule();
        }
        return mod;
    }


    /**
     * Returns the file format options set by {@link #setOptions(String)},
     * or <code>null</code> if they have not been set.
     * @return the file format options.
     */
    public String getOptions() {
        return importModuleOptions;
    }


    /**
     * Sets the file format options.
     * The file format options indicate any
     * format-specific options for the underlying import module.
     *
     * @param opts the file format options.
     */
    public void setOptions(final String opts) {
        if (concurrentProcessor != null) {
            throw new IllegalStateException(
                "setOptions() should be called before readMol() / readDoc().");
        }
        importModuleOptions = opts;
        molImportModule.setOptions(opts);
    }


    /**
     * Reads the next document from the
     * <code>MolInputStream</code> and returns it.
     * @return the next document, or <code>null</code> if the end of the input
     * has been reached.
     * @throws MRecordParseException
     * @throws MolFormatException
     * @throws IOException
     */
    public MDocument readDoc()
                throws MRecordParseException, MolFormatException, IOException {
        // The concurrent processor starts lazily on the first read. If it fails to start, this
        // read and all later ones stay single-threaded.
        if (concurrentProcessor == null && threadCount != 1) {
            try {
                startConcurrentProcessor(RETURN_MDOCUMENT);
                // returnType is set only after a successful start, so a failed start leaves
                // RETURN_ANY in place.
                returnType = RETURN_MDOCUMENT;
            } catch (final ExecutionException e) {
                System.err.println("MRecordImporter could not start concurrent processor: " + e);
            }
        }
        return concurrentProcessor != null ? readDocConcurrent() : readDoc0();
    }

    private MDocument readDocConcurrent()
            throws MRecordParseException, MolFormatException, IOException {
        if (returnType != RETURN_MDOCUMENT) {
            throw new IOException(
                "This importer returns Molecule objects instead of MDocument objects.");
        }
        Object o = null;
        lastRecord = null;
        lastMoleculeString = null;
        try {
            o = concurrentProcessor.hasNext() ? concurrentProcessor.getNext() : null;
        } catch (final Exception e) {
            // The processor is closed on failure, which also nulls it. A later read would then
            // start a new concurrent processor, because threadCount is still not 1.
            close();
            throw new MolFormatException(e);
        }
        // handleException rethrows checked exceptions and RuntimeExceptions only. Any other
        // Exception type falls through, and the cast below then fails.
        if (o instanceof Exception) {
            handleException((Exception)o);
        }
        if (o == null) {
            return null;
        }
        final MDocResult result = (MDocResult)o;
        lastRecord = result.record;
        lastMoleculeString = null;
        ++recordNumber;
        return result.doc;
    }

    private MDocument readDoc0()
            throws MRecordParseException, MolFormatException, IOException {
        lastRecord = readRecord();
        if (lastRecord == null) {
            lastMoleculeString = null;
            return null;
        }
        ++recordNumber;
        return readDoc(lastRecord);
    }


    /**
     * Reads the next molecule from the
     * {@link MolInputStream} and fuses it with <code>mol</code>.
     * @param mol the Molecule of which the next molecule should be fused,
     * if <code>null</code> a new Molecule is created.
     * @return the next molecule, or <code>null</code> if the end of the input
     * has been reached.
     * @throws MRecordParseException
     * @throws MolFormatException
     * @throws IOException
     */
    public Molecule readMol(final Molecule mol)
                throws MRecordParseException, MolFormatException, IOException {
        // Concurrency is used only when the caller passes no Molecule to reuse, so an explicit
        // target always takes the single-threaded path on the first call.
        if (mol == null && concurrentProcessor == null && threadCount != 1) {
            try {
                startConcurrentProcessor(RETURN_MOLECULE);
                returnType = RETURN_MOLECULE;
            } catch (final ExecutionException e) {
                System.err.println("MRecordImporter could not start concurrent processor: " + e);
            }
        }
        return concurrentProcessor != null ? readMolConcurrent(mol) : readMol0(mol);
    }

    private Molecule readMolConcurrent(final Molecule mol)
            throws MRecordParseException, MolFormatException, IOException {
        if (returnType != RETURN_MOLECULE) {
            throw new IOException(
                "This importer returns MDocument objects instead of Molecule objects.");
        }
        Object o = null;
        lastRecord = null;
        lastMoleculeString = null;
        try {
            o = concurrentProcessor.hasNext() ? concurrentProcessor.getNext() : null;
        } catch (final Exception e) {
            close();
            throw new MolFormatException(e);
        }
        if (o instanceof Exception) {
            handleException((Exception)o);
        }
        if (o == null) {
            return null;
        }
        final MolResult result = (MolResult)o;
        lastRecord = result.record;
        ++recordNumber;
        final Molecule resultMol = result.mol;
        Molecule m = mol;
        if (m == null) {
            m = resultMol;
        } else if (resultMol != null) {
            // When the classes match, the parsed result is copied into the caller's object.
            // Otherwise the caller's molecule is cleared for the base format and the result is
            // fused into it.
            if (resultMol.getClass().equals(m.getClass())) {
                resultMol.clonecopy(m);
            } else {
                final String fmt = resultMol.getInputFormat();
                String clearFormat = fmt;
                // Input format names ending in smarts or smiles are reduced to that base name
                // before clearing; all other names are passed through unchanged.
                if (fmt.endsWith("smarts")) {
                    clearFormat = "smarts";
                } else if (fmt.endsWith("smiles")) {
                    clearFormat = "smiles";
                }
                m.clearForImport(clearFormat);
                m.setInputFormat(fmt);
                m.fuse(resultMol);
            }
        } else {
            m = null;
        }
        return m;
    }

    private Molecule readMol0(final Molecule mol)
            throws MRecordParseException, MolFormatException, IOException {
        lastRecord = readRecord();
        if (lastRecord == null) {
            lastMoleculeString = null;
            return null;
        }
        lastMoleculeString = null;
        ++recordNumber;
        return readMol(lastRecord, mol);
    }


    /**
     * Reads all remaining molecules from the
     * {@link MolInputStream}, fuses them into <code>m</code>
     * as separate atom sets and returns it.
     * @param m the Molecule to read into, must not be <code>null</code>.
     * @return the fused molecule, or <code>null</code> if the end of the input
     * has been reached.
     * @throws MRecordParseException
     * @throws MolFormatException
     * @throws IOException
     */
    public Molecule readMultiSet(Molecule m)
          throws MRecordParseException, MolFormatException, IOException {

        // The spare instance is created before m is replaced by readMol, so it has m's original
        // type.
        final Molecule tmp = (Molecule)m.newInstance();
        if ((m = readMol(m)) == null) {
            return null;
        }
        // lastMoleculeString is null after readMol, so the text is pulled from the record lazily.
        if (lastMoleculeString == null) {
            lastMoleculeString = lastRecord.getMolString();
        }
        final StringBuffer sb = new StringBuffer(lastMoleculeString);
        int setSeq = 1;
        // Each further record goes into a fresh instance. It gets atom-set number 1, 2, and so on
        // before being fused into m, while m keeps set 0.
        for (Molecule tmp2 = tmp; (tmp2 = readMol(tmp2)) != null; tmp2 = (Molecule)m.newInstance()) {
            if (lastMoleculeString == null) {
                lastMoleculeString = lastRecord.getMolString();
            }
            // A newline is inserted between records so the joined text keeps each record on its
            // own lines.
            if (!lastMoleculeString.endsWith("\n")) {
                sb.append('\n');
            }
            sb.append(lastMoleculeString);
            tmp2.setAtomSetSeqs(setSeq++);
            m.fuse(tmp2);
            m.setEndPosition(tmp2.getEndPosition());
        }
        lastMoleculeString = sb.toString();
        return m;
    }


    /**
     * Reads all molecules from the {@link MolInputStream}
     * and assembles them to a {@link beldetia.struc.MDocument}.
     *
     * @param doc the initial document.
     * @return the document with all the imported molecules, or <code>null</code>
     * if no molecule could be read.
     * @throws MolFormatException
     * @throws IOException
     */
    public MDocument readMolMovie(MDocument doc)
                    throws MolFormatException, IOException {

        final List<Molecule> molList = new ArrayList<Molecule>();
        if (doc == null) {
            doc = new MDocument(new Molecule());
        }
        Molecule m = (Molecule)doc.getMainMoleculeGraph();
        try {
            // m is added to the list only after a successful read, and a new Molecule is then
            // allocated, so every list entry is a separate object.
            while (readMol(m) != null) {
                molList.add(m);
                m = createMol();
            }
        } catch (final MRecordParseException ex) {
            throw new MolFormatException(ex);
        }

        final int n = molList.size();
        if (n == 0) {
            return null;
        }
        // With exactly one molecule, the original document is returned, holding the molecule that
        // was read into its main graph.
        if (n == 1) {
            return doc;
        }

        final Molecule[] mols = new Molecule[molList.size()];
        molList.toArray(mols);
        return new MDocument(mols);
    }

    /**
     * Reads and returns a record from the input.
     * Property records are skipped.
     * @return the record that has been read, or <code>null</code>
     * if there is no more record to read.
     */
    private MRecord readRecord()
            throws MRecordParseException, MolFormatException, IOException {
        // Only one property record is skipped, so two property records in a row would return the
        // second one.
        MRecord rec = startReadingNext();
        if (rec == null) {
            return null;
        }
        if (recordReader.isPropertyRecord()) {
            rec = startReadingNext();
        }
        return rec;
    }

    /**
     * Reads one molecule and all molecule-type properties
     * of an {@link MRecord}, and returns the Molecule.
     * The content of {@code mol} is overridden.
     *
     * @param rec an already-read record.
     * @param mol a preallocated Molecule (could be null).
     * @return the Molecule in the record.
     * @throws MolFormatException
     * @throws IOException
     */
    private Molecule readMol(final MRecord rec, final Molecule mol)
                throws MolFormatException, IOException {
        try {
            // The cached text is cleared on a parse failure so getMoleculeString recomputes it
            // from lastRecord.
            return readMol(rec, molImportModule, mol, molInputStream.getPath());
        } catch (final MolFormatException e) {
            lastMoleculeString = null;
            throw e;
        }
    }

    private static Molecule readMol(final MRecord rec, final MolImportModule importMod, final Molecule mol, final String path)
            throws MolFormatException, IOException {

        importMod.initMolImport(rec, path);
        Molecule m = mol;
        boolean newmol = false;
        // A molecule counts as new when it is null or empty. Only new molecules are simplified, so
        // content in a passed-in non-empty molecule is not reshaped.
        if (m == null) {
            m = importMod.createMol();
            newmol = true;
        } else if (m.isEmpty()) {
            newmol = true;
        }

        initMol(m, rec);

        MDocument doc;
        if (importMod.isDocumentImporter()) {
            doc = m.getDocument();
            if (doc == null) {
                doc = new MDocument(m);
            } else {
                // A reused document is cleared before import so content from earlier records does
                // not carry over.
                doc.clear();
            }
            doc = importMod.readDocument(doc);
            if (doc == null) {
                throw new MolFormatException("Document cannot be imported");
            }
            if (newmol) {
                doc.simplifyMolecule();
            }
            m = (Molecule)doc.getMainMoleculeGraph();
        } else {
            readStructure(rec, importMod, m);
            if (newmol) {
                m = m.getSimplifiedMolecule();
            }
            doc = m.getDocument();
        }
        // The document and molecule both carry the record's byte range, which getFilePointer later
        // reads back.
        final long startpos = rec.getStartPosition();
        final long endpos = rec.getEndPosition();
        if (doc != null) {
            doc.setStartPosition(startpos);
            doc.setEndPosition(endpos);
        }
        m.setStartPosition(startpos);
        m.setEndPosition(endpos);
        return m;
    }


    /**
     * Reads one document from an {@link MRecord} and returns the
     * {@link MDocument}.
     * @param rec an already-read record.
     * @return the document.
     * @throws MolFormatException
     * @throws IOException
     */
    private MDocument readDoc(final MRecord rec)
            throws MolFormatException, IOException {
        try {
            return readDoc(rec, molImportModule, molInputStream.getPath());
        } catch (final MolFormatException e) {
            lastMoleculeString = null;
            throw e;
        }
    }

    private static MDocument readDoc(final MRecord rec, final MolImportModule importMod, final String path)
            throws MolFormatException, IOException {

        importMod.initMolImport(rec, path);
        Molecule m = importMod.createMol();
        initMol(m, rec);

        MDocument doc = new MDocument(m);
        if (importMod.isDocumentImporter()) {
            doc = importMod.readDocument(doc);
            if (doc == null) {
                throw new MolFormatException("Document cannot be imported");
            }
            doc.simplifyMolecule();
            m = (Molecule)doc.getMainMoleculeGraph();
        } else {
            readStructure(rec, importMod, m);
            doc.simplifyMolecule();
        }
        final long startpos = rec.getStartPosition();
        final long endpos = rec.getEndPosition();
        doc.setStartPosition(startpos);
        doc.setEndPosition(endpos);
        m.setStartPosition(startpos);
        m.setEndPosition(endpos);
        return doc;
    }

    private static void readStructure(final MRecord rec, final MolImportModule importMod, final Molecule mol)
            throws MolFormatException {
        try {
            if (!importMod.readMol(mol)) {
                throw new MolFormatException("Molecule cannot be imported");
            }
        } catch (final MolFormatException ex) {
            // The in-record line number from the module is converted to a file line number before
            // the exception is rethrown.
            handleException(ex, rec, importMod.getLineCount());
            throw ex;
        } catch (final LicenseException lex) {
            throw lex;
        } catch (final Exception e) {
            final MolFormatException ex = new MolFormatException(e);
            handleException(ex, rec, importMod.getLineCount());
            throw ex;
        }
    }

    /**
     * Reads one molecule or document from the {@link MolInputStream}
     * and returns it as a text string without importing the Molecule.
     * <br><b>Note:</b> the current position in the input file will involuntarily
     * jump forward, therefore any calls of {@link #getFilePointer()} and {@link
     * #seek(long, int, int)} should be avoided.
     *
     * @return the molecule or document in the next record as a String.
     * @throws MRecordParseException
     * @throws IOException
     */
    public String readRecordAsText() throws MRecordParseException, IOException {
        if (concurrentProcessor != null) {
            throw new IllegalStateException(
                "readRecordAsText() should be called before readMol() / readDoc().");
        }
        lastMoleculeString = null;
        // The record is read from the reader directly, skipping the header, footer, encoding and
        // property handling done in startReadingNext.
        lastRecord = recordReader.nextRecord();
        if (lastRecord == null) {
            return null;
        }
        lastMoleculeString = lastRecord.getString();
        ++recordNumber;
        return lastMoleculeString;
    }


    /**
     * Returns the global properties if the record reader is a
     * {@link MHeaderReader}, or null otherwise.
     *
     * @return the global properties, or null if there are none.
     */
    public MPropertyContainer getGlobalProperties() {
        if (recordReader instanceof MHeaderReader) {
            return ((MHeaderReader)recordReader).getMarvinProperties();
        }
        return null;
    }


    /**
     * Returns {@code true} if the encapsulated {@link MRecordReader}
     * is seekable and single-threaded reading is set.
     *
     * Note: after this call, {@link #setThreadCount(int)} throws an
     * <code>IllegalStateException</code>.
     *
     * @return {@code true} if input of the encapsulated record reader is seekable,
     * {@code false} otherwise.
     * @see #setThreadCount(int)
     */
    public boolean isSeekable() {
        isSeekableCalled = true;
        // A seekable reader is reported as not seekable when more than one thread is set, because
        // records are then read ahead by the producer.
        return (threadCount == 1 && recordReader.isSeekable());
    }


    /**
     * Returns the format of the input file at reader level.
     * The format may be a multi-level format, the levels
     * separated by <b>:</b> characters.
     * @return the format of the input file at reader level.
     */
    public String getFormat() {
        return getFormat(recordReader);
    }

    /**
     * Returns <code>true</code> if the importer is
     * initialized to import
     * only query structures from the input file.
     * @return <code>true</code> if the importer is
     * initialized to import only query structures from the input
     * file, <code>false</code> if it is set to import only
     * non-query structures.
     */
    public boolean getQueryMode() {
        return queryMode;
    }

    /**
     * Sets the query mode for the importer. If <code>query</code>
     * is <code>true</code> the importer will
     * only import query structures from the input file.
     * If <code>query</code> is <code>false</code>
     * the importer will
     * only import non-query structures.
     * If the specific query mode
     * of an importer is not available,
     * the input format is left unchanged.
     * @param query <code>true</code> if only query structures should be read.
     */
    public void setQueryMode(final boolean query) {
        if (concurrentProcessor != null) {
            throw new IllegalStateException(
                "setQueryMode() should be called before readMol() / readDoc().");
        }
        final String fmt = getFormat();
        final MFileFormat[] formats = MFileFormatUtil.findFormats(fmt, 0L, 0L);
        for (int i = 0; i < formats.length; ++i) {
            final MFileFormat format = formats[i];
            final MFileFormat associated = query ? format.getAssociatedQueryFormat()
                                           : format.getAssociatedNonQueryFormat();
            if (associated != null) {
                final String newfmt = associated.getName();
                // Only the first format that has an associated query or non-query variant is
                // applied. queryMode is set even when no such variant exists.
                molInputStream.setFormat(newfmt);
                break;
            }
        }
        queryMode = query;
    }


    /**
     * Returns the current position (ie. the number
     * of bytes read so far) in the input.
     * @return the current position.
     */
    public long getFilePointer() {
        // Once a record has been read, the position is the end of that record, not the stream
        // position, which may already be further ahead.
        return lastRecord != null ? lastRecord.getEndPosition() : molInputStream.getFilePointer();
    }


    /**
     * Returns the length of the input.
     */
    public long length() throws IOException {
        return molInputStream.length();
    }


    /**
     * Returns the line number in the input where the import
     * of the molecule or document has completed.
     * @return The line number where the import of the molecule
     * or document has completed.
     */
    public int getLineCount() {
        return lastRecord != null ? lastRecord.getEndLineCount() : molInputStream.getLineCount();
    }


    /**
     * Sets the current file position.
     * @param position the file position in bytes
     * @param lineCount the current line number
     * @param recordNo the current record number
     * @throws IOException
     * @throws UnsupportedOperationException if the importer is not seekable
     * or the method is called in concurrent mode.
     * @see #setThreadCount(int)
     */
    public void seek(long position, final int lineCount, final int recordNo) throws IOException {
        if (!isSeekable()) {
            throw new UnsupportedOperationException(
                "MRecordImporter is not seekable.\n" +
                "Possible reasons:\n" +
                "1. The record reader is not seekable.\n" +
                "2. seek() method is not available in concurrent mode.\n" +
                "   Call setThreadCount(1) to set single-threaded mode."
                );
        }
        recordReader.seek(position, lineCount, recordNo);
        recordNumber = recordNo;
    }


    /**
     * Skips over the record that is to be read in the next
     * readMol()/readDoc() call.
     *
     * @return the record that was skipped over,
     * or <code>null</code> if there are no further records.
     */
    public MRecord skipRecord()
            throws MRecordParseException, MolFormatException, IOException {
        if (concurrentProcessor != null) {
            if (returnType == RETURN_MOLECULE) {
                // In concurrent mode, skipping reads and discards a result, so lastRecord and
                // recordNumber are updated by that read. The increment below then counts the
                // record a second time.
                readMol((Molecule)null);
            } else {
                readDoc();
            }
        } else {
            lastRecord = recordReader.skipRecord();
        }
        if (lastRecord != null) {
            ++recordNumber;
        }
        return lastRecord;
    }


    /**
     * Closes the importer.
     *
     * @see MRecordReader#close
     */
    public void close() throws IOException {
        try {
            recordReader.close();
        } finally {
            // Cleanup runs even if closing the reader throws, so worker threads are not left
            // running.
            if (concurrentProcessor != null) {
                try {
                    concurrentProcessor.cleanup();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                concurrentProcessor = null;
            }
        }
    }

    public MolImportModule getMolImportModule() {
        return molImportModule;
    }


    /**
     * Returns the text of the molecule in the most
     * recent record read.
     */
    public String getMoleculeString() {
        if (lastMoleculeString == null) {
            // This assumes a record has been read. Before the first read, lastRecord is null.
            lastMoleculeString = lastRecord.getMolString();
        }
        return lastMoleculeString;
    }


    /**
     * Creates an instance of {@link Molecule} if single-threaded reading is set.
     * Otherwise {@code null} is returned.
     *
     * @see Molecule#Molecule()
     */
    public Molecule createMolIfNeeded() {
        return threadCount == 1 ? createMol() : null;
    }


    /**
     * Creates an instance of {@link Molecule} with the import module.
     * It can be passed to the {@link #readMol(Molecule)} method.
     *
     * @see Molecule#Molecule()
     */
    public Molecule createMol() {
        return molImportModule.createMol();
    }

    public MRecordReader getRecordReader() {
        return recordReader;
    }

    private MRecord startReadingNext()
            throws MRecordParseException, MolFormatException, IOException {
        final MRecord rec = recordReader.nextRecord();
        if (rec == null) {
            return null;
        }
        final String header = recordReader.getHeaderAsString();
        final String footer = recordReader.getFooterAsString();
        String molstr = rec.getString();
        // The header and footer are wrapped around every record's text so each record can be
        // parsed on its own.
        if (header.length() + footer.length() != 0) {
            final StringBuffer sb = new StringBuffer();
            sb.append(header);
            sb.append(molstr);
            sb.append(footer);
            molstr = new String(sb);
        }

        final Encoding encoding = molInputStream.getEncoding();
        String encName = encoding != null ? encoding.name() : null;
        if (encName != null) {
            try {
                // This tests whether the encoding name can be used for encoding. If that throws
                // UnsupportedEncodingException, UTF-8 is used instead.
                molstr.getBytes(encName);
            } catch (final UnsupportedEncodingException ex) {
                encName = "UTF-8";
            }
        }
        rec.setEncoding(encName);

        rec.setFormat(molInputStream.getFormat());
        rec.setMolString(molstr);
        rec.setEndLineCount(molInputStream.getLineCount());
        // This count is later subtracted in getLineNumberInFile to offset the prepended header.
        rec.setHeaderNewLineCount(countNewLines(header));
        rec.setInputFormat(getFormat(recordReader));
        return rec;
    }


    private static void initMol(final Molecule mol, final MRecord rec)
            throws MolFormatException, IOException {
        mol.clearProperties();
        mol.setInputFormat(rec.getInputFormat());

        final MPropertyContainer source = rec.getPropertyContainer();
        if (source != null) {
            final MPropertyContainer target = mol.properties();
            for (int i = 0; i < source.size(); ++i) {
                final String key = source.getKey(i);
                MProp prop = source.get(key);
                // Molecule-valued properties stored as text are parsed into Molecule objects. The
                // format is detected from the text, and the record's encoding is applied to it.
                if (prop instanceof MMoleculeStringProp) {
                    String molstr = ((MMoleculeStringProp)prop).stringValue();
                    // Here the bytes come from the platform default charset, while the stream is
                    // then told to decode them with the record's encoding.
                    final byte[] data = molstr.getBytes();
                    final InputStream inputStream = new ByteArrayInputStream(data);

                    final MolInputStream molStream = new MolInputStream(inputStream);
                    molStream.setEncoding(rec.getEncoding());
                    final MolImportModule mod = createImportMod(molStream);
                    mod.initMolImport(molStream);
                    Molecule m = mod.createMol();

                    m.setInputFormat(molStream.getFormat());
                    mod.readMol(m);
                    m = m.getSimplifiedMolecule();
                    final String regno = ((MMoleculeStringProp)prop).getRegNo();
                    if(regno != null) {
                        m.setProperty("$REGNO", regno);
                    }

                    prop = new MMoleculeProp(m);
                }
                target.set(key, prop);
            }
        }
    }

    private static String getFormat(MRecordReader r) {
        final StringBuffer sb = new StringBuffer();
        // The formats are joined from the outer reader inward, separated by ':'. For example, an
        // outer reader reporting A over an inner reader reporting B gives "A:B".
        for (; r != null; r = r.getEncapsulatedReader()) {
            final String s = r.getRecognizedFormat();
            if (sb.length() != 0) {
                sb.append(':');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Rethrows exceptions of the listed kinds and returns normally for any other checked
     * exception.
     */
    private static void handleException(final Exception e)
            throws MRecordParseException, MolFormatException, IOException {
        if (e instanceof MRecordParseException) {
            throw (MRecordParseException)e;
        } else if (e instanceof MolFormatException) {
            throw (MolFormatException)e;
        } else if (e instanceof IOException) {
            throw (IOException)e;
        } else if (e instanceof RuntimeException) {
            throw (RuntimeException)e;
        }
    }

    private static void handleException(final MolFormatException ex, final MRecord rec, final int lineCount) {
        ex.setLineNumberInRecord(lineCount);
        ex.setLineNumberInFile(getLineNumberInFile(rec, lineCount));
    }

    private static int getLineNumberInFile(final MRecord rec, final int lineCount) {
        int l = lineCount;
        final int[] map = rec.getLineNumberMap();
        if (map != null) {
            // Maps a line index within the record to a file line; past the end of the map it
            // continues one line after the last mapped line. The header line count is subtracted
            // because startReadingNext prepends the header to the molecule string, which shifts
            // every in-record line down by that many lines.
            int adjusted = l < map.length ? map[l] : map[map.length-1] + 1;
            adjusted -= rec.getHeaderNewLineCount();
            return adjusted;
        }
        return l;
    }

    private static int countNewLines(final String s) {
        if (s != null) {
            int n = 0;
            char newline = (char)0;
            for (int i = 0; i < s.length(); ++i) {
                final char c = s.charAt(i);
                // The first newline character seen ('\n' or '\r') is taken as the line terminator
                // and only that character is counted afterwards. For "a\r\nb\r\n" this gives 2,
                // not 4, and for "a\nb\n" it also gives 2.
                if (newline == (char)0 && (c == '\n' || c == '\r')) {
                    newline = c;
                }
                if (c == newline) {
                    ++n;
                }
            }
            return n;
        }
        return 0;
    }
}
