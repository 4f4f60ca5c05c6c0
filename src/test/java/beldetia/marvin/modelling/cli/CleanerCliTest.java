package beldetia.marvin.modelling.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.clean.Clean3D;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The clean CLI on a SMILES file, and the rules of Clean3D it rests on: the result is 3D,
 * atoms too close fail the proximity check, and [c]{2} (no clean) fails on 2D input.
 */
public class CleanerCliTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void smilesFileToSdfWithFailuresToTheErrorFile() throws Exception {
        File in = tmp.newFile("in.smi");
        File out = new File(tmp.getRoot(), "out.sdf");
        File err = new File(tmp.getRoot(), "err.smi");
        // Three SMILES lines. The last, C1CC, leaves ring bond 1 open, so it must fail and go to
        // the error file.
        Files.write(in.toPath(), "CCO\nOC(=O)C1CCCCC1\nC1CC\n".getBytes(StandardCharsets.UTF_8));

        CleanerCli.main(new String[] {"-i", in.getPath(), "-f", "smiles", "-o", out.getPath(), "-e", err.getPath()});

        List<Molecule> mols = new ArrayList<>();
        try (MolImporter mi = new MolImporter(out.getPath())) {
            for (Molecule m; (m = mi.read()) != null; ) {
                mols.add(m);
            }
        }
        // Only the two valid inputs reach the SDF, in input order, so index 1 is the ring acid.
        assertEquals(2, mols.size());
        Molecule acid = mols.get(1);
        assertEquals(3, acid.getDim());
        // 9 is the heavy-atom count (six ring carbons, the carboxyl carbon, two oxygens), so
        // hydrogens are not written out.
        assertEquals(9, acid.getAtomCount());
        boolean offPlane = false;
        for (int i = 0; i < acid.getAtomCount(); i++) {
            // A cyclohexane ring cannot lie flat, so some atom has to sit more than 0.1 off z = 0.
            offPlane |= Math.abs(acid.getAtom(i).getZ()) > 0.1;
        }
        assertTrue("cyclohexane is not planar", offPlane);
        for (int i = 0; i < acid.getBondCount(); i++) {
            double d = distance(acid.getBond(i).getAtom1(), acid.getBond(i).getAtom2());
            // A loose window in angstroms around usual C-C, C-O and C=O lengths.
            assertTrue("bond length " + d, d > 1.1 && d < 1.7);
        }
        assertEquals("C1CC", new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void proximityCheckAndNoCleanOption() throws Exception {
        // two atoms four bonds apart placed 0.3 A from each other
        Molecule m = MolImporter.importMol("CCCCC");
        m.setDim(3);
        for (int i = 0; i < 5; i++) {
            // Spacing 1.5 along x. Atom 4 is then moved to 0.3 from atom 0.
            m.getAtom(i).setXYZ(1.5 * i, 0, 0);
        }
        m.getAtom(4).setXYZ(0.3, 0, 0);
        // [c]{2} skips the clean, so the failure comes from the proximity check alone.
        assertEquals(Clean3D.STATE_FAILED, new Clean3D().optimization3D(m, "[c]{2}", null));

        Molecule flat = MolImporter.importMol("CCO");
        // 2D coordinates: with no clean, [c]{2} must fail, while the default options clean to 3D
        // and succeed.
        flat.clean(2, null);
        assertEquals(Clean3D.STATE_FAILED, new Clean3D().optimization3D(flat, "[c]{2}", null));
        assertEquals(Clean3D.STATE_OK, new Clean3D().optimization3D(flat, "", null));
        assertEquals(3, flat.getDim());
    }

    private static double distance(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
