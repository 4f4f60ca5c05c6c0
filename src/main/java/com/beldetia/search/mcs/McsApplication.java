/*
 * Runs a command-line maximum common substructure search between every query molecule and every
 * target molecule, then prints each result and can show it in a window. run reads the options,
 * loads the molecules from inline strings or files, builds the search options, and loops over all
 * query/target pairs in query-major order. For each pair it stores the search result in a field,
 * which outputResults and displayResults(int, int) then read. initOutput and initDisplay must run
 * before the loop, and displayResults() after it, because they write the CSV header and build and
 * show the shared viewer pane.
 */
package com.beldetia.search.mcs;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MFont;
import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;
import beldetia.util.MolAligner;

import com.beldetia.version.VersionInfo;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;

public final class McsApplication {

    /**
     * Platform line separator, used to build every multi-line help text below.
     */
    private static final String NL = System.getProperty("line.separator");

    private static final String PRG_HEADER = NL
            + "MCS - Maximum Common Substructure Search " + VersionInfo.getVersion() + ", (C) 2004-2016 Acme Molecular." + NL;

    /**
     * Full help text printed when no arguments or the help option are given; it starts with the
     * program header and is followed by EXAMPLES.
     */
    public static final String USAGE_INFO = PRG_HEADER
            + "Finds the largest common substructure of two molecules." + NL + NL
            + "Usage: mcs [options] " + NL + NL
            + "Options: " + NL
            + "  -h, --help                print this help message" + NL
            + "  -v, --verbose             verbose mode" + NL
            + "  -q, --query <string>      query structure string or file name" + NL
            + "                              (multiple queries are allowed)" + NL
            + "  -t, --target <string>     target structure string or file name" + NL
            + "                              (multiple targets are allowed)" + NL
            + "  -o, --output < file>       output file path and name" + NL
            + "  -f, --format CSV          output format (only CSV is supported)" + NL
            + "  -w, --view                display the molecules with the MCS highlighted" + NL
            + "  -g, --grid                display common substructures in a grid view" + NL
            + "                              (for multiple queries and/or targets)" + NL
            + "  -a, --atommaps            mark matching atoms with map numbers" + NL
            + "                              (only in -w mode)" + NL
            + "  -m, --match ( a[tomtype] | b[ondtype] | c[harge] | i[sotopes] |" + NL
            + "                r[adical] | m[apnumber] )" + NL
            + "                            atom and bond matching mode" + NL
            + "                              A + or - sign after each property indicates if it" + NL
            + "                              should match or not. By default, only atom and" + NL
            + "                              bond types are considered." + NL
            + "  -c, --connected           search for a connected common substructure" + NL
            + "  -s, --minsize <bonds>     minimum required size of extra fragments" + NL
            + "                              (the default is 1)" + NL
            + "  -x, --mode ( f[ast] | n[ormal] )" + NL
            + "                            search mode (controls speed and accuracy)" + NL
            + "  -r, --keeprings           small rings should not be broken" + NL;

    public static final String EXAMPLES = NL
            + "Examples:" + NL
            + "  1) Search MCS of cyclohexane and the structure(s) given in file struc.smiles" + NL
            + "     and display results:" + NL
            + "       mcs -q \"C1CCCCC1\" -t struc.smiles -w" + NL + NL
            + "  2) Search a connected MCS of the structures given in files q.smiles and" + NL
            + "     struc.smiles by matching charges but without matching bond types:" + NL
            + "       mcs -q q.smiles -t struc.smiles -c -m b- c+ -w" + NL + NL
            + "  3) Search multiple queries against mutiple targets and display pairwise MCS" + NL
            + "     in a table (grid view):" + NL
            + "       mcs -q queries.smiles -t targets.smiles -g" + NL + NL;

    /**
     * Output modes: normal prints a labelled block per pair, while CSV prints one header line and
     * then one row per pair.
     */
    private static final int OUTPUT_NORMAL = 0;
    private static final int OUTPUT_CSV = 1;

    /**
     * Display modes: none opens no window, view shows each query/target pair side by side, and
     * grid shows a table of MCS results with query headers across the top and target headers down
     * the side.
     */
    private static final int DISPLAY_NONE = 0;
    private static final int DISPLAY_VIEW = 1;
    private static final int DISPLAY_GRID = 2;

