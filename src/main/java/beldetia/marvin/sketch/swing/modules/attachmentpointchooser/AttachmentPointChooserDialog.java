package beldetia.marvin.sketch.swing.modules.attachmentpointchooser;

import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal dialog asking which free attachment point of an abbreviated group (amino acid) a new bond
 * should use.
 */
public class AttachmentPointChooserDialog {
    private final JDialog dialog;
    private final List<Integer> orders;
    private final JList<String> list;
    /**
     * Stays unapproved with order -1 unless OK is pressed with a row selected. Cancel or closing
     * the window leaves it so.
     */
    private AttachmentPointChooserResponse response = new AttachmentPointChooserResponse(false, -1);

    public AttachmentPointChooserDialog(Window owner, SuperatomSgroup sg,
            DefaultAminoAcidViewCreator viewCreator) {
        // Application modal, so open() blocks until OK, Cancel or closing the window ends it.
        dialog = new JDialog(owner, "Choose attachment point", java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        // Row i of the list describes orders.get(i), because both are filled in the same order.
        orders = sg.getFreeAttachmentPointOrders();
        String[] labels = new String[orders.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = viewCreator.getLabel(sg, orders.get(i));
        }
        list = new JList<String>(labels);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first point is preselected so OK alone picks it. With no free points nothing is
        // selected, and OK gives no answer.
        if (labels.length > 0) {
            list.setSelectedIndex(0);
        }
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            int i = list.getSelectedIndex();
            if (i >= 0) {
                response = new AttachmentPointChooserResponse(true, orders.get(i));
            }
            dialog.dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    /**
     * Whether the user must choose: the atom is an abbreviated group with more than one free
     * attachment point.
     */
    public static boolean isAttachmentPointChoiceNeeded(MolAtom atom) {
        // An atom with one free attachment point or none needs no choice.
        return atom instanceof SgroupAtom
                && ((SgroupAtom) atom).getSgroup().getFreeAttachmentPointOrders().size() > 1;
    }

    public String getTitle() {
        return dialog.getTitle();
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    /** Shows the dialog and waits until it is closed. */
    public void open() {
        dialog.setVisible(true);
    }

    public AttachmentPointChooserResponse getUserResponse() {
        return response;
    }
}
