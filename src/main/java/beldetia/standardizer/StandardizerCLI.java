/*
 * Runs molecule standardization from the command line: it parses options, sets up logging, builds
 * a standardizer configuration from an XML file or an action string, and then streams molecules
 * from files, literal molecule strings or standard input through a concurrent runner to an
 * exporter. main does all option, logging and configuration checks, and the failures it catches
 * end the process with exit status 1. Once those checks pass it hands over to run. run creates the
 * exporter, may append a stereo clean action, drains the numbered results in iterator order, and
 * applies the error policy chosen by the flags. Its finally block closes the exporter and every
 * importer. The StandardizerLogger logger is configured in main before run or any helper logs
 * through it.
 */
package beldetia.standardizer;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFileHandler;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.standardizer.actions.StereoCleanAction;
import beldetia.standardizer.concurrent.InternalStandardizerRunner;
import beldetia.standardizer.concurrent.NumberedStandardizerResult;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;
import beldetia.util.logging.CustomFormatter;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.beldetia.version.VersionInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one instance made per run only holds the result iterator; option parsing, setup, export and
 * error handling are all static.
 */
public class StandardizerCLI {

    /**
     * Printed to standard error when run aborts on a non-license exception and no log file was
     * given, so the user learns how to capture the stack trace.
     */
    private static final String CRITICAL_ERROR_MESSAGE = "ERROR: An error occured during standardization. Use \"--log <filepath>\" option to log error message!\n"
            + "Use the --ignore-error option to ignore configuration and input file related errors.";
    /**
     * Counterpart of the message above, used when --log is set, because run has then already
     * written the exception with its stack trace to the log file.
     */
    private static final String CRITICAL_ERROR_WITH_LOG_MESSAGE = "ERROR: An error occured during standardization, check the log for details.\n"
            + "Use the --ignore-error option to ignore configuration and input file related errors.";
    /**
     * Property set on the empty or unstandardized molecule written in place of a failed one; its
     * value is the exception message, so the failure can be seen in the output record itself.
     */
    private static final String EXCEPTION_PROPERTY_NAME = "STANDARDIZER_EXCEPTION";

    /**
     * Platform line separator used to build the two help texts, so they print with native line
     * endings.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * Printed by main for -h/--help, after which main returns before logging or configuration are
     * set up, so help works without -c. The version is read once, when the class is initialised.
     */
    public static final String HELP_TEXT =
            "Standardizer " + VersionInfo.getVersion() + ", (C) 1999-2016 Example Software Inc." + LINE_SEPARATOR
            + "Molecule standardizer." + LINE_SEPARATOR
            + "Usage:" + LINE_SEPARATOR
            + "  standardize [input file(s)/string(s)] -c <config file/string> [options]" + LINE_SEPARATOR + LINE_SEPARATOR
            + "General options: " + LINE_SEPARATOR
            + "  -h, --help                          this help message" + LINE_SEPARATOR
            + "  -ha, --help-action                  list of available actions" + LINE_SEPARATOR
            + "  -g, --ignore-error                  continue with next molecule on error" + LINE_SEPARATOR
            + "      --empty-mol-on-error            write an empty molecule, and continue" + LINE_SEPARATOR
            + "                                      with next molecule on error" + LINE_SEPARATOR
            + "      --unstandardized-mol-on-error   write the original molecule, and continue" + LINE_SEPARATOR
            + "                                      with next molecule on error" + LINE_SEPARATOR
            + LINE_SEPARATOR
            + "Input options:" + LINE_SEPARATOR
            + "  -c, --config <filepath|string>      configuration XML file" + LINE_SEPARATOR
            + "                                      or action string," + LINE_SEPARATOR
            + "                                      actions separated by \"..\"," + LINE_SEPARATOR
            + "Output options:" + LINE_SEPARATOR
            + "  -f, --format <format>               output file format (default: smiles)" + LINE_SEPARATOR
            + "  -o, --output <filepath>             output file (default: standard output)" + LINE_SEPARATOR
            + "  -e, --export-fields-to-smiles       export property fields to SMILES" + LINE_SEPARATOR
            + "  -v, --verbose                       verbose output with time results" + LINE_SEPARATOR
            + "      --log <filepath>                write log messages to file" + LINE_SEPARATOR
            + "                                      default: write log to system error" + LINE_SEPARATOR
            + "      --loglevel <level>              sets the log level" + LINE_SEPARATOR
            + "                                      levels: [severe|warning|info|off]" + LINE_SEPARATOR
            + "  -rp, --report-property <prop-name>  name of the property to write report" + LINE_SEPARATOR
            + LINE_SEPARATOR
            + "Examples:" + LINE_SEPARATOR
            + "  standardize in.sdf -c \"removefragment..aromatize..[O-][N+]=O>>O=N=O\"" + LINE_SEPARATOR
            + "  standardize in.sdf -c \"aromatize..clean:templates.sdf\"" + LINE_SEPARATOR
            + "  standardize in.sdf -c Standardizer.xml -f sdf -o o.sdf";

