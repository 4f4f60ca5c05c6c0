package beldetia.struc;

import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.interfaces.IIsotope;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Element data: symbol, name, standard atomic weight, Pauling electronegativity, covalent and van
 * der Waals radii (Angstroms) and the standard valences of the elements 1..118, and the symbols of
 * the special atomic numbers of {@link MolAtom} (128..138). Isotope masses and abundances come from
 * the CDK isotope table.
 */
public final class PeriodicSystem {

    /**
     * Atomic numbers; each must equal the 1-based row of its element in TABLE, which the static
     * block uses as the index.
     */
    public static final int H = 1;
    public static final int C = 6;
    public static final int N = 7;
    public static final int O = 8;
    public static final int F = 9;
    public static final int P = 15;
    public static final int S = 16;
    public static final int CL = 17;
    public static final int BR = 35;
    public static final int I = 53;

    /** Number of elements in the table. */
    private static final int ELEMENT_COUNT = 118;

    /*
     * One row per element: symbol, name, standard atomic weight, electronegativity (0 if not
     * defined), covalent radius, van der Waals radius, standard valences (comma separated, "-" if
     * the element takes no implicit hydrogens).
     */
    private static final String TABLE = """
            H Hydrogen 1.00794 2.20 0.31 1.20 1
            He Helium 4.002602 0 0.28 1.40 -
            Li Lithium 6.941 0.98 1.28 1.82 -
            Be Beryllium 9.012182 1.57 0.96 1.53 -
            B Boron 10.811 2.04 0.84 1.92 3
            C Carbon 12.0107 2.55 0.76 1.70 4
            N Nitrogen 14.0067 3.04 0.71 1.55 3,5
            O Oxygen 15.9994 3.44 0.66 1.52 2
            F Fluorine 18.9984032 3.98 0.57 1.47 1
            Ne Neon 20.1797 0 0.58 1.54 -
            Na Sodium 22.98976928 0.93 1.66 2.27 -
            Mg Magnesium 24.3050 1.31 1.41 1.73 -
            Al Aluminium 26.9815386 1.61 1.21 1.84 -
            Si Silicon 28.0855 1.90 1.11 2.10 4
            P Phosphorus 30.973762 2.19 1.07 1.80 3,5
            S Sulfur 32.065 2.58 1.05 1.80 2,4,6
            Cl Chlorine 35.453 3.16 1.02 1.75 1,3,5,7
            Ar Argon 39.948 0 1.06 1.88 -
            K Potassium 39.0983 0.82 2.03 2.75 -
            Ca Calcium 40.078 1.00 1.76 2.31 -
            Sc Scandium 44.955912 1.36 1.70 2.11 -
            Ti Titanium 47.867 1.54 1.60 2.00 -
            V Vanadium 50.9415 1.63 1.53 2.00 -
            Cr Chromium 51.9961 1.66 1.39 2.00 -
            Mn Manganese 54.938045 1.55 1.39 2.00 -
            Fe Iron 55.845 1.83 1.32 2.00 -
            Co Cobalt 58.933195 1.88 1.26 2.00 -
            Ni Nickel 58.6934 1.91 1.24 1.63 -
            Cu Copper 63.546 1.90 1.32 1.40 -
            Zn Zinc 65.38 1.65 1.22 1.39 -
            Ga Gallium 69.723 1.81 1.22 1.87 -
            Ge Germanium 72.64 2.01 1.20 2.11 4
            As Arsenic 74.92160 2.18 1.19 1.85 3,5
            Se Selenium 78.96 2.55 1.20 1.90 2,4,6
            Br Bromine 79.904 2.96 1.20 1.85 1,3,5,7
            Kr Krypton 83.798 3.00 1.16 2.02 -
            Rb Rubidium 85.4678 0.82 2.20 3.03 -
            Sr Strontium 87.62 0.95 1.95 2.49 -
            Y Yttrium 88.90585 1.22 1.90 2.00 -
            Zr Zirconium 91.224 1.33 1.75 2.00 -
            Nb Niobium 92.90638 1.6 1.64 2.00 -
            Mo Molybdenum 95.96 2.16 1.54 2.00 -
            Tc Technetium 98 1.9 1.47 2.00 -
            Ru Ruthenium 101.07 2.2 1.46 2.00 -
            Rh Rhodium 102.90550 2.28 1.42 2.00 -
            Pd Palladium 106.42 2.20 1.39 1.63 -
            Ag Silver 107.8682 1.93 1.45 1.72 -
            Cd Cadmium 112.411 1.69 1.44 1.58 -
            In Indium 114.818 1.78 1.42 1.93 -
            Sn Tin 118.710 1.96 1.39 2.17 -
            Sb Antimony 121.760 2.05 1.39 2.06 3,5
            Te Tellurium 127.60 2.1 1.38 2.06 2,4,6
            I Iodine 126.90447 2.66 1.39 1.98 1,3,5,7
            Xe Xenon 131.293 2.6 1.40 2.16 -
            Cs Caesium 132.9054519 0.79 2.44 3.43 -
            Ba Barium 137.327 0.89 2.15 2.68 -
            La Lanthanum 138.90547 1.10 2.07 2.00 -
            Ce Cerium 140.116 1.12 2.04 2.00 -
            Pr Praseodymium 140.90765 1.13 2.03 2.00 -
            Nd Neodymium 144.242 1.14 2.01 2.00 -
            Pm Promethium 145 1.13 1.99 2.00 -
            Sm Samarium 150.36 1.17 1.98 2.00 -
            Eu Europium 151.964 1.2 1.98 2.00 -
            Gd Gadolinium 157.25 1.2 1.96 2.00 -
            Tb Terbium 158.92535 1.1 1.94 2.00 -
            Dy Dysprosium 162.500 1.22 1.92 2.00 -
            Ho Holmium 164.93032 1.23 1.92 2.00 -
            Er Erbium 167.259 1.24 1.89 2.00 -
            Tm Thulium 168.93421 1.25 1.90 2.00 -
            Yb Ytterbium 173.054 1.1 1.87 2.00 -
            Lu Lutetium 174.9668 1.27 1.87 2.00 -
            Hf Hafnium 178.49 1.3 1.75 2.00 -
            Ta Tantalum 180.94788 1.5 1.70 2.00 -
            W Tungsten 183.84 2.36 1.62 2.00 -
            Re Rhenium 186.207 1.9 1.51 2.00 -
            Os Osmium 190.23 2.2 1.44 2.00 -
            Ir Iridium 192.217 2.20 1.41 2.00 -
            Pt Platinum 195.084 2.28 1.36 1.75 -
            Au Gold 196.966569 2.54 1.36 1.66 -
            Hg Mercury 200.59 2.00 1.32 1.55 -
            Tl Thallium 204.3833 1.62 1.45 1.96 -
            Pb Lead 207.2 2.33 1.46 2.02 -
            Bi Bismuth 208.98040 2.02 1.48 2.07 -
            Po Polonium 209 2.0 1.40 1.97 -
            At Astatine 210 2.2 1.50 2.02 1,3,5,7
            Rn Radon 222 2.2 1.50 2.20 -
            Fr Francium 223 0.7 2.60 3.48 -
            Ra Radium 226 0.9 2.21 2.83 -
            Ac Actinium 227 1.1 2.15 2.00 -
            Th Thorium 232.03806 1.3 2.06 2.00 -
            Pa Protactinium 231.03588 1.5 2.00 2.00 -
            U Uranium 238.02891 1.38 1.96 1.86 -
            Np Neptunium 237 1.36 1.90 2.00 -
            Pu Plutonium 244 1.28 1.87 2.00 -
            Am Americium 243 1.3 1.80 2.00 -
            Cm Curium 247 1.3 1.69 2.00 -
            Bk Berkelium 247 1.3 1.68 2.00 -
            Cf Californium 251 1.3 1.68 2.00 -
            Es Einsteinium 252 1.3 1.65 2.00 -
            Fm Fermium 257 1.3 1.67 2.00 -
            Md Mendelevium 258 1.3 1.73 2.00 -
            No Nobelium 259 1.3 1.76 2.00 -
            Lr Lawrencium 262 1.3 1.61 2.00 -
            Rf Rutherfordium 267 0 1.57 2.00 -
            Db Dubnium 268 0 1.49 2.00 -
            Sg Seaborgium 271 0 1.43 2.00 -
            Bh Bohrium 272 0 1.41 2.00 -
            Hs Hassium 270 0 1.34 2.00 -
            Mt Meitnerium 276 0 1.29 2.00 -
            Ds Darmstadtium 281 0 1.28 2.00 -
            Rg Roentgenium 280 0 1.21 2.00 -
            Cn Copernicium 285 0 1.22 2.00 -
            Nh Nihonium 284 0 1.36 2.00 -
            Fl Flerovium 289 0 1.43 2.00 -
            Mc Moscovium 288 0 1.62 2.00 -
            Lv Livermorium 293 0 1.75 2.00 -
            Ts Tennessine 294 0 1.65 2.00 -
            Og Oganesson 294 0 1.57 2.00 -
            """;

