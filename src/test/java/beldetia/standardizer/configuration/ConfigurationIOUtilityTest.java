package beldetia.standardizer.configuration;

import static beldetia.standardizer.BehindLicence.canonical;
import static beldetia.standardizer.BehindLicence.mol;
import static beldetia.standardizer.BehindLicence.smiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Molecules held by configurations: encoded formats, files relative to the configuration, groups. */
public class ConfigurationIOUtilityTest {

    @Test
    public void encodedMoleculesReadBack() throws Exception {
        Molecule m = mol("OC(=O)c1ccccc1");
        ConfigurationIOUtility.MoleculeStringRepresentation r = ConfigurationIOUtility.encode(m, "base64:gzip:smiles");
        assertEquals("base64:gzip:smiles", r.getFormat());
        // In Base64 the gzip header bytes always encode to this prefix, so gzip data can be
        // recognized by it.
        assertTrue(r.getMolecule().startsWith("H4sI"));
        assertEquals(smiles(m), smiles(ConfigurationIOUtility.decodeMolecule(r.getMolecule(), r.getFormat())));
        // Base64 of gzip data is recognized without the format
        assertEquals(smiles(m), smiles(ConfigurationIOUtility.decodeMolecule(r.getMolecule())));
        assertEquals(canonical("CCO"), smiles(ConfigurationIOUtility.decodeMolecule("CCO", "smiles")));
        try {
            // Blank text is an IOException, not an empty molecule.
            ConfigurationIOUtility.decodeMolecule("  ", "smiles");
            fail("empty text");
        } catch (IOException e) {
            // expected
        }
    }

    @Test
    public void filesResolveAgainstTheConfigurationDirectory() throws Exception {
        File dir = Files.createTempDirectory("stdcfg").toFile();
        File file = new File(dir, "salt.smi");
        Files.write(file.toPath(), "[Na+]\n".getBytes(StandardCharsets.UTF_8));
        try {
            // The relative name "salt.smi" is read from the configuration directory, not from the
            // working directory.
            assertEquals(canonical("[Na+]"), smiles(ConfigurationIOUtility.decodeMolecule("salt.smi", "smiles", dir.getPath())));
        } finally {
            // The file goes first because File.delete does not remove a non-empty directory.
            file.delete();
            dir.delete();
        }
    }

    @Test
    public void abbreviatedGroupsAreReadByNameOrLine() throws Exception {
        // A known abbreviation is found by its name alone.
        Molecule boc = ConfigurationIOUtility.decodeMolecule("Boc", "abbrevgroup");
        assertEquals("Boc", ((SuperatomSgroup) boc.getSgroup(0)).getSubscript());
        // A tab-separated line gives name, structure and a 1-based attachment atom: "2" is the
        // atom at index 1.
        Molecule own = ConfigurationIOUtility.decodeMolecule("Xy\tCC(C)C\t2", "abbrevgroup");
        SuperatomSgroup sg = (SuperatomSgroup) own.getSgroup(0);
        assertEquals("Xy", sg.getSubscript());
        assertEquals(own.getAtom(1), sg.getAttachmentPoint(1).getAtom());
        try {
            // An unknown name is an IOException, not an empty group.
            ConfigurationIOUtility.decodeMolecule("NoSuchGroup", "abbrevgroup");
            fail("unknown group");
        } catch (IOException e) {
            // expected
        }
    }
}
