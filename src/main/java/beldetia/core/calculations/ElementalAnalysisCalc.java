package beldetia.core.calculations;

import beldetia.common.util.Pair;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import com.beldetia.calculations.elemanal.ElementalAnalysis;
import com.beldetia.calculations.elemanal.LegacyPeriodicSystemWrapper;
import com.beldetia.calculations.elemanal.PeriodicSystemIface;
import com.beldetia.calculations.elemanal.atom.SimpleAtom;
import com.google.common.base.Optional;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Elemental analysis of a molecule or of a molecular formula: atom counts, average and exact
 * mass, formulas (Hill order, with isotopes or without, per fragment), mass composition and
 * isotope distribution. The calculations are those of {@link ElementalAnalysis}; this class
 * collects the atoms (with implicit hydrogens, per fragment) and formats the results.
 */
public class ElementalAnalysisCalc {

    private static final PeriodicSystemIface PS = new LegacyPeriodicSystemWrapper();
    /**
     * Group 2 is the mass number and group 3 the symbol of a bracketed isotope. Group 4 is a plain
     * symbol and group 5 the count. Counts and mass numbers must start with 1–9. Example: "[13C]2"
     * gives mass number 13, symbol C and count 2.
     */
    private static final Pattern FORMULA_ATOM = Pattern.compile("(\\[([1-9][0-9]*)([A-Z][a-z]?)\\]|([A-Z][a-z]?))([1-9][0-9]*)?");
    /** Relative intensity below which exact-mass isotope peaks are dropped. */
    private static final double MIN_INTENSITY = 1e-9;

    private final List<List<SimpleAtom>> fragments = new ArrayList<>();

