package beldetia.descriptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import beldetia.formats.MolImporter;

public class MDFileWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A fingerprint whose generation always fails. */
    static class Failing extends ChemicalFingerprint {
        Failing() {
            super(new CFParameters());
        }

        @Override
        public String[] generate(beldetia.struc.Molecule m) throws MDGeneratorException {
            throw new MDGeneratorException("failed");
        }
    }

    /** A failed generation in SDF mode with two components reports the generation error, with or without a natural id. */
    @Test
    public void sdfGenerationFailureThrowsWriterException() throws Exception {
        File sdf = tmp.newFile("out.sdf");
        MDFileWriter w = new MDFileWriter(sdf.getPath(), 2);
        w.getMDSet().setDescriptor(0, new Failing());
        w.getMDSet().setDescriptor(1, new Failing());
        try {
            w.put(MolImporter.importMol("CCO"), 1);
            fail("no exception");
        } catch (MDWriterException expected) {
        }
        try {
            w.put(MolImporter.importMol("CCO"), "X1");
            fail("no exception");
        } catch (MDWriterException expected) {
        }
        w.close();
        assertEquals("", new String(Files.readAllBytes(sdf.toPath())));
    }
}