    /**
     * Printed by main for -ha/--help-action with the same early return. It is checked after
     * --help, so --help wins when both are given.
     */
    public static final String ACTION_STRING_HELP_TEXT =
            "Valid actionstrings are:" + LINE_SEPARATOR
            + "  addexplicitH                   convert implicit hydrogens to explicit" + LINE_SEPARATOR
            + "  aliastoatom                    convert pseudo and alias atoms to normal atoms" + LINE_SEPARATOR
            + "  aliastogroup                   convert pseudo and alias atoms to groups" + LINE_SEPARATOR
            + "  aromatize                      perform aromatization (default: general)" + LINE_SEPARATOR
            + "    :general                     perform general aromatization" + LINE_SEPARATOR
            + "    :basic                       perform basic aromatization" + LINE_SEPARATOR
            + "    :loose                       perform loose aromatization" + LINE_SEPARATOR
            + "  clean2d                        perform partial clean in 2D (alternative:" + LINE_SEPARATOR
            + "                                 clean)" + LINE_SEPARATOR
            + "    :full                        perform full clean in 2D" + LINE_SEPARATOR
            + "    :removezcoordinate           remove z coordinate of 3D structures" + LINE_SEPARATOR
            + "    :<template file>             perform template based clean in 2D" + LINE_SEPARATOR
            + "  clean3d                        perform clean in 3D" + LINE_SEPARATOR
            + "  clearisotopes                  convert isotope to the given chemical element" + LINE_SEPARATOR
            + "  clearstereo                    clear stereo information " + LINE_SEPARATOR
            + "                                 (default: chirality, doublebond)" + LINE_SEPARATOR
            + "    :chirality                   clear tetrahedral stereo information" + LINE_SEPARATOR
            + "    :doublebond                  clear double bond stereo information" + LINE_SEPARATOR
            + "    :singleupordownbond          clear \"Single Up or Down\" bonds (wiggly bonds)" + LINE_SEPARATOR
            + "                                 connecting to chiral centers" + LINE_SEPARATOR
            + "  contractsgroups                contract S-groups" + LINE_SEPARATOR
            + "    :exclude='<group>'           specified group(s) remain expanded" + LINE_SEPARATOR
            + "  convertdoublebonds             convert unspecified double bond stereo" + LINE_SEPARATOR
            + "                                 (default: crossed)" + LINE_SEPARATOR
            + "    :crossed                     convert unspecified double bond stereo" + LINE_SEPARATOR
            + "                                 to crossed representation" + LINE_SEPARATOR
            + "    :wiggly                      convert unspecified double bond stereo" + LINE_SEPARATOR
            + "                                 to wiggly representation" + LINE_SEPARATOR
            + "  convertpimetalbonds            convert metal-multicenter single bonds " + LINE_SEPARATOR
            + "                                 to coordinate type" + LINE_SEPARATOR
            + "  converttoenhancedstereo        convert to enhanced stereo (default: and)" + LINE_SEPARATOR
            + "    :abs                         convert to enhanced stereo; stereogenic" + LINE_SEPARATOR
            + "                                 centers without enhanced stereo flag go into a" + LINE_SEPARATOR
            + "                                 new \"abs\" groups" + LINE_SEPARATOR
            + "    :and                         convert to enhanced stereo; stereogenic" + LINE_SEPARATOR
            + "                                 centers without enhanced stereo flag go into a" + LINE_SEPARATOR
            + "                                 new \"and\" groups" + LINE_SEPARATOR
            + "    :or                          convert to enhanced stereo; stereogenic" + LINE_SEPARATOR
            + "                                 centers without enhanced stereo flag go into a" + LINE_SEPARATOR
            + "                                 new \"or\" groups" + LINE_SEPARATOR
            + "  creategroup                    create group from abbreviated group definition" + LINE_SEPARATOR
            + "    :group=<group>               specify group, e.g. creategroup:Val,Ser,Boc" + LINE_SEPARATOR
            + "  dearomatize                    convert aromatic bonds to Kekule form" + LINE_SEPARATOR
            + "  disconnectmetalatoms           remove covalent bonds between " + LINE_SEPARATOR
            + "                                 metals and non-carbons" + LINE_SEPARATOR
            + "  expand                         multiple fragments according to " + LINE_SEPARATOR
            + "                                 stoichiometry data" + LINE_SEPARATOR
            + "  expandsgroups                  expand S-groups" + LINE_SEPARATOR
            + "    :exclude='<group>'           specified group(s) remain contracted" + LINE_SEPARATOR
            + "  map                            add atom maps" + LINE_SEPARATOR
            + "                                 (default: complete, keepmapping)" + LINE_SEPARATOR
            + "    :complete                    map all atoms" + LINE_SEPARATOR
            + "    :matching                    map matching atoms of a reaction" + LINE_SEPARATOR
            + "    :changing                    map changing atoms of a reaction" + LINE_SEPARATOR
            + "    :keepmapping                 keep existing mapping" + LINE_SEPARATOR
            + "    :markbonds                   mark changing bonds" + LINE_SEPARATOR
            + "  mapreaction                    add atom maps to reaction" + LINE_SEPARATOR
            + "                                 (default: complete, keepmapping)" + LINE_SEPARATOR
            + "    :complete                    map all atoms" + LINE_SEPARATOR
            + "    :matching                    map matching atoms of a reaction" + LINE_SEPARATOR
            + "    :changing                    map changing atoms of a reaction" + LINE_SEPARATOR
            + "    :keepmapping                 keep existing mapping" + LINE_SEPARATOR
            + "    :markbonds                   mark changing bonds" + LINE_SEPARATOR
            + "  mesomerize                     take canonical mesomer form" + LINE_SEPARATOR
            + "  neutralize                     neutralize charged molecules" + LINE_SEPARATOR
            + "  removeabsolutestereo           remove absolute stereo flag (chiral flag)" + LINE_SEPARATOR
            + "  removeatomvalues               remove atom values (extra atom labels)" + LINE_SEPARATOR
            + "  removeattacheddata             remove attached data from molecules" + LINE_SEPARATOR
            + "  removeexplicitH                convert explicit hydrogens to implicit ones" + LINE_SEPARATOR
            + "                                 by default, plain hydrogen atoms are removed" + LINE_SEPARATOR
            + "    :bridgehead                  connecting to bridgehead atom" + LINE_SEPARATOR
            + "    :charged                     charged explicit hydrogens" + LINE_SEPARATOR
            + "    :hconnected                  hydrogen connected to hydrogen atom" + LINE_SEPARATOR
            + "    :isotopic                    isotopic explicit hydrogens" + LINE_SEPARATOR
            + "    :lonely                      hydrogens without any connections" + LINE_SEPARATOR
            + "    :mapped                      mapped explicit hydrogens" + LINE_SEPARATOR
            + "    :polymerendgroup             hydrogen connected to a SRU S-group" + LINE_SEPARATOR
            + "    :radical                     radical explicit hydrogens" + LINE_SEPARATOR
            + "    :sgroup                      hydrogen which is the only atom in an S-group" + LINE_SEPARATOR
            + "    :sgroupend                   hydrogen connected to a Superatom S-group" + LINE_SEPARATOR
            + "    :valenceerror                hydrogen connected to an atom which has" + LINE_SEPARATOR
            + "                                 valence error" + LINE_SEPARATOR
            + "    :wedged                      wedged explicit hydrogens" + LINE_SEPARATOR
            + "  removefragment                 remove fragments from molecules" + LINE_SEPARATOR
            + "                                 (default: method=keeplargest," + LINE_SEPARATOR
            + "                                 measure=atomcount)" + LINE_SEPARATOR
            + "    :method=keeplargest          keep the largest fragment" + LINE_SEPARATOR
            + "    :method=keepsmallest         keep the smallest fragment" + LINE_SEPARATOR
            + "    :method=removelargest        remove the largest fragment" + LINE_SEPARATOR
            + "    :method=removesmallest       remove the smallest fragment" + LINE_SEPARATOR
            + "    :measure=atomcount           remove fragments according to atom count" + LINE_SEPARATOR
            + "    :measure=molmass             remove fragments according to molecular mass" + LINE_SEPARATOR
            + "    :measure=heavyatomcount      remove fragments according to" + LINE_SEPARATOR
            + "                                 heavy atom count" + LINE_SEPARATOR
            + "  removergroupdefinitions        remove R-group definitions; keep root" + LINE_SEPARATOR
            + "                                 structure" + LINE_SEPARATOR
            + "  removestereocarebox            remove stereo search markers from double bonds" + LINE_SEPARATOR
            + "  replaceatoms                   replace a chemical element with another" + LINE_SEPARATOR
            + "                                 element" + LINE_SEPARATOR
            + "    :queryatom='<atom symbol>'   atom to be replaced" + LINE_SEPARATOR
            + "    :replaceatom='<atom symbol>' new atom to be included instead" + LINE_SEPARATOR
            + "    :allowValenceError           tolerance of valence errors" + LINE_SEPARATOR
            + "  setabsolutestereo              set absolute stereo flag (chiral flag)" + LINE_SEPARATOR
            + "  sethydrogenisotopesymbol       set hydrogen isotope symbol" + LINE_SEPARATOR
            + "    :DT                          use D/T symbols for deuterium/tritium" + LINE_SEPARATOR
            + "    :2H3H                        use 2H/3H symbols for deuterium/tritium" + LINE_SEPARATOR
            + "  stripsalts                     remove salts listed in the salt dictionary" + LINE_SEPARATOR
            + "  tautomerize                    take canonical tautomer form" + LINE_SEPARATOR
            + "  ungroupsgroups                 ungroup S-groups" + LINE_SEPARATOR
            + "    :exclude='<group>'           specified group(s) remain grouped" + LINE_SEPARATOR
            + "  unmap                          remove atom maps" + LINE_SEPARATOR
            + "  wedgeclean                     rearranges stereo wedges according to" + LINE_SEPARATOR
            + "                                 IUPAC recommendations" + LINE_SEPARATOR
            + "  <reaction SMARTS>              transform molecule according to reaction" + LINE_SEPARATOR
            + "                                 SMARTS, e.g. nitro transformation" + LINE_SEPARATOR
            + "                                 [O-][N+]=O>>O=N=O";

