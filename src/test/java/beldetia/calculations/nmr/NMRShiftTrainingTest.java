package beldetia.calculations.nmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.nmr.clustering.AbstractCluster;
import beldetia.calculations.nmr.clustering.ClusteringPredictor;
import beldetia.calculations.nmr.clustering.ClusteringTrainer;
import beldetia.calculations.nmr.clustering.NMRCluster;
import beldetia.calculations.nmr.hose.HoseShiftPredictionResult;
import beldetia.calculations.nmr.hose.HoseShiftPredictor;
import beldetia.calculations.nmr.io.NMRExporter;
import beldetia.calculations.nmr.io.NMRImporter;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NMR shift prediction from models trained in the test: the shift trainer fits the
 * spherical descriptor model to a few 13C shifts and the predictor built by the factory reproduces
 * them; the HOSE code predictor answers from a shift table at the largest matching radius; the
 * JCAMP-DX export of a spectrum is read back by the importer.
 */
public class NMRShiftTrainingTest {

    /** SMILES, atom index, experimental 13C shift (ppm). */
    private static final Object[][] SHIFTS = {
        { "CO", 0, 49.9 }, { "CCO", 0, 18.4 }, { "CCO", 1, 58.3 }, { "CCCO", 0, 10.3 },
        { "CCCO", 1, 26.1 }, { "CCCO", 2, 64.2 }, { "CC(C)=O", 0, 30.8 }, { "CC(C)=O", 1, 206.6 },
        { "c1ccccc1", 0, 128.4 }, { "CC(O)=O", 0, 20.8 }, { "CC(O)=O", 1, 178.1 }, { "CCCC", 0, 13.4 },
    };

    /**
     * Each test gets a fresh temporary folder to serve as user.home.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String home;

    @Before
    public void settingsInTemporaryHome() {
        // Redirects user.home so the HOSE table file is written under the temporary folder. The
        // original value is restored after each test.
        home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", home);
    }

    /**
     * Row columns: SMILES, atom index, shift.
     */
    private static MoleculeWithFocusAtom atom(Object[] row) throws Exception {
        return new MoleculeWithFocusAtom(MolImporter.importMol((String) row[0]), (Integer) row[1]);
    }

