/*
 * Splits a molecule file into two outputs, one holding a randomly chosen subset and the other
 * every remaining molecule. main parses options through processCmdLine into static fields, then
 * reads the input once only to count molecules, derives the sample size and a window width, and
 * reads the file a second time. On the second pass the input is cut into consecutive windows and
 * one molecule at a random offset is picked from each, so the picks are spread across the whole
 * file rather than clustered. The last window takes whatever is left after the full-width ones.
 */
package beldetia.descriptors;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Random;

/**
 * This program selects a pseudo-random subset of the molecules
 */
public class RandomMoleculeSubset {
    private static final String NL = System.getProperty("line.separator");
    private static final String PrgName = "RandomMS";
    private static final String PrgHeader = NL + PrgName + " - "
            + "Select subset of molecules"
            + ", (C) 2002-2016 Example Software Inc." + NL;
    private static final String UsageInfo = PrgHeader + 
                        "Randomly selects given number of molecules from a larger set." + NL +
                        "" + NL +
                        "Usage: " + PrgName.toLowerCase() + " <input file> <selected output file> <not selected output file> [<options>]" + NL +
                        "" + NL +
                        "General options: " + NL +
                        "  -h, --help               this help message" + NL +
                        "  -v, --verbose            verbose" + NL +
                        "" + NL +
                        "Subset options:" + NL +
                        "  -p, --percentage <value> percentage of molecules to select. Default is 50%. " + NL +
                        "  -n, --size <value>       number of molecules to select. Alternative to" + NL +
                        "                             giving percentage." + NL +
                        "" + NL +
                        "";

    // Options
    private static boolean verbose = false;
    private static String inFileName = null;
    private static String selectedFileName = null;
    private static String notSelectedFileName = null;
    private static int nSamples = 0;
    private static float percentage = 50.0f;
    
