/*
 * Edits one StructureCheckerWrapper at a time inside a card-layout root panel. One card is the
 * editor, with three fix-mode radio buttons, a fixer combo box and the checker's own option
 * editor; the other card shows a message for an invalid checker. prepareEditor picks the card,
 * refills the combo with the wrapper's compatible fixers sorted by name, and restores the radio
 * selection from the checker descriptor. After that, the radio action and the combo listener write
 * the user's choices straight back into that descriptor, and setItemName copies renames into its
 * custom name. Components are built lazily by their getters, so the getters can be called in any
 * order.
 */
package com.beldetia.alchemist.structurechecker;

import beldetia.checkers.FixMode;
import beldetia.checkers.StructureCheckerDescriptor;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.CheckerEditorInstanceProvider;
import beldetia.marvin.sketch.swing.modules.checker.editors.BasicCheckerEditor;

import com.beldetia.alchemist.configbuilder.AbstractEditor;
import com.beldetia.alchemist.utils.UIHelper;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Default editor panel for {@link StructureCheckerWrapper}s.
 * 
 */
public class StructureCheckerWrapperEditor extends AbstractEditor<StructureCheckerWrapper> {

    /**
     * Card name used both when adding the editor card in getRootPanel and when showing it in
     * prepareEditor, so the two must stay equal.
     */
    private static final String EDITOR = "editor";

    private static final String INVALID = "invalid";

    private JRadioButton askRadio = null;
    private JRadioButton fixRadio = null;
    private JRadioButton skipRadio = null;
    private JComboBox fixersCombo = null;
    private final ButtonGroup modeButtonGroup = new ButtonGroup();
    private JPanel editorPanel = null;
    private JPanel checkerEditorPanel = null;
    private JPanel rootPanel = null;
    private JTextPane invalidMessagePane = null;
    private JPanel invalidPanel = null;
    /**
     * Wrapper currently being edited; both listeners read it, so prepareEditor sets it before
     * anything else, and it stays null until then or when null was passed in.
     */
    private StructureCheckerWrapper item = null;

