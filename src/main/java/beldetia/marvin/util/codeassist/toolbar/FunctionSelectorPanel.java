package beldetia.marvin.util.codeassist.toolbar;

import beldetia.marvin.util.codeassist.CodeAssistDataProvider;
import beldetia.marvin.util.codeassist.Completable;
import beldetia.marvin.util.codeassist.CompletionItemCellRenderer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

/**
 * The "Insert Function" panel: the functions (and plug-in functions) of the editor with their
 * descriptions; the chosen one is inserted as {@code name()} by the accept action.
 */
public class FunctionSelectorPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final CodeAssistFavoritesHelper favorites;
    private final DefaultListModel<Completable> model = new DefaultListModel<>();
    private final JList<Completable> list = new JList<>(model);
    private final JTextArea description = new JTextArea(4, 30);

    public FunctionSelectorPanel(CodeAssistFavoritesHelper favorites, Action accept, Action cancel) {
        super(new BorderLayout(6, 6));
        this.favorites = favorites;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        list.setCellRenderer(new CompletionItemCellRenderer());
        // Single selection, since one function at a time is described and inserted.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> {
            Completable c = list.getSelectedValue();
            // With nothing selected or no description the text area is emptied.
            description.setText(c == null || c.getDescription() == null ? "" : c.getDescription());
        });
        description.setEditable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        JButton add = new JButton("Add to Favorites");
        // Unlike the Manage Favorites panel, this button writes the favorites file at once; a
        // function already there is not added again.
        add.addActionListener(e -> {
            if (list.getSelectedValue() != null) {
                favorites.addFavorite(list.getSelectedValue());
                favorites.writeFavorites();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(add);
        buttons.add(new JButton(accept));
        buttons.add(new JButton(cancel));
        JPanel south = new JPanel(new BorderLayout());
        south.add(new JScrollPane(description), BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        add(new JLabel("Functions:"), BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    /** Lists the functions of the provider, sorted by name. */
    public void updateFunctions(CodeAssistDataProvider provider) {
        model.clear();
        for (Completable c : functions(provider)) {
            model.addElement(c);
        }
    }

    /** The functions and plug-in functions of a provider, sorted by name. */
    static List<Completable> functions(CodeAssistDataProvider provider) {
        List<Completable> l = new ArrayList<>();
        for (Iterator<Completable> it = provider.getItemIterator(); it.hasNext();) {
            Completable c = it.next();
            if (c.getType() == Completable.CompletableType.FUNCTION || c.getType() == Completable.CompletableType.PLUG_IN) {
                l.add(c);
            }
        }
        l.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return l;
    }

    /** Clears the choice. */
    public void reset() {
        list.clearSelection();
        description.setText("");
    }

    /** Chooses the function of the given name (as a favorite picked elsewhere). */
    public void set(Completable c) {
        for (int i = 0; i < model.size(); i++) {
            if (model.get(i).getName().equals(c.getName())) {
                list.setSelectedIndex(i);
                list.ensureIndexIsVisible(i);
                return;
            }
        }
    }

    /** The text inserted for the chosen function ({@code name()}), or "" if none is chosen. */
    public String getFunctionText() {
        // Example: "mass" gives "mass()"; only functions and plug-ins are listed, so no constant
        // is inserted this way.
        Completable c = list.getSelectedValue();
        return c == null ? "" : c.getName() + "()";
    }
}
