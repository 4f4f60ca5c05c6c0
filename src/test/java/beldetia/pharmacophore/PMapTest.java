package beldetia.pharmacophore;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.BitSet;
import org.junit.Test;

public class PMapTest {

    @Test
    public void atomsListTheirFeatureSymbolsInSymbolOrder() {
        // PSymbols sorts its symbols, so feature 0 is "a" and feature 1 is "d".
        PSymbols symbols = new PSymbols(Arrays.asList("d", "a"));
        BitSet acceptors = new BitSet();
        acceptors.set(0);
        acceptors.set(2);
        BitSet donors = new BitSet();
        donors.set(2);
        // Four atoms: atom 2 is in both sets, and atoms 1 and 3 are in none, shown as "-".
        PMap map = new PMap(4, new BitSet[] {acceptors, donors});
        assertEquals("a - a,d -", map.toString(symbols));
    }

    @Test
    public void missingFeatureSetsLeaveAtomsUnmarked() {
        PSymbols symbols = new PSymbols(new String[] {"a"});
        // A null feature set marks no atom. Zero atoms give an empty string.
        assertEquals("- -", new PMap(2, new BitSet[] {null}).toString(symbols));
        assertEquals("", new PMap(0, new BitSet[] {null}).toString(symbols));
    }
}
