/*
 * Computes atom counts, formula strings, masses, isotope patterns and mass percentages from one
 * immutable multiset of atoms, held for the object's lifetime. Every query reads that same
 * multiset, so results are stable and no call order is needed. Formula and composition recopy the
 * atoms under a comparator built from atomic number and mass number only, so atoms that differ
 * just in charge are reported as one entry. The two mass methods walk the distinct elements with
 * their counts and correct for net charge by electron mass, while the isotope distribution folds
 * in one atom copy at a time.
 */
package com.beldetia.calculations.elemanal;

import com.beldetia.calculations.elemanal.atom.SimpleAtom;
import com.beldetia.calculations.elemanal.atom.SimpleAtomComparator;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMultiset;
import com.google.common.collect.Maps;
import com.google.common.collect.Multisets;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

class ElementalAnalysisImpl implements ElementalAnalysis {

    /**
     * Multiplied by the net charge in correctMassWithCarge: subtracted once per unit of positive
     * charge and added once per unit of negative charge.
     */
    private static final BigDecimal ELECTRON_MASS = new BigDecimal("0.0005485799");    
    
    private final PeriodicSystemIface periodicSystem;
    /**
     * Stores multiplicities, so an atom added twice is one element with count 2; the count-based
     * loops below depend on this.
     */
    private final ImmutableSortedMultiset<SimpleAtom> atoms;

    /**
     * Creates the elemental analysis object for the given atom collection.
     *
     * @param atoms Atom collection where each atom can be represented
     * according to its isotope number, charge and number of occurrence.
     */
    ElementalAnalysisImpl(
            final PeriodicSystemIface periodicSystem,
            final ImmutableSortedMultiset<SimpleAtom> atoms) {
        this.periodicSystem = periodicSystem;
        this.atoms = atoms;
    }

    // #########################################################################
    // ElementalAnalysis interface methods
    // #########################################################################

    @Override
    public int atomCount() {
        // size() of a multiset counts every copy, so C2H6 gives 8, not the 2 distinct element
        // kinds.
        return atoms.size();
    }
    
    @Override
    public int atomCount(final int z) {
        // Only the atomic number is compared, so every isotope and charge state of the element is
        // counted; the filtered view's size includes multiplicities, e.g. H2D with z = 1 gives 3.
        return Multisets.filter(atoms, new Predicate<SimpleAtom>() {
            @Override
            public boolean apply(SimpleAtom input) {
                return input.atomicNumber() == z;
            }
        }).size();
    }
    
    @Override
    public String formula(final FormulaType formulatype) {
        // The result depends only on whether the constant ends in WITH_DT_SYMBOL; a null argument
        // throws NullPointerException at the switch itself.
        switch (formulatype) {
            case NORMAL:
                return formula();
            case NORMAL_WITH_DT_SYMBOL:
                return formulaWithSymbolDT();
            case DOT_DISCONNECTED:
                return formula();
            case DOT_DISCONNECTED_WITH_DT_SYMBOL:
                return formulaWithSymbolDT();
            case GROUPED_DOT_DISCONNECTED:
                return formula();
            case GROUPED_DOT_DISCONNECTED_WITH_DT_SYMBOL:
                return formulaWithSymbolDT();
        }
        // Reached only if a FormulaType constant outside the six listed cases is passed.
        throw new IllegalArgumentException();
    }

    private String formula() {
        return multisetToString(
                atoms,
                new Function<SimpleAtom, String>() {
            @Override
            public String apply(SimpleAtom input) {
                return periodicSystem.toSymbolString(input);
            }
        });
    }

    private String formulaWithSymbolDT() {
        return multisetToString(
                atoms,
                new Function<SimpleAtom, String>() {
            @Override
            public String apply(SimpleAtom input) {
                // Only hydrogen with an explicit mass number of 2 or 3 gets D or T; hydrogen
                // without a mass number, or with any other one, falls through to the
                // periodic-system symbol.
                if (input.atomicNumber() == 1 && input.massNumber().isPresent()) {
                    if (input.massNumber().get() == 2) {
                        return "D";
                    } else if (input.massNumber().get() == 3) {
                        return "T";
                    }
                }
                return periodicSystem.toSymbolString(input);
            }
        });
    }
    
