package beldetia.formats;

import beldetia.common.util.MProgressMonitor;
import beldetia.license.LicenseException;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.io.SeekableInputStream;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * <p>Imports molecules and documents from files, URLs, input streams,
 * strings and byte arrays.</p>
 * <p>The format and its options are given in the options string, e.g.:</p>
 * <pre>   MolImporter molImporter = new MolImporter(file, "CXSMILES");</pre>
 * <p>The encoding can be passed as a separate argument or given in the options string.
 * If the format is not given, it is guessed from the file name or from the content.</p>
 *
 * @see beldetia.formats.MolExporter
 */

public class MolImporter extends MDocSource implements MoleculeImporterIface {

    /**
     *  Current record importer (MRecordImporter) instance assigned in
     *  normal reading mode. It is <code>null</code> when serialized
     *  molecules are read from an <code>ObjectInputStream</code>.
     */
    private MRecordImporter recordImporter = null;

    /**
     *  This flag indicates, that the import module is already initialized
     *  at the record importer side.
     */
    private boolean molImportModuleInitialized = false;

    /**
     *  File pointer offset after initializing the record importer, ie. after
     *  reading header and global data.
     */
    private long molInputStreamOffset0;

    /**
     *  Line number offset after initializing the record importer, ie. after
     *  reading header and global data.
     */
    private int molInputStreamLineCount0;

    /**
     *  This flag indicates, that the file pointers and line counts are already
     *  initialized.
     */
    private boolean seekSupportInitialized = false;

    /**
     *  This is <code>null</code> normally and it is not <code>null</code>
     *  when the molecular format is <code>beldetia.struc.Molecule</code>.
     */
    private ObjectInputStream objectInputStream = null;

    private File moleculeFile = null;

    private String inputFormat = null;

    private String importOptions = null;

    /**
     *  Meta option flags preprocessed from the format options (multi set, movie).
     */
    private int importMetaOptions = 0;

    private boolean queryMode = false;

    /**
     *  Whether molecule string grabbing is enabled.
     */
    @Deprecated
    private boolean grabbingEnabled = false;

    private String encoding = null;

    /**
     *  Maximal number of records passed so far.
     */
    private int recordCountMax;

    /**
     *  Maximal number of records returned by read() or readDoc().
     */
    private int recordCountReadMax;

    /**
     *  Next record index (0-based).
     */
    private int nextRecordIndex;

    /**
     *  The file position where the max record count is achieved. If this
     *  is non-zero, ie. the record count of the file may be guessed, we may
     *  be able to estimate the real record count.
     */
    private long filePositionMax;

    /**
     *  True if the stream end is reached, ie. the max record count is the
     *  final record count.
     */
    private boolean endReached;

    /**
     *  Contains the file positions after the end of records. Element 0
     *  is the position after the header, so the position
     *  of the 2nd record is determined by element 1, etc.
     */
    private long[] positions = null;

    /**
     *  Contains the line numbers after the end of records. Element 0
     *  is the line number after the header, so the line number
     *  of the 2nd record is determined by element 1, etc.
     */
    private int[] lineCounts = null;

    /**
     *  Options for keeping the original line ending.
     */
    private boolean keepOriginalLineEnding = false;

    /**
     *  The file name of the importer if it has been given during construction.
     */
    private String fileName = null;

    /**
     *  Open a molecule importer from an <code>InputStream</code>.
     *  @param is the <code>InputStream</code> which provides molecular information.
     *      <code>is</code> can be <code>beldetia.marvin.io.MolInputStream</code>
     *      which means that it's not needed to pass a format string because
     *      <code>is</code> knows its format and encoding.
     */
    public MolImporter(InputStream is)
            throws IOException, MolFormatException {
        init(is, null, null, null);
    }

    /**
     *  Open a molecule importer from an <code>InputStream</code>.
     *  @param is the <code>InputStream</code> which provides molecular information.
     *  @param opt the formatting options.
     *      The first part of <code>opt</code> is a format name or alias. If <code>opt</code>
     *      starts with ':' then the format is not specified, it must be guessed later
     *      from the <code>InputStream</code>.
     *      If <code>is</code> is a
     *      <code>beldetia.marvin.io.MolInputStream</code> then <code>opt</code> can be
     *      <code>null</code>.
     */
    public MolImporter(InputStream is, String opt)
            throws IOException, MolFormatException {
        init(is, opt, null, null);
    }

    /**
     * Open a molecule importer from an <code>InputStream</code> with encoding.
     * @param is the <code>InputStream</code> which provides molecular information.
     * @param opt the formatting options:
     * @param enc the encoding. Can be null. If null then the importer
     *        will try to infer the encoding from the options or fall back to the default encoding.
     *        Note that the encoding given here has precedence over the one in the options.
     */
    public MolImporter(InputStream is, String opt, String enc)
            throws IOException, MolFormatException {
        init(is, opt, null, enc);
    }

    /**
     * For internal use only
     * @hidden
     */
    public MolImporter(InputStream is, String opt, String enc, String fileName)
            throws IOException, MolFormatException {
        init(is, opt, fileName, enc);
    }

