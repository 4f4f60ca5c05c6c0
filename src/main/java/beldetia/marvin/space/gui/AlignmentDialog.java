package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.space.GraphicScene;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The detailed alignment dialog of MarvinSpace: chooses the alignment settings (a preset of
 * {@link AlignmentProperties}) and which molecules may flex, then aligns the molecules of the
 * active cell (the selected ones, or all).
 */
public class AlignmentDialog extends MSpaceDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Every preset is offered. The dialog's default comes next.
     */
    private final JComboBox<AlignmentProperties> settings = new JComboBox<>(AlignmentProperties.values());
    private final JComboBox<AlignmentForMSpace.AlignmentFlexMode> flexibility =
            new JComboBox<>(AlignmentForMSpace.AlignmentFlexMode.values());

    public AlignmentDialog(final GraphicScene graphicScene) {
        super(graphicScene, "3D Alignment", false);
        settings.setSelectedItem(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
        JPanel options = new JPanel(new GridLayout(2, 2, 6, 6));
        options.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        options.add(new JLabel("Settings:"));
        options.add(settings);
        options.add(new JLabel("Conformations:"));
        options.add(flexibility);
        JButton align = new JButton("Align");
        JButton close = new JButton("Close");
        align.addActionListener(e -> {
            // A new helper on each click reads the active cell and the selection at the time of
            // that click.
            AlignmentForMSpace a = new AlignmentForMSpace(graphicScene);
            // The dialog closes only when a result was produced. On null, with too few molecules
            // or a failure already reported, it stays open so the settings can be changed.
            if (a.align((AlignmentProperties) settings.getSelectedItem(),
                    (AlignmentForMSpace.AlignmentFlexMode) flexibility.getSelectedItem()) != null)
                setVisible(false);
        });
        close.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(align);
        buttons.add(close);
        getContentPane().add(options, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Sizes the dialog to its two panels.
        pack();
    }
}