    /**
     * Colors given to atom and bond set 1 (unmatched) and set 2 (matched) in the viewer.
     */
    private static final Color NONHIT_COLOR = Color.BLACK;
    private static final Color HIT_COLOR = new Color(1.00f, 0.55f, 0.00f);

    /**
     * Bond thickness and atom font applied to set 2 in each displayed molecule's document, so
     * matched parts stand out.
     */
    private static final double HIT_BOND_WIDTH = 0.128;

    private static final String HIT_ATOM_FONT = "SansSerif-BOLD-12";

    private boolean verbose = false;
    private int outputType = OUTPUT_NORMAL;
    private int displayType = DISPLAY_NONE;
    private boolean atomMaps = false;

    /**
     * Replaced by a file stream when the output option is given; run closes it after the last
     * pair.
     */
    private PrintStream out = System.out;

    private final Locale locale = Locale.ENGLISH;

    /**
     * Molecules in input order; queryStrings and targetStrings hold one exported text form per
     * molecule at the same index, used as labels in the output.
     */
    private List<Molecule> queries = null;
    private List<Molecule> targets = null;

    private List<String> queryStrings = null;
    private List<String> targetStrings = null;

    /**
     * Cached list sizes; pairCount is queryCount * targetCount and is zero when either input file
     * held no molecules.
     */
    private int queryCount;
    private int targetCount;
    private int pairCount;

    /**
     * Shared viewer pane, created by initDisplay only when a display mode is set; it stays null
     * otherwise.
     */
    private MViewPane resultView = null;

    private McsSearchOptions.Builder searchOptsBuilder;

    /**
     * Result of the search for the current pair, overwritten on each pass of the loop in run and
     * read by both per-pair methods.
     */
    private McsSearchResult searchResult;

    private McsApplication() {}

    /**
     * Turns one --match value into a builder setting: the first character picks the property, and
     * a trailing minus disables it while anything else enables it. For example, "b-" turns bond
     * type matching off, while "c+" and "c" both turn charge matching on. An empty string throws
     * from charAt before any check.
     */
    private void setMatchProperty(String matchStr) {
        boolean flag = !matchStr.endsWith("-");
        char ch = matchStr.charAt(0);
        // The first character alone decides the branch, so any value starting with the same letter
        // as a property name selects that property.
        if (ch == 'a' || matchStr.startsWith("atomtype")) {
            searchOptsBuilder.atomTypeMatching(flag);
        } else if (ch == 'b' || matchStr.startsWith("bondtype")) {
            searchOptsBuilder.bondTypeMatching(flag);
        } else if (ch == 'c' || matchStr.startsWith("charge")) {
            searchOptsBuilder.chargeMatching(flag);
        } else if (ch == 'i' || matchStr.startsWith("isotope")) {
            searchOptsBuilder.isotopeMatching(flag);
        } else if (ch == 'r' || matchStr.startsWith("radical")) {
            searchOptsBuilder.radicalMatching(flag);
        } else if (ch == 'm' || matchStr.startsWith("map")) {
            searchOptsBuilder.atomMapMatching(flag);
        } else {
            throw new IllegalArgumentException("Invalid flag '"
               + matchStr + "' in --match option");
        }
    }

