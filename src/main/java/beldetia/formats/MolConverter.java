/*
 * Converts molecules read from one or more inputs into a single output format, either through the
 * library API (a Builder plus a loop on convert()) or as the molconvert command-line tool
 * (createMolConverter and main). The Builder gathers inputs and output settings. The public
 * constructors turn it into a MolExporter in init, usually after interpretOptions has copied it
 * and opened the output file. Each convert() call reads one record from the current input, opening
 * the next input when one runs out, and convert0 applies range skipping, field conditions,
 * fragment and hydrogen removal, cleaning and fragment fusion before write either exports the
 * molecule or collects it for the union. Callers loop on convert() until it returns false and then
 * call close(); the static exit flag decides whether fatal command-line errors end the JVM or
 * throw.
 */
package beldetia.formats;

import beldetia.common.util.IntRange;
import beldetia.core.spi.Clean3DIface;
import beldetia.formats.recognizer.NucleicAcidRecognizer;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolFragLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.util.ErrorProcessor;
import beldetia.util.StringUtil;

import com.beldetia.version.VersionInfo;
import com.google.common.collect.Iterators;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * General molecule file format converter.
 */
public class MolConverter {

    /**
     * Static flag read by exit(): when false, exit() throws a RuntimeException instead of calling
     * System.exit, and sets the flag back to true first. Because it is static, it is shared by
     * every caller in the JVM.
     */
    private static boolean isExitAllowed = true;

    /**
     * System-dependent new line character.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * One exception instance created at class load and thrown by every deprecated Options member
     * and every deprecated constructor, so its stack trace records class initialisation rather
     * than the call that threw it.
     */
    private static RuntimeException OptionsNotSupported
            = new UnsupportedOperationException("Use MolConverter.Builder instead "
                    + "of Molconverter.Options! Options is not supported anymore.");

    /**
     * Container for passing settings to a MolConverter instance.
     */
    public static class Builder {

        /**
         * Parallel to inOptions: every addInput appends to both lists, so entry i of inOptions is
         * the format and options string for entry i here. Elements are InputStream, File or
         * String; convert() throws an IOException for any other type.
         */
        private List<Object> inFiles;
        private List<String> inOptions;
        /**
         * outputStream and outputFilename exclude each other: each setOutput overload sets one and
         * clears the other. init chooses the file-based exporter whenever outputFilename is
         * non-null.
         */
        private OutputStream outputStream;
        private String outputFilename;
        /**
         * Output format name with its export options, e.g. "smiles:a"; passed unchanged to the
         * MolExporter.
         */
        private String formatAndOptions;
        /**
         * Bit set that setOutputFlags ORs into, so flags only accumulate until clear() resets them
         * to 0. init passes the whole set to a file exporter, but only bit 1 (as a boolean) to a
         * stream exporter.
         */
        private int outputFlags;
        /**
         * Set by setEncodings. A per-input encoding found in that input's options wins over
         * inputEncoding in convert().
         */
        private String inputEncoding;
        private String outputEncoding;
        /**
         * Field names for export, stored by reference here; cloneBuilder copies the array.
         */
        private String[] incFields;
        /**
         * forceCleaning turns on cleaning in convert0 and may also enable exporter-side cleaning
         * in init; cleanDim and cleanOpts are only read when it is true.
         */
        private boolean forceCleaning;
        private int cleanDim;
        private String cleanOpts;

        /**
         * Creates an empty Builder object. Just the default values will be set.
         */
        public Builder() {
            // Defaults are set in one place, clear(), so a new Builder and a cleared one start
            // from the same state.
            clear();
        }

        /**
         * Creates a fully initialised MolConverter object from the Builder object.
         *
         * @return an initialised MolConverter instance.
         * @throws MolFormatException if something was wrong
         * @throws MolExportException if something was wrong
         * @throws IOException if something was wrong
         * @throws IllegalArgumentException if something was wrong
         */
        public MolConverter build() throws MolFormatException, MolExportException, IOException,
                IllegalArgumentException {
            // The new converter works on a copy made by interpretOptions, so inputs added to this
            // Builder after build() do not reach it; the stream and input objects themselves are
            // shared.
            return new MolConverter(this);
        }

        /**
         * Removes all settings defined so far.
         */
        public void clear() {
            // Fresh lists are created rather than emptied, so a Builder copied earlier keeps its
            // own entries. cleanDim goes back to 2 but forceCleaning is false, so cleaning stays
            // off until clean(...) is called.
            inFiles = new ArrayList<Object>();
            inOptions = new ArrayList<String>();
            outputStream = null;
            outputFilename = null;
            formatAndOptions = null;
            outputFlags = 0;
            inputEncoding = null;
            outputEncoding = null;
            incFields = null;
            forceCleaning = false;
            cleanDim = 2;
            cleanOpts = null;
        }

        /**
         * Adds an input stream with its format and reading coptions.
         *
         * @param is the inputStream object representing an input to the
         * converter (input file, command line, etc.)
         * @param opts the format and read options string for the MolConverter.
         * If null is given, default options will be used.
         */
        public void addInput(InputStream is, String opts) {
            inFiles.add(is);
            // A null opts is stored as the empty string, so code reading inOptions always gets a
            // string rather than null.
            inOptions.add((opts != null) ? opts : "");
        }

        /**
         * Adds an input file with its format and reading coptions.
         *
         * @param f the input File object representing an input to the converter
         * (input file, command line, etc.)
         * @param opts the format and read options string for the MolConverter.
         * If null is given, default options will be used.
         */
        public void addInput(File f, String opts) {
            // The File is kept as-is; convert() opens it with FileInputStream and uses its name to
            // guess the format when opts give none.
            inFiles.add(f);
            inOptions.add((opts != null) ? opts : "");
        }

        /**
         * Adds an input file with its format and reading coptions.
         *
         * @param fname the path string to the input file
         * @param opts the format and read options string for the MolConverter.
         * If null is given, default options will be used.
         */
        public void addInput(String fname, String opts) {
            // The path is kept as a String; convert() opens it as a file, and currentFileName and
            // printError show it in messages.
            inFiles.add(fname);
            inOptions.add((opts != null) ? opts : "");
        }

        /**
         * Gets the number of added input files.
         *
         * @return the number of input files
         */
        public int getInputCount() {
            // Counts every addInput call, including repeats of the same input. createMolConverter
            // adds standard input when this is 0.
            return inFiles.size();
        }

        /**
         * Sets the output as an output stream object.
         *
         * @param out the output stream object for export
         * @param fmtopts the format and writing options
         */
        public void setOutput(OutputStream out, String fmtopts) {
            // Clearing the file name makes init use this stream.
            outputStream = out;
            outputFilename = null;
            formatAndOptions = fmtopts;
        }

        /**
         * Sets the output as an output file.
         *
         * @param f the output file object for export
         * @param fmtopts the format and writing options
         */
        public void setOutput(File f, String fmtopts) {
            outputStream = null;
            // Only the path is kept, so the file is opened later by path; a null File throws
            // NullPointerException here.
            outputFilename = f.getPath();
            formatAndOptions = fmtopts;
        }

        /**
         * Sets the output file by it's file path.
         *
         * @param fname the path of the output file for export
         * @param fmtopts the format and writing options
         */
        public void setOutput(String fname, String fmtopts) {
            outputStream = null;
            outputFilename = fname;
            formatAndOptions = fmtopts;
        }

        /**
         * Sets the output flags.
         * <ul>
         * <li><b>2:</b> produce multiple out put files</li>
         * <li><b>1:</b> translate newlines</li>
         * </ul>
         *
         * @param outflags the output flags to set
         */
        public void setOutputFlags(int outflags) {
            // Flags are ORed in: setOutputFlags(1) followed by setOutputFlags(2) leaves 3, and
            // passing 0 changes nothing. Per the doc above, 2 requests multiple output files and 1
            // newline translation.
            outputFlags |= outflags;
        }

        /**
         * Sets the encoding of input and global output encdoding.
         * Example for this String:<br>
         * {@code encodingOption == "UTF-8"} : inputEncoding = "UTF-8", outputEncoding = null; <br>
         * {@code encodingOption == "ANSI..ASCII" : inputEncoding = "ANSI", outputEncoding = "ASCII"}
         * , which means the default input encoding is ANSI, the default output encoding is ASCII.
         *
         * @param enc the encodings to be used for in- and output
         */
        public void setEncodings(String enc) {
            // Both encodings are reset first, so a null argument clears anything set earlier.
            inputEncoding = null;
            outputEncoding = null;
            if (enc == null) {
                return;
            }
            int i;
            i = enc.indexOf("..");
            // Example "ANSI..ASCII": indexOf("..") is 4, so the input part is substring(0, 4) =
            // "ANSI" and the output part is substring(6) = "ASCII". "UTF-8" has no "..", so only
            // the input encoding is set and the output one stays null.
            if (i >= 0) {
                inputEncoding = Encoding.canonicalName(enc.substring(0, i));
                outputEncoding = Encoding.canonicalName(enc.substring(i + 2));
            } else {
                inputEncoding = Encoding.canonicalName(enc);
            }
        }

        /**
         * Determines the fields to be exported.
         *
         * @param fields - the Fields String[] array
         */
        public void setFields(String[] fields) {
            // The array is stored by reference; a copy is only taken when the Builder is cloned.
            incFields = fields;
        }

        /**
         * Specifies that clean-up should be performed on the molecule.
         *
         * @param dim the dimension of the cleaning. (0, 2, or 3D)
         *
         * @return this object
         */
        public Builder clean(int dim) {
            // Leaves cleanOpts as it was, so options given by an earlier clean(dim, opts) still
            // apply.
            forceCleaning = true;
            cleanDim = dim;
            return this;
        }

        /**
         * Specifies that clean-up should be performed on the molecule.
         *
         * @param dim the dimension of the cleaning. (0, 2, or 3D)
         * @param opts the options of the cleaning
         * @return this object
         */
        public Builder clean(int dim, String opts) {
            forceCleaning = true;
            cleanDim = dim;
            cleanOpts = opts;
            return this;
        }

        @Override
        protected Object clone() {
            // Delegates to cloneBuilder instead of Object.clone, so Builder does not need to
            // implement Cloneable.
            return cloneBuilder();
        }

        private Builder cloneBuilder() {
            // Starting from new Builder() runs clear() first, so the copy gets its own lists
            // before the entries are added. The copy is shallow: input objects and the output
            // stream are shared, while the lists and the incFields array are new.
            Builder o = new Builder();
            for (int i = 0; i < inFiles.size(); i++) {
                o.inFiles.add(inFiles.get(i));
                o.inOptions.add(inOptions.get(i));
            }
            o.outputStream = outputStream;
            o.outputFilename = outputFilename;
            o.formatAndOptions = formatAndOptions;
            o.outputFlags = outputFlags;
            o.inputEncoding = inputEncoding;
            o.outputEncoding = outputEncoding;
            if (incFields != null) {
                o.incFields = new String[incFields.length];
                // Copying the array keeps later changes to the caller's array out of the
                // converter.
                System.arraycopy(incFields, 0, o.incFields, 0, incFields.length);
            }
            o.forceCleaning = forceCleaning;
            o.cleanDim = cleanDim;
            o.cleanOpts = cleanOpts;
            return o;
        }

    }

    /**
     * Standard error-processor that prints the error in an MolConverter format.
     */
    private class ConverterErrorProcessor implements ErrorProcessor {

        @Override
        public boolean processError(Throwable error) {
            // Reports the error through the outer printError with the converter's current
            // verbosity and returns true for every error; installed on the exporter only when
            // ignoreError is set.
            printError(error, verbose);
            return true;
        }

    }

    /**
     * Reused buffer: readDoc passes it and its document to the importer on every read, so a
     * molecule read here may be overwritten by the next read unless it is cloned.
     */
    private final RgMolecule molBuf = new RgMolecule();

    /** The frames of the last molecule movie read that are not converted yet. */
    private final Deque<Molecule> movieFrames = new ArrayDeque<>();

