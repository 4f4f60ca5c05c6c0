/*
 * Reads a target file, a test-set file with known actives and a query file, and describes each
 * molecule with the descriptors chosen by -k. It then screens targets and test molecules against
 * the queries and/or hypotheses built from them, and writes tab-separated hit statistics and
 * optional metric histograms. main runs clearAllVariables and, when the first argument is
 * "config", getArgsFromXML to turn an XML file into ordinary options. It then runs
 * processCmdLineOptions to fill the static fields, builds the MDSet, and calls initSources,
 * initEvaluator and calcStatistics in that order. Every method shares state only through these
 * static fields, so the call order in main matters: readers need the MDSet, and the evaluator
 * needs the readers.
 */
package beldetia.descriptors;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;

import com.beldetia.version.VersionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Class to collect statistics of hit molecules found by a screening method.
 * A target set, a test set (with known activities) and one or more query
 * molecules are needed as input files. It is also possible to use stored
 * fingerprints for molecules stored in sdf files.
 * <p>
 * The statistics are calculated for each molecular descriptor in the
 * given descriptor list. Hits are predicted by comparing descriptors of
 * target molecules with the queries or with hypotheses formed from them,
 * and comparing these results to the known activities of test set
 * molecules.</p>
 * <p>
 * Different types of molecular descriptors can be used with different
 * metrics.</p>
 * <p>
 * The used default parameters are explained in the source.</p>
 *
 */


public class HitStatistics {
	/**
	 * Help text and verbose messages are built with this separator, while the statistics rows end
	 * through println.
	 */
	private static final String NL = System.getProperty("line.separator");          // new line
	private static final String PrgName = "HitStatistics";                          // program name
	/**
	 * Printed inside the usage text and, with -v, once at the start of a run.
	 */
	private static final String PrgHeader =                                         // program header
		NL + PrgName + " - " + "Molecular Descriptor Screening Statistics "
		+ VersionInfo.getVersion() + "," + NL + "(C) 2002-2016 BeldeTia Ltd." + NL;
	/**
	 * Printed on -h or when no arguments are given; -x prints it followed by ExpertOptions.
	 */
	private static final String UsageInfo = PrgHeader                               // usage info
		+ "Calculates performance statistics of a given screen of target molecules." 
		+ NL + NL + "Usage: hitstatistics <target file> <test file> <query file> [options]" 
		+ NL + NL + "General options: " + NL
		+ "  -h, --help               this help message" + NL
		+ "  -x, --expert-help        advanced options for expert users" + NL
		+ "  -v, --verbose            verbose" + NL 
		+ NL + "Output options:" + NL
		+ "  -o, --output <filepath>  statistics output file name with full path" + NL
		+ "  -T, --target-hit-output" + NL
		+ "                           output target molecule hits into molecule files" + NL
		+ "                             separately for each descriptor and metric with" + NL
		+ "                             automatic file naming." + NL
		+ "  -e, --precision <prec>   number of decimal places after the decimal point" + NL
		+ NL + "Descriptor options: " + NL
		+ "  -k, --descriptor <type> <common descriptor options> <type specific flags> " + NL
		+ "                           use/generate descriptors of the given type " + NL
		+ "                             according to the type specific flags (see below)" + NL
		+ "                             Supported types are: CF, PF" + NL
		+ NL + "Common descriptor options: " + NL
		+ "  -c, --config <configfile> " + NL
		+ "                           path and name of the XML configuration file" + NL
		+ "  -t, --use-tag [<name>]   use existing descriptor data" + NL
		+ "  -M, --metric {<name>}    use the metric <name> as specified in the config file" + NL
		+ NL + "Descriptor type specific options: " + NL
		+ NL + "2D pharmacophore fingerprint options:" + NL
		+ "  -z, --fuzzy <smoothing factor> " + NL
		+ "                           generate fuzzy fingerprints with the given" + NL
		+ "                              fuzzy smoothing factor " + NL
		+ NL + "Similarity options:" + NL 
		+ "  -Q, --compare-queries    compare against query pharmacophores" + NL 
		+ "  -H, --compare-hypothesis [<name> [C]]" + NL
		+ "                           compare against hypothesis <name>" + NL 
		+ "                             Valid names are: Minimum, Average, Median." + NL
		+ "                             Default hypothesis type is Minimum." + NL
		+ "                             'C' indicates consensus fingerprint." + NL
		+ "                             This flag may occur more than once with different" + NL
		+ "                             hypothesis types." + NL
		+ NL + "Statistics options:" + NL
		+ "  -b, --by-metrics         calculate statistics by each descriptor and metric" + NL
		+ "                             separately" + NL 
		+ "  -d, --by-descriptors     calculate statistics by each descriptor separately" + NL
		+ "  -a, --by-all             calculate overall statistics" + NL
		+ "  -s, --metric-distribution <lower bound> <upper bound> <histogram count>" + NL
		+ "                           generate information about the distribution of" + NL 
		+ "                             metric values. Histogram count determines the" + NL 
		+ "                             number of histograms to be generated (resolution)." + NL 
		+ "                             From these histograms two gather the number of" + NL 
		+ "                             dissimilarity values below and above the given" + NL 
		+ "                             lower and upper bounds." + NL 
		+ "  -f, --memory-safe-mode   for cases when large number of molecules are to be" + NL 
		+ "                             processed, in this case dissimilarity values are" + NL 
		+ "                             not stored, but recalculated, if necessary." + NL
		+ NL + "";
	/**
	 * Only shown together with UsageInfo under -x.
	 */
	private static final String ExpertOptions = "" + NL
		+ "Advanced options for expert users:" + NL
		+ NL + "2D pharmacophore fingerprint options:" + NL
		+ "  -P, --PMAP-tag [<name>]  use existing PMAP data" + NL
		+ "  -G, --Gaussian-cutoff <value> " + NL
		+ "                           not smoothing outside <value>*sigma" + NL
		+ "  -B, --smoothing-bound <value> " + NL
		+ "                           lower bound for fuzzy smoothing " + NL
		+ "  -A, --asymmetrical-smoothing" + NL
		+ "                           do not smooth left side" + NL
		+ "  -R, --ignore-rotomers   do not take into accound the effect of rotatable" + NL
		+ "                             bonds" + NL
		+ NL + "Similarity options:" + NL
		+ "  -r, --descriptors-and    thresholds for all descriptors, default is any" + NL
		+ "  -m, --metrics-and        thresholds for all metrics, default is any" + NL
		+ "  -Z, --zero-threshold     percentage threshold for zero limit in median" + NL 
		+ "                             hypothesis" + NL 
		+ NL + "Statistics options:" + NL 
		+ "  -l, --selectivity-asymmetry <value>" + NL 
		+ "                           asymmetry factor for evaluator function selectivity" + NL
		+ "                           effectiveness. Default is 0.5 (no asymmetry)." + NL
		+ NL + "";


