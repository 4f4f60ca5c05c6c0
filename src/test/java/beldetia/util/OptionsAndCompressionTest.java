package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OptionsAndCompressionTest {

    @Test
    public void optionStringsAreSplitIntoNamesAndValues() {
        CxOptions o = new CxOptions("hitColoring:y alignmentMode:r coloring");
        assertEquals("r", o.getStringValue("alignmentMode"));
        // Option names are matched ignoring case.
        assertEquals("r", o.getStringValue("ALIGNMENTMODE"));
        assertTrue(o.getBoolValue("hitColoring", false));
        // A name given without a value reads as true.
        assertTrue(o.getBoolValue("coloring", false));
        assertFalse(o.getBoolValue("missing", false));
        assertNull(o.getStringValue("missing"));
        // With sep=, the entries split at commas, and the space after #ff0000 does not become part
        // of the value.
        CxOptions s = new CxOptions("sep=, align:r,hitColor:#ff0000 ,coloring:n");
        assertEquals("#ff0000", s.getStringValue("hitColor"));
        assertFalse(s.getBoolValue("coloring", true));
    }

    @Test(expected = IllegalArgumentException.class)
    public void badBooleanValueIsRefused() {
        // Only y and n style values are accepted. Anything else throws when the option is read.
        new CxOptions("coloring:maybe").getBoolValue("coloring", false);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownOptionIsRefusedWhenNamesAreGiven() {
        // Once names are given, "reverse" is not among them and the constructor refuses it.
        new CxOptions(new String[] {"method"}, "method:a reverse:y");
    }

    @Test
    public void smilesCompressRoundTrips() {
        SmilesCompressor c = new SmilesCompressor();
        // The empty string must also round-trip.
        for (String smiles : new String[] {"", "C", "CC(C)Cc1ccc(cc1)[C@@H](C)C(=O)O"}) {
            byte[] bytes = smiles.getBytes(StandardCharsets.US_ASCII);
            assertArrayEquals(bytes, c.decompress(c.compress(bytes)));
        }
        // The 31-byte SMILES must shrink below 20 bytes.
        assertTrue(c.compress("CC(C)Cc1ccc(cc1)[C@@H](C)C(=O)O".getBytes(StandardCharsets.US_ASCII)).length < 20);
    }
}
