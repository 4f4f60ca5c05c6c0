package beldetia.marvin.modelling.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The debug popup pages of the modelling tools. */
public class PrintoutsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pageIsWrittenWholeAndAMissingFolderDropsIt() throws Exception {
        File f = tmp.newFile("p.html");
        debugPrintHTML page = new debugPrintHTML(f.getPath());
        page.print("<B>x</B>");
        page.close();
        // Printing after close is dropped, so the file still ends with </HTML> and holds no
        // "late".
        page.print("late");
        String html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.startsWith("<HTML>") && html.contains("<BODY>\n<B>x</B>\n</BODY>"));
        assertTrue(html, html.endsWith("</HTML>\n"));

        // The parent folder does not exist. Printing and closing must still not throw.
        debugPrintHTML nowhere = new debugPrintHTML(new File(tmp.getRoot(), "missing/p.html").getPath());
        nowhere.print("x");
        nowhere.close();
    }

    @Test
    public void popupButtonIsSizedForTheCells() {
        StringWriter out = new StringWriter();
        debugPrintout debug = new debugPrintout(new PrintWriter(out));
        // without a DEBUG/popup folder the page itself is dropped; the button is still placed
        Printouts.placeApplet(new String[] {"a.sdf"}, "conformers", null, null, 7, "Show", debug);
        String button = out.toString();
        assertTrue(button, button.startsWith("<FORM><input type=\"button\" value=\"Show\""));
        assertTrue(button, button.contains("width=950,height=760"));
        // The -1 limit keeps trailing empty pieces, so the count of pieces minus one is the number
        // of forms.
        assertEquals(1, button.split("<FORM>", -1).length - 1);
    }
}
