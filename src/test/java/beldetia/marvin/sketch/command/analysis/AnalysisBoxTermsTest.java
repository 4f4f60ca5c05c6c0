package beldetia.marvin.sketch.command.analysis;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.marvin.sketch.swing.modules.analysisbox.MAnalysisBoxUpdater;
import beldetia.marvin.sketch.swing.modules.analysisbox.TermSource;
import beldetia.struc.graphics.MAnalysisBox;

import org.junit.Test;

/** The sketcher's analysis box evaluates its terms with the registered Chemical Terms service. */
public class AnalysisBoxTermsTest {

    @Test
    public void analysisBoxOfAspirinShowsEveryTerm() throws Exception {
        // Aspirin, C9H8O4, with every term the term source offers.
        MAnalysisBox box = new MAnalysisBox(MolImporter.importMol("CC(=O)Oc1ccccc1C(=O)O"), TermSource.getAll());
        // Evaluated through the same static cache the analysis box command uses.
        new MAnalysisBoxUpdater(box, AbstractAnalysisBoxCommand.cteCache).updateContents();
        // the name terms wait for the name export format
        assertEquals("Molecular weight: 180.16\n"
                + "Exact mass: 180.04\n"
                + "Formula: C\u2089H\u2088O\u2084\n"
                + "Dot-disconnected formula: C\u2089H\u2088O\u2084\n"
                + "Isotope composition: C (60.00%), H (4.48%), O (35.52%)\n"
                + "m/z distribution: 180 (100.00%), 181 (9.98%), 182 (1.27%), 183 (0.09%), 184 (0.01%)\n",
                box.getText());
    }
}
