package beldetia.util;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** An uploaded structure file is saved from a multipart request body. */
public class UploadThreadTest {

    @Test
    public void savesTheFileAndCollectsTheFields() throws Exception {
        String b = "--XyZ";
        // Parts are separated by "--XyZ" lines and "--XyZ--" ends the body. The CRLF before a
        // boundary is not part of the content.
        String body = b + "\r\nContent-Disposition: form-data; name=\"table\"\r\n\r\nMOLS\r\n"
                + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\data\\in.smi\"\r\n"
                + "Content-Type: text/plain\r\n\r\nCCO\r\nc1ccccc1\r\n" + b + "--\r\n";
        // ISO-8859-1 gives one byte per character, so bytes.length equals the body length.
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        UploadThread t = new UploadThread();
        t.setParams(b, bytes.length, new ByteArrayInputStream(bytes),
                Files.createTempDirectory("upload").toString(), "in.smi");
        // run() is called on the test thread, so every result is final when it returns.
        t.run();
        assertTrue(t.getSuccess());
        assertEquals(100, t.getPercent());
        assertEquals("MOLS", t.getParameter("table"));
        assertEquals("in.smi", t.getDefaultFileName());
        assertEquals("CCO\r\nc1ccccc1", t.getFileContent());
        // 13 = "CCO" (3) + CRLF (2) + "c1ccccc1" (8).
        assertEquals(13, t.getFileSize());
    }
}
