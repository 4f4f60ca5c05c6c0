/*
 * Implements a command-line chemical structure search: target molecules come from files, standard
 * input, SMILES strings or a "DB:" table, and each is matched against one or more query
 * structures. The output is hits, non-hits, counts, per-hit match arrays or property values.
 * Control runs main → runSearch → setParameters → init → run. setParameters turns the arguments
 * into fields, the parallel inFiles/inOptions lists and the output stream. init reads the queries
 * and builds the exporter. run calls convert repeatedly; convert opens each source in turn and
 * asks convert0 for one molecule at a time, and convert0 decides a match through containsQuery. A
 * "DB:" source is handed to searchInDatabase instead, which runs JChemSearch passes and ends the
 * read loop. The exporter and printwr share ostream, and the index fields inFileIndex, inMolIndex,
 * outMolIndex and totalMolIndex are shared across these methods, so setParameters must run before
 * init, and init before run.
 */
package beldetia.jchem;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.io.MPropHandler;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.Similarity;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConfigTools;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.JCSearchUtil;
import beldetia.util.MolHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

import com.beldetia.version.VersionInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * Builds on SearchBase, from which this class inherits searchType, searchTypeSet,
 * targetStandardizer, ignoreError, dissimilarityThreshold, COUNT, LINE_SEP and the help fragments.
 * It hands the msearch option object to the base class through the two option overrides.
 */
public class Search extends SearchBase {

    /**
     * Full usage text. It is printed by -h and by main when there are no arguments. It is
     * assembled once at class load from the version string, literal lines and the two help
     * fragments supplied by the base class.
     */
    private static final String STR_HELP =
"JChem Search Utility " + VersionInfo.getVersion() + ", (C) 2000-2016 Example Labs Ltd." + LINE_SEP +
"Usage: jcsearch [options] [files...]" + LINE_SEP +
"   or  jcsearch [options] DB:[table name]" + LINE_SEP +
"With no file, or when file is -, read standard input." + LINE_SEP +
"When DB is specified, search is done in the database, using connection" + LINE_SEP +
"  information saved by other jchem programs (e.g. jcman)" + LINE_SEP +
"Output format: mol, rgf, sdf, csmol, csrgf, cssdf, cml, smiles, smarts, sybyl," + LINE_SEP +
"  pdb, pov or xyz (see -H)" + LINE_SEP +
"Options:" + LINE_SEP +
"-h         this help message" + LINE_SEP +
"-H         help on output file formats" + LINE_SEP +
"-q query   SMARTS string or name of file that contains the query structure(s)" + LINE_SEP +
"             (More than one can be specified.) In case of -t:d or --tautomer " + LINE_SEP +
"             expects SMILES instead of SMARTS." + LINE_SEP +
"-t:<type>  search type." + LINE_SEP +
"      -t:s                         substructure search (default)" + LINE_SEP +
"      -t:f                         full structure search" + LINE_SEP +
"      -t:ff                        full fragment search" + LINE_SEP +
"      -t:d                         duplicate search" + LINE_SEP +
"      -t:i[:dissim_threshold]      similarity search" + LINE_SEP +
"                                     (in case of mrv or sdf output, the" + LINE_SEP +
"                                     dissimilarity value is stored as molecule" + LINE_SEP +
"                                     property)" + LINE_SEP +
"      -t:u                         superstructure search " + LINE_SEP +
"                                     (default for query tables)" + LINE_SEP +
"      -t:c                         count all hits" + LINE_SEP +
"--hitColoring                  colors the hits depending on search type if the" + LINE_SEP +
"                               output format is MRV. " + LINE_SEP +
"--hitColor                     in case of hitColoring, specify color of hit" + LINE_SEP +
"                               atoms and bonds" + LINE_SEP +
"                                   examples: \"red\", \"blue\", \"#00FF00\" (green)" + LINE_SEP +
"--hitHomologyColor             in case of hitColoring, specify color of homology" + LINE_SEP +
"                               hit atoms and bonds" + LINE_SEP +
"                                   examples: \"red\", \"blue\", \"#00FF00\" (green)" + LINE_SEP +
"--nonHitColor                  in case of hitColoring, specify color of non-hit" + LINE_SEP +
"                               atoms and bonds" + LINE_SEP +
"                                   examples: \"red\", \"blue\", \"#00FF00\" (green)" + LINE_SEP +
"--nonHitColor3D                in case of hitColoring in 3D molecules, specify" + LINE_SEP +
"                               color of non-hit atoms and bonds" + LINE_SEP +
"                                   examples: \"red\", \"blue\", \"#00FF00\" (green)" + LINE_SEP +
"--removeUnusedDef              in case of markush search, remove unused R-group" + LINE_SEP +
"                               definitions. Default value is false." + LINE_SEP +
"--markushScreening:y/n         specify if screening should be used in case of" + LINE_SEP +
"                               markush search. Default value is y." + LINE_SEP +
"--haltOnError:y/n              specify how search should handle recoverable" + LINE_SEP +
"                               errors: stop or log and continue if possible." + LINE_SEP +
"                               Default value is y for normal structure searches" + LINE_SEP +
"                               and n for markush targets." + LINE_SEP +
"--markushDisplayMode:o/r/rhg   in case of markush searching and hit coloring," + LINE_SEP +
"                               specify the type of the resulting molecule." + LINE_SEP +
"      Values:" + LINE_SEP +
"        o   Default: The results is shown on the given target structure." + LINE_SEP +
"        r   Markush reduction to hit : The markush structure is reduced" + LINE_SEP +
"            according to the hit." + LINE_SEP +
"        rhg Markush reduction to hit and the homology groups" + LINE_SEP +
"            are expanded according to the matching part of the query." + LINE_SEP +
"            which can also be a single H atom or the empty set" + LINE_SEP +
"--align                      align or template based clean hits if DB option " + LINE_SEP +
"                             has been set, and output format is MRV." + LINE_SEP +
"      --align:r              rotate: if query molecule has 0 dimension, it" + LINE_SEP +
"                             will be cleaned in 2d for alignment." + LINE_SEP +
"      --align:p              partial clean (template based clean): if query " + LINE_SEP +
"                             molecule has 0 dimension, same as rotate." + LINE_SEP +
"--similarity:s/d/o           specify which score is displayed within the" + LINE_SEP +
"                             result of a similarity search. " + LINE_SEP +
"      Values:" + LINE_SEP +
"        s   Default: similarity score is displayed." + LINE_SEP +
"        d   Dissimilarity score is displayed." + LINE_SEP +
"        o   Neither similarity nor dissimilarity score is displayed." + LINE_SEP +
"--queryDisplay:n/y            specify whether query structure is displayed" + LINE_SEP +
"                              within the result of a similarity search." + LINE_SEP + 
"                              Default is n." + LINE_SEP +
"--displayLabelsAndBoxes:n/y   specify whether labels and bounding boxes for" + LINE_SEP +
"                              the parts of the result of a similarity search" + LINE_SEP +
"                              (target, query, score) are displayed. Default is n." + LINE_SEP +
absoluteStereoDBIncludedHelp + LINE_SEP +
searchOptionsHelp + LINE_SEP +
"--undefinedRAtom:g/gh/ghe/a/u     specify the matching of an undefined R-atom" + LINE_SEP +
"                                  in the query. Effective only when" + LINE_SEP +
"                                  --exactQueryAtomMatching is not set." + LINE_SEP +
"      Values:" + LINE_SEP +
"        g   Default: Undefined R-atom matches a group of" + LINE_SEP +
"            one or more connected atoms in target," + LINE_SEP +
"            including at least one heavy atom." + LINE_SEP +
"        gh  Undefined R-atom matches a group of " + LINE_SEP +
"            one or more connected atoms in target," + LINE_SEP +
"            which can also be a single H atom." + LINE_SEP +
"        ghe Undefined R-atom matches a group of " + LINE_SEP +
"            one or more connected atoms in target," + LINE_SEP +
"            which can also be a single H atom or the empty set" + LINE_SEP +
"            (empty set match is allowed for isolated or" + LINE_SEP +
"            one-attachment R-atoms only)." + LINE_SEP +
"        a   Undefined R-atom matches any single atom in target." + LINE_SEP +
"        u   Undefined R-atom matches only an undefined R-atom in target." + LINE_SEP +
"--bridgingRAllowed:n/y        Forbid/allow different R-atoms matching" + LINE_SEP +
"                              the same group. Default is n." + LINE_SEP +
"--RLigandEqualityCheck:y/n    Switch on/off the requirement that R-atoms" + LINE_SEP +
"                              with the same R-group ID should match ligands" + LINE_SEP +
"                              with the same structure. Default is y." + LINE_SEP +
"--maxResults:<n>              Limits the number of molecules returned." + LINE_SEP +
"-f format  output format (default: smiles). Run jcsearch -H for details." + LINE_SEP +
"      -f :T<column-name> write the value of the specified column of " + LINE_SEP +
"                         matching targets" + LINE_SEP +
"      -f :Tname          write the molecule names of matching targets" + LINE_SEP +
"      -f :M<column-name1:...:column-namen> " + LINE_SEP +
"                         write the values of the specified columns" + LINE_SEP +
"                   together with the structure of matching targets" + LINE_SEP +
"-o file    write output to file" + LINE_SEP +
"-s SMILES  read input from SMILES string" + LINE_SEP +
"-v         verbose" + LINE_SEP +
"-vv        very verbose, stack trace on error" + LINE_SEP +
"-0         skip coordinate calculation for SMILES input" + LINE_SEP +
"-d         use Daylight-type aromatization (Huckel-rule) instead of " + LINE_SEP +
"           the standard one. (This flag overrides flags -S and --standardize!)" + LINE_SEP +
"-2[:[On][e]]  2D coordinate calculation (useful if the input is SMILES)" + LINE_SEP +
"      -2      coordinate calculation with default options (O1)" + LINE_SEP +
"      -2:O0   no optimization    -2:O1  optimize if needed" + LINE_SEP +
"      -2:O2   optimize           -2:e   make double either (cis/trans) bonds" + LINE_SEP +
"-n         List non-hits. For using with multiple targets, see options --and" + LINE_SEP +
"           and --or." + LINE_SEP +
"--and      If two or more queries are present, all are required to match." + LINE_SEP + 
"           (Default) If used together with option -n ," + LINE_SEP + 
"           a hit is returned if none of the query molecules match." + LINE_SEP + 
"--or       If more than one queries are present, at least one is required to" + LINE_SEP +
"           match. If used together with option -n ," + LINE_SEP + 
"           a hit is returned if at least one query molecules does not match." + LINE_SEP + 
"--allHits  Instead of checking the existence of matching, all matchings of" + LINE_SEP + 
"           the query molecule(s) are reported." + LINE_SEP +
"           Symbols used in hit arrays in place of specific query atoms:" + LINE_SEP +
"            R    - R-group" + LINE_SEP +
"            M    - multicenter" + LINE_SEP +
"            U    - unmapable (e.g. polymer star atom)" + LINE_SEP +
"            LP   - lone pair" + LINE_SEP +
"            E    - R-atom matching the empty set" + LINE_SEP +
"            EXCL - excluded query atom" + LINE_SEP +
"-e, --expression <expression | file>   A Chemical Terms filtering expression" + LINE_SEP +
"                                       for filtering hits. For syntax, see" + LINE_SEP + 
"                   http://www.vendor.example/jchem/doc/user/ChemicalTerms.html" + LINE_SEP +
"-c, --config < file>                    User defined configuration XML file for" + LINE_SEP +
"                                       Chemical Terms" + LINE_SEP +
"-F <SQL statement>                     SQL query for filtering. The result should" + LINE_SEP +
"  or --filterQuery <SQL statement>     contain the cd_id values. For syntax, see" + LINE_SEP +
"       http://www.vendor.example/jchem/doc/dev/cartridge/cartapi.html#jc_compare_filterQuery" +
            LINE_SEP +
"--ignoreCTExceptions:n/y If set to y, only syntactical exceptions " + LINE_SEP + 
"                         will be thrown during search. Those molecules" + LINE_SEP +
"                                 that return exception during evaluation" + LINE_SEP +
"                         will be left out from hit list. Default is n." + LINE_SEP +
"-S, --standardize < file/string>      standardize query and target" + LINE_SEP +
"                                     according to configuration file/string" + LINE_SEP +
"-g, --ignore-error                   continue with next molecule on error" + LINE_SEP +
"Examples:" + LINE_SEP +
"1) Searching chlorobenzol in a SMILES file and sending the results to" + LINE_SEP +
"   the standard output in SMILES format:" + LINE_SEP +
"      jcsearch -q \"c1ccccc1Cl\" -f smiles input.smi" + LINE_SEP +
"2) Searching chlorobenzol in an SDfile file and writing the result" + LINE_SEP +
"   (structures and all other data) into another SDfile:" + LINE_SEP +
"      jcsearch -q \"c1ccccc1Cl\" -f sdf -o hits.sdf input.sdf" + LINE_SEP +
"3) Like 2), but reading the query from a molfile and displaying" + LINE_SEP +
"   the results using mview:" + LINE_SEP +
"      jcsearch -q clbenz.mol -f sdf input.sdf | mview -f ID -";

