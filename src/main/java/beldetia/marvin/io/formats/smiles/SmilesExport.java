package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exports SMILES and SMARTS, one line per molecule. SMILES is canonical (written by CDK, with
 * stereo, isotopes, atom maps, and aromatic symbols for aromatic bonds); SMARTS is written from
 * the atom and bond query features in atom order. A reaction is written as
 * "reactants&gt;agents&gt;products".
 * <p>Options (besides the common ones): "0" no stereo, "u" unique (canonical, the default),
 * "q", "s" accepted for compatibility, "T:field1:field2..." appends the values of the given data
 * fields, tab separated.
 */
public class SmilesExport extends MolExportModule {

    /** Whether SMARTS is written instead of SMILES. */
    protected boolean smarts;
    /** Whether stereo is written. */
    protected boolean stereo = true;
    private final List<String> fields = new ArrayList<String>();

    @Override
    public Object open(String fmtopts, beldetia.struc.MPropertyContainer guiProps) throws MolExportException {
        // Null options mean plain "smiles". Lower-casing lets any case of "smarts" or "cxsmarts"
        // switch to the SMARTS writer.
        String f = fmtopts == null ? "smiles" : fmtopts.toLowerCase();
        smarts = f.startsWith("smarts") || f.startsWith("cxsmarts");
        // Reset on every open, so that stereo and field options of an earlier open do not carry
        // over.
        stereo = true;
        fields.clear();
        return super.open(fmtopts, guiProps);
    }

    @Override
    protected int parseOption(String opts, int i) {
        // The common options are tried first; an unchanged index means they did not recognise the
        // text at i.
        int j = super.parseOption(opts, i);
        if (j != i) {
            return j;
        }
        // SMILES options are letter codes written together ("a0-H"): the common aromatization
        // and hydrogen options are also read when no separator follows them.
        for (String code : new String[] {"-a", "-H", "+H", "a", "H"}) {
            if (opts.startsWith(code, i)) {
                // Cutting the string just after the code makes it look like a complete option to
                // the common parser. For example, with "a0" and i = 0 only "a" is passed.
                return super.parseOption(opts.substring(0, i + code.length()), i);
            }
        }
        char c = opts.charAt(i);
        if (c == 'T') {
            // The field list runs to the next ',' or to the end. Empty names (as in "T::x") are
            // skipped, and the ',' is left for the caller.
            int k = opts.indexOf(',', i);
            k = k < 0 ? opts.length() : k;
            for (String f : opts.substring(i + 1, k).split(":")) {
                if (f.length() != 0) {
                    fields.add(f);
                }
            }
            return k;
        }
        if (c == '0') {
            stereo = false;
            return i + 1;
        }
        // These letters are accepted but change nothing.
        if ("uqsr".indexOf(c) >= 0) {
            return i + 1;
        }
        // An unchanged index tells the caller the option was not recognised.
        return i;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        // Stereo restoration is applied only to plain molecules; reactions and R-group molecules
        // are written as preconverted.
        if (!(m instanceof RxnMolecule) && !(m instanceof RgMolecule)) {
            m = CdkConverter.restoreStereo(m);
        }
        StringBuilder sb = new StringBuilder(toSmiles(m));
        String ext = extension(m);
        if (ext.length() != 0) {
            // The extension block follows the SMILES after a space, enclosed in '|' characters.
            sb.append(" |").append(ext).append('|');
        }
        for (String f : fields) {
            String v = m.getProperty(f);
            // A missing field still writes a tab, so every line has the same number of columns.
            sb.append('\t').append(v == null ? "" : v);
        }
        return sb.append('\n').toString();
    }

    /**
     * The CXSMILES extension block content (without the '|' characters) of the molecule written
     * by the last {@link #toSmiles} call; empty for plain SMILES.
     */
    protected String extension(Molecule m) {
        return "";
    }

    /** The CDK flavor of the SMILES written: canonical, isomeric, atom maps, aromatic symbols. */
    protected int flavor(MoleculeGraph g) {
        // Aromatic symbols are requested only when some bond is aromatic; otherwise the bonds are
        // written as given.
        int f = SmiFlavor.Canonical | SmiFlavor.AtomAtomMap | SmiFlavor.AtomicMass;
        if (stereo) {
            f |= SmiFlavor.Stereo;
        }
        for (int i = 0; i < g.getBondCount(); ++i) {
            if (g.getBond(i).getType() == MolBond.AROMATIC) {
                f |= SmiFlavor.UseAromaticSymbols;
                break;
            }
        }
        return f;
    }

