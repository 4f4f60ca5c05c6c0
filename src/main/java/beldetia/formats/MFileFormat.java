package beldetia.formats;

import beldetia.formats.recognizer.Recognizer;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;

/**
 * The table of molecule file formats: for each format its names (the first is the main name,
 * the others the sub-format names its recognizer reports; aliases such as "smi" are accepted
 * too), file extensions, flags,
 * recognition priority, and the classes of its recognizer, import module, export module and
 * record reader (loaded by name, so a format whose module is missing has none).
 * <p>Flags: 1 export, 2 import, 4 recognizable from content, 8 binary output, 16 image output,
 * 32 not guessable from content (the file extension decides), 128 archive, 256 graphics,
 * 2048 several structures per file, 0x10000 one-line format.
 */
public enum MFileFormat {

    /**
     * Table order matters: lookups return matches in this order and callers take the first. For
     * example, "mol:V3" names both MOL and MOL_V3_OUT, so MOL wins.
     */
    MRV(names("mrv"), "Marvin Documents", names("mrv"), F.E | F.I | F.MULTI, 0,
        F.REC + "CMLRecognizer", F.IO + "mrv.MrvImport", F.IO + "cml.MrvExport", F.IO + "mrv.MrvRecordReader"),
    CML(names("cml"), "Chemical Markup Language", names("cml"), F.E | F.I | F.MULTI, 0,
        F.REC + "CMLRecognizer", F.IO + "cml.CmlImport", F.IO + "cml.CmlExport", F.IO + "mrv.MrvRecordReader"),
    MOL(names("mol", "mol:V3", "rgf"), "MDL Molfile", names("mol", "mdl", "rgf"), F.E | F.I, 1,
        F.REC + "MDLRecognizer", F.IO + "mdl.MdlImport", F.IO + "mdl.MdlExport", F.IO + "mdl.MdlRecordReader"),
    MOL_V3_OUT(names("mol:V3"), "MDL Extended (V3000) Molfile", names("mol"), F.E, 0,
        null, null, F.IO + "mdl.MdlExport", null),
    CSMOL_OUT(names("csmol", "csmdl", "csrgf"), "Compressed Molfile", names("csmol", "csrgf"), 0, 0,
        null, null, null, null),
    SDF(names("sdf", "sdf:V3"), "MDL SDfile", names("sdf", "sd"), F.E | F.I | F.MULTI, 0,
        F.REC + "MDLRecognizer", F.IO + "mdl.MdlImport", F.IO + "mdl.MdlExport", F.IO + "mdl.MdlRecordReader"),
    CSSDF_OUT(names("cssdf"), "Compressed SDfile", names("cssdf"), 0, 0, null, null, null, null),
    RXN(names("rxn", "rxn:V3"), "MDL Rxnfile", names("rxn"), F.E | F.I, 0,
        F.REC + "MDLRecognizer", F.IO + "mdl.MdlImport", F.IO + "mdl.MdlExport", F.IO + "mdl.MdlRecordReader"),
    RXN_V3_OUT(names("rxn:V3"), "MDL Extended (V3000) Rxnfile", names("rxn"), F.E, 0,
        null, null, F.IO + "mdl.MdlExport", null),
    CSRXN_OUT(names("csrxn"), "Compressed Rxnfile", names("csrxn"), 0, 0, null, null, null, null),
    RDF(names("rdf"), "MDL RDfile", names("rdf", "rd"), F.E | F.I | F.MULTI, 0,
        F.REC + "RDfileRecognizer", F.IO + "mdl.MdlImport", F.IO + "mdl.MdlExport", F.IO + "mdl.MdlRecordReader"),
    CSRDF(names("csrdf"), "Compressed RDfile", names("csrdf"), 0, 0, null, null, null, null),
    SMILES(names("smiles"), "SMILES", names("smiles", "smi"), F.E | F.I | F.MULTI | F.LINE, 2,
        F.REC + "SMILESRecognizer", F.IO + "smiles.SmilesImport", F.IO + "smiles.SmilesExport",
        F.IO + "LineRecordReader"),
    CXSMILES(names("cxsmiles"), "Extended SMILES", names("cxsmiles", "cxsmi"),
        F.E | F.I | F.MULTI | F.LINE, 0,
        F.REC + "SMILESRecognizer", F.IO + "smiles.CxsmilesImport", F.IO + "smiles.CxsmilesExport",
        F.IO + "LineRecordReader"),
    SMARTS(names("smarts"), "SMARTS", names("smarts", "sma"), F.E | F.I | F.MULTI | F.LINE, 3,
        F.REC + "SMILESRecognizer", F.IO + "smiles.SmilesImport", F.IO + "smiles.SmilesExport",
        F.IO + "LineRecordReader"),
    CXSMARTS(names("cxsmarts"), "Extended SMARTS", names("cxsmarts"), F.E | F.I | F.MULTI | F.LINE, 0,
        F.REC + "SMILESRecognizer", F.IO + "smiles.CxsmilesImport", F.IO + "smiles.CxsmilesExport",
        F.IO + "LineRecordReader"),
    INCHI(names("inchi"), "IUPAC InChI", names("inchi"), F.E | F.I | F.MULTI | F.LINE, 0,
        F.REC + "InchiRecognizer", F.IO + "inchi.InchiImport", F.IO + "inchi.InchiExport",
        F.IO + "inchi.InchiRecordReader"),
    INCHIKEY(names("inchikey"), "IUPAC InChIKey", names("inchikey"), F.E | F.MULTI | F.LINE, 0,
        null, null, F.IO + "inchi.InchiKeyExport", null),
    PDB(names("pdb"), "Protein Data Bank", names("pdb", "ent"), F.E | F.I, 0,
        F.REC + "PDBRecognizer", F.IO + "pdb.PdbImport", F.IO + "pdb.PdbExport", null),
    CDX(names("cdx"), "ChemDraw binary", names("cdx"), F.E | F.I | F.BIN, 0,
        F.REC + "CDXRecognizer", F.IO + "cdx.CDXImport", F.IO + "cdx.CdxExport", F.IO + "cdx.CDXRecordReader"),
    CDXML(names("cdxml"), "ChemDraw XML", names("cdxml"), F.I, 0,
        F.REC + "CDXMLRecognizer", F.IO + "cdxml.CDXMLImport", null, F.IO + "cdxml.CDXMLRecordReader"),
    SKC(names("skc"), "ISIS/Draw sketch", names("skc"), F.E | F.I | F.BIN, 0,
        F.REC + "SKCRecognizer", F.IO + "skc.SkcImportModule", F.IO + "skc.SkcExport", F.IO + "skc.SkcRecordReader"),
    MOL2(names("mol2"), "Tripos Mol2", names("mol2", "ml2"), F.E | F.I | F.MULTI, 0,
        F.REC + "Mol2Recognizer", F.IO + "tripos.Mol2Import", F.IO + "tripos.Mol2Export",
        F.IO + "tripos.Mol2RecordReader"),
    SYBYL(names("sybyl"), "Tripos SYBYL molfile", names("syb"), F.E | F.I, 0,
        F.REC + "SybylRecognizer", F.IO + "tripos.SybylImport", F.IO + "tripos.SybylExport", null),
    FASTA(names("fasta"), "FASTA sequence", names("fasta", "fa", "fas"), F.I | F.MULTI, 0,
        F.REC + "FastaRecognizer", F.IO + "fasta.FastaImport", null, F.IO + "fasta.FastaRecordReader"),
    PEPTIDE(names("peptide", "peptide:1", "peptide:3"), "Peptide sequence", names("peptide"),
        F.E | F.I | F.LINE, 4,
        F.REC + "PeptideRecognizer", F.IO + "peptide.PeptideImport", F.IO + "peptide.PeptideExport",
        F.IO + "LineRecordReader"),
    ACCORD(names("accord"), "Accord", names("accord"), F.I | F.UNGUESSABLE, 0,
        null, F.IO + "accord.AccordImportModule", null, null),
    CUBE(names("cube"), "Gaussian Cube", names("cube", "cub"), F.E | F.I, 0,
        F.REC + "CubeRecognizer", F.IO + "xyz.XYZImport", F.IO + "gaussian.CubeExport",
        F.IO + "gaussian.CubeRecordReader"),
    GJF(names("gjf"), "Gaussian input", names("gjf", "com"), F.E, 0,
        null, null, F.IO + "gaussian.GjfExport", null),
    XYZ(names("xyz"), "XYZ", names("xyz"), F.E | F.I | F.MULTI, 0,
        F.REC + "XYZRecognizer", F.IO + "xyz.XYZImport", F.IO + "xyz.XYZExport", F.IO + "xyz.XYZRecordReader"),
    D2S(names("d2s"), "Document to Structure", names("pdf", "ps"), F.I | F.MULTI, 7,
        "beldetia.marvin.io.formats.d2s.D2SRecognizer", F.IO + "d2s.D2SImportModule", null,
        F.IO + "d2s.D2SRecordReader"),
    NAME(names("name"), "IUPAC Name", names("name"), F.E | F.I | F.MULTI | F.LINE, 6,
        F.REC + "NameRecognizer", F.IO + "name.NameImport", F.IO + "name.nameexport.NameExport",
        F.IO + "LineRecordReader"),
    PNG(names("png"), "PNG image", names("png"), F.E | F.I | F.BIN | F.GRAPHICS, 0,
        null, F.IMG + "importer.ImageImportModule", F.IMG + "exporter.PngExport",
        F.IMG + "recordreader.ImageRecordReader"),
    JPEG(names("jpeg"), "JPEG image", names("jpg", "jpeg"), F.E | F.I | F.BIN | F.GRAPHICS, 0,
        null, F.IMG + "importer.ImageImportModule", F.IMG + "exporter.JpegExport",
        F.IMG + "recordreader.ImageRecordReader"),
    MSBMP(names("msbmp"), "Windows bitmap", names("bmp"), F.E | F.BIN | F.GRAPHICS, 0,
        null, null, F.IMG + "exporter.MsbmpExport", null),
    TIFF(names("tiff"), "TIFF image", names("tif", "tiff"), F.E | F.BIN | F.GRAPHICS, 0,
        null, null, F.IMG + "exporter.TiffExport", null),
    PDF(names("pdf"), "Portable Document Format", names("pdf"), F.E | F.BIN | F.GRAPHICS, 0,
        null, null, F.IO + "vectgraphics.PdfExport", null),
    /** The structure drawn into a java.awt.Image object (MolExporter.exportToObject, Molecule.toObject). */
    IMAGE(names("image"), "Image object", names(), F.E | F.IMAGE | F.GRAPHICS, 0,
        null, null, F.IMG + "exporter.ImageExport", null),
    /** An SVG image: the structure embedded in it is read, else the image goes to structure recognition. */
    SVG(names("svg"), "SVG image", names("svg"), F.E | F.I | F.GRAPHICS, 0,
        null, F.IMG + "importer.SvgImport", F.IMG + "exporter.SvgExport", F.IMG + "recordreader.ImageRecordReader"),
    PPM(names("ppm"), "Portable pixmap", names("ppm"), F.E | F.BIN | F.GRAPHICS, 0,
        null, null, F.IMG + "exporter.PpmExport", null),
    OSRAIMAGE(names("osraimage"), "Image (optical structure recognition)", names("gif"), F.I, 0,
        null, F.IMG + "importer.ImageImportModule", null, F.IMG + "recordreader.ImageRecordReader"),
    GZIP(names("gzip"), "GZIP compressed file", names("gz"), F.E | F.I | F.BIN | F.ARCHIVE, 0,
        null, null, F.IO + "GzipExport", F.IO + "GzipRecordReader"),
    /**
     * Base64 text, one encoded file a line (see Base64Export). Read when named ("file{base64}"):
     * the Base64Recognizer would keep any alphanumeric line, and so take text no format takes.
     */
    BASE64(names("base64"), "Base64 encoding", names("b64"), F.E | F.I | F.MULTI | F.LINE, 0,
        null, F.IO + "Base64Import", F.IO + "Base64Export", F.IO + "LineRecordReader");