    /**
     * Printed by -H, after which parsing stops with ExitException(0).
     */
    private static String FMT_HELP =
"Some output file formats. (See more in the help of molconvert):" + LINE_SEP +
"mol  MDL Molfile or RGfile (.mol)  csmol   Compressed Molfile (.csmol)" + LINE_SEP +
"rgf  MDL RGfile (.mol)             csrgf   Compressed RGfile (.csmol)" + LINE_SEP +
"sdf  MDL SDfile (.sdf)             cssdf   Compressed SDfile (.cssdf)" + LINE_SEP +
"cml  CML                           smiles  SMILES (.smiles)" + LINE_SEP +
"Export options for various formats:" + LINE_SEP +
"MDL:bXXX  scale molecule in such a way that the C-C bond lengths will be" + LINE_SEP +
"     XXX instead of the default 0.825 (MDL=mol,rgf,sdf,csmol,csrgf,cssdf)" + LINE_SEP +
"cml:A     use <atomArray> instead of <atom> tags in CML" + LINE_SEP +
"smiles:0  do not write stereo information in SMILES";


    private final RgMolecule molbuf = new RgMolecule();
    /**
     * Stream for the source currently being read. convert opens it and closes it once convert0
     * reports that the source is exhausted.
     */
    private MolInputStream mis = null;
    /**
     * Importer wrapped around mis. It is replaced per source, and the previous one is closed
     * first. It stays null if construction failed with a tolerated format error, and then convert0
     * reads nothing from that source.
     */
    private MolImporter molimp = null;
    /**
     * Structure writer on ostream, created in init. run closes it in its finally block so buffered
     * output reaches the stream.
     */
    private MolExporter exporter = null;
    /**
     * Set by "-f :T<name>". When it is non-null, write prints only that property value per hit and
     * never calls the exporter.
     */
    private String outTagName = null;
    /**
     * Column or property names from "-f :M<a:b>" or "-f <fmt>:<...>". In database mode they are
     * fetched as data fields and copied onto each hit molecule as properties.
     */
    private String[] outTagNames = null;
    /**
     * Target of all output. It is set by -o, or falls back to System.out at the end of
     * setParameters, so it is non-null once init runs.
     */
    private OutputStream ostream = null;
    /**
     * Auto-flushing text writer over ostream, used by writeObject for tag values, messages, counts
     * and hit reports.
     */
    private PrintWriter printwr = null;
    private final RandomAccessFile oraf = null;
    // forceCleaning - true -> always clean the hit
    // false -> clean the hit only when needed
    private boolean forceCleaning = false;
    /**
     * Coordinate dimension for cleaning. -0 sets 0, which disables the needed-cleaning check in
     * both file and database mode; -2 and -3 set 2 or 3 and also force cleaning.
     */
    private int cleanDim = 2;
    /**
     * Cleaning options taken from the text after "-2:" or "-3:".
     */
    private String cleanOpts = "01";
    private final boolean textmode = false;

    /**
     * Format options for each input, index-aligned with inFiles. An empty string means the format
     * is guessed.
     */
    private final List<String> inOptions = new ArrayList<String>();
    /**
     * Input sources in command-line order: InputStream objects (standard input, -s data) or
     * Strings (file names, structure text, "DB:table"). convert tells them apart by type and
     * content.
     */
    private final List<Object> inFiles = new ArrayList<Object>();
    /**
     * Index of the source being read. It is -1 before the first one, and convert advances it.
     */
    private int inFileIndex;
    /**
     * Per-source count of molecules read. It is -1 between sources so that the first increment
     * gives 0.
     */
    private int inMolIndex;
    /**
     * Hits written from the current source. It is reset to 0 between sources, and database output
     * also increments it for export error messages.
     */
    private int outMolIndex;
    /**
     * Verbosity from repeated -v. Above 0 prints summaries, above 1 adds per-file and database
     * progress, and above 2 adds stack traces and verbose search options.
     */
    private int verbose = 0;
    private boolean hasMoreMols;
    /**
     * Format name before the first colon of the -f value. It is empty for "-f :T..." or "-f :M..."
     * forms, which isCd_idTheOnlyOutput relies on.
     */
    private String outfmt = "smiles"; //used for both export format and cleaning
    /**
     * Full -f value, possibly rewritten by the -f parsing, that is passed to the MolExporter.
     */
    private String outfmtWithOpts = "smiles";
    //final variables:
    // querySources for storing the query sources with their options
    // queryStructures to test matching
    private final List<String> querySources = new ArrayList<String>();
    /**
     * Query molecules used for matching. In similarity mode they have been standardized and
     * queryFP is index-aligned with them. In other modes they are the molecules as read.
     */
    private final List<Molecule> queryStructures = new ArrayList<Molecule>();
    /**
     * Query molecules used for hit display in printColoredHit. In similarity mode these are clones
     * taken before standardization; otherwise they are the same objects as in queryStructures.
     */
    private final List<Molecule> nonStardardizedQueryStructures = new ArrayList<Molecule>();

