package com.beldetia.virtuallib.sc.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import com.beldetia.virtuallib.sc.model.sdf.RgDefiniton;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseSdfTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Molecule withAlias(String smiles, int atom, String alias, String reactantId) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.getAtom(atom).setAliasstr(alias);
        if (reactantId != null) {
            m.setProperty("Reactant_ID", reactantId);
        }
        return m;
    }

    @Test
    public void groupsTheFragmentsOfTheScaffoldsAttachmentPoint() throws Exception {
        File sdf = tmp.newFile("lib.sdf");
        MolExporter out = new MolExporter(sdf.getPath(), "sdf");
        out.write(withAlias("*c1ccccc1", 0, "R1", null));
        out.write(withAlias("*CCO", 0, "Z1", "A1"));
        out.write(withAlias("*CCN", 0, "Z1", "A2"));
        out.close();
        String prefix = new File(tmp.getRoot(), "out").getPath();

        ParseSdf.main(new String[] {"-i", sdf.getPath(), "--gout", prefix});

        File group = new File(prefix + "-g0-2-Z1.bin");
        assertTrue(group.exists());
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(group))) {
            RgDefiniton d = (RgDefiniton) in.readObject();
            assertEquals(2, d.getFragments().size());
            assertEquals(6, d.getTotalRealAtomCount());
        }
        ConvertGroup.main(new String[] {"-i", group.getPath()});
    }
}
