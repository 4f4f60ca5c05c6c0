package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;

/**
 * Helper class for Completable formatting.
 */
public class CompletableDisplayHelper {

    static final String ARGUMENTS_TITLE = "Arguments:";
    static final String ARGUMENTS_OPTIONAL = "(optional)";
    static final String ARGUMENTS_MULTIPLE = "(multiple)";
    static final String FUNCTION_RETURNS = "Returns ";
    static final String EXAMPLE = "Example:";

    /**
     * Creates a new tooltip-like JEditorPane component.
     * This component can be used to display the description 
     * of a Completable.
     * @return a new JEditorPane component
     */
    public static JEditorPane createDescriptionField() {
        JEditorPane descField = new JEditorPane();

        // The content type must be set before the document is cast to HTMLDocument below, because
        // setting it installs the HTML document.
        descField.setContentType("text/html");

        Font font = UIManager.getFont("Label.font");
        // Copies the Label.font family and size into the HTML body so that tooltip text matches
        // the rest of the UI; a 12 pt label font gives "font-size: 12pt".
        String styleSheetRule = new StringBuilder("body{ ")
                .append("font-family: ")
                .append(font.getFamily())
                .append("; ")
                .append("font-size: ")
                .append(font.getSize())
                .append("pt; }")
                .toString();

        String liStyleSheetRule = "li{ list-style-type: circle; list-style-position: inside; }";
        ((HTMLDocument) descField.getDocument()).getStyleSheet().addRule(styleSheetRule);
        ((HTMLDocument) descField.getDocument()).getStyleSheet().addRule(liStyleSheetRule);

        // Display-only, so it never takes focus from the editor or accepts typing.
        descField.setFocusable(false);
        descField.setEditable(false);

        Color bgr = (Color) UIManager.get("ToolTip.background");
        // Fallback for look and feels with no tooltip background. DefaultCompletable uses the same
        // colour for its image background.
        if (bgr == null) {
            bgr = new Color(255, 246, 158);
        }

        descField.setBackground(bgr);
        descField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        return descField;

    }

    /**
     * Formats the given Completable object to a HTML text, describing all
     * element of the Completable object.
     * If there is an image data (SMILES) in the given Completable, a new file
     * is generated containing the image, and it is linked into the HTML text
     * with a &lt;IMG&gt; tag.
     * The format of the HTML text is the following:
     * <p>
     * {@code
     * description<br>
     * [image<br>]
     * Arguments: <br>
     * *type name (optional)<br>
     * ...<br>
     * [Returns Object<br><br>]
     * Example:<br>
     * example
     * }
     * </p>
     * @param completable Completable to convert
     * @param expertMode whether argument types and the return type are listed
     * @return formatted Completable description
     */
    public static String getFullDescription(Completable completable, boolean expertMode) {

        String desc = completable.getDescription();
        // A null or empty description shows a placeholder instead of a blank line.
        StringBuffer message = new StringBuffer((desc == null || desc.length() == 0)
                ? "No description<br>"
                : desc + "<br>");

        // Only DefaultCompletable gets the image, arguments, return type and example; other kinds
        // show just the description.
        if (completable instanceof DefaultCompletable) {
            UserParam[] params = ((DefaultCompletable) completable).getParameters();

            message.append(((DefaultCompletable) completable).getImageTag());
            message.append("<br>");

            // Arguments are listed one by one only in expert mode and only when there are any.
            // Otherwise the free-text parameter description is used if it is not empty.
            if (expertMode && params != null && params.length > 0) {
                message.append("<u>");
                message.append(ARGUMENTS_TITLE);
                message.append("</u><ul>");

                for (int i = 0; i < params.length; i++) {
                    message.append("<b>");
                    message.append(params[i].getType());
                    message.append("</b>&nbsp;");
                    message.append(params[i].getName());
                    message.append("&nbsp;");

                    if (!params[i].isMandatory()) {
                        message.append("<i>");
                        message.append(ARGUMENTS_OPTIONAL);
                        message.append("</i>");
                    }

                    if (params[i].isMultiple()) {
                        message.append("<i>");
                        message.append(ARGUMENTS_MULTIPLE);
                        message.append("</i>");
                    }

                    message.append("<br>");
                }

                message.append("</ul><br>");
            } else if (((DefaultCompletable) completable).getParameterDescription() != null
                && ((DefaultCompletable) completable).getParameterDescription().length() > 0) {
                message.append("<b>");
                message.append(ARGUMENTS_TITLE);
                message.append("</b><br>");
                message.append(((DefaultCompletable) completable).getParameterDescription());
                message.append("<br>");
            }

            // Constants have no return type, so the Returns line is left out for them.
            if (expertMode && completable.getType() != Completable.CompletableType.CONSTANT) {
                message.append(FUNCTION_RETURNS);
                message.append("<b>");
                message.append(((DefaultCompletable) completable).getReturnType());
                message.append("</b><br>");
            }

            message.append("<br>");

            String examples = completable.getExample();
            // Examples that are only whitespace are left out.
            if (examples != null && examples.trim().length() > 0) {
                message.append("<b>");
                message.append(EXAMPLE);
                message.append("</b><br>");
                message.append(examples);
            }
        }

        return message.toString();
    }

    /**
     * Calls {@code getFullDescription(completable, false);}
     * @see CompletableDisplayHelper#getFullDescription(Completable, boolean) 
     */
    public static final String getFullDescription(Completable completable) {
        return getFullDescription(completable, false);
    }

    /**
     * Creates a new JTextField component which changes its appearance
     * when it is empty. This kind of JTextField displays its text at the 
     * center of the component in gray while the component is
     * empty. When the text field is not empty, it behaves like a simple 
     * JTextField.
     * @param text text to display on the empty text field
     * @return a new JTextField component
     */
    public static JTextField createTipOnEmptyTextField(final String text) {
        JTextField textField = new JTextField() {
            private static final long serialVersionUID = -7375795683496853261L;

            @Override
            protected void paintComponent(Graphics g) {
                // The hint is painted after the normal painting so that it lies over the
                // background.
                super.paintComponent(g);

                if (getText().length() == 0) {
                    // Draws on a copy of the Graphics so the gray colour does not leak to the
                    // caller, and disposes the copy.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setColor(Color.GRAY);
                    Font font = getFont();
                    float yCoord = getFontMetrics(font).getLineMetrics(text, g2).getHeight();
                    // Baseline = (height - lineHeight) / 2 + lineHeight - 4. With height 24 and
                    // lineHeight 16 that is 4 + 16 - 4 = 16.
                    yCoord = (getHeight() - yCoord) / 2;
                    // Integer division happens before widening to float, e.g. (101 - 40) / 2 = 30.
                    float xCoord = (getWidth() - getFontMetrics(font).stringWidth(text)) / 2;
                    g2.drawString(text, xCoord, yCoord + getFontMetrics(font).getLineMetrics(text, g2).getHeight() - 4);
                    g2.dispose();
                }
            }
        };

        return textField;
    }
}