    /**
     * Single matcher reused for every target. prepareMolSearch sets its target, and containsQuery
     * sets its query.
     */
    private final StandardizedMolSearch msearch = new StandardizedMolSearch();
    private boolean listNonHits = false;
    /**
     * Set by --and (default) or --or on the command line.
     */
    private boolean andMultipleQueries = true;
    /**
     * Combining rule containsQuery actually applies; -n inverts it. Example: -n with --and gives
     * false, so containsQuery is true if any query matches, and the negation in convert0 lists
     * molecules that match none. -n with --or gives true, so a molecule is listed when at least
     * one query fails to match.
     */
    private boolean andMultipleQueriesInMolSearch = true;
    /**
     * 0 prints message, position and stack trace; 1 omits the stack trace; 2 omits the position
     * too. It is read only by printError.
     */
    private final int errorPrintingLevel;

    /**
     * Hit coloring and alignment settings. It is created lazily on the first accepted display
     * option; null means plain export in file mode and default display options in database mode.
     */
    private HitColoringAndAlignmentOptions hcaao;

    // database searching variables
    private Properties props;
    /**
     * Database connection opened for a "DB:" source and closed once searchInDatabase returns.
     */
    private ConnectionHandler conh;
    /**
     * SQL filter from -F or --filterQuery, passed to the database search only.
     */
    private String filterQuery = null;
    /**
     * Table name taken from the text after "DB:".
     */
    private String tableName;
    /**
     * Parsed from --DBAbsoluteStereo and passed to the database search options.
     */
    private int DBAbsoluteStereo = 0;
    /**
     * From --allHits. In file mode it makes containsQuery print every group match. It also changes
     * how write treats empty tags and how printColoredHit collects hits.
     */
    private boolean allHits = false;
    /**
     * Cleared only by --markushScreening:n; used in database mode.
     */
    private boolean markushScreening = true;
    private String markushScreeningOptions;
    /**
     * From --haltOnError, passed to the database search options.
     */
    private HaltOnErrorOption haltOnError = HaltOnErrorOption.DEFAULT;

    // Chemical Terms filtering variables
    private String expression = null;
    /**
     * Optional configuration file for the filter, set by -c or --config.
     */
    private String expressionConfigFile = null;

    // searching fingerprint, during similarity search
    private byte[][] queryFP;

    // limiting the number of results
    private int maxResults = Integer.MAX_VALUE;

    // total molecule index for all input locations
    private int totalMolIndex = 0;
    /**
     * With a single query, msearch.setQuery runs only on the first target, because the query stays
     * set for later targets.
     */
    private boolean firstQuery = true;
    /**
     * Together with context and jep, compiled lazily on the first expression-only evaluation and
     * reused for later targets.
     */
    private Evaluator evaluator;
    private MolContext context;
    private ChemJEP jep;

    /**
     * Set when a database search completes, so run skips the file-oriented "processed" summary.
     */
    private boolean hadDB = false;
    private boolean optimizeQueries = true;

    /**
     * Built in setParameters from the search type and target standardizer as they stand right
     * after the base class parse. It supplies query and target standardization for similarity mode
     * and the query standardizer for msearch and hit display.
     */
    private QueryTargetStandardizer qtStandardizer = null;


    /**
     * Creates a search with error printing level 0.
     */
    public Search() {
        // Default error printing level 0 means messages, positions and stack traces are all
        // printed.
        this(0);
    }

    /**
     * Constructor.
     * @param errorPrintingLevel If 0, the error messages, their positions and stack traces are printed.
     * If 1, the stack traces will not be printed.
     * If 2, no stack trace or position printed.
     */
    private Search(int errorPrintingLevel) {
        // The base class constructor runs first; the level is then fixed for the life of this
        // search.
        super();
        this.errorPrintingLevel = errorPrintingLevel;
    }

    @Override
    protected MolSearchOptions getSearchOptions() {
        // Exposes the matcher's live option object to the base class, so option changes made there
        // act on msearch directly.
        return msearch.getSearchOptions();
    }

    @Override
    protected void setSearchOptions(MolSearchOptions correctedOptions) {
        // Lets the base class or searchInDatabase replace the matcher's options wholesale, for
        // example with superstructure options for a query table.
        msearch.setSearchOptions(correctedOptions);
    }

