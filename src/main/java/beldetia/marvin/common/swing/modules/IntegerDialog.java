package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.action.PagesActions;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import javax.swing.JOptionPane;

/** "Go to Page": asks for a page number of a multipage document and shows that page. */
public class IntegerDialog {

    private MDocument document;
    private SketchPanel panel;

    public void setDocument(MDocument doc) {
        document = doc;
    }

    public void setSketchPanel(SketchPanel p) {
        panel = p;
    }

    /** Asks for the page (1-based); a number that is no page of the document is reported. */
    public void show() {
        // setDocument and setSketchPanel must have been called before.
        PageSettings ps = document.getPageSettings();
        // The document has one page per cell of its columns-by-rows grid.
        int n = ps.getColumnCount() * ps.getRowCount();
        // Offers the current page, 1-based. The input is null when the user cancels.
        String s = JOptionPane.showInputDialog(panel, "Page (1-" + n + "):", ps.getSelectedPage() + 1);
        if (s == null) {
            return;
        }
        int page = parsePage(s, n);
        if (page < 0) {
            PagesActions.showErrorMessageDialog(panel);
            return;
        }
        ps.setSelectedPage(page);
        panel.centraliseSelectedPage(ps);
        panel.repaint();
    }

    /** The 0-based page of a 1-based number among n pages, or -1. */
    static int parsePage(String s, int n) {
        try {
            // Surrounding blanks are allowed. With 4 pages, "3" gives 2, while "0", "5" and "x"
            // give -1.
            int x = Integer.parseInt(s.trim());
            return x >= 1 && x <= n ? x - 1 : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
