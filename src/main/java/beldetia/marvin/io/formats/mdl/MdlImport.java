package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.DPoint3;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports MDL molfiles and rxnfiles, V2000 and V3000 (the record text of mol, sdf, rxn and rdf
 * files). Read: atoms (element, coordinates, charge, radical, isotope, parity of molecules
 * without coordinates, valence, atom map, aliases, atom lists, R-group atoms), bonds (types,
 * query types, wedges, either double bonds), the chiral flag, the molecule name and comment,
 * S-groups (superatom, multiple, data, polymer and the other bracketed types, with their atoms,
 * labels, attachment points and data) and the enhanced stereo groups of V3000.
 */
public class MdlImport extends MolImportModule {

    /**
     * Bond flag bits: UP and DOWN are separate bits, and WAVY sets both, so it also serves as the
     * mask that clears both. CTUNSPEC is its own bit.
     */
    private static final int CTUNSPEC = 0x100;
    private static final int UP = 0x10;
    private static final int DOWN = 0x20;
    private static final int WAVY = 0x30;
    /** The length of the ticks of the brackets read. */
    private static final double BRACKET_TICK = 0.25;

    private MolInputStream input;
    private List<String> lines;
    private int ln;

    @Override
    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        super.initMolImport(mis);
        input = mis;
    }

    @Override
    public Molecule createMol() {
        return new Molecule();
    }

    @Override
    public int getLineCount() {
        return ln;
    }

    /** Reads the lines of the record; returns false if there is no molfile or rxnfile in it. */
    private boolean readLines() throws IOException {
        lines = new ArrayList<String>();
        // A record ends at the "$$$$" separator or at the end of the stream.
        for (String l = input.readLine(); l != null && !l.startsWith("$$$$"); l = input.readLine()) {
            lines.add(l);
        }
        ln = 0;
        // RDF "$MFMT" and "$RFMT" lines are skipped; if nothing follows, the record holds no
        // molfile or rxnfile.
        while (ln < lines.size() && (lines.get(ln).startsWith("$MFMT") || lines.get(ln).startsWith("$RFMT"))) {
            ++ln;
        }
        return ln < lines.size();
    }

    private boolean isReaction() {
        return lines.get(ln).startsWith("$RXN");
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        if (!readLines()) {
            return false;
        }
        if (isReaction()) {
            if (!(mol instanceof RxnMolecule)) {
                throw new MolFormatException("A reaction cannot be read into a " + mol.getClass().getSimpleName());
            }
            readRxn((RxnMolecule) mol);
            mol.setInputFormat(lines.get(ln).contains("V3000") ? "rxn:V3" : "rxn");
        } else if (isRgfile()) {
            if (!(mol instanceof RgMolecule)) {
                throw new MolFormatException("An Rgfile cannot be read into a " + mol.getClass().getSimpleName());
            }
            readRgfile((RgMolecule) mol);
        } else {
            readMolfile(mol);
        }
        return true;
    }

    /** The record may hold a reaction, which replaces the main molecule of the document. */
    @Override
    public boolean isDocumentImporter() {
        return true;
    }

    /**
     * Reads the record into the document: a molfile into its main molecule, a reaction into a
     * new {@link RxnMolecule} that becomes the main molecule (with the data fields, name and
     * input format of the replaced one).
     */
    @Override
    public MDocument readDocument(MDocument doc) throws IOException {
        if (!readLines()) {
            return null;
        }
        MoleculeGraph g = doc.getMainMoleculeGraph();
        Molecule m = g instanceof Molecule ? (Molecule) g : new Molecule();
        // Data fields of the replaced molecule are copied so the reaction keeps them.
        if (isReaction() && !(m instanceof RxnMolecule)) {
            RxnMolecule rxn = new RxnMolecule();
            // Read before readRxn, which moves ln past the header line.
            boolean v3 = lines.get(ln).contains("V3000");
            readRxn(rxn);
            MPropertyContainer from = m.properties();
            for (String key : from.getKeys()) {
                rxn.properties().set(key, from.get(key));
            }
            rxn.setInputFormat(v3 ? "rxn:V3" : "rxn");
            doc.setMainMoleculeGraph(rxn);
        } else if (isReaction()) {
            readRxn((RxnMolecule) m);
        } else if (isRgfile()) {
            RgMolecule rg = m instanceof RgMolecule ? (RgMolecule) m : new RgMolecule();
            readRgfile(rg);
            if (rg != g) {
                doc.setMainMoleculeGraph(rg);
            }
        } else {
            readMolfile(m);
            if (m != g) {
                doc.setMainMoleculeGraph(m);
            }
        }
        return doc;
    }

    /** Reads a V2000 or V3000 rxnfile into the reaction. */
    private void readRxn(RxnMolecule rxn) throws MolFormatException {
        String head = line(ln);
        rxn.setName(line(ln + 1).trim());
        if (head.contains("V3000")) {
            ln += 4;
            int[] counts = null;
            int type = -1;
            while (ln < lines.size()) {
                String l = v30(line(ln));
                if (l == null) {
                    ++ln;
                    continue;
                }
                if (l.startsWith("COUNTS")) {
                    String[] t = l.substring(6).trim().split("\\s+");
                    counts = new int[] {parseInt(t[0]), parseInt(t[1])};
                    ++ln;
                } else if (l.startsWith("BEGIN REACTANT")) {
                    type = RxnMolecule.REACTANTS;
                    ++ln;
                } else if (l.startsWith("BEGIN PRODUCT")) {
                    type = RxnMolecule.PRODUCTS;
                    ++ln;
                } else if (l.startsWith("BEGIN AGENT")) {
                    type = RxnMolecule.AGENTS;
                    ++ln;
                } else if (l.startsWith("BEGIN CTAB")) {
                    Molecule m = new Molecule();
                    readV3Ctab(m);
                    rxn.addComponent(m, type);
                } else {
                    ++ln;
                }
            }
            // The counts themselves are not used, since components come from the CTAB blocks
            // found, but a record without a COUNTS line is rejected.
            if (counts == null) {
                throw new MolFormatException("COUNTS line missing in V3000 rxnfile");
            }
            return;
        }
        // The fifth line holds three 3-column counts. Example: "  2  1" gives 2 reactants, 1
        // product and 0 agents, since intAt returns 0 past the end of the line.
        String counts = line(ln + 4);
        int nr = intAt(counts, 0, 3);
        int np = intAt(counts, 3, 6);
        int na = intAt(counts, 6, 9);
        ln += 5;
        int[] types = new int[nr + np + na];
        for (int i = 0; i < types.length; ++i) {
            types[i] = i < nr ? RxnMolecule.REACTANTS : i < nr + np ? RxnMolecule.PRODUCTS : RxnMolecule.AGENTS;
        }
        for (int type : types) {
            // Components are taken in "$MOL" order: reactants, then products, then agents.
            while (ln < lines.size() && !line(ln).startsWith("$MOL")) {
                ++ln;
            }
            if (ln >= lines.size()) {
                throw new MolFormatException("$MOL expected in rxnfile");
            }
            ++ln;
            Molecule m = new Molecule();
            readMolfile(m);
            rxn.addComponent(m, type);
        }
    }

    private boolean isRgfile() {
        return lines.get(ln).startsWith("$MDL");
    }

    /**
     * Reads a V2000 Rgfile: the root molecule (after "$HDR" and "$CTAB") and the members of each
     * R-group definition ("$RGP" with the R-group id, then a "$CTAB" per member), whose "M  APO"
     * attachment points become attachment point atoms.
     */
    private void readRgfile(RgMolecule rg) throws MolFormatException {
        String dimCode = "";
        int rid = 0;
        for (; ln < lines.size(); ++ln) {
            String l = line(ln);
            if (l.startsWith("$HDR")) {
                rg.setName(line(ln + 1).trim());
                String program = line(ln + 2);
                // Columns 21 and 22 of the program line hold the dimension code, such as "3D".
                dimCode = program.length() >= 22 ? program.substring(20, 22) : "";
            } else if (l.startsWith("$RGP")) {
                rid = parseInt(line(++ln).trim());
            } else if (l.startsWith("$END RGP")) {
                rid = 0;
            } else if (l.startsWith("$CTAB")) {
                Molecule m = new Molecule();
                // The line after "$CTAB" is read as the counts line.
                readV2Ctab(m, line(++ln));
                setDim(m, dimCode);
                if (rid == 0) {
                    rg.setRoot(m);
                } else {
                    rg.addRgroup(rid, m);
                }
                // readV2Properties leaves ln after "M  END"; stepping back keeps the loop's ++ln
                // from skipping the next line.
                --ln;
            }
        }
        MolImportUtil.convertRgroupAttachments(rg);
        rg.setInputFormat("rgf");
    }

    /** Reads a molfile (header, counts line, ctab) from the current line into mol. */
    private void readMolfile(Molecule mol) throws MolFormatException {
        if (ln + 3 >= lines.size()) {
            throw new MolFormatException("Molfile header or counts line missing");
        }
        String name = line(ln).trim();
        String program = line(ln + 1);
        String comment = line(ln + 2).trim();
        String counts = line(ln + 3);
        if (name.length() != 0) {
            mol.setName(name);
        }
        if (comment.length() != 0) {
            mol.setComment(comment);
        }
        String dimCode = program.length() >= 22 ? program.substring(20, 22) : "";
        // ln now points at the counts line; readV2Ctab steps to the first atom line itself.
        ln += 3;
        if (counts.contains("V3000")) {
            ++ln;
            while (ln < lines.size() && (v30(line(ln)) == null || !v30(line(ln)).startsWith("BEGIN CTAB"))) {
                ++ln;
            }
            readV3Ctab(mol);
            while (ln < lines.size() && !line(ln).startsWith("M  END")) {
                ++ln;
            }
            ++ln;
        } else {
            readV2Ctab(mol, counts);
        }
        setDim(mol, dimCode);
        // A format already set, such as by the caller, is kept.
        if (mol.getInputFormat() == null || mol.getInputFormat().isEmpty()) {
            mol.setInputFormat(counts.contains("V3000") ? "mol:V3" : "mol");
        }
    }

    private static void setDim(Molecule mol, String dimCode) {
        boolean coords = false;
        boolean z = false;
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            coords |= a.getX() != 0 || a.getY() != 0 || a.getZ() != 0;
            z |= a.getZ() != 0;
        }
        // Dimension 0 only when every atom sits at the origin and there are more than one; a lone
        // atom at (0, 0, 0) is still 2D. The "3D" code or any nonzero z gives 3. Example: two
        // atoms at the origin give 0, one gives 2.
        int dim = !coords && mol.getAtomCount() > 1 ? 0 : "3D".equals(dimCode) || z ? 3 : 2;
        mol.setDim(dim);
        if (dim != 0) {
            for (int i = 0; i < mol.getAtomCount(); ++i) {
                // Once there are coordinates, the parity read into the low three flag bits is
                // cleared, so atom-line parity survives only in 0D molecules.
                mol.getAtom(i).setFlags(0, 7);
            }
        }
    }

    // ------------------------------------------------------------------ V2000

    private void readV2Ctab(Molecule mol, String counts) throws MolFormatException {
        int na = intAt(counts, 0, 3);
        int nb = intAt(counts, 3, 6);
        mol.setAbsStereo(intAt(counts, 12, 15) == 1);
        ++ln;
        MolAtom[] atoms = new MolAtom[na];
        for (int i = 0; i < na; ++i, ++ln) {
            String l = line(ln);
            // Shorter lines cannot hold the symbol in columns 32 to 34.
            if (l.length() < 34) {
                throw new MolFormatException("Invalid atom line " + (i + 1) + ": \"" + l + "\"");
            }
            double x = dblAt(l, 0, 10);
            double y = dblAt(l, 10, 20);
            double z = dblAt(l, 20, 30);
            String sym = l.substring(31, Math.min(34, l.length())).trim();
            MolAtom a = newAtom(sym);
            a.setXYZ(x, y, z);
            int massDiff = intAt(l, 34, 36);
            // Mass difference from the rounded element mass. Example: a mass of 12.011 rounds to
            // 12, so a difference of 1 gives mass number 13.
            if (massDiff != 0 && a.getAtno() > 0 && a.getAtno() <= 118) {
                a.setMassno((int) Math.round(PeriodicSystem.getMass(a.getAtno())) + massDiff);
            }
            int cc = intAt(l, 36, 39);
            // Codes 1 to 7 other than 4 give a charge of 4 - cc: 1 is +3, 3 is +1, 5 is -1, 7 is
            // -3. Code 4 is a doublet radical, the same value that RAD 2 maps to. Anything else is
            // ignored.
            if (cc == 4) {
                a.setRadical(1);
            } else if (cc > 0 && cc < 8) {
                a.setCharge(4 - cc);
            }
            int parity = intAt(l, 39, 42);
            // Only parity 1 and 2 are kept; 3, either parity, is dropped.
            if (parity == 1 || parity == 2) {
                a.setFlags(parity, 7);
            }
            int val = intAt(l, 48, 51);
            // Valence 15 means zero valence; 0 leaves the default.
            if (val == 15) {
                a.setValenceProp(0);
            } else if (val > 0) {
                a.setValenceProp(val);
            }
            a.setAtomMap(intAt(l, 60, 63));
            mol.add(a);
            atoms[i] = a;
        }
        for (int i = 0; i < nb; ++i, ++ln) {
            String l = line(ln);
            int a1 = intAt(l, 0, 3) - 1;
            int a2 = intAt(l, 3, 6) - 1;
            if (a1 < 0 || a2 < 0 || a1 >= na || a2 >= na) {
                throw new MolFormatException("Invalid bond line " + (i + 1) + ": \"" + l + "\"");
            }
            int type = intAt(l, 6, 9);
            int stereo = intAt(l, 9, 12);
            MolBond b = new MolBond(atoms[a1], atoms[a2], bondType(type));
            if (type == 1) {
                // Single-bond stereo 1, 6 and 4 give up, down and wavy; other values clear both
                // bits. Double bond stereo 3 marks either cis or trans.
                b.setFlags(stereo == 1 ? UP : stereo == 6 ? DOWN : stereo == 4 ? WAVY : 0, WAVY);
            } else if (type == 2 && stereo == 3) {
                b.setFlags(CTUNSPEC, CTUNSPEC);
            }
            mol.add(b);
        }
        readV2Properties(mol, atoms);
    }

    private static int bondType(int mdl) {
        switch (mdl) {
            case 1:
                return MolBond.SINGLE;
            case 2:
                return MolBond.DOUBLE;
            case 3:
                return MolBond.TRIPLE;
            case 4:
                return MolBond.AROMATIC;
            case 5:
                return MolBond.SINGLE_OR_DOUBLE;
            case 6:
                return MolBond.SINGLE_OR_AROMATIC;
            case 7:
                return MolBond.DOUBLE_OR_AROMATIC;
            case 9:
                return MolBond.COORDINATE;
            default:
                return MolBond.ANY;
        }
    }

    private void readV2Properties(Molecule mol, MolAtom[] atoms) throws MolFormatException {
        // The first CHG or RAD line clears charges and radicals from the atom block, since the
        // property lines take their place. It is done once, so that several CHG lines add up
        // instead of wiping each other.
        boolean chargesReset = false;
        Map<Integer, Sgroup> sgroups = new HashMap<Integer, Sgroup>();
        List<Integer> order = new ArrayList<Integer>();
        Map<Integer, List<double[]>> brackets = new HashMap<Integer, List<double[]>>();
        for (; ln < lines.size(); ++ln) {
            String l = line(ln);
            if (l.startsWith("M  END")) {
                ++ln;
                break;
            }
            // An alias takes two lines: the atom index, then the text, consumed here; the loop's
            // ++ln moves past it.
            if (l.startsWith("A  ")) {
                int i = parseInt(l.substring(3).trim()) - 1;
                ++ln;
                if (i >= 0 && i < atoms.length) {
                    atoms[i].setAliasstr(line(ln));
                }
                continue;
            }
            if (l.startsWith("V  ")) {
                int i = intAt(l, 3, 6) - 1;
                if (i >= 0 && i < atoms.length) {
                    atoms[i].putProperty("value", l.length() > 7 ? l.substring(7) : "");
                }
                continue;
            }
            if (!l.startsWith("M  ") || l.length() < 6) {
                continue;
            }
            String key = l.substring(3, 6);
            if ((key.equals("CHG") || key.equals("RAD")) && !chargesReset) {
                chargesReset = true;
                for (MolAtom a : atoms) {
                    a.setCharge(0);
                    a.setRadical(0);
                }
            }
            switch (key) {
                case "CHG":
                case "RAD":
                case "ISO":
                case "APO":
                case "RGP": {
                    int[] v = ints(l.substring(6));
                    // Count first, then atom and value pairs; k / 2 stops at the count. Example:
                    // "M  CHG  2   1  -1   3   1" gives v = [2, 1, -1, 3, 1], so atom 1 gets -1
                    // and atom 3 gets +1.
                    for (int k = 1; k + 1 < v.length && k / 2 < v[0]; k += 2) {
                        MolAtom a = atoms[v[k] - 1];
                        if (key.equals("CHG")) {
                            a.setCharge(v[k + 1]);
                        } else if (key.equals("RAD")) {
                            // MDL radical 1, 2 and 3 map to 3, 1 and 4; other values give 0. The
                            // V3000 RAD keyword uses the same mapping.
                            a.setRadical(v[k + 1] == 1 ? 3 : v[k + 1] == 2 ? 1 : v[k + 1] == 3 ? 4 : 0);
                        } else if (key.equals("ISO")) {
                            a.setMassno(v[k + 1]);
                        } else if (key.equals("APO")) {
                            a.setAttach(v[k + 1]);
                        } else {
                            a.setAtno(MolAtom.RGROUP);
                            a.setRgroup(v[k + 1]);
                        }
                    }
                    break;
                }
                case "ALS": {
                    // Fixed columns: atom 8 to 10, count 11 to 13, 'T' at 15 for a NOT list, then
                    // 4-column symbols from 17. Example: the second symbol is read from columns 21
                    // to 24.
                    MolAtom a = atoms[intAt(l, 7, 10) - 1];
                    int n = intAt(l, 10, 13);
                    boolean not = l.length() > 14 && l.charAt(14) == 'T';
                    int[] list = new int[n];
                    for (int k = 0; k < n; ++k) {
                        list[k] = atno(l.substring(16 + 4 * k, Math.min(l.length(), 20 + 4 * k)).trim());
                    }
                    a.setAtno(not ? MolAtom.NOTLIST : MolAtom.LIST);
                    a.setList(list);
                    break;
                }
                case "STY": {
                    String[] t = l.substring(6).trim().split("\\s+");
                    for (int k = 1; k + 1 < t.length; k += 2) {
                        int idx = parseInt(t[k]);
                        SgroupType st = sgType(t[k + 1]);
                        Sgroup sg = SgroupFactory.createSgroup(mol, st == null ? SgroupType.GENERIC : st);
                        sgroups.put(idx, sg);
                        order.add(idx);
                    }
                    break;
                }
                case "SST": {
                    String[] t = l.substring(6).trim().split("\\s+");
                    for (int k = 1; k + 1 < t.length; k += 2) {
                        Sgroup sg = sgroups.get(parseInt(t[k]));
                        SgroupType st = sgType(t[k + 1]);
                        // The subtype replaces the group with a new, empty one only when both have
                        // the same int type. Atoms from SAL lines read before this line are not
                        // carried over.
                        if (sg != null && st != null && st.getIntType() == sg.getType()) {
                            Sgroup sub = SgroupFactory.createSgroup(mol, st);
                            sgroups.put(parseInt(t[k]), sub);
                        }
                    }
                    break;
                }
                case "SAL":
                case "SPA": {
                    int[] v = ints(l.substring(6));
                    Sgroup sg = sgroups.get(v[0]);
                    // v[0] is the group, v[1] the atom count, and atoms follow. SPA marks
                    // repeating-unit atoms of multiple groups only.
                    for (int k = 2; sg != null && k < v.length && k - 2 < v[1]; ++k) {
                        MolAtom a = atoms[v[k] - 1];
                        if (key.equals("SAL")) {
                            sg.add(a);
                        } else if (sg instanceof MultipleSgroup) {
                            ((MultipleSgroup) sg).setRepeatingUnitAtom(a, true);
                        }
                    }
                    break;
                }
                case "SMT": {
                    Sgroup sg = sgroups.get(intAt(l, 6, 10));
                    String text = l.length() > 11 ? l.substring(11).trim() : "";
                    if (sg instanceof MultipleSgroup) {
                        ((MultipleSgroup) sg).setMultiplier(parseInt(text));
                    } else if (sg instanceof DataSgroup) {
                        DataSgroup d = (DataSgroup) sg;
                        // Data lines of the same group are appended in order.
                        d.setData(d.getData() == null ? text : d.getData() + text);
                    } else if (sg != null) {
                        sg.setSubscript(text);
                    }
                    break;
                }
                case "SDT": {
                    Sgroup sg = sgroups.get(intAt(l, 6, 10));
                    if (sg instanceof DataSgroup) {
                        String rest = l.length() > 11 ? l.substring(11) : "";
                        ((DataSgroup) sg).setFieldName(rest.substring(0, Math.min(30, rest.length())).trim());
                        if (rest.length() > 30 && rest.charAt(30) == 'N') {
                            ((DataSgroup) sg).setFieldType(DataSgroup.FT_NUMERIC);
                        }
                    }
                    break;
                }
                case "SCD":
                case "SED": {
                    Sgroup sg = sgroups.get(intAt(l, 6, 10));
                    if (sg instanceof DataSgroup) {
                        DataSgroup d = (DataSgroup) sg;
                        String text = l.length() > 11 ? l.substring(11) : "";
                        if (key.equals("SED")) {
                            // SCD chunks keep their spacing, while the final SED part is trimmed.
                            text = text.trim();
                        }
                        d.setData(d.getData() == null || d.getData().isEmpty() ? text : d.getData() + text);
                    }
                    break;
                }
                case "SAP": {
                    // Columns 7 to 13 hold the group index and the count. Each point then takes 11
                    // columns: atom, leaving atom, id. Letters are blanked, so a non-numeric id
                    // leaves fewer than three numbers and the point gets order k + 1.
                    int[] v = ints(l.substring(6, Math.min(l.length(), 13)));
                    Sgroup sg = sgroups.get(v[0]);
                    String rest = l.substring(Math.min(l.length(), 13));
                    for (int k = 0; sg instanceof SuperatomSgroup && k < v[1]; ++k) {
                        int[] ap = ints(rest.substring(Math.min(rest.length(), 11 * k),
                                Math.min(rest.length(), 11 * k + 11)).replaceAll("[A-Za-z]", " "));
                        if (ap.length >= 1 && ap[0] > 0) {
                            int orderNo = ap.length >= 3 ? ap[2] : k + 1;
                            ((SuperatomSgroup) sg).addAttachmentPoint(atoms[ap[0] - 1], orderNo);
                        }
                    }
                    break;
                }
                case "SCN": {
                    String[] t = l.substring(6).trim().split("\\s+");
                    for (int k = 1; k + 1 < t.length; k += 2) {
                        Sgroup sg = sgroups.get(parseInt(t[k]));
                        if (sg != null) {
                            // HH is 1, HT is 2, anything else is 0.
                            sg.setConnectivity(t[k + 1].equals("HH") ? 1 : t[k + 1].equals("HT") ? 2 : 0);
                        }
                    }
                    break;
                }
                case "SDI": {
                    String[] t = l.substring(6).trim().split("\\s+");
                    if (t.length >= 6) {
                        // SDI: group index, count 4, then x1 y1 x2 y2.
                        brackets.computeIfAbsent(parseInt(t[0]), k -> new ArrayList<double[]>()).add(new double[] {
                            Double.parseDouble(t[2]), Double.parseDouble(t[3]),
                            Double.parseDouble(t[4]), Double.parseDouble(t[5])});
                    }
                    break;
                }
                default:
                    // SBL: the crossing bonds follow from the atoms of the group
                    break;
            }
        }
        // Groups are added in STY order only after all lines are read, so their atoms, data and
        // attachment points are complete; brackets come after adding.
        for (int idx : order) {
            Sgroup sg = sgroups.get(idx);
            mol.addSgroup(sg, true);
            if (brackets.containsKey(idx)) {
                addBrackets(sg, brackets.get(idx));
            }
        }
    }

    /** Sets the brackets of an S-group from their lines (x1, y1, x2, y2), ticks turned inwards. */
    static void addBrackets(Sgroup sg, List<double[]> lines) {
        // One call per bracket line, after the brackets are reset.
        sg.initBrackets();
        for (double[] l : lines) {
            MolImportUtil.readBrackets(sg, new DPoint3[] {new DPoint3(l[0], l[1], 0), new DPoint3(l[2], l[3], 0)},
                    false, BRACKET_TICK);
        }
    }

    // ------------------------------------------------------------------ V3000

    /** Returns the text of a V3000 line after "M  V30 ", or null. */
    private static String v30(String l) {
        return l.startsWith("M  V30 ") ? l.substring(7).trim() : null;
    }

    /** Reads the next V3000 line, joining continuation lines (ending with '-'). */
    private String nextV30() {
        StringBuilder sb = new StringBuilder();
        while (ln < lines.size()) {
            // Lines without the "M  V30 " prefix are skipped, and ln always ends past the lines
            // used. At the end of the record the text read so far is returned, possibly "".
            String l = v30(lines.get(ln++));
            if (l == null) {
                continue;
            }
            if (l.endsWith("-")) {
                // The trailing '-' is dropped with no space added. Example: "ATOMS=(3 1 2 -" then
                // "3)" joins to "ATOMS=(3 1 2 3)".
                sb.append(l, 0, l.length() - 1);
            } else {
                sb.append(l);
                break;
            }
        }
        return sb.toString();
    }

    private void readV3Ctab(Molecule mol) throws MolFormatException {
        ++ln;
        Map<Integer, MolAtom> atoms = new HashMap<Integer, MolAtom>();
        Map<Integer, MolBond> bonds = new HashMap<Integer, MolBond>();
        String section = "";
        while (ln < lines.size()) {
            String l = nextV30();
            // At the end of the record nextV30 returns "", matching nothing, and the loop ends as
            // ln reaches the size.
            if (l.startsWith("END CTAB")) {
                break;
            }
            if (l.startsWith("COUNTS")) {
                String[] t = l.substring(6).trim().split("\\s+");
                // COUNTS na nb nsg n3d chiral: the fifth value is the chiral flag.
                mol.setAbsStereo(t.length > 4 && parseInt(t[4]) == 1);
            } else if (l.startsWith("BEGIN ")) {
                section = l.substring(6).trim();
            } else if (l.startsWith("END ")) {
                section = "";
            } else if (section.equals("ATOM")) {
                readV3Atom(mol, l, atoms);
            } else if (section.equals("BOND")) {
                readV3Bond(mol, l, atoms, bonds);
            } else if (section.equals("SGROUP")) {
                readV3Sgroup(mol, l, atoms);
            } else if (section.equals("COLLECTION")) {
                readV3Collection(l, atoms);
            }
        }
    }

    /** Splits a V3000 line into tokens, keeping "(...)" lists and quoted strings whole. */
    private static List<String> tokens(String l) {
        List<String> t = new ArrayList<String>();
        int i = 0;
        while (i < l.length()) {
            while (i < l.length() && l.charAt(i) == ' ') {
                ++i;
            }
            if (i >= l.length()) {
                break;
            }
            int s = i;
            int depth = 0;
            boolean quote = false;
            // Spaces inside quotes or parentheses do not end a token. Example: ATOMS=(2 1 5) and
            // FIELDNAME="a b" each stay one token.
            while (i < l.length() && (quote || depth > 0 || l.charAt(i) != ' ')) {
                char c = l.charAt(i);
                if (c == '"') {
                    quote = !quote;
                } else if (!quote && c == '(') {
                    ++depth;
                } else if (!quote && c == ')') {
                    --depth;
                }
                ++i;
            }
            t.add(l.substring(s, i));
        }
        return t;
    }

    private static Map<String, String> keywords(List<String> t, int from) {
        Map<String, String> kw = new HashMap<String, String>();
        for (int k = from; k < t.size(); ++k) {
            String s = t.get(k);
            int e = s.indexOf('=');
            if (e > 0) {
                String v = s.substring(e + 1);
                // Quoted values lose their outer quotes, and doubled quotes become one.
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                    v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
                }
                kw.put(s.substring(0, e).toUpperCase(), v);
            }
        }
        return kw;
    }

    /** The numbers of a "(n a b c)" list, without the count. */
    private static int[] list(String s) {
        if (s == null) {
            return new int[0];
        }
        int[] v = ints(s.replace('(', ' ').replace(')', ' '));
        // The count is capped by the numbers present. Example: "(3 1 2)" gives [1, 2]; null gives
        // an empty array.
        int n = v.length == 0 ? 0 : Math.min(v[0], v.length - 1);
        int[] r = new int[n];
        System.arraycopy(v, 1, r, 0, n);
        return r;
    }

    private static void readV3Atom(Molecule mol, String l, Map<Integer, MolAtom> atoms) throws MolFormatException {
        List<String> t = tokens(l);
        if (t.size() < 6) {
            throw new MolFormatException("Invalid V3000 atom line \"" + l + "\"");
        }
        String sym = t.get(1);
        MolAtom a;
        if (sym.startsWith("[") || sym.startsWith("NOT[")) {
            boolean not = sym.startsWith("NOT");
            // Atom lists look like "[C,N,O]" or "NOT[C,N]".
            String[] els = sym.substring(sym.indexOf('[') + 1, sym.indexOf(']')).split(",");
            int[] list = new int[els.length];
            for (int k = 0; k < els.length; ++k) {
                list[k] = atno(els[k].trim());
            }
            a = new MolAtom(not ? MolAtom.NOTLIST : MolAtom.LIST);
            a.setList(list);
        } else {
            a = newAtom(sym);
        }
        a.setXYZ(parseDouble(t.get(2)), parseDouble(t.get(3)), parseDouble(t.get(4)));
        a.setAtomMap(parseInt(t.get(5)));
        Map<String, String> kw = keywords(t, 6);
        if (kw.containsKey("CHG")) {
            a.setCharge(parseInt(kw.get("CHG")));
        }
        if (kw.containsKey("RAD")) {
            int r = parseInt(kw.get("RAD"));
            a.setRadical(r == 1 ? 3 : r == 2 ? 1 : r == 3 ? 4 : 0);
        }
        if (kw.containsKey("MASS")) {
            a.setMassno(parseInt(kw.get("MASS")));
        }
        if (kw.containsKey("CFG")) {
            int p = parseInt(kw.get("CFG"));
            if (p == 1 || p == 2) {
                a.setFlags(p, 7);
            }
        }
        if (kw.containsKey("VAL")) {
            int v = parseInt(kw.get("VAL"));
            // VAL -1 means zero valence, like 15 in V2000.
            a.setValenceProp(v == -1 ? 0 : v);
        }
        if (kw.containsKey("RGROUPS")) {
            int[] r = list(kw.get("RGROUPS"));
            if (r.length > 0) {
                a.setAtno(MolAtom.RGROUP);
                // Only the first R-group number is used.
                a.setRgroup(r[0]);
            }
        }
        mol.add(a);
        // Atoms are keyed by their V3000 index, not their position, so bonds and groups can refer
        // to them.
        atoms.put(parseInt(t.get(0)), a);
    }

    private static void readV3Bond(Molecule mol, String l, Map<Integer, MolAtom> atoms, Map<Integer, MolBond> bonds)
            throws MolFormatException {
        List<String> t = tokens(l);
        if (t.size() < 4) {
            throw new MolFormatException("Invalid V3000 bond line \"" + l + "\"");
        }
        MolAtom a1 = atoms.get(parseInt(t.get(2)));
        MolAtom a2 = atoms.get(parseInt(t.get(3)));
        if (a1 == null || a2 == null) {
            throw new MolFormatException("Bond to an unknown atom: \"" + l + "\"");
        }
        int type = parseInt(t.get(1));
        MolBond b = new MolBond(a1, a2, bondType(type));
        Map<String, String> kw = keywords(t, 4);
        int cfg = kw.containsKey("CFG") ? parseInt(kw.get("CFG")) : 0;
        if (type == 1) {
            // V3000 CFG codes differ from V2000: 1 up, 3 down, 2 wavy; CFG 2 on a double bond
            // marks either cis or trans.
            b.setFlags(cfg == 1 ? UP : cfg == 3 ? DOWN : cfg == 2 ? WAVY : 0, WAVY);
        } else if (type == 2 && cfg == 2) {
            b.setFlags(CTUNSPEC, CTUNSPEC);
        }
        mol.add(b);
        bonds.put(parseInt(t.get(0)), b);
    }

    private static void readV3Sgroup(Molecule mol, String l, Map<Integer, MolAtom> atoms) {
        List<String> t = tokens(l);
        if (t.size() < 3) {
            return;
        }
        SgroupType st = sgType(t.get(1));
        Map<String, String> kw = keywords(t, 3);
        if (kw.containsKey("SUBTYPE")) {
            SgroupType sub = sgType(kw.get("SUBTYPE"));
            // A known SUBTYPE overrides the type.
            st = sub != null ? sub : st;
        }
        Sgroup sg = SgroupFactory.createSgroup(mol, st == null ? SgroupType.GENERIC : st);
        for (int i : list(kw.get("ATOMS"))) {
            MolAtom a = atoms.get(i);
            // Unknown atom indices are skipped.
            if (a != null) {
                sg.add(a);
            }
        }
        if (sg instanceof MultipleSgroup) {
            for (int i : list(kw.get("PATOMS"))) {
                ((MultipleSgroup) sg).setRepeatingUnitAtom(atoms.get(i), true);
            }
            if (kw.containsKey("MULT")) {
                ((MultipleSgroup) sg).setMultiplier(parseInt(kw.get("MULT")));
            }
        } else if (sg instanceof DataSgroup) {
            DataSgroup d = (DataSgroup) sg;
            d.setFieldName(kw.get("FIELDNAME"));
            if ("N".equals(kw.get("FIELDTYPE"))) {
                d.setFieldType(DataSgroup.FT_NUMERIC);
            }
            d.setData(kw.get("FIELDDATA"));
        } else if (kw.containsKey("LABEL")) {
            sg.setSubscript(kw.get("LABEL"));
        }
        if (sg instanceof SuperatomSgroup) {
            for (String s : t) {
                if (s.startsWith("SAP=")) {
                    // SAP=(3 atom leavingAtom id): v[0] is the count, v[1] the atom, v[3] the id,
                    // which defaults to 1 when missing or made of letters.
                    int[] v = ints(s.substring(4).replace('(', ' ').replace(')', ' ').replaceAll("[A-Za-z]", " "));
                    if (v.length >= 2 && atoms.get(v[1]) != null) {
                        ((SuperatomSgroup) sg).addAttachmentPoint(atoms.get(v[1]), v.length >= 4 ? v[3] : 1);
                    }
                }
            }
        }
        String conn = kw.get("CONNECT");
        if (conn != null) {
            sg.setConnectivity(conn.equalsIgnoreCase("HH") ? 1 : conn.equalsIgnoreCase("HT") ? 2 : 0);
        }
        List<double[]> brackets = new ArrayList<double[]>();
        for (String s : t) {
            if (s.startsWith("BRKXYZ=")) {
                // BRKXYZ=(9 x1 y1 z1 x2 y2 z2 x3 y3 z3): v[0] is the count, and only x and y of
                // the first two points are kept.
                String[] v = s.substring(7).replace('(', ' ').replace(')', ' ').trim().split("\\s+");
                brackets.add(new double[] {Double.parseDouble(v[1]), Double.parseDouble(v[2]),
                    Double.parseDouble(v[4]), Double.parseDouble(v[5])});
            }
        }
        mol.addSgroup(sg, true);
        if (!brackets.isEmpty()) {
            addBrackets(sg, brackets);
        }
    }

    private static void readV3Collection(String l, Map<Integer, MolAtom> atoms) {
        List<String> t = tokens(l);
        if (t.isEmpty() || !t.get(0).startsWith("MDLV30/STE")) {
            return;
        }
        String g = t.get(0).substring(10);
        // The text after "MDLV30/STE" gives type and number. Example: "MDLV30/STERAC2" gives type
        // 3, number 2; ABS gives number 0. Unknown types change no atom.
        int type = g.startsWith("ABS") ? 1 : g.startsWith("REL") ? 2 : g.startsWith("RAC") ? 3 : 0;
        int num = g.length() > 3 ? parseInt(g.substring(3)) : 0;
        for (int i : list(keywords(t, 1).get("ATOMS"))) {
            MolAtom a = atoms.get(i);
            if (a != null && type != 0) {
                a.setStereoGroupType(type);
                a.setStereoGroupNumber(num);
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Creates the atom of an MDL atom symbol (element, query symbols, pseudo atoms). */
    private static MolAtom newAtom(String sym) {
        int z = atno(sym);
        // Element symbols are tried first, so the switch sees only symbols that are not elements.
        if (z > 0 && z <= 118) {
            return new MolAtom(z);
        }
        switch (sym) {
            case "D":
            case "T": {
                MolAtom h = new MolAtom(1);
                h.setMassno(sym.equals("D") ? 2 : 3);
                return h;
            }
            case "A":
                return new MolAtom(MolAtom.ANY);
            case "*":
                return new MolAtom(MolAtom.STAR);
            case "Q":
                return new MolAtom(MolAtom.HETERO);
            case "R#":
                return new MolAtom(MolAtom.RGROUP);
            case "LP":
                return new MolAtom(MolAtom.LP);
            case "L":
                return new MolAtom(MolAtom.LIST);
            default: {
                // Any other symbol becomes a pseudo atom labelled with the symbol.
                MolAtom a = new MolAtom(MolAtom.PSEUDO);
                a.setAliasstr(sym);
                return a;
            }
        }
    }

    /** The S-group type of an MDL type name, or null if unknown. */
    private static SgroupType sgType(String name) {
        try {
            return SgroupType.getType(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private String line(int i) throws MolFormatException {
        if (i >= lines.size()) {
            // ln moves to the end so loops over the remaining lines stop.
            ln = lines.size();
            throw new MolFormatException("Unexpected end of MDL record");
        }
        return lines.get(i);
    }

    private static int intAt(String l, int from, int to) {
        // Missing or blank columns and non-numbers all give 0.
        if (from >= l.length()) {
            return 0;
        }
        String s = l.substring(from, Math.min(to, l.length())).trim();
        return s.isEmpty() ? 0 : parseInt(s);
    }

    private static double dblAt(String l, int from, int to) throws MolFormatException {
        String s = l.substring(Math.min(from, l.length()), Math.min(to, l.length())).trim();
        return s.isEmpty() ? 0 : parseDouble(s);
    }

    /**
     * Lenient: non-numbers give 0, unlike parseDouble, which throws.
     */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static double parseDouble(String s) throws MolFormatException {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Invalid coordinate \"" + s + "\"", ex);
        }
    }

    private static int[] ints(String s) {
        // Non-numeric tokens are dropped, which shifts positions. Example: "2 x 5" gives [2, 5].
        String[] t = s.trim().split("\\s+");
        List<Integer> l = new ArrayList<Integer>();
        for (String x : t) {
            if (!x.isEmpty()) {
                try {
                    l.add(Integer.parseInt(x));
                } catch (NumberFormatException ex) {
                    // non-numeric token: skipped
                }
            }
        }
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; ++i) {
            r[i] = l.get(i);
        }
        return r;
    }

    /** The atomic number of an element symbol, 0 if it is not one. */
    private static int atno(String symbol) {
        try {
            return PeriodicSystem.findAtomicNumber(symbol);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }
}
