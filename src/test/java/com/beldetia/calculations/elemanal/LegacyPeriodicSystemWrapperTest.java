package com.beldetia.calculations.elemanal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldetia.calculations.elemanal.atom.SimpleAtom;
import java.math.BigDecimal;
import org.junit.Test;

/** Masses as the elemental analysis takes them from the periodic system. */
public class LegacyPeriodicSystemWrapperTest {

    @Test
    public void carbon12IsAsPreciseAsTheOtherIsotopes() {
        LegacyPeriodicSystemWrapper ps = new LegacyPeriodicSystemWrapper();
        // Atoms are given by atomic number and mass number.
        BigDecimal c12 = ps.getMass(SimpleAtom.Factory.from(6, 12));
        BigDecimal o16 = ps.getMass(SimpleAtom.Factory.from(8, 16));
        // compareTo ignores the scale, so this checks the value only; carbon-12 is exactly 12.
        assertEquals(0, c12.compareTo(BigDecimal.valueOf(12)));
        // the exact mass of a molecule is rounded to the least precise of its atom masses
        assertTrue(c12.scale() >= o16.scale());
    }
}