    @Test
    public void trainedShiftModelPredictsItsTrainingAtoms() throws Exception {
        NMRShiftTrainer trainer = NMRShiftTrainerFactory.createNMRShiftTrainer(2);
        for (Object[] row : SHIFTS) {
            trainer.add(atom(row), (Double) row[2]);
        }
        // an atom outside the molecule is not trainable and is left out
        trainer.add(new MoleculeWithFocusAtom(MolImporter.importMol("CC"), 5), 100.0);
        SVDTrainingResult result = trainer.getResults();
        // The count equals the table rows, which shows the out-of-range atom was left out.
        assertEquals(SHIFTS.length, result.getSampleCount());
        assertTrue(result.getR2() > 0.99);

        NMRShiftPredictor predictor = NMRShiftPredictorFactory.createNMRShiftPredictor();
        predictor.setTrainingResults(result.getCoefficients());
        for (Object[] row : SHIFTS) {
            // Each training atom must be reproduced within 1 ppm.
            assertEquals(row[0] + " atom " + row[1], (Double) row[2], predictor.predict(atom(row)), 1.0);
        }
        // the input molecule is left as it was (the model works on a clone)
        Molecule m = MolImporter.importMol("CCO");
        predictor.predict(new MoleculeWithFocusAtom(m, 1));
        assertEquals(3, m.getAtomCount());
        // an atom that cannot be described is not predicted
        assertTrue(Double.isNaN(predictor.predict(new MoleculeWithFocusAtom(m, 7))));
        // a coefficient set that has not been trained predicts nothing
        NMRShiftPredictor untrained = NMRShiftPredictorFactory.createNMRShiftPredictor();
        untrained.setTrainingResults(NMRCoefficient.NOT_TRAINED);
        assertTrue(Double.isNaN(untrained.predict(new MoleculeWithFocusAtom(m, 1))));
        // error coefficients give the error estimate and its class
        predictor.setErrorCoefficients(new double[] { 0, -1.0 }, new double[] { 0, 1.0 });
        predictor.setErrorClassification(new double[] { 0.6, 1.0 });
        predictor.predict(new MoleculeWithFocusAtom(m, 1));
        assertEquals(1.0 / 1.96, predictor.getShiftError(), 1e-12);
        assertEquals(NMRCoefficient.ErrorClassification.good, predictor.getClassification());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void clusteredTrainingGivesOneModelPerAtomClass() throws Exception {
        Object[][] set = {
            { "Cc1ccccc1", 2, 129.2 }, { "Cc1ccccc1", 3, 128.4 }, { "Cc1ccccc1", 4, 125.5 },
            { "c1ccccc1", 0, 128.4 }, { "Oc1ccccc1", 2, 115.4 }, { "Oc1ccccc1", 3, 129.7 },
            { "CCO", 0, 18.4 }, { "CCCC", 0, 13.4 }, { "CC(C)=O", 0, 30.8 }, { "CC(O)=O", 0, 20.8 },
            { "Cc1ccccc1", 0, 21.4 },
        };
        // Two trainers, one per cluster, run with two threads. The results map must hold one entry
        // for each.
        ClusteringTrainer<MoleculeWithFocusAtom, SVDTrainingResult> trainer = new ClusteringTrainer<>(
                new NMRShiftTrainer[] { NMRShiftTrainerFactory.createNMRShiftTrainer(1),
                    NMRShiftTrainerFactory.createNMRShiftTrainer(1) }, 1, new NMRCluster(), null);
        trainer.setThreadCount(2);
        for (Object[] row : set) {
            trainer.add(atom(row), (Double) row[2]);
        }
        Map<AbstractCluster<MoleculeWithFocusAtom>, SVDTrainingResult> results = trainer.getResults();
        assertEquals(2, results.size());

        Map<AbstractCluster<MoleculeWithFocusAtom>, double[]> coefficients = new HashMap<>();
        for (Map.Entry<AbstractCluster<MoleculeWithFocusAtom>, SVDTrainingResult> e : results.entrySet()) {
            coefficients.put(e.getKey(), e.getValue().getCoefficients());
        }
        ClusteringPredictor<MoleculeWithFocusAtom, double[]> predictor = new ClusteringPredictor<>(
                new NMRShiftPredictor[] { NMRShiftPredictorFactory.createNMRShiftPredictor(),
                    NMRShiftPredictorFactory.createNMRShiftPredictor() });
        // The predictor receives the coefficients keyed by the same cluster objects the trainer
        // returned.
        predictor.setTrainingResults(coefficients);
        assertEquals(2, predictor.getClusterCount());
        for (Object[] row : set) {
            assertEquals(row[0] + " atom " + row[1], (Double) row[2], predictor.predict(atom(row)), 1.0);
        }
        // aromatic and methyl carbons fall into different clusters
        assertTrue(predictor.getClusterIndex(atom(set[0])) != predictor.getClusterIndex(atom(set[6])));
    }

    @Test
    public void hoseCodePredictionFromTable() throws Exception {
        Molecule ethanol = MolImporter.importMol("CCO");
        Molecule propanol = MolImporter.importMol("CCCO");
        File table = HoseShiftPredictor.getTableFile(NMRSpectrum.Nucleus.C13, HoseShiftPredictor.HoseMode.SHIFT_MODE);
        // The fresh home has no table directory yet, so it is created before writing.
        table.getParentFile().mkdirs();
        int r = HoseShiftPredictor.MAX_RADIUS;
        // Each row is a HOSE code at full radius, a tab and a shift. Ethanol's C1 appears twice,
        // with 58.3 and 57.9.
        Files.write(table.toPath(), (HoseShiftPredictor.hoseCode(ethanol, 1, r) + "\t58.3\n"
                + HoseShiftPredictor.hoseCode(ethanol, 1, r) + "\t57.9\n"
                + HoseShiftPredictor.hoseCode(propanol, 2, r) + "\t64.2\n").getBytes("UTF-8"));

        HoseShiftPredictor hose = new HoseShiftPredictor(NMRSpectrum.Nucleus.C13);
        // "OCC" atom 1 is ethanol's CH2 in a different atom order. The shift is the mean of both
        // hits, (58.3 + 57.9) / 2 = 58.1, and is reported on the input atom index.
        HoseShiftPredictionResult same = hose.predict(new MoleculeWithFocusAtom(MolImporter.importMol("OCC"), 1));
        assertEquals(58.1, same.getShift().getShift(), 1e-9);
        assertEquals(2, same.getNumberOfHits());
        assertEquals(57.9, same.getMinimalHit(), 1e-9);
        assertEquals(58.3, same.getMaximalHit(), 1e-9);
        assertEquals(1, same.getShift().getAtomIndex());

        // butanol's CH2O matches the table only on its nearer spheres (propanol and ethanol)
        HoseShiftPredictionResult near = hose.predict(new MoleculeWithFocusAtom(MolImporter.importMol("CCCCO"), 3));
        assertTrue(near.getRadius() > 0 && near.getRadius() < same.getRadius());

        // no table for 1H: nothing matches
        HoseShiftPredictionResult none = new HoseShiftPredictor(NMRSpectrum.Nucleus.H1)
                .predict(new MoleculeWithFocusAtom(ethanol, 1));
        // With no table for 1H, no sphere matches. The radius is 0 and the shift NaN.
        assertEquals(0, none.getRadius());
        assertTrue(Double.isNaN(none.getShift().getShift()));
    }

    @Test
    public void jcampExportIsReadBack() throws Exception {
        NMRSpectrum s = new NMRSpectrum(MolImporter.importMol("CCO"), NMRSpectrum.Nucleus.C13);
        s.setShifts(new Shift[] { new Shift(0, 18.4), new Shift(1, 58.3) });
        s.setDomainMin(0);
        s.setDomainMax(100);
        String jcamp = NMRExporter.exportToJcampDX(s);
        // Reads back the nucleus, the 0-100 domain and both shifts with their atom indices.
        MeasuredNMRSpectrum back = NMRImporter.importFromJcampDX(jcamp);
        assertEquals(NMRSpectrum.Nucleus.C13, back.getNucleus());
        assertEquals(0, back.getDomainMin(), 1e-6);
        assertEquals(100, back.getDomainMax(), 1e-6);
        assertEquals(2, back.getShifts().length);
        assertEquals(58.3, back.getShifts()[1].getShift(), 1e-6);
        assertEquals(1, back.getShifts()[1].getAtomIndex());

        Molecule m = NMRExporter.exportToMol(s);
        // The molecule export writes two decimals and 1-based atom numbers: atom 0 at 18.4 becomes
        // "18.40 (1)".
        assertEquals("18.40 (1)\n58.30 (2)", m.getProperty("13C NMR"));
    }
}