    /** Symbols of the special atomic numbers 128..138 (see the constants of MolAtom). */
    private static final String[] SPECIAL_SYMBOLS =
            {"L", "L", "LP", "A", "Q", "*", "R", "SA", "Ps", "*", "AP"};
    /**
     * Parallel to SPECIAL_SYMBOLS: entry s belongs to atomic number SPECIAL_FIRST + s, so both
     * arrays must keep the same order and length.
     */
    private static final String[] SPECIAL_NAMES = {"Atom list", "Atom not-list", "Lone pair",
        "Any atom", "Heteroatom", "Star atom", "R-atom", "S-group atom", "Pseudo atom",
        "Multicenter", "Attachment point"};
    /**
     * getSymbol and getName subtract this from an atomic number outside the element range to index
     * the special arrays.
     */
    private static final int SPECIAL_FIRST = MolAtom.LIST;

    /** Metalloids and nonmetals: every other element is a metal. */
    private static final int[] NONMETALS =
            {1, 2, 5, 6, 7, 8, 9, 10, 14, 15, 16, 17, 18, 32, 33, 34, 35, 36, 51, 52, 53, 54, 85, 86, 117, 118};

    /**
     * Indexed directly by atomic number, so index 0 is a placeholder. Weights stay text so
     * getMassPrecision can count their digits as written, trailing zeros included.
     */
    private static final String[] SYMBOLS = new String[ELEMENT_COUNT + 1];
    private static final String[] NAMES = new String[ELEMENT_COUNT + 1];
    private static final String[] MASSES = new String[ELEMENT_COUNT + 1];
    private static final double[] ELECTRONEG = new double[ELEMENT_COUNT + 1];
    private static final double[] COVALENT_RADII = new double[ELEMENT_COUNT + 1];
    private static final double[] VDW_RADII = new double[ELEMENT_COUNT + 1];
    private static final int[][] VALENCES = new int[ELEMENT_COUNT + 1][];
    /**
     * Exact-case symbol to atomic number, filled by the static block.
     */
    private static final Map<String, Integer> NUMBERS = new HashMap<>();

