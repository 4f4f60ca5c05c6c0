package beldetia.descriptors;

import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;

import com.beldetia.version.VersionInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 *  <b>HOW TO USE</b><br>
 *  This is a command line application, but the user can run it from within a
 *  Java program, too, if he/she calls the following two methods in the given order:
 *  <ol>
 *    <li> The first method must be beldetia.descriptors.ScreeningOptimizer(String configFileName) or any set-method (setInputDir(String), etc.).
 *    These method provide screeningoptimizer with the relevant data.</li>
 *    <li> The run(boolean verbose) method must be called after the previous method. This method
 *    calls the optimizemetrics and hitstatistics applications.
 *    </li>
 *  </ol>
 */
public class ScreeningOptimizer {

	private static final String FILE_SEP = System.getProperty("file.separator");

	// Input
	private String inputDir;
	private String outputDir;
	private String randomSetDir;
	private String targetFile;
	private String activeFile;
	// RandomSets
	private boolean newRandomSets;
	private int numberOfRandomSets;
	private int numberOfTargetTestStructures;
	private int[] activeSetDivision;
	private int[] selectedSets;
	// Configuration
	private String optimizeMetricsConfigFileName;
	private String hitStatisticsConfigFileName;
	// Saved data
	private List<Element> optimizeMetricsDescr;

	//-------------------------------  CONSTRUCTORS  -----------------------------------


	/**
	 *  Default constructor. Initializes data members with default values.
	 */
	public ScreeningOptimizer() {
		// Input
		inputDir = ".";
		outputDir = ".";
		randomSetDir = ".";
		targetFile = null;
		activeFile = null;
		// RandomSets
		newRandomSets = false;
		numberOfRandomSets = 0;
		numberOfTargetTestStructures = 0;
		// Default split of the active file: 35% hit, 33% opt-test, 32% opt-query.
		activeSetDivision = new int[]{35, 33, 32};
		selectedSets = null;
		// Configuration
		optimizeMetricsConfigFileName = null;
		hitStatisticsConfigFileName = null;
		// Saved data
		optimizeMetricsDescr = null;
	}


	/**
	 *  The constructor.
	 *  @param configFileName
	 *  The name of the XML configuration file.
	 */
	public ScreeningOptimizer(String configFileName) throws DocumentException, ArgumentException {
		// Defaults are set first, so attributes missing from the XML keep them.
		this();
		processXMLConfig(configFileName);
	}


	//------------------------------ PUBLIC METHODS -----------------------------------


	/**
	 *  Sets the base or input directory.
	 *  @param inputDir
	 */
	public void setInputDir(String inputDir) {
		this.inputDir = inputDir;
	}