    // input object //
    private MolInputStream molInputStream = null;
    /**
     * Importer for the current input. It is null before the first input and after a failed open
     * under ignoreError; convert0 then returns false, which ends that input.
     */
    private MolImporter molimp = null;

    // output object //
    private MolExporter exporter = null;
    /**
     * Set only when the converter opens the output file itself. otell reads its file pointer, and
     * close() closes it after the exporter.
     */
    private RandomAccessFile oraf = null;
    /**
     * True when this converter created the output stream; close(int) then passes 1 to the exporter
     * whatever option the caller gave.
     */
    private boolean ownsTheOutputStream = false;

    private final int cleanDim = 2;
    /**
     * 0-based atom indexes (createMolConverter subtracts 1 from the 1-based command-line values).
     * When non-null, convert0 uses partialClean instead of clean, and init turns off exporter-side
     * cleaning.
     */
    private int[] cleanFixedAtoms = null;

    /**
     * Builder in use after interpretOptions; its inFiles and inOptions drive the input loop in
     * convert().
     */
    private Builder theOptions;
    /**
     * Index into theOptions.inFiles of the input being read; -1 before the first. convert()
     * increments it before opening each input.
     */
    private int inFileIndex;
    /**
     * 0-based index of the record being read in the current input, -1 between inputs. convert()
     * increments it before each convert0, so it matches nextMolIndex, which is also 0-based.
     */
    private int inMolIndex;

    /**
     * Sum over all inputs of how far the input stream's file pointer moved during each readDoc;
     * main divides it by sumInputFileLengths to print a percentage.
     */
    private long inBytesRead;

    /**
     * 0 prints nothing extra, 1 adds the per-input "Converted" lines, and above 1 also adds
     * "Reading file" lines and stack traces in printError.
     */
    private int verbose = 0;
    /**
     * When true, read and write failures print a message and produce an empty placeholder molecule
     * instead of ending the conversion.
     */
    private boolean ignoreError = false;
    private boolean removeSmallFrags = false;
    private boolean removeH = false;
    /**
     * When true, convert0 writes through writeMolWithFieldsAsRecords, and init turns off
     * exporter-side cleaning.
     */
    private boolean molFieldsToRecords = false; // separate molecular fields to records
    // whether more molecules may be read from the current input
    private boolean hasMoreMols;
    /**
     * Field names for the -c conditions. condOPs and condValues have the same length, one entry
     * per '&'-separated condition; null means no filtering.
     */
    private String[] condNames = null;

    /**
     * Operator codes stored in condOPs by parseSDFConditions and tested by checkCond.
     */
    private static final int LESS = -2;
    private static final int LESS_OR_EQUAL = -1;
    private static final int EQUAL = 0;
    private static final int GREATER_OR_EQUAL = 1;
    private static final int GREATER = 2;
    private int[] condOPs = null;

    private String[] condValues = null;
    /**
     * Keys are "R", "R<i>" or "R<i>:<n>", values are file names with an optional ":range".
     * Non-null makes convert0 fuse fragments into each molecule and turns off exporter-side
     * cleaning.
     */
    private Properties fuseFragsTable = null;

    /**
     * Iterated only forward: init takes the first value, and convert0 takes one more each time it
     * reaches the pending index.
     */
    private IntRange molIndexRange = null; // range contains the indexes of molecules to import (1-based)

    /**
     * 0-based (the range value minus 1), and -1 once the range is exhausted, after which convert0
     * reads nothing more.
     */
    private int nextMolIndex = -1; // next index in the range

    /**
     * Non-null only for -U: write appends molecules here instead of exporting them, and writeUnion
     * fuses them and sets the field back to null.
     */
    private ArrayList<Molecule> unionList = null;

    private static Logger logger = Logger.getLogger(MolConverter.class.getName());

    /**
     * -1 means not set. Only other values are passed to the exporter and to each importer.
     */
    private int threadCount = -1;

    /**
     * Text for -h. It contains %{...} placeholders that writeHelpTo replaces with format lists
     * built at print time; the other help texts have none.
     */
    private static final String HELP_BASIC = "Molecule File Converter, version "
            + VersionInfo.getVersion() + ", (C) 1999-2016 Example Vendor\n"
            + "Licenses of additionally used third party programs can be found in license.html\n"
            + "Online version: http://www.vendor.example/marvin/license.html \n"
            + "Usage: molconvert [options] outformat[:export-opts] [files...]\n"
            + "Converts the specified files to another format.\n"
            + "  Output molecule formats: %{MOLECULE_FORMATS}.\n"
            + "  Graphics formats: %{GRAPHICS_FORMATS}.\n"
            + "  Archiving formats: %{ARCHIVE_FORMATS}.\n"
            + "Options:\n"
            + "-h  this help  -Ho output formats help  -Hg  graphics help  -Hi  import options\n"
            + "               -H3D   3D coordinate calculation options help\n"
            + "-v  verbose    -vv  very verbose, stack trace on error\n"
            + "-o < file>      write output to file     -m     produce multiple output files\n"
            + "-s <string>    read SMILES, SMARTS, peptide or IUPAC name (recognize format)\n"
            + "-s <string>{format:[options]}  read the string in specified format\n"
            + "--smiles <string>   read SMILES        --smarts <string>   read SMARTS\n"
            + "--peptide <string>  read a 1- or 3-letter-abbreviated peptide sequence name\n"
            + "-e INCHARSET  or -e [INCHARSET]..[OUTCHARSET]  Set the input and/or output\n"
            + "       character sets. Examples: UTF-8, ASCII, Cp1250 (Windows Eastern\n"
            + "       European), Cp1252 (Windows Latin 1), ms932 (Windows Japanese).\n"
            + "   To query the recognized encoding, use molconvert query-encoding [files...]\n"
            + "-f <string>    Specify the import format and options. \n"
            + "-g  continue with next molecule on error\n"
            + "-Y  remove explicit H's                -F  remove small fragments, keep largest\n"
            + "-I  <range>                process input molecules with molecule index\n"
            + "                           (1-based) falling into the specified range\n"
            + "                           (e.g. 5-8,15 refers to molecules 5,6,7,8,15)\n"
            + "-U                         fuse input molecules and output the union\n"
            + "-R  < file>[:<range>]       fuse fragments to input molecule(s) from file\n"
            + "                           with specified mol index range\n"
            + "                           range syntax: \"-5,10-20,25,26,38-\"\n"
            + "                           (e.g. -R frags.mrv:20-) \n"
            + "-R<i>  < file>[:<range>]    fuse R<i> definition members\n"
            + "                           to input molecule(s) from file\n"
            + "                           in specified index range\n"
            + "                           (e.g. -R1 rdef1.mrv:5-8,19) \n"
            + "-R<i>:<n>  < file>[:<range>]   fuse R<i> definition members\n"
            + "                           to input molecule(s) from file\n"
            + "                           in specified index range, filter molecules\n"
            + "                           having <n> (e.g. 1 or 2) attachment points\n"
            + "                           (e.g. -R1:2 rdef1.mrv:-3,8-10) \n"
            + "-c \"<f1><OP><value>&<f2><OP><value>&...\"  filtering by the values of fields\n"
            + "   in the case of SDfile import. <OP> may be: =,<,>,<=,>=\n"
            + "--mol-fields-to-records  convert molecule type fields to separate records\n"
            + "-0  skip coordinate calculation for SMILES input\n"
            + "-2[:opts][:F<i1>,<i2>,...,<iN>]  2D coordinate calculation\n"
            + "                                 (useful if the input is SMILES)\n"
            + " 2D opts:  e  make cis/trans either bonds\n"
            + " F<i1>,<i2>,...,<iN>  partial clean with atoms i1, i2, ... iN are fixed\n"
            + "                      where i1, i2, ..., iN are 1-based atom indexes\n"
            + "-3[:opts]  3D coordinate calculation\n"
            + " 3D opts:  S{fine}     Find low energy conformer Leave failed fragments intact\n"
            + "           S{fast}     Fast clean, if failed, perform fine clean,\n"
            + "                       accept any generated structure (default)\n"
            + "           S{nofaulty} Same as S{fast}, but leave failed fragments intact.\n"
            + "Examples:\n"
            + "  molconvert -2:e mol foo.smiles -o foo.mol   (SMILES to Molfile)\n"
            + "  molconvert smiles:a bar.mol -o bar.smiles   (Molfile to aromatized SMILES)\n"
            + "  molconvert cml:A foo.mol -o foo.cml         (Molfile to CML with arrays)\n"
            + "  molconvert sdf *.mol - -o molecules.sdf     (Molfiles + STDIN to SDfile)\n"
            + "  molconvert query-encoding *.sdf             (queries detected encodings)\n"
            + "  molconvert sdf -U -I -4,9,11 fragments.sdf  (fuse input mols in index range)\n"
            + "  molconvert mrv in.mrv -R2:1 rdef.mrv        (fuse R2 definition from file)\n"
            + "  molconvert \"jpeg:w100,Q95,#ffff00\" nice.mol -o nice.jpg  (creates 100x100\n"
            + "                          JPEG image on yellow background, with 95% quality)\n";

    /**
     * Text for -Ho, printed line by line through writeHelpTo, which ends each line with the
     * platform line separator.
     */
    private static final String HELP_MOL_FORMATS
            = "Output molecule file formats:\n"
            + "  cml    CML                     mrv         BeldeTia Marvin Document\n"
            + "  mol    MDL Mol, RG or Rxnfile  csmol       BeldeTia Compressed Molfile\n"
            + "  rgf    MDL RGfile (.mol)       csrgf       BeldeTia Compressed RGfile (.csmol)\n"
            + "  rxn    MDL Rxnfile             csrxn       BeldeTia Compressed Rxnfile\n"
            + "  sdf    MDL SDfile              cssdf       BeldeTia Compressed SDfile\n"
            + "  rdf    MDL RDfile              csrdf       BeldeTia Compressed RDfile\n"
            + "  smiles SMILES                  cxsmiles    BeldeTia Extended SMILES\n"
            + "  smarts SMARTS                  cxsmarts    BeldeTia Extended SMARTS\n"
            + "                                 abbrevgroup BeldeTia SMILES Abbreviated Groups\n"
            + "  inchi  IUPAC InChI             inchikey    IUPAC InChIKey\n"
            + "  name   IUPAC Name              peptide:1   1-letter Peptide Sequence\n"
            + "  cube   Gaussian Cube           peptide:3   3-letter Peptide Sequence\n"
            + "  gjf    Gaussian Output         mol2        Tripos Mol2\n"
            + "  pdb    Protein Data Bank       sybyl       Tripos SYBYL molfile (.mol)\n"
            + "  xyz    MSC XYZ\n"
            + "Miscellaneous formats:\n"
            + "  gzip  GZIP compressed file  base64      Base64 encoding\n"
            + "Export options for various formats:\n"
            + "  XXX:a or XXX:+a or XXX:a_gen  general aromatization,\n"
            + "  XXX:a_bas  basic aromatization, XXX:a_loose  loose aromatization\n"
            + "  XXX:-a or XXX:-a_gen  general dearomatization\n"
            + "  XXX:-a_huckel huckel dearomatization\n"
            + "  XXX:-a_huckel_ex huckel dearomatization with exception on failure\n"
            + "  XXX:+numbering  assign atom numberings corresponding to the (IUPAC) name\n"
            + "  XXX:H   add explicit H atoms, XXX:-H  remove them    (XXX=any format)\n"
            + "  MDL:V3  use Extended Molfile Format (MDL=mol,rxn,sdf,rdf)\n"
            + "  MDL:b#  scale molecule in such a way that C-C bond lengths will be\n"
            + "          # instead of the default 0.825 (MDL=mol,rgf,sdf,csmol,csrgf,cssdf)\n"
            + "  pdb:-c     do not store connections\n"
            + "  cml:A      use arrays in CML\n"
            + "  smiles:0   do not write stereo information in SMILES\n"
            + "  smiles:q   check atom equivalences using graph invariants at double bonds\n"
            + "               Note: Use this option if you want unique SMILES export\n"
            + "  smiles:s   write query smarts (do"
            + "n't write explicit H in bracket) \n"
            + "  gzip:X:Y   convert to format X with options Y, then GZIP it\n"
            + "  base64:X:Y convert to format X with options Y, then base64-encode it";

