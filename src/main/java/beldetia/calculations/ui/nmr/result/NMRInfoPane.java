/*
 * Shows NMR results in bottom-placed tabs: a multiplet table and an atom table always, plus a
 * coupling table only when coupling is requested. setSpectrum stores the spectrum, multiplets and
 * coupling flag, then update pushes them into each table and rebuilds the third tab. "selection"
 * events from the atom and multiplet tables go through select, which syncs both tables, clears the
 * coupling table's selection and refires the change from this pane. Coupling-table selections are
 * instead refired as "atomSelection". A right-click on any table opens a menu that copies the
 * whole table as tab-separated text.
 */
package beldetia.calculations.ui.nmr.result;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;

import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Tabbed pane to display detailed information about the multiplets and atoms.
 */
public class NMRInfoPane extends JTabbedPane {



    /**
     * Name listened for on the child tables and fired by select with the previous and new
     * Multiplet.
     */
    public static final String PROPERTY_KEY_SELECTION = "selection";

    /**
     * Name under which coupling-table "selection" events are passed on, with the child event's old
     * and new values copied unchanged.
     */
    public static final String PROPERTY_KEY_ATOM_SELECTION = "atomSelection";

    private NMRAtomInfo atomInfo;

    private NMRMultipletInfo multipletInfo;

    private NMRCouplingInfo couplingInfo;

    private Multiplet[] multiplets;

    /**
     * Last multiplet given to select, or null after clearSelection; update reapplies it so the
     * tables keep their selection when new data arrives.
     */
    private Multiplet selection;

    private NMRSpectrum spectrum;

    /**
     * When true, update adds the coupling tab; when false, update drops it.
     */
    private boolean couplingNeeded;



    /**
     * Constructs a new NMR Info Pane.
     */
    public NMRInfoPane() {
        setTabPlacement(JTabbedPane.BOTTOM);
        addTab("Multiplet information", new JScrollPane(getMultipletInfo()));
        addTab("Atom information", new JScrollPane(getAtomInfo()));
    }