    /** The flag bits and class name prefixes of the table. */
    private static final class F {
        static final long E = 1;
        static final long I = 2;
        /**
         * Never written in the table: the constructor sets it when the recognizer class is
         * present.
         */
        static final long R = 4;
        static final long BIN = 8;
        static final long IMAGE = 16;
        static final long UNGUESSABLE = 32;
        static final long ARCHIVE = 128;
        static final long GRAPHICS = 256;
        static final long MULTI = 2048;
        static final long LINE = 0x10000;
        static final String REC = "beldetia.formats.recognizer.";
        static final String IO = "beldetia.marvin.io.formats.";
        static final String IMG = "beldetia.marvin.io.image.";

    }

    private final String[] names;
    private final String description;
    private final String[] extensions;
    private final long flags;
    private final int priority;
    private final String recognizerClass;
    private final String importClass;
    private final String exportClass;
    private final String readerClass;

    MFileFormat(String[] names, String description, String[] extensions, long flags, int priority,
                String recognizerClass, String importClass, String exportClass, String readerClass) {
        this.names = names;
        this.description = description;
        this.extensions = extensions;
        // Flag 4 depends on the class path. A format whose recognizer class is absent counts as
        // not recognizable from content.
        this.flags = flags | (classExists(recognizerClass) ? F.R : 0);
        this.priority = priority;
        this.recognizerClass = recognizerClass;
        this.importClass = importClass;
        this.exportClass = exportClass;
        this.readerClass = readerClass;
    }