    /**
     * Numbered results produced from all importers; run consumes it exactly once, and each result
     * carries either a standardized molecule or the exception plus the original molecule.
     */
    private final Iterator<NumberedStandardizerResult> resultIterator;

    /**
     * Gets the iterator from InternalStandardizerRunner with the caller's importers,
     * configuration, thread count and report property name, plus a constant false flag.
     * Construction happens once inside run, after the configuration has been finalised.
     */
    private StandardizerCLI(StandardizerConfiguration configuration, MolImporter[] importers, int threadCount, String reportPropertyName) {
        this.resultIterator = InternalStandardizerRunner.resultIterator(importers, configuration, threadCount, reportPropertyName, false);
    }

    /**
     * Gathers the property field names of the file-backed inputs, so that SMILES-like output can
     * carry them as columns. Each file is sampled for at most maxRecords records, and the names
     * are merged without duplicates in first-seen order. For example, with file A giving [ID,
     * NAME] and file B giving [NAME, LOGP], the result is [ID, NAME, LOGP].
     */
    private static String[] collectFields(final MolImporter[] in, final int maxRecords, boolean ignoreError) throws IOException, MRecordParseException {
        ArrayList<String> fieldsList = new ArrayList<String>();
        for (int i = 0; i < in.length; i++) {
            MolImporter importer = in[i];
            // Importers built from standard input or literal strings report no file name, so they
            // add no fields.
            String filename = importer.getFileName();
            if (filename != null) {
                Vector<String> fieldsVector = new Vector<String>();
                try {
                    // A fresh stream is opened on the file path, so this sampling does not read
                    // from the importer's own input, which the runner consumes later.
                    MRecordReader mrr =
                            MolFileHandler.collectFileInfo(new FileInputStream(filename), maxRecords, fieldsVector);
                    mrr.close();
                } catch (IOException e) {
                    // With --ignore-error, a file that cannot be opened or read adds no fields and
                    // the remaining importers are still scanned; otherwise the IOException aborts
                    // the whole run.
                    if (ignoreError) {
                        continue;
                    }
                    throw e;
                }

                for (int j = 0; j < fieldsVector.size(); j++) {
                    // contains keeps the first occurrence of each name and drops later repeats, so
                    // column order follows input order.
                    if (fieldsList.contains(fieldsVector.elementAt(j)) == false) {
                        fieldsList.add(fieldsVector.elementAt(j));
                    }
                }
            }
        }
        // Gives an empty array when no file-backed input produced fields.
        String[] fields = new String[fieldsList.size()];
        fieldsList.toArray(fields);
        return fields;
    }

