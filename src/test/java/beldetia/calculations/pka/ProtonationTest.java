package beldetia.calculations.pka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The pKa engine behind the "Protonation Plugin Group" licence: intrinsic site values of common
 * groups with their corrections, the microspecies distribution over pH, and correction libraries
 * trained as cxtrain pka does.
 */
public class ProtonationTest {

    /**
     * The arguments are the upper and lower pKa limits, the most ionized sites kept and an
     * optional correction library; null leaves the intrinsic values. Aromatizing first lets the
     * pyridine and phenol rings be recognised.
     */
    private static ProtonationStates states(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.aromatize();
        return new ProtonationStates(m, 20, -10, 8, null);
    }

    @Test
    public void siteValuesOfCommonGroups() throws Exception {
        // Atom indices follow the SMILES order, so index 3 here is the hydroxyl oxygen of acetic
        // acid.
        assertEquals(4.8, states("CC(=O)O").getAcidicpKa(3), 0.1);
        assertEquals(10.7, states("CCN").getBasicpKa(2), 0.1);
        assertEquals(5.2, states("c1ccncc1").getBasicpKa(3), 0.1);
        assertEquals(10.0, states("Oc1ccccc1").getAcidicpKa(0), 0.1);
        // an alpha halogen lowers a carboxylic acid's value (chloroacetic acid 2.9)
        assertEquals(2.9, states("ClCC(=O)O").getAcidicpKa(4), 0.1);
        // carbons, ethers and amides are no sites
        ProtonationStates amide = states("CC(=O)NC");
        // Acetamide's SMILES has five heavy atoms; a NaN value means the atom is not a site.
        for (int i = 0; i < 5; i++) {
            assertTrue(Double.isNaN(amide.getAcidicpKa(i)) && Double.isNaN(amide.getBasicpKa(i)));
        }
    }

    @Test
    public void ionizerOnTheIntrinsicValues() throws Exception {
        Ionizer acetic = new Ionizer();
        acetic.setMolecule(MolImporter.importMol("CC(=O)O"));
        acetic.calculatepKa(7.4);
        assertEquals(4.8, acetic.getpKa(3, Ionizer.ACIDIC), 0.1);
        assertEquals(Ionizer.ACIDIC, acetic.getpKaType(3));
        assertTrue(Double.isNaN(acetic.getpKa(0)));

        Molecule gly = MolImporter.importMol("NCC(=O)O");
        Ionizer io = new Ionizer();
        io.setMolecule(gly);
        io.calculatepKa(7.4);
        assertEquals(2.4, io.getpKa(4, Ionizer.ACIDIC), 0.1);
        assertEquals(9.6, io.getpKa(0, Ionizer.BASIC), 0.1);
        assertEquals(4, io.getMicroSpeciesCount());
        Molecule zwitterion = io.getMajorMicroSpecies(7.4, gly);
        assertEquals(0, zwitterion.getTotalCharge());
        assertEquals(1, zwitterion.getAtom(0).getCharge());
        assertEquals(1, io.getMajorMicroSpecies(1, gly).getTotalCharge());
    }

    @Test
    public void glycineIsAZwitterionAtPhysiologicalPh() throws Exception {
        for (String smiles : new String[] {"NCC(=O)O", "[NH3+]CC([O-])=O"}) {
            ProtonationStates g = states(smiles);
            // The zwitterion is written with the [O-] before the =O, so its acidic oxygen is atom
            // 3 rather than 4.
            assertEquals(2.4, g.getAcidicpKa(4 - (smiles.startsWith("N") ? 0 : 1)), 0.1);
            Molecule ms = g.getMicrospecies(g.getMajor(7.4));
            assertEquals(0, ms.getTotalCharge());
            MolAtom n = ms.getAtom(0);
            assertEquals(1, n.getCharge());
            // Three hydrogens show the amine carries the proton in the zwitterion.
            assertEquals(3, n.getImplicitHcount());
            // at pH 1 the cation, at pH 12 the anion
            assertEquals(1, g.getMicrospecies(g.getMajor(1)).getTotalCharge());
            assertEquals(-1, g.getMicrospecies(g.getMajor(12)).getTotalCharge());
        }
    }

    @Test
    public void distributionFollowsHendersonHasselbalch() throws Exception {
        ProtonationStates p = states("c1ccncc1");
        assertEquals(2, p.getCount());
        // At pH = pKa 5.23 both forms are equal. One unit higher the falling species, the
        // protonated one, is 1/(1+10) = 1/11.
        assertEquals(0.5, p.getDistribution(5.23)[1], 1e-9);
        assertEquals(1 / 11.0, p.getDistribution(6.23)[1], 1e-9);
        // values beyond the limits take no part
        Molecule acid = MolImporter.importMol("CC(=O)O");
        // An upper limit of 4 excludes acetic acid's 4.8, so only the neutral form is counted.
        assertEquals(1, new ProtonationStates(acid, 4, -10, 8, null).getCount());
        // more sites than maxIons: the ones nearest pH 7 are kept
        ProtonationStates many = new ProtonationStates(MolImporter.importMol("NCCCC(O)=O"), 20, -10, 1, null);
        assertTrue(many.isOverflow());
        assertEquals(2, many.getCount());
    }

    @Test
    public void trainedCorrectionLibrary() throws Exception {
        File dir = Files.createTempDirectory("pka").toFile();
        File sdf = new File(dir, "train.sdf");
        Molecule a = MolImporter.importMol("CC(=O)O");
        // The property is "atom:value" with atoms numbered from 1, so atom 4 is the OH oxygen that
        // is index 3 from zero.
        a.setProperty("pKa", "4:4.56");
        Molecule b = MolImporter.importMol("CCC(=O)O");
        b.setProperty("pKa", "5:4.66");
        Files.writeString(sdf.toPath(), beldetia.formats.MolExporter.exportToFormat(a, "sdf")
                + beldetia.formats.MolExporter.exportToFormat(b, "sdf"));
        // cxtrain pka -i acids -p <dir> -V <file> train.sdf
        beldetia.marvin.Trainer.main(new String[] {"pka", "-i", "acids", "-p", dir.getPath(), "-V",
            new File(dir, "validation.txt").getPath(), sdf.getPath()});
        File lib = new File(dir, "acids.pkadata");
        PKaTrainingResult r = PKaTrainingUtil.loadCorrectionData(lib);
        Molecule c = MolImporter.importMol("CCCC(=O)O");
        c.aromatize();
        // Measured 4.56 and 4.66 against the intrinsic 4.76 differ by -0.20 and -0.10. Their mean
        // of -0.15 shifts butanoic acid to 4.61, which the validation file also lists.
        assertEquals(4.76 - 0.15, new ProtonationStates(c, 20, -10, 8, r).getAcidicpKa(5), 1e-3);
        assertTrue(Files.readString(new File(dir, "validation.txt").toPath()).contains("4.56\t4.76\t4.61"));

        // A line with three fields is rejected, and the message names the line as ":1:".
        Files.writeString(lib.toPath(), "carboxylic acid\tneutral\t1\n");
        try {
            PKaTrainingUtil.loadCorrectionData(lib);
            fail("a malformed library line was read");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains(":1:"));
        }
        try {
            // "CC" carries no pKa property, so there is nothing to fit.
            PKaTraining.calculatepKaIncrements(new MolImporter(new java.io.ByteArrayInputStream(
                    "CC\n".getBytes())), dir.getPath(), "none", null);
            fail("trained without measured values");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("No measured pKa"));
        }
    }
}
