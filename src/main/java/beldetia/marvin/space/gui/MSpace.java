/*
 * Launches the 3D structure viewer as a desktop window. main parses the arguments into static
 * fields, and then the constructor builds the window and hands those fields to an MSpaceEasy
 * instance. processCmdLine must run before the constructor, because the constructor reads the
 * counts, flags and input lists that it fills. Arguments left over after option parsing are split
 * into input files or URLs and SMILES strings. A log stream opened during parsing is replayed by
 * the event handler once the window is visible, and the splash screen is closed in a finally block
 * however construction ends.
 */
package beldetia.marvin.space.gui;

import beldetia.core.util.PDBResidues;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.FindCodeBase;
import beldetia.util.SplashScreenUtils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Frame of Marvin Space application.
 * It consists of a 3d Structure Display.
 */

public class MSpace extends MSpaceFrame {
	protected MSpaceEasy mspace;
	/**
	 * Main function.
	 */
	public static void main(String[] args) {
		cmdLine = new CLQ(args, null);
		// Fills the static option fields before the constructor reads them.
		processCmdLine();

		if (verbose) {
			System.setProperty("jogl.verbose", "true");
		}
		PDBResidues.readPartialCharges();

		// start up the application
		new MSpace();
	}

	/**
	 * Queried option by option in processCmdLine; whatever no lookup consumed is read back through
	 * notUsed at the end as input.
	 */
	protected static CLQ cmdLine = null;
	protected static boolean animation = false;
	protected static boolean idleRotation = false;
	protected static final String HELP_MESSAGE = programName + " 3D Molecular Structure Viewer, (C) Example Vendor Ltd., 2007-2008\n"
			+ "Usage: mspace [options] [files...] [smiles...]\n"
			+ "Options:\n"
			+ "  -h, --help                   this help message\n"
			+ "  -v, --verbose                verbose mode\n"
			+ "  -r, --rows <rowcount>        number of rows in multiple cell display\n"
			+ "  -c, --columns <colcount>     number of columns in multiple cell display\n"
			+ "  -n, --nMols <molcount>       maximum number of molecules to display (default: 1000)\n"
			+ "  -q, --quality ( L[ow], M[ed], H[igh] )\n"
			+ "                       display quality (default: Med)\n"
			+ "  -                            read stuctures from standard input\n";
	/**
	 * Upper bounds for -c, -r and -n; values above them are clamped, not rejected.
	 */
	protected static final int MAX_COLUMN_COUNT = 5;
	protected static final int MAX_ROW_COUNT = 4;
	protected static final int MAX_MOL_COUNT = 1000;
	static boolean verbose = false;
	/**
	 * Passed inverted to MSpaceEasy; the guard in processCmdLine means a true value, once set, is
	 * never cleared.
	 */
	static boolean skipinstall = false;
	protected static int rowCount = 1;
	protected static int colCount = 1;
	protected static boolean multicell = false;
	protected static boolean singleCell = false;
	/**
	 * processCmdLine replaces this with 1000 when -n is absent, or with the given count capped at
	 * 1000 and, in grid mode, at rows times columns.
	 */
	protected static int maxMolCount = 1;
	/**
	 * Stays null unless -q gives a recognised value, which is then one of Low, Medium or High.
	 */
	protected static String displayQuality = null;
	/**
	 * Key/value pairs collected from each -p key value option.
	 */
	protected static Properties sceneProperties = new Properties();
	protected static boolean readStdin = false;
	/**
	 * Leftover arguments that name an existing file or are a URL.
	 */
	protected static ArrayList infileName = new ArrayList();
	/**
	 * Leftover arguments that are neither a file nor a URL; they are treated as SMILES despite the
	 * field name.
	 */
	protected static ArrayList moleculesFromStIn = new ArrayList();
	/**
	 * processLogFile is true only when logIs was opened, and the Repeat flag records that -lr
	 * rather than -l matched.
	 */
	protected static boolean processLogFile = false;
	protected static boolean processLogFileRepeat = false;
	protected static InputStream logIs = null;

