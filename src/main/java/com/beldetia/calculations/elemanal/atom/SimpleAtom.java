/*
 * Describes an atom by atomic number plus optional mass number and charge. Factory builds
 * SimpleAtomImpl values, and its overloads wrap plain ints into present Optionals. Passing 0 as a
 * mass number or charge makes SimpleAtomImpl throw IllegalArgumentException, so omit those values
 * instead.
 */
package com.beldetia.calculations.elemanal.atom;

import com.google.common.base.Optional;

public interface SimpleAtom {

    int atomicNumber();

    Optional<Integer> massNumber();

    Optional<Integer> charge();

    static class Factory {

        private Factory() {
        }

        public static SimpleAtom from(int atomicNumber, Optional<Integer> massNumber, Optional<Integer> charge) {
            return new SimpleAtomImpl(atomicNumber, massNumber, charge);
        }

        public static SimpleAtom from(int atomicNumber, int massNumber, int charge) {
            return from(atomicNumber, Optional.of(massNumber), Optional.of(charge));
        }

        public static SimpleAtom from(int atomicNumber, int massNumber) {
            return from(atomicNumber, Optional.of(massNumber), Optional.<Integer>absent());
        }

        public static SimpleAtom from(int atomicNumber) {
            return from(atomicNumber, Optional.<Integer>absent(), Optional.<Integer>absent() );
        }
    }
}
