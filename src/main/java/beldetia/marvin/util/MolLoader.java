package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.logger.MarvinLogger;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Molecule loader thread.
 *
 * Loads molecules from a stream, a file, a URL or a string of molfile
 * contents and notifies a handler when done.
 */
public class MolLoader implements Runnable {

    public static final long MOL_ID = -1;
    public static final long ADD_ID = -2;
    //------ Data ----------------------------------------------------------------------

    private Thread myThread = null;
    private InputStream inputStream = null;
    private File molfileFile = null;
    private URL molfileURL = null;
    private String molfileContents = null;
    private String molfilePath = null;
    private String molfileFormat = null;
    private Molecule[] loadedMolecules = null;
    /** What to do once I'm done loading */
    private Handler theHandler;
    /** Where to report errors */
    private final ErrorDisplay errorDisplay;
    /** Unique identifier. Useful for the handler. */
    private final long myIdentifier;
    private String importOptions;
    private volatile boolean iamDead = false;

    //------ Construction --------------------------------------------------------------
    /**
     * @param in	stream to use
     * @param fmtopts string of format and import options
     *          (null or empty means: automatic format)
     * @param anId	An identifier for this loading request.
     * @param aHandler	A Handler that will be notified when we're done, and
     * 			receive the molecule we just loaded
     * @param anErrorDisplay where to report errors
     */

    public MolLoader(InputStream in, String fmtopts, long anId, Handler aHandler, ErrorDisplay anErrorDisplay) {
        this.myIdentifier = anId;
        this.theHandler = aHandler;
        this.errorDisplay = anErrorDisplay;
        // Only the format part is kept here. The full string is stored as options and parsed again
        // in loadMol.
        String[] r = MFileFormatUtil.splitFormatAndOptions(fmtopts);
        this.molfileFormat = r[0];
        this.importOptions = fmtopts;
        this.inputStream = in;
    }

    public MolLoader(URL baseURL, String urlOrFileOrContents,
            long anId, Handler aHandler, ErrorDisplay anErrorDisplay, String fmtopts)
            throws MalformedURLException {
        this.myIdentifier = anId;
        this.theHandler = aHandler;
        this.errorDisplay = anErrorDisplay;
        init(baseURL, urlOrFileOrContents, fmtopts);
    }

    /**
     * Starts the loader thread if it has not been started yet.
     */
    public synchronized void startThread() {
        if (myThread == null) {
            Thread t = new Thread(this, "MRV-MolLoader(" + myIdentifier + ")");
            myThread = t;
            t.start();
        }
    }

    /**
     * Returns true if a thread is in existence and executing the run method.
     */
    public boolean isAlive() {
        Thread t = myThread;
        return t != null && t.isAlive();
    }

    /**
     * Fills instance data.
     *
     * @param s file name, URL or molfile contents. Can be null or empty, in
     *		which case an empty molecule is loaded at once.
     */
    private void init(URL baseURL, String s, String fmtopts) throws MalformedURLException {
        String urlString = s;
        this.importOptions = fmtopts;
        // An empty source loads an empty molecule at once. The handler is notified from the
        // constructor, and the dead flag makes run() return straight away.
        if (urlString == null || urlString.equals("")) {
            iamDead = true;
            loadedMolecules = new Molecule[1];
            loadedMolecules[0] = new RgMolecule();
            theHandler.molLoaderFinished(this);
            return;
        }
        // Without a base URL, a string naming an existing file wins over the URL and contents
        // readings.
        if (baseURL == null) {
            try {
                File f = new File(urlString);
                if (f.exists()) {
                    molfileFile = f;
                    molfilePath = urlString;
                    return;
                }
            } catch (Exception ex) {
                MarvinLogger.getMarvinLogger().
                        fine("Exception happenned when file was made, falling back for URL creation");
            }
        }
        if (MFileFormatUtil.isURLOrFileName(urlString)) {
            molfileURL = (baseURL == null) ? new URL(urlString) : new URL(baseURL, urlString);
            molfilePath = urlString;
            return;
        }
        // the string holds the molfile contents
        final boolean nocr = urlString.indexOf('\r') == -1 && urlString.indexOf('\n') == -1;
        // backslashes near "M  END" mark escaped contents: they are removed,
        // or turned into line breaks if there are no real ones
        int mend = urlString.indexOf("M  END");
        // mend > 2 keeps charAt(mend - 3) inside the string.
        if (mend > 2) {
            if (urlString.charAt(mend - 1) == '\\' || urlString.charAt(mend - 2) == '\\' || urlString.charAt(mend - 3) == '\\') {
                StringBuilder sbuf = new StringBuilder();
                for (int i = 0; i < urlString.length(); i++) {
                    final char c = urlString.charAt(i);
                    if (c != '\\') {
                        sbuf.append(c);
                    } else if (nocr) {
                        sbuf.append('\n');
                    }
                }
                urlString = sbuf.toString();
            }
        }
        molfileContents = urlString;
    }

