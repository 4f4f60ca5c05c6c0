/*
 * Shows the fragment molecules of one R-group of a fragment model as a horizontally wrapping list
 * and keeps its selection in step with the model's selection model in both directions. User
 * selections are written to the model once they stop adjusting; model selection changes arrive
 * through stateChanged and are applied with the list's own listener detached, so they are not
 * written back. Double clicks and popup menus open the shared editor frame to edit or add
 * fragments, or delete the selection, only while the model is editable. rGroupId starts at 0;
 * setRGroupId changes it and reloads the list.
 */
package com.beldetia.markush.backport;

import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FragmentList extends JList implements FragmentEditor, ListSelectionListener, ChangeListener {

    final static int SIZE = 100;
    final static int SPACING = 6;
    private int rGroupId;
    private final GuiFragmentModel fragModel;
    private final MouseAdapter mouseAdapter = new MouseAdapterImpl();
    /**
     * A shared frame instance that every list uses for editing and adding fragments.
     */
    private final EditorFrame editorFrame = EditorFrame.getInstance();
    /**
     * Null until updateList or updateColors runs; refreshed at the end of each updateList.
     */
    private List<Color> colorList;

    FragmentList(GuiFragmentModel model) {
        if (model == null) {
            throw new IllegalArgumentException("Model can't be null");
        }
        this.fragModel = model;
        // Listens for model selection changes here (stateChanged) and for its own list selection
        // below (valueChanged).
        fragModel.getSelectionModel().addSelectionListener(this);
        // Each cell is SIZE plus 6 pixels wide, 106 with SIZE 100.
        setFixedCellWidth(SIZE + 6);
        setLayoutOrientation(HORIZONTAL_WRAP);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setCellRenderer(new FragmentListCellRenderer());
        setVisibleRowCount(1);
        addListSelectionListener(this);
        addMouseListener(mouseAdapter);
    }

    @Override
    public int getTargetRGroupId() {
        return rGroupId;
    }

    public void setRGroupId(int rGroupId) {
        this.rGroupId = rGroupId;
        updateList();
    }

    class FragmentPopUp extends JPopupMenu {

        final JMenuItem editFragment = new JMenuItem("Edit selected fragment...", Icons.getIcon("marvin/sketch_mode16.png"));
        final JMenuItem addFragment = new JMenuItem("Add new fragment...", Icons.getIcon("common/add16.png"));
        final JMenuItem removeFragment = new JMenuItem("Remove selected fragment(s)", Icons.getIcon("common/remove16.png"));

        /**
         * The triggering mouse event is kept so that Edit works on the fragment under the point
         * where the menu opened, not on the current selection.
         */
        FragmentPopUp(final MouseEvent mouseEvent) {
            add(editFragment);
            add(addFragment);
            add(removeFragment);
            removeFragment.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Deletes the model's current selection, which valueChanged keeps in step with
                    // this list's selected fragments.
                    fragModel.deleteSelection();
                }
            });
            editFragment.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    int index = locationToIndex(mouseEvent.getPoint());
                    setSelectedIndex(index);
                    editorFrame.editFragment(fragModel, rGroupId, index);
                }
            });
            addFragment.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    editorFrame.addFragment(fragModel, rGroupId);
                }
            });
        }
    }

    private class MouseAdapterImpl extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // locationToIndex gives -1 only for an empty list, so a double click on an empty list
            // edits nothing.
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                if (fragModel.isEditable()) {
                    int index = locationToIndex(e.getPoint());
                    if (index != -1) {
                        setSelectedIndex(index);
                        editorFrame.editFragment(fragModel, rGroupId, index);
                    }
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            doPopUp(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            doPopUp(e);
        }
    }

    private void doPopUp(MouseEvent e) {
        if (e.isPopupTrigger() && fragModel.isEditable()) {
            // The editor frame is hidden before the menu is shown.
            editorFrame.setVisible(false);
            FragmentPopUp fragmentPopUp = new FragmentPopUp(e);
            fragmentPopUp.show(this, e.getX(), e.getY());
        }
    }

    /**
     * Reloads the fragments of rGroupId and restores the model's selection for them.
     */
    public void updateList() {
        Vector<Molecule> vector = new Vector<Molecule>();
        List<Molecule> fragList = fragModel.getFragments(rGroupId);
        for (Molecule mol : fragList) {
            HitColoringController.createDocumentFor(mol);
            vector.add(mol);
        }
        // The selection is read before setListData, because replacing the data clears the list
        // selection and valueChanged would then write an empty selection to the model.
        final int[] selection = fragModel.getSelectionModel().getSelection(rGroupId);
        setListData(vector);

        setSelectedIndices(selection);

        if (vector.isEmpty()) {
            // With no fragments the empty list still takes 106 by 122 pixels (SIZE 100 plus
            // SPACING 6, plus 16 in height); otherwise the preferred size is computed from the
            // cells again.
            setPreferredSize(new Dimension(SIZE + SPACING, SIZE + SPACING + 16));
        } else {
            setPreferredSize(null);
        }

        repaint();
        updateColors();
    }

    public void updateColors() {
        colorList = fragModel.getHitColoringController().getColorIndexes(rGroupId);
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Only events that are no longer adjusting are passed to the model. An event with the
        // adjusting flag true does not update the model selection.
        if (!event.getValueIsAdjusting()) {
            int[] selectedIndices = getSelectedIndices();
            fragModel.getSelectionModel().setSelection(rGroupId, selectedIndices);
        }
    }

    @Override
    public GuiFragmentModel getFragmentModel() {
        return fragModel;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // The listener is detached while applying the model's selection, so the change is not
        // echoed back through valueChanged.
        int[] selection = fragModel.getSelectionModel().getSelection(rGroupId);
        removeListSelectionListener(this);
        setSelectedIndices(selection);
        addListSelectionListener(this);
    }

    public List<Color> getColorList() {
        return colorList;
    }

    /**
     * Removing first means repeated calls with true never register the adapter twice.
     */
    public void setEditable(boolean editable) {
        removeMouseListener(mouseAdapter);
        if (editable) {
            addMouseListener(mouseAdapter);
        }
    }

    @Override
    public String getContextKey() {
        return fragModel.getContextKey();
    }
}
