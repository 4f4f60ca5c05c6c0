package com.beldetia.apidiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.annotations.Parameter;
import com.beldetia.apidiscovery.annotations.Parametrized;
import java.util.List;
import org.junit.Test;

/**
 * Parameter discovery on annotated fields: their order, bounds and setters, and enum lookup by
 * short name.
 */
public class DiscoveryTest {

    /**
     * Declared with count first, but the order attribute puts name first.
     */
    @Parametrized
    public static class Options {
        @Parameter(order = 2, minLong = 1, maxLong = 10)
        @Description(shortName = "count", name = "Count", description = "how many")
        private int count = 1;

        @Parameter(order = 1)
        @Description(shortName = "name", name = "Name", description = "what")
        private String name = "x";

        /**
         * This setter's own check applies when a value is parsed through the parameter.
         */
        public Options count(int c) {
            if (c > 10) {
                throw new IllegalArgumentException("too many");
            }
            count = c;
            return this;
        }

        public Options name(String n) {
            name = n;
            return this;
        }
    }

    public enum Metric {
        @Description(shortName = "t", name = "Tanimoto", description = "Tanimoto")
        TANIMOTO,
        @Description(shortName = "e", name = "Euclid", description = "Euclid")
        EUCLID
    }

    @Test
    public void listsParametersInOrderAndSetsThemThroughTheSetters() {
        Options o = new Options();
        List<ParameterWrapper> ps = Discovery.listParameters(o);
        assertEquals("name", ps.get(0).getShortName());
        ParameterWrapper count = ps.get(1);
        assertEquals(1L, (long) count.getMinLong().get());
        assertEquals(10L, (long) count.getMaxLong().get());
        count.parseParameterValue("7");
        assertEquals(7, o.count);
        try {
            // 11 is above maxLong 10. The setter's exception comes out of parseParameterValue, and
            // count keeps its last value of 7.
            count.parseParameterValue("11");
            fail("the setter's check applies");
        } catch (IllegalArgumentException e) {
            assertEquals("too many", e.getMessage());
        }
        assertEquals(7, o.count);
    }

    @Test
    public void selectsEnumConstantsByTheirShortName() {
        // Constants are found by their Description shortName. An unknown name gives an empty
        // result, not an exception.
        assertEquals(Metric.EUCLID, Discovery.selectInstance(Metric.class, "e").get().get());
        assertFalse(Discovery.selectInstance(Metric.class, "x").isPresent());
    }
}
