package beldetia.jchem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.struc.Molecule;
import beldetia.util.JCSearchUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** jcsearch on files: the "Structure Search" licence is in force; the query reading behind it. */
public class SearchTest {

    @Test
    public void jcsearchEndsWithTheLicenceError() {
        try {
            Search.mainWithoutExit(new String[] {"-q", "c1ccccc1", "-s", "Oc1ccccc1"}, 2);
            throw new AssertionError("searched without a licence");
        } catch (RuntimeException e) {
            Throwable t = e;
            // The licence error may arrive wrapped, so walk the cause chain; if none is found, t
            // ends as null and the assertion fails with e's text.
            while (t != null && !(t instanceof LicenseException)) {
                t = t.getCause();
            }
            assertTrue(String.valueOf(e), t instanceof LicenseException);
            // The product name tells which licence refused.
            assertEquals("Structure Search", ((LicenseException) t).getProduct());
        }
    }

    @Test(expected = LicenseException.class)
    public void standardizedSearchChecksTheLicence() throws Exception {
        StandardizedMolSearch s = new StandardizedMolSearch();
        s.setQuery(MolImporter.importMol("c1ccccc1", "smiles"));
        s.setTarget(MolImporter.importMol("Oc1ccccc1", "smiles"));
        s.findAllGroups();
    }

    @Test
    public void queriesAreReadFromStringsAndFiles() throws Exception {
        MolSearchOptions substructure = new MolSearchOptions(2);
        // A plain string is read as the query itself: one molecule, then null.
        MolImporter imp = JCSearchUtil.getQueryImporter(substructure, "[#6]1:[#6]:[#6]:[#6]:[#6]:[#6]:1");
        Molecule q = imp.read();
        assertEquals(6, q.getAtomCount());
        assertNull(imp.read());
        imp.close();

        File f = File.createTempFile("queries", ".smi");
        f.deleteOnExit();
        Files.write(f.toPath(), "c1ccccc1\nCCO\n".getBytes("UTF-8"));
        // A "{smiles}" suffix after a path names the file's format; each line is one query, and
        // CCO counts 3 atoms because implicit hydrogens are not atoms.
        imp = JCSearchUtil.getQueryImporter(substructure, f.getPath() + "{smiles}");
        assertEquals(6, imp.read().getAtomCount());
        assertEquals(3, imp.read().getAtomCount());
        assertNull(imp.read());
        imp.close();
    }
}