    static {
        // Row i becomes element i + 1, so rows must stay in atomic number order with no gaps or
        // blank lines; one missing row shifts every later element.
        String[] lines = TABLE.strip().split("\n");
        // Index 0 gets values so that lookups of z = 0 do not return null; its electronegativity
        // and radii stay 0.
        SYMBOLS[0] = "";
        NAMES[0] = "";
        MASSES[0] = "0";
        VALENCES[0] = new int[0];
        for (int i = 0; i < lines.length; i++) {
            // Fields are split on single spaces, so each row needs exactly seven fields separated
            // by one space, and names must be one word.
            String[] f = lines[i].trim().split(" ");
            int z = i + 1;
            SYMBOLS[z] = f[0];
            NAMES[z] = f[1];
            MASSES[z] = f[2];
            ELECTRONEG[z] = Double.parseDouble(f[3]);
            COVALENT_RADII[z] = Double.parseDouble(f[4]);
            VDW_RADII[z] = Double.parseDouble(f[5]);
            // "-" gives an empty array and "2,4,6" gives {2, 4, 6}. Valences must be listed in
            // increasing order, since getMaxValence takes the last one.
            VALENCES[z] = f[6].equals("-") ? new int[0]
                    : Arrays.stream(f[6].split(",")).mapToInt(Integer::parseInt).toArray();
            NUMBERS.put(f[0], z);
        }
    }

    /**
     * Loaded on the first isotope query, under the lock of isotopesOf.
     */
    private static Isotopes isotopes;
    /**
     * Per element, its isotopes sorted by mass number. An element whose load failed caches an
     * empty array and is not retried.
     */
    private static final Map<Integer, IIsotope[]> ISOTOPE_CACHE = new HashMap<>();

    private PeriodicSystem() {
    }

    /**
     * Returns the number of elements (118).
     */
    public static int getElementCount() {
        return ELEMENT_COUNT;
    }

    private static boolean isElement(int z) {
        return z >= 1 && z <= ELEMENT_COUNT;
    }

