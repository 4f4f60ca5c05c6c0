/*
 * Maintains a status bar with page navigation for a multi-page document. The paging controls
 * (label, first, previous, next and last buttons, a page field and a page count label) are built
 * together and only on first need, from Actions supplied by a PageActionProvider. update reads the
 * document's PageSettings on each call. It builds the controls if paging is on, asks the subclass
 * to relayout when the panel must be added or removed, and refreshes the page number and the
 * button states. Subclasses decide placement through relayout.
 */
package beldetia.marvin.common.swing;

import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Dimension;
import java.awt.Font;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class CommonStatusBar extends JPanel {

    private JPanel pagesPanel;
    private JTextField selectedPageField;
    private JLabel allPagesLabel;
    private JLabel pagesLabel;
    private JButton previousPageButton;
    private JButton nextPageButton;
    private JButton firstPageButton;
    private JButton lastPageButton;
    /**
     * Every label and tooltip text comes from the bundle named after this class. A missing key
     * makes getString throw MissingResourceException when the controls are first built.
     */
    private final ResourceBundle RESOURCES = ResourceBundle.getBundle(CommonStatusBar.class.getName());
    private PageActionProvider pageActions;

    public CommonStatusBar(PageActionProvider pgActions) {
        this.pageActions = pgActions;
    }

    /**
     * Called with true when paging is on but the pages panel is not yet inside this bar, and with
     * false when paging is off while it still is.
     */
    public abstract void relayout(boolean isWith);

    /**
     * Unlike getPagesPanel, this never builds the controls, so it reports whether they exist yet.
     */
    protected boolean hasPagesPanel() {
        return pagesPanel != null;
    }

    protected JPanel getPagesPanel() {
        ensureStatusBarPagesItemsExists();
        return pagesPanel;
    }

    private void ensureStatusBarPagesItemsExists() {
        // Every control is created in the one pass below, so a non-null first button means all of
        // them exist.
        if (firstPageButton != null)
            return;

        firstPageButton = createFirstPageButton(pageActions);
        previousPageButton = createPreviousPageButton(pageActions);
        nextPageButton = createNextPageButton(pageActions);
        lastPageButton = createLastPageButton(pageActions);
        selectedPageField = createPageField(pageActions);

        pagesLabel = new JLabel(RESOURCES.getString("page") + ":  ");
        Font f = pagesLabel.getFont();
        // Same font family and size as the label's default, in plain style, shared by the label,
        // the page field and the page count.
        Font font = new Font(f.getName(), Font.PLAIN, f.getSize());
        pagesLabel.setFont(font);
        selectedPageField.setFont(font);
        // The labels take the next button's height so they line up with the buttons in the row.
        pagesLabel.setSize(pagesLabel.getWidth(), nextPageButton.getHeight());
        allPagesLabel = new JLabel();
        allPagesLabel.setSize(allPagesLabel.getWidth(), nextPageButton.getHeight());
        allPagesLabel.setFont(font);

        pagesPanel = new JPanel();
        pagesPanel.setLayout(new BoxLayout(pagesPanel, BoxLayout.X_AXIS));
        pagesPanel.add(pagesLabel);
        pagesPanel.add(firstPageButton);
        pagesPanel.add(previousPageButton);
        pagesPanel.add(selectedPageField);
        pagesPanel.add(nextPageButton);
        pagesPanel.add(lastPageButton);
        pagesPanel.add(allPagesLabel);

        // The new panel copies this bar's current enabled state.
        pagesPanel.setEnabled(isEnabled());
    }

    private JButton createNextPageButton(PageActionProvider pgActions) {
        return makeNavigationButton(RESOURCES.getString("forwardToolTipText"), RESOURCES.getString("next"),
                "next16.png", pgActions.getNextPageAction());
    }

    private JButton createLastPageButton(PageActionProvider pgActions) {
        return makeNavigationButton(RESOURCES.getString("lastToolTipText"), RESOURCES.getString("last"), "last16.png",
                pgActions.getLastPageAction());
    }

    private JButton createFirstPageButton(PageActionProvider pgActions) {
        return makeNavigationButton(RESOURCES.getString("firstToolTipText"), RESOURCES.getString("first"),
                "first16.png", pgActions.getFirstPageAction());
    }

    private JButton createPreviousPageButton(PageActionProvider pgActions) {
        return makeNavigationButton(RESOURCES.getString("backToolTipText"), RESOURCES.getString("back"),
                "previous16.png", pgActions.getPreviousPageAction());
    }

    private JTextField createPageField(PageActionProvider pgActions) {
        JTextField field = new JTextField(5);
        // The go-to-page Action fires when the user presses Enter in the field.
        field.setAction(pgActions.getGoToPageAction());
        field.setText("     "); // empty the field
        field.setColumns(5);
        field.setMaximumSize(new Dimension(50, 25));
        return field;
    }

    private void updatePagesItems(PageSettings ps) {
        // PageSettings counts pages from 0 while the field shows them from 1. With 2 columns and 3
        // rows the label reads "   of 6", the last index is 5, and on page index 5 the field shows
        // 6 and next is disabled.
        selectedPageField.setText(Integer.toString(ps.getSelectedPage() + 1));
        allPagesLabel.setText("   of " + ps.getColumnCount() * ps.getRowCount());
        previousPageButton.setEnabled(!(ps.getSelectedPage() == 0));
        final int lastPage = (ps.getRowCount() * ps.getColumnCount()) - 1;
        nextPageButton.setEnabled(!(ps.getSelectedPage() == lastPage));
    }

    /**
     * Returns null until the paging controls have been built by getPagesPanel or by update with
     * paging enabled.
     */
    public JTextField getSelectedPageField() {
        return selectedPageField;
    }

    protected void update(MDocument doc) {
        // A null document leaves the bar unchanged.
        if (doc != null) {
            PageSettings ps = doc.getPageSettings();
            if (ps.isMultiPageEnabled()) {
                ensureStatusBarPagesItemsExists();
                if (!this.isAncestorOf(pagesPanel)) {
                    relayout(true);
                }
                updatePagesItems(ps);
            } else {
                if (this.isAncestorOf(pagesPanel)) {
                    relayout(false);
                }
            }
        }
    }

    private JButton makeNavigationButton(String toolTipText, String altText, String imageName, Action action) {
        //Look for the image.
        String imgLocation = "/com/beldetia/icons/common/" + imageName;
        // The icon is looked up on the classpath. If it is absent, the button shows altText as its
        // label.
        URL imageURL = CommonStatusBar.class.getResource(imgLocation);
        JButton button = new JButton(action);
        ImageIcon imageIcon = null;

        //Create and initialize the button.
        if (imageURL != null) {
            //image found
            imageIcon = new ImageIcon(imageURL, altText);
            button.setIcon(imageIcon);
            // Clears any text taken from the Action so that only the icon is shown.
            button.setText("");
        } else {
            //no image found
            button.setText(altText);
        }
        button.setToolTipText(toolTipText);
        button.setBorder(BorderFactory.createRaisedBevelBorder());
        button.setRolloverEnabled(true);
        button.setMaximumSize(new Dimension(25, 20));

        return button;
    }

    /**
     * Supplies the Actions bound to the navigation controls; each getter is called once, when the
     * controls are built.
     */
    public static interface PageActionProvider {

        public Action getNextPageAction();

        public Action getPreviousPageAction();

        public Action getFirstPageAction();

        public Action getLastPageAction();

        public Action getGoToPageAction();
    }
}
