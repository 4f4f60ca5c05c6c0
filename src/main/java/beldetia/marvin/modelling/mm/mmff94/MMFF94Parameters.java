package beldetia.marvin.modelling.mm.mmff94;

import org.openscience.cdk.forcefield.mmff.Mmff;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The published MMFF94 parameter tables, read once from the resources of the CDK force field
 * library: atom type properties (MMFFPROP), bond, angle, stretch-bend, torsion and out-of-plane
 * parameters (mmff94.prm, keyed there by CDK's symbolic names and here by the numeric MMFF
 * types), van der Waals parameters (mmffvdw.prm) and the default stretch-bend rule (mmffdfsb.par).
 * Keys are stored in every equivalent atom order, so a lookup needs no canonical ordering. The
 * wildcard type is 0. The library's file holds the force constants multiplied by 143.9325 / 2 and
 * the torsion barriers as V1/2, -V2/2, V3/2; they are turned back into the published units
 * (mdyne/A, mdyne A/rad^2, kcal/mol) here.
 */
final class MMFF94Parameters {

    private static final String MMFF = "org/openscience/cdk/forcefield/mmff/";
    private static final String DATA = "org/openscience/cdk/modeling/forcefield/data/";

    /**
     * This is 71.96625, so a stored constant of 71.96625 comes back as 1.0 in the published units.
     */
    private static final double SCALE = 143.9325 / 2;

    private static MMFF94Parameters instance;

    /** MMFF symbolic type (as CDK's atom typer names it) to numeric type. */
    final Map<String, Integer> symbolicType = new HashMap<String, Integer>();
    /** MMFFPROP columns by numeric type: aspec, crd, val, pilp, mltb, arom, lin, sbmb. */
    final int[][] prop = new int[100][];
    /** alpha, N, A, G and 1 for donors, 2 for acceptors, 0 otherwise, by numeric type. */
    final double[][] vdw = new double[100][];
    final Map<Long, double[]> bond = new HashMap<Long, double[]>();
    final Map<Long, double[]> angle = new HashMap<Long, double[]>();
    final Map<Long, double[]> strbnd = new HashMap<Long, double[]>();
    final Map<Long, double[]> torsion = new HashMap<Long, double[]>();
    final Map<Long, double[]> oop = new HashMap<Long, double[]>();
    /** Default stretch-bend constants by periodic table rows (i, j, k). */
    final Map<Long, double[]> dfsb = new HashMap<Long, double[]>();

    /**
     * The tables are loaded once under the class lock. A failure leaves instance null, so the next
     * call reads the files again. Parse errors, such as a bad number or a type of 100 or more,
     * arrive as RuntimeException and are reported the same way.
     */
    static synchronized MMFF94Parameters get() throws MMFF94Exception {
        if (instance == null) {
            try {
                instance = new MMFF94Parameters();
            } catch (IOException | RuntimeException e) {
                throw new MMFF94Exception("MMFF94 parameters cannot be read", e);
            }
        }
        return instance;
    }

    /**
     * Packs up to five types below 128 in base 128, with the count in the low three bits, so keys
     * of different lengths never collide. For example key(1, 2, 3) = ((1*128+2)*128+3)*8+3 =
     * 133147; five values need 38 bits.
     */
    static long key(int... t) {
        long k = 0;
        for (int x : t) {
            k = k * 128 + x;
        }
        return k * 8 + t.length;
    }