    /**
     * Returns the argument array produced by the base class parse, after this class has consumed
     * the options it knows.
     */
    @Override
    public String[] setParameters(final String[] argsInput) throws Exception {
        // The base class parses first, so the search type and standardizer it sets are available
        // to the builder below.
        final String[] args = super.setParameters(argsInput);
        qtStandardizer =
                new QueryTargetStandardizer.Builder().
                        searchType(searchType).
                        targetStandardizer(targetStandardizer).
                        create();

        String s;
        int i;
        int len = args.length;
        hcaao = null;
        final StringBuilder hitDisplayOptionBuilder = new StringBuilder();

        // The index i is also advanced inside the loop by options that take a value, so their
        // value is not treated as a file.
        for (i = 0; i < len; i++) {
            s = args[i];
            // Null or empty entries are skipped.
            if (s == null || s.length() == 0) {
                continue;
            }
            else if (s.equals("-")) {
                inFiles.add(System.in);
                inOptions.add("");
            }
            else if (s.startsWith("--")) {
                // Prefix tests come first so variants with a value, such as "--maxResults:10", are
                // caught here.
                if (s.startsWith("--maxResults")) {
                    maxResults = SearchHelper.parseMaxResultsOption(s);
                }
                else if (s.startsWith("--optimizeQueries")) {
                    optimizeQueries = SearchHelper.parseOptimizeQueryOption(s);
                }
                else if (s.startsWith("--DBAbsoluteStereo")) {
                    DBAbsoluteStereo = SearchHelper.parseDbAbsoluteStereoOption(s);
                }
                else if (s.equalsIgnoreCase("--and")) {
                    andMultipleQueries = true;
                }
                else if (s.equalsIgnoreCase("--or")) {
                    andMultipleQueries = false;
                }
                else if (s.equalsIgnoreCase("--allHits")) {
                    allHits = true;
                }
                else if (HitColoringAndAlignmentOptions.isAcceptedOptionName(s.substring(2))) {
                    if (hcaao == null){
                        hcaao = createColoringAndAlignmentOptions();
                    }
                    hitDisplayOptionBuilder.append(s.substring(2)).append(" ");
                }
                else if (s.startsWith("--markushScreening")) {
                    parseMarkushScreeningOption(s);
                }
                else if (s.equalsIgnoreCase("--haltOnError") || s.startsWith("--haltOnError")) {
                    haltOnError = SearchHelper.parseHaltOnErrorOption(s);
                }
                else if (s.equalsIgnoreCase("--expression")) {
                    // The helper reads the value that follows, so i is advanced past it here.
                    expression = SearchHelper.parseExpressionOptions(args, i);
                    i++;
                }
                else if (s.equalsIgnoreCase("--filterQuery")) {
                    // A missing value at the end of the arguments stops parsing with an exception.
                    if (i >= len - 1) {
                        System.err.println("error: No expression is specified!");
                        throw new IllegalStateException("error: No expression is specified!");
                    }
                    i++;
                    filterQuery = args[i];
                }
                else if (s.equalsIgnoreCase("--config")) {
                    if (i >= len - 1) {
                        System.err.println("error: No config file is specified!");
                        throw new IllegalStateException("error: No config file is specified!");
                    }
                    i++;
                    expressionConfigFile = args[i];
                }
                else if (s.equalsIgnoreCase("--standardize")) {
                    // The standardizer value is skipped here, so it is not taken as an input file.
                    i = i + 1;
                }
                else {
                    // An unknown long option only prints a message; parsing continues.
                    System.err.println("error: unknown option:" + s);
                }
            }
            else if (s.charAt(0) == '-') {
                for (int j = 1; j < s.length(); j++) {
                    char c = s.charAt(j);
                    switch (c) {
                        case '0':
                            cleanDim = 0;
                            break;
                        // For "-2:O2", j points at '2', the next char is ':', so cleanOpts becomes
                        // "O2". j then jumps to the end so the options are not read as flags.
                        case '2':
                            cleanDim = 2;
                            forceCleaning = true;
                            if (j < s.length() - 2) {
                                c = s.charAt(j + 1);
                                if (c == ':' || c == '=') {
                                    cleanOpts = s.substring(j + 2);
                                    j = s.length() - 1;
                                }
                            }
                            break;
                        case '3':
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
                        case 'F':
                            if (i >= len - 1) {
                                System.err.println("error: No expression is specified!");
                                throw new IllegalStateException();
                            }
                            i++;
                            filterQuery = args[i];
                            break;
                        case 'H':
                            System.out.println(FMT_HELP);
                            throw new ExitException(0);
                        // -S skips its value here, so the value is not taken as an input file.
                        case 'S':
                            i++;
                            break;
                        case 'c':
                            if (i >= len - 1) {
                                System.err.println("error: No config file is specified!");
                                throw new IllegalStateException();
                            }
                            i++;
                            expressionConfigFile = args[i];
                            break;
                        case 'd':
                            break;
                        // The value is first read as a file. If it cannot be opened, the
                        // IOException makes the text itself the expression, so "-e mass()>100"
                        // uses the literal string.
                        case 'e':
                            if (i >= len - 1) {
                                System.err.println("error: No expression is specified!");
                                throw new IllegalStateException();
                            }
                            i++;

                            String filter = args[i];
                            try {
                                expression = ConfigTools.getContent(new BufferedReader(new FileReader(filter)));
                            } catch (IOException e) {
                                expression = filter;
                            }
                            break;
                        // Traces: "sdf" sets outfmt "sdf" and keeps the format. ":Tname" sets
                        // outTagName "name". "mol:Tname" gives outTagNames ["name"] and format
                        // "mol". ":Mcd_id:name" gives outTagNames ["cd_id","name"] and format
                        // "smiles:Tcd_id:name". A missing value throws ArrayIndexOutOfBounds,
                        // which is reported as "output format not specified".
                        case 'f':
                            try {
                                outfmtWithOpts = args[++i];
                                final int colonIndex = outfmtWithOpts.indexOf(':');
                                outfmt = outfmtWithOpts.substring(0, colonIndex >= 0 ? colonIndex : outfmtWithOpts.length());
                                // SMILES-family formats keep their whole -f value, such as
                                // "smiles:0", as export options.
                                if (outfmt.equals("smiles") || outfmt.equals("smarts") ||
                                        outfmt.equals("cxsmiles") || outfmt.equals("cxsmarts")) {
                                    //do nothing
                                }
                                else if (outfmtWithOpts.startsWith(":T")) {
                                    outTagName = outfmtWithOpts.substring(2);
                                }
                                // in case like "-f :M"
                                // or     "-f mol:T"
                                //            "-f mol:Tname": write the molecule itself and the name property
                                else if (((!outfmt.equals("") && colonIndex >= 0) ||
                                        outfmtWithOpts.startsWith(":M")) && !outfmtWithOpts.startsWith(":T")) {
                                    outfmtWithOpts = outfmtWithOpts.substring(colonIndex);
                                    final String outTag = outfmtWithOpts.substring(2);
                                    outTagNames = outTag.split(":");
                                    if (!outfmt.equals("")) {
                                        outfmtWithOpts = outfmt;
                                    } else {
                                        outfmtWithOpts = "smiles";
                                    }
                                    if (outfmt.equals("")) {
                                        outfmtWithOpts = "smiles:T";
                                        for (int n = 0; n < outTagNames.length; n++) {
                                            if (n == outTagNames.length - 1) {
                                                outfmtWithOpts += outTagNames[n];
                                            } else {
                                                outfmtWithOpts += outTagNames[n] + ":";
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                System.err.println("error: output format not specified");
                                throw new Exception(e);
                            }
                            break;
                        case 'h':
                            System.out.println(STR_HELP);
                            throw new ExitException(0);
                        case 'n':
                            listNonHits = true;
                            break;
                        case 'o':
                            // Only one -o is allowed. The file is opened right away, so it is
                            // created even if a later argument fails.
                            if (ostream != null) {
                                System.err.println("error: more than one output file specified");
                                throw new IllegalStateException();
                            }
                            if (i >= len - 1) {
                                System.err.println(
                                    "error: Please specify a file name for option \"-o\" using the following syntax: -o filename");
                                throw new IllegalStateException();
                            }
                            try {
                                ostream = new FileOutputStream(args[++i]);
                            }
                            catch (IOException ex) {
                                System.err.println(s + ": cannot open for writing");
                                throw new IllegalStateException();
                            }
                            break;
                        // -q may repeat; each source is only stored here and read in init.
                        case 'q':
                            if (i >= len - 1) {
                                System.err.println("error: query not specified");
                                throw new IllegalStateException();
                            }
                            querySources.add(args[++i]);
                            break;
                        case 's':
                            // -s wraps the text as an in-memory stream. With no format, or options
                            // without a format name, "cxsmiles" is prefixed so the string is read
                            // as extended SMILES.
                            String[] smiopts = MFileFormatUtil.splitFileAndOptions(args[++i]);
                            byte[] data = ByteArrayConverterUtil.convertToByteArray(smiopts[0]);
                            inFiles.add(new ByteArrayInputStream(data));
                            if (smiopts[1] == null) {
                                smiopts[1] = "cxsmiles:";
                            }
                            else {
                                String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(smiopts[1]);
                                if (fmtopts[0] == null || fmtopts[0].length() == 0) {
                                    smiopts[1] = "cxsmiles:" + fmtopts[1];
                                }
                            }
                            inOptions.add(smiopts[1]);
                            break;
                        case 't':
                            // Search type parsing consumes the rest of the token, such as
                            // "-t:i:0.3", so j jumps to its end.
                            initSearchType(args, i, j);
                            j = s.length() - 1;
                            break;
                        case 'v':
                            verbose++;
                            break;
                        case 'g':
                            break;
                        default:
                            System.err.println("Unknown option: -" + c);
                            System.err.println("Use -h for help.");
                            throw new IllegalStateException();
                    }
                }
            }
            else if (s.startsWith("DB:")) {
                // A "DB:" source is kept as a string; convert opens the connection and runs the
                // database search when it reaches it.
                inFiles.add(s);
                inOptions.add("");
            }
            else {
                // Any other argument is a file name with optional options, or a structure string.
                // Opening it once surfaces I/O errors early. FileNotFoundException is tolerated
                // because convert later decides between file and structure text.
                final String[] ss = MFileFormatUtil.splitFileAndOptions(s);
                inFiles.add(ss[0]);
                inOptions.add(ss[1] == null ? "" : ss[1]);
                try {
                    final InputStream is = new FileInputStream(s);
                    is.close();
                }
                catch (FileNotFoundException e) {
                    // not a file: may be a structure string
                }
                catch (IOException ex) {
                    System.err.println(s + ": cannot open");
                    throw ex;
                }
            }
        }

        // Display options are applied in one call. An unknown flag prints the collected string and
        // rethrows.
        if (hcaao != null) {
            try {
                HitColoringAndAlignmentOptions.setOptions(hcaao,
                        hitDisplayOptionBuilder.toString());
            }
            catch (IllegalArgumentException e) {
                System.err.println("error: unknown hit coloring or align flag among options:" +
                        hitDisplayOptionBuilder.toString() + "\n"+
                        "Use -h for help.");
                throw e;
            }
        }

        // See andMultipleQueriesInMolSearch: with -n the combining rule is inverted so the negated
        // result gives the documented --and/--or meaning.
        andMultipleQueriesInMolSearch = listNonHits ? !andMultipleQueries : andMultipleQueries;
        // Without explicit inputs, standard input is read.
        if (inFiles.size() == 0) {
            inFiles.add(System.in);
            inOptions.add("");
        }
        if (ostream == null) {
            ostream = System.out;
        }
        return args;
    }

    /**
     * "--markushScreening" alone and ":y" both enable screening, ":n" disables it, and any other
     * value after ':' or '=' throws. A suffix that does not start with a separator leaves
     * screening enabled.
     */
    private void parseMarkushScreeningOption(final String s) {
        markushScreening = true;
        int l = "--markushScreening".length();
        if (s.length() > l) {
            char c = s.charAt(l);
            if (SearchHelper.isColonOrEqualSign(c)) {
                if (s.substring(l + 1).equalsIgnoreCase("y")) {
                    markushScreening = true;
                    if (s.length() > (l + 3)) {
                        markushScreeningOptions = s.substring(l + 3);
                    }
                    else {
                        markushScreeningOptions = null;
                    }
                }
                else if (s.substring(l + 1).equalsIgnoreCase("n")) {
                    markushScreening = false;
                }
                else {
                    System.err.println("error: unknown markushScreening flag:" + s +
                            "\nUse -h for help.");
                    throw new IllegalStateException("error: unknown markushScreening flag:" + s);
                }
            }
        }
    }

    /**
     * Initialize Search object for reading, writing and matching molecules.
     * @throws IOException if a query cannot be read
     */
    private void init() throws IOException {
        // Indices start at -1 so the first increment in convert gives 0.
        inFileIndex = -1;
        inMolIndex = -1;
        outMolIndex = 0;
        hasMoreMols = false;
        printwr = new PrintWriter(ostream, true);

        // When outTagName is set, write prints tag values through writeObject instead, so the
        // exporter format chosen here is not used for hits.
        exporter = new MolExporter(ostream, outTagName == null ? outfmtWithOpts : "smiles");
        exporter.setThreadCount(1);

        // init query
        int size = querySources.size();
        // At least one -q is required; the check runs before any source is read.
        if (size == 0) {
            throw new IllegalArgumentException("jcsearch: no query specified.");
        }

        MolSearchOptions mso = getSearchOptions();

        // One-based position of the molecule being read in the current source, used only in the
        // error message below.
        int molInSource = 1;
        for (int j = 0; j < size; j++) {
   
            String source = null;
            try {
                source = querySources.get(j);

                final String[] ss = MFileFormatUtil.splitFileAndOptions(source);
                String qstr = ss[0];
                // An empty query, written as "''" or "", becomes an empty Molecule.
                if (qstr.equals("''") || qstr.length() == 0) {
                    queryStructures.add(new Molecule());
                    molInSource++;
                }
                else {
                    // Every molecule in the source becomes a separate query. Each is standardized,
                    // which changes it only in similarity mode.
                    final MolImporter qmolimp = JCSearchUtil.getQueryImporter(mso, source);
                    molInSource = 1;
                    Molecule queryStructure = null;
                    while ((queryStructure = qmolimp.read()) != null) {
                        standardize(queryStructure, true);
                        queryStructures.add(queryStructure);
                        molInSource++;
                    }
                    qmolimp.close();
                }
            }
            // in case wrong molfile
            catch (IOException e) {
                String errorMsg =
                    "Error in " + source + " at molecule " + molInSource + ".";
                System.err.println(errorMsg);
                System.err.println(e.getMessage());
                if (verbose > 0) {
                    e.printStackTrace(System.err);
                }
                throw e;
            }
        }

        // init fingerprints for query mols (similarity search)
        if (searchType == SearchConstants.SIMILARITY) {
            final int count = queryStructures.size();
            queryFP = new byte[count][];
            for (int x = 0; x < count; x++) {
                queryFP[x] = new MolHandler(queryStructures.get(x)).generateFingerprintInBytes(16, 2, 6);
            }
        }

        // msearch gets the query standardizer only when one is configured.
        Standardizer standardizer = qtStandardizer.getQueryStandardizer();
        if(standardizer != null){
            msearch.setStandardizer(standardizer);
        }

        // The expression becomes a Chemical Terms filter on the matcher options; the configuration
        // file is set before the filter text.
        if (expression != null) {
            if (expressionConfigFile != null) {
                msearch.getSearchOptions().setChemTermsFilterConfig(new File(expressionConfigFile));
            }
            msearch.getSearchOptions().setChemTermsFilter(expression);
        }
    }


    /**
     * In similarity mode it clones a query before standardizing it, so hit display keeps the
     * original drawing, and standardizes targets in place. In other modes it changes nothing and
     * records the query object itself for display.
     */
    private void standardize(final Molecule m,
            final boolean query) {
        // similarity search
        if (searchType == SearchConstants.SIMILARITY) {
            if(query){
                nonStardardizedQueryStructures.add(m.cloneMoleculeWithDocument());
            }
            if (query) {
                qtStandardizer.standardizeQuery(m);
            }
            else {
                qtStandardizer.standardizeTarget(m);
            }
        }
        else {
            if(query){
                nonStardardizedQueryStructures.add(m);
            }
        }
    }

    /**
     * Returns true while molecules remain. It first continues the open source; once that source is
     * exhausted it prints that source's counts, resets the per-source indices and closes the
     * stream, then opens further sources until one yields a molecule, the list ends, or maxResults
     * is reached.
     */
    private boolean convert() throws Exception {
        if (hasMoreMols) {
            inMolIndex++;
            hasMoreMols = convert0();
            if (!hasMoreMols) {
                if (verbose > 0 && inFileIndex >= 0) {
                    if (verbose > 1) {
                        System.err.print("... " + SearchHelper.currentFileName(inFiles, inFileIndex) + ": ");
                    }
                    System.err.println("found/processed = " + outMolIndex + "/" + inMolIndex);
                }
                inMolIndex = -1;
                outMolIndex = 0;
                mis.close();
            }
        }

        // Empty sources are stepped over in this loop: each one opens, yields nothing, is closed,
        // and the next is tried.
        while (!hasMoreMols && inFileIndex < inFiles.size() - 1 && totalMolIndex < maxResults) {
            inFileIndex++;
            Object in = inFiles.get(inFileIndex);
            String format = inOptions.get(inFileIndex);
            // Stream entries, standard input or -s data, are wrapped with the given format, or
            // with none when the options string is empty.
            if (in instanceof InputStream) {
                if (in instanceof MolInputStream) {
                    mis = (MolInputStream) in;
                }
                else {
                    if (!format.equals("")) {
                        mis = new MolInputStream((InputStream) in, format);
                    }
                    else {
                        mis = new MolInputStream((InputStream) in);
                    }
                }
                if (verbose > 1) {
                    System.err.println("Reading file " + (inFileIndex + 1) + " (" + mis.getFormat() + " format) ... ");
                }
            }
            else if (in instanceof File) {
                File f = (File) in;
                if (format.equals("")) {
                    format = MFileFormatUtil.getUnguessableFormat(f.getName());
                }
                mis = new MolInputStream(new FileInputStream(f), format, null, f.getPath());
                if (verbose > 1) {
                    System.err.println("Reading file " + (inFileIndex + 1) + ": " + f.getPath() + " (" + mis.getFormat() + " format) ... ");
                }
            }
            else if (in instanceof String) {
                // DB:TableName
                if (((String) in).startsWith("DB:")) {
                    // The table name is everything after "DB:".
                    String sin = (String) in;
                    tableName = sin.substring(3, sin.length());

                    SettingsHandler settingsHandler = null;
                    try {
                        settingsHandler = new SettingsHandler();
                        props = settingsHandler.getSettings();
                    }
                    catch (IOException exc) {
                        System.err.println("Cannot read properties file ");
                        throw exc;
                    }

                    conh = new ConnectionHandler();
                    // Missing connection settings stop the run with an exception.
                    if (!conh.loadValuesFromProperties(props)) {
                        System.err.println("More properties needed to make the connection.");
                        throw new IllegalStateException("More properties needed to make the connection.");
                    }

                    try {
                        conh.connectToDatabase();
                        // Connecting also creates the property table on first use and tells the
                        // user about it.
                        if (!DatabaseProperties.propertyTableExists(conh)) {
                            DatabaseProperties.createPropertyTable(conh);
                            System.err.println("Table " + conh.getPropertyTable() + " has been created." + LINE_SEP +
                                "It will store information on tables containing structures." + LINE_SEP +
                                "If necessary, please grant read/write access rights on this table to users." + LINE_SEP);
                        }
                    }
                    catch (Exception exc) {
                        System.err.println("Cannot connect:");
                        exc.printStackTrace();
                        throw exc;
                    }

                    if (conh == null) {
                        // no database to search in
                    }
                    else {
                        // The database search always closes the connection afterwards, even when
                        // it throws.
                        try {
                            searchInDatabase();
                        }
                        finally {
                            try {
                                conh.close();
                            }
                            catch (Exception e) {
                                System.err.println("Cannot close connection:");
                                e.printStackTrace();
                            }
                        }
                    }
                    // Returning false ends run's loop, so inputs listed after a "DB:" source are
                    // not read.
                    return false;
                }
                else if (!MFileFormatUtil.isURLOrFileName((String) in)) {
                    String s = (String) in;
                    if (format.equals("")) {
                        format = "cxsmiles";
                    }

                    mis = new MolInputStream(new ByteArrayInputStream(ByteArrayConverterUtil.convertToByteArray(s)), format, null, s);
                }
                else {
                    String s = (String) in;
                    if (format.equals("")) {
                        format = MFileFormatUtil.getUnguessableFormat(s);
                    }
                    // An empty format from the guess becomes null, which lets MolInputStream
                    // detect the format itself.
                    if (format != null && format.equals("")) {
                        mis = new MolInputStream(new FileInputStream(s), null, null, s);
                    }
                    else {
                        mis = new MolInputStream(new FileInputStream(s), format, null, s);
                    }
                    if (verbose > 1) {
                        System.err.println("Reading file " + (inFileIndex + 1) + " " + s + " (" + mis.getFormat() + " format) ... ");
                    }
                }
            }
            else {
                // Should never reach this point
                throw new IOException("internal error:bad object type in files vector: " + in.getClass().getName());
            }
            String infmt = mis.getFormat();
            // Gzip content is unwrapped and wrapped again, so the format is detected on the
            // decompressed data.
            if (infmt.equals("gzip")) {
                mis = new MolInputStream(new GZIPInputStream(mis));
                infmt = mis.getFormat();
            }
            // The previous importer is closed before a new one replaces it.
            if (molimp != null) {
                molimp.close();
            }
            molimp = null;
            try {
                molimp = new MolImporter(mis);
            }
            catch (IOException ex) {
                // A format error is tolerated only when input and output formats are equal. molimp
                // then stays null, convert0 returns false and this source is skipped.
                if (!(ex instanceof MolFormatException) || !outfmt.equals(infmt)) {
                    throw ex;
                }
            }
            // The first molecule of the newly opened source is processed right away.
            inMolIndex++;
            hasMoreMols = convert0();
            if (!hasMoreMols) {
                if (verbose > 0) {
                    if (verbose > 1) {
                        System.err.print("... " + SearchHelper.currentFileName(inFiles, inFileIndex) + ": ");
                    }
                    System.err.println("found/processed = " + outMolIndex + "/" + inMolIndex);
                }
                inMolIndex = -1;
                outMolIndex = 0;
                mis.close();
            }
        }

        return hasMoreMols;
    }

    /**
     * Reads the next molecule and writes it out if it is to be listed.
     * @return true if a molecule was read and reading can go on
     * @throws Exception if an error occurred and errors are not ignored
     */
    private boolean convert0() throws Exception {
        // Returns false only when nothing was read or the result limit is reached; a read error is
        // reported and reading continues. Example: SMILES input, mol output, cleanDim 2 means
        // cleanNeeded, so coordinates are made before export.
        if (molimp != null) {
            Molecule m = molbuf;
            // With ignoreError, a bad record comes back as a marker molecule instead of an
            // exception.
            if ((m = ConfigTools.readMol(molimp, ignoreError)) != null) {
                if (ConfigTools.isReadErrorMol(m)) {
                    printError(ConfigTools.getReadErrorMessage(m));
                    return true;
                }
                // The match decision comes from containsQuery and is negated for -n listing.
                boolean writeIt = msearch == null ? true : containsQuery(m);
                if (listNonHits) {
                    writeIt = !writeIt;
                }
                if (writeIt) {
                    outMolIndex++;
                    totalMolIndex++;
                    // 100: counting only
                    if (searchType != COUNT) {
                        // The input format property is cut at its first colon, so "smiles:x"
                        // becomes "smiles".
                        String infmt = MPropHandler.convertToString(m.properties(), "informat");
                        int colon = infmt != null ? infmt.indexOf(':') : -1;
                        if (infmt != null && colon >= 0) {
                            infmt = infmt.substring(0, colon);
                        }
                        // Cleaning is needed only when the input was a Daylight format without
                        // coordinates, the output is not Daylight, and cleanDim is above 0.
                        boolean cleanNeeded = // avoid cleaning if bad cleanDim value:
                                cleanDim > 0 && infmt != null &&
                                MoleculePropertiesUtil.isDaylightFormat(infmt) && !MoleculePropertiesUtil.isDaylightFormat(outfmt);
                        if (forceCleaning || cleanNeeded) {
                            Cleaner.clean(m, cleanDim, cleanOpts);
                        }
                        try {
                            // MRV output with display options writes colored or aligned hits
                            // instead of the plain molecule.
                            if (outfmt.equals("mrv") && hcaao != null) {
                                printColoredHit(m);
                            }
                            else {
                                write(m);
                            }
                        }
                        catch (Exception e) {
                            // With ignoreError, an export failure writes a message line into the
                            // output and reading continues.
                            if (!ignoreError) {
                                throw new SearchException(e.getMessage(), e);
                            }
                            else {
                                String o = "Export error when writing molecule " +
                                        outMolIndex + ": " + e.getMessage();
                                writeObject(o);
                            }
                        }
                        // Reaching the limit stops this source; convert's loop condition then
                        // opens no further sources.
                        if (totalMolIndex >= maxResults) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one display molecule per query, or all of them with --allHits, so a target is written
     * once per query that yields a hit. A failure for one query prints its stack trace and
     * continues with the next.
     */
    private void printColoredHit(final Molecule m) {
        if (!outfmt.equals("mrv") && hcaao != null) {
            System.err.println("Warning: --align and --hitColoring options works with MRV output only.");
        }

        assert hcaao != null;

        final HitColoringAndAlignmentOptions hco = hcaao;
        final MolSearchOptions mso = getSearchOptions();

        for (int i = 0; i < nonStardardizedQueryStructures.size(); i++) {
            final Molecule query = nonStardardizedQueryStructures.get(i);
            // Display uses the non-standardized query together with the query standardizer, so
            // hits are drawn on the structure as the user gave it.
            final HitDisplayTool hdt = new HitDisplayTool(hco, mso, query, qtStandardizer.getQueryStandardizer());

            try {
                Molecule[] hit = new Molecule[1];

                if (allHits) {
                    hit = hdt.getHits(m, (Molecule) null, 0);
                }
                else {
                    hit[0] = hdt.getHit(m);
                }
                if (hit != null) {
                    for (Molecule h : hit) {
                        write(h);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void write(final Molecule m) throws IOException {
        // Without a tag, the molecule goes through the exporter in the chosen format.
        if (outTagName == null) {
            exporter.write(m);
        }
        else {
            String tag = MPropHandler.convertToString(m.properties(), outTagName);
            // For "name", a missing property falls back to the molecule name.
            if (tag == null && "name".equalsIgnoreCase(outTagName)) {
                tag = m.getName();
            }
            
            boolean tagIsEmpty = tag == null || tag.isEmpty();
            boolean hitsArePrinted = allHits && searchType != SearchConstants.SIMILARITY;
            
            // With --allHits outside similarity search, empty tag values are not printed, which
            // keeps blank lines out of the hit report.
            if (!hitsArePrinted || !tagIsEmpty) {
                writeObject(tag);
            }
        }
    }

    /**
     * Runs the first query over the table, then each further query restricted to the previous hit
     * IDs, which gives AND. For --or with more than one query, each pass returns non-hits, so the
     * chain ends with molecules matching no query. A final pass with an empty query excludes
     * those, leaving molecules that match at least one.
     */
    private void searchInDatabase() throws Exception {

        if (verbose > 0) {
            System.out.println("Searching in database table " + tableName + "\n");
        }

        JChemSearch searcher = new JChemSearch();
        searcher.setConnectionHandler(conh);
        searcher.setStructureTable(tableName);

        try {
            DatabaseProperties dbp = new DatabaseProperties(conh, false);

            // 4: query table, searched with superstructure search (6) by default
            if (dbp.getTableType(TableInfo.getTableNameWithSchema(conh.getConnection(), tableName))
                                 == TableTypeConstants.TABLE_TYPE_QUERY_STRUCTURES
                                                  && !searchTypeSet) {
                MolSearchOptions correctedOptions = new MolSearchOptions(SearchConstants.SUPERSTRUCTURE);
                getSearchOptions().clonecopyOptions(correctedOptions);
                setSearchOptions(correctedOptions);
                System.out.println("Warning: Superstructure search is the default search type for the query tables.");
            }
        }
        catch (SQLException se) {
            System.err.println(se);
            throw se;
        }

        searcher.setResultTableMode(0);
        if (verbose > 1) {
            searcher.setInfoToStdError(true);
        }

        // The matcher options are copied into database search options, then the settings that
        // exist only for database search are added.
        final MolSearchOptions mso = getSearchOptions();
        final JChemSearchOptions jso = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
        mso.clonecopy(jso);

        jso.setCacheRegistrationNeeded(false);
        jso.setDissimilarityThreshold(dissimilarityThreshold);
        jso.setOptimizeQueries(optimizeQueries);
        jso.setAbsoluteStereo(DBAbsoluteStereo);
        if (expression != null) {
            if (expressionConfigFile != null) {
                jso.setChemTermsFilter(expression);
                jso.setChemTermsFilterConfig(expressionConfigFile);
            } else {
                jso.setChemTermsFilter(expression);
            }
        }
        // The limit is passed on only when one was given.
        if (maxResults != Integer.MAX_VALUE) {
            jso.setMaxResultCount(maxResults);
        }
        if (filterQuery != null) {
            jso.setFilterQuery(filterQuery);
        }
        
        final int noQueries = queryStructures.size();
        // Example of the complement route: --or with queries A and B and no -n gives
        // returnsNonHits true. The passes leave IDs matching neither A nor B, and the final pass
        // returns all others. With -n the passes return hits instead, so the final pass lists
        // molecules that fail at least one query.
        final boolean useComplementaryIDs = noQueries > 1 && !(andMultipleQueries);
        if (useComplementaryIDs) {
            jso.setReturnsNonHits(!listNonHits);
        }
        else {
            jso.setReturnsNonHits(listNonHits);
        }

        jso.setMarkushScreeningEnabled(markushScreening);
        if (markushScreening) {
            jso.setMarkushScreeningTypes(markushScreeningOptions);
        }

        jso.setHaltOnError(haltOnError);

        final Molecule query = getQuery(noQueries);
        searcher.setQueryStructure(query);
        searcher.setSearchOptions(jso);
        runDBSearch(searcher);

        // Further query structures search among the previous results:
        if (noQueries > 1) {
            // Each later query searches only the IDs left by the previous pass.
            for (int i = 1; i < noQueries; i++) {
                searcher.setQueryStructure(queryStructures.get(i));
                searcher.setFilterIDList(searcher.getResults());
                runDBSearch(searcher);
            }
        }

        if (useComplementaryIDs) {
            // The complement pass uses a copy of the options with non-hit mode off, and takes the
            // previous IDs as its exclusion list.
            JChemSearchOptions cleanOptions = getSearchOptionForComplementsSearch(jso);
            
            searcher.setSearchOptions(cleanOptions);
            searcher.setFilterIDList(null);
            searcher.setFilterIDNotList(searcher.getResults());
            searcher.setQueryStructure("");

            runDBSearch(searcher);
        }

        try {
            // 100: counting only
            if (searchType == COUNT) {
                // In COUNT mode only the count is stored; run prints it.
                totalMolIndex = searcher.getResultCount();
            }
            else if (isCd_idTheOnlyOutput()) {
                // When only cd_id is requested, raw IDs are printed and no structures are fetched.
                int[] ids = searcher.getResults();
                for (int cd_id : ids) {
                    writeObject(Integer.toString(cd_id));
                }
            }
            else {
                // Print out structures containing the query(ies)
                if (searcher.getResultCount() != 0) {
                    List<String> dataFieldNames = new ArrayList<String>();
                    if (outTagName != null) {
                        dataFieldNames.add(outTagName);
                    }
                    else if (outTagNames != null) {
                        for (int i = 0; i < outTagNames.length; i++) {
                            dataFieldNames.add(outTagNames[i]);
                        }
                    }
                    HitColoringAndAlignmentOptions options;
                    if (hcaao == null) {
                        // Default display options are used when none were given, so hit retrieval
                        // always has an options object.
                        options = createColoringAndAlignmentOptions();
                    }
                    else {
                        options = hcaao;
                    }

                    if (!outfmt.equals("mrv") && hcaao != null) {
                        System.err.println("Warning: --align and --hitColoring options works with MRV output only.");
                    }

                    int cells = searcher.getResultCount();
                    // Hits are fetched in batches of 100. Example: 250 hits give 3 batches of
                    // sizes 100, 100 and 50; 200 hits give 2 batches of 100.
                    int batchNumber = (cells % 100 == 0) ? cells / 100 : (cells / 100 + 1);

                    for (int j = 0; j < batchNumber; j++) {
                        int batchSize = ((cells % 100 != 0) && (j + 1 == batchNumber)) ? cells % 100 : 100;
                        int[] ids = new int[batchSize];
                        for (int k = 0; k < batchSize; k++) {
                            ids[k] = searcher.getResult(j * 100 + k);
                        }
                        ArrayList<Object[]> dataFieldValues = new ArrayList<Object[]>();
                        Molecule[] mols = searcher.getHitsAsMolecules(ids, options, dataFieldNames, dataFieldValues);
                        for (int i = 0; i < mols.length; i++) {
                            outMolIndex++;

                            // Requested data columns are copied onto each molecule as properties
                            // so write can print them; null values become "".
                            if (outTagName != null) {
                                Object[] dataField = dataFieldValues.get(i);
                                String dataFieldString;
                                if (dataField[0] != null) {
                                    dataFieldString = dataField[0].toString();
                                }
                                else {
                                    dataFieldString = "";
                                }
                                mols[i].setProperty(outTagName, dataFieldString);
                            }
                            else if (outTagNames != null) {
                                Object[] dataField = dataFieldValues.get(i);
                                for (int k = 0; k < outTagNames.length; k++) {
                                    String dataFieldString;
                                    if (dataField[k] != null) {
                                        dataFieldString = dataField[k].toString();
                                    }
                                    else {
                                        dataFieldString = "";
                                    }
                                    mols[i].setProperty(outTagNames[k], dataFieldString);
                                }
                            }

                            String infmt = MPropHandler.convertToString(mols[i].properties(), "informat");
                            int colon = infmt != null ? infmt.indexOf(':') : -1;
                            if (infmt != null && colon >= 0) {
                                infmt = infmt.substring(0, colon);
                            }

                            // clean hits that have no coordinates
                            boolean cleanNeeded = cleanDim > 0 && infmt != null && mols[i].getDim() == 0 &&
                                    !MoleculePropertiesUtil.isDaylightFormat(outfmt);

                            if (forceCleaning || cleanNeeded) {
                                Cleaner.clean(mols[i], cleanDim, cleanOpts);
                            }
                            try {
                                write(mols[i]);
                            }
                            catch (Exception e) {
                                // With ignoreError, an export failure writes a message line in
                                // place of the molecule.
                                if (!ignoreError) {
                                    throw e;
                                }
                                else {
                                    String o = "Export error when writing molecule " +
                                            outMolIndex + ": " + e.getMessage();
                                    writeObject(o);
                                }
                            }
                        }
                    }

                    // Report reached search limits
                    if (searcher.isMaxResultCountReached()) {
                        System.out.println("(Maximum hits reached)\n");
                    }
                    if (searcher.isMaxTimeReached()) {
                        System.out.println("(Maximum searching time reached)\n");
                    }
                }
                if (verbose >= 1) {
                    System.err.println("Found " + searcher.getResultCount() +
                            " hits in table " + tableName + ".");
                }
            } //end of hit presenting
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Marks that a database search completed, so run skips the molecule summary.
        hadDB = true;
    }

    /**
     * Returns the first query, or null when the list is empty.
     */
    private Molecule getQuery(int noQueries) {
        Molecule query = null;
        if (noQueries > 0) {
            query = queryStructures.get(0);
        }
        return query;
    }

    /**
     * Used for the final complement pass, which must return hits, not non-hits.
     */
    private JChemSearchOptions getSearchOptionForComplementsSearch(
            JChemSearchOptions jso) {
        JChemSearchOptions cleanOptions =
            new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);
        jso.clonecopyOptions(cleanOptions);
        cleanOptions.setReturnsNonHits(false);
        return cleanOptions;
    }

    /**
     * Defaults used when no display option is given; unused R-group definitions are kept.
     */
    private HitColoringAndAlignmentOptions createColoringAndAlignmentOptions() {
        HitColoringAndAlignmentOptions options =
            new HitColoringAndAlignmentOptions();
        options.setRemoveUnusedDefinitions(false);
        return options;
    }

    /**
     * True only when the -f value had no format name and the single requested tag is cd_id.
     * Example: "-f :Tcd_id" and "-f :Mcd_id" give true; "-f sdf:Tcd_id" and "-f :Mcd_id:name" give
     * false.
     */
    private boolean isCd_idTheOnlyOutput() {
        boolean cd_idExportSpecified = false;

        // If the output format is specified as sdf, mol, smiles, mrv, etc. return false:
        if (outfmt.length() > 0) {
            return false;
        }

        // If only one tag is specified and it is cd_id, return true:
        if (outTagName != null) {
            if (!outTagName.equalsIgnoreCase("cd_id")) {
                return false;
            }
            else {
                cd_idExportSpecified = true;
            }
        }

        // If more tags are requested, return false:
        if (outTagNames != null) {
            if (outTagNames.length > 1) {
                return false;
            }
            else if (outTagNames.length == 1) {
                if (!outTagNames[0].equalsIgnoreCase("cd_id")) {
                    return false;
                }
                else {
                    cd_idExportSpecified = true;
                }
            }
        }
        return cd_idExportSpecified;
    }

    /**
     * Runs one database pass, printing a message before rethrowing. Unsupported queries get their
     * own message, with the stack trace only above verbosity 2.
     */
    private void runDBSearch(JChemSearch searcher) throws Exception {
        try {
            searcher.run();
        }
        catch (UnsupportedQueryException e) {
            System.err.println("Error: your query is not supported:" + e.getMessage());
            if (verbose > 2) {
                e.printStackTrace();
            }
            throw e;
        }
        catch (Exception e) {
            System.err.println("Error during search " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Null is ignored. Strings are newline-terminated and flushed through printwr, and byte arrays
     * go raw to ostream.
     */
    private void writeObject(final Object o) throws IOException {
        if (o == null) {
            return;
        }

        if (o instanceof String) {
            String s = (String) o;
            printwr.print(s);
            if (!s.endsWith("\n")) {
                printwr.print("\n");
            }
            printwr.flush();
        }
        else if (o instanceof byte[]) {
            byte[] d = (byte[]) o;
            ostream.write(d);
            ostream.flush();
        }
    }

    /**
     * Checks whether the molecule matches the queries or the filter expression.
     * @param m the target molecule
     * @return true if the molecule matches
     * @throws Exception if the search or the expression evaluation fails
     */
    private boolean containsQuery(Molecule m) throws Exception {
        // search on a copy, the original molecule is written out
        Molecule m1 = m.clone();
        // Sets the copy as the matcher target, after standardizing it in similarity mode.
        prepareMolSearch(m1);
        int numberOfQueries = queryStructures.size();
        // With an empty query list and an expression, the compiled expression alone decides the
        // match.
        if (numberOfQueries == 0 && expression != null) {
            try {
                if (evaluator == null) {
                    evaluator = new Evaluator();
                    context = new MolContext();
                    jep = evaluator.compile(expression, MolContext.class);
                }
                context.setMolecule(m1);
                return jep.evaluate_boolean(context);
            } catch (ParseException e) {
                e.printStackTrace();
                throw new SearchException(e.getMessage());
            }
        }

        for (int i = 0; i < numberOfQueries; i++) {
            boolean match;
            // similarity search
            if (searchType == SearchConstants.SIMILARITY) {
                final MolHandler mh = new MolHandler(m1);
                final byte[] targetFP = mh.generateFingerprintInBytes(16, 2, 6);

                final double dissim =
                    1 - Similarity.getTanimoto(queryFP[i], targetFP);
                match = dissim <= dissimilarityThreshold;
                m.setProperty("dissimilarity", String.valueOf(dissim));
            }
            else {
                // With several queries the matcher query changes for each; with one, it is set
                // only once.
                if (numberOfQueries > 1 || firstQuery) {
                    final Molecule query = queryStructures.get(i);
                    msearch.setQuery(query);
                    firstQuery = false;
                }

                // --allHits prints a header and every group match before the molecule itself is
                // written. The query index appears in the header only when there are several
                // queries.
                if (allHits) {
                    int[][][] groupHits = msearch.findAllGroups();
                    match = groupHits != null;
                    try {
                        if (searchType != COUNT) {
                            if (match) {
                                String header = SearchUtil.getHitReportHeader(groupHits.length,
                                    numberOfQueries > 1 ? i : -1);
                                writeObject(header);
                                printGroupHits(groupHits);
                            }
                            else {
                                String header =
                                    SearchUtil.getHitReportHeader(0, numberOfQueries > 1 ? i : -1);
                                writeObject(header);
                            }
                        }
                        else {
                            // In COUNT mode every group match counts. Example: 3 groups add 2
                            // here, and convert0 adds 1 for the molecule, for 3.
                            if (match) {
                                totalMolIndex += groupHits.length - 1;
                                return true;
                            }
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
                else {
                    match = msearch.isMatching();
                }
            }
            // AND mode returns false on the first query that fails, OR mode true on the first that
            // matches; the loop stops early in both.
            if (andMultipleQueriesInMolSearch && !match) {
                //does not match one of queries
                return false;
            }
            if (!andMultipleQueriesInMolSearch && match) {
                //matches one of queries
                return true;
            }
        }
        // After the loop, AND mode means every query matched, including an empty list, and OR mode
        // means none did.
        if (andMultipleQueriesInMolSearch) {
            return true;
        }
        return false;
    }

    /**
     * Enabling verbosity above level 2 is repeated for every target. The target is standardized
     * only in similarity mode before being set on the matcher.
     */
    private void prepareMolSearch(Molecule m) {
        if (verbose > 2) {
            getSearchOptions().setVerbose(true);
            System.out.println("verbose");
        }

        standardize(m, false);
        msearch.setTarget(m);
    }

    /**
     * One report line per group match, numbered by its position in the array.
     */
    private void printGroupHits(int[][][] groupHits) throws IOException {
        StringBuilder sb = new StringBuilder(200);
        for (int j = 0; j < groupHits.length; j++) {
            sb.setLength(0);
            SearchUtil.printSearchHit(sb, new SearchHit(groupHits[j]), j);
            writeObject(sb.toString());
        }
    }

    public long otell() throws IOException {
        if (oraf == null) {
            throw new IOException("Search cannot determine output file position");
        }
        return oraf.getFilePointer();
    }

    public void close() throws IOException {
        if (oraf == null) {
            throw new IOException("Search cannot close file opened by someone else");
        }
        oraf.close();
    }

    private void printError(final Exception ex) {
        printError(ex, ex.getMessage());
    }

    private void printError(final String msg) {
        printError(null, msg);
    }

    /**
     * Builds a prefix from the current source name, then at levels 0 and 1 the stream line count
     * and the 1-based molecule number. Example: "a.sdf:120: error in molecule 5:" for inMolIndex
     * 4. A stack trace is added only at level 0 when there is an exception.
     */
    private void printError(final Exception ex, final String msg) {
        String s = "";
        Object o = inFiles.get(inFileIndex);
        if (o instanceof String) {
            s += ((String) o) + ":";
        }
        else if (o instanceof File) {
            s += ((File) o).getPath() + ":";
        }
        if (errorPrintingLevel < 2 && mis != null) {
            s += mis.getLineCount() + ": error in molecule";
            if (inMolIndex > 0) {
                s += " " + (inMolIndex + 1);
            }
            s += ":";
        }
        System.err.println(s + msg);
        if (ex != null && errorPrintingLevel == 0) {
            ex.printStackTrace();
        }
    }

    /**
     * n counts successful convert calls. IOException and SearchException are reported with their
     * position, then rethrown.
     */
    private void run() throws Exception {
        hadDB = false;
        int n = 0;
        try {
            while (convert()) {
                n++;
            }
            if (molimp != null) {
                molimp.close();
            }

            // COUNT mode prints a single total after all sources are read.
            if (searchType == COUNT) {
                writeObject(Integer.toString(totalMolIndex));
            }
        }
        catch (IOException ex) {
            printError(ex);
            throw ex;
        }
        catch (SearchException sex) {
            printError(sex);
            throw sex;
        }
        finally {
            // we have to close to flush out the buffer:
            try {
                // Closing the exporter in finally flushes buffered output even when an error
                // propagates.
                exporter.close(2);
            }
            catch (IOException e) {
                printError(e);
            }
        }

        // The summary is skipped after a database search, since n does not count database hits.
        if (verbose > 0 && !hadDB) {
            if (n == 0) {
                System.err.println("No structures found.");
            }
            else {
                System.err.print(n + " molecule");
                if (n > 1) {
                    System.err.print("s");
                }
                System.err.println(" processed.");
            }
        }

    }

    /**
     * Evaluates the console parameters, initializes and runs a search.
     * @param args console parameter array
     * @param errorPrintingLevel error printing level of the search
     * @throws Exception if an error occurred
     */
    private static void runSearch(String[] args, int errorPrintingLevel) throws Exception {
        // The fixed order: parse the arguments, read the queries and build the output, then
        // process the inputs.
        final Search search = new Search(errorPrintingLevel);
        try {
            search.setParameters(args);
            search.init();
            search.run();
        } catch (UnsupportedQueryException e) {
            // Unsupported queries get a readable message; other errors are only rethrown, with a
            // stack trace above verbosity 2.
            System.err.println("Error: your query is not supported:" + e.getMessage());
            if (search.verbose > 2) {
                e.printStackTrace();
            }
            throw e;
        } catch (Exception e) {
            if (search.verbose > 2) {
                e.printStackTrace();
            }
            throw e;
        }
    }

    public static void main(String[] args) {
        // No arguments at all prints the usage text instead of searching.
        if (args.length == 0) {
            System.out.println(STR_HELP);
            return;
        }
        try {
            runSearch(args, 0);
        }
        catch (ExitException e) {
            System.exit(e.getExitCode());
        }
        catch (Exception e) {
            System.out.println("Error:" + e.getMessage());
            System.err.println("The program will exit with exit code: 1");
            System.exit(1);
        }
    }

    /**
     * Runs the search without exiting the JVM.
     * @param args console parameter array
     */
    public static void mainWithoutExit(final String[] args) {
        // Uses error printing level 0.
        mainWithoutExit(args, 0);
    }

    /**
     * Runs the search without exiting the JVM; errors are thrown as RuntimeException.
     * @param args console parameter array
     * @param errorPrintingLevel if 0, the error messages, their positions and stack traces are printed.
     *          if 1, the stack traces will not be printed.
     *          if 2, no stack trace or position printed.
     */
    public static void mainWithoutExit(final String[] args, final int errorPrintingLevel) {
        try {
            runSearch(args, errorPrintingLevel);
        }
        catch (Exception e) {
            // Failures, including the help exits, come back as a RuntimeException wrapping the
            // original, so the caller's JVM keeps running.
            throw new RuntimeException(e);
        }
    }
}