    /**
     *  Open a molecule importer from a file.
     *  @param f the input data stream
     *  @param opt the formatting options.
     *      The first part of <code>opt</code> is a format name or alias. If <code>opt</code>
     *      starts with ':' then the format is not specified, it must be guessed
     *      from the file extension.
     */
    public MolImporter(File f, String opt)
            throws IOException {
        moleculeFile = f;
        init(new SeekableInputStream(f), opt, f.getPath(), null);
    }

    /**
     *  Open a molecule importer from a file. The file format is
     *  guessed from its extension.
     *  @param f the input data stream
     */
    public MolImporter(File f)
            throws IOException {
        this(f, (String) null);
    }

    /**
     *  Open a molecule importer on a file or URL. The input is read from
     *  <code>fname</code> is <code>fname</code> does not look
     *  like a URL (i.e. http://something), otherwise the input is read from that URL.
     *  <p>The file format is guessed from the file extension or the URL tail.
     *  If the format can not be guessed from the string, then the importer
     *  tries to guess the format of the file contents.</p>
     *
     *  @param  fname  the file name
     *
     *  @throws FileNotFoundException if any of the following conditions occur:
     *                            <code>fname</code> denotes a regular file
     *                            which cannot be found, or an other error
     *                            occured when accessing
     *                            the file (eg. access denied).
     *  @throws MalformedURLException if <code>fname</code> specifies an URL
     *                            and the URL provokes <code>MalformedURLException</code>
     *                            according to the JDK specification.
     *  @throws IOException if a file or URL can not be opened.
     */
    public MolImporter(String fname)
            throws IOException, MolFormatException {
        this(fname, null, null);
    }

    /**
     * For internal use only.
     *
     * @param fname  the file name
     * @param component The parent component for monitoring. If the input is not a
     *     <code>SeekableInputStream</code> then a javax.swing.ProgressMonitorInputStream is
     *     used for reading, if available. If <code>msg</code> is null then no progress monitoring is used.
     * @param msg The message for the progress dialog.
     *     If it contains %p then it will be substituted with fname (file name).
     *     If it is null then no progress monitoring is used.
     *
     *  @hidden
     */
    public MolImporter(String fname, Object component, String msg)
            throws IOException, MolFormatException {
        importOptions = null;
        init(fname, component, msg, null);
    }

    MolImporter(Reader reader)
            throws IOException {
        this(reader, null);
    }

    /**
     * For internal use only.
     * An overloaded constructor that enables the user to use Reader-s as input instead of InputStream-s
     * This is done by converting the passed reader to a ReaderInputStream, from this enabling the user
     * to import from an external Reader object
     *
     * @param reader The extern java.io.Reader object to read the molecule data from
     * @param options Further options to use for importing
     *
     */
    MolImporter(Reader reader, String options)
            throws IOException {
        this(new ReaderInputStream(reader, Charset.forName("UTF-8")), options, "UTF-8");
    }

    public String getFileName() {
        return fileName;
    }

    /**
     *  Gets the <code>File</code> of this importer. If it is
     *  <code>null</code> the data is not read from a file.
     */
    public File getFile() {
        return moleculeFile;
    }

    /**
     *  Gets the options passed to the importer.
     *
     *  @return    options string passed to the importer.
     */
    public String getOptions() {
        return importOptions;
    }

    /**
     *  Gets the MolImportModule implementation instance of the record importer,
     *  or <code>null</code> if there is no record importer.
     */
    public MolImportModule getMolImportModule() {
        if (recordImporter == null) {
            return null;
        }
        return recordImporter.getMolImportModule();
    }

    /**
     *  Gets grabbing state.
     *
     *  @return <code>true</code> if molecule string grabbing was enabled.
     */
    @Deprecated
    public boolean isGrabbingEnabled() {
        return grabbingEnabled;
    }

    /**
     *  Enables/disables molecule string grabbing.
     *
     *  @param  v  <code>true</code> if you want molecule string grabbing.
     */
    @Deprecated
    public void setGrabbingEnabled(boolean v) {
        grabbingEnabled = v;
    }

    /**
     *  Gets the last grabbed molecule data.
     */
    public String getGrabbedMoleculeString() {
        return recordImporter.getMoleculeString();
    }

    /**
     *  Gets multi set property.
     */
    public boolean isMultiSet() {
        return (importMetaOptions & 1) != 0;
    }

    /**
     *  Gets movie property.
     */
    public boolean isMolMovie() {
        final int f = importMetaOptions & 6;
        return f == 2 ||
                (f != 4 && inputFormat.equals("xyz"));
    }


