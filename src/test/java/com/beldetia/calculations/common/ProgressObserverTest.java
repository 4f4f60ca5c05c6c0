package com.beldetia.calculations.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Progress observation of the calculation tools: the console progress line with sub-tasks, the
 * throttles and the SI-prefixed counts it prints, and the strict observer's checks.
 */
public class ProgressObserverTest {

    @Test
    public void consoleLineWithSubTaskAndPercentage() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bytes, true);
        ConsolePO po = new ConsolePO(ps, "clean", 0);
        po.switchToDeterminate(4);
        po.worked(1);
        SubProgressObserver sub = po.subTask("part", 2);
        // The sub-task takes 2 of the parent's 4 units, whatever its own work count: 1 + 2 + 1 = 4
        // once all is done.
        sub.worked(5);
        sub.done();
        po.worked(1);
        po.done();
        String[] lines = bytes.toString().trim().split("\n");
        // every report is printed with delay 0; the sub-task's line is shown after its parent's
        assertTrue(lines[1], lines[1].startsWith("clean: ") && lines[1].contains(" | part: "));
        assertTrue(lines[lines.length - 1], lines[lines.length - 1].contains("(4 of 4; 100 %)"));
        assertTrue(po.getStatistics().toString(), po.getStatistics().toString().startsWith("clean: 4 in "));
    }

    @Test
    public void siPrefixes() {
        // Below 1000 the count prints plain; above it, three significant digits with k, M or G.
        // 999999 rounds to 1.00M, not 1000k.
        assertEquals("999", Timer.toSiPrefixedString(999));
        assertEquals("1.00k", Timer.toSiPrefixedString(1000));
        assertEquals("12.3k", Timer.toSiPrefixedString(12345));
        assertEquals("1.00M", Timer.toSiPrefixedString(999999));
        assertEquals("2.50G", Timer.toSiPrefixedString(2500000000L));
    }

    @Test
    public void timingThrottlePassesTheFirstThenWaits() {
        // With true the first invocation passes and later ones wait out the 60000 ms; with false
        // even the first waits.
        TimingThrottle t = new TimingThrottle(60000, true);
        assertTrue(t.invocation());
        assertTrue(!t.invocation());
        assertTrue(!new TimingThrottle(60000, false).invocation());
        assertTrue(new AlwaysThrottle().invocation());
    }

    @Test
    public void strictObserverRefusesMoreWorkThanTheTotal() {
        // The strict observer throws IllegalStateException for work beyond the determinate total.
        SubProgressObserver po = ProgressObservers.createStrictNullObserver();
        po.switchToDeterminate(2);
        po.worked(2);
        try {
            po.worked(1);
            fail("work beyond the total was accepted");
        } catch (IllegalStateException e) {
            // refused
        }
    }
}