    /**
     * Sets the molecule to analyse: its atoms that are elements, with their mass numbers and
     * charges, and their implicit hydrogens, grouped by connected fragment.
     */
    public void setMolecule(Molecule mol) {
        fragments.clear();
        Map<Integer, List<SimpleAtom>> byFrag = new LinkedHashMap<>();
        // Atoms with equal fragment ids share a list. The lists keep first-seen order.
        int[] ids = mol.getFragIds(0);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            List<SimpleAtom> frag = byFrag.computeIfAbsent(ids[i], k -> new ArrayList<>());
            int z = a.getAtno();
            // The charge is rounded to a whole number. A charge of 0 leaves it absent.
            int charge = Math.round(a.getCharge());
            // Atoms with no mass are not counted, but their implicit hydrogens still are.
            if (PeriodicSystem.getMass(z) > 0) {
                frag.add(SimpleAtom.Factory.from(z,
                        a.getMassno() > 0 ? Optional.of(a.getMassno()) : Optional.<Integer>absent(),
                        charge != 0 ? Optional.of(charge) : Optional.<Integer>absent()));
            }
            // A negative implicit hydrogen count adds nothing.
            for (int h = Math.max(0, a.getImplicitHcount()); h > 0; h--) {
                frag.add(SimpleAtom.Factory.from(1));
            }
        }
        // A fragment left with no atoms is dropped, so no empty formula appears between dots.
        for (List<SimpleAtom> f : byFrag.values()) {
            if (!f.isEmpty()) {
                fragments.add(f);
            }
        }
    }

    /**
     * Sets a molecular formula to analyse: element symbols, or isotopes such as {@code [13C]},
     * each with an optional count; {@code .} separates fragments, as in {@code C6H12O6.H2O}.
     * @throws IllegalArgumentException if the formula cannot be read
     */
    public void setMolecule(String formula) {
        fragments.clear();
        // An empty part, as in "C..H" or a blank formula, yields no atoms and no fragment.
        for (String part : formula.trim().split("\\.")) {
            List<SimpleAtom> frag = new ArrayList<>();
            Matcher m = FORMULA_ATOM.matcher(part);
            int pos = 0;
            while (pos < part.length()) {
                // Each atom must begin exactly where the previous one ended. Any stray character,
                // space or lowercase start throws.
                if (!m.find(pos) || m.start() != pos) {
                    throw new IllegalArgumentException("Invalid formula: " + formula);
                }
                String symbol = m.group(3) != null ? m.group(3) : m.group(4);
                int z = PeriodicSystem.findAtomicNumber(symbol);
                if (z <= 0 || PeriodicSystem.getMass(z) <= 0) {
                    throw new IllegalArgumentException("Unknown element " + symbol + " in " + formula);
                }
                Optional<Integer> massno = m.group(2) != null ? Optional.of(Integer.parseInt(m.group(2)))
                        : Optional.<Integer>absent();
                // The atoms are added one at a time, so a count of n gives n list entries. A count
                // beyond int range throws NumberFormatException, which is an
                // IllegalArgumentException.
                int count = m.group(5) != null ? Integer.parseInt(m.group(5)) : 1;
                for (int k = 0; k < count; k++) {
                    frag.add(SimpleAtom.Factory.from(z, massno, Optional.<Integer>absent()));
                }
                pos = m.end();
            }
            if (!frag.isEmpty()) {
                fragments.add(frag);
            }
        }
    }

    private List<SimpleAtom> allAtoms() {
        List<SimpleAtom> all = new ArrayList<>();
        for (List<SimpleAtom> f : fragments) {
            all.addAll(f);
        }
        return all;
    }

    private static ElementalAnalysis analysis(List<SimpleAtom> atoms) {
        return new ElementalAnalysis.Builder(PS).addSimpleAtomList(atoms).build();
    }

    /** The atoms as elements: mass numbers dropped, charges kept. */
    private static List<SimpleAtom> elements(List<SimpleAtom> atoms) {
        List<SimpleAtom> l = new ArrayList<>(atoms.size());
        for (SimpleAtom a : atoms) {
            // Dropping mass numbers makes [13C] count as C in formulas and element composition.
            l.add(SimpleAtom.Factory.from(a.atomicNumber(), Optional.<Integer>absent(), a.charge()));
        }
        return l;
    }

    /** @return the number of atoms, implicit hydrogens included */
    public int atomCount() {
        return allAtoms().size();
    }

    /** @return the number of atoms of the element, all isotopes together */
    public int atomCount(int atno) {
        int n = 0;
        for (SimpleAtom a : allAtoms()) {
            if (a.atomicNumber() == atno) {
                n++;
            }
        }
        return n;
    }

    /** @return the number of atoms of the isotope; mass number 0 counts the atoms without one */
    public int atomCount(int atno, int massno) {
        int n = 0;
        for (SimpleAtom a : allAtoms()) {
            // An atom without a mass number counts as mass number 0.
            if (a.atomicNumber() == atno && a.massNumber().or(0) == massno) {
                n++;
            }
        }
        return n;
    }

    /** @return the average molecular mass, corrected by the electron mass for charges */
    public double mass() {
        return analysis(allAtoms()).mass().doubleValue();
    }

    /** @return the number of reliable decimal digits of {@link #mass()} */
    public int massPrecision() {
        return analysis(allAtoms()).mass().scale();
    }

    /** @return the monoisotopic mass, with the most frequent isotope of unlabelled atoms */
    public double exactMass() {
        return analysis(allAtoms()).exactMass().doubleValue();
    }

    /** @return the number of reliable decimal digits of {@link #exactMass()} */
    public int exactMassPrecision() {
        return analysis(allAtoms()).exactMass().scale();
    }

    /** @return the formula in Hill order, isotopes counted with their elements */
    public String formula() {
        return analysis(elements(allAtoms())).formula(ElementalAnalysis.FormulaType.NORMAL);
    }

    /**
     * Counts are whole numbers for molecules and formulas, so the formula is the same for any
     * number of digits.
     * @param digits the number of decimal digits of fractional counts
     * @return the formula in Hill order
     */
    public String formula(int digits) {
        return formula();
    }

    /** @return the formula with isotopes written apart, such as {@code CH3[2H]} */
    public String isotopeFormula() {
        return isotopeFormula(false);
    }

    /** @param symbolD true to write hydrogen 2 and 3 as D and T */
    public String isotopeFormula(boolean symbolD) {
        return analysis(allAtoms()).formula(symbolD ? ElementalAnalysis.FormulaType.NORMAL_WITH_DT_SYMBOL
                : ElementalAnalysis.FormulaType.NORMAL);
    }

    /** @return the formulas of the fragments, separated by dots */
    public String dotDisconnectedFormula() {
        List<String> f = new ArrayList<>();
        for (List<SimpleAtom> frag : fragments) {
            f.add(analysis(elements(frag)).formula(ElementalAnalysis.FormulaType.NORMAL));
        }
        return String.join(".", f);
    }

    /**
     * @return the formulas of the fragments separated by dots, equal fragments written once with
     *         their number in front, as in {@code C2H4O2.2H2O}
     */
    public String dotDisconnectedFormulaWithGrouping() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (List<SimpleAtom> frag : fragments) {
            counts.merge(analysis(elements(frag)).formula(ElementalAnalysis.FormulaType.NORMAL), 1, Integer::sum);
        }
        List<String> f = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            // A fragment seen twice is written with a count in front, such as "2H2O". A fragment
            // seen once is written bare. Order is first seen.
            f.add(e.getValue() > 1 ? e.getValue() + e.getKey() : e.getKey());
        }
        return String.join(".", f);
    }

    /** @return the isotope formulas of the fragments, separated by dots */
    public String dotDisconnectedIsotopeFormula() {
        return dotDisconnectedIsotopeFormula(false);
    }

    /** @param symbolD true to write hydrogen 2 and 3 as D and T */
    public String dotDisconnectedIsotopeFormula(boolean symbolD) {
        List<String> f = new ArrayList<>();
        for (List<SimpleAtom> frag : fragments) {
            f.add(analysis(frag).formula(symbolD ? ElementalAnalysis.FormulaType.NORMAL_WITH_DT_SYMBOL
                    : ElementalAnalysis.FormulaType.NORMAL));
        }
        return String.join(".", f);
    }

    /**
     * @param precision decimal digits of the percentages
     * @return the mass percentages of the elements, as in {@code C (40.00%), H (6.71%)}
     */
    public String composition(int precision) {
        return compositionString(analysis(elements(allAtoms())).composition(), precision, false);
    }

    /** @return the mass percentages with isotopes listed apart */
    public String isotopeComposition(int precision) {
        return isotopeComposition(precision, false);
    }

    /** @param symbolD true to write hydrogen 2 and 3 as D and T */
    public String isotopeComposition(int precision, boolean symbolD) {
        return compositionString(analysis(allAtoms()).composition(), precision, symbolD);
    }

    private static String compositionString(Map<SimpleAtom, BigDecimal> composition, int precision, boolean symbolD) {
        StringBuilder sb = new StringBuilder();
        Map<String, BigDecimal> merged = new LinkedHashMap<>();
        for (Map.Entry<SimpleAtom, BigDecimal> e : composition.entrySet()) {
            // Entries that give the same symbol, such as one isotope with different charges, are
            // added together.
            merged.merge(symbol(e.getKey(), symbolD), e.getValue(), BigDecimal::add);
        }
        for (Iterator<Map.Entry<String, BigDecimal>> it = merged.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, BigDecimal> e = it.next();
            // HALF_UP at the given scale: 40.005 with precision 2 gives 40.01.
            sb.append(e.getKey()).append(" (").append(e.getValue().setScale(precision, RoundingMode.HALF_UP)).append("%)");
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    private static String symbol(SimpleAtom a, boolean symbolD) {
        if (symbolD && a.atomicNumber() == 1 && a.massNumber().isPresent()
                && (a.massNumber().get() == 2 || a.massNumber().get() == 3)) {
            return a.massNumber().get() == 2 ? "D" : "T";
        }
        return PS.toSymbolString(SimpleAtom.Factory.from(a.atomicNumber(), a.massNumber(), Optional.<Integer>absent()));
    }

    /**
     * The isotope distribution: (mass, intensity relative to the strongest peak) pairs in
     * increasing mass order.
     * @param exactMass true for peaks at exact isotope masses, false for peaks at nominal
     *        (mass number) masses
     */
    public List<Pair<BigDecimal, BigDecimal>> calcIsotopeDistribution(boolean exactMass) {
        // Nominal peaks come from ElementalAnalysis. Exact peaks are convolved here.
        Map<BigDecimal, BigDecimal> dist = exactMass ? exactDistribution() : analysis(allAtoms()).isotopeDistribution();
        List<Pair<BigDecimal, BigDecimal>> l = new ArrayList<>();
        // The TreeMap puts the peaks in increasing mass order.
        for (Map.Entry<BigDecimal, BigDecimal> e : new TreeMap<>(dist).entrySet()) {
            l.add(new Pair<>(e.getKey(), e.getValue()));
        }
        return l;
    }

    /** Convolution of the isotope patterns of the atoms at exact masses (5 decimals). */
    private Map<BigDecimal, BigDecimal> exactDistribution() {
        TreeMap<Double, Double> peaks = new TreeMap<>();
        // A single peak at mass 0 with intensity 1 leaves the first atom's pattern unchanged.
        peaks.put(0.0, 1.0);
        int charge = 0;
        // The total charge is the sum of the atom charges, so +1 and -1 cancel and leave the
        // masses undivided.
        for (SimpleAtom a : allAtoms()) {
            charge += a.charge().or(0);
            int z = a.atomicNumber();
            Map<Double, Double> iso = new LinkedHashMap<>();
            if (a.massNumber().isPresent()) {
                // A labelled atom contributes only its own isotope, at full weight.
                iso.put(PeriodicSystem.getMass(z, a.massNumber().get()), 1.0);
            } else {
                for (int k = 0; k < PeriodicSystem.getIsotopeCount(z); k++) {
                    int m = PeriodicSystem.getIsotope(z, k);
                    double ab = PeriodicSystem.getAbundance(z, m);
                    if (ab > 0) {
                        iso.put(PeriodicSystem.getMass(z, m), ab);
                    }
                }
            }
            TreeMap<Double, Double> next = new TreeMap<>();
            for (Map.Entry<Double, Double> p : peaks.entrySet()) {
                for (Map.Entry<Double, Double> i : iso.entrySet()) {
                    // Rounding to 5 decimals merges sums that differ only by floating-point noise.
                    // For example, 12.000001 and 12.000004 both become 12.0.
                    double mass = Math.round((p.getKey() + i.getKey()) * 1e5) / 1e5;
                    next.merge(mass, p.getValue() * i.getValue(), Double::sum);
                }
            }
            // orElse applies only when no peak is left, for example after an element with no
            // abundant isotope.
            double max = next.values().stream().mapToDouble(Double::doubleValue).max().orElse(1);
            // Pruning after each atom keeps the peak count bounded. The cutoff is 1e-9 of the
            // current strongest peak.
            next.values().removeIf(v -> v < max * MIN_INTENSITY);
            peaks = next;
        }
        double max = peaks.values().stream().mapToDouble(Double::doubleValue).max().orElse(1);
        Map<BigDecimal, BigDecimal> result = new TreeMap<>();
        for (Map.Entry<Double, Double> p : peaks.entrySet()) {
            BigDecimal mass = BigDecimal.valueOf(p.getKey());
            if (charge != 0) {
                // Masses are divided by the absolute charge to give m/z. A charge of -2 halves
                // them.
                mass = mass.divide(BigDecimal.valueOf(Math.abs(charge)), MathContext.DECIMAL64);
            }
            // Each intensity is relative to the strongest peak, which becomes 1.
            result.put(mass, BigDecimal.valueOf(p.getValue() / max).round(MathContext.DECIMAL64));
        }
        return result;
    }
}