    /**
     *  Creates the <code>InputStream</code> to be read. Note that this can
     *  be different from the <code>InputStream</code> passed to the
     *  constructor.
     *
     *  @param  fname  the file name
     *  @param  component The parent component for monitoring. If <code>is</code> is not a
     *     <code>SeekableInputStream</code> then a javax.swing.ProgressMonitorInputStream is
     *     created for it, if that class is available.
     *  @param  msg     The message for the progress dialog.
     *     If it contains %p then it will be substituted with fname (file name).
     *  @param  is      The <code>InputStream</code> we read from by default.
     */
    private InputStream createProgressMonitorInputStream(String fname, Object component,
                                                         String msg, InputStream is) {
        int i = msg.indexOf("%p");
        if (i >= 0) {
            msg = msg.substring(0, i).concat(fname).concat(msg.substring(i + 2));
        }
        if (is instanceof SeekableInputStream) {
            // random access
        } else {
            try {
                Class<?> cl = Class.forName("javax.swing.ProgressMonitorInputStream");
                Class<?> componentClass = Class.forName("java.awt.Component");
                Constructor<?> cons = cl.getConstructor(componentClass, Object.class, InputStream.class);
                is = (InputStream) cons.newInstance(component, msg, is);
            } catch (Exception ex) {
                // unavailable in the class library, use default.
            }
        }
        return is;
    }

    /**
     *  Open a molecule importer on a file or URL. The input is read from
     *  <code>fname</code> is <code>fname</code> does not look
     *  like a URL (i.e. http://something), otherwise the input is read from that URL.
     *
     *  @param  fname  the file name
     *  @param  component The parent component for progress monitoring.
     *  @param  msg     The message for the progress dialog.
     *     If it contains %p then it will be substituted with fname (file name).
     *     If it is null then no progress monitoring is used.
     *
     *  @throws FileNotFoundException if any of the following conditions occur:
     *                            <code>fname</code> denotes a regular file
     *                            which cannot be found, or an other error
     *                            occured when accessing
     *                            the file (eg. access denied).
     *  @throws MalformedURLException if <code>fname</code> specifies an URL
     *                            and the URL provokes <code>MalformedURLException</code>
     *                            according to the JDK specification.
     *  @throws IOException if a file or URL can not be opened.
     */
    private void init(String fname, Object component, String msg, String enc)
            throws IOException, MolFormatException {
        String[] s = MFileFormatUtil.splitFileAndOptions(fname);
        InputStream is;

        if (s[0].startsWith("http:/") ||
                s[0].startsWith("ftp:/") ||
                s[0].startsWith("https:/")) {
            URLConnection conn = (new URL(s[0])).openConnection();

            is = conn.getInputStream();
            is = new MonitorableInputStream(is, conn.getContentLength());
        } else {
            File f = new File(s[0]);
            is = new SeekableInputStream(f);
            moleculeFile = f;
        }

        fileName = s[0];

        if (msg != null) {
            is = createProgressMonitorInputStream(s[0], component, msg, is);
        }

        if (s[1] == null) {
            s[1] = getOptions();
        }
        init(is, s[1], s[0], enc);
    }

    /**
     *  Open a molecule importer from an <code>InputStream</code>.
     *
     *  @param is the <code>InputStream</code> which provides molecular information.
     *      An <code>MFileFormat</code> can be associated with <code>is</code>. In the
     *      case when <code>is</code> is a <code>beldetia.marvin.io.MolInputStream</code>
     *      the format and the encoding is obtained from <code>is</code>. If format is
     *      the serialization format (<code>beldetia.struc.Molecule</code>) then
     *      we create a new ObjectInputStream for <code>is</code>.
     *  @param opts the formatting options
     *      The first part of <code>opts</code> is a format name or alias. If <code>opts</code>
     *      starts with ':' then the format is not specified, it must be guessed
     *      from the file extension or from the content..
     *  @param fname is used for format guessing.
     *  @param enc The encoding of the input stream.
     *
     *  @throws IOException if an I/O error occurs during reading the stream.
     *  @throws MolFormatException if the format of the stream cannot be determined.
     */
    private void init(InputStream is, String opts, String fname, String enc)
            throws IOException, MolFormatException {
        molInputStreamOffset0 = 0;
        molInputStreamLineCount0 = 0;
        recordCountMax = 0;
        recordCountReadMax = 0;
        nextRecordIndex = 0;
        filePositionMax = 0;
        endReached = false;
        this.encoding = enc;

        opts = parseEncodingOption(opts);
        opts = parseLineEndingOption(opts);
        if (":".equals(opts)) {
            opts = null;
        }
        importOptions = opts;

        MolInputStream mis;
        String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);
        importMetaOptions = MFileFormatUtil.preprocessFormatAndOptions(fmtopts);

        String fmt = fmtopts[0];
        if (fmt == null) {
            fmt = MFileFormatUtil.getUnguessableFormat(fname);
        }
        if (is instanceof MolInputStream) {
            mis = (MolInputStream) is;
            // Only specifying encoding is also allowed
            if ((fmt != null && !formatsMatch(fmt, mis.getFormat()))) {
                is.close();
                throw new MolFormatException("The given format is not the same as the format of the stream.\n" +
                        "Stream format: " + mis.getFormat() + "\nGiven format: " + fmt);
            }
        } else {
            mis = new MolInputStream(is, fmt, this.encoding, fname);
        }
        mis.setKeepOriginalLineEnding(this.keepOriginalLineEnding);
        fileName = fname;

