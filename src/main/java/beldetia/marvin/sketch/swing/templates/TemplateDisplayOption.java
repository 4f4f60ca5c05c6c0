package beldetia.marvin.sketch.swing.templates;

import java.awt.Color;

/**
 * How template icons are drawn: icon size in pixels, display mode of abbreviations (0 as stored,
 * 1 expanded, 2 contracted), background, atom label size and the scale of one-atom and one-bond
 * templates.
 */
public class TemplateDisplayOption {

    private int size;
    private int displayMode;
    /**
     * Null until set.
     */
    private Color background;
    private double atomSize = 0.4;
    private double simpleMoleculeScale = 20;

    /**
     * Only the size is given here. The display mode starts at 0 (as stored), the label size at 0.4
     * and the one-atom/one-bond scale at 20.
     */
    public TemplateDisplayOption(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c;
    }

    public double getAtomSize() {
        return atomSize;
    }

    public void setAtomSize(double s) {
        atomSize = s;
    }

    public double getSimpleMoleculeScale() {
        return simpleMoleculeScale;
    }

    public void setSimpleMoleculeScale(double s) {
        simpleMoleculeScale = s;
    }
}