    /**
     * Shared by all three radios, this action maps whichever radio is selected to a FixMode on the
     * descriptor. In FIX mode it also stores the selected fixer's class name, so it relies on the
     * combo having a selection: prepareEditor selects the first fixer when any exist and disables
     * the Fix radio when there are none.
     */
    private final Action modeAction = new AbstractAction() {
        private static final long serialVersionUID = -3924347081366356980L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (item != null) {
                final StructureCheckerDescriptor descriptor = item.getStructureChecker().getDescriptor();
                if (getAskRadio().isSelected()) {
                    descriptor.setFixMode(FixMode.ASK);
                } else if (getSkipRadio().isSelected()) {
                    descriptor.setFixMode(FixMode.DO_NOT_FIX);
                } else {
                    descriptor.setFixMode(FixMode.FIX);
                    descriptor.setFixerClassName(getFixersCombo().getSelectedItem().getClass().getName());
                }
                // The combo can only be used while Fix is the chosen mode.
                getFixersCombo().setEnabled(descriptor.getFixMode().equals(FixMode.FIX));
            }
        }
    };

    /**
     * Stores the class name of the newly chosen fixer in the descriptor. The -1 check skips events
     * that carry no selection, such as the one fired when prepareEditor empties the model before
     * this listener is detached.
     */
    private final ActionListener fixerSelectionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (fixersCombo.getSelectedIndex() != -1) {
                item.getStructureChecker().getDescriptor().setFixerClassName(
                        fixersCombo.getSelectedItem().getClass().getName());
            }
        }
    };

    /**
     * Returns the ask radio button component.
     */
    protected JRadioButton getAskRadio() {
        if (askRadio == null) {
            // Each radio shares modeAction and joins modeButtonGroup, so only one mode is selected
            // at a time and any click recomputes the fix mode.
            askRadio = new JRadioButton(modeAction);
            askRadio.setText("Manual fix");
            modeButtonGroup.add(askRadio);
        }
        return askRadio;
    }

    /**
     * Returns the fix radio button component.
     */
    protected JRadioButton getFixRadio() {
        if (fixRadio == null) {
            fixRadio = new JRadioButton(modeAction);
            fixRadio.setText("Fix");
            modeButtonGroup.add(fixRadio);
        }
        return fixRadio;
    }

    /**
     * Returns the skip fix radio button component.
     */
    protected JRadioButton getSkipRadio() {
        if (skipRadio == null) {
            skipRadio = new JRadioButton(modeAction);
            skipRadio.setText("Do not fix");
            modeButtonGroup.add(skipRadio);
        }
        return skipRadio;
    }

    /**
     * Returns the fixer selection combo box component.
     */
    protected JComboBox getFixersCombo() {
        if (fixersCombo == null) {
            fixersCombo = new JComboBox();
            // Shows each fixer by its descriptor name instead of its toString; any other value is
            // shown through String.valueOf.
            fixersCombo.setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = -8824090387132387953L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    String text = value instanceof StructureFixer ? ((StructureFixer) value).getDescriptor().getName() : String.valueOf(value);
                    return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
                }
            });
            // A non-editable combo only ever holds StructureFixer objects from the model, which
            // both listeners depend on when they take the class name of the selected item.
            fixersCombo.setEditable(false);
        }
        return fixersCombo;
    }

    /**
     * Returns the panel option editor component of the checker.
     */
    protected JPanel getCheckerEditorPanel() {
        if (checkerEditorPanel == null) {
            checkerEditorPanel = new JPanel(new BorderLayout());
        }

        return checkerEditorPanel;
    }

    /**
     * Returns the root container as a cardlayout
     */
    protected JPanel getRootPanel() {
        if (rootPanel == null) {
            // Both cards are added here, and the editor card, added first, is what shows until
            // prepareEditor picks a card.
            rootPanel = new JPanel(new CardLayout());

            rootPanel.add(getEditorPanel(), EDITOR);
            rootPanel.add(getInvalidPanel(), INVALID);
        }

        return rootPanel;
    }

    /**
     * Returns the invalid state panel.
     */
    protected JPanel getInvalidPanel() {
        if (invalidPanel == null) {
            invalidPanel = new JPanel(new BorderLayout());
            invalidPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

            // Horizontal scrolling is off so the message wraps to the panel width, and placing it
            // at NORTH keeps it at the top instead of stretching it over the whole card.
            JScrollPane pane = new JScrollPane(getInvalidMessagePane(), javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            pane.setBorder(null);
            invalidPanel.add(pane, BorderLayout.NORTH);
        }

        return invalidPanel;
    }

    /**
     * Returns the container panel with the actual editor capabilities.
     */
    protected JPanel getEditorPanel() {
        if (editorPanel == null) {

            CellConstraints cc = new CellConstraints();

            // Puts the Fix radio and the fixer combo side by side so they share one row of the
            // left column.
            final JPanel fixerHolder = new JPanel(new FormLayout(
                    "pref, 2dlu, pref",
                    "default"));
            fixerHolder.add(getFixRadio(), cc.xy(1, 1));
            fixerHolder.add(getFixersCombo(), cc.xy(3, 1));

            // The left column holds the Ask, Skip and Fix rows separated by 2dlu gaps; the right
            // column grows, and the checker's own editor spans all six of its rows, with the last
            // row taking any extra height.
            editorPanel = new JPanel(new FormLayout(
                    "pref, 4dlu, fill:pref:grow",
                    "default, 2dlu, default, 2dlu, default, pref:grow"));
            editorPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

            editorPanel.add(getAskRadio(), cc.xy(1, 1));
            editorPanel.add(getSkipRadio(), cc.xy(1, 3));
            editorPanel.add(fixerHolder, cc.xy(1, 5));

            editorPanel.add(getCheckerEditorPanel(), cc.xywh(3, 1, 1, 6));
        }

        return editorPanel;
    }

    protected JTextPane getInvalidMessagePane() {
        if (invalidMessagePane == null) {
            // Starts empty; prepareEditor fills it whenever the invalid card is shown.
            invalidMessagePane = UIHelper.getHelpArea("");
        }

        return invalidMessagePane;
    }

    @Override
    protected JComponent getEditorComponent() {
        return getRootPanel();
    }

    @Override
    protected void prepareEditor(StructureCheckerWrapper wrapperItem) {
        this.item = wrapperItem;
        // Checkers whose class is named beldetia.checkers.InvalidChecker, and a null item, get the
        // invalid card instead of the editor.
        if (item != null && !"beldetia.checkers.InvalidChecker".equals(item.getStructureChecker().getClass().getName())) {
            CardLayout cardLayout = (CardLayout) getRootPanel().getLayout();
            cardLayout.show(getRootPanel(), EDITOR);

            final StructureCheckerDescriptor descriptor = wrapperItem.getStructureChecker().getDescriptor();
            ((DefaultComboBoxModel) getFixersCombo().getModel()).removeAllElements();
            // Sorting a copy leaves the collection from getCompatibleFixers in its own order;
            // names compare case-insensitively, so "alpha", "Beta" and "gamma" keep that order.
            List<StructureFixer> fixerList = new ArrayList<StructureFixer>(wrapperItem.getCompatibleFixers());
            Collections.sort(fixerList, new Comparator<StructureFixer>() {
                public int compare(StructureFixer o1, StructureFixer o2) {
                    return o1.getDescriptor().getName().compareToIgnoreCase(o2.getDescriptor().getName());
                }
            });

            // Detached while refilling, because adding the first element to an empty
            // DefaultComboBoxModel selects it automatically and would overwrite the stored fixer
            // class name with that first entry.
            getFixersCombo().removeActionListener(fixerSelectionListener);
            for (StructureFixer fixer : fixerList) {
                ((DefaultComboBoxModel) getFixersCombo().getModel()).addElement(fixer);
                // The stored fixer is matched by class name; if none matches, nothing is selected
                // here and the first entry is picked below.
                if (fixer.getClass().getName().equals(descriptor.getFixerClassName())) {
                    getFixersCombo().setSelectedItem(fixer);
                }
            }

            // With no compatible fixers the Fix radio is disabled and the combo hidden; with three
            // fixers and no match, index 0 is selected. The listener is still detached at that
            // point, so the descriptor keeps its stored class name.
            if (getFixersCombo().getModel().getSize() > 0) {
                if (getFixersCombo().getSelectedIndex() == -1) {
                    getFixersCombo().setSelectedIndex(0);
                }
                getFixRadio().setEnabled(true);
                getFixersCombo().setVisible(true);
            } else {
                getFixRadio().setEnabled(false);
                getFixersCombo().setVisible(false);
            }
            getFixersCombo().setEnabled(descriptor.getFixMode().equals(FixMode.FIX));
            getFixersCombo().addActionListener(fixerSelectionListener);

            // setSelected does not fire the radio's action, so the descriptor keeps its stored
            // mode. When the mode is FIX but no fixer is available, Ask is only shown as selected.
            switch (descriptor.getFixMode()) {
                case ASK:
                    getAskRadio().setSelected(true);
                    break;
                case DO_NOT_FIX:
                    getSkipRadio().setSelected(true);
                    break;
                default:
                    if (getFixRadio().isEnabled()) {
                        getFixRadio().setSelected(true);
                    } else {
                        getAskRadio().setSelected(true);
                    }
                    break;
            }
            // Removes the previous checker's editor before the current one is added.
            getCheckerEditorPanel().removeAll();
            CheckerEditor editor = CheckerEditorInstanceProvider.getEditor(wrapperItem.getStructureChecker());

            if (editor != null) {
                Component component = editor.getEditorComponent(wrapperItem.getStructureChecker());
                // For a BasicCheckerEditor its undecorated component replaces the one just
                // obtained.
                if (editor instanceof BasicCheckerEditor) {
                    component = ((BasicCheckerEditor) editor).getUndecoratedEditorComponent();
                }
                // Made transparent and borderless so it sits inside this panel without its own
                // frame.
                if (component instanceof JComponent) {
                    ((JComponent) component).setOpaque(false);
                    ((JComponent) component).setBorder(null);
                }

                if (component != null) {
                    getCheckerEditorPanel().add(component, BorderLayout.CENTER);
                    component.repaint();
                }
            }

        } else {
            CardLayout cardLayout = (CardLayout) getRootPanel().getLayout();
            cardLayout.show(getRootPanel(), INVALID);

            StringBuilder builder = new StringBuilder("<html>");
            builder.append("Configuration contains an invalid or unavailable checker at this position. This item will be skipped during checking or fixing.");
            // Error details are appended only when the checker's description is not empty; a null
            // item gets the generic message alone.
            if (item != null && item.getStructureChecker().getDescriptor().getDescription().length() > 0) {
                builder.append("<br>Error details:<br>");
                builder.append(item.getStructureChecker().getDescriptor().getDescription());
            }
            builder.append("</html>");
            getInvalidMessagePane().setText(builder.toString());
        }
    }

    @Override
    protected void setItemName(String name) {
        super.setItemName(name);
        // The custom name is written into the descriptor only when an item is loaded and
        // isRenamable allows it.
        if (item != null && isRenamable(item)) {
            item.getStructureChecker().getDescriptor().setCustomName(name);
        }
    }
}
