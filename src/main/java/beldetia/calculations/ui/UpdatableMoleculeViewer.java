package beldetia.calculations.ui;

import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Molecule view of a prediction result with an "Update" button and an "Automatic update" check
 * box below it. The button fires the {@link #PROPERTY_KEY_MOLECULE_UPDATE} property change (the
 * owner then predicts the current input again); with automatic update on, the owner does so on
 * every change of the input.
 */
public class UpdatableMoleculeViewer extends JComponent implements Drawable {

    /** Fired (false to true) when the user asks for a new prediction. */
    public static final String PROPERTY_KEY_MOLECULE_UPDATE = "moleculeUpdatePropertyKey";

    private MoleculeViewComponent viewer;
    private JCheckBox automaticUpdate;

    public UpdatableMoleculeViewer() {
        setLayout(new BorderLayout());
        // Called from the constructor, before the fields of a subclass are set; an override must
        // create its view here on first call.
        add(getMoleculeViewer(), BorderLayout.CENTER);
        JPanel south = new JPanel();
        south.setBackground(Color.white);
        south.setLayout(new BoxLayout(south, BoxLayout.X_AXIS));
        automaticUpdate = new JCheckBox("Automatic update");
        automaticUpdate.setBackground(Color.white);
        JButton update = new JButton("Update");
        // The values differ, so every click fires.
        update.addActionListener(e -> firePropertyChange(PROPERTY_KEY_MOLECULE_UPDATE, false, true));
        south.add(automaticUpdate);
        south.add(Box.createHorizontalGlue());
        south.add(update);
        add(south, BorderLayout.SOUTH);
    }

    /**
     * The view of the molecule; subclasses may give their own (it is asked for from this
     * constructor, so it must be built on first call).
     */
    protected MoleculeViewComponent getMoleculeViewer() {
        if (viewer == null) {
            viewer = new MoleculeViewComponent();
        }
        return viewer;
    }

    /** @return whether the view follows the input automatically */
    public boolean isAutomaticUpdateSelected() {
        return automaticUpdate.isSelected();
    }

    public void setMolecule(Molecule molecule) {
        getMoleculeViewer().setMolecule(molecule);
    }

    /** @return the view as it is painted now */
    @Override
    public BufferedImage getImage() {
        MoleculeViewComponent v = getMoleculeViewer();
        // At least 1 by 1, because BufferedImage rejects a zero size, e.g. before the view has
        // been laid out.
        BufferedImage image = new BufferedImage(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                BufferedImage.TYPE_INT_RGB);
        // Painted at the view's current size.
        v.paint(image.getGraphics());
        return image;
    }
}