    /**
     * Drives one complete standardization: it builds the exporter, drains the result iterator and
     * writes each result. Per-molecule failures are handled by the error flags: ignore, write an
     * empty molecule, or write the original. A LicenseException is always rethrown. Any other
     * unhandled exception is logged, reported on standard error and rethrown to main.
     */
    private static void run(StandardizerConfiguration configuration, MolImporter[] importers, PrintStream out, StandardizerCLIOptions settings) throws Exception {
        long start = System.currentTimeMillis();
        String[] fields = null;
        // Fields are sampled only when --export-fields-to-smiles is set and the output format is
        // one that MoleculePropertiesUtil treats as Daylight-style; otherwise the exporter gets
        // null. Up to 500 records per file are sampled.
        if (settings.exportFieldsToSmiles && MoleculePropertiesUtil.isDaylightFormat(settings.format)) {
            fields = collectFields(importers, 500, settings.ignoreError);
        }
        // The exporter writes to out; it is closed in the finally block below.
        MolExporter exporter = new MolExporter(out, settings.format, false, fields);

        // For formats that MFileFormatUtil reports as cleanable, a StereoCleanAction with no
        // options is added to the end of the caller's configuration, after the user's actions.
        // This changes the configuration object passed in.
        boolean cleanable = MFileFormatUtil.isOutputCleanable(settings.format);
        if (cleanable) {
            configuration.addAction(new StereoCleanAction(Collections.<String, String>emptyMap()));
        }

        // Thread count is 1 with the single-thread option, otherwise the number of processors the
        // JVM reports, e.g. 8 on an eight-core machine.
        StandardizerCLI cli = new StandardizerCLI(configuration, importers, settings.singleThread ? 1 : Runtime.getRuntime().availableProcessors(), settings.reportPropertyName);

        try {
            while (cli.resultIterator.hasNext()) {
                NumberedStandardizerResult result = null;
                Molecule output = null;

                result = cli.resultIterator.next();
                // A failed result carries the exception thrown while standardizing that molecule,
                // and the flags decide how it is handled.
                if (result.isExceptionOccured()) {
                    // License failures bypass every error flag and end the run; the
                    // LicenseException catch below rethrows them without printing the
                    // critical-error message.
                    if (result.getOccurredException() instanceof LicenseException) {
                        throw result.getOccurredException();
                    }
                    // Any one of the three error flags makes a per-molecule failure non-fatal. The
                    // failure is logged at SEVERE with the serial number, and the stack trace is
                    // included only with --verbose.
                    if (settings.ignoreError || settings.emptyMolOnError || settings.unstandardizedMolOnError) {
                        String errorMessage = "Error at molecule No. " + result.getSerialNumber() + ": "
                                + result.getOccurredException().getMessage();
                        if (settings.verbose) {
                            StandardizerLogger.getLogger().log(Level.SEVERE, errorMessage, result.getOccurredException());
                        } else {
                            StandardizerLogger.getLogger().log(Level.SEVERE, errorMessage);
                        }
                        // When both --empty-mol-on-error and --unstandardized-mol-on-error are
                        // given, this branch comes first, so the empty molecule wins.
                        if (settings.emptyMolOnError) {
                            output = new Molecule();
                            output.setProperty(EXCEPTION_PROPERTY_NAME, result.getOccurredException().getMessage());
                        } else if (settings.unstandardizedMolOnError) {
                            // If the runner kept no original, an empty molecule stands in, so one
                            // record is still written for the failed input.
                            output = result.getOriginal() == null ? new Molecule() : result.getOriginal();
                            output.setProperty(EXCEPTION_PROPERTY_NAME, result.getOccurredException().getMessage());
                        } else {
                            // With --ignore-error alone, the failed molecule is logged and
                            // skipped, and nothing is written for it.
                            continue;
                        }
                    } else {
                        // Without any error flag the first failure aborts the run; the generic
                        // catch below logs it, prints the critical message and rethrows it.
                        throw result.getOccurredException();
                    }
                } else {
                    output = result.getStandardized();
                }
                // Export errors are tolerated under any error flag. A replacement empty molecule
                // is written for them under either of the two write-on-error flags, so even
                // --unstandardized-mol-on-error falls back to an empty record when the original
                // cannot be written.
                export(exporter, output, result.getSerialNumber(),
                        settings.ignoreError || settings.emptyMolOnError || settings.unstandardizedMolOnError,
                        settings.emptyMolOnError || settings.unstandardizedMolOnError);
            }
            // Timing is reported only when the loop finishes without an exception.
            long end = System.currentTimeMillis();
            if (settings.verbose) {
                System.err.println("\nTotal running time (ms): " + (end - start));
            }
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            // The full stack trace goes to the logger, while standard error only points the user
            // to the log or to the --log option.
            StandardizerLogger.getLogger().log(Level.SEVERE, e.getMessage(), e);
            if (settings.logPath != null) {
                System.err.println(CRITICAL_ERROR_WITH_LOG_MESSAGE);
            } else {
                System.err.println(CRITICAL_ERROR_MESSAGE);
            }
            throw e;
        } finally {
            // Each close is wrapped on its own, so a failing exporter close does not stop the
            // importers from closing and does not replace an exception already propagating from
            // the try block.
            try {
                exporter.close();
            } catch (Throwable t) {
                System.err.println("Error while closing " + exporter);
                if (StandardizerLogger.getLogger().isLoggable(Level.SEVERE)) {
                    StandardizerLogger.getLogger().log(Level.SEVERE, "Error while closing " + exporter, t);
                }
            }
            // Every importer is closed, including those the iterator never reached; a close
            // failure is printed and logged but not rethrown.
            for (MolImporter importer : importers) {
                try {
                    importer.close();
                } catch (Throwable t) {
                    System.err.println("Error while closing " + importer);
                    if (StandardizerLogger.getLogger().isLoggable(Level.SEVERE)) {
                        StandardizerLogger.getLogger().log(Level.SEVERE, "Error while closing " + importer, t);
                    }
                }
            }
        }
    }