    /** Writes the molecule (or reaction) as SMILES or SMARTS. */
    protected String toSmiles(Molecule m) throws MolExportException {
        // For an R-group molecule only the root is written, which can be a molecule or a reaction.
        Molecule root = m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m;
        if (root instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) root;
            return side(rxn.getReactants()) + ">" + side(rxn.getAgents()) + ">" + side(rxn.getProducts());
        }
        return write(root);
    }

    private String side(Molecule[] comps) throws MolExportException {
        StringBuilder sb = new StringBuilder();
        for (Molecule c : comps) {
            // Empty components are skipped, so no ".." appears. A side with no atoms gives an
            // empty string between the '>' characters.
            if (c.getAtomCount() == 0) {
                continue;
            }
            if (sb.length() != 0) {
                sb.append('.');
            }
            sb.append(write(c));
        }
        return sb.toString();
    }

    /** Writes one graph; the atom order of the output is stored for the extension block. */
    protected String write(MoleculeGraph g) throws MolExportException {
        if (g.getAtomCount() == 0) {
            // Cleared so that the extension block never uses the atom order of an earlier graph.
            outputOrder = new int[0];
            return "";
        }
        if (smarts) {
            return writeSmarts(g);
        }
        try {
            IAtomContainer ac = CdkConverter.toCdk(g, stereo);
            int[] order = new int[g.getAtomCount()];
            String s;
            try {
                // CDK fills order with the output position of each input atom.
                s = new SmilesGenerator(flavor(g)).create(ac, order);
            } catch (CDKException ex) {
                // no canonical labelling for this structure (e.g. a bare proton): input order
                s = new SmilesGenerator(flavor(g) & ~SmiFlavor.Canonical).create(ac, order);
            }
            // order[i] is the output position of atom i
            outputOrder = new int[order.length];
            // Inverts the map from atoms to positions. For example, order {2,0,1} gives
            // outputOrder {1,2,0}. For a reaction, the last component written wins.
            for (int i = 0; i < order.length; ++i) {
                outputOrder[order[i]] = i;
            }
            return s;
        } catch (CDKException | RuntimeException ex) {
            // Conversion errors reach the caller only as MolExportException.
            throw new MolExportException("Cannot write SMILES: " + ex.getMessage(), ex);
        }
    }

    /** The atom indices in the order written by the last {@link #write} call. */
    protected int[] outputOrder;

    // ---------------- SMARTS writer ----------------

    private String writeSmarts(MoleculeGraph g) {
        int n = g.getAtomCount();
        boolean[] visited = new boolean[n];
        List<Integer> order = new ArrayList<Integer>();
        Map<MolBond, Integer> ringBonds = new HashMap<MolBond, Integer>();
        // ring closure bonds: the bonds not used by the depth-first spanning tree
        boolean[] seen = new boolean[n];
        List<MolBond> closures = new ArrayList<MolBond>();
        // Collects the ring closure bonds for each connected component before writing, so both
        // ends of a closure get the same label.
        for (int s = 0; s < n; ++s) {
            if (!seen[s]) {
                findClosures(g, s, null, seen, closures);
            }
        }
        StringBuilder sb = new StringBuilder();
        // ringNum[d] is 1 while label d is open. Index 0 is never used, so labels start at 1.
        int[] ringNum = new int[100];
        // Each atom not yet reached starts a new component, separated by '.'.
        for (int s = 0; s < n; ++s) {
            if (!visited[s]) {
                if (sb.length() != 0) {
                    sb.append('.');
                }
                writeAtom(g, s, null, visited, closures, ringBonds, ringNum, order, sb);
            }
        }
        outputOrder = new int[order.size()];
        for (int i = 0; i < outputOrder.length; ++i) {
            outputOrder[i] = order.get(i);
        }
        return sb.toString();
    }

    private static void findClosures(MoleculeGraph g, int i, MolBond from, boolean[] seen, List<MolBond> closures) {
        seen[i] = true;
        MolAtom a = g.getAtom(i);
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolBond b = a.getBond(k);
            int j = g.indexOf(b.getOtherAtom(a));
            // Skips the tree bond to the parent, neighbours outside the graph, and closures
            // already found from their other end.
            if (b == from || j < 0 || closures.contains(b)) {
                continue;
            }
            // An already seen neighbour reached by a non-tree bond closes a ring.
            if (seen[j]) {
                closures.add(b);
            } else {
                findClosures(g, j, b, seen, closures);
            }
        }
    }

    private void writeAtom(MoleculeGraph g, int i, MolBond from, boolean[] visited, List<MolBond> closures,
                           Map<MolBond, Integer> ringBonds, int[] ringNum, List<Integer> order, StringBuilder sb) {
        visited[i] = true;
        order.add(i);
        MolAtom a = g.getAtom(i);
        sb.append(smartsAtom(a));
        List<MolBond> next = new ArrayList<MolBond>();
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolBond b = a.getBond(k);
            if (b == from || g.indexOf(b.getOtherAtom(a)) < 0) {
                continue;
            }
            if (closures.contains(b)) {
                // The first end of a closure takes the lowest free label and writes the bond
                // symbol; the second end writes the label again and frees it for reuse.
                Integer r = ringBonds.remove(b);
                if (r == null) {
                    int d = 1;
                    while (ringNum[d] != 0) {
                        ++d;
                    }
                    ringNum[d] = 1;
                    ringBonds.put(b, d);
                    // Labels 10 and above are written as "%" followed by the number.
                    sb.append(smartsBond(b)).append(d < 10 ? String.valueOf(d) : "%" + d);
                } else {
                    ringNum[r] = 0;
                    sb.append(r < 10 ? String.valueOf(r) : "%" + r);
                }
            } else if (!visited[g.indexOf(b.getOtherAtom(a))]) {
                next.add(b);
            }
        }
        for (int k = 0; k < next.size(); ++k) {
            MolBond b = next.get(k);
            int j = g.indexOf(b.getOtherAtom(a));
            // A neighbour may already have been written through an earlier branch.
            if (visited[j]) {
                continue;
            }
            // All neighbours but the last go in parentheses; the last continues the chain.
            boolean branch = k < next.size() - 1;
            if (branch) {
                sb.append('(');
            }
            sb.append(smartsBond(b));
            writeAtom(g, j, b, visited, closures, ringBonds, ringNum, order, sb);
            if (branch) {
                sb.append(')');
            }
        }
    }

    private static String smartsAtom(MolAtom a) {
        String q = a.getQueryString();
        // A query string of the atom wins, and is bracketed unless it already starts with '['.
        if (q != null && q.length() != 0) {
            return q.startsWith("[") ? q : "[" + q + "]";
        }
        int z = a.getAtno();
        boolean arom = false;
        // The atom counts as aromatic if any of its bonds is aromatic.
        for (int k = 0; k < a.getBondCount(); ++k) {
            arom |= a.getBond(k).getType() == MolBond.AROMATIC;
        }
        if (z == MolAtom.ANY || z == MolAtom.STAR) {
            return "*";
        }
        if (z == MolAtom.HETERO) {
            return "[!#6;!#1]";
        }
        if (z == MolAtom.LIST || z == MolAtom.NOTLIST) {
            StringBuilder sb = new StringBuilder("[");
            int[] l = a.getList();
            for (int k = 0; l != null && k < l.length; ++k) {
                if (k > 0) {
                    sb.append(z == MolAtom.LIST ? "," : ";");
                }
                sb.append(z == MolAtom.LIST ? "#" : "!#").append(l[k]);
            }
            return sb.append(']').toString();
        }
        // Atomic numbers outside 1..118 are written as any atom.
        if (z <= 0 || z > 118) {
            return "*";
        }
        String sym = PeriodicSystem.getSymbol(z);
        StringBuilder sb = new StringBuilder("[");
        if (a.getMassno() > 0) {
            sb.append(a.getMassno());
        }
        // For example, an aromatic N with charge +1 and map 3 gives "[#7;a+:3]". Hydrogen gets no
        // aliphatic primitive.
        sb.append(arom ? "#" + z + ";a" : "#" + z + (z == 1 ? "" : ";A"));
        int c = a.getCharge();
        if (c != 0) {
            sb.append(c > 0 ? "+" : "-");
            if (Math.abs(c) > 1) {
                sb.append(Math.abs(c));
            }
        }
        if (a.getAtomMap() > 0) {
            sb.append(':').append(a.getAtomMap());
        }
        String s = sb.append(']').toString();
        // plain element atoms are written with their symbol
        if (a.getMassno() == 0 && c == 0 && a.getAtomMap() == 0 && "B C N O P S F Cl Br I".contains(sym)
                && (" " + "B C N O P S F Cl Br I" + " ").contains(" " + sym + " ")) {
            // The padded test matches only whole symbols of the list. The bracket form built above
            // is then dropped.
            return arom ? sym.toLowerCase() : sym;
        }
        return s;
    }

    private static String smartsBond(MolBond b) {
        String q = b.getQuerystr();
        // A stored bond query string is written verbatim.
        if (q != null && q.length() != 0) {
            return q;
        }
        switch (b.getType()) {
            case MolBond.SINGLE:
                return "-";
            case MolBond.DOUBLE:
                return "=";
            case MolBond.TRIPLE:
                return "#";
            case MolBond.AROMATIC:
                return ":";
            case MolBond.SINGLE_OR_DOUBLE:
                return "-,=";
            case MolBond.SINGLE_OR_AROMATIC:
                // In SMARTS an unwritten bond means single or aromatic, so no symbol is needed.
                return "";
            case MolBond.DOUBLE_OR_AROMATIC:
                return "=,:";
            default:
                // Every other type is written as the any-bond symbol.
                return "~";
        }
    }
}