    /**
     * A program. Run it without arguments to find out what it can do.
     */
    public static void main(String[] args) {
        // The static options are reset to their defaults so that a repeated call to main in the
        // same JVM does not inherit values from the previous run.
        verbose = false;
        inFileName = null;
        selectedFileName = null;
        notSelectedFileName = null;
        nSamples = 0;
        percentage = 50;

        try {
            if (processCmdLine(args)) {
                // Get the number of molecules
                int nMolecules = 0;
                verboseMsg("Reading input file " + inFileName + NL);
                BufferedInputStream inFile = new BufferedInputStream(
                                                new FileInputStream(inFileName));
                MolImporter molImp = new MolImporter(new MolInputStream(inFile));
                Molecule cm = null;
                try {
                    // The first pass only counts records; the importer is closed in finally and
                    // the file is reopened later, because the molecules are streamed a second time
                    // rather than kept in memory.
                    while ((cm = molImp.read()) != null) {
                        nMolecules++;
                    }
                } finally {
                    molImp.close();
                }

                // A nonzero -n count takes precedence; otherwise the percentage is applied and
                // rounded up, so 50% of 7 molecules gives ceil(3.5) = 4.
                if (nSamples == 0) {
                    nSamples = (int)Math.ceil(percentage / 100 * nMolecules);
                }
                inFile.close();
                if (nSamples <= 0 || nMolecules == 0) {
                    throw new ArgumentException("No molecules to select");
                }

                verboseMsg("Initializing output file " + selectedFileName + NL);
                PrintStream selectedFile = new PrintStream(
                                            new FileOutputStream(selectedFileName));
                verboseMsg("Initializing output file " + notSelectedFileName + NL);
                PrintStream notSelectedFile = new PrintStream(
                                            new FileOutputStream(notSelectedFileName));

                // Sample the compounds
                if (nSamples > nMolecules) {
                    // Asking for more molecules than exist selects all of them, one from each
                    // window of width 1.
                    nSamples = nMolecules;
                }
                // Width of the first nSamples-1 windows; IEEEremainder is zero exactly when the
                // division is exact. For 7 molecules and 4 samples, 7 divides by neither 4 nor 3,
                // so the width is 7/3 = 2 and the last window holds 7-6 = 1. For 9 molecules and 4
                // samples, 9 divides by 3, so the width is 9/3-1 = 2, leaving 3 for the last
                // window; a width of 3 would have left none, and nextInt(0) throws. With one
                // sample the first branch applies and the single window spans all molecules.
                int windowSize =
                        (Math.IEEEremainder(nMolecules, nSamples) == 0) ? (nMolecules / nSamples) :
                        ((Math.IEEEremainder(nMolecules, nSamples - 1) != 0) ? (nMolecules / (nSamples - 1)) :
                            (nMolecules / (nSamples - 1) - 1));

                Random r = new Random();
                inFile = new BufferedInputStream(
                                                new FileInputStream(inFileName));
                molImp = new MolImporter(new MolInputStream(inFile));
                // Daylight-type inputs are written back as SMILES, and mol input becomes sdf
                // output so that several records can share one file.
                String inFormat = molImp.getFormat();
                inFormat = MoleculePropertiesUtil.isDaylightFormat(inFormat) ? "smiles" : inFormat;
                String outFormat = inFormat.equals("mol") ? "sdf" : inFormat;

                // Separator - for Daylight formats
                String sep = MoleculePropertiesUtil.isDaylightFormat(inFormat) ? "\n" : "";
                int n, l;
                // Each full window sends exactly one molecule to the selected file and the other
                // windowSize-1 to the not-selected file, so both outputs keep the input order.
                for (int w = 0; w < nSamples - 1; w++) {
                    // Random offset inside the window, from 0 to windowSize-1.
                    n = r.nextInt(windowSize);
                    for (l = 0; l < n; l++) {
                        // Molecules skipped over
                        cm = molImp.read();
                        notSelectedFile.print(MolExporter.exportToFormat(cm, outFormat) + sep);
                    }

                    // The selected compound
                    verboseMsg("      Selecting molecule nr." + (w * windowSize + n + 1) + NL);
                    selectedFile.print(MolExporter.exportToFormat(molImp.read(), outFormat) + sep);

                    for (l = n + 1; l < windowSize; l++) {
                        // Molecules skipped over
                        notSelectedFile.print(MolExporter.exportToFormat(molImp.read(), outFormat) + sep);
                    }
                }

                // Last round
                int nRemaining = nMolecules - windowSize * (nSamples - 1);
                // The last window holds the molecules not consumed by the full windows, 1 in the
                // 7-molecule example and 3 in the 9-molecule one, so together the windows cover
                // each input record once; one of them is picked at a random offset.
                n = r.nextInt(nRemaining);
                for (l = 0; l < n; l++) {
                    notSelectedFile.print(MolExporter.exportToFormat(molImp.read(), outFormat) + sep);
                }

                // The selected compound
                verboseMsg("      Selecting molecule nr." + ((nSamples - 1) * windowSize + n + 1) + NL);
                selectedFile.print(MolExporter.exportToFormat(molImp.read(), outFormat) + sep);

                for (l = n + 1; l < nRemaining; l++) {
                    // Molecules skipped over
                    notSelectedFile.print(MolExporter.exportToFormat(molImp.read(), outFormat) + sep);
                }

                inFile.close();
                selectedFile.close();
                notSelectedFile.close();
                verboseDone();
            }
        } catch (Exception ex) {
            // An exception, including an argument error, is reported by printing its message and
            // stack trace, and main then returns normally.
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
    }


    /**
     * Parses the command line; returns false if only the usage info was printed.
     */
    private static boolean processCmdLine(String args[])
            throws ArgumentException {
        // With no arguments or with -h, the usage text is printed and false is returned, so main
        // does nothing further.
        if (args.length == 0) {
            System.out.println(UsageInfo);
            return false;
        }

        CmdLine cmdLine = new CmdLine(args);

        // Check for "-h" or "--help"
        if (cmdLine.exists('h', "help")) {
            System.out.println(UsageInfo);
            return false;
        }

        // The three file names are positional: input, selected output and not-selected output;
        // each missing one aborts with an ArgumentException.
        inFileName = cmdLine.getFileName(0);
        if (inFileName == null) {
            throw new ArgumentException("Missing input file name");
        }
        selectedFileName = cmdLine.getFileName(1);
        if (selectedFileName == null) {
            throw new ArgumentException("Missing 'selected' output file name");
        }
        notSelectedFileName = cmdLine.getFileName(2);
        if (notSelectedFileName == null) {
            throw new ArgumentException("Missing 'not selected' output file name");
        }

        // verbose is set before the header is printed because verboseMsg checks it.
        verbose = cmdLine.exists('v', "verbose");

        verboseMsg(PrgHeader + NL);

        // -n
        int nPos = cmdLine.find('n', "size", 1);
        // The token after the flag is read as the option's value.
        if (nPos != -1) {
            nSamples = cmdLine.getInt(nPos + 1);
        }

        // -p
        int pPos = cmdLine.find('p', "percentage", 1);
        if (pPos != -1) {
            percentage = cmdLine.getFloat(pPos + 1);
        }

        return true;
    }

    /**
     * Prints the given message if running in verbose mode
     */
    private static void verboseMsg(String msg) {
        // Flushing makes progress messages that lack a line end appear at once.
        if (verbose) {
            System.out.print(msg);
            System.out.flush();
        }
    }


    /**
     * Prints " done" if running in verbose mode
     */
    private static void verboseDone() {
        if (verbose) {
            System.out.println(" done");
        }
    }
}
