/*
 * Orders SimpleAtoms by a chosen subset of atomic number, mass number and charge. The criteria are
 * always tried in that fixed order, whatever order they were passed in, and the first criterion
 * that differs decides. Atomic-number differences defer to the PeriodicSystemIface ordering.
 */
package com.beldetia.calculations.elemanal.atom;

import com.beldetia.calculations.elemanal.PeriodicSystemIface;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;

public class SimpleAtomComparator implements Comparator<SimpleAtom> {

    private final PeriodicSystemIface periodicSystem;

    private final EnumSet<ComparisonType> comparisonTypes;

    public static enum ComparisonType {

        ATOMIC_NUMBER, MASS_NUMBER, CHARGE;
    }

    private SimpleAtomComparator(PeriodicSystemIface periodicSystem, EnumSet<ComparisonType> comparisonTypes) {
        this.periodicSystem = periodicSystem;
        this.comparisonTypes = comparisonTypes;
    }

    public static SimpleAtomComparator create(PeriodicSystemIface periodicSystem, ComparisonType... types) {
        // Duplicate types collapse into the EnumSet, and with no types at all every comparison
        // returns 0.
        return new SimpleAtomComparator(periodicSystem, Sets.newEnumSet(Arrays.asList(types), ComparisonType.class));
    }

    @Override
    public int compare(SimpleAtom o1, SimpleAtom o2) {

        // When the atomic numbers are equal, or ATOMIC_NUMBER is not selected, control falls
        // through to the mass-number check.
        if (comparisonTypes.contains(ComparisonType.ATOMIC_NUMBER) && (o1.atomicNumber() != o2.atomicNumber())) {
            return periodicSystem.compareAtoms(o1, o2);
        } else if (comparisonTypes.contains(ComparisonType.MASS_NUMBER) && (!o1.massNumber().equals(o2.massNumber()))) {
            // An absent mass number sorts before a present one. Two present mass numbers order
            // numerically, e.g. 12 before 13.
            if (!o1.massNumber().isPresent()) {
                return -1;
            } else if (!o2.massNumber().isPresent()) {
                return 1;
            } else {
                return o1.massNumber().get() - o2.massNumber().get();
            }
        } else if (comparisonTypes.contains(ComparisonType.CHARGE)) {
            // Reached whenever CHARGE is selected and no earlier criterion decided. compareCharges
            // returns 0 for equal charges.
            return compareCharges(o1.charge(), o2.charge());
        }
        return 0;
    }

    private int compareCharges(Optional<Integer> o1, Optional<Integer> o2) {
        if (o1.equals(o2)) {
            return 0;
        } else if (!o1.isPresent()) {
            return -1;
        } else if (!o2.isPresent()) {
            return 1;
        } else {
            return o1.get() - o2.get();
        }
    }
}
