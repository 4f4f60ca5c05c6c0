package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Exports MDL molfiles (mol), SDfiles (sdf), Rxnfiles (rxn) and RDfiles (rdf), V2000 or, with
 * the "V3" option or for more than 999 atoms or bonds, V3000. A reaction is written as an
 * Rxnfile in any of these formats. Molecules without coordinates get 2D coordinates (and
 * wedges for their stereo centers) first, unless the "omitClean0D" option is given; then the
 * atom parities are written.
 * <p>Options: "V3", "V2", "b&lt;length&gt;" (scale coordinates so that the mean bond length is
 * the given value), "omitClean0D".
 */
public class MdlExport extends MolExportModule {

    /**
     * These are bond flag bits. The stereo field is the flags masked with 0x30: 0x10 up, 0x20
     * down, both bits set wavy.
     */
    private static final int CTUNSPEC = 0x100;
    private static final int UP = 0x10;
    private static final int DOWN = 0x20;
    private static final int WAVY = 0x30;

    private String format = "mol";
    private boolean v3;
    private boolean v2;
    private boolean omitClean0D;
    private double bondLength;

    @Override
    public Object open(String fmtopts, MPropertyContainer guiProps) throws MolExportException {
        // A null option string exports a plain molfile.
        String f = fmtopts == null ? "mol" : fmtopts.toLowerCase(Locale.ROOT);
        // "sdf", "sd:" or "sd" selects an SDfile, any "rd" prefix an RDfile, and an unknown prefix
        // a molfile. For example, "sdf:V3" selects an SDfile.
        format = f.startsWith("sdf") || f.startsWith("sd:") || f.equals("sd") ? "sdf"
                : f.startsWith("rxn") ? "rxn" : f.startsWith("rdf") || f.startsWith("rd") ? "rdf" : "mol";
        // The option fields are reset before super.open parses the options through parseOption; in
        // the other order, reused options would be lost or stale ones kept.
        v3 = false;
        v2 = false;
        omitClean0D = false;
        bondLength = 0;
        super.open(fmtopts, guiProps);
        if (format.equals("rdf")) {
            // The RDfile header is written once per open and carries the current time as MM/dd/yy
            // HH:mm.
            String date = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.ROOT).format(new Date());
            return "$RDFILE 1\n$DATM    " + date + "\n";
        }
        return null;
    }

    @Override
    protected int parseOption(String opts, int i) {
        if (opts.startsWith("V3", i)) {
            v3 = true;
            return i + 2;
        }
        if (opts.startsWith("V2", i)) {
            v2 = true;
            return i + 2;
        }
        if (opts.startsWith("omitClean0D", i)) {
            omitClean0D = true;
            return i + 11;
        }
        // "b" takes the following digits, '.', 'E', '-' and 'A'. "b1.5" scales to a mean bond
        // length of 1.5, "bA" means no scaling, and a bare "b" fails.
        if (opts.charAt(i) == 'b') {
            int j = i + 1;
            while (j < opts.length() && (Character.isDigit(opts.charAt(j)) || opts.charAt(j) == '.'
                    || opts.charAt(j) == 'A' || opts.charAt(j) == 'E' || opts.charAt(j) == '-')) {
                ++j;
            }
            String v = opts.substring(i + 1, j);
            try {
                bondLength = v.equals("A") ? 0 : Double.parseDouble(v);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid bond length option \"b" + v + "\"", ex);
            }
            return j;
        }
        // Any other token goes to the inherited parser.
        return super.parseOption(opts, i);
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        // An Rgfile is only written for V2000 with R-group definitions; with V3, only the root is
        // written.
        RgMolecule rg = m instanceof RgMolecule && ((RgMolecule) m).getRgroupCount() != 0 && !v3
                ? (RgMolecule) m : null;
        if (m instanceof RgMolecule) {
            m = ((RgMolecule) m).getRoot();
        }
        StringBuilder sb = new StringBuilder();
        boolean rxn = m instanceof RxnMolecule;
        if (format.equals("rdf")) {
            sb.append(rxn ? "$RFMT\n" : "$MFMT\n");
        }
        if (rxn) {
            writeRxn((RxnMolecule) m, sb);
        } else if (rg != null) {
            writeRgfile(rg, sb);
        } else {
            // an R-group molecule's root without a name of its own is written under the record's name
            String name = m != mol && (m.getName() == null || m.getName().isEmpty()) ? mol.getName() : m.getName();
            // same is true when m is the caller's own molecule; prepare then clones it before
            // laying it out.
            writeMolfile(prepare(m, m == mol), name, sb);
        }
        // Properties come from the record molecule itself, not its root, and null values are
        // skipped.
        if (format.equals("sdf") || format.equals("rdf")) {
            MPropertyContainer pc = mol.properties();
            for (String key : pc.getKeys()) {
                String v = MPropHandler.convertToString(pc, key);
                if (v == null) {
                    continue;
                }
                if (format.equals("sdf")) {
                    // An SDfile field is the ">  <key>" line, the value, then a blank line. "$$$$"
                    // closes the record.
                    sb.append(">  <").append(key).append(">\n").append(v).append("\n\n");
                } else {
                    sb.append("$DTYPE ").append(key).append('\n').append("$DATUM ").append(v).append('\n');
                }
            }
            if (format.equals("sdf")) {
                sb.append("$$$$\n");
            }
        }
        return sb.toString();
    }

    /** A copy with 2D coordinates for a molecule without coordinates, scaled if asked. */
    private Molecule prepare(Molecule m, boolean same) {
        Molecule w = m;
        // A single atom gets no layout, and "omitClean0D" keeps a molecule without coordinates as
        // it is.
        if (m.getDim() == 0 && !omitClean0D && m.getAtomCount() > 1) {
            w = same ? m.cloneMolecule() : m;
            CdkConverter.layout2D(w);
        }
        // stereo read without coordinates that a clean before the export did not keep
        w = CdkConverter.restoreStereo(w);
        // Scaling needs bonds and coordinates. Example: bonds of 1.0 and 2.0 have a mean of 1.5,
        // so "b3" gives a factor of 2.
        if (bondLength > 0 && w.getBondCount() > 0 && w.getDim() > 0) {
            double sum = 0;
            for (int i = 0; i < w.getBondCount(); ++i) {
                sum += w.getBond(i).getLength();
            }
            double f = bondLength / (sum / w.getBondCount());
            // w is only cloned if it is not already a copy, so the caller's coordinates are not
            // scaled.
            if (w == m) {
                w = m.cloneMolecule();
            }
            for (int i = 0; i < w.getAtomCount(); ++i) {
                MolAtom a = w.getAtom(i);
                a.setXYZ(a.getX() * f, a.getY() * f, a.getZ() * f);
            }
        }
        return w;
    }

    private boolean useV3(Molecule m) {
        // "V3" overrides "V2". Without "V2", more than 999 atoms or bonds need V3000, because
        // V2000 counts are three columns wide; 1000 atoms switch to V3000.
        return v3 || !v2 && (m.getAtomCount() > 999 || m.getBondCount() > 999);
    }

    // ------------------------------------------------------------------ rxnfile

    private void writeRxn(RxnMolecule rxn, StringBuilder sb) {
        Molecule[][] parts = {rxn.getReactants(), rxn.getProducts(), rxn.getAgents()};
        // Agents are only counted when present, so the counts line then holds two numbers instead
        // of three.
        boolean three = parts[2].length != 0;
        boolean rv3 = v3;
        for (Molecule[] p : parts) {
            for (Molecule c : p) {
                // One component that needs V3000 makes the whole Rxnfile V3000.
                rv3 |= useV3(c);
            }
        }
        if (rv3) {
            sb.append("$RXN V3000\n").append(rxn.getName()).append("\n      Beldetia\n\n");
            sb.append("M  V30 COUNTS ").append(parts[0].length).append(' ').append(parts[1].length);
            if (three) {
                sb.append(' ').append(parts[2].length);
            }
            sb.append('\n');
            String[] names = {"REACTANT", "PRODUCT", "AGENT"};
            for (int k = 0; k < 3; ++k) {
                if (k == 2 && !three) {
                    break;
                }
                sb.append("M  V30 BEGIN ").append(names[k]).append('\n');
                for (Molecule c : parts[k]) {
                    // In a V3000 Rxnfile the components have no header lines, so their names are
                    // not written.
                    writeV3Ctab(prepare(c, true), sb);
                }
                sb.append("M  V30 END ").append(names[k]).append('\n');
            }
            sb.append("M  END\n");
            return;
        }
        sb.append("$RXN\n").append(rxn.getName()).append("\n      Beldetia\n\n");
        // The counts are three columns wide, which allows at most 999 components of each kind.
        sb.append(String.format(Locale.ROOT, "%3d%3d", parts[0].length, parts[1].length));
        if (three) {
            sb.append(String.format(Locale.ROOT, "%3d", parts[2].length));
        }
        sb.append('\n');
        // The blocks follow the order of the counts line: reactants, products, agents.
        for (Molecule[] p : parts) {
            for (Molecule c : p) {
                sb.append("$MOL\n");
                writeMolfile(prepare(c, true), c.getName(), sb);
            }
        }
    }

    // ------------------------------------------------------------------ molfile

    // ------------------------------------------------------------------ Rgfile

    /**
     * Writes a V2000 Rgfile: the root, then the members of each R-group definition, whose
     * attachment point atoms are written as "M  APO" of their neighbours.
     */
    private void writeRgfile(RgMolecule rg, StringBuilder sb) {
        Molecule root = prepare(rg.getRoot(), true);
        sb.append("$MDL  REV  1\n$MOL\n$HDR\n");
        writeHeader(root, rg.getName(), sb);
        sb.append("$END HDR\n$CTAB\n");
        writeV2Ctab(root, sb);
        sb.append("$END CTAB\n");
        for (int i = 0; i < rg.getRgroupCount(); ++i) {
            // The R-group number is right-aligned in four columns.
            sb.append("$RGP\n").append(String.format(Locale.ROOT, "%4d\n", rg.getRgroupId(i)));
            for (int j = 0; j < rg.getRgroupMemberCount(i); ++j) {
                // The member is cloned, so removing its attachment atoms leaves the R-group
                // definition unchanged.
                Molecule member = rg.getRgroupMember(i, j).cloneMolecule();
                // The loop runs backwards, because removing an atom shifts the indices after it.
                for (int k = member.getAtomCount() - 1; k >= 0; --k) {
                    MolAtom a = member.getAtom(k);
                    // The neighbour of a single-bonded attachment atom gets APO bit 2 for order 2
                    // and bit 1 for any other order; both together give 3.
                    if (a.getAtno() == MolAtom.RGROUP_ATTACHMENT && a.getBondCount() == 1) {
                        MolAtom l = a.getLigand(0);
                        l.setAttach(l.getAttach() | (a.getRgroupAttachmentPointOrder() == 2 ? 2 : 1));
                        member.removeAtom(a);
                    }
                }
                sb.append("$CTAB\n");
                // The member is already a copy, so prepare need not clone it again.
                writeV2Ctab(prepare(member, false), sb);
                sb.append("$END CTAB\n");
            }
            sb.append("$END RGP\n");
        }
        sb.append("$END MOL\n");
    }

    private void writeMolfile(Molecule m, String name, StringBuilder sb) {
        writeHeader(m, name, sb);
        if (useV3(m)) {
            // In V3000 the V2000 counts line holds zeros; the real counts are in the COUNTS line
            // of the CTAB.
            sb.append("  0  0  0     0  0            999 V3000\n");
            writeV3Ctab(m, sb);
            sb.append("M  END\n");
        } else {
            writeV2Ctab(m, sb);
        }
    }

    /** The three header lines of a molfile: name, program line, comment. */
    private static void writeHeader(Molecule m, String name, StringBuilder sb) {
        sb.append(name == null ? "" : name).append('\n');
        String dim = m.getDim() == 3 ? "3D" : "2D";
        // Two blank initials, the eight-character program name, the ten-digit date and the
        // dimension code fill the fixed columns. A molecule without coordinates is marked 2D.
        sb.append("  Beldetia").append(new SimpleDateFormat("MMddyyHHmm", Locale.ROOT).format(new Date()))
                .append(dim).append('\n');
        String c = m.getComment();
        // The comment must stay on one line, so newlines become spaces.
        sb.append(c == null ? "" : c.replace('\n', ' ')).append('\n');
    }

    private static String symbol(MolAtom a) {
        switch (a.getAtno()) {
            case MolAtom.ANY:
                return "A";
            case MolAtom.HETERO:
                return "Q";
            case MolAtom.LIST:
            case MolAtom.NOTLIST:
                return "L";
            case MolAtom.RGROUP:
                return "R#";
            case MolAtom.LP:
                return "LP";
            case MolAtom.STAR:
                return "*";
            case MolAtom.PSEUDO: {
                String s = a.getAliasstr();
                // An alias is only used as the symbol if it fits the three-column field without
                // spaces; otherwise the atom is written as "A".
                return s != null && s.length() != 0 && s.length() <= 3 && s.indexOf(' ') < 0 ? s : "A";
            }
            default:
                // Atomic numbers outside 1..118 are written as "A".
                return a.getAtno() > 0 && a.getAtno() <= 118 ? PeriodicSystem.getSymbol(a.getAtno()) : "A";
        }
    }

    private static int parity(Molecule m, int i) {
        int p = m.getDim() == 0 ? m.getAtom(i).getFlags() & 7 : m.getParity(i);
        // Parity 3 (either) is kept; any other value outside 1..2 is written as 0.
        return p == 1 || p == 2 || p == 3 ? p : 0;
    }

    private static int mdlBondType(MolBond b) {
        int t = b.getType();
        switch (t) {
            case MolBond.SINGLE:
            case MolBond.DOUBLE:
            case MolBond.TRIPLE:
            case MolBond.AROMATIC:
            case MolBond.SINGLE_OR_DOUBLE:
            case MolBond.SINGLE_OR_AROMATIC:
            case MolBond.DOUBLE_OR_AROMATIC:
                return t;
            // A coordinate bond is 9, and every unlisted type becomes 8 (any).
            case MolBond.COORDINATE:
                return 9;
            default:
                return 8;
        }
    }

    private static int mdlRadical(int r) {
        // This maps to the MDL codes 1 singlet, 2 doublet, 3 triplet: 1 becomes 2, 3 becomes 1,
        // and 2 and 4 become 3. Anything else is 0.
        return r == 1 ? 2 : r == 3 ? 1 : r == 2 || r == 4 ? 3 : 0;
    }

    private void writeV2Ctab(Molecule m, StringBuilder sb) {
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        // The fifth count is the chiral flag; "999 V2000" closes the line.
        sb.append(String.format(Locale.ROOT, "%3d%3d%3d%3d%3d%3d%3d%3d%3d%3d%3d V2000\n",
                na, nb, 0, 0, m.isAbsStereo() ? 1 : 0, 0, 0, 0, 0, 0, 999));
        List<String> chg = new ArrayList<String>();
        List<String> rad = new ArrayList<String>();
        List<String> iso = new ArrayList<String>();
        List<String> rgp = new ArrayList<String>();
        List<String> apo = new ArrayList<String>();
        StringBuilder tail = new StringBuilder();
        for (int i = 0; i < na; ++i) {
            MolAtom a = m.getAtom(i);
            int ch = a.getCharge();
            // The old charge column holds 4 - charge for -3..+3: +3 gives 1, -1 gives 5, and 0 or
            // out of range gives 0. The exact charge always goes to "M  CHG".
            int cc = ch >= -3 && ch <= 3 && ch != 0 ? 4 - ch : 0;
            int val = a.getValenceProp();
            // A valence of zero is written as 15, and an unset (negative) valence as 0.
            int vvv = val == 0 ? 15 : val > 0 ? val : 0;
            // Coordinates take ten columns with four decimals. The atom map goes to its own
            // column, and the hydrogen and stereo care fields stay 0.
            sb.append(String.format(Locale.ROOT, "%10s%10s%10s %-3s%2d%3d%3d%3d%3d%3d%3d%3d%3d%3d%3d%3d\n",
                    num(a.getX()), num(a.getY()), num(a.getZ()), symbol(a), 0, cc, parity(m, i), 0, 0, vvv, 0, 0, 0,
                    a.getAtomMap(), 0, 0));
            if (ch != 0) {
                chg.add(String.format(Locale.ROOT, " %3d %3d", i + 1, ch));
            }
            if (a.getRadical() != 0) {
                rad.add(String.format(Locale.ROOT, " %3d %3d", i + 1, mdlRadical(a.getRadical())));
            }
            if (a.getMassno() > 0) {
                iso.add(String.format(Locale.ROOT, " %3d %3d", i + 1, a.getMassno()));
            }
            if (a.getAtno() == MolAtom.RGROUP) {
                rgp.add(String.format(Locale.ROOT, " %3d %3d", i + 1, a.getRgroup()));
            }
            if (a.getAttach() != 0) {
                apo.add(String.format(Locale.ROOT, " %3d %3d", i + 1, a.getAttach()));
            }
            if (a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST) {
                int[] l = a.getList();
                int n = l == null ? 0 : l.length;
                // "M  ALS" lists the atom, the count, T for a NOT list or F otherwise, then the
                // symbols four columns wide each.
                tail.append(String.format(Locale.ROOT, "M  ALS %3d%3d %s ", i + 1, n,
                        a.getAtno() == MolAtom.NOTLIST ? "T" : "F"));
                for (int k = 0; k < n; ++k) {
                    tail.append(String.format(Locale.ROOT, "%-4s", PeriodicSystem.getSymbol(l[k])));
                }
                tail.append('\n');
            }
            String alias = a.getAliasstr();
            // An alias is only written when it differs from the symbol already in the atom line.
            if (alias != null && alias.length() != 0 && !alias.equals(symbol(a))) {
                tail.append(String.format(Locale.ROOT, "A  %3d\n", i + 1)).append(alias).append('\n');
            }
        }
        for (int i = 0; i < nb; ++i) {
            MolBond b = m.getBond(i);
            int t = mdlBondType(b);
            int st = 0;
            // On single bonds, up is 1, down is 6 and wavy is 4. On a double bond, CTUNSPEC gives
            // 3 (cis or trans).
            int s1 = b.getFlags() & WAVY;
            if (t == 1) {
                st = s1 == UP ? 1 : s1 == DOWN ? 6 : s1 == WAVY ? 4 : 0;
            } else if (t == 2 && (b.getFlags() & CTUNSPEC) != 0) {
                st = 3;
            }
            // Atom numbers are 1-based, and a coordinate bond (9) is written as single.
            sb.append(String.format(Locale.ROOT, "%3d%3d%3d%3d  0  0  0\n",
                    m.indexOf(b.getAtom1()) + 1, m.indexOf(b.getAtom2()) + 1, t == 9 ? 1 : t, st));
        }
        // Atom lists and aliases come first, then the property blocks, the S-groups and "M  END".
        sb.append(tail);
        props(sb, "CHG", chg);
        props(sb, "RAD", rad);
        props(sb, "ISO", iso);
        props(sb, "RGP", rgp);
        props(sb, "APO", apo);
        writeV2Sgroups(m, sb);
        sb.append("M  END\n");
    }

    private static void props(StringBuilder sb, String key, List<String> items) {
        // At most eight entries fit on one line: 19 charges give lines of 8, 8 and 3.
        for (int k = 0; k < items.size(); k += 8) {
            int n = Math.min(8, items.size() - k);
            sb.append("M  ").append(key).append(String.format(Locale.ROOT, "%3d", n));
            for (int j = k; j < k + n; ++j) {
                sb.append(items.get(j));
            }
            sb.append('\n');
        }
    }

    private static String mdlType(Sgroup sg) {
        // Types without a molfile name are written as GEN.
        String s = sg.getSgroupType().getMolfileName();
        return s == null ? "GEN" : s;
    }

    private void writeV2Sgroups(Molecule m, StringBuilder sb) {
        int n = m.getSgroupCount();
        if (n == 0) {
            return;
        }
        List<String> sty = new ArrayList<String>();
        for (int k = 0; k < n; ++k) {
            sty.add(String.format(Locale.ROOT, " %3d %3s", k + 1, mdlType(m.getSgroup(k))));
        }
        props(sb, "STY", sty);
        for (int k = 0; k < n; ++k) {
            Sgroup sg = m.getSgroup(k);
            int idx = k + 1;
            List<String> atoms = new ArrayList<String>();
            for (int i = 0; i < sg.getAtomCount(); ++i) {
                int ai = m.indexOf(sg.getAtom(i));
                // Atoms not in this molecule (index -1) are left out.
                if (ai >= 0) {
                    atoms.add(String.format(Locale.ROOT, " %3d", ai + 1));
                }
            }
            // At most 15 atoms fit on one line.
            for (int j = 0; j < atoms.size(); j += 15) {
                int c = Math.min(15, atoms.size() - j);
                sb.append(String.format(Locale.ROOT, "M  SAL %3d%3d", idx, c));
                for (int i = j; i < j + c; ++i) {
                    sb.append(atoms.get(i));
                }
                sb.append('\n');
            }
            if (sg instanceof DataSgroup) {
                DataSgroup d = (DataSgroup) sg;
                String fn = d.getFieldName() == null ? "" : d.getFieldName();
                // The field name is padded to 30 columns; the type is N for numeric and F for
                // everything else.
                sb.append(String.format(Locale.ROOT, "M  SDT %3d %-30s%s\n", idx, fn,
                        d.getFieldType() == DataSgroup.FT_NUMERIC ? "N" : "F"));
                String data = d.getData() == null ? "" : d.getData();
                // Data is cut into 69-character pieces: SCD lines for all but the last, SED for
                // the last. 150 characters give 69, 69 and 12. Empty data still gives one empty
                // SED line.
                for (int j = 0; j < data.length() || j == 0; j += 69) {
                    String part = data.substring(j, Math.min(data.length(), j + 69));
                    boolean last = j + 69 >= data.length();
                    sb.append(String.format(Locale.ROOT, "M  %s %3d %s\n", last ? "SED" : "SCD", idx, part));
                    if (data.isEmpty()) {
                        break;
                    }
                }
            } else if (sg instanceof MultipleSgroup) {
                MultipleSgroup ms = (MultipleSgroup) sg;
                // SMT carries the multiplier here and the subscript label for other types.
                sb.append(String.format(Locale.ROOT, "M  SMT %3d %d\n", idx, ms.getMultiplier()));
                List<String> pa = new ArrayList<String>();
                for (int i = 0; i < sg.getAtomCount(); ++i) {
                    // SPA holds only the atoms of the repeating unit.
                    if (ms.isRepeatingUnitAtom(sg.getAtom(i)) && m.indexOf(sg.getAtom(i)) >= 0) {
                        pa.add(String.format(Locale.ROOT, " %3d", m.indexOf(sg.getAtom(i)) + 1));
                    }
                }
                for (int j = 0; j < pa.size(); j += 15) {
                    int c = Math.min(15, pa.size() - j);
                    sb.append(String.format(Locale.ROOT, "M  SPA %3d%3d", idx, c));
                    for (int i = j; i < j + c; ++i) {
                        sb.append(pa.get(i));
                    }
                    sb.append('\n');
                }
            } else if (sg.getSubscript() != null && sg.getSubscript().length() != 0) {
                sb.append(String.format(Locale.ROOT, "M  SMT %3d %s\n", idx, sg.getSubscript()));
            }
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup sup = (SuperatomSgroup) sg;
                for (int order : sup.getAttachmentPointOrders()) {
                    MolAtom a = sup.getAttachmentPoint(order).getAtom();
                    if (m.indexOf(a) >= 0) {
                        // SAP fields: S-group, count 1, attachment atom, leaving atom 0, then the
                        // order.
                        sb.append(String.format(Locale.ROOT, "M  SAP %3d  1 %3d   0 %-2d\n",
                                idx, m.indexOf(a) + 1, order));
                    }
                }
            }
            writeV2Structure(m, sg, idx, sb);
        }
    }

    /** The repeat pattern (SCN), the crossing bonds (SBL) and the brackets (SDI) of an S-group. */
    private static void writeV2Structure(Molecule m, Sgroup sg, int idx, StringBuilder sb) {
        if (sg.getConnectivity() == 1 || sg.getConnectivity() == 2) {
            // Connectivity 1 is head-to-head and 2 head-to-tail; other values write no SCN line.
            sb.append(String.format(Locale.ROOT, "M  SCN  1 %3d %-3s\n", idx, sg.getConnectivity() == 1 ? "HH" : "HT"));
        }
        // Data S-groups get no crossing bonds.
        MolBond[] xb = sg instanceof DataSgroup ? new MolBond[0] : sg.findCrossingBonds();
        for (int j = 0; j < xb.length; j += 15) {
            int c = Math.min(15, xb.length - j);
            sb.append(String.format(Locale.ROOT, "M  SBL %3d%3d", idx, c));
            for (int i = j; i < j + c; ++i) {
                sb.append(String.format(Locale.ROOT, " %3d", m.indexOf(xb[i]) + 1));
            }
            sb.append('\n');
        }
        for (double[] l : bracketLines(sg)) {
            sb.append(String.format(Locale.ROOT, "M  SDI %3d  4 %9.4f %9.4f %9.4f %9.4f\n", idx, l[0], l[1], l[2], l[3]));
        }
    }

    /**
     * The bracket lines (x1, y1, x2, y2) of an S-group: a single bracket is the line between its
     * outer ends, a bracket pair the left and right edges of its rectangle.
     */
    static List<double[]> bracketLines(Sgroup sg) {
        List<double[]> lines = new ArrayList<double[]>();
        for (MBracket b : sg.getBrackets()) {
            MPoint[] mp = b.getPoints();
            DPoint3[] p = new DPoint3[mp.length];
            for (int i = 0; i < p.length; i++) {
                p[i] = mp[i].getLocation();
            }
            // A single bracket with four points becomes its first-to-last line. Any other bracket
            // becomes the two side edges of its bounding box.
            if (b.getBracketOrientation() == MBracket.SINGLE && p.length == 4) {
                lines.add(new double[] {p[0].x, p[0].y, p[3].x, p[3].y});
            } else if (p.length > 0) {
                // With x in 0..2 and y in 0..1 the edges are (0,0,0,1) and (2,1,2,0).
                double x0 = p[0].x, x1 = x0, y0 = p[0].y, y1 = y0;
                for (DPoint3 q : p) {
                    x0 = Math.min(x0, q.x);
                    x1 = Math.max(x1, q.x);
                    y0 = Math.min(y0, q.y);
                    y1 = Math.max(y1, q.y);
                }
                lines.add(new double[] {x0, y0, x0, y1});
                lines.add(new double[] {x1, y1, x1, y0});
            }
        }
        return lines;
    }

    // ------------------------------------------------------------------ V3000

    private static void v30(StringBuilder sb, String s) {
        String line = "M  V30 " + s;
        // A line over 80 characters is cut after 79 characters with "-" as the continuation mark,
        // and the rest goes on after a new prefix. 100 characters give 80 and 28.
        while (line.length() > 80) {
            sb.append(line, 0, 79).append("-\n");
            line = "M  V30 " + line.substring(79);
        }
        sb.append(line).append('\n');
    }

    private static String num(double d) {
        String s = String.format(Locale.ROOT, "%.4f", d);
        // Values like -0.00001 round to "-0.0000", which is written without the sign.
        return s.equals("-0.0000") ? "0.0000" : s;
    }

    private void writeV3Ctab(Molecule m, StringBuilder sb) {
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        v30(sb, "BEGIN CTAB");
        // The COUNTS fields are atoms, bonds, S-groups, 0, then the chiral flag.
        v30(sb, "COUNTS " + na + " " + nb + " " + m.getSgroupCount() + " 0 " + (m.isAbsStereo() ? 1 : 0));
        v30(sb, "BEGIN ATOM");
        // Slots 1..99 hold OR groups and 101..199 AND groups; slots 0 and 100 are never used.
        List<Integer>[] groups = newGroups();
        for (int i = 0; i < na; ++i) {
            MolAtom a = m.getAtom(i);
            StringBuilder l = new StringBuilder();
            String sym = symbol(a);
            if (a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST) {
                int[] list = a.getList();
                StringBuilder s = new StringBuilder(a.getAtno() == MolAtom.NOTLIST ? "NOT[" : "[");
                for (int k = 0; list != null && k < list.length; ++k) {
                    s.append(k == 0 ? "" : ",").append(PeriodicSystem.getSymbol(list[k]));
                }
                sym = s.append(']').toString();
            }
            // The atom map is always written, as 0 when unset.
            l.append(i + 1).append(' ').append(sym).append(' ').append(num(a.getX())).append(' ')
                    .append(num(a.getY())).append(' ').append(num(a.getZ())).append(' ').append(a.getAtomMap());
            if (a.getCharge() != 0) {
                l.append(" CHG=").append(a.getCharge());
            }
            if (a.getRadical() != 0) {
                l.append(" RAD=").append(mdlRadical(a.getRadical()));
            }
            if (a.getMassno() > 0) {
                l.append(" MASS=").append(a.getMassno());
            }
            int p = parity(m, i);
            if (p != 0) {
                l.append(" CFG=").append(p);
            }
            if (a.getValenceProp() >= 0) {
                // In V3000, a valence of zero is -1, and a negative (unset) valence is left out.
                l.append(" VAL=").append(a.getValenceProp() == 0 ? -1 : a.getValenceProp());
            }
            if (a.getAtno() == MolAtom.RGROUP) {
                l.append(" RGROUPS=(1 ").append(a.getRgroup()).append(')');
            }
            v30(sb, l.toString());
            int gt = a.getStereoGroupType();
            // Only atoms of parity 1 or 2 go into collections. ABS atoms need none.
            if (p == 1 || p == 2) {
                // Group numbers are clamped to 1..99, so 0 becomes 1 and 150 becomes 99.
                int num = Math.max(1, Math.min(99, a.getStereoGroupNumber()));
                if (gt == 2) {
                    groups[num].add(i + 1);
                } else if (gt == 3) {
                    groups[100 + num].add(i + 1);
                }
            }
        }
        v30(sb, "END ATOM");
        if (nb > 0) {
            v30(sb, "BEGIN BOND");
            for (int i = 0; i < nb; ++i) {
                MolBond b = m.getBond(i);
                int t = mdlBondType(b);
                int s1 = b.getFlags() & WAVY;
                int cfg = 0;
                if (t == 1) {
                    // V3000 codes: up is 1, down is 3, and wavy or an unspecified double bond is
                    // 2.
                    cfg = s1 == UP ? 1 : s1 == DOWN ? 3 : s1 == WAVY ? 2 : 0;
                } else if (t == 2 && (b.getFlags() & CTUNSPEC) != 0) {
                    cfg = 2;
                }
                // Unlike in V2000, a coordinate bond keeps type 9.
                v30(sb, (i + 1) + " " + t + " " + (m.indexOf(b.getAtom1()) + 1) + " " + (m.indexOf(b.getAtom2()) + 1)
                        + (cfg != 0 ? " CFG=" + cfg : ""));
            }
            v30(sb, "END BOND");
        }
        writeV3Sgroups(m, sb);
        StringBuilder coll = new StringBuilder();
        for (int k = 0; k < groups.length; ++k) {
            if (!groups[k].isEmpty()) {
                // OR group 2 becomes "MDLV30/STEREL2"; AND group 1 (slot 101) becomes
                // "MDLV30/STERAC1".
                coll.append("MDLV30/STE").append(k < 100 ? "REL" + k : "RAC" + (k - 100)).append(" ATOMS=(")
                        .append(groups[k].size());
                for (int a : groups[k]) {
                    coll.append(' ').append(a);
                }
                coll.append(")\n");
            }
        }
        if (coll.length() != 0) {
            v30(sb, "BEGIN COLLECTION");
            // Each collection line goes through v30, so long atom lists wrap.
            for (String l : coll.toString().split("\n")) {
                v30(sb, l);
            }
            v30(sb, "END COLLECTION");
        }
        v30(sb, "END CTAB");
    }

    @SuppressWarnings("unchecked")
    private static List<Integer>[] newGroups() {
        List<Integer>[] g = new List[200];
        for (int k = 0; k < g.length; ++k) {
            g[k] = new ArrayList<Integer>();
        }
        return g;
    }

    private static String quote(String s) {
        // An empty string or one with spaces or quotes is quoted, with inner quotes doubled: a"b
        // becomes "a""b".
        return s.indexOf(' ') >= 0 || s.indexOf('"') >= 0 || s.isEmpty() ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    private void writeV3Sgroups(Molecule m, StringBuilder sb) {
        int n = m.getSgroupCount();
        if (n == 0) {
            return;
        }
        v30(sb, "BEGIN SGROUP");
        for (int k = 0; k < n; ++k) {
            Sgroup sg = m.getSgroup(k);
            StringBuilder l = new StringBuilder();
            // The S-group number and its external index are both k + 1.
            l.append(k + 1).append(' ').append(mdlType(sg)).append(' ').append(k + 1);
            List<Integer> atoms = new ArrayList<Integer>();
            for (int i = 0; i < sg.getAtomCount(); ++i) {
                if (m.indexOf(sg.getAtom(i)) >= 0) {
                    atoms.add(m.indexOf(sg.getAtom(i)) + 1);
                }
            }
            l.append(" ATOMS=(").append(atoms.size());
            for (int a : atoms) {
                l.append(' ').append(a);
            }
            l.append(')');
            if (sg instanceof DataSgroup) {
                DataSgroup d = (DataSgroup) sg;
                l.append(" FIELDNAME=").append(quote(d.getFieldName() == null ? "" : d.getFieldName()));
                if (d.getFieldType() == DataSgroup.FT_NUMERIC) {
                    l.append(" FIELDTYPE=N");
                }
                l.append(" FIELDDATA=").append(quote(d.getData() == null ? "" : d.getData()));
            } else if (sg instanceof MultipleSgroup) {
                MultipleSgroup ms = (MultipleSgroup) sg;
                l.append(" MULT=").append(ms.getMultiplier());
                List<Integer> pa = new ArrayList<Integer>();
                for (int i = 0; i < sg.getAtomCount(); ++i) {
                    if (ms.isRepeatingUnitAtom(sg.getAtom(i)) && m.indexOf(sg.getAtom(i)) >= 0) {
                        pa.add(m.indexOf(sg.getAtom(i)) + 1);
                    }
                }
                l.append(" PATOMS=(").append(pa.size());
                for (int a : pa) {
                    l.append(' ').append(a);
                }
                l.append(')');
            } else if (sg.getSubscript() != null && sg.getSubscript().length() != 0) {
                l.append(" LABEL=").append(quote(sg.getSubscript()));
            }
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup sup = (SuperatomSgroup) sg;
                for (int order : sup.getAttachmentPointOrders()) {
                    MolAtom a = sup.getAttachmentPoint(order).getAtom();
                    if (m.indexOf(a) >= 0) {
                        // SAP=(3 atom leaving-atom order), with the leaving atom always 0.
                        l.append(" SAP=(3 ").append(m.indexOf(a) + 1).append(" 0 ").append(order).append(')');
                    }
                }
            }
            if (sg.getConnectivity() == 1 || sg.getConnectivity() == 2) {
                l.append(" CONNECT=").append(sg.getConnectivity() == 1 ? "HH" : "HT");
            }
            MolBond[] xb = sg instanceof DataSgroup ? new MolBond[0] : sg.findCrossingBonds();
            if (xb.length != 0) {
                l.append(" XBONDS=(").append(xb.length);
                for (MolBond b : xb) {
                    l.append(' ').append(m.indexOf(b) + 1);
                }
                l.append(')');
            }
            for (double[] b : bracketLines(sg)) {
                // BRKXYZ holds nine values, three 3D points; z and the third point are always 0.
                l.append(String.format(Locale.ROOT, " BRKXYZ=(9 %.4f %.4f 0 %.4f %.4f 0 0 0 0)", b[0], b[1], b[2], b[3]));
            }
            v30(sb, l.toString());
        }
        v30(sb, "END SGROUP");
    }
}
