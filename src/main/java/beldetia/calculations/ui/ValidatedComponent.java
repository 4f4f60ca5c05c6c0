package beldetia.calculations.ui;

import javax.swing.JPanel;

/**
 * A panel whose content can be valid or not. Subclasses fire the {@code "valid"} property change
 * when their validity changes; {@link ValidatedInputDialog} enables its OK button accordingly.
 */
public abstract class ValidatedComponent extends JPanel {

    /**
     * @return whether the current content is valid
     */
    public abstract boolean isValidContent();
}
