package beldetia.common.swing.io.util;

import java.awt.event.KeyEvent;

/**
 * How a save dialog writes into an existing file: appending the structures or replacing the file.
 */
public enum SaveType {
    /**
     * The key codes are the first letters of the button texts: A for "Append" and S for "Save".
     * The overwrite button reads "Save".
     */
    APPEND("Append", KeyEvent.VK_A, "Append the structures to the end of the file"),
    OVERWRITE("Save", KeyEvent.VK_S, "Replace the content of the file");

    private final String buttonText;
    private final int keyEvent;
    private final String toolTip;

    SaveType(String buttonText, int keyEvent, String toolTip) {
        this.buttonText = buttonText;
        this.keyEvent = keyEvent;
        this.toolTip = toolTip;
    }

    /** The label of the radio button choosing this type. */
    public String getButtonText() {
        return buttonText;
    }

    /** The mnemonic key of the button ({@link KeyEvent} code). */
    public int getKeyEvent() {
        return keyEvent;
    }

    public String getToolTip() {
        return toolTip;
    }
}
