package beldetia.calculations.training;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.calculations.training.logp.LogPPredictor;
import beldetia.calculations.training.logp.LogPPredictorImpl;
import beldetia.calculations.training.logp.LogPTrainer;
import beldetia.calculations.training.logp.LogPTrainerFactory;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.Trainer;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * cxtrain's logP route and the user defined logP method of the logP plugin: a small SD
 * training set is fitted, saved under a training id in the settings folder, listed and loaded by
 * the plugin, and predicts; the plugin's licence check refuses the run.
 */
public class LogPTrainingTest {

    /** SMILES and experimental logP of the training set. */
    private static final String[][] SET = {
        { "CCO", "-0.31" }, { "c1ccccc1", "2.13" }, { "Oc1ccccc1", "1.46" }, { "CCCCCC", "3.90" },
        { "Cc1ccccc1", "2.73" }, { "CC(O)=O", "-0.17" }, { "c1ccncc1", "0.65" },
        { "Clc1ccccc1", "2.84" }, { "Nc1ccccc1", "0.90" }, { "CCCCCCCCO", "3.00" },
        { "CC(C)=O", "-0.24" }, { "CCOC(C)=O", "0.73" },
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String home;

    /**
     * Trainings are saved under the settings folder in user.home. Pointing it at a temporary
     * folder starts each test with no trainings, and the After method puts it back.
     */
    @Before
    public void settingsInTemporaryHome() {
        home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", home);
    }

    private File trainingSet(String tag) throws IOException {
        StringBuilder sdf = new StringBuilder();
        for (String[] row : SET) {
            Molecule m = MolImporter.importMol(row[0]);
            m.setProperty(tag, row[1]);
            sdf.append(MolExporter.exportToFormat(m, "sdf"));
        }
        File f = tmp.newFile("train.sdf");
        Files.write(f.toPath(), sdf.toString().getBytes("UTF-8"));
        return f;
    }

    @Test
    public void trainSaveListLoadAndPredict() throws Exception {
        File sdf = trainingSet("LOGP");
        LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer();
        try (MolImporter importer = new MolImporter(sdf.getPath())) {
            Molecule mol;
            while ((mol = importer.read()) != null) {
                trainer.add(mol, "LOGP");
            }
        }
        SVDTrainingResult result = trainer.saveResults("mylogp");
        // Each of the twelve SET rows is one sample.
        assertEquals(SET.length, result.getSampleCount());
        assertTrue("fit r2 " + result.getR2(), result.getR2() > 0.8);
        // The shared list prefixes ids with "logp:", while the plugin lists them bare.
        assertArrayEquals(new String[] { "logp:mylogp" }, TrainerUtils.getTrainingIds());
        assertArrayEquals(new String[] { "mylogp" }, logPPlugin.getTrainingIds());

        // the saved training, loaded back, gives the same model
        SVDTrainingResult loaded = TrainerUtils.loadParameters("logp:mylogp");
        assertArrayEquals(result.getCoefficients(), loaded.getCoefficients(), 1e-12);

        LogPPredictorImpl predictor = new LogPPredictorImpl();
        // Only the fourth weight is nonzero, so the trained model alone predicts.
        predictor.setWeightOfMethods(0, 0, 0, 1);
        predictor.setTrainingResults(loaded);
        predictor.setLogPMethod(LogPPredictor.MethodType.TRUE);
        double[] butanol = predictor.predictWithError(MolImporter.importMol("CCCCO"));
        // The wide tolerance allows for a model fitted on twelve molecules.
        assertEquals(0.88, butanol[0], 0.6); // experimental 0.88
        // The error returned with the prediction is the fit's standard error.
        assertEquals(loaded.getStandardError(), butanol[1], 1e-12);
        assertTrue(predictor.isValid());

        // the plugin loads the training by id but its run is refused without the licence
        logPPlugin plugin = new logPPlugin();
        Properties params = new Properties();
        params.setProperty("method", "user");
        params.setProperty("trainingid", "mylogp");
        plugin.setParameters(params);
        plugin.setMolecule(MolImporter.importMol("CCCCO"));
        try {
            plugin.run();
            fail("logP ran without the Partitioning Plugin Group licence");
        } catch (LicenseException e) {
            assertFalse(plugin.isLicensed());
        }
    }

    @Test
    public void cxtrainTakesThePHOptionBeforeTheTrainingSet() throws Exception {
        File sdf = trainingSet("LOGP");
        try {
            // the set is read and the pH reaches the trainer, whose protonation needs a licence
            Trainer.main(new String[] { "logp", "-i", "phlogp", "--pH", "7.4", sdf.getPath() });
            fail("trained at a pH without the Protonation Plugin Group licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Protonation"));
        }
    }