    private MMFF94Parameters() throws IOException {
        Map<String, Integer> cdkName = new HashMap<String, Integer>();
        // The wildcard of the parameter files maps to type 0.
        cdkName.put("*", 0);
        for (String[] f : read(MMFF + "mmff-symb-mapping.tsv")) {
            // Header lines and other lines without a numeric type in the second column are
            // skipped.
            if (f.length >= 3 && f[1].matches("\\d+")) {
                symbolicType.put(f[0], Integer.valueOf(f[1]));
                cdkName.put(f[2], Integer.valueOf(f[1]));
            }
        }
        for (String[] f : read(MMFF + "MMFFPROP.PAR")) {
            if (f.length >= 9 && f[0].matches("\\d+")) {
                int[] p = new int[8];
                for (int i = 0; i < 8; i++) {
                    p[i] = Integer.parseInt(f[i + 1]);
                }
                // The type indexes the 100-slot table, so a type of 100 or more throws.
                prop[Integer.parseInt(f[0])] = p;
            }
        }
        for (String[] f : read(DATA + "mmffvdw.prm")) {
            // Rows for names that have no numeric type are dropped.
            if (f.length >= 7 && f[0].equals("vdw") && cdkName.containsKey(f[1])) {
                vdw[cdkName.get(f[1])] = new double[] {num(f[2]), num(f[3]), num(f[4]), num(f[5]),
                        f[6].equals("D") ? 1 : f[6].equals("A") ? 2 : 0};
            }
        }
        for (String[] f : read(DATA + "mmff94.prm")) {
            // Only lines whose second column is a numeric class remain, plus bond lines with "*".
            // Opbend lines name an atom type there, so they are read in the next pass.
            if (f.length < 2 || !f[1].matches("\\d+") && !(f[0].equals("bond") && f[1].equals("*"))) {
                continue;
            }
            switch (f[0]) {
            case "bond":
                int[] b = types(cdkName, f, 2, 2);
                if (b != null) {
                    // a few entries have no bond type ("*"): they serve both types
                    double[] v = {num(f[4]), num(f[5]) / SCALE};
                    for (int bt = 0; bt < 2; bt++) {
                        if (f[1].equals("*") || f[1].equals(String.valueOf(bt))) {
                            bond.put(key(bt, b[0], b[1]), v);
                            bond.put(key(bt, b[1], b[0]), v);
                        }
                    }
                }
                break;
            case "angle":
                int[] a = types(cdkName, f, 2, 3);
                if (a != null) {
                    int at = Integer.parseInt(f[1]);
                    double[] v = {num(f[5]), num(f[6]) / SCALE};
                    angle.put(key(at, a[0], a[1], a[2]), v);
                    angle.put(key(at, a[2], a[1], a[0]), v);
                }
                break;
            case "strbnd":
                int[] s = types(cdkName, f, 2, 3);
                if (s != null) {
                    int sbt = Integer.parseInt(f[1]);
                    // The two constants swap with the atom order, so the reversed key gets them
                    // reversed.
                    strbnd.put(key(sbt, s[0], s[1], s[2]), new double[] {num(f[5]) / SCALE, num(f[6]) / SCALE});
                    // With putIfAbsent, an entry listed for that exact order wins over this
                    // mirror, whichever line comes first.
                    strbnd.putIfAbsent(key(sbt, s[2], s[1], s[0]), new double[] {num(f[6]) / SCALE, num(f[5]) / SCALE});
                }
                break;
            case "torsion":
                int[] t = types(cdkName, f, 2, 4);
                if (t != null) {
                    int tt = Integer.parseInt(f[1]);
                    // Undoes the stored V1/2, -V2/2, V3/2; for example, a stored -0.5 in the
                    // middle column gives V2 = 1.
                    double[] v = {2 * num(f[6]), -2 * num(f[7]), 2 * num(f[8])};
                    torsion.put(key(tt, t[0], t[1], t[2], t[3]), v);
                    torsion.put(key(tt, t[3], t[2], t[1], t[0]), v);
                }
                break;
            default:
                break;
            }
        }
        for (String[] f : read(DATA + "mmff94.prm")) {
            if (f.length >= 6 && f[0].equals("opbend")) {
                // In opbend lines the type names start in the second column.
                int[] o = types(cdkName, f, 1, 4);
                if (o != null) {
                    double[] v = {num(f[5]) / SCALE};
                    int i = o[0], j = o[1], k = o[2], l = o[3];
                    // The central atom j stays second, and the three outer atoms are stored in all
                    // six orders.
                    for (int[] p : new int[][] {{i, k, l}, {i, l, k}, {k, i, l}, {k, l, i}, {l, i, k}, {l, k, i}}) {
                        oop.put(key(p[0], j, p[1], p[2]), v);
                    }
                }
            }
        }
        for (String[] f : read(DATA + "mmffdfsb.par")) {
            if (f.length >= 6 && f[0].equals("DFSB")) {
                int i = Integer.parseInt(f[1]), j = Integer.parseInt(f[2]), k = Integer.parseInt(f[3]);
                // Keyed by periodic table rows, not types; reversing the rows swaps the two
                // constants, as for strbnd.
                dfsb.put(key(i, j, k), new double[] {num(f[4]), num(f[5])});
                dfsb.put(key(k, j, i), new double[] {num(f[5]), num(f[4])});
            }
        }
    }

    private static int[] types(Map<String, Integer> cdkName, String[] f, int from, int n) {
        int[] t = new int[n];
        for (int i = 0; i < n; i++) {
            Integer x = cdkName.get(f[from + i]);
            if (x == null) {
                return null;
            }
            t[i] = x;
        }
        return t;
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static Iterable<String[]> read(String resource) throws IOException {
        // Looked up through CDK's class loader so the resources inside that library are found.
        InputStream in = Mmff.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("missing resource " + resource);
        }
        java.util.List<String[]> lines = new java.util.ArrayList<String[]>();
        // ISO-8859-1 maps every byte to a character, so no input fails to decode.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1))) {
            for (String line; (line = r.readLine()) != null;) {
                line = line.trim();
                // Blank lines and lines starting with * are dropped.
                if (!line.isEmpty() && !line.startsWith("*")) {
                    lines.add(line.split("\\s+"));
                }
            }
        }
        return lines;
    }
}
