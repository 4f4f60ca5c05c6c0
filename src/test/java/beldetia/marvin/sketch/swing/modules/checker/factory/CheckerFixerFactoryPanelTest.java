package beldetia.marvin.sketch.swing.modules.checker.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.structurechecker.factory.CheckerFixerFactory;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.Test;

/**
 * The Checker Fixer Manager of the Structure Checker wizard lists the registered checkers and
 * fixers, shows which fixers repair a checker's problems, and tells the wizard on Close that nothing
 * was created (the wizard's listener casts the value to Boolean).
 */
public class CheckerFixerFactoryPanelTest {

    @Test
    public void listsTheRegistryAndShowsTheFixersOfACheckersProblem() {
        CheckerFixerFactoryPanel panel = new CheckerFixerFactoryPanel();
        // find returns lists in layout order. The first is the checker list and the second the
        // fixer list.
        List<JList<?>> lists = find(panel, JList.class);
        JList<?> checkers = lists.get(0);
        JList<?> fixers = lists.get(1);
        JTextArea details = find(panel, JTextArea.class).get(0);
        assertEquals(CheckerFixerFactory.getInstance().getAvailableCheckers().size(), checkers.getModel().getSize());

        // The second argument asks the list not to scroll to the value.
        checkers.setSelectedValue("Valence Error Checker", false);
        assertTrue(details.getText(), details.getText().contains("Class: beldetia.checkers.ValenceErrorChecker\n"));
        // (?s) lets . span line breaks. The Fixers line must name Fix Valence among whatever else
        // it lists.
        assertTrue(details.getText(), details.getText().matches("(?s).*\nFixers: [^\n]*Fix Valence.*"));

        fixers.setSelectedValue("Fix Valence", false);
        // Selecting a fixer clears the checker selection. The details then show the fixer's
        // problem types.
        assertTrue(checkers.isSelectionEmpty());
        assertTrue(details.getText(), details.getText().contains("Fixes: VALENCE\n"));
    }

    @Test
    public void closeFiresResultCreatedWithFalse() {
        CheckerFixerFactoryPanel panel = new CheckerFixerFactoryPanel();
        List<Object> fired = new ArrayList<>();
        panel.addPropertyChangeListener("resultCreated", e -> fired.add(e.getNewValue()));
        // Every button labelled Close is clicked, in layout order.
        for (JButton b : find(panel, JButton.class)) {
            if ("Close".equals(b.getText())) {
                b.doClick();
            }
        }
        // Exactly one event, carrying Boolean.FALSE.
        assertEquals(List.of(Boolean.FALSE), fired);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> find(Container c, Class<? super T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add((T) child);
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
