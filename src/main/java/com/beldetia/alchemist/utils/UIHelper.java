package com.beldetia.alchemist.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * UI helper static functions.
 * 
 */
public final class UIHelper {

    /**
     * Cache key for rendered text images. The color and text must not be null, since equals and
     * hashCode call methods on them.
     */
    private static final class StringRenderingCacheKey {

        private final int width;
        private final int height;
        private final String text;
        private final int hAlign;
        private final int vAlign;
        private final Color color;
        private final Font font;
        private Integer hashCode = null;

        private StringRenderingCacheKey(int width,
                                        int height,
                                        String text,
                                        int hAlign,
                                        int vAlign,
                                        Color color,
                                        Font font) {
            this.width = width;
            this.height = height;
            this.text = text;
            this.hAlign = hAlign;
            this.vAlign = vAlign;
            this.color = color;
            this.font = font;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof StringRenderingCacheKey) {
                StringRenderingCacheKey key = (StringRenderingCacheKey)obj;
                return width == key.width
                    && height == key.height
                    && vAlign == key.vAlign
                    && hAlign == key.hAlign
                    && color.equals(key.color)
                    && (font == null ? key.font == null : font.equals(key.font))
                    && text.equals(key.text);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The hash is computed once and kept, which relies on every field being final.
            if (hashCode == null) {
                hashCode = 23;
                hashCode = 31 * hashCode + width;
                hashCode = 31 * hashCode + height;

                hashCode = 31 * hashCode + hAlign;
                hashCode = 31 * hashCode + vAlign;
                hashCode = 31 * hashCode + color.hashCode();
                hashCode = 31 * hashCode + (font == null ? 0 : font.hashCode());
                hashCode = 31 * hashCode + text.hashCode();
            }
            return hashCode;
        }
    }