    /**
     * Prepares the viewer before any result is added. Molecules with fewer than two dimensions get
     * 2D coordinates, the pane and its set colors are created, and the grid layout or paired
     * layout is set up.
     */
    private void initDisplay() {
        if (displayType != DISPLAY_NONE) {
            for (int i = 0; i < queryCount; i++) {
                // Cleaning changes the molecules in the lists, so later alignment and display work
                // on 2D coordinates.
                if (queries.get(i).getDim() < 2) {
                    Cleaner.clean(queries.get(i), 2, "");
                }
            }
            for (int i = 0; i < targetCount; i++) {
                if (targets.get(i).getDim() < 2) {
                    Cleaner.clean(targets.get(i), 2, "");
                }
            }
            resultView = new MViewPane();
            resultView.setAtomSetColor(1, NONHIT_COLOR);
            resultView.setAtomSetColor(2, HIT_COLOR);
            resultView.setBondSetColor(1, NONHIT_COLOR);
            resultView.setBondSetColor(2, HIT_COLOR);
        }
        /* paired view */
        if (displayType == DISPLAY_VIEW) {
            resultView.setParams("border:1");
            resultView.setParams("layout: :2:2 :M:0:0:1:2:c:b:10:20 :L:1:0:1:1:c:h:0:10 :L:1:1:1:1:c:h:0:10");
            resultView.setParams("param: :M:300:200 :L:12 :L:12");
            // Paired view uses two cells per pair (query, then target) in pairCount rows, with at
            // most three rows visible at once.
            resultView.setParams("rows:" + pairCount);
            resultView.setParams("cols:2");
            resultView.setParams("visibleRows:" + Math.min(3, pairCount));

            final String labelColor = "#e0e0e0";
            final String altColor = "#f0f0ff";

            StringBuilder bg = new StringBuilder();
            bg.append("molbg:#ffffff");

            // Odd query indices get the alternate background on both cells of each of their pairs,
            // so each query's group of rows stands out. For example, with 2 queries and 2 targets,
            // i=1 colors cells 4, 5, 6 and 7.
            for (int i = 1; i < queryCount; i += 2) {
                for (int j = 0; j < targetCount; j++) {
                    bg.append(String.format(locale, ",%d:%s", 2 * (i * targetCount + j), altColor));
                    bg.append(String.format(locale, ",%d:%s", 2 * (i * targetCount + j) + 1, altColor));
                }
            }
            resultView.setParams(bg.toString());
            resultView.setParams("background:#e0e0e0");
        }
        /* grid view */
        if (displayType == DISPLAY_GRID) {
            resultView.setParams("border:1");
            resultView.setParams("layout: :2:1 :M:0:0:1:1:c:b:10:10 :L:1:0:1:1:c:h:0:10");
            resultView.setParams("param: :M:300:200 :L:11");
            // Grid has one header row and one header column. Cell 0 is the corner, cells
            // 1..queryCount hold the queries, and each target row starts at (j+1)*(queryCount+1).
            resultView.setParams("rows:" + (targetCount + 1));
            resultView.setParams("cols:" + (queryCount + 1));
            resultView.setParams("visibleRows:" + Math.min(8, targetCount + 1));

            final String labelColor = "#e0e8ff";
            final String headerColor = "#c8d0ff";

            StringBuilder bg = new StringBuilder();
            bg.append("molbg:#ffffff,0:");
            bg.append(labelColor);
            for (int i = 0; i < queryCount; i++) {
                bg.append(String.format(locale, ",%d:%s", i + 1, headerColor));
            }
            for (int j = 0; j < targetCount; j++) {
                // Header cell of target row j. For example, with 2 queries target 0 sits in cell 3
                // and target 1 in cell 6.
                bg.append(String.format(locale, ",%d:%s", (j + 1) * (queryCount + 1), headerColor));
            }
            resultView.setParams(bg.toString());
            resultView.setParams("background:" + labelColor);
            // Query and target molecules go into the header cells here. The pair cells are filled
            // later by displayResults(int, int).
            for (int i = 0; i < queryCount; i++) {
                resultView.setM(i + 1, queries.get(i));
                resultView.setParams(String.format(locale, "cell%d_1:Query %d", i + 1, i + 1));
            }
            for (int j = 0; j < targetCount; j++) {
                int cid = (j + 1) * (queryCount + 1);
                resultView.setM(cid, targets.get(j));
                resultView.setParams(String.format(locale, "cell%d_1:Target %d", cid, j + 1));
            }
        }
    }

    /**
     * Writes the CSV column header once; the column order must match the row written by
     * outputResults.
     */
    private void initOutput() {
        if (outputType == OUTPUT_CSV) {
            out.println("Query ID,Query,Query atom count,Query bond count"
                    + ",Target ID,Target,Target atom count,Target bond count"
                    + ",MCS,Atom count,Bond count,Fragment count,Similarity");
        }
    }

    /**
     * Shows the filled viewer in a window after all pairs are processed. Closing the window exits
     * the program, and the window size depends on the mode and, in paired view, on whether there
     * is a single pair.
     */
    private void displayResults() {
        if (displayType != DISPLAY_NONE) {
            final JFrame frame = new JFrame("MCS - Search Results");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().add(resultView);
            frame.pack();
            if (displayType == DISPLAY_GRID) {
                frame.setSize(640, 560);
            }
            if (displayType == DISPLAY_VIEW) {
                if (pairCount == 1) {
                    frame.setSize(560, 300);
                } else {
                    frame.setSize(560, 560);
                }
            }
            frame.setVisible(true);
        }
    }