        fmt = mis.getFormat();
        if (!fmt.equals("beldetia.struc.Molecule")) {
            // Remove all but format.
            int i = fmt.indexOf(':');
            if (i >= 0) {
                fmt = fmt.substring(0, i);
            }

            try {
                recordImporter = new MRecordImporter(mis, fmtopts[1]);
            } catch (IllegalCharsetNameException ex) {
                is.close();
                throw ex;
            } catch (UnsupportedCharsetException ex) {
                is.close();
                throw ex;
            } catch (MolFormatException ex) {
                is.close();
                throw ex;
            } catch (LicenseException ex) {
                is.close();
                throw ex;
            } catch (Exception ex) {
                is.close();
                throw new MolFormatException(
                        "Internal error: cannot create new instance for the " +
                                fmt + " importer module", ex);
            }

            MFileFormat[] formats = MFileFormatUtil.findFormats(fmt, 0L, 0L);
            for (int j = 0; j < formats.length; j++) {
                MFileFormat f = formats[j];
                if (f.getAssociatedQueryFormat() != null) {
                    queryMode = false;
                    break;
                } else if (f.getAssociatedNonQueryFormat() != null) {
                    queryMode = true;
                    break;
                }
            }
            recordImporter.setQueryMode(queryMode);
            inputFormat = recordImporter.getFormat();
        } else {
            objectInputStream = new ObjectInputStream(mis);
            // Only the suite's own classes and the JDK value and collection classes that a
            // serialized molecule holds are read; any other class is refused before it is built.
            objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "beldetia.**;com.beldetia.**;java.lang.*;java.util.*;java.awt.Color;!*"));
            mis = null;
            recordImporter = null;
        }
    }

    /**
     * Checks if two format strings represent the same format.
     * @param format1 The first format
     * @param format2 The second format
     * @return True if they match, false otherwise
     */
    private boolean formatsMatch(String format1, String format2) {
        MFileFormat[] mff1 = MFileFormatUtil.findFormats(format1, 2L, 2L);
        MFileFormat[] mff2 = MFileFormatUtil.findFormats(format2, 2L, 2L);
        for (MFileFormat mf1 : mff1) {
            for (MFileFormat mf2 : mff2) {
                if (mf1.equals(mf2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If there is an encoding option, it is parsed and the encoding member variable is set, unless it was already set,
     * in which case it is discarded. If there are no options then the encoding was not specified.
     * @param opts
     * @return The procesed opts without the encoding option
     */
    private String parseEncodingOption(String opts) {
        if (opts == null) {
            return null;
        }
        String[] e = MFileFormatUtil.getEncodingFromOptions(opts);
        if (encoding == null) {
            encoding = e[0];
        }
        opts = e[1];
        return opts;
    }

    private String parseLineEndingOption(String opts) {
        if (opts == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        final int i = opts.indexOf("noLF");
        if (i >= 0) {
            sb.append(opts.substring(0, i));
            sb.append(opts.substring(i + 4));
            this.keepOriginalLineEnding = true;
            return sb.toString();
        } else {
            this.keepOriginalLineEnding = false;
            return opts;
        }
    }

    private void initMolImportIfNeeded() {
        if (!molImportModuleInitialized) {
            molImportModuleInitialized = true;
            molInputStreamOffset0 = recordImporter.getFilePointer();
            molInputStreamLineCount0 = recordImporter.getLineCount();
        }
    }

    private void initSeekSupportIfNeeded() {
        if (seekSupportInitialized) {
            return;
        }
        initMolImportIfNeeded();
        if (recordImporter != null && recordImporter.isSeekable()) {
            positions = new long[1];
            positions[0] = molInputStreamOffset0;
            lineCounts = new int[1];
            lineCounts[0] = molInputStreamLineCount0;
        } else {
            positions = null;
            lineCounts = null;
        }
        seekSupportInitialized = true;
    }

    /**
     * Set the number of threads, that will be used for producing and consuming records in the MRecordImporter.
     * For more information on the parameter and on the default values, see the setThreadcount methods in
     * MRecordImporter and the classes extending it.
     *
     * @param threadCount
     * @throws IllegalStateException - if the importing happens from an object stream instead of a normal stream
     */
    public void setThreadCount(int threadCount) throws IllegalStateException {
        if (recordImporter == null) {
            throw new IllegalStateException("Concurrent processing is not available for import with object input stream.");
        }
        recordImporter.setThreadCount(threadCount);
    }

    /**
     * Checks if the importer works in query mode.
     * @return true is the importer works in query mode, false otherwise.
     */
    public boolean getQueryMode() {
        return queryMode;
    }

    /**
     * Sets the importer to query mode if q is true.
     * @param q
     */
    public void setQueryMode(boolean q) {
        this.queryMode = q;
        if (recordImporter != null) {
            recordImporter.setQueryMode(q);
            this.inputFormat = recordImporter.getFormat();
        }
    }

    @Override
    public Molecule read() throws IOException {
        Molecule mol = null;
        if (objectInputStream != null) {
            mol = readMolFromObjectInputStream();
            if (mol != null) {
                incNextRecordIndex(true);
            }
        } else {
            mol = read(this);
        }
        return mol;
    }

    /**
     * Creates a molecule buffer for reading, if the record importer needs one.
     */
    public Molecule createMol() {
        initMolImportIfNeeded();
        return recordImporter.createMolIfNeeded();
    }

    /**
     *  Reads a molecule from a molecule importer.
     *
     *  @param mi   source <code>MolImporter</code> instance.
     *
     *  @return the molecule data read or <code>null</code> if end of stream is reached.
     *
     *  @throws IOException if I/O error occurs while reading.
     */
    private static Molecule read(MolImporter mi) throws IOException {
        Molecule mol = mi.createMol();

        if ((mol = mi.readMol(mol)) != null) {
            Molecule m = mol.getSimplifiedMolecule();

            m.setStartPosition(mol.getStartPosition());
            m.setEndPosition(mol.getEndPosition());

            return m;
        }
        return null;
    }

    /**
     * Reads and returns the next document record.
     * @return An MDocument or null is the stream is exhausted.
     * @throws IOException
     */
    @Override
    public MDocument nextDoc() throws IOException {
        return readDoc(null, null);
    }

    /**
     *  Reads a molecular document from the <code>MolImporter</code>.
     *
     *  @param doc the <code>MDocument</code> to use as template to put
     *              records data, etc.
     *  @param buf the destination Molecule of the main dataset. For simple
     *             usage (no multiple datasets, fragment, query, transformation)
     *             <code>null</code> can be passed.
     *
     *  @return the next document or <code>null</code> at the end of the input.
     *  @throws IOException if I/O error occurs during reading.
     */
    @Deprecated
    public MDocument readDoc(MDocument doc, Molecule buf)
            throws MolFormatException, IOException {
        if (objectInputStream != null) {
            try {
                Object o = objectInputStream.readObject();
                if (o != null) {
                    incNextRecordIndex(true);
                    if (o instanceof MDocument) {
                        return (MDocument) o;
                    }
                    if (o instanceof MoleculeGraph) {
                        return new MDocument((MoleculeGraph) o);
                    }
                }
                endReached = true;
                throw new IOException("Serialized object " + o +
                        " is not a molecule");
            } catch (EOFException ex) {
                endReached = true;
                return null;
            } catch (ClassNotFoundException ex) {
                endReached = true;
                throw new IOException("Serialized object is of unknown class");
            }
        }
        initMolImportIfNeeded();
        if (doc == null && buf != null) {
            doc = new MDocument(buf);
        }

        if (isMultiSet()) {
            Molecule mol = (doc != null ? (Molecule) doc.getMainMoleculeGraph() : null);
            Molecule m = null;

            try {
                m = recordImporter.readMultiSet(mol);
            } catch (MRecordParseException ex) {
                throw new MolFormatException(ex);
            }
            if (m != null) {
                if (doc == null) {
                    doc = new MDocument(m);
                }
            } else {
                doc = null;
            }
        } else if (isMolMovie()) {
            doc = recordImporter.readMolMovie(doc);
        } else {
            try {
                doc = recordImporter.readDoc();
            } catch (MRecordParseException ex) {
                throw new MolFormatException(ex);
            }
        }
        if (doc != null) {
            incNextRecordIndex(true);
        } else {
            endReached = true;
        }
        return doc;
    }

    /**
     *  Reads a molecule from the <code>MolImporter</code>.
     *
     *  @param mol the destination Molecule of the main dataset. For simple
     *             usage (no multiple datasets, fragment, query, transformation)
     *             <code>null</code> can be passed.
     *
     *  @return  the molecule read or <code>null</code> at the end of the input.
     *  @throws IOException if I/O error occurs during reading.
     */
    @Deprecated
    public Molecule readMol(Molecule mol)
            throws MolFormatException, IOException {
        if (objectInputStream != null) {
            Molecule m = readMolFromObjectInputStream();
            if (m != null) {
                incNextRecordIndex(true);
            }
            return m;
        }
        initMolImportIfNeeded();
        try {
            if (isMultiSet()) {
                mol = recordImporter.readMultiSet(mol);
            } else {
                mol = recordImporter.readMol(mol);
            }
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex);
        }
        if (mol != null) {
            incNextRecordIndex(true);
        } else {
            endReached = true;
        }
        return mol;
    }

    /**
     *  Reads a molecule from the <code>MolImporter</code>.
     *
     *  @param mol the destination Molecule of the main dataset. For simple
     *             usage (no multiple datasets, fragment, query, transformation)
     *             <code>null</code> can be passed.
     *
     *  @return  <code>true</code> if the next molecule was successfully read
     *           or <code>false</code> when the end of the file has been reached.
     *
     *  @throws IOException if I/O error occurs during reading.
     *  @throws MolFormatException if the molecule can not be imported.
     *
     *  @deprecated
     */
    @Deprecated
    public boolean read(Molecule mol)
            throws IOException {
        if (objectInputStream != null) {
            Molecule m = readMolFromObjectInputStream();
            if (m != null) {
                incNextRecordIndex(true);
                m.clonecopy(mol);
                return true;
            }
            return false;
        }
        initMolImportIfNeeded();
        try {
            if (!isMultiSet()) {
                Molecule m = recordImporter.readMol(mol);
                if (m == null) {
                    endReached = true; // no more records.
                    return false;
                }
            } else {
                mol = recordImporter.readMultiSet(mol);
            }
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex);
        }
        if (mol != null) {
            incNextRecordIndex(true);
            return true;
        }
        endReached = true;
        return false;
    }

    /**
     * It is for <code>objectInputStream != null</code> only.
     * @hidden
     */
    private Molecule readMolFromObjectInputStream()
            throws IOException {
        try {
            Object o = objectInputStream.readObject();
            if (o != null) {
                if (o instanceof MDocument) {
                    return (Molecule)
                            ((MDocument) o).getMainMoleculeGraph();
                }
                if (o instanceof Molecule) {
                    return (Molecule) o;
                }
            }
            throw new IOException("Serialized object " + o +
                    " is not a molecule");
        } catch (EOFException ex) {
            return null;
        } catch (ClassNotFoundException ex) {
            throw new IOException("Serialized object is of unknown class");
        }
    }

    /**
     *  Skips the molecule record without parsing.
     *
     *  @return <code>true</code> if skipping was successful.
     *  @throws IOException if some I/O error occured.
     *  @throws MolFormatException if we did not succeeded in skipping.
     */
    @Override
    public boolean skipRecord()
            throws MolFormatException, IOException {
        if (objectInputStream != null) {
            try {
                objectInputStream.readObject();
                incNextRecordIndex(false);
                return true;
            } catch (ClassNotFoundException ex) {
                endReached = true;
                throw new IOException("Cannot skip serialized molecule", ex);
            }
        }
        initMolImportIfNeeded();

        MRecord r;
        try {
            r = recordImporter.skipRecord();
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex);
        }
        if (r != null) {
            incNextRecordIndex(false);
            return true;
        }
        endReached = true;
        return false;
    }

    /**
     *  Reads the next record as unparsed text. Serialized objects are
     *  exported in MRV format.
     *
     *  @return the record data or <code>null</code> at EOF.
     *  @throws IOException if I/O error occurs during reading.
     */
    public String readRecordAsText()
            throws MRecordParseException, MolExportException, IOException {
        if (objectInputStream != null) {
            try {
                Object o = objectInputStream.readObject();
                incNextRecordIndex(false);
                if (o instanceof Molecule) {
                    return MolExporter.exportToFormat((Molecule) o, "mrv");
                }
                if (o instanceof MDocument) {
                    return MolExporter.exportToFormat((MDocument) o, "mrv");
                }
                return o.toString();
            } catch (ClassNotFoundException ex) {
                return null;
            }
        }
        initMolImportIfNeeded();
        return recordImporter.readRecordAsText();
    }

    /**
     *  True, if the importer supports seeking back to already visited records.
     */
    @Override
    public boolean isRewindable() {
        initSeekSupportIfNeeded();
        return positions != null;
    }

    /**
     *  Seeks to the record with index <code>k</code>. Seeking back does
     *  nothing if the importer is not rewindable.
     *
     *  @exception EOFException If the record is beyond the end of the file.
     *  @exception IOException If I/O error occured.
     */
    @Override
    public void seekRecord(int k, MProgressMonitor pmon)
            throws EOFException, IOException {
        if (k == nextRecordIndex) {
            return;
        } else if (k > nextRecordIndex) {
            int k2 = seekForward(k, pmon, 0, null);
            if (k2 != k) {
                throw new EOFException("Cannot seek beyond end of file.");
            }
        } else {
            if (objectInputStream != null) // serialized, seek back
            {
                throw new IOException("Cannot seek back in object input stream.");
            }
            if (!isRewindable()) {
                return;
            }
            initSeekSupportIfNeeded();
            recordImporter.seek(positions[k], lineCounts[k], k);
            nextRecordIndex = k;
            if (k <= recordCountMax && endReached) {
                endReached = false;
            }
        }
    }

    @Override
    protected void seekVisitedRecord(int k) throws IOException {
        recordImporter.seek(positions[k], lineCounts[k], k);
        nextRecordIndex = k;
        if (k <= recordCountMax && endReached) {
            endReached = false;
        }
    }

    @Override
    public boolean isEndReached() {
        return endReached;
    }

    @Override
    public int estimateNumRecords() {
        final int rcount = getRecordCountMax();
        if (isEndReached()) {
            return rcount;
        }
        long len = 0;
        final long off = filePositionMax;
        int n = -1;
        try {
            len = recordImporter.length();
        } catch (IOException ex) {
            // Length unknown: guess twice the number of records read so far.
            n = 2 * recordCountReadMax;
            return n;
        }
        if (len == 0 || off == 0 || rcount == 0) {
            return -1;
        }
        n = (int) Math.round(((double) len) / off * rcount);
        if (n == rcount) {
            n++;
        }
        return Math.max(n, rcount);
    }

    /**
     * Returns the current position (i.e. the next byte to read) from the start of the stream.
     *
     * @return The file pointer, counted from the start of the stream in bytes.
     * @throws IOException if an I/O error occurred.
     * @hidden
     */
    public long tell() throws IOException {
        return recordImporter.getFilePointer();
    }

    public int getLineCount() {
        initSeekSupportIfNeeded();
        return (lineCounts != null) ? lineCounts[recordCountMax] : recordImporter.getLineCount();
    }

    @Override
    public int getRecordCount() {
        return nextRecordIndex;
    }

    @Override
    public int getRecordCountMax() {
        return recordCountMax;
    }

    private void incNextRecordIndex(boolean read) {
        int k = ++nextRecordIndex;

        if (objectInputStream == null) {
            initSeekSupportIfNeeded();
            long off = recordImporter.getFilePointer();
            if (positions != null) {
                if (k >= positions.length) {
                    int n = (3 * (k + 1) + 1) / 2;
                    long[] newpos = new long[n];
                    int[] newlc = new int[n];
                    System.arraycopy(positions, 0, newpos, 0, k);
                    System.arraycopy(lineCounts, 0, newlc, 0, k);
                    positions = newpos;
                    lineCounts = newlc;
                }
                int lc = recordImporter.getLineCount();
                if (k >= recordCountMax) {
                    recordCountMax = k;
                    filePositionMax = off;
                }
                positions[k] = off;
                lineCounts[k] = lc;
            } else {
                recordCountMax = k;
                filePositionMax = off;
            }
        } else {
            if (k > recordCountMax) {
                recordCountMax = k;
            }
        }

        if (read && k > recordCountReadMax) {
            recordCountReadMax = k;
        }
    }

    /**
     *  Close the current input stream.
     *
     *  @throws IOException if a stream (or object stream) can not be closed normally.
     */
    @Override
    public void close()
            throws IOException {
        super.close();
        if (objectInputStream != null) {
            objectInputStream.close();
        } else if (recordImporter != null) {
            recordImporter.close();
        }
    }

    public String getFormat() {
        if (objectInputStream != null) {
            return "beldetia.struc.Molecule";
        }
        if (recordImporter != null) {
            return recordImporter.getFormat();
        }
        return null;
    }

    /**
     *  Convenience method for creating a new Molecule object from bytes.
     *  It tries to guess the format itself, not even the charset is known.
     *  @param b the input bytes
     *  @return the molecule read
     *  @throws MolFormatException if no molecule can be read
     */
    public static Molecule importMol(byte[] b) throws MolFormatException {
        return importMol(b, null, null);
    }

    /**
     * @hidden
     */
    public static Molecule importMol(byte[] b, String opts, String enc) throws MolFormatException {
        if (b == null) {
            throw new MolFormatException("Can't read molecule from null");
        }
        MolImporter mi = null;

        try {
            InputStream is = new ByteArrayInputStream(b);
            mi = new MolImporter(is, opts, enc);
            if (mi.recordImporter != null) {
                mi.recordImporter.setThreadCount(1);
            }
            try {
                Molecule m = mi.read();
                if (m == null) {
                    throw new MolFormatException("Can't read molecule from input.");
                }
                return m;
            } finally {
                mi.close();
            }
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            int l = mi != null && mi.recordImporter != null ? mi.getLineCount() : 0;
            throw toMolFormatException(ex, l);
        }
    }

    /**
     * Convenience method for creating a molecule from byte array.
     * @param b byte array to read
     * @param mol target molecule
     * @return true is read was successful
     * @throws MolFormatException
     *
     */
    public static boolean importMol(byte[] b, Molecule mol) throws MolFormatException {
        return importMol(b, null, null, mol);
    }

    /**
     * @hidden
     */
    public static boolean importMol(byte[] b, String opts, String enc, Molecule mol) throws MolFormatException {
        if (b == null) {
            return false;
        }
        MolImporter mi = null;

        InputStream is = null;
        try {
            is = new ByteArrayInputStream(b);
            mi = new MolImporter(is, opts, enc);
            if (mi.recordImporter != null) {
                mi.recordImporter.setThreadCount(1);
            }
            try {
                return mi.read(mol);
            } finally {
                mi.close();
            }
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            int l = (mi == null || mi.recordImporter == null ? 0 : mi.recordImporter.getLineCount());
            throw toMolFormatException(ex, l);
        }
    }

    /**
     * Convenience method for creating a new MDocument object from bytes.
     * It tries to guess the format itself, not even the charset is known.
     * @param b the input bytes
     * @return the MDocument or null if no document found
     */
    public static MDocument importDoc(byte[] b) throws MolFormatException {
        return importDoc(b, null, null);
    }

    /**
     * @hidden
     */
    public static MDocument importDoc(byte[] b, String opts, String enc) throws MolFormatException {
        if (b == null) {
            return null;
        }
        MolImporter mi = null;

        try {
            InputStream is = new ByteArrayInputStream(b);
            mi = new MolImporter(is, opts, enc);
            if (mi.recordImporter != null) {
                mi.recordImporter.setThreadCount(1);
            }
            try {
                return mi.readDoc(null, null);
            } finally {
                mi.close();
            }
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            int l = (mi == null || mi.recordImporter == null ? 0 : mi.recordImporter.getLineCount());
            throw toMolFormatException(ex, l);
        }
    }

    private static MolFormatException toMolFormatException(Exception ex, int l) {
        StringBuffer msg = new StringBuffer();

        if (l > 0) {
            msg.append("Line " + l);
            msg.append(": ");
        }
        msg.append(ex.getMessage());

        return new MolFormatException(msg.toString(), ex);
    }

    /**
     *  Convenience method for creating a new Molecule object from string.
     *  The format is guessed.
     *
     *  @param  s  the input data stream is the content of a string object.
     */
    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s, (String) null);
    }

    /**
     *  Convenience method for creating a new Molecule object from string.
     *  The string is read as UTF-8 encoded data.
     *
     *  @param  s  the input data stream is the content of a string object.
     *  @param  opts Options can be null.
     */
    public static Molecule importMol(String s, String opts)
            throws MolFormatException {
        if (s == null) {
            throw new MolFormatException("Can't read molecule from null");
        }
        String universalEncoding = "UTF-8";
        try {
            return importMol(s.getBytes(universalEncoding), opts, universalEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("This should not happen, UTF-8 is a standard encoding", e);
        }
    }

    /**
     * Import the given string, using the given options
     */
    public static Molecule importMol(String s, ImportOptions options) throws MolFormatException {
        return importMol(s, options.toString());
    }

    /**
     * The string is converted with {@link String#getBytes()}, that is, it will use
     * the platform default encoding.
     * @param s String to read a molecule from
     * @param opts Options, null meaning no options
     * @param enc Optional encoding
     * @return Molecule
     * @throws MolFormatException
     * @deprecated
     */
    @Deprecated
    public static Molecule importMol(String s, String opts, String enc)
            throws MolFormatException {
        return (s == null ? null : importMol(s.getBytes(), opts, enc));
    }

    /**
     *  Convenience method for retrieving a Molecule from String input. This is  the
     *  String equivalent of importMol(byte[] b).
     *
     *  @param  s  the input data stream is the content of a string object.
     *  @param  mol  molecule to write the read results into.
     */
    public static boolean importMol(String s, Molecule mol)
            throws MolFormatException {
        return s != null && importMol(s.getBytes(), null, null, mol);
    }

    /**
     *  Convenience method for retrieving a Molecule from String input. This is  the
     *  String equivalent of importMol(byte[] b).
     *
     *  @param  s  the input data stream is the content of a string object.
     *  @param  mol  molecule to write the read results into.
     *  @deprecated
     */
    @Deprecated
    public static boolean importMol(String s, String opts, String enc, Molecule mol)
            throws MolFormatException {
        return s != null && importMol(s.getBytes(), opts, enc, mol);
    }

    /**
     *  Gets the global properties read from the file.
     *
     *  @return  a <code>MPropertyContainer</code> containing the global properties.
     *
     *  @see beldetia.struc.MPropertyContainer
     */
    public MPropertyContainer getGlobalProperties() {
        return (recordImporter != null) ? recordImporter.getGlobalProperties() : null;
    }

    /**
     *  Convenience method for creating a new MDocument object from String input.
     *
     *  @param  sval  the MRV String to parse.
     *
     *  @return  an MDocument which contains all molecules in <code>sval</code>.
     *
     *  @throws IOException if parse error occurs when reading <code>sval</code>.
     *  @see beldetia.struc.MDocument
     */
    public static MDocument parseMRV(String sval)
            throws IOException {
        MDocument d = new MDocument(new Molecule());

        parseMRV0(d, sval);
        return d;
    }

    /**
     *
     * @param d
     * @param sval
     * @throws IOException
     * @hidden
     */
    static void parseMRV0(MDocument d, String sval)
            throws IOException {
        byte[] data = sval.getBytes();
        MolInputStream mis;

        try {
            mis = new MolInputStream(new ByteArrayInputStream(data));
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new MolFormatException(ex);
        }
        String format = mis.getFormat();

        if (format == null || !format.equals("mrv")) {
            mis.close();
            throw new IOException("argument is not in MRV format");
        }
        MolImportModule mi =
                MFileFormatUtil.getFormat("mrv").createImportModule();

        mi.initMolImport(mis);
        MDocument doc = d;

        try {
            doc = mi.readDocument(d);
        } catch (IOException ex) {
            throw ex;
        }
        if (doc != d) {
            throw new IOException("Cannot parse document");
        }
    }

}
