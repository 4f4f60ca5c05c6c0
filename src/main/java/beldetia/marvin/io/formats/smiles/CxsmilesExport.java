package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.MPoint;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Exports CXSMILES and CXSMARTS: SMILES (SMARTS) followed by the extension block with the
 * coordinates, atom labels (aliases and special atoms), radicals, enhanced stereo groups and
 * S-groups with their brackets, in the notation {@link CxsmilesImport} reads.
 */
public class CxsmilesExport extends SmilesExport {

    /**
     * Whether CXSMILES can describe the molecule: it has no query atoms or bonds (lists, query
     * properties, query bond types), which need SMARTS.
     */
    public static boolean canBeDescribedByCxsmiles(Molecule mol) {
        // For an R-group structure only the root is checked.
        Molecule m = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            int z = a.getAtno();
            if (a.isQuery() || z == MolAtom.LIST || z == MolAtom.NOTLIST) {
                return false;
            }
        }
        for (int i = 0; i < m.getBondCount(); ++i) {
            MolBond b = m.getBond(i);
            int t = b.getType();
            // Only types SINGLE to AROMATIC and COORDINATE count as plain; this relies on the
            // numeric order of the type constants.
            if (b.isQuery() || t < MolBond.SINGLE || t > MolBond.AROMATIC && t != MolBond.COORDINATE) {
                return false;
            }
        }
        return true;
    }

    /** Whether CXSMARTS can describe the molecule: any molecule that is not an R-group structure. */
    public static boolean canBeDescribedByCxsmarts(Molecule mol) {
        // An RgMolecule with no R-groups counts as a plain molecule.
        return !(mol instanceof RgMolecule) || ((RgMolecule) mol).getRgroupCount() == 0;
    }

    @Override
    protected String extension(Molecule m) {
        Molecule root = m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m;
        // Extension fields refer to atoms by output position k, through outputOrder. Without an
        // order covering every root atom, or for reactions, no extension is written.
        if (root instanceof RxnMolecule || outputOrder == null || outputOrder.length != root.getAtomCount()) {
            return "";
        }
        int n = outputOrder.length;
        StringBuilder sb = new StringBuilder();
        if (root.getDim() > 0) {
            sb.append('(');
            for (int k = 0; k < n; ++k) {
                MolAtom a = root.getAtom(outputOrder[k]);
                if (k > 0) {
                    sb.append(';');
                }
                // x,y,z; the z of 2D coordinates is left empty
                sb.append(num(a.getX())).append(',').append(num(a.getY())).append(',');
                if (root.getDim() == 3) {
                    sb.append(num(a.getZ()));
                }
            }
            sb.append(')');
        }
        // One slot per atom, left empty when the atom has no label. For three atoms with only the
        // second labelled, the field is "$;R_p;$". It is written only if some atom has a label.
        StringBuilder labels = new StringBuilder("$");
        boolean anyLabel = false;
        // TreeMaps give a fixed field order: radicals by increasing value, and stereo groups with
        // "&" keys before "o".
        Map<Integer, StringBuilder> radicals = new TreeMap<Integer, StringBuilder>();
        Map<String, StringBuilder> groups = new TreeMap<String, StringBuilder>();
        for (int k = 0; k < n; ++k) {
            MolAtom a = root.getAtom(outputOrder[k]);
            String l = CxsConstants.SpecialAtoms.getLabel(a);
            if (l == null && a.getAliasstr() != null && a.getAliasstr().length() != 0) {
                l = a.getAliasstr();
            }
            if (k > 0) {
                labels.append(';');
            }
            if (l != null) {
                labels.append(Escaping.escape(l));
                anyLabel = true;
            }
            if (a.getRadical() != 0) {
                append(radicals.computeIfAbsent(a.getRadical(), r -> new StringBuilder()), k);
            }
            int gt = a.getStereoGroupType();
            // Without coordinates the parity comes from the atom flags, otherwise from the
            // coordinates. Only atoms with parity 1 or 2 join a group.
            int p = root.getDim() == 0 ? a.getFlags() & 7 : root.getParity(outputOrder[k]);
            if ((gt == 2 || gt == 3) && (p == 1 || p == 2)) {
                // For example, stereo group type 3 with number 0 gives the key "&1".
                String key = (gt == 2 ? "o" : "&") + Math.max(1, a.getStereoGroupNumber());
                append(groups.computeIfAbsent(key, x -> new StringBuilder()), k);
            }
        }
        if (anyLabel) {
            sep(sb).append(labels).append('$');
        }
        for (Map.Entry<Integer, StringBuilder> e : radicals.entrySet()) {
            sep(sb).append('^').append(e.getKey()).append(':').append(e.getValue());
        }
        for (Map.Entry<String, StringBuilder> e : groups.entrySet()) {
            sep(sb).append(e.getKey()).append(':').append(e.getValue());
        }
        for (int s = 0; s < root.getSgroupCount(); ++s) {
            String sg = sgroup(root, root.getSgroup(s));
            if (sg != null) {
                sep(sb).append(sg);
            }
        }
        return sb.toString();
    }

    /**
     * The "Sg:type:atoms:subscript:connectivity:::(brackets)" field of an S-group, or null for
     * the types it does not describe (superatoms, amino acids, multicenter, multiple and data
     * groups).
     */
    private String sgroup(Molecule root, Sgroup sg) {
        SgroupType t = sg.getSgroupType();
        if (t == SgroupType.SUPERATOM || t == SgroupType.AMINOACID || t == SgroupType.MULTICENTER
                || t == SgroupType.MULTIPLE || t == SgroupType.DATA || sg.getAtomCount() == 0) {
            return null;
        }
        StringBuilder atoms = new StringBuilder();
        for (int k = 0; k < outputOrder.length; ++k) {
            if (sg.contains(root.getAtom(outputOrder[k]))) {
                append(atoms, k);
            }
        }
        boolean flipped = sg instanceof RepeatingUnitSgroup && ((RepeatingUnitSgroup) sg).isFlipped();
        // Connectivity 0, 1, 2 maps to eu, hh, ht; other values leave the field empty. A flipped
        // repeating unit adds ",f".
        String[] conn = {"eu", "hh", "ht"};
        StringBuilder sb = new StringBuilder("Sg:").append(t.getShortName()).append(':').append(atoms).append(':')
                .append(sg.getSubscript() == null ? "" : Escaping.escape(sg.getSubscript())).append(':')
                .append(sg.getConnectivity() >= 0 && sg.getConnectivity() <= 2 ? conn[sg.getConnectivity()] : "")
                .append(flipped ? ",f" : "").append(":::");
        String open = "(";
        for (MBracket b : sg.getBrackets()) {
            MPoint[] p = b.getPoints();
            // Only brackets with exactly four points are written.
            if (p.length != 4) {
                continue;
            }
            sb.append(open).append(b.getBracketOrientation() == MBracket.SINGLE ? "s" : "d").append(',')
                    .append("rsbc".charAt(Math.max(0, Math.min(3, b.getType())))).append(',');
            for (MPoint q : p) {
                sb.append(num(q.getLocation().x)).append(',').append(num(q.getLocation().y)).append(',');
            }
            open = ";";
        }
        // The closing parenthesis is added only if a bracket was written.
        return open.equals("(") ? sb.toString() : sb.append(')').toString();
    }

    private static StringBuilder sep(StringBuilder sb) {
        // The comma separates fields, so the first field has none.
        return sb.length() == 0 ? sb : sb.append(',');
    }

    private static void append(StringBuilder sb, int k) {
        if (sb.length() != 0) {
            sb.append(',');
        }
        sb.append(k);
    }

    private static String num(double d) {
        // Locale.ROOT keeps '.' as decimal point. Trailing zeros and a bare point are removed: 1.5
        // gives "1.5", 2.0 gives "2", and -0.00001 rounds to "-0", which is written as "0".
        String s = String.format(Locale.ROOT, "%.4f", d);
        s = s.replaceAll("0+$", "");
        s = s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
        return s.equals("-0") ? "0" : s;
    }
}