    /**
     * Returns the symbol of an element or special atomic number, "" if unknown.
     */
    public static String getSymbol(int z) {
        // z = 0 falls here and returns the placeholder.
        if (z >= 0 && z <= ELEMENT_COUNT) {
            return SYMBOLS[z];
        }
        // Any number outside both ranges, negative ones included, gives "".
        int s = z - SPECIAL_FIRST;
        return (s >= 0 && s < SPECIAL_SYMBOLS.length) ? SPECIAL_SYMBOLS[s] : "";
    }

    /**
     * Returns the English name of an element or special atom, "" if unknown.
     */
    public static String getName(int z) {
        if (z >= 0 && z <= ELEMENT_COUNT) {
            return NAMES[z];
        }
        int s = z - SPECIAL_FIRST;
        return (s >= 0 && s < SPECIAL_NAMES.length) ? SPECIAL_NAMES[s] : "";
    }

    /**
     * Returns the atomic number of an element symbol, matched with its case ("Co" is cobalt, "CO"
     * is not an element).
     * @throws IllegalArgumentException if the symbol is not an element
     */
    public static int findAtomicNumber(String symbol) {
        // HashMap accepts a null key, so a null symbol also ends in the exception.
        Integer z = NUMBERS.get(symbol);
        if (z == null) {
            throw new IllegalArgumentException("Unknown element symbol: " + symbol);
        }
        return z;
    }

    /**
     * Returns the atomic number of an element symbol, also of a lowercase (aromatic SMILES/SMARTS)
     * symbol such as "c" or "se"; 0 if it is not an element.
     */
    public static int getAtomicNumber(String symbol) {
        Integer z = NUMBERS.get(symbol);
        // Only an all-lowercase symbol is retried with a capital first letter: "se" finds Se and
        // "cl" finds Cl, while "sE" and "CO" give 0.
        if (z == null && symbol != null && !symbol.isEmpty()
                && symbol.equals(symbol.toLowerCase())) {
            z = NUMBERS.get(Character.toUpperCase(symbol.charAt(0)) + symbol.substring(1));
        }
        return (z == null) ? 0 : z;
    }

    /**
     * Returns the standard atomic weight of an element, 0 for special atoms.
     */
    public static double getMass(int z) {
        // Parsed from the table text on every call.
        return isElement(z) ? Double.parseDouble(MASSES[z]) : 0;
    }

    /**
     * Returns the exact mass of an isotope, or the standard atomic weight if massno is 0. An
     * isotope missing from the table weighs its mass number.
     */
    public static double getMass(int z, int massno) {
        // Zero and negative mass numbers both mean the natural mixture.
        if (massno <= 0) {
            return getMass(z);
        }
        IIsotope iso = findIsotope(z, massno);
        // An isotope not in the table, or one without an exact mass, weighs its mass number: 300
        // gives 300.0.
        return (iso != null && iso.getExactMass() != null) ? iso.getExactMass() : massno;
    }

    /**
     * Returns the number of decimal digits of {@link #getMass(int, int)}; for an isotope that
     * weighs exactly its mass number, the precision of the isotope table.
     */
    public static int getMassPrecision(int z, int massno) {
        // For the natural weight the table text is counted, so "102.90550" for Rh gives 5 digits,
        // where the parsed double alone would give 4.
        String m = (massno <= 0 && isElement(z)) ? MASSES[z]
                : BigDecimal.valueOf(getMass(z, massno)).toPlainString();
        int dot = m.indexOf('.');
        int digits = (dot < 0) ? 0 : m.length() - dot - 1;
        // An isotope whose exact mass equals its mass number (C-12 weighs 12.0) would show one
        // digit; it takes the largest scale among the element's isotopes instead.
        if (massno > 0 && findIsotope(z, massno) != null && getMass(z, massno) == massno) {
            // an exact whole mass (C-12): as precise as the other masses of the isotope table
            for (IIsotope iso : isotopesOf(z)) {
                digits = Math.max(digits, BigDecimal.valueOf(getMass(z, iso.getMassNumber())).scale());
            }
        }
        // The scale of the parsed value is a floor. BigDecimal.valueOf goes through
        // Double.toString, so a whole weight such as "98" counts 1 digit ("98.0").
        return Math.max(digits, Math.max(0, BigDecimal.valueOf(getMass(z, massno)).scale()));
    }