    /**
     * Builds one importer per input in argument order. A path that exists on disk is opened as a
     * file; any other argument is read as molecule text. An argument that is neither an existing
     * file nor parseable text fails the whole call with an IOException naming it.
     */
    private static MolImporter[] createImporters(List<String> inputs) throws IOException {
        MolImporter[] importers = new MolImporter[inputs.size()];
        for (int i = 0; i < inputs.size(); i++) {
            // inputs that are not existing files are parsed as molecule strings
            if (!new File(inputs.get(i)).exists()) {
                try {
                    // getBytes uses the platform default charset. A string input such as CCO
                    // therefore becomes an in-memory stream with no file name, which is why
                    // collectFields skips it.
                    importers[i] = new MolImporter(new ByteArrayInputStream(inputs.get(i).getBytes()));
                } catch (MolFormatException e) {
                    // Wrapping the parse failure as an IOException lets main's IOException handler
                    // print the message and exit with status 1.
                    throw new IOException("The input does not exist, or can not be parsed as a molecule: " + inputs.get(i), e);
                }
            } else {
                importers[i] = new MolImporter(inputs.get(i));
            }
        }
        return importers;
    }

    /**
     * Writes one molecule. A MolExportException is rethrown unless reportError is set; in that
     * case it is logged at SEVERE without a stack trace. When emptyMolOnError is also set, an
     * empty molecule carrying the message in STANDARDIZER_EXCEPTION is written in its place. If
     * that second write fails, its exception propagates to run.
     */
    private static void export(MolExporter exporter, Molecule molecule, int serialNumber, boolean reportError, boolean emptyMolOnError) throws IOException {
        try {
            exporter.write(molecule);
        } catch (MolExportException e) {
            if (reportError) {
                String errorMessage = "Error at molecule No. " + serialNumber + ": " + e.getMessage();
                StandardizerLogger.getLogger().log(Level.SEVERE, errorMessage);
                if (emptyMolOnError) {
                    molecule = new Molecule();
                    molecule.setProperty(EXCEPTION_PROPERTY_NAME, e.getMessage());
                    exporter.write(molecule);
                }
            } else {
                throw e;
            }
        }
    }
    
