package beldetia.marvin.common.swing.modules.image.io.export;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Modal dialog of an image export: width and height (and, for formats with an alpha channel, a
 * transparent background). It listens to the export data to show its values, and fires the user's edits
 * as property changes for an {@link ImageExportDataHandler}. {@link #getConfirmed()} tells whether the
 * user pressed Save.
 */
public class ImageExportDialog extends JDialog implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    /**
     * Sizes run from 1 to 100000 pixels in steps of 10.
     */
    private final JSpinner width = new JSpinner(new SpinnerNumberModel(1, 1, 100000, 10));
    private final JSpinner height = new JSpinner(new SpinnerNumberModel(1, 1, 100000, 10));
    private final JCheckBox transparent = new JCheckBox("Transparent background");
    private boolean confirmed;
    /**
     * True while values from the data are shown, so the spinner and check box listeners do not
     * send them back as user edits. Sending them back would loop through the handler.
     */
    private boolean updating;

    /**
     * @param owner the window the dialog belongs to
     * @param format the image format, shown in the title
     * @param alpha whether the format can have a transparent background
     */
    public ImageExportDialog(Window owner, String format, boolean alpha) {
        super(owner, "Export " + format.toUpperCase() + " image", ModalityType.APPLICATION_MODAL);
        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
        fields.add(new JLabel("Width (pixels):"));
        fields.add(width);
        fields.add(new JLabel("Height (pixels):"));
        fields.add(height);
        // Kept but hidden when the format has no alpha, so the data's value still reaches it.
        transparent.setVisible(alpha);
        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(fields, BorderLayout.CENTER);
        content.add(transparent, BorderLayout.SOUTH);
        JButton save = new JButton("Save");
        save.addActionListener(e -> {
            // Set before hiding, since the modal setVisible(true) returns only on hide. Cancel and
            // closing the window leave it false.
            confirmed = true;
            setVisible(false);
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(save);
        buttons.add(cancel);
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter presses Save.
        getRootPane().setDefaultButton(save);
        width.addChangeListener(e -> edited(ImageExportData.WIDTH, width.getValue()));
        height.addChangeListener(e -> edited(ImageExportData.HEIGHT, height.getValue()));
        transparent.addItemListener(e -> edited(ImageExportData.TRANSPARENT, transparent.isSelected()));
        pack();
        setLocationRelativeTo(owner);
    }

    private void edited(String name, Object value) {
        if (!updating) {
            // With a null old value the event is never dropped as unchanged. Handlers must be
            // registered on this dialog.
            firePropertyChange(name, null, value);
        }
    }

    /** Shows the values of the export data. */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        updating = true;
        try {
            Object v = e.getNewValue();
            if (ImageExportData.WIDTH.equals(e.getPropertyName())) {
                // An unset size (0) is shown as 1. The value must be an Integer.
                width.setValue(Math.max(1, (Integer) v));
            } else if (ImageExportData.HEIGHT.equals(e.getPropertyName())) {
                height.setValue(Math.max(1, (Integer) v));
            } else if (ImageExportData.TRANSPARENT.equals(e.getPropertyName())) {
                // A null value leaves the box unchecked.
                transparent.setSelected(Boolean.TRUE.equals(v));
            }
        } finally {
            updating = false;
        }
    }

    /** True when the user pressed Save. */
    public boolean getConfirmed() {
        return confirmed;
    }
}