    @Test
    public void trainerRefusesBadValuesAndMissingTrainings() throws Exception {
        LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer();
        Molecule m = MolImporter.importMol("CCO");
        m.setProperty("LOGP", "n/a");
        try {
            trainer.add(m, "LOGP");
            fail("a non-numeric logP was taken");
        } catch (PluginException e) {
            assertTrue(e.getMessage().contains("n/a"));
        }
        try {
            trainer.add(m, "NOSUCHTAG");
            fail("a molecule without the tag was taken");
        } catch (PluginException e) {
            // refused
        }
        try {
            trainer.saveResults("empty");
            fail("an empty training was saved");
        } catch (PluginException e) {
            // A refused save leaves no training behind.
            assertEquals(0, TrainerUtils.getTrainingIds().length);
        }
        // there is no built-in training set in this installation
        assertFalse(trainer.addPrimerData());

        logPPlugin plugin = new logPPlugin();
        Properties params = new Properties();
        params.setProperty("method", "user");
        try {
            plugin.setParameters(params);
            fail("the user method was accepted without a training id");
        } catch (PluginException e) {
            assertEquals("Training ID is not set.", e.getMessage());
        }
        params.setProperty("trainingid", "nosuch");
        try {
            plugin.setParameters(params);
            fail("an unknown training was loaded");
        } catch (PluginException e) {
            assertTrue(e.getMessage().contains("nosuch"));
        }
        try {
            // A training id that leads out of the training folder is refused with "Invalid
            // training id".
            TrainerUtils.loadParameters("logp:../../etc/passwd");
            fail("a training id left the training folder");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Invalid training id"));
        }
    }

    @Test
    public void pluginRefusesBadParameters() throws Exception {
        // Weights need exactly four numeric fields, and pH must parse as a number.
        String[][] bad = {
            { "method", "foo", "No such method: foo" },
            { "weights", "1:0:0", "Incorrect method weights: 1:0:0" },
            { "weights", "1:a:0:0", "Incorrect method weights: 1:a:0:0" },
            { "pH", "neutral", "Cannot recognize pH neutral as number." },
        };
        for (String[] b : bad) {
            Properties params = new Properties();
            params.setProperty(b[0], b[1]);
            try {
                new logPPlugin().setParameters(params);
                fail(b[0] + "=" + b[1] + " was accepted");
            } catch (PluginException e) {
                assertEquals(b[2], e.getMessage());
            }
        }
        // a consensus with a user weight needs a training as well
        Properties params = new Properties();
        params.setProperty("weights", "1:1:1:1");
        try {
            new logPPlugin().setParameters(params);
            fail("a user weight was accepted without a training");
        } catch (PluginException e) {
            assertEquals("Training ID is not set.", e.getMessage());
        }
    }

    @Test
    public void svdFitRecoversLinearModelAndHandlesFewRows() {
        // y = 2 x0 - 3 x1 + 0.5, with a constant and a duplicated column
        SVDFitting fit = new SVDFitting();
        CachedMatrix m = new CachedMatrix();
        double[][] x = { { 1, 0, 7, 0 }, { 0, 1, 7, 1 }, { 2, 1, 7, 1 }, { 3, 5, 7, 5 }, { -1, 2, 7, 2 } };
        for (double[] r : x) {
            m.addRow(r, 2 * r[0] - 3 * r[1] + 0.5);
        }
        SVDTrainingResult r = fit.fit(m);
        for (double[] row : x) {
            assertEquals(2 * row[0] - 3 * row[1] + 0.5, r.predict(row), 1e-9);
        }
        assertEquals(1.0, r.getR2(), 1e-12);
        assertEquals(0.0, r.getStandardError(), 1e-9);
        // the duplicated columns share the weight (minimum norm solution)
        assertEquals(r.getCoefficients()[1], r.getCoefficients()[3], 1e-9);

        // fewer rows than columns: an exact minimum-norm fit
        CachedMatrix few = new CachedMatrix();
        // Two rows against three columns can be fitted exactly.
        few.addRow(new double[] { 1, 2, 3 }, 4);
        few.addRow(new double[] { 2, 0, 1 }, 1);
        SVDTrainingResult f = fit.fit(few);
        assertEquals(4, f.predict(new double[] { 1, 2, 3 }), 1e-9);
        assertEquals(1, f.predict(new double[] { 2, 0, 1 }), 1e-9);
        try {
            fit.fit(new CachedMatrix());
            fail("an empty matrix was fitted");
        } catch (IllegalArgumentException e) {
            // refused
        }
    }

