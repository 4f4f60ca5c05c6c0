package com.beldetia.alchemist.utils.collections;

import com.beldetia.alchemist.utils.WebColor;

import java.awt.Color;
import java.awt.Component;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * Simple highlighting list element renderer.
 */
public class MatchHighlightListCellRenderer extends DefaultListCellRenderer {

    /** Serial version UID. */
    private static final long serialVersionUID = 2474124252623354728L;

    /** Property name for 'bold style' attribute.*/
    public static final String BOLD = "bold";

    /** Property name for 'underline style' attribute.*/
    public static final String UNDERLINE = "underline";

    /** Property name for 'italics style' attribute.*/
    public static final String ITALICS = "italics";

    /** Property name for 'hit foreground' attribute.*/
    public static final String HIT_FOREGROUND = "hitForeground";

    /** Property name for 'hit background' attribute.*/
    public static final String HIT_BACKGROUND = "hitBackground";

    /** The string patterns that will be hilited.*/
    protected String[] needles = new String[0];

    private boolean bold = false;
    private boolean underline = false;
    private boolean italics = false;

    private Color hitBackground = null;
    private Color hitForeground = null;

    /** Prefix of hits of the list element.*/
    protected String replacementPrefix = "";
    /** Postfix of hits of the list element.*/
    protected String replacementSuffix = "";


    /**
     * Default constructor.
     */
    public MatchHighlightListCellRenderer() {
        this(true, false, false);
    }

    /**
     * Constructor with style properties of the renderer.
     * @param bold true for bold style
     * @param italics true for italics style
     * @param underline true for underline style
     */
    public MatchHighlightListCellRenderer(final boolean bold, final boolean italics, final boolean underline) {
        this(bold, italics, underline, null, null);
    }

    /**
     * Constructor with style properties of the renderer.
     * @param bold true for bold style
     * @param italics true for italics style
     * @param underline true for underline style
     * @param foreground the hit's foreground color
     * @param background the hit's background color
     */
    public MatchHighlightListCellRenderer(final boolean bold, final boolean italics, final boolean underline, final Color foreground, final Color background) {
        super();
        this.bold = bold;
        this.italics = italics;
        this.underline = underline;
        this.hitForeground = foreground;
        this.hitBackground = background;
        updateReplacementStrings();
    }

    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {

        // The enabled state is read from this renderer before the superclass call, then copied to
        // the returned label.
        final boolean enabled = isEnabled();
        final JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        label.setEnabled(enabled);
        // UIManager may have no disabled colour for labels; the null checks fall back to the
        // renderer's own colour.
        Color foreground = enabled ? getForeground() : ((Color) UIManager.get("Label.disabledForeground"));
        if (foreground == null) {
            foreground = getForeground();
        }
        Color background = enabled ? getBackground() : ((Color) UIManager.get("Label.disabledBackground"));
        if (background == null) {
            background = getBackground();
        }

        if (needles.length > 0) {
            //Highlight search strings
            //makes the value html
            final StringBuilder builder = new StringBuilder("<html><body style=\"background:");
            builder.append(WebColor.get(background));
            builder.append("; color:");
            builder.append(WebColor.get(foreground));
            builder.append(";\">");

            //escapes the html angle brackets
            String haystack = value.toString().replaceAll("<", "&lt;").replaceAll(">", "&gt;");

            //create a regex string (needle0)|(needle1)|(needle2) ...
            final StringBuilder regExpBuilder = new StringBuilder();
            for (int i = 0; i < needles.length; i++) {
                regExpBuilder.append('(');
                // Each needle is quoted, so all of its characters match literally.
                regExpBuilder.append(Pattern.quote(needles[i]));
                regExpBuilder.append(')');
                if (i + 1 < needles.length) {
                    regExpBuilder.append('|');
                }
            }

            //replace the hit positions
            final Pattern pattern = Pattern.compile(regExpBuilder.toString(), Pattern.CASE_INSENSITIVE);
            final Matcher matcher = pattern.matcher(haystack);
            if (matcher.find()) {
                // $0 puts back the matched text itself, so the original case is kept inside the
                // highlight tags.
                haystack = matcher.replaceAll(replacementPrefix + "$0" + replacementSuffix);
            }
            builder.append(haystack);
            builder.append("</body></html>");
            label.setText(builder.toString());
        } else {
            //default behavior if no search string given
            label.setText(value.toString());
        }
        return label;
    }

