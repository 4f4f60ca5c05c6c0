package beldetia.formats;

import beldetia.formats.recognizer.SingleLineRecognizer;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.formats.WholeRecordReader;
import beldetia.marvin.io.formats.smiles.CxsmilesExport;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers around the format table {@link MFileFormat}: parsing format and option strings
 * ("format:options", "file{format:options}"), finding formats by name or file extension, and
 * creating the export modules and record readers of formats.
 */
public final class MFileFormatUtil {

    private MFileFormatUtil() {
    }

    /**
     * Finds formats.
     * @param fmt a format name (options after ':' are ignored if the whole string is no name),
     *        or null for all formats
     * @param flags the required flag values under mask (see {@link MFileFormat})
     * @param mask the flags tested
     * @return the matching formats in table order
     */
    public static MFileFormat[] findFormats(String fmt, long flags, long mask) {
        List<MFileFormat> l = new ArrayList<MFileFormat>();
        collect(fmt, flags, mask, l);
        // Retries with the text before the first ':' only when the whole string matches nothing.
        // So "mol:V3" stays a name, while "smiles:u" is looked up as "smiles".
        if (l.isEmpty() && fmt != null && fmt.indexOf(':') > 0) {
            collect(fmt.substring(0, fmt.indexOf(':')), flags, mask, l);
        }
        return l.toArray(new MFileFormat[0]);
    }

    private static void collect(String fmt, long flags, long mask, List<MFileFormat> l) {
        for (MFileFormat f : MFileFormat.values()) {
            if (f.matches(fmt, flags, mask)) {
                l.add(f);
            }
        }
    }

    /** Returns the format of the given name (options ignored), or null. */
    public static MFileFormat getFormat(String fmt) {
        if (fmt == null) {
            return null;
        }
        // Mask 0 ignores flags, and the first match in table order is taken, so "mol:V3" gives
        // MOL, not MOL_V3_OUT.
        MFileFormat[] f = findFormats(fmt, 0L, 0L);
        return f.length == 0 ? null : f[0];
    }

    /**
     * Splits a format string into the format and the options. "smiles:u" gives {"smiles", "u"},
     * "mol" and "mol:" give {"mol", ""}, ":u" and a string of options only such as "f1.4,C4"
     * give {null, options}, null gives {null, null}.
     */
    public static String[] splitFormatAndOptions(String s) {
        if (s == null) {
            return new String[] {null, null};
        }
        int i = s.indexOf(':');
        if (i < 0) {
            // A colon-free string that is no format name is all options: "f1.4,C4" gives {null,
            // "f1.4,C4"}.
            return getFormat(s) != null ? new String[] {s, ""} : new String[] {null, s};
        }
        // names containing ':' (e.g. "mol:V3") are kept whole
        for (MFileFormat f : MFileFormat.values()) {
            for (String n : f.getNames()) {
                if (n.indexOf(':') > 0 && s.startsWith(n)
                        && (s.length() == n.length() || s.charAt(n.length()) == ':')) {
                    String o = s.length() == n.length() ? "" : s.substring(n.length() + 1);
                    return new String[] {n, o};
                }
            }
        }
        // i == 0 means no format: ":u" gives {null, "u"}.
        return new String[] {i == 0 ? null : s.substring(0, i), s.substring(i + 1)};
    }

    /**
     * Splits "file{options}" into {"file", "options"}; without braces the options are null.
     */
    public static String[] splitFileAndOptions(String s) {
        if (s != null && s.endsWith("}")) {
            int i = s.lastIndexOf('{');
            // i > 0 leaves "{x}" unsplit. The last '{' is used, so "a.sdf{sdf:u}" gives {"a.sdf",
            // "sdf:u"}.
            if (i > 0) {
                return new String[] {s.substring(0, i), s.substring(i + 1, s.length() - 1)};
            }
        }
        return new String[] {s, null};
    }

    /**
     * Takes the meta options out of fmtopts[1] (MULTISET: merge the molecules into one,
     * MOLMOVIE / NOMOLMOVIE: read the molecules as a movie or not).
     * @return the meta option bits: 1 multi-set, 2 movie, 4 no movie
     */
    public static int preprocessFormatAndOptions(String[] fmtopts) {
        if (fmtopts[1] == null) {
            return 0;
        }
        int meta = 0;
        StringBuilder rest = new StringBuilder();
        // Matching is exact and case-sensitive; empty items are dropped. fmtopts[1] is rewritten
        // only when a meta option was found. "MULTISET,u" gives 1 and leaves "u"; MOLMOVIE and
        // NOMOLMOVIE together give 6.
        for (String o : fmtopts[1].split(",", -1)) {
            if (o.equals("MULTISET")) {
                meta |= 1;
            } else if (o.equals("MOLMOVIE")) {
                meta |= 2;
            } else if (o.equals("NOMOLMOVIE")) {
                meta |= 4;
            } else if (o.length() != 0) {
                if (rest.length() != 0) {
                    rest.append(',');
                }
                rest.append(o);
            }
        }
        if (meta != 0) {
            fmtopts[1] = rest.toString();
        }
        return meta;
    }