    @Test
    public void parallelTrainerSkipsUntrainableItems() {
        // An empty string is untrainable and gives an empty vector, unless forced, when it gives
        // {0}. Other strings give their length.
        TrainingModel<String> model = (s, force) -> s.isEmpty() ? (force ? new double[1] : new double[0])
                : new double[] { s.length() };
        ParallelTrainer<String, SVDTrainingResult> t = new ParallelTrainer<>(new SVDFitting(), new CachedMatrix(),
                model, model, model);
        // Targets are 3 * length + 1, so a, bb, cccc and ddddd give 4, 7, 13 and 16. The two empty
        // strings with target 100 are skipped, leaving 4 samples.
        for (String s : Arrays.asList("a", "bb", "", "cccc", "ddddd", "")) {
            t.add(s, s.isEmpty() ? 100 : 3 * s.length() + 1);
        }
        // A NaN target is refused.
        assertFalse(t.add(new double[] { 1 }, Double.NaN));
        SVDTrainingResult r = t.getResults();
        assertEquals(4, r.getSampleCount());
        // The coefficients are slope 3 and intercept 1.
        assertArrayEquals(new double[] { 3, 1 }, r.getCoefficients(), 1e-9);
        // the trainer starts over after fitting
        t.add("abc", 10);
        t.add("abcdef", 19);
        assertEquals(2, t.getResults().getSampleCount());

        SinglePredictor<String, double[]> p = new SinglePredictor<>(new PredictionAlgorithm<double[]>() {
            private double[] c;
            public double predict(double[] d) {
                return d.length == 0 ? Double.NaN : c[0] * d[0] + c[1];
            }
            public void setCoefficients(double[] results) {
                c = results;
            }
            public float getProgress() {
                return -1;
            }
        }, model);
        p.setTrainingResults(r.getCoefficients());
        // "ccc" gives 3 * 3 + 1 = 10.
        assertEquals(10, p.predict("ccc"), 1e-9);
        // Untrainable input predicts NaN until forcing is allowed; then {0} gives 3 * 0 + 1 = 1.
        assertTrue(Double.isNaN(p.predict("")));
        p.setPredictOnlyTrainables(false);
        assertEquals(1, p.predict(""), 1e-9);
    }

    @Test
    public void neutralSpeciesAndIncrements() throws Exception {
        LogPPredictorImpl p = new LogPPredictorImpl();
        p.setWeightOfMethods(1, 0, 0, 0);
        Molecule acetate = MolImporter.importMol("CC([O-])=O");
        p.setLogPMethod(LogPPredictor.MethodType.NEUTRAL);
        double neutral = p.predict(acetate);
        assertEquals(p.predict(MolImporter.importMol("CC(O)=O")), neutral, 1e-9);
        p.setLogPMethod(LogPPredictor.MethodType.IONIC);
        assertTrue(p.predict(acetate) < neutral);
        // the acetate ion partitions with its counter cation: at a tenth of the concentration, one unit less
        double ionic = p.predict(acetate);
        // Cutting the counter-ion concentration tenfold, from 0.1 to 0.01, lowers the ionic logP
        // by one unit.
        p.setNaKIonConcentration(0.01);
        assertEquals(ionic - 1, p.predict(acetate), 1e-9);
        // This restores the concentration used by the checks that follow.
        p.setNaKIonConcentration(0.1);
        // not a zwitterion: no logD at the isoelectric point
        p.setLogPMethod(LogPPredictor.MethodType.AMPHOTER);
        assertTrue(Double.isNaN(p.predict(acetate)));
        p.setLogPMethod(LogPPredictor.MethodType.AMPHOTER);
        assertFalse(Double.isNaN(p.predict(MolImporter.importMol("[NH3+]CC([O-])=O"))));

        // the atomic increments of the atomic method add up to its logP
        Molecule phenol = MolImporter.importMol("Oc1ccccc1");
        p.setLogPMethod(LogPPredictor.MethodType.TRUE);
        double sum = 0;
        for (double x : p.predictAtomicIncrements(phenol)) {
            sum += x;
        }
        assertEquals(p.predict(phenol), sum, 1e-9);
        assertEquals(0, p.predictStructuralIncrement(phenol)[0], 1e-9);
        // With only the first method weighted there is no fitted standard error, so the error is
        // NaN.
        assertTrue(Double.isNaN(p.predictWithError(phenol)[1]));

        p.setNaKIonConcentration(0.3);
        // 0.3 lies outside the accepted electrolyte concentrations.
        assertFalse(p.isValidElectrolyteConcentrations());
        // the pH route needs the major microspecies calculation, which is licensed
        p.setPH(7.4);
        try {
            p.predict(phenol);
            fail("the microspecies were calculated without a licence");
        } catch (beldetia.license.LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Protonation Plugin Group"));
        }
    }
}
