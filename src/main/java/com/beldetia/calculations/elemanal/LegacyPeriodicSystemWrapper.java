/*
 * Converts between element symbol strings and SimpleAtom values, and answers mass, isotope and
 * ordering queries by delegating to the static PeriodicSystem lookups. Symbols are parsed in two
 * accepted forms: a bare symbol such as "C" or "Cl", or a bracketed isotope such as "[13C]".
 * toSymbolString writes atoms back out in those same two forms. getIsotopeMap relies on
 * getScaleFactor to turn raw abundances into fractions of the element's natural total.
 */
package com.beldetia.calculations.elemanal;

import beldetia.common.util.DoubleVector;
import beldetia.struc.PeriodicSystem;

import com.beldetia.calculations.elemanal.atom.SimpleAtom;
import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class LegacyPeriodicSystemWrapper implements PeriodicSystemIface {

    /**
     * Extracts the mass-number digits of a bracketed symbol, e.g. "13" from "[13C]".
     */
    private static final CharMatcher NUMBERS = CharMatcher.inRange('0', '9');

    /**
     * Extracts the element letters, e.g. "C" from "[13C]".
     */
    private static final CharMatcher LETTERS = CharMatcher.inRange('A', 'Z').or(CharMatcher.inRange('a', 'z'));

    /**
     * The bracketed digit class excludes 0, so a parsed mass number is never 0, which
     * SimpleAtomImpl would reject.
     */
    private static final Pattern ATOM_FORMULA_PATTERN = Pattern.compile("[A-Z][a-z]?|\\[[1-9]*[A-Z][a-z]?\\]");

    @Override
    public SimpleAtom toSimpleAtom(String s) throws IllegalArgumentException {
        Preconditions.checkNotNull(s);
        // Throws IllegalArgumentException for anything else, e.g. "c", "C2" or "[13c]".
        Preconditions.checkArgument(ATOM_FORMULA_PATTERN.matcher(s).matches());
        // A bare symbol leaves no digits, and tryParse on the empty string returns null, so the
        // mass number becomes absent rather than 0.
        Optional<Integer> massNumber = Optional.fromNullable(Ints.tryParse(NUMBERS.retainFrom(s)));
        String symbol = LETTERS.retainFrom(s);
        // D and T map to hydrogen with mass numbers 2 and 3; any digits in "[2D]" are ignored.
        if ("D".equalsIgnoreCase(symbol)) {
            return SimpleAtom.Factory.from(1, 2);
        } else if ("T".equalsIgnoreCase(symbol)) {
            return SimpleAtom.Factory.from(1, 3);
        } else {
            return SimpleAtom.Factory
                    .from(PeriodicSystem.findAtomicNumber(symbol), massNumber, Optional.<Integer>absent());
        }
    }

    @Override
    public String toSymbolString(SimpleAtom atom) throws IllegalArgumentException {
        // Mirrors toSimpleAtom: an atom with a mass number of 13 and atomic number 6 renders as
        // "[13" + symbol + "]", and one without a mass number renders as the plain symbol.
        return atom.massNumber().isPresent() ? "[" + atom.massNumber().get() + PeriodicSystem.getSymbol(atom.atomicNumber()) + "]" : PeriodicSystem.getSymbol(atom.atomicNumber());
    }

    @Override
    public BigDecimal getMass(SimpleAtom atom) {
        // An absent mass number is passed to PeriodicSystem as 0.
        int massNumber = atom.massNumber().or(0);
        double mass = PeriodicSystem.getMass(atom.atomicNumber(), massNumber);
        int massPrecision = PeriodicSystem.getMassPrecision(atom.atomicNumber(), massNumber);
        // setScale without a rounding mode throws ArithmeticException if the double has non-zero
        // digits beyond massPrecision.
        return BigDecimal.valueOf(mass).setScale(massPrecision);
    }

    @Override
    public SimpleAtom mostFrequentNaturalIsotope(SimpleAtom atom) {
        return SimpleAtom.Factory.from(atom.atomicNumber(), PeriodicSystem.getMostFrequentNaturalIsotope(atom.atomicNumber()));
    }

    /**
     * Carbon first, then hydrogen, then the rest by symbol.
     */
    @Override
    public int compareAtoms(SimpleAtom a1, SimpleAtom a2) {
        // Only atomic numbers are compared, so two isotopes of one element compare as 0.
        if (a1.atomicNumber() == a2.atomicNumber()) {
            return 0;
        } else if (a1.atomicNumber() == 6) {
            return -1;
        } else if (a2.atomicNumber() == 6) {
            return 1;
        } else if (a1.atomicNumber() == 1) {
            return -1;
        } else if (a2.atomicNumber() == 1) {
            return 1;
        } else {
            // Neither atom is carbon or hydrogen here, so the order is alphabetical by symbol,
            // e.g. "N" before "O".
            return PeriodicSystem.getSymbol(a1.atomicNumber()).compareTo(PeriodicSystem.getSymbol(a2.atomicNumber()));
        }
    }

    @Override
    public Map<BigDecimal, BigDecimal> getIsotopeMap(int atomicNumber) {
        // Dividing by the summed abundance makes the values fractions summing to about 1: raw
        // abundances 75 and 25 give a scale of 100, hence 0.75 and 0.25.
        double scale = getScaleFactor(atomicNumber);

        Map<BigDecimal, BigDecimal> isotopes = new HashMap<BigDecimal, BigDecimal>();
        for (int j = 0; j < PeriodicSystem.getIsotopeCount(atomicNumber); j++) {
            final int iso = PeriodicSystem.getIsotope(atomicNumber, j);
            // Isotopes with zero abundance are skipped. An element with none has scale 0, but no
            // division happens and the map is empty.
            if (PeriodicSystem.getAbundance(atomicNumber, iso) > 0) {
                BigDecimal abundance = new BigDecimal((PeriodicSystem.getAbundance(atomicNumber, iso) / scale), MathContext.DECIMAL64);
                // Keys are mass numbers written as BigDecimal.
                isotopes.put(BigDecimal.valueOf(iso), abundance);
            }
        }
        return isotopes;
    }

    /**
     * Sum of the abundances of the naturally occurring isotopes.
     */
    private static double getScaleFactor(int atomicNumber) {
        // Uses the same positive-abundance filter as getIsotopeMap, so the fractions there are
        // taken over exactly the isotopes that are summed here. The result is 0 when there are
        // none.
        DoubleVector dv = new DoubleVector();
        for (int j = 0; j < PeriodicSystem.getIsotopeCount(atomicNumber); j++) {
            final int iso = PeriodicSystem.getIsotope(atomicNumber, j);
            if (PeriodicSystem.getAbundance(atomicNumber, iso) > 0) {
                dv.add(PeriodicSystem.getAbundance(atomicNumber, iso));
            }
        }

        double sum = 0;
        for (double d : dv.toArray()) {
            sum += d;
        }
        return sum;
    }
}
