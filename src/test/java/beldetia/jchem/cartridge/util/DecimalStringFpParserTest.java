package beldetia.jchem.cartridge.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import beldetia.descriptors.InHouseGeneratorParser;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.ParseException;

import org.junit.Test;

/** Fingerprints read line by line from a generator's tab separated output. */
public class DecimalStringFpParserTest {

    @Test
    public void readsOneFingerprintALineUntilTheEnd() throws Exception {
        InHouseGeneratorParser<int[]> parser = new DecimalStringFpParser();
        // Values are tab separated, with one fingerprint per line.
        parser.setReader(new BufferedReader(new StringReader("3\t0\t-7\n\n2.7\n")));
        assertArrayEquals(new int[] {3, 0, -7}, parser.readLine());
        // An empty line gives an empty fingerprint, not the end of input.
        assertArrayEquals(new int[0], parser.readLine());
        // The fraction is dropped, so 2.7 is read as 2.
        assertArrayEquals(new int[] {2}, parser.readLine());
        // At the end of input readLine returns null, and the last line is null too.
        assertNull(parser.readLine());
        assertNull(parser.getLastLine());
    }

    @Test
    public void aValueThatIsNoNumberIsRefused() throws Exception {
        InHouseGeneratorParser<int[]> parser = new DecimalStringFpParser();
        parser.setReader(new BufferedReader(new StringReader("1\tx\n")));
        try {
            // A value that is not a number raises a checked ParseException.
            parser.readLine();
            fail("read a fingerprint with a value x");
        } catch (ParseException e) {
            // refused
        }
    }
}