    /**
     * Sets the search string patterns.
     * @param needle the string patterns
     */
    public void setNeedles(final String...needle) {
        // The array is stored as given, so later changes by the caller to it affect the next
        // render.
        this.needles = needle;
    }

    /**
     * Returns the search string patterns.
     * @return the string patterns
     */
    public String[] getNeedles() {
        return this.needles;
    }

    /**
     * Returns true if the bold switch is switched on.
     * @return true for bold style
     */
    public boolean isBold() {
        return bold;
    }

    /**
     * Sets the bold switch.
     * @param bold true to switch on the bold style of the hits 
     */
    public void setBold(final boolean bold) {
        boolean oldValue = isBold();
        this.bold = bold;
        updateReplacementStrings();
        // The replacement strings are rebuilt before the event fires, so listeners already see the
        // new styling.
        firePropertyChange(BOLD, oldValue, bold);
    }

    /**
     * Returns true if the underline switch is switched on.
     * @return true for underline style
     */
    public boolean isUnderline() {
        return underline;
    }

    /**
     * Sets the underline switch.
     * @param underline true to switch on the underline style of the hits 
     */
    public void setUnderline(final boolean underline) {
        boolean oldValue = isUnderline();
        this.underline = underline;
        updateReplacementStrings();
        firePropertyChange(UNDERLINE, oldValue, underline);
    }

    /**
     * Returns true if the italics switch is switched on.
     * @return true for italics style
     */
    public boolean isItalics() {
        return italics;
    }

    /**
     * Sets the italics switch.
     * @param italics true to switch on the italics style of the hits 
     */
    public void setItalics(final boolean italics) {
        boolean oldValue = isItalics();
        this.italics = italics;
        updateReplacementStrings();
        firePropertyChange(ITALICS, oldValue, italics);
    }

    /**
     * Returns the hit's foreground color.
     * @return the foreground color of hits
     */
    public Color getHitForeground() {
        return hitForeground;
    }

    /**
     * Sets the hit's foreground color.
     * @param foreground the foreground color of hits
     */
    public void setHitForeground(final Color foreground) {
        Color oldValue = getHitForeground();
        this.hitForeground = foreground;
        updateReplacementStrings();
        firePropertyChange(HIT_FOREGROUND, oldValue, foreground);
    }

    /**
     * Returns the hit's background color.
     * @return the background color of hits
     */
    public Color getHitBackground() {
        return hitBackground;
    }

    /**
     * Sets the hit's background color.
     * @param background the background color of hits
     */
    public void setHitBackground(final Color background) {
        Color oldValue = getHitBackground();
        this.hitBackground = background;
        updateReplacementStrings();
        firePropertyChange(HIT_BACKGROUND, oldValue, background);
    }

    /**
     * Updates the prefix and postfix string patters in which hits are replaced.
     */
    protected void updateReplacementStrings() {
        final StringBuilder styleBuilder = new StringBuilder(" style=\"");
        if (getHitForeground() != null) {
            styleBuilder.append("color:");
            styleBuilder.append(WebColor.get(getHitForeground()));
            styleBuilder.append(';');
        }
        if (getHitBackground() != null) {
            styleBuilder.append("background:");
            styleBuilder.append(WebColor.get(getHitBackground()));
            styleBuilder.append(';');
        }
        styleBuilder.append('"');
        final StringBuilder prefixBuilder = new StringBuilder("<span");
        // This tests the renderer's own colours, not the hit colours; when style is added and no
        // hit colour is set, the attribute is empty.
        if (getForeground() != null || getBackground() != null) {
            prefixBuilder.append(styleBuilder.toString());
        }
        prefixBuilder.append('>');
        if (isBold()) {
            prefixBuilder.append("<b>");
        }
        if (isUnderline()) {
            prefixBuilder.append("<u>");
        }
        if (isItalics()) {
            prefixBuilder.append("<i>");
        }
        replacementPrefix = prefixBuilder.toString();

        final StringBuilder suffixBuilder = new StringBuilder(19);
        // Closing tags are written in reverse order of the opening tags in the prefix so the
        // markup nests properly.
        if (isItalics()) {
            suffixBuilder.append("</i>");
        }
        if (isUnderline()) {
            suffixBuilder.append("</u>");
        }
        if (isBold()) {
            suffixBuilder.append("</b>");
        }
        suffixBuilder.append("</span>");
        replacementSuffix = suffixBuilder.toString();
    }

}
