package beldetia.marvin.util.codeassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import beldetia.jep.UserParam;

import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Macro lines, signature variants, parenthesis matching and the validation label of the Chemical
 * Terms editor.
 */
public class CodeAssistRulesTest {

    @Test
    public void macroLineKeepsEscapedLineBreaksAndTabs() {
        UserDefinedCompletable m = CompletableFactory.parseAsMacro("polar\\tsum\tpsa() +\\n2\tsum\\nof two");
        assertEquals("polar\tsum", m.getName());
        assertEquals("psa() +\n2", m.getMacro());
        assertEquals("sum\nof two", m.getDescription());
        assertEquals(Completable.CompletableType.USER_DEFINED, m.getType());
        assertNull(CompletableFactory.parseAsMacro("onlyname"));
        assertNull(CompletableFactory.parseAsMacro("\texpr\tdesc"));
    }

    @Test
    public void optionalParametersAreLeftOutFromTheEnd() {
        UserParam a = new UserParam("a", "int", true, false);
        UserParam b = new UserParam("b", "int", false, false);
        UserParam c = new UserParam("c", "int", false, false);
        ParamSetWalker w = new ParamSetWalker(new UserParam[] {a, b, c});
        assertEquals(1, w.next().length);
        assertEquals(2, w.next().length);
        UserParam[] all = w.next();
        assertEquals(3, all.length);
        assertEquals("c", all[2].getName());
        assertEquals(false, w.hasNext());
    }

    @Test
    public void parenthesesMatchAcrossNesting() {
        String t = "f(g(1), (2))";
        assertEquals(11, ChemTermDocument.matching(t, 1));
        assertEquals(5, ChemTermDocument.matching(t, 3));
        assertEquals(10, ChemTermDocument.matching(t, 8));
        assertEquals(1, ChemTermDocument.matching(t, 11));
        assertEquals(-1, ChemTermDocument.matching("f((1)", 1));
    }

    @Test
    public void moleculePaneAcceptsMoleculeOnlyTerms() throws Exception {
        JTextPane pane = CodeAssistFactory.createChemicalTermsTextPane(true);
        JLabel label = CodeAssistFactory.getValidationResultLabel(pane);
        SwingUtilities.invokeAndWait(() -> pane.setText("mass(mol())"));
        Thread.sleep(1500);
        SwingUtilities.invokeAndWait(() -> assertFalse(label.isVisible()));
    }
}