    /**
     * Text for -Hg, printed the same way as the other help texts.
     */
    private static final String HELP_GRAPHICS
            = "Image file formats: jpeg, msbmp, png, ppm. Options are separated by commas.\n"
            + "  Common options:\n"
            + "    a, +a, -a, a_day, H, -H etc.            (see molconvert -Ho)\n"
            + "    w<WIDTH>, h<HEIGHT>, scale<VALUE>,      (size in pixels, magnification)\n"
            + "    atsiz<VALUE>, bondw<VALUE>              (atom size, bond width)\n"
            + "    #<[aa]rrggbb>,                          (background color)\n"
            + "    H_off, H_hetero, H_heteroterm, H_all,   (implicit Hydrogen drawing)\n"
            + "    mono, cpk, shapely, group, atomset,     (color scheme)\n"
            + "    wireframe, wireknobs, ballstick, spacefill   (rendering style)\n"
            + "    noantialias                             (antialiasing off)\n"
            + "  Defaults: w200,h200,atsiz0.4,bondw0.18,cpk\n"
            + "        2D: #ffffffff,wireframe      3D: #ff000000,ballstick\n"
            + "2D vector graphics formats:                 3D graphics formats:\n"
            + "  svg    Scalable Vector Graphics             pov    POV-Ray input file\n"
            + "         (needs the Apache Batik library)\n"
            + "Export options for various formats:\n"
            + "  jpeg:Q... JPEG quality (0-100),  default: 90\n"
            + "  png:b...  Bits/pixel (24 or 32), default: 24\n"
            + "  png:Z...  PNG compression (0-9), default: 9";

    /**
     * Text for -Hi, printed the same way as the other help texts.
     */
    private static final String HELP_IMPORT
            = "Import options can be specified between braces, in one of the following forms:\n"
            + "  filename{options}, filename{MULTISET,options},\n"
            + "  filename{format:}                 - to skip automatic format recognition\n"
            + "  filename{format:options}, filename{format:MULTISET,options}\n"
            + "MULTISET is a global option to merge many imported molecules into one that\n"
            + "  contains sets.\n"
            + "Import options for MDL formats (mol, sdf, rdf, rxn, rgf, csmol, ...):\n"
            + "    Xsg    expands all S-groups          Usg  ungroups all S-groups\n"
            + "    nomolp reads molecule type data fields ($DTYPE $MFMT and $RFMT) as text\n"
            + "Import options for XYZ and PDB (without CONECT records):\n"
            + "    f#   set bond length cut-off (default: #=1.12)\n"
            + "    b    try to guess bond orders\n"
            + "    C#   maximum number of connections for element C is #\n"
            + "Import options for SMILES :\n"
            + "    f<field>  import field after smiles string\n"
            + "Examples:\n"
            + "  molconvert smiles \"foo.xyz{f1.4,C4,Cl1}\"\n"
            + "     - imports the XYZ file with bond-length cut-off = 1.4, max. number\n"
            + "       of Carbon connections = 4 and max. Chlorine connections = 1\n"
            + "  molconvert smiles \"foo.xyz{xyz:}\"\n"
            + "     - imports file as XYZ, do not try to recognize the file format\n"
            + "  molconvert smiles \"foo.xyz.gz{gzip:xyz:f1.4C4}\"\n"
            + "     - imports file as Gzipped XYZ, with the specified options\n"
            + "  molconvert mol \"foo.xyz.gz{gzip:xyz:MULTISET,f1.4C4}\"\n"
            + "     - merge molecules into one multi-set molecule and export in mol format\n"
            + "  molconvert sdf \"foo.smi{fname,fID}\"\n"
            + "     - imports smiles file with name and ID";

    /**
     * Printed by createMolConverter and main when a NoClassDefFoundError names a class under the
     * Batik package path.
     */
    private static final String ERROR_BATIK_MISSING = "No SVG export: Apache Batik library is missing from CLASSPATH\n"
            + "It can be downloaded from http://xml.apache.org/batik/";

    /**
     * Constructing MolConverter using a Builder object.
     *
     * @param mcbld Builder object for that.
     *
     * @throws MolFormatException if the format was not recognised.
     * @throws MolExportException promoted from MolExporter
     * @throws IOException if an I/O error occurs
     * @throws IllegalArgumentException promoted from MolExporter
     */
    public MolConverter(Builder mcbld) throws MolFormatException, MolExportException, IOException,
            IllegalArgumentException {
        // interpretOptions copies the builder and may open and truncate the output file, so an I/O
        // error can be thrown before the exporter is created.
        init(interpretOptions(mcbld));
    }

    /**
     * Constructing MolConverter for stream-to-stream conversion.
     *
     * @param in the input stream.
     * @param out the output stream.
     * @param fmtopts the format and writing options.
     * @param useSysEOL wherher to use platform specific new line characters at
     * output
     *
     * @throws MolFormatException if the format was not recognised.
     * @throws MolExportException promoted from MolExporter
     * @throws IOException if an I/O error occurs
     * @throws IllegalArgumentException promoted from MolExporter
     */
    public MolConverter(InputStream in, OutputStream out, String fmtopts, boolean useSysEOL)
            throws MolFormatException, MolExportException, IOException, IllegalArgumentException {
        // This builder goes to init directly, without interpretOptions, so no copy is made and no
        // output file is opened here. useSysEOL becomes output flag 1.
        Builder mcbld = new Builder();
        mcbld.addInput(in, "");
        mcbld.setOutput(out, fmtopts);
        mcbld.setOutputFlags(useSysEOL ? 1 : 0);
        init(mcbld);
    }

    /**
     * Constructing MolConverter for stream-to-file conversion.
     *
     * @param in the input stream.
     * @param ofname the output file name.
     * @param fmtopts the format and writing options.
     * @param useSysEOL wherher to use platform specific new line characters at
     * output
     *
     * @throws MolFormatException if the format was not recognised.
     * @throws MolExportException promoted from MolExporter
     * @throws IOException if an I/O error occurs
     * @throws IllegalArgumentException promoted from MolExporter
     */
    public MolConverter(InputStream in, String ofname, String fmtopts, boolean useSysEOL)
            throws MolFormatException, MolExportException, IOException, IllegalArgumentException {
        // Marking ownership first makes close() pass 1 to the exporter and close oraf. Writing
        // through a FileOutputStream on oraf's descriptor shares one file position, which otell
        // reports.
        ownsTheOutputStream = true;
        oraf = new RandomAccessFile(ofname, "rw");
        FileOutputStream fos = new FileOutputStream(oraf.getFD());
        Builder mcbld = new Builder();
        mcbld.addInput(in, "");
        mcbld.setOutput(fos, fmtopts);
        mcbld.setOutputFlags(useSysEOL ? 1 : 0);
        init(mcbld);
    }

    /**
     * Used only by createMolConverter. The command-line settings must be assigned before init,
     * because init reads condNames, cleanFixedAtoms, fuseFragsTable, molFieldsToRecords,
     * molIndexRange, threadCount and ignoreError to configure the exporter.
     */
    private MolConverter(
            Builder mcbld,
            boolean removeSmallFrags,
            boolean removeH,
            boolean molFieldsToRecords,
            Properties fuseFragsTable,
            IntRange molIndexRange,
            boolean union,
            String[] condNames,
            int[] condOPs,
            String[] condValues,
            int[] cleanFixedAtoms,
            int threadCount,
            boolean ignoreError,
            int verbose) throws MolFormatException, MolExportException, IOException,
            IllegalArgumentException {
        this.removeSmallFrags = removeSmallFrags;
        this.removeH = removeH;
        this.molFieldsToRecords = molFieldsToRecords;
        this.fuseFragsTable = fuseFragsTable;
        this.molIndexRange = molIndexRange;
        // The boolean union flag becomes an empty collecting list, which is what write and
        // writeUnion test.
        this.unionList = union ? new ArrayList<Molecule>() : null;
        this.condNames = condNames;
        this.condOPs = condOPs;
        this.condValues = condValues;
        this.cleanFixedAtoms = cleanFixedAtoms;
        this.threadCount = threadCount;
        this.ignoreError = ignoreError;
        this.verbose = verbose;
        init(interpretOptions(mcbld));
    }

    /**
     * Resets the reading state and creates the exporter from the given settings.
     *
     * @param mcbld the converter settings
     *
     * @throws MolFormatException if the format was not recognised.
     * @throws IOException if an I/O error occurs
     */
    private void init(Builder mcbld) throws MolFormatException, MolExportException, IOException,
            IllegalArgumentException {
        // Resets the reading cursor so the first convert() call opens input 0: with hasMoreMols
        // false, convert() skips straight to its opening loop.
        inFileIndex = -1;
        inMolIndex = -1;
        inBytesRead = 0L;
        hasMoreMols = false;
        if (molIndexRange != null) {
            // Example: range "5-8,15" yields 5 first, so nextMolIndex becomes 4 and convert0
            // discards records 0 to 3. An empty range gives -1, so convert0 reads nothing at all.
            nextMolIndex = molIndexRange.hasNext() ? molIndexRange.next() - 1 : -1;
        }
        int exporterCleanDim = 0;
        String exporterCleanOpts = null;
        // The exporter cleans only when cleaning is forced and none of the per-molecule steps
        // (conditions, fixed atoms, fusion, fields to records) is active; otherwise it gets
        // dimension 0 and null options.
        if (mcbld.forceCleaning && condNames == null && cleanFixedAtoms == null
                && fuseFragsTable == null && !molFieldsToRecords) {
            exporterCleanDim = mcbld.cleanDim;
            exporterCleanOpts = mcbld.cleanOpts;
        }
        theOptions = mcbld;
        // A file name can remain here only when interpretOptions did not replace it with a stream,
        // that is, when output flag 2 (multiple files) is set.
        if (mcbld.outputFilename != null) {
            exporter = new MolExporter(mcbld.outputFilename, mcbld.formatAndOptions,
                    mcbld.outputFlags, mcbld.incFields, mcbld.outputEncoding);
        } else {
            exporter = new MolExporter(mcbld.outputStream,
                    mcbld.formatAndOptions, (mcbld.outputFlags & 1) != 0,
                    mcbld.incFields, mcbld.outputEncoding);
        }
        // Applied only when a count was given, so the exporter keeps its own default otherwise.
        if (threadCount != -1) {
            exporter.setThreadCount(threadCount);
        }
        exporter.setClean(exporterCleanDim, exporterCleanOpts);
        // With ignoreError, export errors go to printError instead of ending the conversion.
        if (ignoreError) {
            exporter.setErrorProcessor(new ConverterErrorProcessor());
        }
    }

