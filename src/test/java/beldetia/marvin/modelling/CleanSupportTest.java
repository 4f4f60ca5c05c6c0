package beldetia.marvin.modelling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.modelling.debug.MMDiagnosticObserverImpl;
import beldetia.marvin.modelling.mm.MMDiagnosticObserver;
import beldetia.marvin.modelling.util.TimeoutCancellerImpl;
import beldetia.struc.Molecule;

import org.junit.Test;

/** The cleaner's option string syntax, tunes and timeout canceller. */
public class CleanSupportTest {

    @Test
    public void optionStrings() {
        // Each [name] starts a group, and the {x} and bare words after it, up to the next bracket,
        // become its arguments. That gives three groups here.
        String[][] o = TextUtils.tokenizeOptions("[v][fm]{2}{3}{4} [verbose]2 GENERAL 3", null);
        assertEquals(3, o.length);
        assertArrayEquals(new String[] {"v"}, o[0]);
        assertArrayEquals(new String[] {"fm", "2", "3", "4"}, o[1]);
        assertArrayEquals(new String[] {"verbose", "2", "GENERAL", "3"}, o[2]);
        // Text without brackets becomes one group named after the default passed as the second
        // argument.
        assertArrayEquals(new String[] {"opts", "a"}, TextUtils.tokenizeOptions("a", "opts")[0]);
        // Empty input gives no groups at all.
        assertEquals(0, TextUtils.tokenizeOptions("", null).length);
        try {
            TextUtils.tokenizeOptions("[fm{2}", null);
            fail("unclosed bracket");
        } catch (IllegalArgumentException expected) {
        }
        // Pads 7 on the left to width 3 with the fill character.
        assertEquals("007", TextUtils.formatNumber(7, 3, '0'));
        // Splits on commas and trims the spaces around each piece.
        assertArrayEquals(new String[] {"1", "4", "5"}, TextUtils.split("1, 4 ,5"));
    }

    @Test
    public void tunesAndTimeouts() {
        assertEquals(2, MMDiagnosticObserver.getTuneID("DIHEDRAL"));
        MMDiagnosticObserverImpl d = new MMDiagnosticObserverImpl();
        d.doCollectAssociatedTunes();
        // DIHEDRAL maps to 2, so disabling 2 must leave tune 1 enabled.
        d.disableTune(2);
        assertFalse(d.isTuneEnabled(2));
        assertTrue(d.isTuneEnabled(1));
        Molecule m = new Molecule();
        d.fillCollected(m);
        // The collected tunes come out as one space-separated lower-case list, and the disabled
        // dihedral tune is still listed.
        assertEquals("angle dihedral", m.getProperty(MMDiagnosticObserverImpl.ASSOCIATED_TUNES_PROPERTY));

        assertFalse(new TimeoutCancellerImpl(60000).isCancelled());
        // A negative timeout, plus cancel() called from the instance initializer, reports
        // cancelled.
        assertTrue(new TimeoutCancellerImpl(-1) {
            {
                cancel();
            }
        }.isCancelled());
        final int[] pings = {0};
        // A timeout of 0 does not cancel at once. The ping callback fires at most once per 100 ms
        // of checks.
        TimeoutCancellerImpl t = new TimeoutCancellerImpl(0);
        t.setPing100ms((name, arg) -> {
            pings[0]++;
            return null;
        });
        assertFalse(t.isCancelled());
        assertFalse(t.isCancelled());
        assertEquals("a second check within 100 ms does not ping again", 1, pings[0]);
    }
}
