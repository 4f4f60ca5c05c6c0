package beldetia.stat;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class ResultPrintStreamTest {

    @Test
    public void headerIsTheFirstLineOfTheTextOutput() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes the header reach the byte buffer without an explicit flush.
        ResultProcessor out = new ResultPrintStream(new PrintStream(bytes, true));
        out.writeHeader("id\tminD");
        // The header is followed by the platform line separator.
        assertEquals("id\tminD" + System.lineSeparator(), bytes.toString());
    }
}