    /**
     * Order matters: parse options, answer help requests, configure logging, then validate -c and
     * the configuration, and only then open the output and process. Logging comes before
     * validation, so configuration errors reach a log file when --log is given.
     */
    public static void main(String[] args) {
        StandardizerCLIOptions settings = new StandardizerCLIOptions();
        try {
            // JCommander fills the public fields of settings from args. A malformed command line
            // is printed with the --log hint and ends the process with status 1.
            new JCommander(settings, args);
        } catch (ParameterException e) {
            printError(e.getMessage(), false);
            System.exit(1);
        }
        if (settings.help) {
            System.out.println(HELP_TEXT);
            return;
        }
        if (settings.helpaction) {
            System.out.println(ACTION_STRING_HELP_TEXT);
            return;
        }

        Logger logger = StandardizerLogger.getLogger();
        // The level from --loglevel applies to the shared logger before any handler is attached.
        logger.setLevel(settings.logLevel);
        // Without --log, records go to a ConsoleHandler, which writes to standard error, so they
        // stay apart from molecule output on standard output. Parent handlers are disabled so each
        // record is printed only once.
        if (settings.logPath == null) {
            Handler handler = new ConsoleHandler();
            handler.setFormatter(new CustomFormatter());
            logger.addHandler(handler);
            logger.setUseParentHandlers(false);
        } else {
            // An explicit log file with --loglevel off would record nothing, so the level is
            // raised to CONFIG. That level lets SEVERE, WARNING, INFO and CONFIG records,
            // including the command-line echo below, reach the file.
            if (StandardizerLogger.getLogger().getLevel() == Level.OFF) {
                StandardizerLogger.getLogger().setLevel(Level.CONFIG);
            }
            try {
                Handler handler = new FileHandler(settings.logPath);
                handler.setFormatter(new CustomFormatter());
                logger.addHandler(handler);
                logger.setUseParentHandlers(false);
                // The command line is rebuilt by joining the arguments with single spaces; the
                // original quoting is lost, e.g. an action string that contains spaces appears
                // unquoted.
                if (logger.isLoggable(Level.CONFIG)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("standardize");
                    for (String arg : args) {
                        sb.append(" " + arg);
                    }
                    logger.log(Level.CONFIG, sb.toString());
                }
            } catch (IOException e) {
                // A log file that cannot be created is fatal even though logging is optional.
                System.err.println("Error creating log file: " + settings.logPath);
                System.exit(1);
            }
        }
        // The missing -c is reported both on standard error and through the freshly configured
        // logger before exiting with status 1.
        if (settings.config == null) {
            String error = "The following option is required: -c, --config";
            printError(error, settings.logPath != null);
            logger.log(Level.SEVERE, error);
            System.exit(1);
        }

        StandardizerConfiguration configuration = null;
        // An existing path is loaded as a configuration file. Anything else is handed to
        // Standardizer as an action string along with the current working directory, e.g.
        // "aromatize..clean:templates.sdf".
        File file = new File(settings.config);
        try {
            Standardizer standardizer = null;
            if (file.exists()) {
                standardizer = new Standardizer(file);
            } else {
                standardizer = new Standardizer(settings.config, System.getProperty("user.dir"));
            }
            configuration = standardizer.getConfiguration();
        } catch (IllegalArgumentException e) {
            printError(e.getMessage(), settings.logPath != null);
            logger.log(Level.SEVERE, "Standardizer configuration error: ", e);
            System.exit(1);
        }

        // An invalid configuration with exactly one action usually means the -c value was neither
        // an existing file nor a known action, e.g. a mistyped Standardizer.xml path. That is why
        // the message covers both cases, and why it is fatal even with --ignore-error.
        if (!configuration.isValid()) {
            if (configuration.getActionCount() == 1) {
                String errorMessage = "ERROR: Configuration can not be recognized: \""
                        + settings.config + "\"\n"
                        + "Invalid action string, or configuration file does not exist!";
                printError(errorMessage, settings.logPath != null);
                logger.log(Level.SEVERE, errorMessage);
                System.exit(1);
            } else {
                // With several actions the configuration builds a detailed message. --ignore-error
                // turns it into a warning on standard error and in the log, and the invalid
                // actions are removed so the valid ones still run.
                String errorMessage = StandardizerConfiguration.createErrorMessage(configuration);
                if (!settings.ignoreError) {
                    printError(errorMessage, settings.logPath != null);
                    System.err.println("Use the --ignore-error option to ignore errors.");
                    logger.log(Level.SEVERE, errorMessage);
                    System.exit(1);
                } else {
                    System.err.println("WARNING:");
                    System.err.println(errorMessage);
                    logger.log(Level.WARNING, errorMessage);
                    for (StandardizerAction action : configuration.getActions()) {
                        if (!action.isValid()) {
                            configuration.removeAction(action);
                        }
                    }
                }
            }
        }

        try {
            // Output is buffered and goes to the --output file or to standard output. A file that
            // cannot be created raises an IOException that is handled by the IOException branch
            // below.
            PrintStream out = settings.outputPath == null ? new PrintStream(new BufferedOutputStream(System.out))
                    : new PrintStream(new BufferedOutputStream(new FileOutputStream(settings.outputPath)));
            // With no input arguments, molecules are read from standard input through a single
            // importer.
            if (settings.inputs == null || settings.inputs.isEmpty()) {
                run(configuration, new MolImporter[] {new MolImporter(System.in)}, out, settings);
            } else {
                run(configuration, createImporters(settings.inputs), out, settings);
            }
        } catch (IOException e) {
            printError(e.getMessage(), settings.logPath != null);
            logger.log(Level.SEVERE, "IO Error occurred during standardization!", e);
            System.exit(1);
        } catch (LicenseException e) {
            printError(e.getMessage(), settings.logPath != null);
            logger.log(Level.SEVERE, "No license file was found.", e);
            System.exit(1);
        } catch (Exception e) {
            printError(e.getMessage(), settings.logPath != null);
            logger.log(Level.SEVERE, "Unknown exception occurred during standardization!", e);
            System.exit(1);
        }
    }

    /**
     * Prints "ERROR:" and the message on separate lines of standard error. The hint about --log is
     * added only when logging is false, which callers pass when no log file was configured.
     */
    private static void printError(String message, boolean logging) {
        System.err.println("ERROR:");
        System.err.println(message);
        if (!logging) {
            System.err.println("Use \"--log <filepath>\" option to log error message!");
        }
    }

}
