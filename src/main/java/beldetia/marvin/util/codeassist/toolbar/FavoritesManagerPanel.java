package beldetia.marvin.util.codeassist.toolbar;

import beldetia.marvin.util.codeassist.CodeAssistDataProvider;
import beldetia.marvin.util.codeassist.Completable;
import beldetia.marvin.util.codeassist.CompletionItemCellRenderer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The "Manage Favorites" panel: the functions on the left, the favorites on the right, with buttons to
 * add and remove. The accept action saves the favorites, the cancel action reads them back.
 */
public class FavoritesManagerPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final CodeAssistFavoritesHelper helper;
    private final DefaultListModel<Completable> functions = new DefaultListModel<>();
    private final DefaultListModel<Completable> favorites = new DefaultListModel<>();
    private final JList<Completable> functionList = new JList<>(functions);
    private final JList<Completable> favoriteList = new JList<>(favorites);

    /**
     * Button changes go to the helper at once and reach the file only through the accept action.
     */
    public FavoritesManagerPanel(CodeAssistFavoritesHelper helper, Action accept, Action cancel) {
        super(new BorderLayout(6, 6));
        this.helper = helper;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        functionList.setCellRenderer(new CompletionItemCellRenderer());
        favoriteList.setCellRenderer(new CompletionItemCellRenderer());
        JButton add = new JButton(">>");
        add.setToolTipText("Add to favorites");
        add.addActionListener(e -> {
            // Several functions can be added at once; one that is already a favorite is not added
            // again.
            for (Completable c : functionList.getSelectedValuesList()) {
                helper.addFavorite(c);
            }
            updateFavorites();
        });
        JButton remove = new JButton("<<");
        remove.setToolTipText("Remove from favorites");
        remove.addActionListener(e -> {
            // Several favorites can be removed at once; the list is then rebuilt from the helper.
            for (Completable c : favoriteList.getSelectedValuesList()) {
                helper.removeFavorite(c);
            }
            updateFavorites();
        });
        JPanel middle = new JPanel();
        middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
        middle.add(add);
        middle.add(remove);
        JPanel lists = new JPanel(new GridLayout(1, 2, 6, 0));
        lists.add(new JScrollPane(functionList));
        lists.add(new JScrollPane(favoriteList));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(accept));
        buttons.add(new JButton(cancel));
        add(lists, BorderLayout.CENTER);
        add(middle, BorderLayout.EAST);
        add(buttons, BorderLayout.SOUTH);
    }

    /** Lists the functions of the provider. */
    public void updateFunctions(CodeAssistDataProvider provider) {
        functions.clear();
        for (Completable c : FunctionSelectorPanel.functions(provider)) {
            functions.addElement(c);
        }
    }

    /** Lists the favorites of the helper. */
    public void updateFavorites() {
        favorites.clear();
        for (Completable c : helper.getFavorites()) {
            favorites.addElement(c);
        }
    }
}
