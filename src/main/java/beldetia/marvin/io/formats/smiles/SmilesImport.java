package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.AtomProperty;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.util.atomutil.AromaticUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Imports SMILES and SMARTS. A record is one line: the SMILES string, optionally followed by an
 * extension block between '|' characters (read by {@link #readExtendedFeatures}, which the
 * CXSMILES import overrides) and by the molecule name.
 * <p>Atoms are stored in the order of the string. Tetrahedral stereo ('@', '@@') is stored as
 * the parity of the atom (by atom indices, the low 3 bits of the atom flags), double bond stereo
 * ('/', '\') as cis/trans bond flags, since the molecule has no coordinates. A reaction
 * ("reactants&gt;agents&gt;products") is read into an {@link RxnMolecule}, set as the root of the
 * {@link RgMolecule} that {@link #createMol()} gives.
 */
public class SmilesImport extends MolImportModule implements CallbackIface {

    /**
     * Cis/trans bits of the bond flags, given to setStereo2Flags.
     */
    private static final int CIS = 0x40;
    private static final int TRANS = 0x80;
    /**
     * Covers CIS, TRANS and the 0x100 bit; it is cleared as a whole in small rings.
     */
    private static final int STEREO2_MASK = 0x1c0;
    /**
     * Space-separated; it is matched with spaces added on both sides, so only whole symbols match.
     */
    private static final String ORGANIC = "B C N O P S F Cl Br I";

    /** Whether the input is SMARTS (query) rather than SMILES. */
    boolean querySmarts = false;
    /** If false, cis/trans flags of double bonds in small rings are removed. */
    boolean fixSmallRingCISAromBond = false;
    /** The valence check state of the molecule before the import, restored at the end. */
    boolean vcstate = true;

    private MolInputStream input;

    // ---- parser state of one string ----
    private String text;
    private int pos;
    private List<MolAtom> atoms;
    /** The neighbours of each atom in the order written ("H" for the bracket hydrogen). */
    private Map<MolAtom, List<Object>> slots;
    private Set<MolAtom> aromatic;
    /**
     * Atoms bonded to a preceding atom in the string. Their first neighbour slot is that atom,
     * which decides where an implicit ligand goes.
     */
    private Set<MolAtom> withPrev;
    /**
     * The hydrogen count written in each bracket atom, 0 included. It is kept across the sides of
     * a reaction so the final fixHydrogens sees every atom.
     */
    private Map<MolAtom, Integer> hcounts;
    /**
     * 1 for '@', 2 for '@@'.
     */
    private Map<MolAtom, Integer> chirality;
    /**
     * +1 for '/', -1 for '\', relative to the bond's first atom.
     */
    private Map<MolBond, int[]> bondDirs;
    /**
     * Set when any atom got a parity; it marks the molecule as absolute stereo.
     */
    private boolean anyParity;

    public SmilesImport() {
        initLocalFields();
    }

    /** Resets the state of the parser before reading a string. */
    protected void initLocalFields() {
        // Called for every line and every callback, since all these maps are keyed by atom objects
        // of a single parse.
        atoms = new ArrayList<MolAtom>();
        slots = new HashMap<MolAtom, List<Object>>();
        aromatic = new HashSet<MolAtom>();
        withPrev = new HashSet<MolAtom>();
        hcounts = new HashMap<MolAtom, Integer>();
        chirality = new HashMap<MolAtom, Integer>();
        bondDirs = new HashMap<MolBond, int[]>();
        anyParity = false;
    }

    /** Copies the options of another importer. */
    void copyOptions(SmilesImport other) {
        querySmarts = other.querySmarts;
        fixSmallRingCISAromBond = other.fixSmallRingCISAromBond;
    }

    /** If true, cis/trans flags of double bonds in small rings are kept. */
    public void setFixSmallRingCISAromBond(boolean b) {
        fixSmallRingCISAromBond = b;
    }

    @Override
    public void setOptions(String opts) {
        if (opts == null) {
            return;
        }
        List<String> fields = new ArrayList<String>();
        int i = 0;
        while (i < opts.length()) {
            int j = setOptions(opts, i, fields);
            // An option that is not recognised is skipped one character at a time, so the loop
            // always ends.
            i = j > i ? j : i + 1;
        }
    }

    /**
     * Parses the option at index i: "smarts" (read SMARTS), "f&lt;field&gt;" (a field name, added
     * to fields), ',' separators.
     * @return the index after the option
     */
    int setOptions(String opts, int i, List<String> fields) {
        // Leading separators are skipped.
        while (i < opts.length() && opts.charAt(i) == ',') {
            ++i;
        }
        if (opts.startsWith("smarts", i)) {
            querySmarts = true;
            // 6 is the length of "smarts".
            return i + 6;
        }
        if (i < opts.length() && opts.charAt(i) == 'f') {
            int j = opts.indexOf(',', i);
            j = j < 0 ? opts.length() : j;
            // The field name runs to the next ',' or to the end.
            fields.add(opts.substring(i + 1, j));
            return j;
        }
        return i;
    }

    @Override
    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        super.initMolImport(mis);
        input = mis;
        String f = mis.getFormat();
        // This only ever sets the flag; a SMARTS setting from the options is kept.
        if (f != null && f.startsWith("smarts") || f != null && f.startsWith("cxsmarts")) {
            querySmarts = true;
        }
    }

    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String line;
        // Blank lines are skipped. A null line is the end of the input and gives false.
        do {
            line = input.readLine();
            if (line == null) {
                return false;
            }
            line = line.trim();
        } while (line.length() == 0);
        return readMol(line, mol);
    }

    /** The record may hold a reaction or R-groups, which replace the main molecule. */
    @Override
    public boolean isDocumentImporter() {
        return true;
    }

    /**
     * Reads the next line into the document: the structure is read into an {@link RgMolecule};
     * without R-group definitions its root (a molecule or a reaction) becomes the main molecule,
     * with the data fields of the replaced one.
     */
    @Override
    public MDocument readDocument(MDocument doc) throws IOException {
        RgMolecule rg = new RgMolecule();
        if (!readMol(rg)) {
            return null;
        }
        Molecule result = rg;
        // Without R-group definitions the root alone becomes the main molecule, taking the
        // dimension and name of the RgMolecule read into.
        if (rg.getRgroupCount() == 0) {
            result = rg.getRoot().cloneMolecule();
            result.setDim(rg.getDim());
            result.setName(rg.getName());
        }
        result.setInputFormat(rg.getInputFormat());
        MoleculeGraph g = doc.getMainMoleculeGraph();
        // The data fields of the replaced main molecule are copied over, and values of equal keys
        // overwrite those of the new one.
        if (g instanceof Molecule && g != result) {
            MPropertyContainer from = ((Molecule) g).properties();
            for (String key : from.getKeys()) {
                result.properties().set(key, from.get(key));
            }
        }
        doc.setMainMoleculeGraph(result);
        return doc;
    }

    /**
     * Reads a SMILES (or SMARTS) line into an R-group molecule: the structure goes to its root.
     */
    public boolean readMol(String smiles, RgMolecule mol) throws IOException {
        // The cast selects the Molecule overload; without it this method would call itself.
        return readMol(smiles, (Molecule) mol);
    }

    /**
     * Reads a SMILES (or SMARTS) line: the string, its extension block and the molecule name.
     * @param smiles the line
     * @param mol the molecule to read into (an {@link RgMolecule} receives a reaction as root)
     */
    public boolean readMol(String smiles, Molecule mol) throws IOException {
        // Every line starts from a fresh parser state.
        initLocalFields();
        String line = smiles.trim();
        int end = 0;
        // The SMILES string ends at the first whitespace; the extension block and name follow.
        while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
            ++end;
        }
        String s = line.substring(0, end);
        // Saved before parsing so it can be restored at the end.
        vcstate = mol.isValenceCheckEnabled();
        boolean reaction = isReaction(s);
        if (reaction) {
            // A reaction is read into mol itself if it is an RxnMolecule, otherwise into a new
            // one.
            RxnMolecule rxn = mol instanceof RxnMolecule ? (RxnMolecule) mol : new RxnMolecule();
            String[] parts = splitReaction(s);
            int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
            for (int k = 0; k < 3; ++k) {
                // An empty side is skipped. For example, ">>CC" has only products.
                if (parts[k].length() == 0) {
                    continue;
                }
                Molecule side = new Molecule();
                parse(parts[k], side);
                // Run for each side while its atoms still belong to side, and before the split
                // into fragments, because parities use atom indices.
                finishStereo();
                // Each disconnected fragment of a side becomes a separate component.
                for (Molecule frag : side.getFragCount() > 1 ? side.convertToFrags() : new Molecule[] {side}) {
                    rxn.addComponent(frag, types[k]);
                }
            }
            if (mol instanceof RgMolecule) {
                ((RgMolecule) mol).setRoot(rxn);
            } else if (mol != rxn) {
                // Only an RgMolecule or an RxnMolecule can hold a reaction.
                throw new MolFormatException("A reaction cannot be read into a " + mol.getClass().getSimpleName());
            }
        } else {
            Molecule target = mol;
            if (mol instanceof RgMolecule) {
                RgMolecule rg = (RgMolecule) mol;
                // A reaction root from an earlier line is replaced, so that a plain SMILES is
                // never read into a reaction.
                if (rg.getRoot() instanceof RxnMolecule) {
                    rg.setRoot(new Molecule());
                }
                target = rg.getRoot();
            }
            parse(s, target);
            finishStereo();
        }
        // SMILES carries no coordinates.
        mol.setDim(0);
        int i = end;
        while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
            ++i;
        }
        boolean extension = i < line.length() && line.charAt(i) == '|';
        if (extension) {
            // The reader returns the index of the closing '|'; +1 steps past it. Without a closing
            // '|' the index passes the end, so no name is read.
            i = readExtendedFeatures(i + 1, line, mol) + 1;
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
                ++i;
            }
        }
        // Everything after the string and the block is the molecule name.
        if (i < line.length()) {
            mol.setName(line.substring(i).trim());
        }
        // Run again after the extension block, which can change the charges and radicals that the
        // hydrogen counts depend on.
        fixHydrogens();
        setChiralFlag(mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol);
        mol.setInputFormat(querySmarts ? "smarts" : "smiles");
        // With an extension block, the valence check state is left as the block reading set it.
        if (!extension) {
            mol.setValenceCheckEnabled(vcstate);
        }
        return true;
    }

    /**
     * Reads the extension block after the SMILES string. SMILES import skips it.
     * @param beginIndex the index after the opening '|'
     * @param line the whole line
     * @param m the molecule read
     * @return the index of the closing '|' (or the end of the line)
     */
    int readExtendedFeatures(int beginIndex, String line, Molecule m) throws IOException {
        int j = line.indexOf('|', beginIndex);
        // Plain SMILES skips the block up to the next '|', or to the end of the line.
        return j < 0 ? line.length() : j;
    }

    /**
     * Marks the molecule as absolute stereo if it has a stereo center.
     * @return true if the flag was set
     */
    boolean setChiralFlag(MoleculeGraph m) {
        if (anyParity) {
            m.setAbsStereo(true);
            return true;
        }
        return false;
    }

    /**
     * Removes the cis/trans flags of the double bonds in rings of at most 7 atoms, where the ring
     * decides the geometry (and of aromatic bonds too if aromatic is true).
     */
    void fixCisInSmallRings(Molecule m, boolean aromatic) {
        int[][] sssr = m.getSSSR();
        for (int[] ring : sssr) {
            // Larger rings keep their cis/trans flags.
            if (ring.length > 7) {
                continue;
            }
            for (int k = 0; k < ring.length; ++k) {
                // Pairs consecutive ring atoms, wrapping from the last back to the first.
                MolBond b = m.getAtom(ring[k]).getBondTo(m.getAtom(ring[(k + 1) % ring.length]));
                if (b != null && (b.getType() == MolBond.DOUBLE || aromatic && b.getType() == MolBond.AROMATIC)) {
                    // Clears the masked bits.
                    b.setFlags(0, STEREO2_MASK);
                }
            }
        }
    }

    /**
     * Parses a SMARTS atom ("[...]") for the SMARTS querifier: "readSmartsAtom" returns the atom
     * of a simple bracket atom, or null if it has query primitives.
     */
    @Override
    public Object callback(String name, Object arg) {
        if ("readSmartsAtom".equals(name) && arg instanceof String) {
            String s = (String) arg;
            try {
                // This overwrites the parser state, so it must not run while a string is being
                // parsed.
                text = s;
                pos = 0;
                initLocalFields();
                Molecule m = new Molecule();
                MolAtom a = readAtom(m, true);
                // The whole text must be consumed as one bracket atom; trailing text gives null.
                return pos == s.length() ? a : null;
            } catch (MolFormatException ex) {
                return null;
            }
        }
        return null;
    }

    // ================= parser =================

    private static boolean isReaction(String s) {
        // A '>' inside brackets is not a reaction arrow.
        int depth = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '[') {
                ++depth;
            } else if (c == ']') {
                --depth;
            } else if (c == '>' && depth == 0) {
                return true;
            }
        }
        return false;
    }

    private static String[] splitReaction(String s) throws MolFormatException {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '[') {
                ++depth;
            } else if (c == ']') {
                --depth;
            } else if (c == '>' && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        // A reaction needs exactly two top-level '>', giving three parts, any of which may be
        // empty.
        if (parts.size() != 3) {
            throw new MolFormatException("Invalid reaction SMILES: " + s);
        }
        return parts.toArray(new String[0]);
    }

    /** Parses a SMILES (or SMARTS) string (no reaction) into m. */
    private void parse(String s, Molecule m) throws MolFormatException {
        text = s;
        pos = 0;
        MolAtom prev = null;
        // -1 means no bond symbol has been written since the last atom.
        int bondType = -1;
        char bondDir = 0;
        String bondQuery = null;
        List<MolAtom> stack = new ArrayList<MolAtom>();
        // Open ring labels: {atom, bond type, direction, query, neighbour slot index}.
        Map<Integer, Object[]> rings = new HashMap<Integer, Object[]>();
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '(') {
                // A branch needs an atom before it.
                if (prev == null) {
                    throw error("branch without atom");
                }
                stack.add(prev);
                ++pos;
            } else if (c == ')') {
                if (stack.isEmpty()) {
                    throw error("unbalanced ')'");
                }
                prev = stack.remove(stack.size() - 1);
                ++pos;
            } else if (c == '.') {
                // '.' ends the chain, so the next atom is not bonded.
                prev = null;
                ++pos;
            } else if ("-=#$:~/\\".indexOf(c) >= 0 || querySmarts && "!@&;,".indexOf(c) >= 0) {
                // In SMARTS, logical operators and '@' can also begin a bond expression.
                int start = pos;
                bondType = bondType(c);
                if (c == '/' || c == '\\') {
                    bondDir = c;
                }
                ++pos;
                // SMARTS reads a whole run of bond characters, such as "-,=", as one expression.
                while (querySmarts && pos < text.length() && "-=#$:~/\\!@&;,".indexOf(text.charAt(pos)) >= 0) {
                    ++pos;
                }
                // A compound expression, or one starting with an operator, is kept as query text.
                // Its type comes from the first character, or is ANY if that gives none; "!-"
                // gives ANY and "-,=" gives SINGLE.
                if (pos - start > 1 || querySmarts && "!@&;,".indexOf(c) >= 0) {
                    bondQuery = text.substring(start, pos);
                    bondType = bondType < 0 ? MolBond.ANY : bondType;
                }
            } else if (Character.isDigit(c) || c == '%') {
                if (prev == null) {
                    throw error("ring closure without atom");
                }
                int n;
                if (c == '%') {
                    if (pos + 2 >= text.length()) {
                        throw error("bad ring closure");
                    }
                    // "%" takes exactly two digits; for example, "C%12CC%12" uses label 12.
                    n = Integer.parseInt(text.substring(pos + 1, pos + 3));
                    pos += 3;
                } else {
                    // A bare digit is one label, so "12" means labels 1 and 2.
                    n = c - '0';
                    ++pos;
                }
                Object[] open = rings.remove(n);
                if (open == null) {
                    List<Object> sl = slots.get(prev);
                    // A null placeholder reserves the neighbour slot where the digit is written,
                    // because ring closure order counts for the parity.
                    Object[] r = {prev, bondType, bondDir, bondQuery, sl.size()};
                    sl.add(null);
                    rings.put(n, r);
                } else {
                    MolAtom a = (MolAtom) open[0];
                    // A bond symbol may be written at either end of the closure; the closing end
                    // takes precedence.
                    int t = bondType >= 0 ? bondType : (Integer) open[1];
                    char dir = bondDir != 0 ? bondDir : (Character) open[2];
                    String q = bondQuery != null ? bondQuery : (String) open[3];
                    // The bond's first atom is the atom where the direction character was written,
                    // because '/' and '\' are read relative to the first atom.
                    boolean dirAtOpen = bondDir == 0 && (Character) open[2] != 0;
                    MolBond b = bond(m, dirAtOpen ? a : prev, dirAtOpen ? prev : a, t, dir, q);
                    // Fills the reserved slot of the opening atom; the closing atom appends the
                    // opening one.
                    slots.get(a).set((Integer) open[4], prev);
                    slots.get(prev).add(a);
                    if (b == null) {
                        throw error("invalid ring bond");
                    }
                }
                bondType = -1;
                bondDir = 0;
                bondQuery = null;
            } else {
                MolAtom a = readAtom(m, false);
                if (prev != null) {
                    bond(m, prev, a, bondType, bondDir, bondQuery);
                    slots.get(prev).add(a);
                    // The preceding atom comes first, ahead of a bracket hydrogen already listed.
                    slots.get(a).add(0, prev);
                    withPrev.add(a);
                }
                bondType = -1;
                bondDir = 0;
                bondQuery = null;
                prev = a;
            }
        }
        if (!rings.isEmpty()) {
            throw error("unclosed ring");
        }
        if (!stack.isEmpty()) {
            throw error("unbalanced '('");
        }
    }

    private static int bondType(char c) {
        switch (c) {
            case '-':
            case '/':
            case '\\':
                return MolBond.SINGLE;
            case '=':
                return MolBond.DOUBLE;
            case '#':
                return MolBond.TRIPLE;
            case '$':
                return MolBond.TRIPLE;
            case ':':
                return MolBond.AROMATIC;
            case '~':
                return MolBond.ANY;
            default:
                return -1;
        }
    }

    private MolBond bond(Molecule m, MolAtom a1, MolAtom a2, int type, char dir, String query)
            throws MolFormatException {
        // Bonds of an atom to itself, or a second bond between the same pair (as in "C11"), are
        // rejected.
        if (a1 == a2 || a1.getBondTo(a2) != null) {
            throw error("duplicate bond");
        }
        int t = type;
        if (t < 0) {
            boolean arom = aromatic.contains(a1) && aromatic.contains(a2);
            // An unwritten bond between two aromatic atoms is aromatic. Otherwise it is single, or
            // single-or-aromatic in SMARTS.
            t = arom ? MolBond.AROMATIC : querySmarts ? MolBond.SINGLE_OR_AROMATIC : MolBond.SINGLE;
        }
        MolBond b = new MolBond(a1, a2, t);
        m.add(b);
        if (query != null) {
            b.putProperty("smarts", query);
        }
        if (dir != 0) {
            // Stored as +1 for '/' and -1 for '\'.
            bondDirs.put(b, new int[] {dir == '/' ? 1 : -1});
        }
        return b;
    }

    /** Reads an atom (organic subset, aromatic, '*' or bracket atom) at pos and adds it to m. */
    private MolAtom readAtom(Molecule m, boolean bracketOnly) throws MolFormatException {
        char c = text.charAt(pos);
        MolAtom a;
        if (c == '[') {
            a = readBracketAtom(m);
        } else if (bracketOnly) {
            throw error("'[' expected");
        } else if (c == '*') {
            a = newAtom(m, MolAtom.ANY, false);
            ++pos;
        } else {
            String sym = null;
            // Cl and Br are the only two-letter symbols outside brackets, so "Cl" is chlorine and
            // not C followed by l.
            if (pos + 1 < text.length()) {
                String two = text.substring(pos, pos + 2);
                if (two.equals("Cl") || two.equals("Br")) {
                    sym = two;
                }
            }
            if (sym == null) {
                sym = String.valueOf(c);
            }
            boolean arom = Character.isLowerCase(c);
            String el = arom ? sym.toUpperCase() : sym;
            if (!(arom ? "b c n o p s".contains(sym) : (" " + ORGANIC + " ").contains(" " + sym + " "))) {
                // In SMARTS, 'a' and 'A' are any aromatic and any aliphatic atom.
                if (querySmarts && (c == 'a' || c == 'A')) {
                    a = newAtom(m, MolAtom.ANY, c == 'a');
                    a.setQueryString(String.valueOf(c));
                    ++pos;
                    return a;
                }
                throw error("unexpected character '" + c + "'");
            }
            a = newAtom(m, atno(el), arom);
            pos += sym.length();
            if (querySmarts) {
                a.setQueryString(sym);
                setSmartsAromaticity(a, arom);
            }
        }
        return a;
    }

    /**
     * In SMARTS a lower-case element symbol is an aromatic atom, an upper-case one an aliphatic
     * atom where the element can be aromatic: the atom gets that query aromaticity.
     */
    private void setSmartsAromaticity(MolAtom a, boolean arom) {
        if (querySmarts && (arom || AromaticUtil.canBeAromatic(a.getAtno()))) {
            // Query aromaticity 1 is aromatic and 2 is aliphatic. Upper-case elements that cannot
            // be aromatic get no constraint.
            a.setQueryAromaticity(arom ? 1 : 2);
        }
    }

    private MolAtom newAtom(Molecule m, int atno, boolean isAromatic) {
        MolAtom a = new MolAtom(atno);
        if (isAromatic) {
            aromatic.add(a);
        }
        m.add(a);
        atoms.add(a);
        slots.put(a, new ArrayList<Object>());
        return a;
    }

    private MolAtom readBracketAtom(Molecule m) throws MolFormatException {
        int close = text.indexOf(']', pos);
        if (close < 0) {
            throw error("missing ']'");
        }
        String body = text.substring(pos + 1, close);
        int start = pos;
        try {
            return parseBracket(m, body);
        } catch (MolFormatException ex) {
            // SMARTS logical operators never stand in a SMILES atom, so such an atom is read as
            // a SMARTS query atom even when the input was not declared SMARTS
            if (!querySmarts && !body.matches(".*[;&,!$].*")) {
                throw ex;
            }
            // a SMARTS atom with query primitives: the querifier reads it
            MolAtom a = newAtom(m, MolAtom.ANY, false);
            String q = text.substring(start, close + 1);
            try {
                SmartsAtomQuerifier.setQuerystr(a, q);
            } catch (RuntimeException rex) {
                // primitives the querifier cannot read: the atom keeps the SMARTS text
                a.setQueryString(q);
            }
            return a;
        } finally {
            // Moves past ']' whichever way the bracket was read.
            pos = close + 1;
        }
    }

    private MolAtom parseBracket(Molecule m, String b) throws MolFormatException {
        int i = 0;
        int mass = 0;
        // Leading digits are the mass number; 0 means none was written.
        while (i < b.length() && Character.isDigit(b.charAt(i))) {
            mass = mass * 10 + (b.charAt(i++) - '0');
        }
        if (i >= b.length()) {
            throw error("element expected");
        }
        int atno;
        boolean arom = false;
        String sym;
        char c = b.charAt(i);
        if (c == '*') {
            atno = MolAtom.ANY;
            sym = "*";
        } else if (Character.isLowerCase(c)) {
            // Two-letter symbols are tried first, so "se" is not read as "s" followed by "e".
            String[] aromatic = {"se", "te", "as", "si", "b", "c", "n", "o", "p", "s"};
            sym = null;
            for (String x : aromatic) {
                if (b.startsWith(x, i)) {
                    sym = x;
                    break;
                }
            }
            if (sym == null) {
                throw error("bad aromatic symbol");
            }
            arom = true;
            atno = atno(Character.toUpperCase(sym.charAt(0)) + sym.substring(1));
        } else if (Character.isUpperCase(c)) {
            sym = String.valueOf(c);
            // The two-letter form is used only when it is a known element; otherwise the single
            // letter is used.
            if (i + 1 < b.length() && Character.isLowerCase(b.charAt(i + 1))) {
                String two = b.substring(i, i + 2);
                if (atno(two) > 0) {
                    sym = two;
                }
            }
            atno = atno(sym);
            if (atno <= 0) {
                throw error("unknown element " + sym);
            }
        } else {
            throw error("element expected");
        }
        i += sym.length();
        int chir = 0;
        // "@TH1" is the same as "@", and "@TH2" the same as "@@".
        if (i < b.length() && b.charAt(i) == '@') {
            chir = 1;
            ++i;
            if (i < b.length() && b.charAt(i) == '@') {
                chir = 2;
                ++i;
            } else if (b.startsWith("TH1", i)) {
                i += 3;
            } else if (b.startsWith("TH2", i)) {
                chir = 2;
                i += 3;
            }
        }
        int h = 0;
        if (i < b.length() && b.charAt(i) == 'H') {
            ++i;
            h = 1;
            if (i < b.length() && Character.isDigit(b.charAt(i))) {
                // Only one digit is read as the H count.
                h = b.charAt(i++) - '0';
            }
        }
        int charge = 0;
        if (i < b.length() && (b.charAt(i) == '+' || b.charAt(i) == '-')) {
            char sign = b.charAt(i++);
            int n = 1;
            if (i < b.length() && Character.isDigit(b.charAt(i))) {
                n = 0;
                while (i < b.length() && Character.isDigit(b.charAt(i))) {
                    n = n * 10 + (b.charAt(i++) - '0');
                }
            } else {
                // Repeated signs add up; for example, "+++" gives charge 3.
                while (i < b.length() && b.charAt(i) == sign) {
                    ++n;
                    ++i;
                }
            }
            charge = sign == '+' ? n : -n;
        }
        int map = 0;
        if (i < b.length() && b.charAt(i) == ':') {
            ++i;
            int st = i;
            while (i < b.length() && Character.isDigit(b.charAt(i))) {
                map = map * 10 + (b.charAt(i++) - '0');
            }
            // A ':' must be followed by a number.
            if (st == i) {
                throw error("atom map expected");
            }
        }
        // Any text left (SMARTS primitives, for example) is an error, which readBracketAtom may
        // turn into a query atom.
        if (i != b.length()) {
            throw error("invalid bracket atom [" + b + "]");
        }
        MolAtom a = newAtom(m, atno, arom);
        setSmartsAromaticity(a, arom);
        a.setMassno(mass);
        a.setCharge(charge);
        a.setAtomMap(map);
        // Recorded even when 0, so that "[C]" ends up with no implicit hydrogens.
        hcounts.put(a, h);
        if (h > 0) {
            // Marks where the hydrogen stands among the neighbours, which the parity depends on.
            slots.get(a).add("H");
        }
        if (chir != 0) {
            chirality.put(a, chir);
        }
        return a;
    }

    /**
     * After parsing: sets the hydrogen counts of bracket atoms, the parities of the chiral atoms
     * and the cis/trans flags of double bonds with directional neighbour bonds.
     */
    private void finishStereo() {
        fixHydrogens();
        for (Map.Entry<MolAtom, Integer> e : chirality.entrySet()) {
            MolAtom a = e.getKey();
            List<Object> l = slots.get(a);
            if (l.size() == 3 && !l.contains("H")) {
                // a lone pair is the implicit fourth ligand, in the place of the hydrogen
                l.add(withPrev.contains(a) ? 1 : 0, "H");
            }
            // Atoms with other than four ligands get no parity.
            if (l.size() != 4) {
                continue;
            }
            MoleculeGraph g = a.getParent();
            int[] key = new int[4];
            for (int k = 0; k < 4; ++k) {
                Object o = l.get(k);
                // The hydrogen or lone pair sorts after every atom.
                key[k] = o instanceof MolAtom ? g.indexOf((MolAtom) o) : Integer.MAX_VALUE;
            }
            // Counts the inversions of the written order against index order. For example, keys
            // {3,1,2,MAX} have 2 inversions, which is even, so '@' gives parity 2.
            int inversions = 0;
            for (int x = 0; x < 4; ++x) {
                for (int y = x + 1; y < 4; ++y) {
                    if (key[x] > key[y]) {
                        ++inversions;
                    }
                }
            }
            boolean odd = inversions % 2 == 1;
            int parity = (e.getValue() == 1) == odd ? 1 : 2;
            // The parity goes into the low 3 bits of the atom flags.
            a.setFlags(parity, 7);
            anyParity = true;
        }
        for (MolAtom a : atoms) {
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolBond b = a.getBond(k);
                // Each double bond is handled once, from its first atom.
                if (b.getType() != MolBond.DOUBLE || b.getAtom1() != a) {
                    continue;
                }
                Object[] s1 = dirNeighbour(b.getAtom1(), b);
                Object[] s2 = dirNeighbour(b.getAtom2(), b);
                if (s1 != null && s2 != null) {
                    // Neighbours on the same side give CIS.
                    int ct = ((Integer) s1[1]).intValue() == ((Integer) s2[1]).intValue() ? CIS : TRANS;
                    b.setStereo2Flags((MolAtom) s1[0], (MolAtom) s2[0], ct);
                }
            }
        }
        // hcounts is kept for the fixHydrogens call after the extension block.
        bondDirs.clear();
        chirality.clear();
    }

    /**
     * Gives the bracket atoms the hydrogen counts written, where the valence rules (with the
     * charges and radicals read so far) give another count: an uncharged organic subset atom of
     * a SMILES written with fewer hydrogens by one or two gets as many radical electrons ([CH3] is
     * the methyl radical), other atoms ([C:1] too) a fixed valence.
     */
    private void fixHydrogens() {
        for (Map.Entry<MolAtom, Integer> e : hcounts.entrySet()) {
            MolAtom a = e.getKey();
            int h = e.getValue();
            a.valenceCheck();
            // The hydrogen count from the valence rules minus the written count. For example, a
            // lone "[CH3]" gives 4 − 3 = 1.
            int missing = a.getImplicitHcount() - h;
            // Requires h > 0, so "[C]" gets a fixed valence instead of radicals.
            if ((missing == 1 || missing == 2) && h > 0 && !querySmarts && a.getCharge() == 0
                    && a.getRadicalCount() == 0 && (" " + ORGANIC + " ").contains(" " + a.getSymbol() + " ")) {
                a.setRadicalValue(missing == 1 ? AtomProperty.Radical.MONOVALENT : AtomProperty.Radical.DIVALENT);
                a.valenceCheck();
            } else if (missing != 0) {
                // The valence is set to bond order sum + radicals + h, so the valence check gives
                // exactly h implicit hydrogens. A lone "[C]" gets valence 0.
                int sum = a.twicesumbonds(false, false) / 2;
                a.setValenceProp(sum + a.getRadicalCount() + h);
                a.valenceCheck();
            }
        }
    }

    /**
     * Finds a neighbour of x (across a bond other than db) written with '/' or '\'.
     * @return {the neighbour, its side: +1 above, -1 below}, or null
     */
    private Object[] dirNeighbour(MolAtom x, MolBond db) {
        for (int k = 0; k < x.getBondCount(); ++k) {
            MolBond b = x.getBond(k);
            int[] d = b == db ? null : bondDirs.get(b);
            if (d != null) {
                MolAtom o = b.getOtherAtom(x);
                // '/' rises from the first atom written to the second
                int side = o == b.getAtom2() ? d[0] : -d[0];
                return new Object[] {o, side};
            }
        }
        return null;
    }

    private MolFormatException error(String msg) {
        // Positions are reported 1-based.
        return new MolFormatException("SMILES/SMARTS error at position " + (pos + 1) + ": " + msg
                + " in \"" + text + "\"");
    }

    /** The atomic number of an element symbol, 0 if it is not one. */
    private static int atno(String symbol) {
        try {
            // An unknown symbol gives 0 instead of an exception.
            return PeriodicSystem.findAtomicNumber(symbol);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }
}
