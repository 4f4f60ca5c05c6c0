package beldetia.calculations.ui;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

/**
 * Accessory of the report file chooser: the page size of the PDF report and whether the report
 * keeps the current view settings. Changes fire the {@code "pageSize"} ({@link PageInfo}) and
 * {@code "keepView"} (Boolean) property changes.
 */
public class ReportPageFormatAccessory extends JComponent {

    /** A named page size. */
    public static class PageInfo {
        private final String name;
        private final Rectangle size;

        public PageInfo(String name, Rectangle size) {
            this.name = name;
            this.size = size;
        }

        /** @return the page size in points */
        public Rectangle getSize() {
            return size;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The first entry, A4, is the combo box's initial selection.
     */
    private static final PageInfo[] PAGES = {
        new PageInfo("A4", PageSize.A4), new PageInfo("Letter", PageSize.LETTER),
        new PageInfo("Legal", PageSize.LEGAL), new PageInfo("A3", PageSize.A3), new PageInfo("A5", PageSize.A5),
    };

    public ReportPageFormatAccessory(JFileChooser chooser) {
        setLayout(new GridLayout(4, 1));
        setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
        final JComboBox<PageInfo> pages = new JComboBox<>(PAGES);
        final JCheckBox keepView = new JCheckBox("Keep view settings");
        // The old value is null, so every choice fires, the same size again included.
        pages.addActionListener(e -> firePropertyChange("pageSize", null, pages.getSelectedItem()));
        // The action comes after the toggle, so the old value is the negation of the new state.
        keepView.addActionListener(e -> firePropertyChange("keepView", !keepView.isSelected(), keepView.isSelected()));
        add(new JLabel("Page size:"));
        add(pages);
        add(keepView);
    }
}
