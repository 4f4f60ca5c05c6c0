package beldetia.jchem.cartridge.util;

import beldetia.util.StringConverter;
import beldetia.util.StringUtil;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Properties;

import static org.junit.Assert.*;

/**
 * The <code>JccCmdUtil encrypt</code> output, read back as the server reads passwords from its
 * configuration; and the password reader used by the command line tools.
 */
public class PasswordTextTest {

    @Test
    public void encryptedPropertyValueReadsBack() throws Exception {
        // The secret holds =, a space, a backslash and #, so its line must survive Properties
        // escaping.
        String secret = "tiger=scott \\ #1";
        String line = JccCmdUtil.encryptForPropertiesFile(secret.toCharArray());
        Properties p = new Properties();
        // The output is written as a properties value as it is and read back with Properties.load.
        p.load(new StringReader("adminPassword=" + line + "\n"));
        String stored = p.getProperty("adminPassword");
        assertTrue(stored.startsWith("$CxCr$"));
        assertEquals(secret, StringConverter.megfejt(stored));
        // megfejt reads both this output and the output of StringUtil.encrypt.
        assertEquals(secret, StringConverter.megfejt(StringUtil.encrypt(secret)));
        // values written as clear text stay as they are
        assertEquals("plain", StringConverter.megfejt("plain"));
    }

    @Test
    public void readsOneLineAndLeavesTheRest() throws Exception {
        // CRLF and LF both end a line. Each call reads one line and leaves the rest in the stream.
        ByteArrayInputStream in = new ByteArrayInputStream("first\r\nsecond\n".getBytes());
        assertArrayEquals("first".toCharArray(), MaskingCmdLinePasswdReader.getPassword(in, ""));
        assertArrayEquals("second".toCharArray(), MaskingCmdLinePasswdReader.getPassword(in, ""));
        // At the end of input the reader returns null.
        assertNull(MaskingCmdLinePasswdReader.getPassword(in, ""));
    }
}