	/**
	 * Replaced by a file stream when -o opens successfully; calcStatistics closes whatever stream
	 * this holds at the end of a run.
	 */
	private  static PrintStream outFile = System.out;                               // output file
	/**
	 * Built in main from the possibly XML-expanded arguments; every process* method queries it.
	 */
	private  static CmdLine cmdLine = null;
	private  static boolean verbose = false;                                        // verbose
	private  static String targetFileName = null;                                   // target file name
	private  static String testSetFileName = null;                                  // test set file name
	private  static String queryFileName = null;                                    // query file name
	/**
	 * Only the target reader is built with this flag; test-set and query readers always generate
	 * descriptors from molecules.
	 */
	private  static boolean descrInput = false;                                     // descriptor input: not implemented
	/**
	 * When set by -T, each statistics row also rereads the target file to export the hit
	 * molecules.
	 */
	private  static boolean targetHitOutput = false;                                // output target hit molecules to separate output files
	/**
	 * Equals the number of -k flags and sizes the four per-descriptor arrays below in alloc.
	 */
	private  static int descriptorCount = 0;                                        // number of molecular descriptors
	/**
	 * Indexed by descriptor position d, in the order the -k blocks appear; the same index is used
	 * for tagNames, descrNames and metricIndices.
	 */
	private  static MolecularDescriptor [] descriptors = null;                      // descriptors to be used
	/**
	 * A null entry means that descriptor is generated from the molecules instead of read from a
	 * tag.
	 */
	private  static String [] tagNames = null;                                      // tag names of stored descriptor data
	/**
	 * Holds the type string given after -k, e.g. "PF", which also names the output rows and hit
	 * files.
	 */
	private  static String [] descrNames = null;                                    // names of descriptor types for file headers
	/**
	 * metricIndices[d] lists the metric indices selected by -M for descriptor d, or 0..n-1 for all
	 * n metrics when -M is absent.
	 */
	private  static int [][] metricIndices = null;                                  // indices of metrics for each descriptor
	/**
	 * Set by -e and pushed into each descriptor's parameters before its values are formatted.
	 */
	private  static int precision = 2;                                              // output precision
	/**
	 * Filled from -H flags in order; position h here is the hypothesis index that scalingHypoIndex
	 * refers to.
	 */
	private  static List<String> hypoNames = new ArrayList<>();                     // hypothesis names
	/**
	 * A negative value means -Z was not given; processSimilarityOptions only accepts values in (0,
	 * 100].
	 */
	private  static float zeroThreshold = -1.0f;                                    // zero threshold in % for median hypothesis
	private  static MDReader queryReader = null;                                    // query reader
	private  static MDReader testSetReader = null;                                  // test set reader
	private  static MDReader targetReader = null;                                   // target reader
	/**
	 * Set by a bare -H or by a hypothesis followed by C; if several qualify, the last one wins,
	 * and -1 makes initEvaluator build a separate Minimum hypothesis for scaling.
	 */
	private  static int scalingHypoIndex = -1;                                      // index of hypothesis that determines scaling range
	/**
	 * Selected by -f; changes both how calcStatistics feeds the evaluator and where molecule
	 * counts appear in the output.
	 */
	private  static boolean memorySafeMode = false;                                 // in memory safe mode, dissimilarity data are not stored, but recalculted if necessary
	/**
	 * Set by -l and handed to the evaluator at the end of initEvaluator.
	 */
	private  static float alpha = 0.5f;                                             // asymmetry factor for selectivity

	// Flags made available on the command line:
	private  static boolean compareQueries = false;                                 // compare against query fingerprints
	/**
	 * Chosen by -r; otherwise one passing descriptor is enough.
	 */
	private  static boolean andDescriptors = false;                                  // all descriptors have to pass their thresholds
	/**
	 * Chosen by -m; otherwise one passing metric per descriptor is enough.
	 */
	private  static boolean andMetrics = false;                                      // all metrics have to pass their thresholds

	// Statistics options:
	private  static boolean byMetrics = false;                                      // statistics by metrics
	/**
	 * Requested by -d, but processStatisticsOptions resets it to false after a notice.
	 */
	private  static boolean byDescriptors = false;                                  // statistics by descriptors
	/**
	 * Requested by -a, but processStatisticsOptions resets it to false after a notice.
	 */
	private  static boolean byAll = false;                                          // statistics total
	/**
	 * Set by -s together with the three values below.
	 */
	private  static boolean metricDistribution = false;                             // perform metric distribution calculation
	/**
	 * Bounds and bin count come from the three parameters of -s; with -s absent these defaults are
	 * not used.
	 */
	private  static float lowerBound = 0.0f;                                         // the lower bound for metric distribution calculation
	private  static float upperBound = 1.0f;                                         // the upper bound for metric distribution calculation
	private  static int nHistograms = 100;                                           // the number of histograms for metric distribution calculation
	
	// Internal classes to be used, initialized once in main()
	private  static MDSimilarity similarity = new MDSimilarity();                   // similarity object containing common parameters for similarity calculation
	/**
	 * Created in initEvaluator from the fully configured similarity object; calcStatistics depends
	 * on it.
	 */
	private  static MDHitEvaluator evaluator = null;                                 // evaluator object, to perform statistical calculation, used for calculation of similarity
	/**
	 * Must exist before initSources, because every file reader is constructed with it.
	 */
	private  static MDSet mdSet = null;                                             // md set used by the file readers