    /**
     * Synchronized so the shared table and the cache are filled by one thread at a time. The
     * cached array itself is returned, so callers must only read it.
     */
    private static synchronized IIsotope[] isotopesOf(int z) {
        if (!isElement(z)) {
            return new IIsotope[0];
        }
        IIsotope[] a = ISOTOPE_CACHE.get(z);
        if (a == null) {
            try {
                if (isotopes == null) {
                    // Loading may throw IOException; the element then gets no isotopes.
                    isotopes = Isotopes.getInstance();
                }
                // Sorted on a clone, so the array of the CDK table keeps its own order.
                a = isotopes.getIsotopes(SYMBOLS[z]).clone();
            } catch (IOException e) {
                a = new IIsotope[0];
            }
            Arrays.sort(a, Comparator.comparingInt(IIsotope::getMassNumber));
            ISOTOPE_CACHE.put(z, a);
        }
        return a;
    }

    private static IIsotope findIsotope(int z, int massno) {
        for (IIsotope iso : isotopesOf(z)) {
            if (iso.getMassNumber() == massno) {
                return iso;
            }
        }
        return null;
    }

    /**
     * Returns the number of known isotopes of all elements (loading the isotope table).
     */
    public static int getIsotopeCount() {
        int n = 0;
        // Loads the isotopes of every element on the first call.
        for (int z = 1; isElement(z); ++z) {
            n += getIsotopeCount(z);
        }
        return n;
    }

    /**
     * Returns the number of known isotopes of an element.
     */
    public static int getIsotopeCount(int z) {
        return isotopesOf(z).length;
    }

    /**
     * Returns the mass number of the i-th isotope of an element (in increasing mass number order).
     */
    public static int getIsotope(int z, int i) {
        // Special atoms have no isotopes, so every i throws ArrayIndexOutOfBoundsException for
        // them, as does an i past the count.
        return isotopesOf(z)[i].getMassNumber();
    }

    /**
     * Returns the natural abundance (percent) of an isotope, 0 for isotopes not found in nature.
     */
    public static double getAbundance(int z, int massno) {
        IIsotope iso = findIsotope(z, massno);
        return (iso != null && iso.getNaturalAbundance() != null) ? iso.getNaturalAbundance() : 0;
    }

    /**
     * Returns the mass number of the most abundant natural isotope, or the rounded atomic weight
     * for elements without natural isotopes.
     */
    public static int getMostFrequentNaturalIsotope(int z) {
        // Only a strictly greater abundance replaces the best, so on a tie the lighter isotope is
        // kept.
        int best = 0;
        double bestAbundance = 0;
        for (IIsotope iso : isotopesOf(z)) {
            Double ab = iso.getNaturalAbundance();
            if (ab != null && ab > bestAbundance) {
                bestAbundance = ab;
                best = iso.getMassNumber();
            }
        }
        // With no positive abundance the weight is rounded: 98 gives 98, and special atoms give 0.
        return (best > 0) ? best : (int) Math.round(getMass(z));
    }

    /**
     * Returns the Pauling electronegativity, 0 if not defined.
     */
    public static double getElectronegativity(int z) {
        return isElement(z) ? ELECTRONEG[z] : 0;
    }

    /**
     * Returns the covalent radius in Angstroms (single bond); 0.77 for special atoms.
     */
    public static double getCovalentRadius(int z) {
        // Fallbacks for special atoms: 0.77 here, 1.7 in getVanDerWaalsRadius.
        return isElement(z) ? COVALENT_RADII[z] : 0.77;
    }

    /**
     * Returns the van der Waals radius in Angstroms; 1.7 for special atoms.
     */
    public static double getVanDerWaalsRadius(int z) {
        return isElement(z) ? VDW_RADII[z] : 1.7;
    }

    /**
     * Returns the period (row) of an element, 0 for special atoms.
     */
    public static int getRow(int z) {
        if (!isElement(z)) {
            return 0;
        }
        // Last atomic number of each period: z = 19 is past 2, 10 and 18, so it is in row 4.
        int[] ends = {2, 10, 18, 36, 54, 86, 118};
        int row = 1;
        while (z > ends[row - 1]) {
            row++;
        }
        return row;
    }

    /**
     * Returns the IUPAC group (column 1..18) of an element; lanthanides and actinides are in
     * group 3. Special atoms give 0.
     */
    public static int getColumn(int z) {
        if (!isElement(z)) {
            return 0;
        }
        // H and He are groups 1 and 18; the position rule below would put He in group 2.
        if (z <= 2) {
            return (z == 1) ? 1 : 18;
        }
        int row = getRow(z);
        // First atomic number of each row (index 0 unused); i is the 1-based position within the
        // row.
        int[] starts = {0, 1, 3, 11, 19, 37, 55, 87};
        int i = z - starts[row] + 1;
        if (row <= 3) {
            // Rows 2 and 3 have no d block, so positions 3..8 are groups 13..18: C (i = 4) gives
            // 14.
            return (i <= 2) ? i : i + 10;
        }
        if (row <= 5) {
            // Rows 4 and 5 have 18 elements, so the position is the group.
            return i;
        }
        if (i <= 2) {
            return i;
        }
        // In rows 6 and 7, positions 3..17 (La..Lu, Ac..Lr) are all group 3; later positions drop
        // the 14 f-block places: Hf (72, i = 18) gives 4.
        return (i <= 17) ? 3 : i - 14;
    }