    /**
     * Writes the result of pair (qi, ti) from searchResult in the chosen format. Molecules and
     * labels come from the lists, not from the aromatized clones the search ran on.
     */
    private void outputResults(int qi, int ti) throws IOException {
        Molecule qmol = queries.get(qi);
        Molecule tmol = targets.get(ti);
        Molecule result = searchResult.getAsMolecule();
        float similarity = searchResult.getSimilarity();

        if (outputType == OUTPUT_NORMAL) {
            // Indexes appear only when there is more than one query or target; all printed indexes
            // are 1-based.
            if (queryCount == 1) {
                out.println("Query:              " + queryStrings.get(qi));
            } else {
                out.println(String.format("Query  %3d:         ", qi + 1) + queryStrings.get(qi));
            }
            if (targetCount == 1) {
                out.println("Target:             " + targetStrings.get(ti));
            } else {
                out.println(String.format("Target %3d:         ", ti + 1) + targetStrings.get(ti));
            }
            out.println();
            // A result with no bonds is reported as no common substructure, even if it holds
            // atoms.
            if (result.getBondCount() == 0) {
                out.println("No common substructure found");
                out.println();
            } else {
                out.println("MCS:                " + MolExporter.exportToFormat(result, "smiles"));
                out.println("Atom count:         " + searchResult.getAtomCount());
                out.println("Bond count:         " + searchResult.getBondCount());
                out.println("Fragment count:     " + searchResult.getFragmentCount());
                out.println(String.format(locale, "Similarity score:   %.4f", similarity));
                out.println();
                if (verbose) {
                    out.println("Atom mapping (query -> target):");
                    int[] map = searchResult.getAtomMapping();
                    // Negative entries are query atoms with no match and are skipped. For example,
                    // map {-1, 4} prints only "2 -> 5".
                    for (int i = 0; i < map.length; i++) {
                        if (map[i] >= 0) {
                            out.println((i + 1) + " -> " + (map[i] + 1));
                        }
                    }
                    out.println();
                    out.println("Bond mapping (query -> target):");
                    int[] bmap = searchResult.getBondMapping();
                    // Each matched bond is shown as its two atom numbers in the query and in the
                    // target, found through the bond's end atoms, since the bond mapping holds
                    // bond indexes.
                    for (int j = 0; j < bmap.length; j++) {
                        if (bmap[j] != -1) {
                            out.println((qmol.indexOf(qmol.getBond(j).getAtom1()) + 1)
                                    + "-" + (qmol.indexOf(qmol.getBond(j).getAtom2()) + 1) + " -> "
                                    + (tmol.indexOf(tmol.getBond(bmap[j]).getAtom1()) + 1)
                                    + "-" + (tmol.indexOf(tmol.getBond(bmap[j]).getAtom2()) + 1));
                        }
                    }
                    out.println();
                }
            }
            // The separator line goes between pair blocks, but not after the final pair.
            boolean last = (qi == queryCount - 1) && (ti == targetCount - 1);
            if (!last) {
                out.print("------------------------------------------------------------------------");
                out.println();
                out.println();
            }
        }
        if (outputType == OUTPUT_CSV) {
            // Fields are joined with plain commas and are not quoted, in the same order as the
            // header from initOutput.
            out.print((qi + 1) + "," + queryStrings.get(qi) + "," + qmol.getAtomCount()
                    + "," + qmol.getBondCount() + "," + (ti + 1) + "," + targetStrings.get(ti)
                    + "," + tmol.getAtomCount() + "," + tmol.getBondCount()
                    + "," + MolExporter.exportToFormat(result, "smiles")
                    + "," + searchResult.getAtomCount() + "," + searchResult.getBondCount()
                    + "," + searchResult.getFragmentCount() + ",");
            out.println(String.format(locale, "%.4f", similarity));
        }

    }

