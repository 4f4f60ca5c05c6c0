/*
 * Shows one TautomerInfo as a card: its structure under a header with the name and a selection
 * checkbox, and below it an editable distribution field showing the multiplier. Ticking the box
 * writes the needed flag into the info, is passed on as a selectionChanged event and triggers
 * validation; each key release in the field parses the text into the multiplier and triggers
 * validation too. Validation colours the view and the field light red when the content is invalid
 * and fires a validity event with the old and new result. setSelection and setSelectable let
 * outside code drive the same state.
 */
package beldetia.calculations.ui.nmr.tautomers;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TautomerInfoDisplay extends JComponent {

    private final TautomerInfo value;
    private SelectableMoleculeView moleculeView;
    private JPanel infoPanel;
    private JFormattedTextField distributionField;
    /**
     * Result of the last validateContent call, starting as true; kept so that the validity event
     * can carry the old value.
     */
    private boolean valid = true;

    public static final String PROPERTY_KEY_SELECTED = "selectionChanged";
    private static final Color VALID_COLOR = Color.white;
    /**
     * Light red shown on both the structure view and the field while validation fails.
     */
    private static final Color INVALID_COLOR = new Color(255, 190, 190);
    protected static final String PROPERTY_KEY_VALIDITY = "validity";

    public TautomerInfoDisplay(TautomerInfo value) {
        setLayout(new BorderLayout());
        this.value = value;
        // The background is taken from the molecule view, which getMoleculeView has set to
        // VALID_COLOR.
        setBackground(getMoleculeView().getBackground());
        if (value != null) {
            add(getMoleculeView(), BorderLayout.CENTER);
            add(getInfoPanel(), BorderLayout.SOUTH);
        }
    }

    private SelectableMoleculeView getMoleculeView() {
        if (moleculeView == null) {
            moleculeView = new SelectableMoleculeView(value);
            moleculeView.setBackground(VALID_COLOR);
            moleculeView.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only the checkbox event is passed on, under PROPERTY_KEY_SELECTED, and
                    // validity is checked again because a selected card needs a multiplier of at
                    // least 0.001.
                    if (evt.getPropertyName().equals(
                            SelectableMoleculeView.PROPERTY_KEY_SELECTION)) {
                        firePropertyChange(PROPERTY_KEY_SELECTED,
                                evt.getOldValue(), evt.getNewValue());
                        validateContent();
                    }
                }
            });
        }
        return moleculeView;
    }

    private JPanel getInfoPanel() {
        if (infoPanel == null) {
            infoPanel = new JPanel();
            infoPanel.setLayout(new BorderLayout());

            infoPanel.setBackground(getBackground());
            JLabel label = new JLabel("Distribution:");
            label.setBackground(getBackground());
            infoPanel.add(label, BorderLayout.CENTER);

            distributionField = new JFormattedTextField(TautomerInfo.FORMATTER);
            // Width fixed at 40 pixels, keeping the height the field would choose itself.
            distributionField.setPreferredSize(new Dimension(40,
                    distributionField.getPreferredSize().height));
            distributionField.setText(TautomerInfo.FORMATTER.format(
                    value.getMultiplier()));
            // Validation runs on every key release, so the multiplier in the info follows the text
            // as it is typed, not only when it is committed.
            distributionField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent event) {
                    validateContent();
                }
            });
            infoPanel.add(distributionField, BorderLayout.EAST);
            distributionField.setBackground(getBackground());
        }
        return infoPanel;
    }

    private boolean validateContent() {
        boolean old = valid;
        try {
            String text = distributionField.getText();
            // Grouping commas are dropped before parsing; text that still shows the formatted
            // multiplier keeps the exact stored value.
            double content = text.equals(TautomerInfo.FORMATTER.format(value.getMultiplier()))
                    ? value.getMultiplier() : Double.parseDouble(text.replace(",", ""));
            // The multiplier is stored before validity is judged, so a parseable but invalid value
            // such as 0 is still written to the info.
            value.setMultiplier(content);
            // Example: a selected card with 0.0005 is invalid, while an unselected card with 0 is
            // valid.
            valid = !moleculeView.isSelected()
                    || !(content < 0.001);
        } catch (NumberFormatException exception) {
            // Text that does not parse, such as an empty field or letters, marks the card invalid
            // and leaves the multiplier unchanged.
            valid = false;
        }
        if (!valid) {
            moleculeView.setBackground(INVALID_COLOR);
            distributionField.setBackground(INVALID_COLOR);
        } else {
            moleculeView.setBackground(VALID_COLOR);
            distributionField.setBackground(VALID_COLOR);
        }
        // No event is fired when the validity is unchanged, so listeners only hear about real
        // changes.
        firePropertyChange(PROPERTY_KEY_VALIDITY, old, valid);
        return valid;
    }

    public TautomerInfo getValue() {
        return value;
    }

    /**
     * Shows the needed flag in the checkbox and the multiplier in the distribution field, writes
     * both to the value and re-checks validity.
     */
    public void setSelection(boolean needed, double multiplier) {
        // The multiplier is stored and shown first, so validateContent finds the formatted text
        // and keeps the exact value rather than the rounded display.
        value.setMultiplier(multiplier);
        distributionField.setText(TautomerInfo.FORMATTER.format(multiplier));
        // Changing the checkbox fires its item listener, which updates the needed flag; setting it
        // to its current state fires nothing, which is why validateContent is also called
        // directly.
        getMoleculeView().getSelectionBox().setSelected(needed);
        validateContent();
    }

    /**
     * Also disables the distribution field; the structure view turns near-white when the card is
     * not selectable.
     */
    public void setSelectable(boolean selectable) {
        getMoleculeView().setSelectable(selectable);
        distributionField.setEnabled(selectable);
    }

    /**
     * Header with the tautomer name and a checkbox above a zoomable, movable structure view.
     */
    private static final class SelectableMoleculeView extends JComponent {

        protected static final String PROPERTY_KEY_SELECTION = "selectionChange";
        private MoleculeViewComponent view;
        private JCheckBox selectionBox;
        private JPanel header;
        private JLabel headerLabel;
        private final TautomerInfo info;
        private static final Color DISABLED_COLOR = new Color(245, 245, 245);

        public SelectableMoleculeView(TautomerInfo info) {
            setLayout(new BorderLayout());
            this.info = info;
            add(getHeader(), BorderLayout.NORTH);
            add(getView(), BorderLayout.CENTER);
        }

        private JCheckBox getSelectionBox() {
            if (selectionBox == null) {
                selectionBox = new JCheckBox();
                selectionBox.setSelected(info.isNeeded());
                selectionBox.addItemListener(new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent evt) {
                        // The info is updated before the event goes out, so listeners already see
                        // the new needed flag; the old value sent is the opposite of the new one.
                        info.setNeeded(selectionBox.isSelected());
                        firePropertyChange(PROPERTY_KEY_SELECTION, !selectionBox.isSelected(),
                                selectionBox.isSelected());
                    }
                });
            }
            return selectionBox;
        }

        private JPanel getHeader() {
            if (header == null) {
                header = new JPanel(new BorderLayout());
                header.setBackground(getView().getBackground());
                header.add(getSelectionBox(), BorderLayout.EAST);
                getSelectionBox().setBackground(header.getBackground());
                headerLabel = new JLabel(info.getName());
                headerLabel.setBackground(header.getBackground());
                header.add(headerLabel, BorderLayout.CENTER);
            }
            return header;
        }

        private MoleculeViewComponent getView() {
            if (view == null) {
                view = new MoleculeViewComponent();
                view.setZoomEnabled(true);
                view.setTranslateEnabled(true);
                view.setRelativeScaleFactor(.95);
                view.setPreferredSize(new Dimension(200, 180));
                // Structures that are not two-dimensional are cleaned to two dimensions before
                // they are shown.
                if (info.getTautomer().getDim() != 2) {
                    Cleaner.clean(info.getTautomer(), 2, null);
                }
                view.setMolecule(info.getTautomer());
            }
            return view;
        }

        public void setSelectable(boolean selectable) {
            getSelectionBox().setEnabled(selectable);
            getView().setEnabled(selectable);
            getView().setBackground(selectable ? getBackground() : DISABLED_COLOR);
        }

        public boolean isSelected() {
            return getSelectionBox().isSelected();
        }

        @Override
        public void setBackground(Color color) {
            super.setBackground(color);
            getView().setBackground(color);
        }
    }
}