    /**
     * Used only to make the table readable and returns the array it gets; names() gives an empty
     * array, as for IMAGE's extensions.
     */
    private static String[] names(String... s) {
        return s;
    }

    /** The main name of the format. */
    public String getName() {
        // Every entry in the table has at least one name, so index 0 exists.
        return names[0];
    }

    /** All names (aliases and recognized sub-formats) of the format. */
    public String[] getNames() {
        // Cloned so that callers cannot change the arrays shared by all users of the constant.
        return names.clone();
    }

    public String getDescription() {
        return description;
    }

    /** The file extensions, without the dot. */
    public String[] getExtensions() {
        return extensions.clone();
    }

    /** Whether any of the given flag bits is set. */
    public boolean isFlagSet(long f) {
        return (flags & f) != 0;
    }

    /**
     * Tests the format.
     * @param name a name of the format (case-insensitive), or null for any
     * @param f the flag values required under mask
     * @param mask the flags tested
     */
    public boolean matches(String name, long f, long mask) {
        // f must lie within mask, or nothing matches. Mask 0 accepts any flags, and (2, 2|128|256)
        // keeps importable formats that are neither archives nor graphics.
        return (name == null || hasName(name)) && (flags & mask) == f;
    }

    /**
     * The name must not be null: aliasOf calls toLowerCase on it. Only matches passes null, and it
     * tests for null first.
     */
    boolean hasName(String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        // Each alias maps to one format, so "mdl" matches MOL only.
        return this == aliasOf(name);
    }

