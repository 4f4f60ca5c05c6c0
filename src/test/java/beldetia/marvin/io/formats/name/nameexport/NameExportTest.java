package beldetia.marvin.io.formats.name.nameexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import org.junit.Test;

/** The name export behind its licence check (the check itself: MolConverterFormatsTest). */
public class NameExportTest {

    @Test
    public void namesWhatTheFusionEngineCoversAndRefusesTheRest() throws Exception {
        assertEquals("furo[3,2-b]pyridine", NameExport.name(MolImporter.importMol("c1cc2occc2nc1")));
        // a substituent is outside the ring system the engine names
        assertNull(NameExport.name(MolImporter.importMol("Cc1cc2occc2nc1")));
        // convert throws for a structure it cannot name, while NameExport.name returns null; the
        // return inside the catch is the passing path.
        try {
            new NameExport().convert(MolImporter.importMol("CCO"));
        } catch (MolExportException ex) {
            assertTrue(ex.getMessage().startsWith("Cannot name the structure"));
            return;
        }
        // Reached only if convert returned normally.
        throw new AssertionError("ethanol was named");
    }
}
