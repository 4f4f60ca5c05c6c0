/*
 * Immutable SimpleAtom value created through SimpleAtom.Factory. It uses absent, never
 * Optional.of(0), for a zero mass number or charge. Equality takes all three fields into account
 * and accepts any SimpleAtom implementation, and hashCode combines the same three fields.
 */
package com.beldetia.calculations.elemanal.atom;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

class SimpleAtomImpl implements SimpleAtom {

    private final int atomicNumber;

    private final Optional<Integer> massNumber;

    private final Optional<Integer> charge;

    SimpleAtomImpl(int atomicNumber, Optional<Integer> massNumber, Optional<Integer> charge) {
        // This rule makes "no mass number" have a single representation, so equals and hashCode
        // cannot tell Optional.of(0) and absent apart incorrectly.
        Preconditions.checkArgument(!massNumber.equals(Optional.of(0)), "Mass number == Optional.of(0)! Use Optional.absent().");
        Preconditions.checkArgument(!charge.equals(Optional.of(0)),"Charge == Optional.of(0)! Use Optional.absent()");

        this.atomicNumber = atomicNumber;
        this.massNumber = massNumber;
        this.charge = charge;
    }

    @Override
    public int atomicNumber() {
        return atomicNumber;
    }

    @Override
    public Optional<Integer> massNumber() {
        return massNumber;
    }

    @Override
    public String toString() {
        // The Optional fields print through Optional.toString, not as bare numbers.
        return "Z: " + atomicNumber
                + "; A: " + massNumber
                + "; z: " + charge;
    }

    @Override
    public Optional<Integer> charge() {
        return charge;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is checked through the interface accessors, so this value can equal another
        // SimpleAtom implementation with the same three values.
        if (o instanceof SimpleAtom) {
            SimpleAtom other = (SimpleAtom) o;
            return atomicNumber == other.atomicNumber()
                    && massNumber.equals(other.massNumber())
                    && charge.equals(other.charge());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(atomicNumber, massNumber, charge);
    }
}
