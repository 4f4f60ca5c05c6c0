package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Option strings of the search options.
 */
public class SearchOptionsTest {

    @Test
    public void optionStringsSetAndListTheOptions() {
        MolSearchOptions o = new MolSearchOptions(2);
        o.setOptions("t:f stereoSearchType:e chargeMatching:i markush:y");
        assertEquals(4, o.getSearchType());
        assertEquals(2, o.getStereoSearchType());
        assertEquals(1, o.getChargeMatching());
        assertTrue(o.isMarkushEnabled());
        assertEquals("f", o.getOption("t"));
        MolSearchOptions copy = new MolSearchOptions(2);
        copy.setOptions(String.join(" ", o.toList()));
        assertEquals(o.toList(), copy.toList());
        assertTrue(new MolSearchOptions(2).toList().isEmpty());
    }

    @Test
    public void changesMarkTheOptionsDirtyOnlyWhenValuesChange() {
        MolSearchOptions o = new MolSearchOptions(2);
        o.setDirty(false);
        o.setChargeMatching(0);
        assertFalse(o.isDirty());
        o.setChargeMatching(2);
        assertTrue(o.isDirty());
    }

    @Test
    public void unknownOptionsAndValuesAreRejected() {
        MolSearchOptions o = new MolSearchOptions(2);
        try {
            o.setOption("noSuchOption", "y");
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }
        try {
            o.setOption("exactBondMatching", "maybe");
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }
}