    /**
     * Returns true if the molfile contents were given as a string.
     */
    public boolean contentsSpecified() {
        return molfileContents != null;
    }

    /**
     * Loads the molecules and notifies the handler.
     */
    public void run() {
        // run() keeps a local copy of the handler and clears the field, so a later die() does not
        // affect this run.
        final Handler handler = theHandler;
        theHandler = null;
        if (iamDead) {
            return;
        }
        // check cache
        if (this.molfilePath != null) {
            // A cache hit skips reading entirely. The handler must return null for paths it does
            // not hold.
            loadedMolecules = handler.getFromMolCache(molfilePath);
            if (loadedMolecules != null) {
                // great we can skip this load
                handler.molLoaderFinished(this);
                return;
            }
        }

        try {
            if (inputStream == null) {
                if (molfileFile != null) { // a) a real file
                    inputStream = new FileInputStream(molfileFile);
                } else if (molfileURL != null) { // b) remote file
                    try {
                        URLConnection urlConnection = this.molfileURL.openConnection();
                        urlConnection.setUseCaches(false);
                        this.inputStream = urlConnection.getInputStream();
                    } catch (SecurityException sex) {
                        this.errorDisplay.firewallError(sex, null);
                    }
                } else if (molfileContents != null) { // c) in memory contents
                    inputStream = new ByteArrayInputStream(molfileContents.getBytes("UTF-8"));
                } else {
                    throw new IOException("argument is not recognized as a URL or a string of molfile contents");
                }
            }

            // die() may run concurrently. The volatile flag is checked between steps instead of
            // interrupting the thread.
            if (iamDead) {
                return;
            }

            if (inputStream != null) {
                loadMol();
            }
        } catch (Throwable e) {
            if (iamDead) {
                return;
            }
            // Class-linkage errors are reported as they are, without the request identifier.
            if (e instanceof IncompatibleClassChangeError) {
                errorDisplay.error(e);
                return;
            }
            // displays the object identifier, the file or URL
            StringBuilder sbuf = new StringBuilder();
            if (e instanceof FileNotFoundException) {
                sbuf.append("Molfile not found.\n");
            } else {
                sbuf.append("Molfile cannot be loaded because an error occured:\n");
                sbuf.append(e.toString());
                sbuf.append('\n');
            }
            sbuf.append("\n#");
            // The identifier is shown in hex, e.g. 255 becomes "#ff".
            sbuf.append(Long.toHexString(this.myIdentifier));
            if (molfileURL != null) {
                sbuf.append(" = ");
                sbuf.append(molfileURL.toString());
            }
            errorDisplay.error(sbuf.toString(), e);
        } finally {
            // Closes the stream in every case, including a stream supplied by the caller.
            if (this.inputStream != null) {
                InputStream in = inputStream;
                this.inputStream = null;
                try {
                    in.close();
                } catch (Exception ex) {
                    // signal but no appearing issue for the user
                    MarvinLogger.getMarvinLogger().fine("Close could not happen in " + this.getClass().getSimpleName() + " when closing InputStream");
                }
            }
        }
        // The handler is notified after errors too, so getMols() may return null at that point.
        if (iamDead) {
            return;
        }
        handler.molLoaderFinished(this);
    }