    /**
     * Built on the first call only, so its listeners are attached once. Its "selection" events
     * feed select, so picking a row here also selects the matching multiplet in the multiplet
     * table.
     */
    private NMRAtomInfo getAtomInfo() {
        if (atomInfo == null) {
            atomInfo = new NMRAtomInfo();
            atomInfo.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (PROPERTY_KEY_SELECTION.equals(evt.getPropertyName())) {
                        select((Multiplet) evt.getNewValue());
                    }
                }
            });
            atomInfo.setDropMode(DropMode.ON);
            atomInfo.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent evt) {
                    if (evt.getButton() == MouseEvent.BUTTON3) {
                        // A new popup menu is built on every right-click, bound to this table.
                        getPopUpMenu(atomInfo).show(evt.getComponent(), evt.getX(), evt.getY());
                    }
                }
            });
        }
        return atomInfo;
    }



    private NMRMultipletInfo getMultipletInfo() {
        if (multipletInfo == null) {
            multipletInfo = new NMRMultipletInfo();
            multipletInfo.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (PROPERTY_KEY_SELECTION.equals(evt.getPropertyName())) {
                        select((Multiplet) evt.getNewValue());
                    }
                }
            });
            multipletInfo.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent evt) {
                    if (evt.getButton() == MouseEvent.BUTTON3) {
                        getPopUpMenu(multipletInfo).show(evt.getComponent(), evt.getX(), evt.getY());
                    }
                }
            });
        }
        return multipletInfo;
    }



    /**
     * Built lazily even if the coupling tab is never shown, because highlight, select and print
     * call this getter. Its selections bypass select, so they leave the stored multiplet selection
     * unchanged.
     */
    private NMRCouplingInfo getCouplingInfo() {
        if (couplingInfo == null) {
            couplingInfo = new NMRCouplingInfo();
            couplingInfo.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent evt) {
                    if (evt.getButton() == MouseEvent.BUTTON3) {
                        getPopUpMenu(couplingInfo).show(evt.getComponent(), evt.getX(), evt.getY());
                    }
                }
            });
            couplingInfo.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (PROPERTY_KEY_SELECTION.equals(evt.getPropertyName())) {
                        firePropertyChange(PROPERTY_KEY_ATOM_SELECTION, evt.getOldValue(), evt.getNewValue());
                    }
                }
            });
        }
        return couplingInfo;
    }



    /**
     * Sets the spectrum and the multiplets
     * @param spectrum spectrum
     * @param multiplets multiplets
     * @param coupling true if coupling needed
     */
    public void setSpectrum(NMRSpectrum spectrum, Multiplet[] multiplets, boolean coupling) {
        this.multiplets = multiplets;
        this.couplingNeeded = coupling;
        this.spectrum = spectrum;
        update();
    }



    /**
     * Updates the current view.
     */
    public void update() {
        // The data is pushed to the two fixed tables before the third tab is rebuilt.
        getAtomInfo().setSpectrum(spectrum, multiplets);
        getMultipletInfo().setSpectrum(spectrum, multiplets);

        // The coupling tab, when present, is always at index 2. Whether it is selected is read
        // before removal, because removing it moves the selection to another tab.
        boolean couplingTabIsSelected = false;
        if (getTabCount()>2 && getSelectedIndex()==2) couplingTabIsSelected = true;

        // Removing before re-adding keeps repeated updates from stacking coupling tabs. Each
        // re-add wraps the same table in a new JScrollPane.
        if (getTabCount()>2) removeTabAt(2);
        if (couplingNeeded) {
            addTab("Coupling information", new JScrollPane(getCouplingInfo()));
            getCouplingInfo().setSpectrum(spectrum, multiplets);
        }

        // The coupling tab is reselected only if it was selected before and still exists.
        // Otherwise the tab Swing chose on removal stays selected.
        if (getTabCount()>2&& couplingTabIsSelected) setSelectedIndex(2);

        // Reapplies the stored selection to the new data; a null selection clears both tables.
        select(selection);
    }



    /**
     * Clears the coupling selection when a multiplet is highlighted.
     * @param multiplet multiplet
     */
    public void highlight(Multiplet multiplet) {
        // The argument is not used; only the coupling table's selection changes.
        getCouplingInfo().getSelectionModel().clearSelection();
    }



    /**
     * Selects a multiplet in the info panel.
     * @param multiplet multiplet
     */
    public void select(Multiplet multiplet) {
        // The null path clears the atom and multiplet tables only: no event is fired, and the
        // coupling table is left as it is.
        if (multiplet == null) {
            clearSelection();
        } else {
            getCouplingInfo().getSelectionModel().clearSelection();
            // The old value is read before the field changes so the event carries the previous
            // multiplet. JComponent.firePropertyChange sends nothing when old and new are equal
            // and non-null, so selecting the same multiplet again fires no event.
            Multiplet old = selection;
            getAtomInfo().select(multiplet);
            getMultipletInfo().select(multiplet);
            selection = multiplet;
            firePropertyChange(PROPERTY_KEY_SELECTION, old, multiplet);
        }
    }



    private void clearSelection() {
        selection = null;
        getAtomInfo().clearSelection();
        getMultipletInfo().clearSelection();
    }



    /**
     * Prints the currently visible tab.
     *
     * @param graphics graphics
     */
    public void print(Graphics graphics) {
        // Prints the table shown inside the scroll pane of the visible tab.
        java.awt.Component view = ((JScrollPane) getSelectedComponent()).getViewport().getView();
        // Views are compared by identity. Any view that is neither the atom table nor the coupling
        // table prints as the multiplet table. The cast holds because every tab added here is a
        // JScrollPane.
        if (view == getAtomInfo()) {
            getAtomInfo().print(graphics);
        } else if (view == getCouplingInfo()) {
            getCouplingInfo().print(graphics);
        } else {
            getMultipletInfo().print(graphics);
        }
    }

    
    
    private JPopupMenu getPopUpMenu(final JTable target) {
        // Creating a pop-up menu
        JPopupMenu menu = new JPopupMenu("Menu");
        Action copy = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyToClipBoard(target);
            }
            
        };
        copy.putValue(Action.NAME, "Copy to clipboard");
        menu.add(new JMenuItem(copy));
        return menu;
    }



    /**
     * A fresh FullTableTransferHandler replaces the table's own handler, so the copy holds every
     * row plus the headers rather than just the selected rows.
     */
    private void copyToClipBoard(JTable target) {
        TransferHandler th = new FullTableTransferHandler();
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        th.exportToClipboard(target, cb, TransferHandler.COPY);

    }



    /**
     * Copies the table content to the clipboard.
     */
    public void copyAtomInfoToClipBoard() {
        copyToClipBoard(getAtomInfo());
    }



    /**
     * Copies the table content to the clipboard.
     */
    public void copyCouplingInfoToClipBoard() {
        copyToClipBoard(getCouplingInfo());
    }



    /**
     * Copies the table content to the clipboard.
     */
    public void copyMultipletInfoToClipBoard() {
        copyToClipBoard(getMultipletInfo());
    }


    /**
     * Turns a JTable into tab-separated text: one header line from the model's column names, then
     * one line per row. Any other component yields null, so nothing is exported.
     */
    public static class FullTableTransferHandler extends TransferHandler {

        @Override
        protected Transferable createTransferable(JComponent c) {
            if (c instanceof JTable) {
                JTable table = (JTable) c;
                StringBuffer plainBuf = new StringBuffer();
                for (int col = 0; col < table.getColumnCount(); col++) {
                    Object obj = table.getModel().getColumnName(col);
                    String val = (obj == null) ? "" : obj.toString();
                    plainBuf.append(val).append('\t');
                }
                // Replaces the trailing tab with a line break; for example, columns A and B give
                // "A\tB\n".
                plainBuf.deleteCharAt(plainBuf.length() - 1).append("\n");
                for (int row = 0; row < table.getRowCount(); row++) {
                    for (int col = 0; col < table.getColumnCount(); col++) {
                        Object obj = table.getValueAt(row, col);
                        // A null cell is written as an empty field, so every line keeps the same
                        // number of tabs.
                        String val = (obj == null) ? "" : obj.toString();
                        plainBuf.append(val).append('\t');
                    }
                    plainBuf.deleteCharAt(plainBuf.length() - 1).append("\n");
                }
                // Drops the last line break, so two rows give "A\tB\n1\t2\n3\t4".
                plainBuf.deleteCharAt(plainBuf.length() - 1);
                return new StringSelection(plainBuf.toString());
            }
            return null;
        }

        /**
         * Only COPY is offered, so exporting never removes anything from the source table.
         */
        public int getSourceActions(JComponent c) {
            return TransferHandler.COPY;
        }

    }

}