    /**
     * Access-ordered eviction is not turned on, so the eldest entry is the first inserted, not the
     * least recently used; at most 32 images are kept. The map is not synchronized, so it should
     * only be used from one thread, normally the event dispatch thread.
     */
    private static final Map<StringRenderingCacheKey, Image> STRING_RENDER_CACHE = new LinkedHashMap<UIHelper.StringRenderingCacheKey, Image>() {

        private static final int CACHE_SIZE = 32;
        private static final long serialVersionUID = 7944137287561399555L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<StringRenderingCacheKey, Image> eldest) {
            return size() > CACHE_SIZE;
        }

    };

    private static final String CAN_NOT_SET_LNF = "Could not set look and feel";

    /**
     * Renders multiline string on g graphic with word wrapping.
     * @param component component to render on (font, size, insets will be used for metric calculations)
     * @param g graphic to render on
     * @param text text to render
     */
    public static void renderString(JComponent component, Graphics g, String text) {
        renderString(component, g, text, component.getForeground());
    }

    /**
     * Renders multiline string on g graphic with word wrapping.
     * @param component component to render on (font, size, insets will be used for metric calculations)
     * @param g graphic to render on
     * @param text text to render
     * @param color the desired color
     */
    public static void renderString(JComponent component, Graphics g, String text, Color color) {
        renderString(component, g, text, color, component.getFont());
    }

    /**
     * Renders multiline string on g graphic with word wrapping.
     * @param component component to render on (font, size, insets will be used for metric calculations)
     * @param g graphic to render on
     * @param text text to render
     * @param color the desired color
     * @param font the desired font
     */
    public static void renderString(JComponent component, Graphics g, String text, Color color, Font font) {
        renderString(component, g, text, color, font, SwingConstants.CENTER, SwingConstants.CENTER);
    }

    /**
     * Renders multiline string on g graphic with word wrapping.
     * Available for horizontal alignment:
     * <ul>
     * <li> SwingConstants.LEFT
     * <li> SwingConstants.CENTER
     * <li> SwingConstants.RIGHT
     * </ul>
     * Available for vertical alignment:
     * <ul>
     * <li> SwingConstants.TOP
     * <li> SwingConstants.CENTER
     * <li> SwingConstants.BOTTOM
     * </ul>
     * @param component component to render on (font, size, insets will be used for metric calculations)
     * @param g graphic to render on
     * @param text text to render
     * @param color the desired color
     * @param horizontalAlignment the horizontal alignment
     * @param verticalAlignment the vertical alignment
     */
    public static void renderString(JComponent component, Graphics g, String text, Color color, int horizontalAlignment, int verticalAlignment) {
        renderString(component, g, text, color, component.getFont(), horizontalAlignment, verticalAlignment);
    }

    /**
     * Renders multiline string on g graphic with word wrapping.
     * Available for horizontal alignment:
     * <ul>
     * <li> SwingConstants.LEFT
     * <li> SwingConstants.CENTER
     * <li> SwingConstants.RIGHT
     * </ul>
     * Available for vertical alignment:
     * <ul>
     * <li> SwingConstants.TOP
     * <li> SwingConstants.CENTER
     * <li> SwingConstants.BOTTOM
     * </ul>
     * @param component component to render on (font, size, insets will be used for metric calculations)
     * @param g graphic to render on
     * @param text text to render
     * @param color the desired color
     * @param font the desired font
     * @param horizontalAlignment the horizontal alignment
     * @param verticalAlignment the vertical alignment
     */
    public static void renderString(JComponent component, Graphics g, String text, Color color, Font font, int horizontalAlignment, int verticalAlignment) {
        // The insets are not part of the key, so a call with different insets but the same size,
        // text, font, alignment and color reuses the image already rendered.
        StringRenderingCacheKey key = new StringRenderingCacheKey(component.getWidth(), component.getHeight(), text, horizontalAlignment, verticalAlignment, color, font);

        Image image = STRING_RENDER_CACHE.get(key);

        if (image == null) {
            // Rendering fails if the component has zero width or height, because a BufferedImage
            // needs both to be positive.
            image = new BufferedImage(key.width,
                                      key.height,
                                      BufferedImage.TYPE_4BYTE_ABGR);
            List<String> words = new ArrayList<String>();
            // Each newline becomes a literal backslash-n marker followed by a space, so splitting
            // on whitespace keeps the marker at the end of the word before the break; e.g. "a\nb"
            // splits into "a\n" (as text) and "b".
            words.addAll(Arrays.asList(text.replaceAll("\n", "\\\\n ").split("\\s")));
            List<String> lines = new ArrayList<String>();
            FontMetrics fm = component.getFontMetrics(font);
            Insets insets  = component.getInsets();
            boolean forceNewLine = false;

            if (!words.isEmpty()) {
                // The first word always starts the first line even if it is wider than the
                // available width; words are never split.
                lines.add(words.remove(0).replaceAll("\\\\n", "\n"));
                forceNewLine = lines.get(0).endsWith("\n");
                while (!words.isEmpty()) {
                    // The literal marker is turned back into a real newline here, so a word that
                    // ended a source line now ends with '\n' and forces the next word onto a new
                    // line.
                    String nextWord = words.remove(0).replaceAll("\\\\n", "\n");
                    StringBuilder lineBuilder = new StringBuilder(lines.get(lines.size() - 1));
                    if (lineBuilder.length() > 0) {
                        lineBuilder.append(' ');
                    }
                    lineBuilder.append(nextWord);
                    // Available width is the component width minus left and right insets and a
                    // further 6 pixels; a single word wider than that still gets its own line and
                    // is drawn clipped.
                    if (!forceNewLine &&  SwingUtilities.computeStringWidth(fm, lineBuilder.toString()) <= component.getWidth() - insets.left - insets.right - 6) {
                        lines.set(lines.size() - 1, lineBuilder.toString());
                    } else {
                        lines.add(nextWord);
                    }
                    // A line ending in a newline may not be extended, so the next word starts a
                    // new line regardless of the width left.
                    forceNewLine  = lines.get(lines.size() - 1).endsWith("\n");
                }
            }

            Graphics2D g2 = (Graphics2D)image.getGraphics();
            g2.setColor(color);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            int vOffset = 0;

            switch (verticalAlignment) {
                case SwingConstants.CENTER:
                    // Centers the block of lines: the first baseline is half of the height left
                    // over after the extra lines, plus the descent. With height 100, three lines
                    // and font height 15 and descent 4, it is (100 - 30) / 2 + 4 = 39.
                    vOffset = (component.getHeight() - (lines.size() - 1) * fm.getHeight()) / 2 + fm.getDescent();
                    break;
                case SwingConstants.TOP:
                    vOffset = insets.top + fm.getAscent();
                    break;
                case SwingConstants.BOTTOM:
                    // The last line's baseline sits a descent above the bottom inset, and earlier
                    // lines are stacked upward from it by whole font heights.
                    vOffset = component.getHeight() - (lines.size() - 1) * fm.getHeight() - insets.bottom - fm.getDescent();
                    break;
                // An invalid vertical alignment throws only on a cache miss, after the image has
                // been created; nothing is cached for it.
                default:
                    throw new IllegalArgumentException("Invalid vertical alignment. Valid values are " + SwingConstants.TOP + ", " + SwingConstants.CENTER + " or " + SwingConstants.BOTTOM);
            }

            for (int i = 0; i < lines.size(); i++) {
                int hOffset = 0;
                switch (horizontalAlignment) {
                    case SwingConstants.CENTER:
                        // Centering uses the full component width and ignores insets, unlike LEFT
                        // and RIGHT.
                        hOffset = (component.getWidth() - SwingUtilities.computeStringWidth(fm, lines.get(i))) / 2;
                        break;
                    case SwingConstants.LEFT:
                        hOffset = insets.left;
                        break;
                    case SwingConstants.RIGHT:
                        hOffset = component.getWidth() - SwingUtilities.computeStringWidth(fm, lines.get(i)) - insets.right;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid horizontal alignment. Valid values are " + SwingConstants.LEFT + ", " + SwingConstants.CENTER + " or " + SwingConstants.RIGHT);
                }
                g2.drawString(lines.get(i), hOffset, vOffset);
                vOffset += fm.getHeight();
            }
            g2.dispose();
            // The image is cached only after all lines are drawn, so a failure part way through
            // leaves no partial entry.
            STRING_RENDER_CACHE.put(key, image);
        }

        // Draws on a copy of the graphics so that the caller's state is not changed.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.drawImage(image, 0, 0, null);
        g2.dispose();
    }

    /**
     * Converts a color to grayscale color.
     * @param color source color
     * @return grayscale version of a normal color
     */
    public static Color grayscale(Color color) {
        // Plain mean of the channels, not weighted by luminance; e.g. (255, 0, 0) becomes (85, 85,
        // 85). The alpha is kept.
        int avg = (color.getRed() + color.getGreen() + color.getBlue())/3;
        return new Color(avg, avg, avg, color.getAlpha());
    }

    /**
     * Gets Icon from resources.
     * @param resourceName the name of the resource to get
     * @return icon
     */
    public static Icon getIcon(String resourceName) {
        java.net.URL url = UIHelper.class.getResource(resourceName);

        if (url != null) {
            return new ImageIcon(url);
        } else {
            return null;
        }
    }

    /**
     * Gets image from resources.
     * @param resourceName the name of the resource to get
     * @return image
     */
    public static Image getImage(String resourceName) {
        // The cast holds because getIcon only ever returns an ImageIcon or null.
        ImageIcon imageIcon = (ImageIcon)getIcon(resourceName);
        if (imageIcon != null) {
            return imageIcon.getImage();
        } else {
            return null;
        }
    }

    /**
     * Gets help JTextPane. Useful for displaying detailed help messages and notices.
     * Style is based on the default stylesheet of HTMLEditorKit.
     * @param title the title
     * @param message the message
     * @return initialized JTextPane with specified text and style
     */
    public static JTextPane getHelpArea(String title, String message) {
        // The title and message are put into HTML as they are, so any markup in them is
        // interpreted.
        return getHelpArea("<html><b>" + title + "</b><br>" + message + "</html>");
    }

    /**
     * Gets help JTextPane. Useful for displaying detailed help messages and notices.
     * Style is based on the default stylesheet of HTMLEditorKit.
     * @param title the title
     * @param message the message
     * @param background the desired background color
     * @return initialized JTextPane with specified text and style
     */
    public static JTextPane getHelpArea(String title, String message, Color background) {
        return getHelpArea("<html><b>" + title + "</b><br>" + message + "</html>", background);
    }

    /**
     * Gets help JTextPane. Useful for displaying detailed help messages and notices.
     * Style is based on the default stylesheet of HTMLEditorKit.
     * @param rawText the text
     * @return initialized JTextPane with specified text and style
     */
    public static JTextPane getHelpArea(String rawText) {
        return getHelpArea(rawText, (Color) null);
    }

    /**
     * Gets help JTextPane. Useful for displaying detailed help messages and notices.
     * Style is based on the default stylesheet of HTMLEditorKit.
     * @param rawText the text
     * @param background the desired background color
     * @return initialized JTextPane with specified text and style
     */
    public static JTextPane getHelpArea(String rawText, Color background) {
        JTextPane helpTextpane = new JTextPane();
        HTMLEditorKit kit = new HTMLEditorKit() {

            private static final long serialVersionUID = -3209797991102867768L;
            // The style sheet is built once per kit, so the rule added below stays with this pane
            // and does not change the shared default style sheet of HTMLEditorKit.
            private StyleSheet styleSheet = null;

            @SuppressWarnings("unchecked")
            @Override
            public StyleSheet getStyleSheet() {
                if (styleSheet == null) {
                    styleSheet = new StyleSheet();

                    try {
                        // Loads the default rules of HTMLEditorKit into a new, private style
                        // sheet.
                        InputStream is = HTMLEditorKit.class.getResourceAsStream("default.css");
                        Reader r = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
                        styleSheet.loadRules(r, null);
                        r.close();

                    } catch (IOException e) {
                        Logger.getLogger(UIHelper.class.getName()).log(Level.WARNING, "Can not read default stylesheet.", e);
                    }
                }

                return styleSheet;
            }
        };

        StringBuilder styleBuilder = new StringBuilder();
        styleBuilder.append("body{margin:5px;font-family:Tahoma,Geneva,sans-serif;}");
        styleBuilder.append("a{color:black;}");
        styleBuilder.append("html{background-color:");
        styleBuilder.append("#");
        // The mask drops the alpha byte. toHexString does not pad with zeros, so a color whose red
        // channel is below 16 gives fewer than six hex digits.
        styleBuilder.append(Integer.toHexString((background == null ? new JPanel().getBackground() : background).getRGB() & 0x00FFFFFF));
        styleBuilder.append(";}");
        kit.getStyleSheet().addRule(styleBuilder.toString());

        helpTextpane.setEditable(false);
        helpTextpane.setEditorKit(kit);
        helpTextpane.setDocument(kit.createDefaultDocument());
        helpTextpane.setText(rawText);
        helpTextpane.setBorder(null);
        return helpTextpane;
    }

    /**
     * Returns the info background color of the look and feel.
     * @return the info background color of the l&f
     */
    public static Color getInfoBackgroundColor() {
        Color backgroundColor;
        backgroundColor = UIManager.getColor("info");
        if (backgroundColor == null) {
            backgroundColor = UIManager.getColor("ToolTip.background");
        }
        if (backgroundColor == null) {
            backgroundColor = new JPanel().getBackground();
        }
        // Returns a plain Color copy, so a UIResource color taken from the look and feel is not
        // passed on as one.
        return new Color(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue(), backgroundColor.getAlpha());
    }

    /**
     * Adds transparency to color.
     * @param color the desired color
     * @param alpha the alpha value
     * @return transparent color
     */
    public static Color addTransparency(Color color, float alpha) {
        float[] components = color.getRGBComponents(new float[4]);
        // Multiplies the existing alpha instead of replacing it; e.g. alpha 0.5 on a color that
        // already has alpha 0.5 gives 0.25.
        return new Color(components[0], components[1], components[2], components[3] * alpha);
    }

    /**
     * Sets Look and Feel to system default Look and feel.
     */
    public static void setLookAndFeel() {
        // The system look and feel is given by class name while the one-argument method compares
        // display names, so it normally matches no installed entry and falls through to the system
        // look and feel anyway.
        setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }

    /**
     * Sets default Look and feel to Plastic XP SkyBluer,
     * if it is available or defaults to Nimbus Look and Feel
     * if Plastic XP is not available.
     */
    public static void setDefaultLookAndFeel() {
        Class<?> plasticLookAndFeelClass = null;
        try {
            plasticLookAndFeelClass = Class.forName("com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
            try {
                Class<?> plasticThemeClass = Class.forName("com.jgoodies.looks.plastic.PlasticTheme");
                Class<?> skyBluerThemeClass = Class.forName("com.jgoodies.looks.plastic.theme.SkyBluer");
                // Reflection lets this run when the Plastic library is not on the classpath; if
                // the theme cannot be set, the look and feel is still applied with its default
                // theme.
                plasticLookAndFeelClass.getMethod("setPlasticTheme", plasticThemeClass).invoke(plasticLookAndFeelClass, skyBluerThemeClass.newInstance());
            } catch (Exception e) {
                Logger.getLogger(UIHelper.class.getName()).log(Level.INFO, "Could not set SkyBluer theme for Plastic Look and Feel.");
            }
            LookAndFeel instance = (LookAndFeel)plasticLookAndFeelClass.newInstance();
            UIManager.setLookAndFeel(instance);
        } catch (Exception e) {
            Logger.getLogger(UIHelper.class.getName()).log(Level.INFO, "Could not set Plastic XP Look and Feel.");
            // Any failure to load or install Plastic falls back to Nimbus by display name, and
            // then to the system look and feel.
            setLookAndFeel("Nimbus");
        }
    }

    /**
     * Sets look and feel. If the look and feel is not available, sets system default.
     * @param preferredLookAndFeelName the look and feel to set
     */
    public static void setLookAndFeel(String preferredLookAndFeelName) {
        // Nothing is done when the requested look and feel is already active. The name must not be
        // null.
        if (preferredLookAndFeelName.equals(UIManager.getLookAndFeel().getName())) {
            return;
        }

        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            if (preferredLookAndFeelName.equals(info.getName())) {
                try {
                    UIManager.setLookAndFeel(info.getClassName());
                    return;
                } catch (ClassNotFoundException e) {
                    // If the matching look and feel cannot be installed, the search stops and the
                    // system default is used.
                    break;
                } catch (InstantiationException e) {
                    break;
                } catch (IllegalAccessException e) {
                    break;
                } catch (UnsupportedLookAndFeelException e) {
                    break;
                }
            }

        }
        // Reached when no installed look and feel has the given name or installing it failed;
        // failures here are only logged.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            Logger.getLogger(UIHelper.class.getName()).log(Level.WARNING, CAN_NOT_SET_LNF, e);
        } catch (InstantiationException e) {
            Logger.getLogger(UIHelper.class.getName()).log(Level.WARNING, CAN_NOT_SET_LNF, e);
        } catch (IllegalAccessException e) {
            Logger.getLogger(UIHelper.class.getName()).log(Level.WARNING, CAN_NOT_SET_LNF, e);
        } catch (UnsupportedLookAndFeelException e) {
            Logger.getLogger(UIHelper.class.getName()).log(Level.WARNING, CAN_NOT_SET_LNF, e);
        }
    }

    private UIHelper() {

    }

}