	/**
	 * Constructor.
	 */
	public MSpace() {
		// display splash screen
		String splashScreenPath = System.getProperty("splash_mspace");
		// Falls back to the bundled image when the property is unset or names a resource that is
		// not on the class path.
		if (splashScreenPath == null || MSpace.class.getResource(splashScreenPath) == null) {
			splashScreenPath = "/beldetia/marvin/space/images/mspace_splash.png";
		}
		SplashScreenUtils.showSplashScreen(SplashScreenUtils.Product.MarvinSpace, MSpace.class.getResource(splashScreenPath));

		try {
			// set app icon
			MSpaceEasy.setIconImage(this);

			// initialize the gui
			setTitle(programName + " " + version);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// The window takes 75% of each screen dimension, so a 1920×1080 screen gives 1440×810.
			screenSize.setSize(0.75 * screenSize.width, 0.75 * screenSize.height);
			setSize(screenSize);
			setLocationRelativeTo(null);

			try {
				// On failure the constructor returns with no viewer, and the finally block still
				// closes the splash.
				mspace = new MSpaceEasy(rowCount, colCount, !skipinstall, verbose, null);
			} catch(Exception e) {
 				return;
			}

			mspace.addSelectionPanelAndProgressBar(this);

			mspace.addMenuBar(this);
			mspace.addToolBar(this);
			mspace.addPopupMenu();
			// pack lays out the added bars, then the size is set again so the window keeps its 75%
			// size rather than the packed size.
			pack();
			setSize(screenSize);
			setVisible(true);

			try {
				// Runs only after the window is visible; an error while loading inputs is printed
				// and the window stays open.
				mspace.processArguments(maxMolCount, infileName, moleculesFromStIn, readStdin, multicell, singleCell,
						sceneProperties, displayQuality);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (idleRotation) {
				mspace.getEventHandler().idleRotation(true);
			}

			if (processLogFile) {
				// Replays the stream opened in processCmdLine; the repeat flag is true only for
				// -lr.
				mspace.getEventHandler().processLog(logIs, processLogFileRepeat);
			}

			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent evt) {
					setVisible(false);
					dispose();
				}
			});

		} finally {
			MarvinSplashScreen.disposeSplash();
		}
	}

	/**
	 * The -p loop depends on each lookup consuming its match, which is why the options are taken
	 * first and the unconsumed tokens are classified as input last.
	 */
	protected static void processCmdLine() {
		try {
			if (cmdLine.lookup("-h","--help","", 1,false,false) != null) {
				System.out.println(HELP_MESSAGE);
				// Prints usage and exits with status -1 before any window is created.
				System.exit(-1);
			}
			verbose = cmdLine.lookup("-v","--verbose","", 1,false,false) != null;
			if (!skipinstall) {
				skipinstall = cmdLine.lookup("-s","--skipinstall","", 1,false,false) != null;
			}
			animation = cmdLine.lookup("-a","--animate","", 1,false,false) != null;
			idleRotation = cmdLine.lookup("-i","--idleRotation","", 1,false,false) != null;

			// -lr is tried before -l, so the repeat flag is set only when -lr matched.
			CLQ.Parameter lParam = cmdLine.lookup("-lr","--log","", 2,false,false); // log file will be repeated...
			if (lParam == null) {
				lParam = cmdLine.lookup("-l","--log","", 2,false,false); // read log file once
			} else {
				processLogFileRepeat = true;
			}
			if (lParam != null) {
				String logFileName = lParam.getString();
				if (MSpaceEasy.isURL(logFileName)) {
					try {
						URL url = new URL(logFileName);
						URLConnection conn = url.openConnection();
						logIs = conn.getInputStream();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					File logFile = new File(logFileName);
					// A name that is not found relative to the working directory is retried under
					// the code base directory.
					if (!logFile.exists()) {
						logFile = new File(FindCodeBase.getCodeBaseDir() + File.separator + logFileName);
					}
					try {
						logIs = new FileInputStream(logFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Any failure to open leaves logIs null, so the log is reported as invalid instead
				// of stopping startup.
				processLogFile = logIs != null;
				if (!processLogFile) {
					System.out.println("Invalid Log Param: " + logFileName);
				} else {
					System.out.println("Log Param Found: " + logFileName);
				}
			}

			CLQ.Parameter cParam = cmdLine.lookup("-c","--columns","",2,false,false);
			// Clamped only from above; for example, -c 8 becomes 5.
			colCount = cParam != null ? cParam.getInt() : 1;
			if (colCount > MAX_COLUMN_COUNT) {
				colCount = MAX_COLUMN_COUNT;
			}
			CLQ.Parameter rParam = cmdLine.lookup("-r","--rows","",2,false,false);
			rowCount = rParam != null ? rParam.getInt() : 1;
			if (rowCount > MAX_ROW_COUNT) {
				rowCount = MAX_ROW_COUNT;
			}
			CLQ.Parameter nParam = cmdLine.lookup("-n","--nMols","",2,false,false);
			maxMolCount = nParam != null ? nParam.getInt() : MAX_MOL_COUNT;
			if (maxMolCount > MAX_MOL_COUNT) {
				maxMolCount = MAX_MOL_COUNT;
			}
			multicell = cmdLine.lookup("--multiCell","",1,false,false) != null;
			singleCell = cmdLine.lookup("--singleCell","",1,false,false) != null;
			// Giving -r or -c forces grid mode and caps the molecule count at the number of cells:
			// -r 2 -c 3 with no -n gives min(1000, 6) = 6.
			if (rParam != null || cParam != null) {
				multicell = true;
				if (maxMolCount > rowCount * colCount) {
					maxMolCount = rowCount * colCount;
				}
			}

			// Accepts the full or one-letter word in any case; an unknown value leaves
			// displayQuality null.
			CLQ.Parameter qParam = cmdLine.lookup("-q","--quality","",2,false,false);
			if (qParam != null) {
				String q = qParam.getString(); 
				if (q.equalsIgnoreCase("low") || q.equalsIgnoreCase("l")) {
					displayQuality = "Low";
				} else if (q.equalsIgnoreCase("med") || q.equalsIgnoreCase("m")) {
					displayQuality = "Medium";
				} else if (q.equalsIgnoreCase("high") || q.equalsIgnoreCase("h")) {
					displayQuality = "High";
				} else {
					System.err.println("Invalid display quality: " + q + ", using default value.");
				}
			}

			for (CLQ.Parameter pParam = cmdLine.lookup("-p","",3,false,false);pParam != null;
			pParam = cmdLine.lookup("-p","",3,false,false)) {
				// Properties overwrites on a repeated key, so a later -p for the same key replaces
				// an earlier one.
				sceneProperties.setProperty(pParam.getString(0),pParam.getString(1));
			}
			readStdin = cmdLine.lookup("-","",1,false,false) != null;

			for (String p = cmdLine.notUsed(); p != null; p = cmdLine.notUsed()) {
				// if the raw argument is an existing file or a URL, we handle it as an infile
				File f = new File(p);
				if (!f.exists() && !MSpaceEasy.isURL(p)) {
					// otherwise the argument is treated as a SMILES string
					moleculesFromStIn.add(p);
				} else {
					infileName.add(p);
				}
			}
		} catch(ArgumentException e) {
			// A malformed option stops parsing at that point, and any fields not yet reached keep
			// their defaults.
			e.printStackTrace();
		}
	}
}