    /**
     * Puts the result of pair (qi, ti) into the viewer cells prepared by initDisplay and does
     * nothing when display is off.
     */
    private void displayResults(int qi, int ti) {
        Molecule qmol = queries.get(qi);
        Molecule tmol = targets.get(ti);
        Molecule result = searchResult.getAsMolecule();
        float similarity = searchResult.getSimilarity();

        if (displayType == DISPLAY_VIEW) {
            // The aligner gets the query as the pattern, the target, and the query-to-target atom
            // mapping, so the matched part can be drawn in a similar position in both.
            int[] map = searchResult.getAtomMapping();

            MolAligner aligner = new MolAligner();
            aligner.setPatternMolecule(qmol);
            aligner.setTargetMolecule(tmol);
            aligner.align(map);

            // Every atom is reset to set 1 first, so that set 2 marks only the atoms mapped in
            // this pair. These marks are set on the molecules held in the lists.
            for (int i = 0; i < qmol.getAtomCount(); i++) {
                qmol.getAtom(i).setSetSeq(1);
            }
            for (int i = 0; i < tmol.getAtomCount(); i++) {
                tmol.getAtom(i).setSetSeq(1);
            }
            for (int i = 0; i < map.length; i++) {
                if (map[i] >= 0) {
                    qmol.getAtom(i).setSetSeq(2);
                    tmol.getAtom(map[i]).setSetSeq(2);
                }
            }
            // Matched pairs share a map number counted up from 1 in query atom order, after all
            // old map numbers are cleared. For example, map {-1, 4, 2} gives query atom 1 and
            // target atom 4 number 1, and query atom 2 and target atom 2 number 2.
            if (atomMaps) {
                for (int i = 0; i < qmol.getAtomCount(); i++) {
                    qmol.getAtom(i).setAtomMap(0);
                }
                for (int i = 0; i < tmol.getAtomCount(); i++) {
                    tmol.getAtom(i).setAtomMap(0);
                }
                int am = 1;
                for (int i = 0; i < map.length; i++) {
                    if (map[i] >= 0) {
                        qmol.getAtom(i).setAtomMap(am);
                        tmol.getAtom(map[i]).setAtomMap(am);
                        am++;
                    }
                }
            }
            for (int i = 0; i < qmol.getBondCount(); i++) {
                qmol.getBond(i).setSetSeq(1);
            }
            for (int i = 0; i < tmol.getBondCount(); i++) {
                tmol.getBond(i).setSetSeq(1);
            }
            int[] bmap = searchResult.getBondMapping();
            // The bond mapping is indexed by query bond, and any value above -1 is the matched
            // target bond index.
            for (int i = 0; i < qmol.getBondCount(); i++) {
                if (bmap[i] > -1) {
                    qmol.getBond(i).setSetSeq(2);
                    tmol.getBond(bmap[i]).setSetSeq(2);
                }
            }

            // Molecules without a document get a new one, so the set font and thickness have a
            // place to be stored.
            MDocument qdoc = qmol.getDocument();
            if (qdoc == null) {
                qdoc = new MDocument(qmol);
            }
            qdoc.setAtomSetFont(2, new MFont(HIT_ATOM_FONT));
            qdoc.setBondSetThickness(2, HIT_BOND_WIDTH);

            MDocument tdoc = tmol.getDocument();
            if (tdoc == null) {
                tdoc = new MDocument(tmol);
            }
            tdoc.setAtomSetFont(2, new MFont(HIT_ATOM_FONT));
            tdoc.setBondSetThickness(2, HIT_BOND_WIDTH);

            // Same cell numbering as the background loop in initDisplay. For example, with 3
            // targets, pair (1, 2) uses cell 10 for the query and 11 for the target.
            int qpos = 2 * (qi * targetCount + ti);
            int tpos = qpos + 1;

            resultView.setM(qpos, qmol);
            resultView.setM(tpos, tmol);

            if (queryCount == 1) {
                resultView.setParams("cell" + qpos + "_1:Query");
            } else {
                resultView.setParams("cell" + qpos + "_1:Query " + (qi + 1));
            }
            if (targetCount == 1) {
                resultView.setParams("cell" + tpos + "_1:Target");
            } else {
                resultView.setParams("cell" + tpos + "_1:Target " + (ti + 1));
            }

            // The second label of the target cell shows the similarity score rounded to two
            // decimals.
            resultView.setParams(String.format(locale,
                "cell%d_2:Similarity: %.2f", tpos, similarity));
        }
        if (displayType == DISPLAY_GRID) {
            // In grid mode the MCS molecule itself is drawn, so it gets 2D coordinates first.
            Cleaner.clean(result, 2, "");

            int[] map = new int[qmol.getAtomCount()];

            // Builds a map from query atom to result atom for the aligner. Each reverse mapping
            // entry that is not -1 names a query atom, and the running counter gives the result
            // atom index. For example, rmap {-1, 0, 3} gives map[0]=0 and map[3]=1, and all other
            // entries stay -1.
            int[] rmap = searchResult.getAtomReverseMapping();
            Arrays.fill(map, -1);
            int cnt = 0;
            for (int i = 0; i < rmap.length; i++) {
                if (rmap[i] != -1) {
                    map[rmap[i]] = cnt++;
                }
            }

            MolAligner aligner = new MolAligner();
            aligner.setPatternMolecule(qmol);
            aligner.setTargetMolecule(result);
            aligner.align(map);

            // Pair cell lies in target row ti+1 and query column qi+1. For example, with 2
            // queries, pair (1, 0) goes in cell 5.
            int pos = (ti + 1) * (queryCount + 1) + (qi + 1);
            resultView.setM(pos, result);
            resultView.setParams(String.format(locale, "cell%d_1:Q%d-T%d   %.2f", pos, qi + 1, ti + 1, similarity));
        }
    }

