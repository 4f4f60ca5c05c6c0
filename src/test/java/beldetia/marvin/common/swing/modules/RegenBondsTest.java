package beldetia.marvin.common.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The bond limits of the Regenerate Bonds dialog. */
public class RegenBondsTest {

    @Test
    public void limitsAreReadPerElementAndWrittenBack() {
        // Limits are indexed by atomic number, for example C at 6 and Cl at 17. Commas and spaces
        // both separate entries. An element that is not listed gets Integer.MAX_VALUE.
        int[] lim = RegenBonds.parseLimits("C4, N3 Cl1");
        assertEquals(4, lim[6]);
        assertEquals(3, lim[7]);
        assertEquals(1, lim[17]);
        assertEquals(Integer.MAX_VALUE, lim[8]);
        // Written back, the entries are separated by single spaces, whatever separators the input
        // used.
        assertEquals("C4 N3 Cl1", RegenBonds.formatLimits(lim));
    }

    @Test
    public void limitWithoutCountOrElementIsRefused() {
        // "C" has no count, "Xx3" names no element, and "4" has no element.
        for (String bad : new String[] {"C", "Xx3", "4"}) {
            try {
                RegenBonds.parseLimits(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
