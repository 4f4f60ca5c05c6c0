package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Exports CXSMILES and CXSMARTS: SMILES (SMARTS) followed by the extension block with the
 * coordinates, atom labels (aliases and special atoms), radicals and enhanced stereo groups, in
 * the notation {@link CxsmilesImport} reads.
 */
public class CxsmilesExport extends SmilesExport {

    /**
     * Whether CXSMILES can describe the molecule: it has no query atoms or bonds (lists, query
     * properties, query bond types), which need SMARTS.
     */
    public static boolean canBeDescribedByCxsmiles(Molecule mol) {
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
            if (b.isQuery() || t < MolBond.SINGLE || t > MolBond.AROMATIC && t != MolBond.COORDINATE) {
                return false;
            }
        }
        return true;
    }

    /** Whether CXSMARTS can describe the molecule: any molecule that is not an R-group structure. */
    public static boolean canBeDescribedByCxsmarts(Molecule mol) {
        return !(mol instanceof RgMolecule) || ((RgMolecule) mol).getRgroupCount() == 0;
    }

    @Override
    protected String extension(Molecule m) {
        Molecule root = m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m;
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
                sb.append(num(a.getX())).append(',').append(num(a.getY()));
                if (root.getDim() == 3) {
                    sb.append(',').append(num(a.getZ()));
                }
            }
            sb.append(')');
        }
        StringBuilder labels = new StringBuilder("$");
        boolean anyLabel = false;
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
            int p = root.getDim() == 0 ? a.getFlags() & 7 : root.getParity(outputOrder[k]);
            if ((gt == 2 || gt == 3) && (p == 1 || p == 2)) {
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
        return sb.toString();
    }

    private static StringBuilder sep(StringBuilder sb) {
        return sb.length() == 0 ? sb : sb.append(',');
    }

    private static void append(StringBuilder sb, int k) {
        if (sb.length() != 0) {
            sb.append(',');
        }
        sb.append(k);
    }

    private static String num(double d) {
        String s = String.format(Locale.ROOT, "%.4f", d);
        s = s.replaceAll("0+$", "");
        s = s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
        return s.equals("-0") ? "0" : s;
    }
}
