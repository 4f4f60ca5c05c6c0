package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;

import java.util.Locale;

import javax.swing.JLabel;

/**
 * The toolbar of the 3D alignment plugin's viewer: the MarvinSpace toolbar headed by the volume
 * Tanimoto similarity of the shown alignment.
 */
public class JMSpaceToolBarForAlignmentPlugin extends JMSpaceToolBar {
    private static final long serialVersionUID = 1L;

    public JMSpaceToolBarForAlignmentPlugin(GraphicScene graphicScene, double volumeTanimoto) {
        super(graphicScene);
        JLabel score = new JLabel(String.format(Locale.US, " Volume Tanimoto: %.3f ", volumeTanimoto));
        score.setToolTipText("Shape overlap of the aligned molecules (1 = identical volumes)");
        // Index 0 puts the score before the inherited toolbar items. A score of 0.8567 shows as
        // "0.857".
        add(score, 0);
        addSeparator();
    }
}