    /** The format of an alias name (e.g. "smi" for SMILES), or null. */
    private static MFileFormat aliasOf(String name) {
        switch (name.toLowerCase()) {
            case "mdl":
                return MOL;
            case "sd":
                return SDF;
            case "rd":
                return RDF;
            case "smi":
                return SMILES;
            case "cxsmi":
                return CXSMILES;
            case "sma":
                return SMARTS;
            case "ent":
                return PDB;
            case "ml2":
                return MOL2;
            case "gaussian":
                return GJF;
            case "jpg":
                return JPEG;
            case "bmp":
                return MSBMP;
            case "tif":
                return TIFF;
            case "gz":
                return GZIP;
            default:
                return null;
        }
    }

    boolean hasExtension(String ext) {
        for (String x : extensions) {
            if (x.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The recognition level of the format (0 first); of the peptide sub-formats, "peptide" (either
     * letter code) comes before "peptide:1" and "peptide:3", so a tie between them is broken.
     */
    public int getPriority(String subformat) {
        // With PEPTIDE at 4, "peptide" gives 4 and "peptide:1" or "peptide:3" gives 5. A ':' at
        // index 0 does not count.
        return this == PEPTIDE && subformat != null && subformat.indexOf(':') > 0 ? priority + 1 : priority;
    }

    /** The recognition level of the format owning the given name, or the last level if none. */
    public static int getSubFormatPriority(String name) {
        // Takes the lowest level among recognizable formats having the name. "smiles" gives 2 and
        // "peptide:3" gives 5 if their recognizers are present; names of no recognizable format
        // give 3.
        int p = Integer.MAX_VALUE;
        for (MFileFormat f : values()) {
            if (f.isFlagSet(4L) && f.hasName(name)) {
                p = Math.min(p, f.getPriority(name));
            }
        }
        return p == Integer.MAX_VALUE ? 3 : p;
    }

    /** The query variant of the format (SMARTS for SMILES), or null. */
    public MFileFormat getAssociatedQueryFormat() {
        return this == SMILES ? SMARTS : this == CXSMILES ? CXSMARTS : null;
    }

    /** The non-query variant of the format (SMILES for SMARTS), or null. */
    public MFileFormat getAssociatedNonQueryFormat() {
        return this == SMARTS ? SMILES : this == CXSMARTS ? CXSMILES : null;
    }

    /** Creates the content recognizer of the format. */
    public Recognizer createRecognizer() throws MolFormatException {
        return createRecognizer(getName());
    }

    /**
     * Creates the recognizer of the given sub-format of this format: through the recognizer's
     * (String) constructor if it has one, else its no-argument constructor.
     */
    public Recognizer createRecognizer(String subformat) throws MolFormatException {
        // Checked first so that an absent class gives a message naming the format.
        if (!classExists(recognizerClass)) {
            throw new MolFormatException("The " + getName() + " format has no recognizer in the build");
        }
        try {
            Class<?> c = Class.forName(recognizerClass);
            try {
                // The String constructor lets one recognizer class shared by several formats (e.g.
                // SMILES, CXSMILES, SMARTS, CXSMARTS) know which sub-format to look for.
                return (Recognizer) c.getConstructor(String.class).newInstance(subformat);
            } catch (NoSuchMethodException ex) {
                return (Recognizer) c.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            throw new MolFormatException("Cannot create " + recognizerClass, ex);
        }
    }

    /** Creates the import module, or returns null if the format has none. */
    public MolImportModule createImportModule() throws MolFormatException {
        // Also returns null when the class is not on the class path, not only when the table names
        // none.
        return (MolImportModule) instantiate(importClass);
    }

    /** Creates the export module, or returns null if the format has none. */
    MolExportModule createExportModule() throws MolFormatException {
        return (MolExportModule) instantiate(exportClass);
    }

    /** Whether the import module class of the format is available. */
    boolean hasImportModule() {
        // Tests presence only; creating the module may still fail.
        return classExists(importClass);
    }

    /** Whether the class is in the build (not loaded or initialized). */
    private static boolean classExists(String cls) {
        if (cls == null) {
            return false;
        }
        try {
            // Loads without initializing, so probing runs no static initializers.
            Class.forName(cls, false, MFileFormat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ex) {
            return false;
        }
    }

    /** The record reader class name, or null for a reader of the whole input as one record. */
    String getRecordReaderClass() {
        return readerClass;
    }

    private static Object instantiate(String cls) throws MolFormatException {
        if (cls == null) {
            return null;
        }
        Class<?> c;
        try {
            // An absent class is treated like no module (null). A class that is present but cannot
            // be constructed throws instead.
            c = Class.forName(cls);
        } catch (ClassNotFoundException | LinkageError ex) {
            return null;
        }
        try {
            // Requires an accessible no-argument constructor; otherwise the reflective failure is
            // wrapped in MolFormatException.
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new MolFormatException("Cannot create " + cls, ex);
        }
    }
}
