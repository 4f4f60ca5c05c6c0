/*
 * Shows an application-modal dialog that wraps a content component above Accept and Cancel
 * buttons, and returns the choice. The call blocks in setVisible until a button or the window
 * close disposes the dialog. While it is open, the content can enable or disable Accept by firing
 * "valid" property changes with Boolean values.
 */
package com.beldetia.alchemist.metabolizer.actions;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * A helper class to create modal dialogs in a consistent way.
 *
 */
class DialogFactory {

    /**
     * Property name that content components fire; AbstractConditionDialogAction's panel uses the
     * same string.
     */
    final static String VALID = "valid";

    enum Operation {

        Accept, Cancel
    }

    static Operation showDialog(String title, Component content) {

        // A final set lets the anonymous button actions report which one ran.
        final Set<Operation> resultSet = new HashSet<Operation>();
        final JDialog dialog = new JDialog(null, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The content spans columns 2 to 6. The buttons sit in columns 3 and 5, made equal width
        // by the column group, and are centred by the growing columns 2 and 6.
        FormLayout layout = new FormLayout("4dlu, fill:pref:grow, pref, 2dlu, pref, fill:pref:grow, 4dlu",
                "4dlu, fill:pref:grow, 2dlu, pref, 4dlu");
        dialog.setLayout(layout);
        layout.setColumnGroups(new int[][]{{3, 5}});

        CellConstraints cc = new CellConstraints();
        dialog.add(content, cc.xywh(2, 2, 5, 1));

        Action acceptAction = new AbstractAction("Accept") {
            private static final long serialVersionUID = 4429211546399042572L;

            @Override
            public void actionPerformed(ActionEvent e) {
                resultSet.add(Operation.Accept);
                dialog.dispose();
            }
        };

        dialog.add(new JButton(acceptAction), cc.xy(3, 4));
        dialog.add(new JButton(new AbstractAction("Cancel") {
            private static final long serialVersionUID = 7484403907228683015L;

            @Override
            public void actionPerformed(ActionEvent e) {
                resultSet.add(Operation.Cancel);
                dialog.dispose();
            }
        }), cc.xy(5, 4));

        dialog.pack();
        dialog.setLocationRelativeTo(null);

        PropertyChangeListener validityListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Events whose new value is not a Boolean are ignored.
                if (evt.getNewValue() instanceof Boolean) {
                    acceptAction.setEnabled((Boolean) evt.getNewValue());
                }
            }
        };

        // The listener is added just before the modal setVisible, which blocks until dispose, and
        // removed afterwards so the content component keeps no link to this dialog.
        content.addPropertyChangeListener(VALID, validityListener);
        dialog.setVisible(true);
        content.removePropertyChangeListener(VALID, validityListener);
        // Closing the window adds nothing, so an empty set counts as Cancel, as does any set that
        // contains Cancel.
        return resultSet.isEmpty() || resultSet.contains(Operation.Cancel) ? Operation.Cancel : Operation.Accept;
    }
}