	/**
	 * Runs one complete screening job; any exception is reported on stderr with a stack trace and
	 * main simply returns.
	 */
	public static void main(String[] args) {
		// The fields are static, so a second main call in the same JVM would otherwise inherit
		// options from the previous run.
		clearAllVariables(); // clear all previously set values

		try {
			// With "config <xmlfile> [more args]" the XML is expanded into regular option tokens
			// before parsing.
			if (args != null && args.length > 0 && args[0].equals("config")) {
				args = getArgsFromXML(args);
			}
			cmdLine = new CmdLine(args);
			// Returns false after printing help, and then nothing else runs.
			if (processCmdLineOptions()) { // process options, if there are any
				// allocate a molecular descriptor set with the given number of descriptors
				mdSet = new MDSet(descriptorCount);
				// add chosen molecular descriptors to the previously created md set
				mdSet.setDescriptors(descriptors);
				// initialize a parameter storage, which passes parameters to molecular descriptors and metrics when calling compare()
				MDSetParameters mdSetPar = new MDSetParameters(descriptorCount);
				// Parameters are attached before the readers are created from this set.
				mdSet.setParameters(mdSetPar);
				// The readers receive mdSet here, so this step cannot move before the set is
				// filled.
				initSources();  // initialize input sources
				// Consumes the query reader to build queries and hypotheses, so it must run after
				// initSources.
				initEvaluator();
				verboseMsg(NL + "Processing started at " + new GregorianCalendar().getTime() + NL);
				// Also closes outFile, so nothing is written to the statistics output after this
				// call.
				calcStatistics(); // calculate and write out statistics
				// The readers are closed only when processing completes; an exception skips these
				// calls.
				queryReader.close();
				targetReader.close();
				testSetReader.close();
				verboseMsg("Processing finished at " + new GregorianCalendar().getTime() + NL);
			}
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Restores every field to the value of its declaration, including fresh similarity and
	 * hypothesis list objects.
	 */
	private static void clearAllVariables() {
		outFile = System.out;  // select stdout as default output stream
		cmdLine = null;
		verbose = false;
		targetFileName = null;
		testSetFileName = null;
		queryFileName = null;
		descrInput = false;
		targetHitOutput = false;
		descriptorCount = 0;
		descriptors = null;
		tagNames = null;
		descrNames = null;
		metricIndices = null;
		precision = 2;
		hypoNames = new ArrayList<String>();
		queryReader = null;
		testSetReader = null;
		targetReader = null;
		scalingHypoIndex = -1;
		memorySafeMode = false;
		alpha = 0.5f;
		compareQueries = false;
		andDescriptors = false;
		andMetrics = false;
		byMetrics = false;
		byDescriptors = false;
		byAll = false;
		metricDistribution = false;
		lowerBound = 0.0f;
		upperBound = 1.0f;
		nHistograms = 100;
		similarity = new MDSimilarity();
		evaluator = null;
		mdSet = null;
	}


	/**
	 * Works in one of two modes. Normally calcDissimilarity computes all test-set and target
	 * dissimilarities once, and each screen call reads the stored values. In memory-safe mode
	 * nothing is stored; both readers are wrapped in array readers so the evaluator can walk them
	 * again for every metric. Because of this, molecule counts are known before output only in the
	 * normal mode.
	 */
	private static void calcStatistics() throws MDReaderException {
		MDReader tReader = targetReader;
		MDReader tsReader = testSetReader;
		// Must be set before any dissimilarity is computed, so both modes see the same comparison
		// setting.
		similarity.setComponentWise(true);

		if (!memorySafeMode) { // calculate dissimilarities and store them in memory
			evaluator.calcDissimilarity(tsReader, tReader);
		} else { // create arrays from target and test set readers, so the readers do not have to be reset for each metric
			tsReader = new MDArrayReader(testSetReader);
			tReader = new MDArrayReader(targetReader);
		}

		// initialize out file
		initOutFile();

		// Shared by both output sections, so in memory-safe mode the molecule counts are written
		// once per run, after the first evaluator call that knows them.
		boolean firstTime = true;

		// Writes one row per descriptor and selected metric; with two descriptors having 3 and 2
		// metrics this gives five rows.
		if (byMetrics) {
			// print header
			if (!memorySafeMode)
				writeHeaderToOutFile();
			for (int d = 0; d < descriptorCount; d++) {
				MolecularDescriptor descr = descriptors[d];
				MDParameters params = descr.getParameters();
				// Set before this descriptor's decimal format is read for its rows.
				params.setOutputPrecision(precision);

				for (int m = 0; m < metricIndices[d].length; m++) {
					int index = metricIndices[d][m];
					// Selects the metric so that the threshold read on the next call belongs to
					// it.
					params.setCurrentParametrizedMetric(index);

					// E holds one value per evaluator function, in the same order as the header
					// columns.
					float[] E;
					if (!memorySafeMode)
						E = evaluator.screen(d, index, params.getThreshold());
					else {
						E = evaluator.screen(d, index, params.getThreshold(), tsReader, tReader);
						if (firstTime) {
							writeMoleculeNumbersToOutFile();
							writeHeaderToOutFile();
							firstTime = false;
						}
					}
					writeEvaluatorValuesToOutFile(d, index, E);
				}
			}
		}

		if (byDescriptors) {
		}

		if (byAll) {
		}

		// Prints, for each descriptor, its name followed by one histogram block per selected
		// metric.
		if (metricDistribution) {
			writeDistributionHeaderToOutFile();
			for (int d = 0; d < descriptorCount; d++) {
				String descrName = descrNames[d];
				MolecularDescriptor descr = descriptors[d];
				MDParameters params = descr.getParameters();
				params.setOutputPrecision(precision);

				writeDescrToOutFile(descrName);
				for (int m = 0; m < metricIndices[d].length; m++) {
					int index = metricIndices[d][m];
					params.setCurrentParametrizedMetric(index);

					// Holds bin edges, one more than the bin count; with nHistograms = 4 there are
					// 5 edges and 4 printed intervals.
					float[] values = new float[nHistograms + 1];
					int[] distr;
					if (!memorySafeMode)
						distr = evaluator.calcMetricDistribution(d, index, lowerBound, upperBound, nHistograms, values);
					else {
						distr = evaluator.calcMetricDistribution(d, index, lowerBound, upperBound, nHistograms, values, tsReader, tReader);
						// If the by-metrics section already ran, firstTime is false here, and the
						// counts are not repeated.
						if (firstTime) {
							writeMoleculeNumbersToOutFile();
							firstTime = false;
						}
					}
					writeDistributionToOutFile(d, values, distr);
				}
			}
		}
		// Closes System.out itself when no -o file was opened.
		outFile.close();
	}

	/**
	 * Writes the file names and query count first; in normal mode the evaluator already knows the
	 * test and target counts from calcDissimilarity, so they are printed here.
	 */
	private static void initOutFile() {
		outFile.println("Target file name\t" + targetFileName);
		outFile.println("Test set file name\t" + testSetFileName);
		outFile.println("Query file name\t" + queryFileName);

		outFile.println();
		outFile.println("Number of queries\t" + similarity.getNrOfQueries());
		if (!memorySafeMode) {
			outFile.println("Number of test set elements\t" + evaluator.getNumberOfSimilars());
			outFile.println("Number of targets\t" + evaluator.getNumberOfDissimilars());
			outFile.println();
		}
	}

	/**
	 * The columns match writeEvaluatorValuesToOutFile: descriptor, metric, one per evaluator
	 * function, threshold, test hits, target hits and the summed inserted-dissimilar count. The
	 * per-list sizes that follow each row have no header column.
	 */
	private static void writeHeaderToOutFile() {
		outFile.print("Descr\tMetric\t");
		for (int i = 0; i < evaluator.evaluatorFunctions.length; i++)
			outFile.print(evaluator.evaluatorFunctions[i] + "\t");
		outFile.println("Threshold\tTest Hits\tTarget Hits\tBefore actives");
	}

	private static void writeDescrToOutFile(String descrName) {
		outFile.println(descrName);
	}

	/**
	 * Used only in memory-safe mode, once per run, after a screen has counted the molecules.
	 */
	private static void writeMoleculeNumbersToOutFile() {
		outFile.println("Number of test set elements\t" + evaluator.getNumberOfSimilars());
		outFile.println("Number of targets\t" + evaluator.getNumberOfDissimilars());
		outFile.println();
	}

	/**
	 * Prints one statistics row from the state of the evaluator's last screen, then optionally
	 * exports that screen's target hits. It assumes getInsertedDissimilars returns at least one
	 * list, because element 0 is always printed.
	 */
	private static void writeEvaluatorValuesToOutFile(int descrIndex, int metricIndex, float[] E) throws MDReaderException {
		DecimalFormat decFormat = descriptors[descrIndex].getParameters().getDecForm();
		outFile.print(descrNames[descrIndex] + "\t" + descriptors[descrIndex].getMetricName() + "\t");
		for (int i = 0; i < E.length; i++) {
			// NaN bypasses decFormat and prints as Java's own float text.
			if (Float.isNaN(E[i])) {
				outFile.print(E[i] + "\t");
			}
			else {
				outFile.print(decFormat.format(E[i]) + "\t");
			}
		}
		// Read before the hit ids are drained below; this count decides how many ids are
		// requested.
		int nDissimilarHits = evaluator.getNumberOfDissimilarHits();
		List[] dissimilars = evaluator.getInsertedDissimilars();
		// Sums the sizes of all inserted-dissimilar lists; sizes 3, 0 and 2 give 5 in the summary
		// column, then "3, 0, 2" in the trailing column.
		int nInsertedDissimilars = 0;
		for (int i = 0; i < dissimilars.length; i++)
			nInsertedDissimilars += dissimilars[i].size();			
		outFile.print(decFormat.format(evaluator.getThreshold(descrIndex, metricIndex)) + "\t" + evaluator.getNumberOfSimilarHits()
						+ "\t" + nDissimilarHits + "\t" + nInsertedDissimilars);
		// write sizes of inserted dissimilars to keep track of dissimilars near thresholds
		outFile.print("\t" + dissimilars[0].size());
		for (int i = 1; i < dissimilars.length; i++)
			outFile.print(", " + dissimilars[i].size());
		outFile.println();

		// Hits are produced in dissimilarity order; sorting them to ascending ids lets a single
		// forward pass over the target file find each one.
		if (targetHitOutput) {
			// read out target hit ids in the ordered fashion of dissimilarity
			int[] targetHitIds = new int[nDissimilarHits];
			for (int i = 0; i < nDissimilarHits; i++)
				targetHitIds[i] = evaluator.getNextDissimilarHit();
			Arrays.sort(targetHitIds);
			// Upper limit for the scan, so reading stops even if a hit id is never reached.
			int nDissimilars = evaluator.getNumberOfDissimilars();

			int hitCounter = 0;
			// Example: target "t.sdf", query "/q/a.sdf", descriptor PF, metric "M" and hypothesis
			// Minimum give "t.sdf-a.sdf-PF-M-Minimum" plus the extension below; the directory of
			// the target path is kept.
			StringBuffer fn = new StringBuffer(targetFileName + "-" + new File(queryFileName).getName() + "-"
																				 + descrNames[descrIndex] + "-" + descriptors[descrIndex].getMetricName());
			for (int i = 0; i < hypoNames.size(); i++)
				fn.append("-" + hypoNames.get(i));
			try {
				BufferedInputStream inFile = new BufferedInputStream(new FileInputStream(targetFileName)); 
				try {
					MolImporter molImp = new MolImporter(new MolInputStream(inFile));
					try {
						String inFormat = molImp.getFormat();
						// A mol input is written as sdf, which can hold several molecules;
						// Daylight formats get ".smiles", and every other format keeps its own
						// name as the extension.
						String outFormat = inFormat.equals("mol") ? "sdf" : inFormat;
						String outExtension =
							inFormat.equals("mol") ? ".sdf"
							: MoleculePropertiesUtil.isDaylightFormat(inFormat) ? ".smiles"
							: "." + inFormat;
						// For Daylight formats each exported molecule is followed by a newline;
						// other formats get no separator.
						String sep = MoleculePropertiesUtil.isDaylightFormat(inFormat) ? "\n" : "";
						fn.append(outExtension);
						PrintStream targetHitFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn.toString())));

						// The first molecule is read before the loop, and each pass reads the next
						// one, so molecule holds position i when it is compared.
						Molecule molecule = molImp.read();
						// The target file is read once, front to back. A molecule is written only
						// when its position equals the next expected hit id, so the ids were
						// sorted into ascending file order above. The loop stops after the
						// last hit or after nDissimilars molecules.
						for (int i=0; i < nDissimilars && hitCounter < nDissimilarHits; i++) {
							if (i==targetHitIds[hitCounter]) {
								targetHitFile.print(MolExporter.exportToFormat(molecule,outFormat)+sep);
								hitCounter++;
							}
							molecule = molImp.read();
						}
						targetHitFile.close();
					} finally {
						molImp.close();
					}
				} finally {
					inFile.close();
				}
			} catch (IOException ioe) {
				System.err.println("Failed to create file " + fn);
			}
		}
	}

	/**
	 * Prints the metric name, then one line per bin with interval [values[i], values[i+1]] and its
	 * count distr[i].
	 */
	private static void writeDistributionToOutFile(int descrIndex, float[] values, int[] distr) {
		DecimalFormat decFormat = descriptors[descrIndex].getParameters().getDecForm();

		outFile.println("\t" + descriptors[descrIndex].getMetricName());
		for (int i = 0; i < nHistograms; i++) {
			outFile.println("\t\t\t[" + decFormat.format(values[i]) + ", " + decFormat.format(values[i + 1]) + "]\t" + distr[i]);
		}
	}

	private static void writeDistributionHeaderToOutFile() {
		outFile.println("\nMetric Distributions\n");
	}

	/**
	 * Builds the comparison side of the screen. The queries are cached in an array reader so they
	 * can be walked several times, and each pass ends with reset. Individual queries are added for
	 * -Q, each -H hypothesis is generated from all queries and added as one more query, and the
	 * scaling reference is set on hypothesis components. All selected metrics are then enabled,
	 * the and/or rules are set, and the evaluator is created from the finished similarity object.
	 */
	private static void initEvaluator() throws MDReaderException {
		MDHypothesisGenerator hypoGen;
		MDSet query;
		MDSet hypothesis;

		// create array reader to reuse queries for arrays
		MDArrayReader qar = new MDArrayReader(queryReader);

		// add queries to similarity
		if (compareQueries) {
			// The reset lets the hypothesis loop below read the queries from the start.
			similarity.addQueries(qar);
			qar.reset();
		}
		// generate hypotheses
		for (int h = 0; h < hypoNames.size(); h++) {
			// A fresh generator per hypothesis name; the zero threshold is only applied to median
			// generators and only when -Z supplied one.
			hypoGen = MDHypothesisCreator.create(hypoNames.get(h));
			if (hypoGen instanceof MDMedHypothesisGenerator && zeroThreshold >= 0.0f)
				((MDMedHypothesisGenerator) hypoGen).setZeroPercentageThreshold(zeroThreshold);
			for (query = qar.next(); query != null; query = qar.next())
				hypoGen.add(query);
       qar.reset();

			hypothesis = hypoGen.generate();
			// The generated hypothesis counts as one more query in every later comparison.
			similarity.addQuery(hypothesis);

			if (h == scalingHypoIndex) { // check for consensus descriptor flag (after the hypothesis name): build scaling range around this descriptor
				for (int d = 0; d < hypothesis.size(); d++) { // for all descriptors
					MolecularDescriptor component = hypothesis.getDescriptor(d);
					component.getParameters().setScalingHypothesis(component);
				}
			}
		}
		// When no hypothesis was marked for scaling, a Minimum hypothesis is built only to supply
		// the scaling reference; it is not added as a query.
		if (scalingHypoIndex == -1) {
			MDMinHypothesisGenerator mhg = new MDMinHypothesisGenerator();
			for (query = qar.next(); query != null; query = qar.next())
				mhg.add(query);
			qar.reset();

			hypothesis = mhg.generate();
			for (int d = 0 ; d < mdSet.size(); d++) {
				MolecularDescriptor component = hypothesis.getDescriptor(d);
				component.getParameters().setScalingHypothesis(component);
			}
		}

		// Each selected metric is enabled with an unlimited threshold, so no pair is excluded
		// here; screen applies the real thresholds later.
		for (int d = 0; d < descriptorCount; d++)
			for (int m = 0; m < metricIndices[d].length; m++)
				similarity.useMetric(d, metricIndices[d][m], Float.MAX_VALUE);

		// set logical and/or for similarity conditions of metrics and descriptors
		if (andMetrics)
			similarity.passWithAllMetrics();
		else
			similarity.passWithOneMetric();
		// Without -m or -r a single passing metric or descriptor is enough.
		if (andDescriptors)
			similarity.passWithAllDescriptors();
		else
			similarity.passWithOneDescriptor();

		// use similarity to initialize evaluator function
		evaluator = new MDHitEvaluator(similarity);
		// Set after construction, so it applies to every later screen and distribution call.
		evaluator.setSelectivityAsymmetryFactor(alpha);
	}

	/**
	 * Parses all options in a fixed order. alloc must follow getInputFileNames and precede the
	 * descriptor options that fill its arrays, and processRemaining runs last so it sees only
	 * options that no earlier step consumed.
	 */
	private static boolean processCmdLineOptions() throws ArgumentException, FileNotFoundException, IOException, ParseException, MDReaderException, MDParametersException {
		// Returns false so that main does not start processing after printing help.
		if (cmdLine.isEmpty() || cmdLine.find('h', "help") != -1) {
			System.out.println(UsageInfo);
			return false;
		}

		if (cmdLine.find('x', "expert-help") != -1) {
			System.out.println(UsageInfo + ExpertOptions);
			return false;
		}

		// Throws unless three positional file names are present.
		getInputFileNames();

		alloc();

		// Read after the file names, so argument errors raised earlier are reported regardless of
		// -v.
		verbose = cmdLine.find('v', "verbose") != -1;		
		verboseMsg(PrgHeader + NL);
		
		processOutputOptions();

		processDescriptorOptions();

		processSimilarityOptions();
		
		processStatisticsOptions();
		
		processRemaining(); // report unknown options

		return true;
	}

	/**
	 * The message reflects how many names are missing; with only a target given, it reports the
	 * similar and query files as missing.
	 */
	private static void getInputFileNames() throws ArgumentException {
		targetFileName = cmdLine.getFileName(0);
		if (targetFileName == null)
			throw new ArgumentException("Missing target, similar and query file names");

		testSetFileName = cmdLine.getFileName(1);
		if (testSetFileName == null)
			throw new ArgumentException("Missing similar and query file names");

		queryFileName = cmdLine.getFileName(2);
		if (queryFileName == null)
			throw new ArgumentException("Missing query file name");
	}

	/**
	 * Zero -k flags is an error; otherwise each per-descriptor array gets one slot per -k flag.
	 */
	private static void alloc() throws ArgumentException {
		descriptorCount = cmdLine.countFlag('k', "descriptor");
		if (descriptorCount == 0)
			throw new ArgumentException("At least one molecular descriptor should be specified");

		descriptors = new MolecularDescriptor[descriptorCount];
		metricIndices = new int[descriptorCount][];
		tagNames = new String[descriptorCount];
		descrNames = new String[descriptorCount];
	}

	/**
	 * Handles -e, -o and -T; if the -o file cannot be opened, only a message is printed and output
	 * stays on stdout.
	 */
	private static void processOutputOptions() throws ArgumentException, FileNotFoundException {
		int precPos = cmdLine.find('e', "precision", 1);
		if (precPos != -1)
			precision = cmdLine.getInt(precPos + 1);

		int outPos = cmdLine.find('o', "output", 1);
		if (outPos != -1) {
			String fn = cmdLine.getString(outPos + 1);
			try {
				outFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn))); // open output file
			} catch (IOException ioe) {
				System.err.println("Failed to create file " + fn);
			}
		}

		targetHitOutput = cmdLine.find('T', "target-hit-output") != -1;
	}

	/**
	 * Each pass locks the next -k block, so the find calls made while configuring descriptor i see
	 * only that block's options; the unlock at the end of the pass releases it. PF and CF are
	 * built directly, and any other type name is loaded by name together with its parameter class.
	 */
	private static void processDescriptorOptions() throws ArgumentException, IOException, ParseException, MDParametersException {
		for (int i = 0; i < descriptorCount; i++) {
			cmdLine.lockDynamicBlock('k', "descriptor");  // start a new descriptor block

			String descrType = cmdLine.getParamString('k', "descriptor");
			if (descrType == null) // check if descriptor type was given
				throw new ArgumentException("Missing descriptor type name");

			descrNames[i] = descrType;
			// The descriptor type is passed in as the default tag name used when -t has no value.
			processCommonDescriptorOptions(i, descrType);      // process common options for all descriptors

			if (descrType.equals("PF") || descrType.equals("PharmacophoreFingerprint")) {  // process pharmacophore fingerprints
			  processPFOptions(i);
			  processCommonMetricOptions(i);
			} else if (descrType.equals("CF") || descrType.equals("ChemicalFingerprint")) {  // process chemical fingerprints
			  processCFOptions(i);
			  processCommonMetricOptions(i);
			} else {
				// Custom descriptors need -c only when needsConfig() says so; otherwise the
				// parameter object is used without a config file.
				MolecularDescriptor md = MolecularDescriptor.newInstance(descrType);

				int cPos = cmdLine.find('c', "config", 1);
				if (cPos == -1 && md.needsConfig())  // check if a valid configuration file was provided
					throw new ArgumentException("Missing -c flag. A valid XML configuration file has to be provided.");

				String paramName = md.getParametersClassName();
				try {
					Class<?> p = Class.forName(paramName);
					MDParameters params = (MDParameters) p.newInstance();
					if (md.needsConfig())
						params.fromFile(new File(cmdLine.getString(cPos + 1)));
					md.setParameters(params);

					descriptors[i] = md;
					processCommonMetricOptions(i);
				} catch (Exception cnfe) {
					cnfe.printStackTrace();
					throw new ArgumentException("Wrong name: custom MolecularDescriptor " + descrType
							+ " is not available. Failed to access MDParameters"
							+ " subclass " + paramName + ".");
				}
			}
			cmdLine.unlockDynamicBlock(); // end of the current descriptor block
		}
	}

	/**
	 * -t accepts zero or one value; "-k PF -t" uses tag "PF", while "-k PF -t pfdata" uses
	 * "pfdata".
	 */
	private static void processCommonDescriptorOptions(int descrId, String defaultTagName) throws ArgumentException {
		int tPos = cmdLine.find('t', "use-tag", 0, 1);
		if (tPos != -1)
			tagNames[descrId] = cmdLine.getParamCount(tPos) == 0 ? defaultTagName : cmdLine.getString(tPos + 1);
	}

	/**
	 * -M accepts up to as many names as the descriptor has metrics, and each name is turned into
	 * an index by getMetricIndex. Without -M all metrics are used, e.g. a descriptor with 3
	 * metrics gets {0, 1, 2}.
	 */
	private static void processCommonMetricOptions(int descrId) throws ArgumentException {
		MolecularDescriptor md = descriptors[descrId];

		int metrPos = cmdLine.find('M', "metric", 0, md.getNumberOfMetrics());
		if (metrPos != -1) {
			int mp = cmdLine.getParamCount(metrPos);
			// A -M with no names is rejected rather than treated as "all metrics".
			if (mp == 0)
				throw new ArgumentException("Missing metric name after the --metric option");
			metricIndices[descrId] = new int[mp];
			for (int i = 1; i <= mp; i++)
				metricIndices[descrId][i - 1] = md.getMetricIndex(cmdLine.getString(metrPos + i));
		} else {
			verboseMsg("No metric selected for descriptor " + descrNames[descrId] + ", using all available metrics." + NL);
			metricIndices[descrId] = new int[md.getNumberOfMetrics()];
			for (int mi = 0; mi < md.getNumberOfMetrics(); mi++)
				metricIndices[descrId][mi] = mi;
		}
	}
	
	/**
	 * -c is required; the fuzzy, rotatable-bond and PMAP options then adjust the loaded
	 * parameters, and the descriptor is built from their text form.
	 */
	private static void processPFOptions(int descrId) throws ArgumentException, IOException, ParseException, MDParametersException {
		int cPos = cmdLine.find('c', "config", 1);
		if (cPos == -1)
			throw new ArgumentException("Missing PF configuration");

		PFParameters params = new PFParameters(new File(cmdLine.getString(cPos + 1)));

		int zPos = cmdLine.find('z', "fuzzy", 1);  // process common fuzzy option for all pharmacophore-based fingerprints
		if (zPos != -1)
			params.setFuzzySmoothingFactor(cmdLine.getFloat(zPos + 1));

		// process not so common fuzzy-specific options
		int gPos = cmdLine.find('G', "Gaussian-cutoff", 1);
		if (gPos != -1)
			params.setFuzzyCutOff(cmdLine.getFloat(gPos + 1));
		int bPos = cmdLine.find('B', "smoothing-bound", 1);
		if (bPos != -1)
			params.setFuzzyLowerBound(cmdLine.getInt(bPos + 1));

		int aPos = cmdLine.find('A', "asymmetrical-smoothing");
		if (aPos != -1)
			params.setSymmetricalFuzzy(false);
		int rPos = cmdLine.find('R', "ignore-rotomers");
		if (rPos != -1)
			params.setIgnoreRotatableBonds(true);

		int pPos = cmdLine.find('P', "PMAP-tag", 0, 1);
		if (pPos != -1)
			params.setUsePMAP(cmdLine.getString(pPos + 1));

		descriptors[descrId] = new PharmacophoreFingerprint(params.toString());
	}

	/**
	 * -c is required, and the CF descriptor is built directly from the loaded parameters.
	 */
	private static void processCFOptions(int descrId) throws ArgumentException, MDParametersException {
		int cPos = cmdLine.find('c', "config", 1);
		if (cPos == -1)
			throw new ArgumentException("Missing CF configuration");
		CFParameters params = null;
		params = new CFParameters(new File(cmdLine.getString(cPos + 1)));
		descriptors[descrId] = new ChemicalFingerprint(params);
	}

	/**
	 * Calls find repeatedly until it returns -1, taking one -H occurrence per pass with up to two
	 * values: a type name and an optional C.
	 */
	private static void processSimilarityOptions() throws ArgumentException {
		// add hypothesis types according to -H flags(s)
		for (int hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2); hypoPos != -1; hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2)) {
			// A bare -H adds Minimum and also makes it the scaling hypothesis.
			if (cmdLine.getParamCount(hypoPos) == 0) {
				verboseMsg("Using Minimum hypothesis" + NL);
				hypoNames.add("Minimum");
				scalingHypoIndex = hypoNames.size() - 1;
			} else {
				// The name must equal one of MDHypothesisCreator.typeNames; a C after it marks
				// that hypothesis for scaling, and any other second value is reported and ignored.
				for(int h = 0; h < MDHypothesisCreator.typeNames.length; h++) {
					if(cmdLine.getString(hypoPos + 1).equals(MDHypothesisCreator.typeNames[h])) {
						hypoNames.add(MDHypothesisCreator.typeNames[h]);
						if(cmdLine.getParamCount(hypoPos) == 2) {
							if(cmdLine.getString(hypoPos + 2).equals("C")) {
								scalingHypoIndex = hypoNames.size() - 1;               
							} else {
								System.err.println("Invalid option " + cmdLine.getString(hypoPos + 2));
							}
						}
					}
				}
				// Checks the whole list, so the Minimum fallback applies only when no earlier -H
				// added a valid name.
				if (hypoNames.size() == 0) {
					System.err.println("Missing or bad hypothesis name, using Minimum");
					hypoNames.add("Minimum");
					scalingHypoIndex = 0;
				}
			}
		}

		// process zero threshold for median hypothesis
		int zeroThreshPos = cmdLine.find('Z', "zero-threshold", 1, 1);
		if (zeroThreshPos != -1) {
			zeroThreshold = cmdLine.getFloat(zeroThreshPos + 1);
			if (zeroThreshold <= 0.0f || zeroThreshold > 100.0f)
				throw new ArgumentException("Zero threshold percentage should be a value in (0.0, 100.0]");
		}
		compareQueries = cmdLine.find('Q', "compare-queries") != -1;
		// With neither -H nor -Q, each individual query is compared by default.
		if (hypoNames.size() == 0 && !compareQueries) { // no option on similarity chosen, do default
			System.err.println("Comparing against all individual queries");
			compareQueries = true;
		}

		andDescriptors = cmdLine.find('r', "descriptors-and") != -1;
		andMetrics = cmdLine.find('m', "metrics-and") != -1;
	}
	
	/**
	 * Reads -d, -a, -b, -s, -f and -l. -d and -a are reported and switched off, and by-metrics is
	 * used when nothing else is requested; "-s 0 1 10" alone therefore produces only histograms,
	 * with no statistics rows.
	 */
	private static void processStatisticsOptions() throws ArgumentException {
		byDescriptors = cmdLine.find('d', "by-descriptors") != -1;
		byAll = cmdLine.find('a', "by-all") != -1;
		byMetrics = cmdLine.find('b', "by-metrics") != -1;
		int metricDistPos = cmdLine.find('s', "metric-distribution", 3);
		if (metricDistPos != -1) {
			metricDistribution = true;
			lowerBound = cmdLine.getFloat(metricDistPos + 1);
			upperBound = cmdLine.getFloat(metricDistPos + 2);
			nHistograms = cmdLine.getInt(metricDistPos + 3);
		}
		
		if (byDescriptors) {
			notYetImplemented('d', "by-descriptors");
			byDescriptors = false;
		}
		if (byAll) {
			notYetImplemented('a', "by-all");
			byAll = false;
		}

		// Read after the -d and -a notices; it does not affect which sections run.
		memorySafeMode = cmdLine.find('f', "memory-safe-mode") != -1;
		
		if (!byDescriptors && !byMetrics && !byAll && !metricDistribution)
			byMetrics = true;

		int selectivityPos = cmdLine.find('l', "selectivity-effectiveness", 1);
		if (selectivityPos != -1)
			alpha = cmdLine.getFloat(selectivityPos + 1);
	}

	/**
	 * Prints each unconsumed argument on stderr but does not stop the run.
	 */
	private static void processRemaining() {
		String unprocessed = cmdLine.getUnused();
		while (unprocessed != null) {
			System.err.println(unprocessed);
			unprocessed = cmdLine.getUnused();
		}
	}

	/**
	 * Opens the target, test-set and query readers in that order. All three generate ids, and none
	 * clones its results.
	 */
	private static void initSources() throws MDReaderException {
		targetReader = initFileReader(targetFileName, descrInput);
		testSetReader = initFileReader(testSetFileName, false);
		queryReader = initFileReader(queryFileName, false);
		
		targetReader.setGenerateId(true);
		targetReader.setCloneResult(false);
		testSetReader.setGenerateId(true);
		testSetReader.setCloneResult(false);
		queryReader.setGenerateId(true);
		queryReader.setCloneResult(false);
	}

	/**
	 * Returns a reader over the file that fills the shared mdSet, with tag names set for
	 * descriptors read from stored data.
	 */
	private static MDReader initFileReader(String fn, boolean descrInput) throws MDReaderException {
		if (descrInput) {
			return new MDFileReader(descrNames);
		} else { // generate fingerprints from input source
			MDFileReader r = new MDFileReader(fn, mdSet);
			for (int i = 0; i < descriptorCount; i++) {
				if (tagNames[i] != null)
					r.setTakeTag(i, tagNames[i]);
			}
			return r;
		}
	}

	private static void notYetImplemented(char shortForm, String longForm) {
		System.err.println("Option -" + shortForm + ", --" + longForm + " is not yet implemented, ignored");
	}

	private static void verboseMsg(String msg) {
		if (verbose)
			System.out.print(msg);
	}

	/**
	 * Takes args[1] as the XML file and rebuilds the option string section by section, then splits
	 * it on whitespace, so an attribute value containing spaces becomes several tokens. Arguments
	 * after the XML name are placed before the XML tokens when the XML has no Input element, so
	 * file names given on the command line stay in front. With an Input element they follow the
	 * XML tokens. Example: "config r.xml t.sdf s.sdf q.sdf -v" without Input yields t.sdf s.sdf
	 * q.sdf -v followed by the XML-derived flags.
	 */
	private static String[] getArgsFromXML(String[] args) throws DocumentException, IOException, SAXException {
		// input xml
		String xmlFileName = args[1];
		SAXReader reader = new SAXReader();
		// do not resolve external entities or DTDs
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = reader.read(new File(xmlFileName));
		StringBuffer sb = new StringBuffer();
		boolean inputInXml = transformInput(sb, doc);
		transformOutput(sb, doc);
		transformDescriptors(sb, doc);
		transformSimilarityOptions(sb, doc);
		transformStatisticsOptions(sb, doc);

		StringTokenizer stk = new StringTokenizer(sb.toString());
		// Sized exactly as the XML tokens plus the command-line arguments after the first two.
		String[] newArgs = new String[stk.countTokens() + args.length - 2];
		int i = 0;
		if (!inputInXml) {
			for (int j = 2; j < args.length; j++)  // transform remaining commandline options
				newArgs[i++] = args[j];
		}
		while (stk.hasMoreTokens())
			newArgs[i++] = stk.nextToken();
		if (inputInXml) {
			for (int j = 2; j < args.length; j++)  // transform remaining commandline options
				newArgs[i++] = args[j];
		}
		return newArgs;
	}

	/**
	 * Uses the first Input element found anywhere in the document, and returns whether one was
	 * found so the caller can order the positional file names.
	 */
	private static boolean transformInput(StringBuffer sb, Document doc) {
		Element inp = (Element) doc.selectSingleNode("//*/Input");
		if (inp == null)
			return false;

		sb.append(inp.attributeValue("TargetFile")).append(' ')
			.append(inp.attributeValue("TestFile")).append(' ')
			.append(inp.attributeValue("QueryFile")).append(' ');
		return true;
	}

	/**
	 * Turns the FileName, Precision and TargetHitOutput attributes into -o, -e and -T;
	 * TargetHitOutput must equal "true".
	 */
	private static void transformOutput(StringBuffer sb, Document doc) {
		Element out = (Element) doc.selectSingleNode("//*/Output");
		if (out == null)
			return;

		String fn = out.attributeValue("FileName");
		if (fn != null)
			sb.append(" -o ").append(fn).append(' ');

		String prec = out.attributeValue("Precision");
		if (prec != null)
			sb.append(" -e ").append(prec).append(' ');

		String targetHitOut = out.attributeValue("TargetHitOutput");
		if (targetHitOut != null && targetHitOut.equals("true"))
			sb.append(" -T ");
	}

	/**
	 * Emits one -k block per Descriptor element, always with -c, then the optional tag, fuzzy
	 * options and metrics. FuzzySmoothingFactor and FuzzySmoothingVector both map to -z.
	 */
	private static void transformDescriptors(StringBuffer sb, Document doc) {
		List<Element> l = (List<Element>) doc.selectNodes("//*/Descriptors/Descriptor");
		for (Iterator<Element> it = l.iterator(); it.hasNext();) {
			Element e = it.next();
			String type = e.attributeValue("Type");
			sb.append(" -k ").append(type)
				.append(" -c ").append(e.attributeValue("ConfigFile"));

			String tag = e.attributeValue("UseTag");     // use tagged descriptor data?
			if (tag != null)
				sb.append(" -t ").append(tag);

			appendOptional(sb, e, "FuzzySmoothingFactor", "-z");
			appendOptional(sb, e, "FuzzySmoothingVector", "-z");
			appendOptional(sb, e, "GaussianCutoff", "-G");
			appendOptional(sb, e, "SmoothingBound", "-B");
			// These attributes are boolean, so only the flag is passed on, and only when the
			// value is true.
			if ("true".equals(e.attributeValue("AsymmetricalSmoothing")))
				sb.append(" -A ");
			if ("true".equals(e.attributeValue("IgnoreRotatableBonds")))
				sb.append(" -R ");

			transformMetrics(sb, e.selectNodes("Metrics/Metric"));
		}
	}

	/**
	 * Writes a single -M followed by every metric name; with no Metric elements nothing is
	 * written, so all metrics are used.
	 */
	private static void transformMetrics(StringBuffer sb, List<Element> metrics) {
		boolean first = true;
		for (Iterator<Element> it = metrics.iterator(); it.hasNext();) {
			Element e = it.next();
			if (first) { first = false; sb.append(" -M "); }
			sb.append(e.attributeValue("Name")).append(' ');
		}
	}

	/**
	 * Maps the true-valued flags to -Q, -m and -r, each Hypothesis to "-H <Type>" with C added
	 * when Consensus is "true", and ZeroThreshold to -Z.
	 */
	private static void transformSimilarityOptions(StringBuffer sb, Document doc) {
		Element inp = (Element) doc.selectSingleNode("//*/SimilarityOptions");
		if (inp == null)
			return;

		if (inp.attributeValue("CompareQueries") != null)
			if (inp.attributeValue("CompareQueries").equals("true"))
				sb.append(" -Q ");

		if (inp.attributeValue("MetricsAnd") != null)
			if (inp.attributeValue("MetricsAnd").equals("true"))
				sb.append(" -m ");

		if (inp.attributeValue("DescriptorsAnd") != null)
			if (inp.attributeValue("DescriptorsAnd").equals("true"))
				sb.append(" -r ");

		List<Element> l = (List<Element>) inp.selectNodes("Hypotheses/Hypothesis");
		for (Iterator<Element> it=l.iterator(); it.hasNext();) {
			Element e = it.next();
			sb.append(" -H ").append(e.attributeValue("Type"));
			if (e.attributeValue("Consensus") != null)
				if (e.attributeValue("Consensus").equals("true"))
					sb.append(" C ");
		}

		if (inp.attributeValue("ZeroThreshold") != null)
			sb.append(" -Z ").append(inp.attributeValue("ZeroThreshold"));
	}
	
	/**
	 * Maps the true-valued flags to -b, -d, -a and -f, each MetricDistribution to "-s lower upper
	 * count", and each SelectivityAsymmetry to -l.
	 */
	private static void transformStatisticsOptions(StringBuffer sb, Document doc) {
		Element inp = (Element) doc.selectSingleNode("//*/StatisticsOptions");
		if (inp == null)
			return;

		if (inp.attributeValue("ByMetrics") != null)
			if (inp.attributeValue("ByMetrics").equals("true"))
				sb.append(" -b ");

		if (inp.attributeValue("ByDescriptors") != null)
			if (inp.attributeValue("ByDescriptors").equals("true"))
				sb.append(" -d ");
		
		if (inp.attributeValue("ByAll") != null)
			if (inp.attributeValue("ByAll").equals("true"))
				sb.append(" -a ");

		if (inp.attributeValue("MemorySafeMode") != null)
			if (inp.attributeValue("MemorySafeMode").equals("true"))
				sb.append(" -f ");

		List<Element> l = (List<Element>) inp.selectNodes("MetricDistribution");
		for (Iterator<Element> it=l.iterator(); it.hasNext();) {
			Element e = it.next();
			sb.append(" -s ")
					.append(e.attributeValue("LowerBound")).append(' ')
					.append(e.attributeValue("UpperBound")).append(' ')
					.append(e.attributeValue("HistogramCount"));
		}
		
		List<Element> s = (List<Element>) inp.selectNodes("SelectivityAsymmetry");
		for (Iterator<Element> it = s.iterator(); it.hasNext();) {
			Element e = it.next();
			sb.append(" -l ").append(e.attributeValue("AsymmeteryRatio"));
		}
	}
	
	/**
	 * Appends " flag value" only when the attribute exists.
	 */
	private static void appendOptional(StringBuffer sb, Element n, String attr, String flag) {
		if (n.attributeValue(attr) != null)
			sb.append(' ').append(flag).append(' ').append(n.attributeValue(attr));
	}
}