    /**
     * Can be changed after construction; passing false removes the processor by setting null.
     */
    public void setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
        exporter.setErrorProcessor(ignoreError ? new ConverterErrorProcessor() : null);
    }

    /**
     * Applies to the exporter at once, and convert() also passes it to each importer opened later.
     */
    public void setThreadCount(int threadCount) throws IllegalStateException {
        this.threadCount = threadCount;
        exporter.setThreadCount(threadCount);
    }

    /**
     * Gives the path for String and File inputs, "file N" (1-based) for streams, and "" when no
     * input is current.
     */
    private String currentFileName() {
        if (inFileIndex >= 0 && inFileIndex < theOptions.inFiles.size()) {
            Object o = theOptions.inFiles.get(inFileIndex);
            if (o instanceof String) {
                return (String) o;
            } else if (o instanceof File) {
                return ((File) o).getPath();
            } else {
                return "file " + (inFileIndex + 1);
            }
        }
        return "";
    }

    /**
     * Performs the converstion.
     *
     * @return true if there are more molecules to read
     * @throws IOException if an I/O error occurs.
     */
    public boolean convert() throws IOException {
        // Converts at most one record per call. A record skipped by -I also counts as a call.
        // Returns true while more records may follow; once it returns false the exporter has been
        // closed with option 2.
        if (hasMoreMols) {
            // Incremented before convert0 so that it equals the 0-based index of the record about
            // to be read.
            inMolIndex++;
            hasMoreMols = convert0();
            // The current input is finished: the pending union is written, the count is reported,
            // and the importer is closed before the next input is opened.
            if (!hasMoreMols) {
                writeUnion();
                if (verbose > 0 && inFileIndex >= 0) {
                    if (verbose > 1) {
                        System.err.print("... ");
                    }
                    // inMolIndex now counts the records read from this input, skipped ones
                    // included. For example, after three records the fourth read returns null with
                    // inMolIndex at 3.
                    System.err.println("Converted " + inMolIndex + " molecule(s)"
                            + " from " + currentFileName()
                            + "{" + molInputStream.getFormat() + "}");
                }
                inMolIndex = -1;
                // No null check is needed here: hasMoreMols was true, which convert0 only reports
                // when molimp is non-null.
                molimp.close();
                exporter.flush();
            }
        }
        // Opens inputs one after another until one yields a record or every input has been used.
        while (!hasMoreMols && inFileIndex < theOptions.inFiles.size() - 1) {
            inFileIndex++;
            Object inObj = theOptions.inFiles.get(inFileIndex);
            String opts = theOptions.inOptions.get(inFileIndex);
            // Element 0 is the format name, element 1 the options.
            String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);
            InputStream in = null;
            String fname = null;
            if (inObj instanceof InputStream) {
                in = (InputStream) inObj;
            } else if (inObj instanceof File) {
                File f = (File) inObj;
                // The format is guessed from the file name only when the options name none.
                if (fmtopts[0] == null) {
                    String s = f.getName();
                    fmtopts[0] = MFileFormatUtil.getUnguessableFormat(s);
                }
                in = new FileInputStream(f);
                fname = f.getPath();
            } else if (inObj instanceof String) {
                String s = (String) inObj;
                if (fmtopts[0] == null) {
                    fmtopts[0] = MFileFormatUtil.getUnguessableFormat(s);
                }
                in = new FileInputStream(s);
                fname = s;
            } else {
                throw new IOException("internal error:bad object type in files vector: " + inObj.getClass().getName());
            }
            // An encoding given in this input's options wins over the builder's inputEncoding, and
            // opts is replaced by the remaining options without it.
            String[] encopts = MFileFormatUtil.getEncodingFromOptions(opts);
            String enc = encopts[0];
            if (enc == null) {
                enc = theOptions.inputEncoding;
            }
            opts = encopts[1];
            // An input that is already a MolInputStream is used as it is rather than wrapped
            // again.
            if (in instanceof MolInputStream) {
                molInputStream = (MolInputStream) in;
            } else {
                molInputStream = new MolInputStream(in, fmtopts[0], enc, fname);
            }
            if (verbose > 1) {
                String fnameInMsg = "";
                if (fname != null && fname.length() != 0) {
                    fnameInMsg = ": " + fname;
                }
                System.err.println("Reading file " + (inFileIndex + 1) + fnameInMsg
                        + " (" + molInputStream.getFormat() + " format) ... ");
            }
            // Reset before the attempt so that, under ignoreError, a failed open leaves molimp
            // null; convert0 then returns false and the loop moves on to the next input.
            molimp = null;
            try {
                molimp = new MolImporter(molInputStream, opts, enc);
            } catch (Exception ex) {
                if (!ignoreError) {
                    if (verbose > 0) {
                        System.err.println(ex.getMessage());
                    }
                    throw new MolFormatException(ex);
                }
            }
            if (threadCount != -1 && molimp != null) {
                molimp.setThreadCount(threadCount);
            }
            // The first record of a newly opened input gets index 0, since inMolIndex was -1.
            inMolIndex++;
            hasMoreMols = convert0();
            if (!hasMoreMols) {
                writeUnion();
                if (verbose > 0) {
                    if (verbose > 1) {
                        System.err.print("... ");
                    }
                    System.err.println("Converted " + inMolIndex + " molecule(s)"
                            + " from " + currentFileName());
                }
                inMolIndex = -1;
                // molimp can be null here when opening failed under ignoreError.
                if (molimp != null) {
                    molimp.close();
                }
                exporter.flush();
            }
        }
        // Option 2 is used here; main still calls close() afterwards.
        if (!hasMoreMols) {
            exporter.close(2);
        }
        return hasMoreMols;
    }

    /**
     * Runs when an input ends. It sets unionList to null before calling write, so write exports
     * the fused molecule instead of adding it to the list again.
     */
    private void writeUnion() throws MolExportException, IOException {
        // if -U flag, then write up the fused molecules
        if (unionList != null && !unionList.isEmpty()) {
            Molecule[] frags = new Molecule[unionList.size()];
            unionList.toArray(frags);
            unionList = null;
            // An empty molecule of the same class as the first fragment collects all the fusions.
            Molecule mol = (Molecule) frags[0].newInstance();
            int dim = frags[0].getDim();
            // Fragments are laid out only when they carry coordinates and the exporter allows
            // cleaning; 0D input is left alone.
            if (dim != 0 && exporter.isCleanable()) {
                CleanUtil.arrangeMolecules(frags, 2, -1);
            }
            // Wrapping mol in a document gives fuseColoring a target to copy each fragment
            // document's coloring into.
            MDocument doc = new MDocument(mol);
            for (Molecule frag : frags) {
                MDocument fragDoc = frag.getDocument();
                if (fragDoc != null) {
                    MDocumentUtil.fuseColoring(doc, fragDoc);
                }
                mol.fuse(frag);
            }
            write(mol);
        }
    }

    /**
     * Returns the fragment with the most atoms; ties go to the first, because the test is strictly
     * greater. Example: fragments of 12, 3 and 12 atoms yield the first one. With no fragments, m
     * itself is returned. The original's properties, name and comment are copied onto the chosen
     * fragment.
     */
    private Molecule findLargestFragment(Molecule m) {
        MoleculeGraph[] frags = m.findFrags(m.getClass());
        int max = -1;
        if (frags.length == 0) {
            return m;
        }
        Molecule largest = null;
        for (int i = 0; i < frags.length; i++) {
            int nc = frags[i].getAtomCount();
            if (nc > max) {
                max = nc;
                largest = (Molecule) frags[i];
            }
        }
        MPropertyContainer mprops = m.properties();
        String[] pkeys = mprops.getKeys();
        if (largest != null) {
            for (int i = 0; i < pkeys.length; i++) {
                largest.properties().set(pkeys[i], mprops.get(pkeys[i]));
            }
            largest.setName(m.getName());
            largest.setComment(m.getComment());
        }
        return largest;
    }

    /**
     * Performs the converstion.
     *
     * @return true if there are more molecules to read
     * @throws MolExportException promoted from MolExporter
     * @throws IOException if an I/O error occurs.
     */
    private boolean convert0() throws MolExportException, IOException {
        // Returns true to tell convert() to keep reading this input, including after a skipped or
        // filtered record.
        if (molimp != null) {
            // Once the range is exhausted, the rest of the input is not read.
            if (molIndexRange != null && nextMolIndex == -1) {
                return false;
            }
            // The file-pointer difference across the read is added to inBytesRead for main's
            // progress display.
            long fp0 = molInputStream.getFilePointer();
            MDocument doc = readDoc();
            long fp = molInputStream.getFilePointer();
            inBytesRead += fp - fp0;
            if (molIndexRange != null) {
                // Holds because nextMolIndex only moves forward when inMolIndex reaches it.
                assert inMolIndex <= nextMolIndex;
                if (inMolIndex < nextMolIndex) {
                    return true; // not 'hasMoreMols', please!
                } else if (inMolIndex == nextMolIndex) {
                    // The record at the pending index is processed, and the next range value
                    // becomes the pending index.
                    nextMolIndex = molIndexRange.hasNext() ? molIndexRange.next() - 1 : -1;
                }
            }
            if (doc != null) {
                Molecule mol = null;
                // Every chemical structure in the document is processed in place, but only the one
                // that was the document's main molecule graph is kept for writing.
                for (int i = 0; i < doc.getObjectCount(); i++) {
                    MObject mo = doc.getObject(i);
                    if (mo instanceof MChemicalStruct) {
                        Molecule m = (Molecule) ((MChemicalStruct) mo).getMoleculeGraph();
                        Molecule m0 = m; // original graph, m may be replaced below
                        String infmt = m.getInputFormat();
                        // Drops options from the input format, e.g. "smiles:xyz" becomes "smiles",
                        // so the comparisons below match the bare name.
                        int colon = (infmt != null) ? infmt.indexOf(':') : -1;
                        if (infmt != null && colon >= 0) {
                            infmt = infmt.substring(0, colon);
                        }
                        String outfmt = exporter.getFormat();
                        // Automatic cleaning applies only to 0D molecules read from line notations
                        // or names, when the exporter allows cleaning and the output is neither
                        // mrv nor cml.
                        boolean cleanNeeded = m.getDim() == 0 && infmt != null && (infmt.equals("smiles")
                                || infmt.equals("smarts") || infmt.equals("cxsmiles") || infmt.equals("cxsmarts")
                                || infmt.equals("name"))
                                && exporter.isCleanable() && !outfmt.equals("mrv") && !outfmt.equals("cml");
                        // With no conditions every structure passes; otherwise every condition
                        // must hold.
                        if (condNames == null || condOK(m)) {
                            if (removeSmallFrags) {
                                m = findLargestFragment(m);
                            }
                            if (removeH) {
                                m.implicitizeHydrogens(33);
                            }
                            // Fixed atoms switch to partialClean, so the listed atoms keep their
                            // coordinates.
                            if (theOptions.forceCleaning || cleanNeeded) {
                                if (cleanFixedAtoms == null) {
                                    m.clean(theOptions.cleanDim, theOptions.cleanOpts);
                                } else {
                                    m.partialClean(theOptions.cleanDim,
                                            cleanFixedAtoms, theOptions.cleanOpts);
                                }
                            }
                            // m0 is compared rather than m because findLargestFragment may have
                            // replaced m with a fragment that is not the document's main graph.
                            if (m0 == doc.getMainMoleculeGraph()) {
                                mol = m;
                            }
                        }
                    }
                }
                // mol stays null when the main structure failed a condition or the document had
                // none.
                if (mol != null) {
                    if (fuseFragsTable != null) {
                        // fuse fragments to the molecule.
                        RgMolecule rgmol = null;
                        // A plain molecule becomes the root of a new RgMolecule with the same
                        // dimension, so the R-group loaders have a target.
                        if (mol instanceof RgMolecule) {
                            rgmol = (RgMolecule) mol;
                        } else {
                            rgmol = new RgMolecule();
                            rgmol.setDim(mol.getDim());
                            rgmol.setRoot(mol);
                        }
                        fuseFragments(rgmol, fuseFragsTable);
                        mol = rgmol;
                    }
                    if (molFieldsToRecords) {
                        hasMoreMols = writeMolWithFieldsAsRecords(mol);
                    } else {
                        hasMoreMols = write(mol);
                    }
                }
                // a record left out by -c is not the end of the input
                return mol == null || hasMoreMols;
            }
        }
        return false;
    }

    /**
     * Fuses fragments to the input RgMolecule.
     *
     * @param mol the input molecule
     * @param fuseFragsTable key is either "R" (for ordinary fragments) or
     * "R<i>" or "R<i>:<n>" (for R-group definition members) and value is the
     * file name with an optional molecule index range, e.g. R<i>:<n>: name of
     * the file that contains R<i> members that have <n> attachment points, R:
     * name of the file that contais ordinary fragments to be fused.
     * @throws IOException if an I/O error occurs
     */
    private static void fuseFragments(RgMolecule mol, Properties fuseFragsTable) throws IOException {
        // Entries are handled in Properties enumeration order, which is not the order the -R
        // options were given.
        Enumeration<?> keys = fuseFragsTable.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = fuseFragsTable.getProperty(key);
            // get index range from value if specified:
            String file = value;
            IntRange range = null;
            // Example "frags.mrv:20-": the text after the last colon, "20-", is a valid range, so
            // the file is "frags.mrv" with that range. If the text after the last colon is not a
            // valid range, the whole value is the file name and range stays null.
            int k = value.lastIndexOf(':');
            if (k != -1) {
                String rangeString = value.substring(k + 1);
                if (IntRange.isValidRangeString(rangeString)) {
                    file = value.substring(0, k);
                    range = new IntRange(rangeString);
                }
            }
            if (key.equals("R")) {
                // ordinary fragments to be fused
                loadFragments(mol, file, range);
            } else {
                // R-group members
                int attach = -1;
                // Example key "R1:2": attach becomes 2 and the key is cut to "R1", so rgroupID is
                // 1. A key whose number does not parse makes Integer.parseInt throw
                // NumberFormatException.
                k = key.indexOf(':');
                if (k != -1) {
                    attach = Integer.parseInt(key.substring(k + 1));
                    key = key.substring(0, k);
                }
                int rgroupID = Integer.parseInt(key.substring(1));
                loadRgroupMembers(mol, file, range, rgroupID, attach);
            }
        }
    }

    /**
     * Opens the file by name, loads its fragments (restricted to range when one was given) into
     * mol, then closes the importer.
     */
    private static void loadFragments(RgMolecule mol, String file, IntRange range) throws IOException {
        MolImporter importer = new MolImporter(file);
        MolFragLoader loader = new MolFragLoader(importer);
        loader.setRange(range);
        loader.loadFrags(mol, true);
        importer.close();
    }

    private static void loadRgroupMembers(RgMolecule mol, String file, IntRange range,
            int rgroupID, int attach) throws IOException {
        MolImporter importer = new MolImporter(file);
        MolFragLoader loader = new MolFragLoader(importer);
        loader.setRange(range);
        // The attachment-count filter is set only when the key gave ":<n>".
        if (attach != -1) {
            loader.setFilter(new MolFragLoader.RgroupAttachmentCountFilter(attach));
        }
        // Members are loaded first and then arranged, so the arrangement covers every member just
        // added.
        loader.loadRgroupMembers(mol, rgroupID);
        loader.arrangeRgroupMembers(mol);
        importer.close();
    }

    /**
     * Writes the moleculewith expanding all molecule type fields to separate
     * records. Returns false if the exporter stopped accepting molecules.
     */
    @SuppressWarnings("unchecked")
    private boolean writeMolWithFieldsAsRecords(Molecule mol) throws MolExportException, IOException {
        // Molecule-typed properties, except those referring to mol itself, are moved out of mol
        // and collected. The parent is then written first, followed by each extracted molecule in
        // property order; the method stops at the first write that returns false.
        List<Molecule> xmols = null;
        MPropertyContainer p = mol.properties();
        for (Iterator<MProp> it = p.getPropList().iterator(); it.hasNext();) {
            MProp prop = it.next();
            if (prop instanceof MMoleculeProp && !mol.isSelfReference(prop)) {
                MMoleculeProp molp = (MMoleculeProp) prop;
                if (xmols == null) {
                    xmols = new ArrayList<Molecule>();
                }
                xmols.add(molp.getMolecule());
                p.remove(molp);
            }
        }
        if (!write(mol)) {
            return false;
        }
        if (xmols != null) {
            for (Iterator<Molecule> it = xmols.iterator(); it.hasNext();) {
                Molecule m = it.next();
                if (!write(m)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With ignoreError, a read failure gives an empty placeholder molecule so the record count
     * stays aligned; for name input the raw text is kept as its name. The frames of a molecule
     * movie (a multi-frame XYZ file) are returned one by one, each as a record.
     */
    private MDocument readDoc() throws IOException {
        try {
            // Frames queued from an earlier movie are handed out before anything new is read.
            // Example: a three-frame file gives three records from a single importer read, and
            // inMolIndex counts the frames.
            if (movieFrames.isEmpty()) {
                MDocument doc = molimp.readDoc(molBuf.getDocument(), molBuf);
                if (doc == null || doc.getMoleculeMovie() == null) {
                    return doc;
                }
                for (Molecule frame : doc.getMoleculeMovie().getMolecules()) {
                    // Frames are cloned because molBuf, which holds the first frame, is reused by
                    // the next read.
                    movieFrames.add(frame.cloneMolecule());
                }
                new MDocument(molBuf); // the buffer, the movie's first frame, gets a document of its own again
            }
            return new MDocument(movieFrames.poll());
        } catch (Exception e) {
            if (ignoreError) {
                printError(e, verbose);
                Molecule empty = new Molecule();
                String format = molimp.getFormat();
                // For name input the raw text that failed to parse is kept as the placeholder's
                // name, so the record can still be identified in the output.
                if (format.equals("name") || format.startsWith("name:")) {
                    empty.setName(molimp.getGrabbedMoleculeString().trim());
                }
                return new MDocument(empty);
            } else {
                // Other checked exceptions leave the catch and reach the final return null, which
                // convert0 treats as the end of the input.
                if (e instanceof IOException) {
                    throw (IOException) e;
                } else if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
            }
        }
        return null;
    }

    /**
     * Exports the molecule, or in union mode only collects it. A false result from the exporter
     * closes it and returns false, which ends the current input. Under ignoreError, a failed
     * export writes an empty molecule so later records keep their positions; otherwise the error
     * is rethrown as MolFormatException.
     */
    private boolean write(Molecule mol) throws MolExportException, IOException {
        if (unionList == null) {
            try {
                if (exporter.write(mol)) {
                    return true;
                } else {
                    exporter.close();
                    return false;
                }
            } catch (Exception e) {
                if (ignoreError) {
                    printError(e, verbose);
                    exporter.write(new Molecule());
                    return true;
                }
                throw new MolFormatException(e);
            }
        } else {
            unionList.add(mol);
        }
        return true;
    }

    /**
     * Gives the output file pointer.
     *
     * @return the output file pointer.
     * @exception IOException Signals that an I/O exception has occurred.
     */
    public long otell() throws IOException {
        // Only available when the converter opened the output file itself; stream outputs have no
        // oraf.
        if (oraf == null) {
            throw new IOException("MolConverter cannot determine output file position");
        }
        return oraf.getFilePointer();
    }

    /**
     * Closes the converter.
     *
     * @exception IOException if an I/O error occurs
     */
    public void close() throws IOException {
        // Option 1 is the default close mode.
        close(1);
    }

    /**
     * Closes the converter.
     *
     * @param opts the option passed to the exporter closing method.
     *
     * @exception IOException if an I/O error occurs
     * @see MolExporter#close
     */
    public void close(int opts) throws IOException {
        // When this converter created the output stream, option 1 is used whatever opts says.
        exporter.close(ownsTheOutputStream ? 1 : opts);
        if (oraf != null) {
            oraf.close();
        }
        if (molimp != null) {
            molimp.close();
        }
    }

    private void printError(Throwable ex, int verbosity) {
        Object o = theOptions.inFiles.get(inFileIndex);
        String s = "";
        if (o instanceof String) {
            s += (String) o + ":";
        } else if (o instanceof File) {
            s += ((File) o).getPath() + ":";
        }
        int lc = 0;
        // Only MolFormatException carries a line number; 0 means unknown and is left out.
        if (ex instanceof MolFormatException) {
            MolFormatException mex = (MolFormatException) ex;
            int n = mex.getLineNumberInFile();
            if (n != 0) {
                lc = n;
            }
        }
        if (lc != 0) {
            s += lc + ":";
        }
        if (ex instanceof MolExportException) {
            s += " cannot convert molecule";
            int molIndex = ((MolExportException) ex).getMolIndex();
            // -1 from the exception falls back to the current record index; both are 0-based and
            // shown plus 1.
            if (molIndex == -1) {
                molIndex = inMolIndex;
            }
            if (molIndex != -1) {
                s += " " + (molIndex + 1);
            }
            s += " to " + exporter.getFormat();
        } else {
            // The molecule number is shown only after the first record, and only when it is below
            // the line number or no line is known.
            if (inMolIndex > 0 && (inMolIndex + 1 < lc || lc == 0)) {
                s += " error in molecule " + (inMolIndex + 1);
            } else {
                s += " error";
            }
        }
        if (verbosity > 1) {
            System.err.println(s);
            Throwable t = ex;
            if (verbosity == 2) {
                while (t.getCause() != null) {
                    t = t.getCause();
                }
            }
            t.printStackTrace();
        } else {
            if (s.length() != 0) {
                s += ": ";
            }
            Throwable t = ex;
            while (t.getCause() != null) {
                t = t.getCause();
            }
            if (t.getMessage() != null) {
                s += t.getMessage();
            } else {
                // in case of no message (in case of Errors for example)
                // print name of exception
                s += t.getClass().getName();
            }
            System.err.println(s);
        }
    }

    /**
     * Names are lowercased before the property lookup. A missing property fails its condition, and
     * all conditions must hold (logical AND).
     */
    private boolean condOK(Molecule m) {
        for (int i = 0; i < condNames.length; i++) {
            String condName = condNames[i].toLowerCase();
            String propValue = m.getProperty(condName);
            if (propValue == null
                    || !checkCond(propValue, condOPs[i], condValues[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares as numbers when both sides parse as floats, otherwise lexicographically. Example:
     * "10" against "9" with GREATER is true as numbers, but as strings "10" sorts before "9". LESS
     * leaves the switch and reaches the final less-than return; an unknown code returns false.
     */
    private boolean checkCond(String a, int op, String b) {
        float fa, fb;
        try {
            fa = Float.parseFloat(a);
            fb = Float.parseFloat(b);
        } catch (Throwable t) {
            // compare them as strings
            int res = a.compareTo(b);
            switch (op) {
                case LESS:
                    break;
                case LESS_OR_EQUAL:
                    return res <= 0;
                case EQUAL:
                    return res == 0;
                case GREATER_OR_EQUAL:
                    return res >= 0;
                case GREATER:
                    return res > 0;
                default:
                    return false;
            }
            return res < 0;
        }
        switch (op) {
            case LESS:
                break;
            case LESS_OR_EQUAL:
                return fa <= fb;
            case EQUAL:
                return fa == fb;
            case GREATER_OR_EQUAL:
                return fa >= fb;
            case GREATER:
                return fa > fb;
            default:
                return false;
        }
        return fa < fb;
    }

    /**
     * Turns a command-line argument into an in-memory input stream (using the platform default
     * charset) and returns the format it was read as, or null when none was recognised; the caller
     * then checks whether the argument was meant as a file. When format is null (or one of the two
     * literal option names), brace options are split off the argument; otherwise the whole
     * argument is data.
     */
    private static String readInputStringFromCommandLine(String arg, Builder mcbld,
            String format, String formatOption) {

        String[] formatAndOptsFromArg;
        String usedFormat = format;
        if (format != null && !format.equals("--peptide") && !format.equals("--na")) {
            formatAndOptsFromArg = new String[]{arg, null};
        } else {
            formatAndOptsFromArg = MFileFormatUtil.splitFileAndOptions(arg);
        }
        byte[] data = formatAndOptsFromArg[0].getBytes();
        InputStream is = new ByteArrayInputStream(data);
        String optsFromArg = formatAndOptsFromArg[1];
        // A -f value must agree with both the given format and the brace options, or checkFormat
        // throws IllegalArgumentException.
        checkFormat(format, formatOption);
        checkFormat(optsFromArg, formatOption);

        // -f wins over any format or options from the argument, and its format name is returned.
        if (formatOption != null) { // overwrite the input format
            mcbld.addInput(is, formatOption);
            usedFormat = MFileFormatUtil.splitFormatAndOptions(formatOption)[0];
        } else {
            if (optsFromArg == null) {
                usedFormat = processNoImportOption(mcbld, format, usedFormat, formatAndOptsFromArg,
                        is);
            } else {
                usedFormat = processImportOption(mcbld, format, usedFormat,
                        formatAndOptsFromArg, is, optsFromArg);
            }
        }
        return usedFormat;
    }

    private static String processImportOption(Builder mcbld,
            String format,
            String usedFormat,
            String[] formatAndOptsFromArg,
            InputStream is,
            String optsFromArg) {
        // Example "CCO{MULTISET}": the options name no format, so without a given format the line
        // is recognised from the text; if recognition fails, "cxsmiles:" plus the options is used.
        String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(optsFromArg);
        if (fmtopts[0] == null) {
            if (format == null) {
                usedFormat = MFileFormatUtil.recognizeOneLineFormat(formatAndOptsFromArg[0]);
                String opts = (fmtopts[1] == null) ? "" : fmtopts[1];
                optsFromArg = (usedFormat != null) ? usedFormat + ":" + opts : "cxsmiles:" + opts;
            } else {
                optsFromArg = format + ((format.contains(":")) ? ":" : "") + fmtopts[1];
            }
        } else { // fmtopts[0] != null
            // When the options name a format, it is looked up among the format names findFormats
            // returns for these flags. A match makes that the returned format; otherwise null is
            // returned.
            MFileFormat[] singleLineFormats = MFileFormatUtil.findFormats(null, 65538L, 65538L);
            boolean specifiedFormatIsSingleLine = false;
            for (MFileFormat fmt : singleLineFormats) {
                for (String formatName : fmt.getNames()) {
                    if (formatName.equals(fmtopts[0])) {
                        specifiedFormatIsSingleLine = true;
                        break;
                    }
                }
            }
            // If the importable format is specified as a one line format, the input String is treated as input.
            // Otherwise it is treated as external file.
            usedFormat = (specifiedFormatIsSingleLine) ? fmtopts[0] : null;
        }
        mcbld.addInput(is, optsFromArg);
        return usedFormat;
    }

    /**
     * Without brace options the input gets "fmt:" for a recognised or given format. An
     * unrecognised line gets null options, which addInput stores as "". A given format that
     * already contains a colon, such as "peptide:1", gains one more, giving "peptide:1:".
     */
    private static String processNoImportOption(Builder mcbld, String format, String usedFormat,
            String[] formatAndOptsFromArg, InputStream is) {
        String optsFromArg;
        if (format == null) {
            usedFormat = MFileFormatUtil.recognizeOneLineFormat(formatAndOptsFromArg[0]);
            optsFromArg = (usedFormat != null) ? usedFormat + ":" : null;
        } else { // format != null
            optsFromArg = format + ((format.contains(":")) ? ":" : "");
        }
        mcbld.addInput(is, optsFromArg);
        return usedFormat;
    }

    /**
     * Only checks when both are given; the format parts and the option parts must each be equal.
     */
    private static void checkFormat(String format, String formatOption) {
        if (format != null && formatOption != null) {
            String[] splitOption = MFileFormatUtil.splitFormatAndOptions(format);
            String[] splitFormatOption = MFileFormatUtil.splitFormatAndOptions(formatOption);
            if (!splitOption[0].equals(splitFormatOption[0])) {
                throw new IllegalArgumentException("Format declaration does not match. " + splitOption[0] + " vs " + splitFormatOption[0]);
            } else if (!splitOption[1].equals(splitFormatOption[1])) {
                throw new IllegalArgumentException("Import option declaration does not match "
                        + splitOption[1] + " vs " + splitFormatOption[1]);
            }
        }
    }

    /**
     * Writes the help text line by line, replacing %{...} placeholders with wrapped format lists.
     * jref carries the current column: it starts at the placeholder's position and getFormatList
     * advances it. If the text after the placeholder would pass column 80, a line break and four
     * spaces are put before it. Each line is written in the default charset followed by NL.
     */
    private static void writeHelpTo(OutputStream out, String strhelp) throws IOException {
        final String[] macros = {
            "%{MOLECULE_FORMATS}",
            "%{GRAPHICS_FORMATS}",
            "%{ARCHIVE_FORMATS}",};

        int linestarti = 0;
        while (linestarti >= 0 && linestarti < strhelp.length()) {
            int lineendi = strhelp.indexOf('\n', linestarti);
            if (lineendi < 0) {
                lineendi = strhelp.length();
            }
            String line = strhelp.substring(linestarti, lineendi);

            for (int i = 0; i < macros.length; i++) {
                int j = line.indexOf(macros[i]);

                while (j >= 0) {
                    int[] jref = {j};
                    String val = processMacro(macros[i], jref);
                    if (val == null) {
                        throw new RuntimeException(
                                macros[i] + ": unknown macro");
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append(line.substring(0, j));
                    sb.append(val);
                    int remaining = line.length() - j - macros[i].length();
                    if (jref[0] + remaining > 80) {
                        sb.append(NL + "    ");
                    }
                    sb.append(line.substring(j + macros[i].length()));
                    // The next occurrence is searched in the line as it was before this
                    // replacement, starting past the inserted value's length.
                    j = line.indexOf(macros[i], j + val.length());
                    line = sb.toString();
                }
            }

            linestarti = lineendi + 1;
            out.write(line.getBytes());
            out.write(NL.getBytes());
        }
        out.flush();

    }

    /**
     * Returns null for an unknown placeholder, which writeHelpTo turns into a RuntimeException.
     */
    private static final String processMacro(String macro, int[] iref) {
        String val;

        val = getFormatList(macro, iref);

        return val;
    }

    /**
     * Maps each placeholder to the flag and mask passed to findFormats, and lists the result for
     * an 80-column width with a 4-space indent.
     */
    private static final String getFormatList(String macro, int[] iref) {
        long f, mask;

        if (macro.equals("%{MOLECULE_FORMATS}")) {
            f = 1L;
            mask = 385L;
        } else if (macro.equals("%{GRAPHICS_FORMATS}")) {
            f = 256L;
            mask = 272L;
        } else if (macro.equals("%{ARCHIVE_FORMATS}")) {
            f = 128L;
            mask = 128L;
        } else {
            return null;
        }

        return getFormatList(f, mask, iref, 80, NL, 4);
    }

    /**
     * Collects the distinct format names in the order found, puts a comma after each but the last,
     * and wraps. Example starting at column 70: "smiles," (7 chars) fits since 70+7+1 < 80, so a
     * space and the name bring the column to 78. Then "sdf," gives 78+4+1 = 83, so a newline and
     * four spaces reset the column to 4 and the name ends at 8. The first name never gets a
     * leading space.
     */
    private static final String getFormatList(long f, long mask, int[] i, int cols,
            String nl, int startcol) {
        MFileFormat[] mff = MFileFormatUtil.findFormats(null, f, mask);
        StringBuilder sb = new StringBuilder();
        List<String> list = new ArrayList<String>();
        for (int j = 0; j < mff.length; j++) {
            String[] names = mff[j].getNames();
            for (int k = 0; k < names.length; k++) {
                if (!list.contains(names[k])) {
                    list.add(names[k]);
                }
            }
        }
        for (int j = 0; j < list.size(); j++) {
            String s = list.get(j);
            if (j < list.size() - 1) {
                s += ",";
            }
            if (i[0] + s.length() + 1 < cols) {
                if (j != 0) {
                    sb.append(' ');
                    i[0]++;
                }
            } else {
                sb.append(nl);
                for (int l = 0; l < startcol; l++) {
                    sb.append(' ');
                }
                i[0] = startcol;
            }
            sb.append(s);
            i[0] += s.length();
        }
        return sb.toString();
    }

    /**
     * Only String inputs are measured; any File or stream input makes it return -1, so main then
     * shows counts without percentages. A missing file adds 0, since File.length returns 0 for it.
     */
    private long sumInputFileLengths() {
        long n = 0L;
        for (int i = 0; i < theOptions.inFiles.size(); i++) {
            Object o = theOptions.inFiles.get(i);
            File f = null;
            if (o instanceof String) {
                f = new File((String) o);
            }
            if (f == null) {
                return -1L;
            }
            long l = f.length();
            n += l;
        }
        return n;
    }

    /**
     * Pads the encoding name to 21 characters ("default[]" plus 12) so the input names line up;
     * e.g. "UTF-8" gets 16 trailing spaces before the separating space and the name.
     */
    private static void printEncoding(String encoding, String name) {
        int maxnamelen = 12;
        int w = "default[]".length() + maxnamelen;
        String enc = encoding;
        if (enc.length() < w) {
            enc = (encoding + "                    ").substring(0, w);
        }
        System.out.println(enc + " " + name);
    }

    /**
     * Prints the detected encoding of each String or stream input; streams are shown as "-", and
     * File inputs are skipped. An input that cannot be opened prints ERROR and the loop continues.
     */
    private static void queryEncoding(List<Object> inFiles, String encopt) {
        for (Iterator<Object> it = inFiles.iterator(); it.hasNext();) {
            Object o = it.next();
            MolInputStream mis = null;
            String name = "-";
            try {
                if (o instanceof InputStream) {
                    mis = new MolInputStream((InputStream) o, null, encopt);
                } else if (o instanceof String) {
                    name = (String) o;
                    mis = new MolInputStream(new FileInputStream(name), null, encopt);
                }
                if (mis != null) {
                    Encoding enc = mis.getEncoding();
                    String encname = (enc != null) ? enc.name() : "default[" + Encoding.DEFAULT.name() + "]";
                    printEncoding(encname, name);
                }
            } catch (IOException ex) {
                printEncoding("ERROR", name);
            }
        }
    }

    /**
     * Creates a MolConverter object based on the parsed command line arguments.
     *
     * @param instream the inputStream used as standard input on the command
     * line
     * @param outstream the outputStream used as standard output on the command
     * line
     * @param args the command line arguments. Run the program without
     * arguments for more info.
     * @param verbosityLevel the integer type verbosity level.
     * @return the MolConverter object based on the parsed arguments.
     * @throws IOException promoted from MolConverter tp builder
     */
    public static MolConverter createMolConverter(
            InputStream instream,
            OutputStream outstream,
            String[] args,
            int[] verbosityLevel) throws IOException {
        // Parses molconvert arguments into a configured converter. Returns null when help or
        // encoding output was printed, or after a fatal error when exit() does not end the JVM;
        // library callers that pass outstream get exceptions instead of exits for most errors. The
        // first non-option argument is the output format, and later ones are inputs.
        InputStream defaultIn = System.in;
        OutputStream defaultOut = System.out;
        OutputStream defaultErr = System.err;
        InputStream is;

        if (instream != null) {
            defaultIn = instream;
        }
        // With an explicit outstream, both help and error help text go to it.
        if (outstream != null) {
            defaultOut = outstream;
            defaultErr = outstream;
        }
        String s;
        int verbose = 0;

        boolean ignoreError = false;
        boolean removeSmallFrags = false;
        boolean removeH = false;
        boolean molFieldsToRecords = false;
        String outfname = null;
        String outfmt = null;
        boolean forceCleaning = false;
        int cleanDim = 2;
        String cleanOpts = "";
        int[] cleanFixedAtoms = null;
        Builder mcbld = new Builder();
        String[] condNames = null;
        int[] condOPs = null;
        String[] condValues = null;
        String[] incFields = null;
        Properties fuseFragsTable = null;
        IntRange molIndexRange = null;
        boolean union = false;
        MolConverter mc;
        int threadCount = -1;

        // -f is collected from all arguments first, so it also applies to inputs listed before it;
        // the loop below only skips its value.
        String importOptions = preParseFormatOption(args);
        logger.finest("input format from -f set to " + importOptions);
        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                s = args[i];
                // A lone "-" reads standard input, which is only allowed in command-line use where
                // no instream was given.
                if (s.equals("-")) {
                    if (instream != null) {
                        throw new IllegalArgumentException(
                                "Invalid option: '-' (standard input) is allowed only"
                                + " in case of command line usage");
                    }
                    mcbld.addInput(System.in, ((importOptions == null) ? "" : importOptions));
                } else if (s.startsWith("-{") && s.endsWith("}")
                        || s.startsWith("-(") && s.endsWith(")")) {
                    if (instream != null) {
                        throw new IllegalArgumentException(
                                "Invalid option: '-' (standard input) is allowed only"
                                + " in case of command line usage");
                    }
                    mcbld.addInput(System.in, s.substring(2, s.length() - 1));
                } else if (s.equals("--mol-fields-to-records")) {
                    molFieldsToRecords = true;
                } else if (s.equals("--smiles") || s.equals("--smarts")) {
                    if (instream != null) {
                        throw new IllegalArgumentException("Invalid option: " + s + " is allowed only "
                                + "in case of command line usage");
                    }
                    String fmt = null;
                    // The plain options map to the extended formats.
                    if (s.equals("--smiles")) {
                        fmt = "cxsmiles";
                    } else if (s.equals("--smarts")) {
                        fmt = "cxsmarts";
                    }
                    i++;
                    readInputStringFromCommandLine(args[i], mcbld, fmt, importOptions);
                } else if (s.equals("--peptide")) {
                    if (instream != null) {
                        throw new IllegalArgumentException("Invalid option: " + s + " is allowed only "
                                + "in case of command line usage");
                    }
                    String fmt;
                    // The next argument is tested for a 1-letter sequence; anything else is read
                    // as 3-letter.
                    if (PeptideRecognizer.canBe1LetterPeptide(args[i + 1])) { // is 1-letter peptide
                        fmt = "peptide:1";
                    } else { // must be 3-, letter peptide
                        fmt = "peptide:3";
                    }
                    i++;
                    readInputStringFromCommandLine(args[i], mcbld, fmt, importOptions);
                } else if (s.equals("--concurrent")) {
                    i++;
                    threadCount = Integer.parseInt(args[i]);
                } else if (s.indexOf("--na") == 0) {
                    if (instream != null) {
                        throw new IllegalArgumentException("Invalid option: " + s + " is allowed only "
                                + "in case of command line usage");
                    }
                    // Defaulting the output format to mrv means the next plain argument is treated
                    // as an input rather than as the output format.
                    if (outfmt == null) {
                        outfmt = "mrv";
                    }
                    String fmt;
                    if (NucleicAcidRecognizer.canBeDNASequence(args[i + 1])) {
                        fmt = "dna";
                    } else if (NucleicAcidRecognizer.canBeRNASequence(args[i + 1])) {
                        fmt = "rna";
                    } else {
                        throw new MolFormatException("Sequence " + args[i + 1]
                                + " was not recognised either DNA or RNA");
                    }
                    i++;
                    readInputStringFromCommandLine(args[i], mcbld, fmt, importOptions);
                } else if (s.charAt(0) == '-') {
                    for (int j = 1; j < s.length(); j++) {
                        char c = s.charAt(j);
                        switch (c) {
                            case 'h':
                                writeHelpTo(defaultOut, HELP_BASIC);
                                return null;
                            case 'H':
                                j++;
                                // A bare "-H" yields 0 and falls through to "No such help topic".
                                c = (j < s.length()) ? s.charAt(j) : 0;
                                if (c == 'o') {
                                    writeHelpTo(defaultOut, HELP_MOL_FORMATS);
                                } else if (c == 'i') {
                                    writeHelpTo(defaultOut, HELP_IMPORT);
                                } else if (c == 'g') {
                                    writeHelpTo(defaultOut, HELP_GRAPHICS);
                                } else if (c == '3' && s.length() > j + 1
                                        && s.charAt(j + 1) == 'D') {
                                    j++;
                                    Clean3DIface mm = null;
                                    try {
                                        // The 3D cleaner is loaded by name at run time. A
                                        // SecurityException is rethrown; other failures are
                                        // printed, and then no 3D help is shown.
                                        mm = (Clean3DIface) MarvinModule.load(
                                                "beldetia.calculations.clean.Clean3D", null);
                                    } catch (SecurityException sex) {
                                        throw sex;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    if (mm != null) {
                                        writeHelpTo(defaultErr, mm.getHelpMessage());
                                    }
                                } else {
                                    writeHelpTo(defaultErr, "No such help topic");
                                    // Standalone use ends the process; library use just returns
                                    // null below.
                                    if (outstream == null) {
                                        exit(1);
                                    }
                                }
                                return null;
                            case 'v':
                                verbose++;
                                break;

                            case 'I':
                                // The next argument holds the 1-based range, which init and
                                // convert0 turn into 0-based indexes.
                                molIndexRange = new IntRange(args[++i]);
                                break;

                            case 'o':
                                if (outstream != null) {
                                    throw new IllegalArgumentException("Invalid option: '-o'");
                                }
                                outfname = parseOutFile(args, i + 1, outfname);
                                i++;
                                break;

                            case 'm':
                                mcbld.setOutputFlags(2); // multiple output files
                                break;

                            case 's':
                                if (instream != null) {
                                    throw new IllegalArgumentException("Invalid option: '-s'");
                                }
                                i++;
                                readInputStringFromCommandLine(args[i], mcbld, null, importOptions);
                                break;

                            case 'e':
                                i++;
                                mcbld.setEncodings(args[i]);
                                break;

                            case 'R':
                                if (fuseFragsTable == null) {
                                    fuseFragsTable = new Properties();
                                }
                                // The key is the rest of the argument from the 'R', e.g. "-R1:2"
                                // gives "R1:2". Moving j to the end keeps the digits and colon
                                // from being read as further options.
                                String key = args[i].substring(j);
                                i++;
                                fuseFragsTable.put(key, args[i]);
                                j = s.length() - 1;
                                break;

                            case 'g':
                                ignoreError = true;
                                break;

                            case 'Y':
                                removeH = true;
                                break;

                            case 'F':
                                removeSmallFrags = true;
                                break;

                            case 'T':
                                i++;
                                incFields = parseFields(args[i]);
                                break;

                            case 'U':
                                union = true;
                                break;

                            case 'c':
                                // The number of '&'-separated tokens sizes the three parallel
                                // condition arrays.
                                StringTokenizer st = new StringTokenizer(args[++i], "&");
                                int condCount = st.countTokens();
                                condNames = new String[condCount];
                                condOPs = new int[condCount];
                                condValues = new String[condCount];
                                parseSDFConditions(st, condNames, condOPs, condValues);
                                break;

                            // The value was already taken by preParseFormatOption, so it is only
                            // skipped here.
                            case 'f':
                                i++;
                                break;
                            case '0':
                                cleanDim = 0;
                                forceCleaning = true;
                                break;
                            // Example "-3:S{fine}": at least two characters follow the '3', the
                            // next one is ':', so cleanOpts becomes "S{fine}" and the rest of the
                            // argument is consumed.
                            case '3':
                                cleanOpts = "";
                                cleanDim = 3;
                                forceCleaning = true;
                                if (j < s.length() - 2) {
                                    c = s.charAt(j + 1);
                                    if (c == ':' || c == '=') {
                                        cleanOpts = s.substring(j + 2);
                                        j = s.length() - 1;
                                    }
                                }
                                break;

                            // Example "-2:e:F1,3": f is 5, the parsed integers are decremented to
                            // 0-based, and the ':' before the F moves f to 4, so cleanOpts is
                            // substring(3, 4) = "e". For "-2:F1", f moves to 2 = j+1, so cleanOpts
                            // keeps its previous value.
                            case '2':
                                cleanDim = 2;
                                forceCleaning = true;
                                if (j < s.length() - 2) {
                                    c = s.charAt(j + 1);
                                    if (c == ':' || c == '=') {
                                        int f = s.indexOf("F");
                                        if (f == -1) {
                                            f = s.length();
                                        } else {
                                            cleanFixedAtoms = StringUtil.parseInts(s.substring(f));
                                            for (int z = 0; z < cleanFixedAtoms.length; z++) {
                                                cleanFixedAtoms[z]--;
                                            }
                                            if (s.charAt(f - 1) == ':') {
                                                f--;
                                            }
                                        }
                                        if (f != j + 1) {
                                            cleanOpts = s.substring(j + 2, f);
                                        }
                                        j = s.length() - 1;
                                    }
                                }
                                break;

                            // In library use an unknown option only prints a message and parsing
                            // continues.
                            default:
                                writeHelpTo(defaultErr, "Unknown option: -" + c);
                                writeHelpTo(defaultErr, "Use -h for help.");
                                if (outstream == null) {
                                    exit(1);
                                }
                                break;
                        }
                    }
                } else {
                    if (outfmt == null) {
                        outfmt = s;
                    } else if (outstream != null) {
                        // Library callers may not name files; a plain argument there is read as a
                        // molecule string.
                        if (new File(s).exists()) {
                            throw new IllegalArgumentException("Files are not allowed: " + s);
                        } else {
                            readInputStringFromCommandLine(args[i], mcbld, null, importOptions);
                        }
                    } else {
                        String[] ss = MFileFormatUtil.splitFileAndOptions(s);

                        boolean tryAsSmiles = false;
                        // A name that is not an existing file is first tried as a one-line
                        // molecule string.
                        if (!new File(ss[0]).exists()) {
                            tryAsSmiles = true;
                        }

                        if (!tryAsSmiles) {
                            addInputFile(mcbld, importOptions, ss);
                        } else {
                            String format = readInputStringFromCommandLine(args[i], mcbld, null, importOptions);

                            // Only when no format was recognised is the name opened as a file, to
                            // report "not found" or "cannot open" and exit.
                            if (format == null) {
                                try {
                                    is = new FileInputStream(ss[0]);
                                    is.close();
                                } catch (FileNotFoundException ex) {
                                    System.err.println(ss[0].concat(": not found"));
                                    exit(1);

                                } catch (IOException ex) {
                                    System.err.println(ss[0].concat(": cannot open"));
                                    exit(1);
                                }
                            }
                        }
                    }
                }
            }

            if (outfmt == null) {
                System.err.println("Output format is not specified. " + "Use the \"-h\" option to consult with the help.");
                // The return only runs when exit() throws.
                exit(1);
                return null;
            }

            // With no inputs given, instream (or standard input) is read with the -f options.
            if (mcbld.getInputCount() == 0) {
                mcbld.addInput(defaultIn, ((importOptions == null) ? "" : importOptions));
            }

            if (outfmt.equals("query-encoding")) {
                queryEncoding(mcbld.inFiles, mcbld.inputEncoding);
                return null;
            }

            logger.finest("after parses import options are " + importOptions
                    + "\n while mcbld has " + mcbld.inOptions.toString() + " as format");
            mc = null;
            try {
                // -T fields are folded into SMILES-family formats as "T<f1>:<f2>...". Example:
                // "smiles" with fields ID and NAME gives "smiles:TID:NAME", and "smiles:a" gives
                // "smiles:a,TID:NAME".
                if (incFields != null && incFields.length > 0
                        && (outfmt.startsWith("smiles") || outfmt.startsWith("cxsmiles") || outfmt.startsWith("smarts") || outfmt.startsWith("cxsmarts"))) {
                    if (!outfmt.contains(":")) {
                        outfmt += ":";
                    }
                    if (!outfmt.endsWith(":")) {
                        outfmt += ",";
                    }
                    outfmt += "T";
                    for (int i = 0; i < incFields.length; i++) {
                        outfmt += incFields[i] + ((i == incFields.length - 1) ? "" : ":");
                    }
                }

                if (outfmt.startsWith("mol") || outfmt.startsWith("rxn")
                        || outfmt.startsWith("sdf") || outfmt.startsWith("rdf")
                        || outfmt.startsWith("rgf") || outfmt.startsWith("csmol") || outfmt.startsWith("csrxn")
                        || outfmt.startsWith("cssdf") || outfmt.startsWith("csrdf") || outfmt.startsWith("csrgf")) {
                    // With -0 on MDL-family outputs, ",omitClean0D" is appended to the export
                    // options.
                    if (forceCleaning && cleanDim == 0) {
                        outfmt += ",omitClean0D";
                    }
                }

                if (outfname != null) {
                    mcbld.setOutput(outfname, outfmt);
                } else {
                    mcbld.setOutput(defaultOut, outfmt);
                }
                // Newline translation is always on for command-line output.
                mcbld.setOutputFlags(1); // translate newlines
                mcbld.setFields(incFields);
                if (forceCleaning) {
                    mcbld.clean(cleanDim, cleanOpts);
                }

                mc = new MolConverter(mcbld, removeSmallFrags, removeH,
                        molFieldsToRecords, fuseFragsTable, molIndexRange,
                        union, condNames, condOPs, condValues,
                        cleanFixedAtoms, threadCount, ignoreError, verbose);

                if (verbosityLevel != null) {
                    verbosityLevel[0] = verbose;
                }
                return mc;

            } catch (NoClassDefFoundError ex) {
                // A missing Batik class gets a short hint; other missing classes get a stack
                // trace.
                s = ex.getMessage();
                if (s.startsWith("org/apache/batik/")) {
                    System.err.println(ERROR_BATIK_MISSING);
                } else {
                    ex.printStackTrace();
                }
                if (outstream != null) {
                    throw ex;
                }
                exit(1);

            } catch (Exception ex) {
                if (verbose > 1) {
                    ex.printStackTrace();
                } else {
                    System.err.println(ex.getMessage());
                }
                // Library callers get the failure wrapped as a RuntimeException instead of an
                // exit.
                if (outstream != null) {
                    throw new RuntimeException(ex);
                }
                exit(1);
            }

        } else {
            writeHelpTo(defaultOut, HELP_BASIC);
        }
        return null;
    }

    /**
     * Adds a file input. When -f was given, brace options on the name must equal it, or
     * IllegalArgumentException is thrown; without brace options the -f value is used.
     */
    private static void addInputFile(Builder mcbld,
            String importOptions, String[] ss) {
        if (importOptions != null) {
            if ((ss[1] != null) && !importOptions.equals(ss[1])) {
                // import options does not match
                if (ss[1] != null && !importOptions.equals(ss[1])) {
                    throw new IllegalArgumentException("Import options do not match");
                }
            } else { // ss[1] == null || importOptions.equals(ss[1])
                mcbld.addInput(ss[0], importOptions);
            }
        } else {
            mcbld.addInput(
                    ss[0],
                    (ss[1] == null) ? "" : ss[1]);
        }
    }

    /**
     * Returns the value after the single -f argument, or null if there is none; a second -f throws
     * IllegalArgumentException.
     */
    private static String preParseFormatOption(String[] args) {
        String importOptions = null;
        Iterator<String> iterator = Iterators.forArray(args);
        while (iterator.hasNext()) {
            String arg = iterator.next();
            if ("-f".equals(arg)) {
                if (importOptions != null) {
                    throw new IllegalArgumentException("Duplicate -f options: " + importOptions + " and " + iterator.next());
                }
                importOptions = iterator.next();
            }
        }
        return importOptions;
    }

    /**
     * The main method.
     */
    public static void main(String[] args) throws IOException {
        // One-element array through which createMolConverter reports the parsed verbosity.
        int[] theVerbose = new int[1];
        MolConverter mc = null;
        logger.finest("parameters: " + Arrays.toString(args));
        try {
            mc = createMolConverter(null, null, args, theVerbose);
        } catch (IllegalCharsetNameException ex) {
            System.err.println("Illegal input or output encoding name \"" + ex.getCharsetName() + "\"");
            exit(1);
        } catch (UnsupportedCharsetException ex) {
            System.err.println("Unsupported input or output encoding \"" + ex.getCharsetName() + "\"");
            exit(1);
        }
        // null means help or encoding output was printed, or a fatal error was already reported,
        // so there is nothing to convert.
        if (mc == null) {
            return;
        }
        // -1 when any input is not a named file, which turns off the percentage display.
        long totbytes = mc.sumInputFileLengths();
        int n = 0;
        long t, t0;
        t0 = System.currentTimeMillis();
        try {
            // convert
            while (mc.convert()) {
                n++;
                if (theVerbose[0] > 0) {
                    t = System.currentTimeMillis();
                    if ((t - t0) >= 1000L) {
                        if (totbytes > 0L) {
                            // Example: 2,500 of 10,000 bytes read gives 25, shown as " 25% n".
                            int percent = (int) (100L * mc.inBytesRead / totbytes);
                            String spercent;
                            if (percent < 10) {
                                spercent = "  " + percent;
                            } else {
                                spercent = " " + percent;
                            }
                            System.err.print(spercent + "% " + n + "\r");
                        } else {
                            System.err.print("" + n + "\r");
                        }
                        // t0 advances by whole seconds only, so progress prints about once a
                        // second without drift: t0 = 0 and t = 2500 make t0 2000.
                        t0 += 1000L * ((t - t0) / 1000L);
                    }
                }
            }

            // close
            OutputStream out = mc.theOptions.outputStream;
            // Option 2 is used when writing to standard output, and 1 otherwise.
            mc.close((out == System.out) ? 2 : 1);

        } catch (NoClassDefFoundError ex) {
            String s = ex.getMessage();
            if (s.startsWith("org/apache/batik/")) {
                System.err.println(ERROR_BATIK_MISSING);
            } else {
                ex.printStackTrace();
            }
            exit(1);
        } catch (IllegalCharsetNameException ex) {
            System.err.println("Illegal encoding name \"" + ex.getCharsetName() + "\"");
            mc.printError(ex, theVerbose[0]);
            exit(1);
        } catch (UnsupportedCharsetException ex) {
            System.err.println("Unsupported encoding \"" + ex.getCharsetName() + "\"");
            mc.printError(ex, theVerbose[0]);
            exit(1);
        } catch (IOException ex) {
            mc.printError(ex, theVerbose[0]);
            exit(1);
        } catch (Throwable ex) {
            mc.printError(ex, theVerbose[0]);
            ex.printStackTrace();
            exit(1);
        }

        if (theVerbose[0] > 0) {
            if (n == 0) {
                System.err.println("no structures found");
            } else {
                System.err.print(n + " molecule");
                if (n > 1) {
                    System.err.print("s");
                }
                System.err.println(" converted");
            }
        }
    }

    /**
     * Exit method that can be blocked by setting the static boolean isExitAllowed
     * to false.
     *
     * @param exitCode the exitCode of the program.
     */
    private static void exit(int exitCode) {
        // When exit is blocked, the flag is restored before throwing, so only the first exit per
        // blocked run throws.
        if (isExitAllowed) {
            System.exit(exitCode);
        } else {
            isExitAllowed = true;
            throw new RuntimeException("molconvert exit:" + exitCode);
        }
    }

    /**
     * The main method that cannot call the System.exit method.
     *
     * @param args the arguments given in the command line call of this program.
     */
    public static void mainWithoutExit(String[] args) throws IOException {
        // The flag is static, so it is set for the whole JVM while main runs and restored
        // afterwards.
        isExitAllowed = false;
        main(args);
        isExitAllowed = true;
    }

    /**
     * Returns the argument at index i as the output file; a second -o reports an error and exits.
     */
    private static String parseOutFile(String[] args, int i, String out) { // '-o file' option
        String s;
        if (out != null) {
            System.err.println("error: more than one output file specified");
            exit(1);
            return null;
        }
        s = args[i];
        return s;
    }

    /**
     * Fills the parallel arrays from tokens like "MW<500", which gives name "MW", LESS and "500".
     * Two-character operators are tested before "=", ">" and "<", so "logP>=2" gives
     * GREATER_OR_EQUAL. indexOf(...) > 0 requires a non-empty name, and an unknown operator exits.
     */
    private static void parseSDFConditions(
            StringTokenizer st, String[] names, int[] ops, String[] values) {
        int condIndex = 0;
        while (st.hasMoreTokens()) {
            String condString = st.nextToken();
            String OPString = "";
            if (condString.indexOf(">=") > 0) {
                ops[condIndex] = GREATER_OR_EQUAL;
                OPString = ">=";
            } else if (condString.indexOf("<=") > 0) {
                ops[condIndex] = LESS_OR_EQUAL;
                OPString = "<=";
            } else if (condString.indexOf("=") > 0) {
                ops[condIndex] = EQUAL;
                OPString = "=";
            } else if (condString.indexOf(">") > 0) {
                ops[condIndex] = GREATER;
                OPString = ">";
            } else if (condString.indexOf("<") > 0) {
                ops[condIndex] = LESS;
                OPString = "<";
            } else {
                System.err.println("Unknown operator in " + condString);
                exit(1);
            }

            try {
                int index = condString.indexOf(OPString);
                names[condIndex] = condString.substring(0, index);
                values[condIndex] = condString.substring(index + OPString.length());

            } catch (Throwable t) {
                System.err.println("Error in condition: " + condString);
            }
            condIndex++;
        }
    }

    /**
     * Splits on ':' with backslash escapes: "a\:b:c" gives "a:b" and "c". An empty string gives
     * one empty field, and a trailing backslash is kept as a literal backslash.
     */
    private static String[] parseFields(String line) {
        List<String> fields = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\') {
                i++;
                if (i < line.length()) {
                    c = line.charAt(i);
                }
                sb.append(c);
            } else if (c == ':') {
                fields.add(sb.toString());
                sb.setLength(0); // clear

            } else {
                sb.append(c);
            }
        }
        fields.add(sb.toString());
        String[] f = new String[fields.size()];
        fields.toArray(f);
        return f;
    }

    /**
     * Copies the builder. Unless output flag 2 (multiple files) is set, it opens the named output
     * file itself, truncates it with setLength(0), and swaps the name for a stream on that file.
     * This marks the converter as owning the stream and makes otell available.
     */
    private Builder interpretOptions(Builder mcbld) throws IOException {
        Builder builder = mcbld.cloneBuilder();
        // flag 2: multiple output files
        if (builder.outputFilename != null && (builder.outputFlags & 2) == 0) {
            ownsTheOutputStream = true;
            oraf = new RandomAccessFile(builder.outputFilename, "rw");
            oraf.setLength(0);
            FileOutputStream fos = new FileOutputStream(oraf.getFD());
            builder.setOutput(fos, builder.formatAndOptions);
        }
        return builder;
    }

    /**
     * Kept for API compatibility only: the constructor and every overridden member throw
     * OptionsNotSupported, so no instance can be created.
     */
    @Deprecated
    public static class Options extends Builder {

        @Deprecated
        public Options() {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void addInput(File f, String opts) {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void addInput(InputStream is, String opts) {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void addInput(String fname, String opts) {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public MolConverter build() throws MolFormatException, MolExportException, IOException,
                IllegalArgumentException {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public Builder clean(int dim, String opts) {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public Builder clean(int dim) {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void clear() {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        protected Object clone() {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public int getInputCount() {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void setEncodings(String enc) {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void setFields(String[] fields) {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void setOutput(File f, String fmtopts) {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void setOutput(OutputStream out, String fmtopts) {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void setOutput(String fname, String fmtopts) {
            throw OptionsNotSupported;
        }

        @Override
        @Deprecated
        public void setOutputFlags(int outflags) {
            throw OptionsNotSupported;
        }
    }

    /**
     * Kept for compatibility; this and the other list-based constructors always throw
     * OptionsNotSupported.
     */
    @Deprecated
    public MolConverter(List<Object> inFiles, OutputStream out, String fmtopts, boolean useSysEOL)
            throws MolFormatException, MolExportException, IOException {
        throw OptionsNotSupported;
    }

    @Deprecated
    public MolConverter(List<Object> inFiles, String ofname, String fmtopts, boolean useSysEOL)
            throws MolFormatException, MolExportException, IOException {
        throw OptionsNotSupported;
    }

    @Deprecated
    public MolConverter(List<Object> inFiles, List<String> inOptions, String ofname, String fmtopts, boolean useSysEOL)
            throws MolFormatException, MolExportException, IOException, IllegalArgumentException {
        throw OptionsNotSupported;
    }

    @Deprecated
    public MolConverter(Options opts) throws MolFormatException, MolExportException, IOException,
            IllegalArgumentException {
        throw OptionsNotSupported;
    }

    @Deprecated
    public MolConverter(List<Object> inFiles, List<String> inOptions, OutputStream out, String fmtopts,
            boolean useSysEOL) throws MolFormatException, MolExportException, IOException {
        throw OptionsNotSupported;
    }

    @Deprecated
    public MolConverter(List<Object> inFiles, List<String> inOptions, OutputStream out, String fmtopts,
            boolean useSysEOL, String[] incFields) throws MolFormatException, MolExportException, IOException {
        throw OptionsNotSupported;
    }

    @Deprecated
    public MolConverter(List<Object> inFiles, List<String> inOptions, OutputStream out, String fmtopts,
            boolean useSysEOL, String[] incFields, String enc) throws MolFormatException, MolExportException, IOException {
        throw OptionsNotSupported;
    }
}