    /**
     * Stops the loader. This object will not be used ever again.
     */
    public void die() {
        // Only sets flags and drops references. A running load stops at its next dead-flag check.
        this.iamDead = true;
        molfileFile = null;
        molfileURL = null;
        molfileContents = null;
        molfilePath = null;
        this.importOptions = null;
        theHandler = null;
        myThread = null;
        // It is up to the guys who have the molecules to figure out when to
        // destroy them.
    }

    /**
     * Stops the loader and discards the loaded molecules.
     */
    public void clear() {
        die();
        loadedMolecules = null;
    }

    /**
     * Returns the identifier of this loading request.
     */
    public long getId() {
        return myIdentifier;
    }

    /**
     * Returns the loaded molecules or null.
     */
    public Molecule[] getMols() {
        return this.loadedMolecules;
    }

    /**
     * @return the file or null
     */
    public File getFile() {
        return this.molfileFile;
    }

    /**
     * @return the path or null
     */
    public String getPath() {
        return this.molfilePath;
    }

    /**
     * Expects loaded molecules to exist. Returns true only for multiple records read as xyz.
     */
    public boolean isAnimated() {
        Molecule[] m = loadedMolecules;
        if (m.length > 1 && m[0] != null) {
            String f = m[0].getInputFormat();
            if (f != null) {
                return f.equals("xyz"); // accept multi records only for xyz
            }
        }
        return false;

    }

    /**
     * Loads the molecule.
     */
    private void loadMol() throws Exception {
        String[] encopts = MFileFormatUtil.getEncodingFromOptions(this.importOptions);
        String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(encopts[1]);
        // Bit 1 of the result means all records are fused into one molecule; otherwise each record
        // becomes a separate molecule.
        int result = MFileFormatUtil.preprocessFormatAndOptions(fmtopts);
        if (fmtopts[0] == null) { // format is automatic
            if (this.molfileFormat != null) {
                fmtopts[0] = this.molfileFormat;
            } else if (this.molfilePath != null) { // try to file/url name
                fmtopts[0] = MFileFormatUtil.getUnguessableFormat(this.molfilePath);
            }
        }
        MolInputStream mis = new MolInputStream(inputStream, fmtopts[0], encopts[0], this.molfilePath);
        MRecordImporter mi = new MRecordImporter(mis, fmtopts[1]);
        Vector<Molecule> v = (result & 1) != 0 ? null : new Vector<Molecule>();
        // use RgMolecule for all molecules
        RgMolecule m0 = new RgMolecule();
        // return if the loader was stopped
        if (this.iamDead) {
            return;
        }
        int setSeq = 0;
        for (MDocument doc = null; (doc = mi.readDoc()) != null;) {
            Molecule m = (Molecule) doc.getMainMoleculeGraph();
            if (v != null) {
                v.addElement(m);
                m = new RgMolecule();
                doc = new MDocument(m);
            } else { // fuse into main molecule
                // Atoms are tagged with their record index (0, 1, 2, ...) before fusing, so each
                // record remains distinguishable.
                m.setAtomSetSeqs(setSeq);
                m0.fuse(m);
                m0.setEndPosition(m.getEndPosition());
            }
            // Yields between records so other threads get time during long loads.
            Thread.yield();
            if (this.iamDead) {
                return;
            }
            setSeq++;
        }
        if (v != null) {
            this.loadedMolecules = new Molecule[v.size()];
            v.copyInto(loadedMolecules);
        } else {
            //finalize RgMolecule
            new MDocument(m0);
            this.loadedMolecules = new Molecule[1];
            loadedMolecules[0] = m0;
        }
    }

    //------ Subclass ------------------------------------------------------------------
    /**
     * Interface used by MolLoaders to communicate with what uses them.
     */
    public interface Handler {

        /**
         * We have finished loading a molecule.
         */
        boolean molLoaderFinished(MolLoader ml);

        /**
         * Returns a Molecule[] associated to path 
         * @param path the path or url
         * @return a Molecule[] associated to this path or null
         */
        Molecule[] getFromMolCache(String path);
    }
}