    /**
     * Takes the encoding option ("enc=NAME" or "encoding=NAME", or a bare "UTF-8"/"UTF8" style
     * charset option) out of an import or export option string.
     * @return {encoding or null, the remaining options}
     */
    public static String[] getEncodingFromOptions(String opts) {
        if (opts == null) {
            return new String[] {null, null};
        }
        // A leading format is kept: "smiles:enc=UTF-8,u" gives {"UTF-8", "smiles:u"}, and ":enc=x"
        // gives {"x", null}.
        String[] fo = splitFormatAndOptions(opts);
        if (fo[1] == null || fo[1].length() == 0) {
            return new String[] {null, opts};
        }
        String enc = null;
        StringBuilder rest = new StringBuilder();
        for (String o : fo[1].split(",", -1)) {
            String lo = o.toLowerCase();
            // The key is compared lower-cased, so "ENC=" works too, but the value keeps its case;
            // when several are given, the last wins.
            if (lo.startsWith("enc=") || lo.startsWith("encoding=")) {
                enc = o.substring(o.indexOf('=') + 1);
            } else if (o.length() != 0) {
                if (rest.length() != 0) {
                    rest.append(',');
                }
                rest.append(o);
            }
        }
        // Without an encoding option the original string comes back unchanged, empty items
        // included.
        if (enc == null) {
            return new String[] {null, opts};
        }
        String r = fo[0] != null ? fo[0] + ":" + rest : (rest.length() == 0 ? null : ":" + rest);
        return new String[] {enc, r};
    }

    private static String extensionOf(String fname) {
        if (fname == null) {
            return null;
        }
        // Braced options and directories are stripped first, so "dir.v2/a{sdf}" has no extension.
        String n = new File(splitFileAndOptions(fname)[0]).getName();
        // "a.sdf.gz" gives "gz", so the archive format is chosen, not SDF.
        if (n.endsWith(".gz")) {
            return "gz";
        }
        int i = n.lastIndexOf('.');
        // A trailing dot gives null.
        return i < 0 || i == n.length() - 1 ? null : n.substring(i + 1);
    }

    /** The names of the formats that have the extension of the file name. */
    public static List<String> getFormatNamesWithExtension(String fname) {
        List<String> l = new ArrayList<String>();
        String ext = extensionOf(fname);
        if (ext != null) {
            for (MFileFormat f : MFileFormat.values()) {
                // Only importable formats (flag 2) are listed.
                if (f.isFlagSet(2L) && f.hasExtension(ext)) {
                    l.add(f.getName());
                }
            }
        }
        return l;
    }

    /** The extension of the file name with the dot (e.g. ".sdf") if a format has it, or null. */
    public static String getKnownExtension(String fname) {
        String ext = extensionOf(fname);
        if (ext != null) {
            for (MFileFormat f : MFileFormat.values()) {
                // Any format counts here, export-only ones included.
                if (f.hasExtension(ext)) {
                    return "." + ext;
                }
            }
        }
        return null;
    }

    /** The importable format the file name's extension suggests, or null. */
    public static String getMostLikelyMolFormat(String fname) {
        List<String> l = getFormatNamesWithExtension(fname);
        // The first in table order wins: "a.pdf" gives "d2s", since PDF is export-only.
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * The format of a file name whose content cannot be recognized reliably, so that its
     * extension decides (e.g. ".smi", ".xyz"), or null if the content can be recognized.
     */
    public static String getUnguessableFormat(String fname) {
        String ext = extensionOf(fname);
        if (ext != null) {
            for (MFileFormat f : MFileFormat.values()) {
                // The extension decides when the format is flagged unguessable, is a one-line
                // format, or has no recognizer present; for example, "a.smi" gives "smiles".
                if (f.hasExtension(ext) && f.isFlagSet(2L)
                        && (f.isFlagSet(32L) || f.isFlagSet(0x10000L) || !f.isFlagSet(4L))) {
                    return f.getName();
                }
            }
        }
        return null;
    }

    /** The extensions of the importable molecule formats. */
    public static String[] getMolfileFormats() {
        Set<String> s = new LinkedHashSet<String>();
        // LinkedHashSet keeps table order and drops repeated extensions.
        for (MFileFormat f : findFormats(null, 2L, 2L | 128L | 256L)) {
            for (String x : f.getExtensions()) {
                s.add(x);
            }
        }
        return s.toArray(new String[0]);
    }

    /** Whether the string looks like a URL or names an existing or molecule file. */
    public static boolean isURLOrFileName(String s) {
        // A line break means molecule text, not a name.
        if (s == null || s.length() == 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            return false;
        }
        String f = splitFileAndOptions(s)[0];
        // A scheme of at least two characters before ":/" is needed, so a drive path such as
        // "C:/x" is not taken as a URL.
        if (f.matches("[a-zA-Z][a-zA-Z0-9+.-]+:/.*")) {
            return true;
        }
        // A file that does not exist still counts when its extension belongs to a format.
        return new File(f).exists() || getKnownExtension(f) != null;
    }

    /** Recognizes the format of a one-line string (SMILES, SMARTS, InChI, peptide, name...). */
    public static String recognizeOneLineFormat(String s) {
        return SingleLineRecognizer.recognizeSingleLineFormat(s);
    }

    /**
     * Exports the molecule to the simplest SMILES-like format that describes it: SMILES,
     * CXSMILES, SMARTS or CXSMARTS.
     * @return {the string, the format name}
     */
    public static String[] convertToSmilingFormat(Molecule mol) throws MolExportException {
        String fmt;
        // Query molecules go straight to the SMARTS variants.
        if (!mol.isQuery() && CxsmilesExport.canBeDescribedByCxsmiles(mol)) {
            fmt = "cxsmiles";
        } else if (CxsmilesExport.canBeDescribedByCxsmarts(mol)) {
            fmt = "cxsmarts";
        } else {
            throw new MolExportException("The structure cannot be written in SMILES or SMARTS");
        }
        try {
            String s = MolExporter.exportToFormat(mol, fmt);
            // " |" opens the CXSMILES extension. Without it the plain format suffices, and
            // dropping "cx" turns "cxsmiles" into "smiles".
            if (s.indexOf(" |") < 0) {
                fmt = fmt.substring(2);
            }
            return new String[] {s, fmt};
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage(), ex);
        }
    }

