/*
 * Periodic-table operations used by this package: converting symbols to and from SimpleAtom,
 * ordering atoms, and looking up masses, most frequent isotopes and isotope abundances.
 */
package com.beldetia.calculations.elemanal;

import com.beldetia.calculations.elemanal.atom.SimpleAtom;

import java.math.BigDecimal;
import java.util.Map;

public interface PeriodicSystemIface {

    SimpleAtom toSimpleAtom(String symbol) throws IllegalArgumentException;

    String toSymbolString(SimpleAtom atom) throws IllegalArgumentException;

    int compareAtoms(SimpleAtom a1, SimpleAtom a2);

    BigDecimal getMass(SimpleAtom atom);

    SimpleAtom mostFrequentNaturalIsotope(SimpleAtom atom);

    Map<BigDecimal, BigDecimal> getIsotopeMap(int atomicNumber);
}
