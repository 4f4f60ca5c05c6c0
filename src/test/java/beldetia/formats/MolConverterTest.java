package beldetia.formats;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

/** molconvert as the command line runs it. */
public class MolConverterTest {

    private static String molconvert(String input, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolConverter mc = MolConverter.createMolConverter(
                new ByteArrayInputStream(input.getBytes()), out, args, new int[1]);
        while (mc.convert()) {
            // every record
        }
        mc.close();
        // trim removes the final newline, so expected strings carry none.
        return out.toString().trim();
    }

    @Test
    public void sdfFieldFilterFindsFieldsOfAnyCase() throws Exception {
        // Three one-atom records with an empty name line and an ID field of X1, X2 and X3.
        String sdf = "";
        for (String[] r : new String[][] {{"C", "X1"}, {"N", "X2"}, {"O", "X3"}}) {
            sdf += "\n  test\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
                    + "    0.0000    0.0000    0.0000 " + r[0]
                    + "   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n>  <ID>\n" + r[1] + "\n\n$$$$\n";
        }
        assertEquals("C", molconvert(sdf, "smiles", "-c", "ID=X1"));
        assertEquals("N", molconvert(sdf, "smiles", "-c", "ID=X2"));
        // The lower-case "id" matches the ID field, and ">" keeps X2 and X3, which compare above
        // X1.
        assertEquals("N\nO", molconvert(sdf, "smiles", "-c", "id>X1"));
    }
}
