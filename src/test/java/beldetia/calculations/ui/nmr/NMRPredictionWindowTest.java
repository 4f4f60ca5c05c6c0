package beldetia.calculations.ui.nmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.nmr.MixedNMRPredictor;
import beldetia.calculations.nmr.MoleculeWithFocusAtom;
import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.Shift;
import beldetia.calculations.nmr.hose.HoseShiftPredictor;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CNMR Prediction window behind the NMR Predictor check (the sketcher's Tools > NMR item stops
 * at the check, see SketchMenusTest): the calculation's predictor, which without the built-in
 * model answers from the user's HOSE code table, gives the shifts of ethanol, and their spectrum
 * opens the window. Runs under Xvfb.
 */
public class NMRPredictionWindowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String home;

    /**
     * The user HOSE code table lives under user.home. A temporary home isolates the table written
     * here from any real one.
     */
    @Before
    public void trainingInTemporaryHome() {
        home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", home);
    }

    @Test
    public void userTrainedShiftsOpenThePredictionWindow() throws Exception {
        Molecule ethanol = MolImporter.importMol("CCO");
        File table = HoseShiftPredictor.getTableFile(NMRSpectrum.Nucleus.C13, HoseShiftPredictor.HoseMode.SHIFT_MODE);
        // The folder does not exist yet in a fresh temporary home.
        table.getParentFile().mkdirs();
        int r = HoseShiftPredictor.MAX_RADIUS;
        // Each line is a HOSE code, a tab and a shift, for the two carbons, atoms 0 and 1. The
        // oxygen is not listed.
        Files.write(table.toPath(), (HoseShiftPredictor.hoseCode(ethanol, 0, r) + "\t18.4\n"
                + HoseShiftPredictor.hoseCode(ethanol, 1, r) + "\t58.3\n").getBytes("UTF-8"));

        MixedNMRPredictor predictor = new MixedNMRPredictor(NMRSpectrum.Nucleus.C13);
        NMRSpectrum spectrum = new NMRSpectrum(ethanol, NMRSpectrum.Nucleus.C13);
        Shift[] shifts = new Shift[2];
        Multiplet[] multiplets = new Multiplet[2];
        for (int i = 0; i < 2; i++) {
            shifts[i] = new Shift(i, predictor.predict(new MoleculeWithFocusAtom(ethanol, i)));
            multiplets[i] = new Multiplet(false);
            multiplets[i].addAtom(i);
            // The coupling constants are all zero.
            multiplets[i].addCouplingConstants(new double[3]);
            multiplets[i].setShift(shifts[i].getShift());
            multiplets[i].generateMultiplet();
        }
        spectrum.setShifts(shifts);
        spectrum.setMultiplets(multiplets);
        spectrum.setNumberOfNMRActiveNuclei(2);
        spectrum.setDomainMax(200);
        spectrum.computeFunctionScale();

        NMRPrediction[] prediction = new NMRPrediction[1];
        // The window is built on the event thread. The frame then appears asynchronously, so the
        // loop below polls for it.
        SwingUtilities.invokeAndWait(() -> prediction[0] = new NMRPrediction(null, NMRSpectrum.Nucleus.C13));
        prediction[0].displayResult(spectrum);
        JFrame frame = null;
        // The loop polls up to 100 times at 100 ms, about 10 seconds, for a showing frame with
        // this title.
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JFrame && w.isShowing() && "CNMR Prediction".equals(((JFrame) w).getTitle())) {
                    frame = (JFrame) w;
                }
            }
        }
        assertTrue("the CNMR Prediction window is shown", frame != null);
        JTable atoms = table(frame);
        assertEquals(2, atoms.getRowCount());
        // Row 1 is atom 1, the carbon next to oxygen, shown with two decimals.
        assertEquals("58.30 ppm", String.valueOf(atoms.getModel().getValueAt(1, 1)));
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /**
     * This is a depth-first search that returns the first JTable found, or null if there is none.
     */
    private static JTable table(Container c) {
        for (Component x : c.getComponents()) {
            JTable t = x instanceof JTable ? (JTable) x : x instanceof Container ? table((Container) x) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
