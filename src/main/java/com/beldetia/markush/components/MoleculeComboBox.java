/*
 * Combo box of Markush molecules that pushes each newly selected entry into a GuiFragmentModel,
 * which the rest of the viewer listens to. It keeps its own list in step with the combo's default
 * model, replacing both together in setMarkushMolecules or appending to both in
 * addMarkushMolecule. Entries are drawn by name, or by a numbered placeholder when the name is
 * null or empty.
 */
package com.beldetia.markush.components;

import beldetia.struc.RgMolecule;
import beldetia.util.StringUtil;

import com.beldetia.markush.backport.GuiFragmentModel;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

class MoleculeComboBox extends JComboBox implements ItemListener {

    private final List<RgMolecule> markushMolecules = new ArrayList<>();
    private final GuiFragmentModel fragmentModel;

    public MoleculeComboBox(final GuiFragmentModel fragmentModel) {
        this.fragmentModel = fragmentModel;
        this.addItemListener(this);
        setRenderer(new BasicRenderer());
    }

    @Override
    public void itemStateChanged(final ItemEvent e) {
        // Only SELECTED events are acted on; the DESELECTED event for the previous item, such as
        // when the model is cleared, is ignored.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            RgMolecule selectedItem = (RgMolecule) getSelectedItem();
            fragmentModel.setMarkushMolecule(selectedItem);
        }
    }

    public List<RgMolecule> getMarkushMolecules() {
        return markushMolecules;
    }

    public void setMarkushMolecules(final List<RgMolecule> molecules) {
        markushMolecules.clear();
        markushMolecules.addAll(molecules);
        ((DefaultComboBoxModel) dataModel).removeAllElements();
        for (RgMolecule mol : molecules) {
            ((DefaultComboBoxModel) dataModel).addElement(mol);
        }
        if (!markushMolecules.isEmpty()) {
            // Starts with the first molecule selected, which reaches the fragment model through
            // itemStateChanged; an empty list leaves nothing selected.
            setSelectedIndex(0);
        }
    }

    public void addMarkushMolecule(final RgMolecule molecule) {
        this.markushMolecules.add(molecule);
        ((DefaultComboBoxModel) dataModel).addElement(molecule);
    }

    private static class BasicRenderer extends BasicComboBoxRenderer {
        @Override
        public Component getListCellRendererComponent(
                final JList list,
                final Object value,
                final int index,
                final boolean isSelected,
                final boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof RgMolecule) {
                RgMolecule molecule = (RgMolecule) value;
                if (StringUtil.isNullOrEmpty(molecule.getName())) {
                    DefaultComboBoxModel model = (DefaultComboBoxModel) list.getModel();
                    // Uses the item's position in the model instead of the index argument, which
                    // is -1 when the closed combo draws its current item; the third entry, at
                    // position 2, reads Unnamed Molecule 3.
                    int molNumber = model.getIndexOf(value) + 1;
                    setText("Unnamed Molecule " + molNumber);
                } else {
                    setText(molecule.getName());
                }
            }

            return this;
        }
    }
}