    /** Whether the output of the format may be cleaned before export. */
    public static boolean isOutputCleanable(String fmt) {
        MolExportModule m = createExportModule(fmt);
        // With no export module, the output is reported cleanable.
        return m == null || m.isCleanable();
    }

    /** Creates the export module of the format ("format:options"), or returns null. */
    public static MolExportModule createExportModule(String fmtopts) {
        return createExportModule(fmtopts, null);
    }

    /**
     * Creates the export module of the format ("format:options"), or returns null if the format
     * has none.
     * @param enc the output encoding, or null
     */
    public static MolExportModule createExportModule(String fmtopts, String enc) {
        String fmt = splitFormatAndOptions(fmtopts)[0];
        if (fmt == null) {
            return null;
        }
        // Only exportable formats are tried, in table order; the first whose module class loads is
        // used.
        for (MFileFormat f : findFormats(fmt, 1L, 1L)) {
            try {
                MolExportModule m = f.createExportModule();
                if (m != null) {
                    return m;
                }
            } catch (MolFormatException ex) {
                throw new MolExportException(ex.getMessage(), ex);
            }
        }
        return null;
    }

    /**
     * Creates the record reader of the input.
     * @param is the input
     * @param opts the import options
     */
    public static MRecordReader createRecordReader(InputStream is, String opts)
            throws IOException, MolFormatException {
        return createRecordReader(is, opts, null, null);
    }

    /**
     * Creates the record reader of the input.
     * @param is the input; unless a {@link MolInputStream}, its format is the one given at the
     *        head of opts, or recognized
     * @param opts the format and import options ("format:options"), or null
     * @param enc the encoding, or null
     * @param fname the file name (for format guessing), or null
     */
    public static MRecordReader createRecordReader(InputStream is, String opts, String enc, String fname)
            throws IOException, MolFormatException {
        String[] fo = splitFormatAndOptions(opts);
        // An existing MolInputStream is used as it is; the format in opts, enc and fname are then
        // ignored.
        MolInputStream mis = is instanceof MolInputStream ? (MolInputStream) is
                : new MolInputStream(is, fo[0], enc, fname);
        // Only the options go on: the stream now carries the format.
        return createRecordReader(mis, fo[1]);
    }

    /**
     * Creates the record reader of the stream's format.
     * @param mis the input, its format known
     * @param opts the import options
     * @return the reader, or null if the format is unknown or cannot be imported
     */
    public static MRecordReader createRecordReader(MolInputStream mis, String opts)
            throws IOException, MolFormatException {
        String fmt = mis.getFormat();
        if (fmt == null) {
            return null;
        }
        MFileFormat format = null;
        for (MFileFormat f : findFormats(fmt, 2L, 2L)) {
            // Archives qualify without an import module; they are read through their record reader
            // alone.
            if (f.hasImportModule() || f.isFlagSet(128L)) {
                format = f;
                break;
            }
        }
        if (format == null) {
            return null;
        }
        String cls = format.getRecordReaderClass();
        if (cls == null) {
            // A null reader class means the whole input is one record.
            return new WholeRecordReader(mis, opts);
        }
        try {
            // The reader class needs a public (InputStream, String) constructor.
            Constructor<?> c = Class.forName(cls).getConstructor(InputStream.class, String.class);
            return (MRecordReader) c.newInstance(mis, opts);
        } catch (ClassNotFoundException | LinkageError ex) {
            // An absent reader class falls back to one record for the whole input.
            return new WholeRecordReader(mis, opts);
        } catch (InvocationTargetException ex) {
            // Unwrapped so that callers see the reader's own IOException or runtime exception;
            // other causes are wrapped.
            Throwable t = ex.getCause();
            if (t instanceof IOException) {
                throw (IOException) t;
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new MolFormatException(t);
        } catch (ReflectiveOperationException ex) {
            throw new MolFormatException("Cannot create record reader " + cls, ex);
        }
    }
}