	/**
	 *  Sets the output directory.
	 *  @param outputDir
	 */
	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}


	/**
	 *  Sets the directory for RandomSet, in which the structure files of
	 *  test and query structures used by optimizemetrics are located.
	 *  @param randomSetDir
	 */
	public void setRandomSetDir(String randomSetDir) {
		this.randomSetDir = randomSetDir;
	}


	/**
	 *  Sets file containing the target structures.
	 *  @param targetFile
	 */
	public void setTargetFileName(String targetFile) {
		this.targetFile = targetFile;
	}


	/**
	 *  Sets file containing the active structures.
	 *  @param activeFile
	 */
	public void setActiveFileName(String activeFile) {
		this.activeFile = activeFile;
	}


	/**
	 *  Sets the flag whether new random sets has to be generated.
	 *  @param newRandomSets
	 */
	public void setNewRandomSets(boolean newRandomSets) {
		this.newRandomSets = newRandomSets;
	}


	/**
	 *  Sets the count of random sets.
	 *  @param numberOfRandomSets
	 */
	public void setNumberOfRandomSets(int numberOfRandomSets) {
		this.numberOfRandomSets = numberOfRandomSets;
	}


	/**
	 *  Sets the number of molecules used by optimizemetrics in random sets generation.
	 *  @param numberOfTargetTestStructures
	 */
	public void setNumberOfTargetTestStructures(int numberOfTargetTestStructures) {
		this.numberOfTargetTestStructures = numberOfTargetTestStructures;
	}


	/**
	 *  Sets the distribution of active set parts in random sets.
	 *  @param activeSetDivision
	 *  An array of three elements [n1, n2, n3].
	 *  The normalized percentages (proportions) of the three active sets in random sets is
	 *  n1 : n2 : n3, where n1 + n2 + n3 = 100%.
	 *  The active (hit) sets of random sets are generated from actives[0],
	 *  opt/test sets of random sets are generated from actives[1],
	 *  query sets for optimizemetrics and hitstatistics are generatd from actives[2].
	 */
	public void setActiveSetDivision(int[] activeSetDivision) {
		this.activeSetDivision = activeSetDivision;
	}


	/**
	 *  Sets selected sets of
	 *  the previously (i.e. optimizemetrics)
	 *  and newly (i.e. if newRandomSets is true) generated random sets.
	 *  @param selectedSets
	 */
	public void setSelectedSets(int[] selectedSets) {
		this.selectedSets = selectedSets;
	}


	/**
	 *  Sets configuration file used by optimizemetrics.
	 *  @param fileName
	 */
	public void setOptimizeMetricsConfigFileName(String fileName) {
		optimizeMetricsConfigFileName = fileName;
	}


	/**
	 *  Sets configuration file used by hitstatistics.
	 *  @param fileName
	 */
	public void setHitStatisticsConfigFileName(String fileName) {
		hitStatisticsConfigFileName = fileName;
	}


	/**
	 *  Runs application.
	 *  First checks whether mandatory fields are set. Then if required, the random set
	 *  generation is carried out. The next step is to run the optimizemetrics and hitstatistics
	 *  application in configuration mode.
	 *  @param verbose
	 *  If true, configs and programs ouputs much information.
	 *  @throws beldetia.util.ArgumentException
	 */
	public void run(boolean verbose) throws ArgumentException, IOException, DocumentException {
		checkParams();

		if (newRandomSets) {
			generateRandomSets(verbose);
		}

		String tfn = getFileName(targetFile);
		String afn = getFileName(activeFile);

		// This must run before the hitstatistics transform below. It stores the optimize config's
		// Descriptor elements in optimizeMetricsDescr, and the second call reads that list.
		transformConfigFile(optimizeMetricsConfigFileName,
				outputDir + FILE_SEP + "temp-optimi.xml", true);
		transformConfigFile(hitStatisticsConfigFileName,
				outputDir + FILE_SEP + "temp-hitstat.xml", false);

		// optArgs: "config", temp config, three set files, then "-v" if verbose. hitArgs:
		// "config", temp config, three set files, "-o", output file, then "-v" if verbose.
		String[] optArgs = new String[5 + (verbose ? 1 : 0)];
		String[] hitArgs = new String[7 + (verbose ? 1 : 0)];
		optArgs[0] = "config";
		hitArgs[0] = "config";
		optArgs[1] = outputDir + FILE_SEP + "temp-optimi.xml";
		hitArgs[1] = outputDir + FILE_SEP + "temp-hitstat.xml";
		if (verbose) {
			optArgs[5] = "-v";
			hitArgs[7] = "-v";
		}
		hitArgs[5] = "-o";

		// Set ids are 1-based, matching the i + 1 numbering used in generateRandomSets.
		for (int i = 0; i < selectedSets.length; i++) {
			optArgs[2] = createRandomSetName("opt", selectedSets[i], tfn);
			optArgs[3] = createRandomSetName("opt-test", selectedSets[i], afn);
			optArgs[4] = createRandomSetName("opt-query", selectedSets[i], afn);
			// OptimizeMetrics and HitStatistics for one set run back to back. All sets use the
			// same two temporary configs and the same descriptor OutputFile names.
			OptimizeMetrics.main(optArgs);

			hitArgs[2] = createRandomSetName("hit", selectedSets[i], tfn);
			hitArgs[3] = createRandomSetName("hit", selectedSets[i], afn);
			hitArgs[4] = createRandomSetName("opt-query", selectedSets[i], afn);
			// For set 3 with t.sdf and a.sdf this gives outputDir/3-t.sdf-a.sdf.stat.
			hitArgs[6] = outputDir + FILE_SEP + selectedSets[i] + "-" + tfn + "-" + afn + ".stat";
			HitStatistics.main(hitArgs);
		}
	}


	//------------------------------ PRIVATE METHODS ----------------------------------


	/**
	 *  Generates randomsets using randommoleculesubset application.
	 *  The MoleculeArrayIO formated files are targetFile, and activeFile, and the newly generated
	 *  sets are written into randomSetDir with the name format: {setName}-{setNumber}-{originalFileName}.
	 *  The setNames are hit, opt, opt-test, and opt-query.
	 *  @param verbose
	 *  If true randommoleculesubset will run with verbose option.
	 */
	private void generateRandomSets(boolean verbose) throws IOException {
		// Slots 0 to 2 are input and two output files, 3 to 4 are a size option, and the last slot
		// is "-v" if verbose. The array is reused by all three phases, so slots not reassigned
		// keep their earlier values.
		String[] args = new String[5 + (verbose ? 1 : 0)];
		String tfn = getFileName(targetFile);

		// opt and hit sets with target
		args[0] = inputDir + FILE_SEP + tfn;
		args[3] = "-n";
		args[4] = Integer.toString(numberOfTargetTestStructures);
		if (verbose) {
			args[5] = "-v";
		}
		for (int i = 0; i < numberOfRandomSets; i++) {
			args[1] = createRandomSetName("opt", i + 1, tfn);
			args[2] = createRandomSetName("hit", i + 1, tfn);
			RandomMoleculeSubset.main(args);
		}

		String afn = getFileName(activeFile);

		// hit sets with active
		args[0] = inputDir + FILE_SEP + afn;
		args[3] = "-p";
		args[4] = Integer.toString(activeSetDivision[0]);
		for (int i = 0; i < numberOfRandomSets; i++) {
			args[1] = createRandomSetName("hit", i + 1, afn);
			args[2] = createRandomSetName("opt", i + 1, afn);
			RandomMoleculeSubset.main(args);
		}

		// opt-query and opt-test sets with the rest of active
		args[3] = "-p";
		// Share of the active molecules left after the hit split that goes to opt-test, as a
		// percentage of that remainder. With the default 35/33/32 this is 33*100/65 = 50,
		// truncated by integer division. activeSetDivision[0] must be below 100.
		args[4] = Integer.toString(((activeSetDivision[1] * 100) / (100 - activeSetDivision[0])));
		for (int i = 0; i < numberOfRandomSets; i++) {
			// Reads the active "opt" set written by the loop above. That loop must therefore
			// finish before this one starts.
			args[0] = createRandomSetName("opt", i + 1, afn);
			args[1] = createRandomSetName("opt-test", i + 1, afn);
			args[2] = createRandomSetName("opt-query", i + 1, afn);
			RandomMoleculeSubset.main(args);
		}
	}


	/**
	 *  Transforms a real configuration file (i.e. inFn defined by setOptimizeMetricsConfigFileName
	 *  or setHitStatisticsConfigFileName) into a temporary configuration file
	 *  (i.e. outFn) used by optimizemetrics or hitstatistics when the latter runs in config mode.
	 *  The input and output file names for <tt>optimizemetrics</tt>(<tt>screeningoptimizer</tt>) and <tt>hitstatistics</tt>
	 *  are obtained from the arguments of <tt>setRandomSetDir</tt>, <tt>setTargetFileName</tt>,
	 *  <tt>setActiveFileName</tt> and <tt>setOutputDir</tt>.
	 *  The temporary files will contain the configuration with full path information.
	 *  The <tt>Input</tt> and <tt>Output</tt> elements of the <tt>inFn</tt> (real) configuration file
	 *  are dropped.
	 *  @param inFn
	 *  The real configuration used by optimizemetrics or hitstatistics.
	 *  @param outFn
	 *  The temporary configuration used by optimizemetrics or hitstatistics.
	 *  @param optimizeMetricsConfig
	 *  True if the transformed config for optimizemetrics (or screeningoptimizer) and
	 *  false if for hitstatistics.
	 *  @throws beldetia.util.ArgumentException
	 */
	private void transformConfigFile(String inFn, String outFn, boolean optimizeMetricsConfig)
			throws ArgumentException, DocumentException {
		try {
			SAXReader reader = new SAXReader();
			Document doc = reader.read(new File(inFn));
			// Input and Output are dropped because the temporary config is used in config mode,
			// with files passed as arguments. Only the first match of each is removed.
			Element inp = (Element) doc.selectSingleNode("//*/Input");
			if (inp != null) {
				inp.detach();
			}
			Element out = (Element) doc.selectSingleNode("//*/Output");
			if (out != null) {
				out.detach();
			}
			String tfn = getFileName(targetFile);
			String afn = getFileName(activeFile);

			if (optimizeMetricsConfig) {
				optimizeMetricsDescr = doc.selectNodes("//*/Descriptors/Descriptor");
				int i = 1;
				for (Iterator it = optimizeMetricsDescr.iterator(); it.hasNext(); ) {
					Element e = (Element) it.next();
					// Numbering starts at 1 in document order. For a second Descriptor of Type
					// "CF" with target t.sdf and active a.sdf, the name is
					// outputDir/opt-2-CF-t.sdf-a.sdf.xml. The name has no selected-set number, so
					// every selected set reuses it.
					e.addAttribute("OutputFile",
							outputDir + FILE_SEP +
							"opt" + "-" + i + "-" + e.attributeValue("Type") + "-" + tfn + "-" + afn + ".xml");
					i++;
				}
			} else {
				// The hit config's own Descriptors element is discarded. It is rebuilt from the
				// optimize config's descriptors, each pointing its ConfigFile at the OutputFile
				// given to optimizemetrics.
				Node descr = doc.selectSingleNode("//*/Descriptors");
				descr.detach();

				Element descriptors = doc.getRootElement().addElement("Descriptors");
				for (Iterator it = optimizeMetricsDescr.iterator(); it.hasNext(); ) {
					Element e = (Element) it.next();
					descriptors.addElement("Descriptor").
							addAttribute("Type", e.attributeValue("Type")).
							addAttribute("ConfigFile", e.attributeValue("OutputFile")).
							addText("\n");
				}

			}

			// close() flushes the buffer. PrintStream does not throw on write errors, so only
			// opening the file can raise IOException here.
			PrintStream f = new PrintStream(new BufferedOutputStream(new FileOutputStream(outFn)));
			f.println(doc.asXML());
			f.close();
		} catch (IOException e) {
			throw new ArgumentException("I/O error. " + e.getMessage());
		}
	}


	/**
	 *  Extracts the file name of full path.
	 *  @param fn
	 *  The full path.
	 */
	private String getFileName(String fn) {
		// lastIndexOf gives -1 when there is no separator, so the whole string is returned. Only
		// the platform separator is recognised; on Unix "/data/t.sdf" gives "t.sdf".
		return fn.substring(fn.lastIndexOf(FILE_SEP) + 1);
	}


	/**
	 *  Constructs file name in randomSetDir from prefix, setId and fn.
	 *  The unique name format is prefix-setId-fn.
	 *  @param prefix
	 *  @param setId
	 *  @param fn
	 */
	private String createRandomSetName(String prefix, int setId, String fn) {
		// For randomSetDir "rs", prefix "opt", id 3 and fn "t.sdf" the result is "rs/opt-3-t.sdf"
		// on Unix.
		return randomSetDir + FILE_SEP + prefix + "-" +
				Integer.toString(setId) + "-" + fn;
	}


	/**
	 *  Checks the mandatory parameters, throwing an exception if they were not given.
	 *  @throws beldetia.util.ArgumentException
	 */
	private void checkParams() throws ArgumentException {
		if (targetFile == null) {
			throw new ArgumentException("TargetFile is not specified.");
		}
		if (activeFile == null) {
			throw new ArgumentException("ActiveFile is not specified.");
		}
		// Zero counts as unset. This is checked even when no new sets are generated.
		if (numberOfRandomSets == 0) {
			throw new ArgumentException("NumberOfRandomSets is not specified.");
		}
		// The target sample size is only needed when new random sets are generated.
		if (newRandomSets && numberOfTargetTestStructures == 0) {
			throw new ArgumentException("NumberOfTargetTestStructures is not specified.");
		}
		if (selectedSets == null) {
			throw new ArgumentException("SelectedSets is not specified.");
		}
		if (optimizeMetricsConfigFileName == null) {
			throw new ArgumentException("OptimizeMetricsConfigFileName is not  specified.");
		}
		if (hitStatisticsConfigFileName == null) {
			throw new ArgumentException("HitStatisticsConfigFileName is not  specified.");
		}
	}


	/**
	 *  Processes XML configuration file. Reads data in tags and sets the internal parameters.
	 *  @param configFileName
	 *  The name of the XML configuration file.
	 *  @throws beldetia.util.ArgumentException
	 *  If any mandatory data missing.
	 */
	private void processXMLConfig(String configFileName) throws ArgumentException {
		try {
			SAXReader reader = new SAXReader();
			Document doc = reader.read(new File(configFileName));

			processInputTag(doc);
			processRandomSetsTag(doc);
			processConfigurationTag(doc);
		} catch (DocumentException e) {
			throw new ArgumentException("Configuration error. " + e.getMessage());
		} catch (Exception e) {
			// Any failure, including NumberFormatException from numeric attributes, becomes an
			// ArgumentException.
			throw new ArgumentException("Configuration error. " + e.getMessage());
		}
	}


	/**
	 *  Processes Input tag.
	 *  @param doc
	 *  The XML document read from configuration file.
	 *  @throws beldetia.util.ArgumentException
	 *  If mandatory attributes of Input tag missing.
	 */
	private void processInputTag(Document doc) throws ArgumentException {
		Element inp = (Element) doc.selectSingleNode("//*/Input");
		if (inp == null) {
			throw new ArgumentException("Missing <Input> element in configuration");
		}
		if (inp.attributeValue("InputDir") != null) {
			inputDir = inp.attributeValue("InputDir");
		}
		if (inp.attributeValue("OutputDir") != null) {
			outputDir = inp.attributeValue("OutputDir");
		}
		if (inp.attributeValue("RandomSetDir") != null) {
			randomSetDir = inp.attributeValue("RandomSetDir");
		}
		// No null check here. A missing TargetFile or ActiveFile stays null and is rejected by
		// checkParams in run.
		targetFile = inp.attributeValue("TargetFile");
		activeFile = inp.attributeValue("ActiveFile");
	}


	/**
	 *  Processes RandomSets tag.
	 *  @param doc
	 *  The XML document read from configuration file.
	 *  @throws beldetia.util.ArgumentException
	 *  If mandatory attributes of RandomSets tag missing.
	 */
	private void processRandomSetsTag(Document doc) throws ArgumentException {
		Element rs = (Element) doc.selectSingleNode("//*/RandomSets");
		if (rs == null) {
			throw new ArgumentException("Missing <RandomSets> element in configuration");
		}

		// Only the exact string "true" enables generation. Absent or any other value leaves it
		// false.
		if (rs.attributeValue("NewRandomSets") != null &&
				rs.attributeValue("NewRandomSets").equals("true")) {
			newRandomSets = true;
		}

		if (rs.attributeValue("NumberOfRandomSets") == null) {
			throw new ArgumentException("Missing NumberOfRandomSets attribute in <RandomSets>");
		}
		numberOfRandomSets = Integer.parseInt(rs.attributeValue("NumberOfRandomSets"));

		if (rs.attributeValue("NumberOfTargetTestStructures") == null) {
			throw new ArgumentException("Missing NumberOfTargetTestStructures  attribute in <RandomSets>");
		}
		numberOfTargetTestStructures = Integer.parseInt(rs.attributeValue("NumberOfTargetTestStructures"));

		if (rs.attributeValue("ActiveSetDivision") != null) {
			// Format is "n1/n2/n3", for example "35/33/32". Values overwrite the default array in
			// place, and the sum is not checked.
			StringTokenizer stok = new StringTokenizer(rs.attributeValue("ActiveSetDivision"), "/");
			if (stok.countTokens() != 3) {
				throw new ArgumentException("Wrong format of ActiveSetDivision");
			}
			String d;
			for (int i = 0; i < 3; i++) {
				d = stok.nextToken();
				activeSetDivision[i] = Integer.parseInt(d);
			}
		}

		if (rs.attributeValue("SelectedSets") == null) {
			throw new ArgumentException("Missing attribute SelectedSets.");
		}
		// Comma-separated ids such as "1,3,5". Tokens are not trimmed, so "1, 3" fails in
		// parseInt.
		StringTokenizer stok = new StringTokenizer(rs.attributeValue("SelectedSets"), ",");
		int nSelected = stok.countTokens();
		// An empty value or one made only of commas yields no tokens.
		if (nSelected == 0) {
			throw new ArgumentException("Wrong format of SelectedSets");
		}
		selectedSets = new int[nSelected];
		String d;
		for (int i = 0; i < nSelected; i++) {
			d = stok.nextToken();
			selectedSets[i] = Integer.parseInt(d);
		}
	}


	/**
	 *  Processes Configuration tag.
	 *  @param doc
	 *  The XML document read from configuration file.
	 *  @throws beldetia.util.ArgumentException
	 *  If mandatory attributes of Configuration tag missing.
	 */
	private void processConfigurationTag(Document doc) throws ArgumentException {
		Element cfg = (Element) doc.selectSingleNode("//*/Configuration");
		if (cfg == null) {
			throw new ArgumentException("Missing <Configuration> element in configuration.");
		}

		if (cfg.attributeValue("OptimizeMetrics") == null) {
			throw new ArgumentException("Missing attribute OptimizeMetrics.");
		}
		optimizeMetricsConfigFileName = cfg.attributeValue("OptimizeMetrics");

		if (cfg.attributeValue("HitStatistics") == null) {
			throw new ArgumentException("Missing attribute HitStatistics.");
		}
		hitStatisticsConfigFileName = cfg.attributeValue("HitStatistics");
	}


	//-----------------------------  STATIC METHODS  -----------------------------------


	private static final String NL = System.getProperty("line.separator");

	private static final String PrgName = "ScreeningOptimizer";
	private static final String PrgHeader = NL +
			PrgName + " - " + "Virtual Screening Optimizer " + VersionInfo.getVersion() + "," + NL +
			"(C) 2002-2016 Example Labs Ltd." + NL;
	private static final String UsageInfo = PrgHeader +
			"Tunes and evaluates screening configurations to enrich hits." + NL +
			"" + NL +
			"Usage: screeningoptimizer <configuration file> [options]" + NL +
			"" + NL +
			"Options: " + NL +
			"  -h, --help               this help message" + NL +
			"  -v, --verbose            verbose" + NL +
			"" + NL +
			"";

	/**
	 * Command-line state is held in static fields. verboseMsg reads the static verbose flag, not
	 * run's parameter.
	 */
	private static CmdLine cmdLine = null;
	private static boolean verbose = false;
	private static String configFileName = null;


	//-------------------------------  public static void main ---------------------------------


	/**
	 *  Executes the program.
	 */
	public static void main(String[] args) {
		try {
			cmdLine = new CmdLine(args);
			// False means the usage text was printed and nothing is run.
			if (processCmdLineOptions()) {
				verboseMsg(NL + "Processing started at " + new GregorianCalendar().getTime() + NL);
				ScreeningOptimizer o = new ScreeningOptimizer(configFileName);
				o.run(verbose);
				verboseMsg("Processing finished at " + new GregorianCalendar().getTime() + NL);
			}
		} catch (Exception ex) {
			// Errors are reported on stderr and not rethrown from main.
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}
	}


	//------------------------------- STATIC PRIVATE METHODS -------------------------------


	/**
	 *  Interprets command line options. If correct, sets the static parameters of this class.
	 *  If an error occurs, throws ArgumentException.
	 *
	 *  @throws ArgumentException if an error related to command line arguments occurs
	 */
	private static boolean processCmdLineOptions() throws ArgumentException {
		// No arguments or -h/--help only prints usage.
		if (cmdLine.isEmpty() || cmdLine.find('h', "help") != -1) {
			System.out.println(UsageInfo);
			return false;
		}

		configFileName = cmdLine.getFileName(0);
		if (configFileName == null) {
			throw new ArgumentException("Missing configuration file name.");
		}

		verbose = (cmdLine.find('v', "verbose") != -1);

		verboseMsg(PrgHeader + NL);
		return true;
	}


	/**
	 *  Prints the given string if verbose is true.
	 *
	 *  @param msg  String to be printed on the screen
	 */
	private static void verboseMsg(String msg) {
		if (verbose) {
			System.out.print(msg);
		}
	}


}
