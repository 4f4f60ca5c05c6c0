/*
 * Lets the user pick one entry from the copy-as format names supplied by ClipboardHandler, with a
 * given format preselected. Construction loads the localized title and the format names.
 * buildContentPanel then creates the list, preselects a row, attaches the selection handler and
 * lays out a label above the scrolling list. SelectionHandler bounces any row containing "---"
 * back to the last real choice, kept in prevSelectedIdx. apply copies the current selection into
 * defaultFormat, which getFormat returns afterwards.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CopyAsDialog extends AbstractDialog {

    private static final long serialVersionUID = -4564761584830399025L;
    
    public static final String COPYASDIALOGSEPARATORCLASS = "nonexistent.SEPARATOR";
    private static final String TITLE_KEY = "copyasdialog.title";
    private static final String LISTLABEL_KEY = "copyasdialog.listlabel";
    private ResourceBundle bundle;
    private List<String> formats;
    private String defaultFormat;
    private JList selectorList;
    /**
     * Index of the last settled selection that was not a separator row, used to undo a click on a
     * separator.
     */
    private int prevSelectedIdx = 0;
        
    /**
     * 
     * @param dialog parent dialog
     * @param defaultFormat format to be selected initially
     */
    public CopyAsDialog(Dialog dialog, String defaultFormat) {
        super(dialog);
        init(defaultFormat);
    }
    
    /**
     * 
     * @param frame parent frame
     * @param defaultFormat format to be selected initially
     */
    public CopyAsDialog(Frame frame, String defaultFormat) {
        super(frame);
        init(defaultFormat);
    }
    
    /**
     * Must run before buildContentPanel, because initComponents builds the list model from
     * formats; the names are read once here, so the list shows them as they were at construction.
     */
    private void init(String defformat) {
        bundle = MolPanel.getResourceBundle(CopyAsDialog.class.getName());
        setTitle(bundle.getString(TITLE_KEY));
        this.formats = ClipboardHandler.getCopyAsTransferableNames();
        this.defaultFormat = defformat;
        
    }
    
    
    private void initComponents() {
        // The Vector copies the format names into the list model, so later changes to formats are
        // not reflected.
        selectorList = new JList<>(new Vector(formats));
        selectorList.setAlignmentX(Component.LEFT_ALIGNMENT);
        selectorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                
        // JList.setSelectedValue clears the selection when the value is not in the list, e.g. a
        // default of "png" with no "png" row leaves index -1.
        if (defaultFormat != null && !"".equals(defaultFormat)) {
            selectorList.setSelectedValue(defaultFormat, true);
        }
        // Falls back to the first row when no default matched; an empty list keeps index -1, so
        // getSelectedFormat returns null.
        if (selectorList.getSelectedIndex() == -1 && selectorList.getModel().getSize() > 0) {
            selectorList.setSelectedIndex(0);
        }
        
        // Set before the listener is attached in initEventHandling, so this initial selection is
        // never reverted.
        prevSelectedIdx = selectorList.getSelectedIndex();
    }
    
    private void initEventHandling() {
        SelectionHandler handler = new SelectionHandler();
        selectorList.addListSelectionListener(handler);
    }
    
    private void updateView() {        
        if (selectorList.getSelectedIndex() != -1) {
            selectorList.ensureIndexIsVisible(selectorList.getSelectedIndex());
        }
    }

    @Override
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    @Override
    protected JComponent buildContentPanel() {
        // initComponents must come first, since initEventHandling registers the handler on the
        // list it creates.
        initComponents();
        initEventHandling();
        
        JPanel result = new JPanel();
        result.setLayout(new GridBagLayout());
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        
        gbc.insets = new Insets(0, 0, 0, 0);
        JLabel listLabel = new JLabel(bundle.getString(LISTLABEL_KEY));
        result.add(listLabel, gbc);
        
        gbc.gridy = 1;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.fill = GridBagConstraints.BOTH;
        result.add(new JScrollPane(selectorList), gbc);
        // Scrolls the preselected row into view now that the list sits inside its scroll pane.
        updateView();
        return result;
    }

    @Override
    public void apply() {
        // Until apply runs, defaultFormat still holds the constructor argument, so getFormat
        // returns that; after apply with nothing selected it becomes null.
        defaultFormat = getSelectedFormat();
    }
    
    public String getSelectedFormat() {
        if (selectorList.getSelectedIndex() != -1) {
            return (String) selectorList.getSelectedValue();
        }
        return null;
    }   
       
    /**
     * Only the list-selection side is registered in initEventHandling; itemStateChanged is not
     * attached to any component here.
     */
    private class SelectionHandler implements ListSelectionListener, ItemListener {

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
         */
        public void valueChanged(ListSelectionEvent e) {
            // A row containing "---" is treated as a separator and the selection jumps back.
            // Only the settled event records the new index, so
            // prevSelectedIdx never points at a separator.
            int selectedIdx = selectorList.getSelectedIndex();
            // separator entries cannot be selected, restore the previous selection
            if (selectedIdx != -1 && selectorList.getModel().getElementAt(
                    selectedIdx).toString()
                    .contains("---")) {
                // With rows "a", "---", "b" and "a" selected, clicking row 1 restores index 0;
                // that call re-enters valueChanged with a non-separator row, and the nested call
                // records the index.
                selectorList.setSelectedIndex(prevSelectedIdx);
                return;
            }
            // The separator check sits above this test, so even a drag across a separator is
            // bounced at once rather than after the drag settles.
            if (e.getValueIsAdjusting()) {
                return;
            }
            prevSelectedIdx = selectorList.getSelectedIndex();
            updateView();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
         */
        public void itemStateChanged(ItemEvent e) {
            updateView();
        }
    }
    
    public void openDialog() {
        open();
    }

    public String getFormat() {
        return defaultFormat;
    }
}