    /**
     * Returns true for metals (not for metalloids, nonmetals and special atoms).
     */
    public static boolean isMetal(int z) {
        // binarySearch needs NONMETALS sorted in increasing order; an out-of-order entry may be
        // missed and reported as a metal.
        return isElement(z) && Arrays.binarySearch(NONMETALS, z) < 0;
    }

    /**
     * Returns the standard valences of an element (increasing); empty for metals, noble gases and
     * special atoms.
     */
    public static int[] getValences(int z) {
        // Cloned so callers cannot change the table.
        return isElement(z) ? VALENCES[z].clone() : new int[0];
    }

    /**
     * Returns the standard valences of an ion. A charged main group atom takes the valences of the
     * isoelectronic element (N+ those of C, O- those of F); if that element has none, each
     * valence is lowered by the absolute charge (F- and H+ get 0).
     */
    public static int[] getValences(int z, int charge) {
        // No standard valence means none for any charge: Na+ gives an empty array.
        if (!isElement(z) || VALENCES[z].length == 0) {
            return new int[0];
        }
        if (charge == 0) {
            return VALENCES[z].clone();
        }
        // An ion of charge q has the electron count of element z - q: N+ looks up C (7 - 1), and
        // O- looks up F (8 + 1).
        int iso = z - charge;
        // Only an element of the same row with valences counts; otherwise the element's own
        // valences are lowered. Cl- finds Ar, which has none, and gets {0, 2, 4, 6}.
        if (isElement(iso) && VALENCES[iso].length > 0 && getRow(iso) == getRow(z)) {
            return VALENCES[iso].clone();
        }
        int[] v = VALENCES[z];
        // Lowered values stop at 0 and duplicates are dropped: Cl with charge -3 finds Ca, which
        // has none, and {1, 3, 5, 7} becomes {0, 0, 2, 4}, then {0, 2, 4}.
        return Arrays.stream(v).map(x -> Math.max(0, x - Math.abs(charge))).distinct().toArray();
    }

    /**
     * Returns the highest standard valence of an atom with the given charge, -1 if the element
     * has no standard valence.
     */
    public static int getMaxValence(int z, int charge) {
        int[] v = getValences(z, charge);
        // The last entry is the highest, since the valences are increasing.
        return (v.length == 0) ? -1 : v[v.length - 1];
    }

    /**
     * Returns the usual charge of the element's monoatomic ion, 0 if none.
     */
    public static int getIonCharge(int z) {
        if (!isElement(z)) {
            return 0;
        }
        int col = getColumn(z);
        if (col == 1 && z != 1) {
            return 1;
        }
        switch (col) {
            case 2:
            case 12:
                return 2;
            case 3:
                return 3;
            case 13:
                // B gives 0 and Tl (81) gives +1; the rest of group 13 gives +3.
                return (z == 5) ? 0 : (z == 81) ? 1 : 3;
            case 11:
                return (z == 47) ? 1 : 0;
            case 16:
                // Group 16 gives -2 only up to Te (52), and group 17 gives -1 only up to I (53);
                // the heavier members give 0.
                return (z <= 52) ? -2 : 0;
            case 17:
                return (z <= 53) ? -1 : 0;
            default:
                return 0;
        }
    }

    /**
     * Returns the most negative common oxidation state of an element (e.g. -3 for N, -1 for Cl),
     * 0 for metals and noble gases.
     */
    public static int getNegativeOxidationState(int z) {
        // Metals are excluded first, so group 13..15 metals such as Al or Bi give 0.
        if (!isElement(z) || isMetal(z)) {
            return 0;
        }
        if (z == 1) {
            return -1;
        }
        int col = getColumn(z);
        // Groups 13..17 give col - 18: C (14) gives -4, N (15) gives -3 and Cl (17) gives -1;
        // groups 1..12 and 18 give 0.
        return (col >= 13 && col <= 17) ? col - 18 : 0;
    }
}