    private String multisetToString(ImmutableSortedMultiset<SimpleAtom> set, Function<SimpleAtom, String> function) {
        final SimpleAtomComparator isotopeComparator = SimpleAtomComparator.create(
                periodicSystem,
                SimpleAtomComparator.ComparisonType.ATOMIC_NUMBER,
                SimpleAtomComparator.ComparisonType.MASS_NUMBER);
        // Recopying under a comparator without charge merges atoms that differ only in charge, so
        // a C with charge +1 and a neutral C print as C2 rather than as two C entries.
        final ImmutableSortedMultiset<SimpleAtom> atoms = ImmutableSortedMultiset.<SimpleAtom>copyOf(isotopeComparator, set);
        StringBuilder sb = new StringBuilder();
        for (SimpleAtom atom : atoms.elementSet()) {
            sb.append(function.apply(atom));
            // A count of 1 is left implicit, giving CH4 rather than C1H4.
            if (atoms.count(atom) > 1) {
                sb.append(atoms.count(atom));
            }
        }
        return sb.toString();
    }

    @Override
    public BigDecimal mass() {
        BigDecimal mass = new BigDecimal(0);
        // Starts at the largest int so the first mass's scale wins; the result is rounded to the
        // smallest scale of any contributing mass, e.g. masses with 3 and 5 decimals give a
        // 3-decimal result.
        int scale = Integer.MAX_VALUE;
        int charge = 0;
        // Iterating distinct elements and multiplying by their count needs one mass lookup per
        // element instead of one per copy.
        for (SimpleAtom atom : atoms.elementSet()) {
            final BigDecimal atomMass = periodicSystem.getMass(atom);
            mass = mass.add(atomMass.multiply(BigDecimal.valueOf(atoms.count(atom))));
            scale = Math.min(scale, atomMass.scale());
            // An absent charge counts as 0; e.g. two atoms with charge -1 give charge -2, which
            // adds two electron masses.
            charge += atom.charge().or(0) * atoms.count(atom);
        }
        // The correction is applied to the unrounded sum; at a low scale such as 2 decimals its
        // effect can vanish in the final rounding.
        return correctMassWithCarge(mass, charge).setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal exactMass() {
        BigDecimal mass = BigDecimal.ZERO;
        int scale = Integer.MAX_VALUE;
        int charge = 0;
        for (SimpleAtom atom : atoms.elementSet()) {
            final BigDecimal m;
            // Atoms carrying a mass number use their own isotope mass; all others are replaced by
            // the element's most frequent natural isotope before the mass lookup.
            if (atom.massNumber().isPresent()) {
                m = periodicSystem.getMass(atom);
            } else {
                m = periodicSystem.getMass(periodicSystem.mostFrequentNaturalIsotope(atom));
            }
            mass = mass.add(m.multiply(BigDecimal.valueOf(atoms.count(atom))));
            scale = Math.min(scale, m.scale());
            charge += atom.charge().or(0) * atoms.count(atom);
        }
        return correctMassWithCarge(mass, charge).setScale(scale, RoundingMode.HALF_UP);
    }

    private BigDecimal correctMassWithCarge(BigDecimal result, int charge) {
        final BigDecimal c = new BigDecimal(charge);
        // Charge 1 lowers the mass by 0.0005485799, charge -1 raises it by the same amount, and
        // charge 0 leaves it unchanged.
        return result.subtract(c.multiply(ELECTRON_MASS));
    }

    @Override
    public SortedMap<BigDecimal, BigDecimal> isotopeDistribution() {
        SortedMap<BigDecimal, BigDecimal> masses =
                new TreeMap<BigDecimal, BigDecimal>();
        // Starts from a single peak at mass 0 with weight 1 so the first atom's isotopes are
        // copied in unchanged; with no atoms the result is just {0: 1}.
        masses.put(BigDecimal.ZERO, BigDecimal.ONE);
        int charge = 0;
        // Iterates every copy, not distinct elements, because each atom convolves the distribution
        // once more.
        for (SimpleAtom atom : atoms) {
            charge += atom.charge().or(0);
            if (atom.massNumber().isPresent()) {
                // A labelled atom shifts every peak by its integer mass number, not by an exact
                // isotope mass, and keeps the weights as they are.
                BigDecimal isotopeMass =
                        BigDecimal.valueOf(atom.massNumber().get());
                SortedMap<BigDecimal, BigDecimal> newMasses =
                        new TreeMap<BigDecimal, BigDecimal>();
                for (Map.Entry<BigDecimal, BigDecimal> mass
                        : masses.entrySet()) {
                    newMasses.put(
                            mass.getKey().add(isotopeMass), mass.getValue());
                }
                masses = newMasses;
            } else {
                Map<BigDecimal, BigDecimal> isotopes =
                        periodicSystem.getIsotopeMap(atom.atomicNumber());
                SortedMap<BigDecimal, BigDecimal> newMasses =
                        new TreeMap<BigDecimal, BigDecimal>();
                // Convolution: each existing peak pairs with each isotope, adding the isotope
                // map's key to the mass and multiplying by its value. E.g. with isotopes {12:
                // 0.99, 13: 0.01}, two carbons give {24: 0.9801, 25: 0.0198, 26: 0.0001}, the two
                // paths to 25 summed by the merge below.
                for (Map.Entry<BigDecimal, BigDecimal> isotope
                        : isotopes.entrySet()) {
                    for (Map.Entry<BigDecimal, BigDecimal> mass
                            : masses.entrySet()) {
                        BigDecimal newMass =
                                mass.getKey().add(isotope.getKey());
                        BigDecimal newProbability =
                                mass.getValue().multiply(isotope.getValue());
                        // TreeMap compares keys with compareTo, so sums such as 25.0 and 25.00 are
                        // merged into one peak.
                        if (newMasses.containsKey(newMass)) {
                            BigDecimal oldValue = newMasses.get(newMass);
                            newMasses.put(newMass, oldValue.add(newProbability));
                        } else {
                            newMasses.put(newMass, newProbability);
                        }
                    }
                }
                masses = newMasses;
            }
        }
        // Peaks become mass per charge, rounded to 7 significant digits by DECIMAL32; peaks that
        // collide after rounding have their weights added.
        if (charge != 0) {
            SortedMap<BigDecimal, BigDecimal> chargeCorrectedMap =
                    new TreeMap<BigDecimal, BigDecimal>();
            BigDecimal bigCharge = BigDecimal.valueOf(charge);
            for (Map.Entry<BigDecimal, BigDecimal> entry : masses.entrySet()) {
                BigDecimal correctedMass =
                        entry.getKey().divide(bigCharge,MathContext.DECIMAL32);
                BigDecimal oldValue = chargeCorrectedMap.get(correctedMass);
                chargeCorrectedMap.put(correctedMass,
                        oldValue == null ? entry.getValue() : oldValue.add(entry.getValue()));
            }
            masses = chargeCorrectedMap;
        }
        // Weights are scaled so the largest peak is 1; transformValues returns a lazy view that
        // divides again on each read.
        final BigDecimal max = Collections.max(masses.values());
        return Maps.transformValues(masses, new Function<BigDecimal, BigDecimal>() {
            @Override
            public BigDecimal apply(BigDecimal input) {
                return input.divide(max, MathContext.DECIMAL64);
            }
        });
    }

    @Override
    public Map<SimpleAtom, BigDecimal> composition() {
        final BigDecimal hundred = new BigDecimal(100);
        final BigDecimal molecularMass = mass();
        final ImmutableMap.Builder<SimpleAtom, BigDecimal> builder =
                new ImmutableMap.Builder<SimpleAtom, BigDecimal>();
        final SimpleAtomComparator isotopeComparator = SimpleAtomComparator.create(
                periodicSystem,
                SimpleAtomComparator.ComparisonType.ATOMIC_NUMBER,
                SimpleAtomComparator.ComparisonType.MASS_NUMBER);
        
        // Recopied without charge in the comparator so each element and isotope gets one entry;
        // the ImmutableMap keeps this sorted order.
        final ImmutableSortedMultiset<SimpleAtom> sortedAtoms = ImmutableSortedMultiset.<SimpleAtom>copyOf(isotopeComparator, atoms);
        for (SimpleAtom atom : sortedAtoms.elementSet()) {
            BigDecimal m = periodicSystem.getMass(atom).multiply(BigDecimal.valueOf(sortedAtoms.count(atom)));
            // The divisor is the charge-corrected, rounded mass(), so the percentages for a
            // charged species need not total exactly 100.
            BigDecimal c = m.divide(molecularMass, MathContext.DECIMAL64).multiply(hundred, MathContext.DECIMAL64);
            builder.put(atom, c);
        }
        return builder.build();
    }
}