    /**
     * Adds a text form of mol to list, trying SMILES, then SMARTS, then MRV. Only a failure of the
     * last format propagates to the caller.
     */
    private void addMoleculeAsString(List<String> list, Molecule mol) throws IOException {
        try {
            list.add(MolExporter.exportToFormat(mol, "smiles"));
        } catch (IOException e1) {
            try {
                list.add(MolExporter.exportToFormat(mol, "smarts"));
            } catch (IOException e2) {
                list.add(MolExporter.exportToFormat(mol, "mrv"));
            }
        }
    }

    /**
     * Every exception is caught at the end and its stack trace printed, so bad input ends the run
     * without output rather than with a thrown error.
     */
    private void run(String[] args) {
        try {
            CmdLine cmdLine = new CmdLine(args);

            // Help is printed and nothing else happens when there are no arguments or the help
            // option appears anywhere.
            if (cmdLine.isEmpty() || cmdLine.exists('h', "help")) {
                out.println(USAGE_INFO + EXAMPLES);
                return;
            }

            String queryStr = cmdLine.getParamString('q', "query");
            if (queryStr == null) {
                throw new ArgumentException("Missing query structure.");
            }

            MolImporter queryImporter = null;
            queries = new ArrayList<Molecule>();
            queryStrings = new ArrayList<String>();
            // The query text is first parsed as a molecule. Only on a format error is it opened as
            // a file, and then every record is read until read returns null.
            try {
                Molecule mol = MolImporter.importMol(queryStr);
                queries.add(mol);
                addMoleculeAsString(queryStrings, mol);
            } catch (MolFormatException e) {
                try {
                    MolInputStream mis = new MolInputStream(new FileInputStream(queryStr));
                    queryImporter = new MolImporter(mis);
                } catch (FileNotFoundException fe) {
                    // The parse error, not the file error, is kept as the cause.
                    throw new IllegalArgumentException(queryStr
                            + " could not be parsed"
                            + " as a molecule or opened as a file", e);
                }
                Molecule mol;
                while ((mol = queryImporter.read()) != null) {
                    queries.add(mol);
                    addMoleculeAsString(queryStrings, mol);
                }
            }
            queryCount = queries.size();

            // Targets are loaded the same way as queries.
            String targetStr = cmdLine.getParamString('t', "target");
            if (targetStr == null) {
                throw new ArgumentException("Missing target structure.");
            }

            MolImporter targetImporter = null;
            targets = new ArrayList<Molecule>();
            targetStrings = new ArrayList<String>();
            try {
                Molecule mol = MolImporter.importMol(targetStr);
                targets.add(mol);
                addMoleculeAsString(targetStrings, mol);
            } catch (MolFormatException e) {
                try {
                    MolInputStream mis = new MolInputStream(new FileInputStream(targetStr));
                    targetImporter = new MolImporter(mis);
                } catch (FileNotFoundException fe) {
                    throw new IllegalArgumentException(targetStr
                            + " could not be parsed"
                            + " as a molecule or opened as a file", e);
                }
                Molecule mol;
                while ((mol = targetImporter.read()) != null) {
                    targets.add(mol);
                    addMoleculeAsString(targetStrings, mol);
                }
            }
            targetCount = targets.size();

            // Search options are built from the match, minsize, connected and keeprings options
            // before the search object is created from them; the search mode is set on the
            // instance afterwards.
            searchOptsBuilder = new McsSearchOptions.Builder();

            int matchPos = cmdLine.find('m', "match", 1, -1);
            if (matchPos != -1) {
                // Each value after the match option is applied in order, so a later value for the
                // same property overrides an earlier one.
                for (int i = 0; i < cmdLine.getParamCount(matchPos); i++) {
                    setMatchProperty(cmdLine.getString(matchPos + i + 1));
                }
            }

            int sizePos = cmdLine.find('s', "minsize", 1);
            if (sizePos != -1) {
                searchOptsBuilder.minFragmentSize(cmdLine.getInt(sizePos + 1));
            }

            if (cmdLine.find('c', "connected") != -1) {
                searchOptsBuilder.connectedMode(true);
            }

            if (cmdLine.find('r', "keeprings") != -1) {
                searchOptsBuilder.ringHandlingMode(RingHandlingMode.KEEP_RINGS);
            }

            MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(searchOptsBuilder.build());

            int modePos = cmdLine.find('x', "mode", 1);
            if (modePos != -1) {
                String modeStr = cmdLine.getString(modePos + 1);
                // "n" is accepted as the short form of normal.
                if (modeStr.equalsIgnoreCase("normal")
                        || modeStr.equalsIgnoreCase("n")) {
                    mcs.setSearchMode(SearchMode.NORMAL);
                } else if (modeStr.equalsIgnoreCase("fast")
                        || modeStr.equalsIgnoreCase("f")) {
                    mcs.setSearchMode(SearchMode.FAST);
                } else {
                    throw new IllegalArgumentException("Invalid flag '"
                            + modeStr + "' in --mode option");
                }
            }

            // The output file is opened before any printing, so the header and all results go to
            // it.
            int outPos = cmdLine.find('o', "output", 1);
            if (outPos != -1) {
                String outFileName = cmdLine.getString(outPos + 1);
                try {
                    out = new PrintStream(new FileOutputStream(outFileName));
                } catch (FileNotFoundException fe) {
                    throw new IllegalArgumentException("Cannot open output file "
                            + outFileName, fe);
                }
            }

            int formatPos = cmdLine.find('f', "format", 1);
            if (formatPos != -1) {
                String formatStr = cmdLine.getString(formatPos + 1);
                if (formatStr.equalsIgnoreCase("csv")) {
                    outputType = OUTPUT_CSV;
                } else {
                    throw new IllegalArgumentException("Invalid flag '"
                            + formatStr + "' in --format option");
                }
            }

            // Grid takes precedence when both display options are given, and "viewResult" is also
            // accepted as the long form of view.
            displayType = DISPLAY_NONE;
            if (cmdLine.find('g', "grid") != -1) {
                displayType = DISPLAY_GRID;
            } else if (cmdLine.find('w', "view") != -1
                    || cmdLine.find('w', "viewResult") != -1) {
                displayType = DISPLAY_VIEW;
            }

            atomMaps = cmdLine.find('a', "atommaps") != -1;
            verbose = cmdLine.find('v', "verbose") != -1;

            if (verbose) {
                out.println(PRG_HEADER);
            }

            // When bond types must match, each molecule is searched as an aromatized clone, so the
            // list molecules used for output and display keep their input form.
            boolean aromatizationRequired = mcs.getSearchOptions().isBondTypeMatching();

            pairCount = queryCount * targetCount;

            // Nothing is printed, shown or closed when either input yields no molecules.
            if (pairCount > 0) {
                initOutput();
                initDisplay();
                for (int qi = 0; qi != queryCount; qi++) {
                    Molecule currQuery = queries.get(qi);
                    if (aromatizationRequired) {
                        currQuery = currQuery.clone();
                        currQuery.aromatize();
                    }
                    // The query is set once per outer pass and the target once per inner pass;
                    // each nextResult call gives the result for the current pair.
                    mcs.setQuery(currQuery);
                    for (int ti = 0; ti != targetCount; ti++) {
                        Molecule currTarget = targets.get(ti);
                        if (aromatizationRequired) {
                            currTarget = currTarget.clone();
                            currTarget.aromatize();
                        }
                        mcs.setTarget(currTarget);
                        searchResult = mcs.nextResult();
                        outputResults(qi, ti);
                        displayResults(qi, ti);
                    }
                }
                displayResults();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Entry point that passes the raw arguments to a fresh instance.
     */
    public static void main(String[] args) {
        McsApplication cmdApp = new McsApplication();
        cmdApp.run(args);
    }
}
