package beldetia.formats.documents.jchemoffice;

import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * JChem for Office: writers need the licence; behind the check, structure tables written into
 * Word and PowerPoint documents are read back by the document readers.
 */
public class OfficeDocumentsTest {

    /**
     * The readers must return the structures in the order they were written.
     */
    private static final IMoleculeData[] MOLS = {
        new MoleculeData("c1ccccc1O", "smiles"), new MoleculeData("CCO", "smiles")};

    private static void assertReadBack(DocumentType type, byte[] doc) throws Throwable {
        List<MoleculeMap> read = DocumentHandlerFactory.createDocumentReader(type, new ByteArrayInputStream(doc))
                .getAllStructures();
        assertEquals(2, read.size());
        assertEquals("c1ccc(cc1)O", MolExporter.exportToFormat(read.get(0).getMoleculeData().getMolecule(), "smiles"));
        assertEquals("CCO", MolExporter.exportToFormat(read.get(1).getMoleculeData().getMolecule(), "smiles"));
    }

    @Test
    public void structureTablesRoundTripBehindTheLicence() throws Throwable {
        try {
            // The factory checks the licence; the writers constructed directly below run without
            // it.
            DocumentHandlerFactory.createDocumentWriter(DocumentType.Word, new ByteArrayOutputStream());
            fail("writing documents must need the JChem for Office licence");
        } catch (LicenseException e) {
            assertEquals("JChem for Office", e.getProduct());
        }

        ByteArrayOutputStream word = new ByteArrayOutputStream();
        IDocumentWriter w = new WordDocumentWriter(word);
        w.addStructures(MOLS, new Location());
        // The document bytes are complete only after close.
        w.close();
        assertReadBack(DocumentType.Word, word.toByteArray());

        ByteArrayOutputStream ppt = new ByteArrayOutputStream();
        w = new PowerPointDocumentWriter(ppt);
        w.addStructures(MOLS, new Location());
        w.close();
        assertReadBack(DocumentType.PPT, ppt.toByteArray());
    }
}
