package beldetia.jchem.cartridge.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a password from the command line without echoing it. On a terminal the console's own
 * masked input is used; otherwise (input redirected from a file or a pipe) one line is read from
 * the stream, byte by byte so that no input after that line is consumed.
 */
public class MaskingCmdLinePasswdReader {

    private MaskingCmdLinePasswdReader() {
    }

    /**
     * Prints the prompt and reads one line.
     *
     * @return the characters typed, without the line end; null at the end of the input
     */
    public static char[] getPassword(InputStream in, String prompt) throws IOException {
        Console console = System.console();
        // The console is used only for the real standard input. Any other stream is read directly,
        // even on a terminal.
        if (in == System.in && console != null) {
            return console.readPassword("%s", prompt);
        }
        System.out.print(prompt);
        // The flush makes the prompt visible before the blocking read.
        System.out.flush();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            // Every carriage return is dropped, so CRLF line ends give the same result as LF.
            if (c != '\r') {
                line.write(c);
            }
        }
        // Null only at end of input with nothing read. An empty line gives an empty array.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        // The bytes are decoded with the platform's default charset.
        return line.toString().toCharArray();
    }
}
