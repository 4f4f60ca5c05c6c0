package beldetia.marvin.sketch.swing.modules.checker.factory;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerDescriptor;
import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerDescriptor;
import beldetia.structurechecker.factory.CheckerFixerFactory;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

/**
 * The checker and fixer manager: the checkers and fixers of the checker-fixer registry in two
 * lists, and the details of the one selected (class, description, action string tokens, severity
 * and the fixers offered for a checker's problems, or priority and the problems a fixer repairs).
 * The registry holds the program's own classes only, so the panel creates none: Close fires the
 * property {@value #RESULT_CREATED} with {@code false}.
 */
public class CheckerFixerFactoryPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Property fired when the panel is closed; its new value tells whether a checker or fixer was created. */
    public static final String RESULT_CREATED = "resultCreated";

    private final CheckerFixerRegistry registry = new CheckerFixerRegistry();
    /**
     * The sort below works on this list in place.
     */
    private final List<StructureChecker> checkers = new CheckerFixerFactory(registry).getAvailableCheckers();
    /**
     * Copied into an ArrayList so that sorting does not touch the registry's own collection.
     */
    private final List<Class<? extends StructureFixer>> fixers = new ArrayList<>(registry.getFixerClasses());
    private final JList<String> checkerList = new JList<String>(new DefaultListModel<String>());
    private final JList<String> fixerList = new JList<String>(new DefaultListModel<String>());
    private final JTextArea details = new JTextArea(10, 40);

    public CheckerFixerFactoryPanel() {
        // Both lists are sorted case-insensitively by name before the models are filled, so row i
        // of a list is element i of its backing list; the listeners rely on that.
        checkers.sort(Comparator.comparing((StructureChecker c) -> c.getDescriptor().getName(),
                String.CASE_INSENSITIVE_ORDER));
        // A new descriptor is made for every comparison.
        fixers.sort(Comparator.comparing((Class<? extends StructureFixer> c) -> new StructureFixerDescriptor(c).getName(),
                String.CASE_INSENSITIVE_ORDER));
        for (StructureChecker c : checkers) {
            ((DefaultListModel<String>) checkerList.getModel()).addElement(c.getDescriptor().getName());
        }
        for (Class<? extends StructureFixer> c : fixers) {
            ((DefaultListModel<String>) fixerList.getModel()).addElement(new StructureFixerDescriptor(c).getName());
        }
        checkerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fixerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selecting in one list clears the other, so the details show one item; the clearing fires
        // the other list's listener with index -1, which its guard ignores.
        checkerList.addListSelectionListener(e -> {
            if (checkerList.getSelectedIndex() >= 0) {
                fixerList.clearSelection();
                details.setText(checkerDetails(checkers.get(checkerList.getSelectedIndex())));
                // Moving the caret to 0 scrolls the details back to the top.
                details.setCaretPosition(0);
            }
        });
        fixerList.addListSelectionListener(e -> {
            if (fixerList.getSelectedIndex() >= 0) {
                checkerList.clearSelection();
                details.setText(fixerDetails(fixers.get(fixerList.getSelectedIndex())));
                details.setCaretPosition(0);
            }
        });
        details.setEditable(false);
        details.setLineWrap(true);
        details.setWrapStyleWord(true);
        JButton close = new JButton("Close");
        // With an old value of null, the event is fired on every click, even if the panel was
        // closed before.
        close.addActionListener(e -> firePropertyChange(RESULT_CREATED, null, Boolean.FALSE));
        CellConstraints cc = new CellConstraints();
        // Two columns, checkers and fixers, with a gap between them; the rows are the list titles,
        // the lists, the Details title, the details and the Close button.
        setLayout(new FormLayout("fill:pref:grow, 4dlu, fill:pref:grow",
                "min, 2dlu, fill:100dlu:grow, 4dlu, min, 2dlu, fill:60dlu:grow, 6dlu, min"));
        add(new JLabel("Checkers (" + checkers.size() + ")"), cc.xy(1, 1));
        add(new JLabel("Fixers (" + fixers.size() + ")"), cc.xy(3, 1));
        add(new JScrollPane(checkerList), cc.xy(1, 3));
        add(new JScrollPane(fixerList), cc.xy(3, 3));
        add(new JLabel("Details"), cc.xyw(1, 5, 3));
        add(new JScrollPane(details), cc.xyw(1, 7, 3));
        add(close, cc.xyw(1, 9, 3, "right, center"));
    }

    private String checkerDetails(StructureChecker checker) {
        StructureCheckerDescriptor d = checker.getDescriptor();
        StringBuilder sb = new StringBuilder();
        line(sb, "Name", d.getName() + deprecated(checker.getClass()));
        line(sb, "Class", checker.getClass().getName());
        line(sb, "Description", d.getDescription());
        if (d.getHelpText() != null && !d.getHelpText().isEmpty()) {
            line(sb, "Help", d.getHelpText());
        }
        line(sb, "Severity", String.valueOf(d.getSeverity()));
        // This is the error type that the registry is asked for fixers of below.
        line(sb, "Problem", String.valueOf(checker.getErrorType()));
        line(sb, "Action string", tokens(d.getActionStringTokens()));
        List<String> names = new ArrayList<>();
        // The fixers for a checker are found through its error type, not through the checker
        // itself.
        for (StructureFixer f : registry.getFixer(checker.getErrorType())) {
            names.add(f.getDescriptor().getName());
        }
        line(sb, "Fixers", names.isEmpty() ? "none" : String.join(", ", names));
        return sb.toString();
    }

    private static String fixerDetails(Class<? extends StructureFixer> fixer) {
        StructureFixerDescriptor d = new StructureFixerDescriptor(fixer);
        StringBuilder sb = new StringBuilder();
        line(sb, "Name", d.getName() + deprecated(fixer));
        line(sb, "Class", fixer.getName());
        line(sb, "Description", d.getDescription());
        line(sb, "Priority", String.valueOf(d.getPriority()));
        line(sb, "Action string", tokens(d.getActionStringTokens()));
        String fixes = Arrays.toString(d.getFixedErrorTypes());
        // Arrays.toString gives "[A, B]"; the brackets are cut to give "A, B", and an empty array
        // shows "none".
        line(sb, "Fixes", d.getFixedErrorTypes().length == 0 ? "none" : fixes.substring(1, fixes.length() - 1));
        return sb.toString();
    }

    private static void line(StringBuilder sb, String label, String value) {
        sb.append(label).append(": ").append(value).append('\n');
    }

    private static String deprecated(Class<?> c) {
        // Only the class's own annotation is looked at; @Deprecated is kept at run time, so
        // reflection sees it.
        return c.isAnnotationPresent(Deprecated.class) ? " (deprecated)" : "";
    }

    private static String tokens(String[] tokens) {
        // An empty token array shows as "none".
        return tokens.length == 0 ? "none" : String.join(", ", tokens);
    }
}
