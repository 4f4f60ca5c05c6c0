package beldetia.util;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Contains helper methods for html related operations.
 */
public class HTMLTools {
    
    private HTMLTools() {}
    
    /**
     * Inserts a string to every line end of the specified input string.
     * Example: input =  "These are:\nThe things.\n"
     *       insertion = "<NEW LINE>"
     *      output is:  "These are:<NEW LINE>\n
     *                   The things<NEW LINE>\n".
     *
     * This method is useful when a multiline string needs to be displayed in an
     * HTML page where the line end markers are do not work.
     */
    public static String insertStringBeforeLineEnds(String input, String insertion) {
        // Line ends are normalised first because the replacement below looks only for '\n'.
        // replaceAll treats the insertion as a regex replacement string, so a '$' or '\' in it is
        // interpreted rather than copied.
        String value = StringUtil.convertToUNIXStyle(input);
        value = value.replaceAll("\n", insertion + "\n");
        return value;
    }

    /**
     * Converts a string for JavaScript. That means that each ", ', newline &
     * backslash characters get prepended with a backslash.
     */
    public static String convertForJavaScript(String input) {
        String value = StringUtil.convertToUNIXStyle(input);
        // The backslash must be escaped first. Otherwise the backslashes added by the later steps
        // would be doubled again.
        value = value.replace("\\", "\\\\");
        value = value.replace("\n", "\\n");
        value = value.replace("\"", "\\\"");
        value = value.replace("'", "\\\'");
        return value;
    }

    public static String convertForAppletParameter(String input) {
        String value = StringUtil.convertToUNIXStyle(input);
        // Each newline is kept and gets a backslash in front of it. Example: "a\nb" becomes
        // "a\\\nb", i.e. 'a', '\', newline, 'b'.
        value = value.replace("\n", "\\\n");
        return value;
    }
    
    /**
     * Produces a string from an SQLException.
     */
    private static String sqlExceptionToString(SQLException e) {
        StringBuffer msg = new StringBuffer(
                "<p><font size=\"+1\">SQL error</font>\n");
        // Walks the whole getNextException chain so every chained SQL error gets its own
        // paragraph.
        for (; e != null; e = e.getNextException()) {
            String s = StringEscapeUtils.escapeHtml4(e.getMessage());
            msg.append("<p>SQLState: " + e.getSQLState() + "<br>\n");
            msg.append("Message:  <font color=\"red\">" + s + "</font><br>\n");
            msg.append("Vendor:   " + e.getErrorCode() + "<br>\n");
        }
        return msg.toString();
    }
    
    /**
     * Produces an error message string containing the stack dump.
     * Knows about SQLExceptions & prints them nicely
     * @param e The throwable thing that is converted to a string
     */
    public static String exceptionToString(Throwable e) {
        StringBuffer sb = new StringBuffer();
        try {
            // Rethrowing lets the catch clauses pick the formatting by the runtime type.
            // SQLExceptions get the detailed chain, and anything else gets its message only.
            throw e;
        } catch (SQLException sqlex) {
            sb.append(sqlExceptionToString(sqlex));
        } catch (Throwable ex) {
            sb.append("<p><font size=\"+1\">Error:</font>\n" +
                "<p><font color=\"red\">" + StringEscapeUtils.escapeHtml4(ex.getMessage()) + "</font>");
        }
        sb.append("\n<p>");
        // The stack trace is rendered into memory. The flush is needed before reading, because
        // PrintWriter buffers its output.
        OutputStream os = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(os);
        e.printStackTrace(pw);
        pw.flush();
        String s = os.toString();
        // The trace is appended after the message part, with "<br>" before each line end so the
        // lines stay apart in HTML.
        sb.append(insertStringBeforeLineEnds(StringEscapeUtils.escapeHtml4(s), "<br>"));
        return sb.toString();
    }

    /**
     * Adds HTML start and end tags and a body tag around the text specified as
     * the parameter.
     *
     */
    public static String stringToPage(String text) {
        return "<html><body bgcolor=\"white\">" + text + "</body></html>";
    }

    /**
     * Calls {@link #exceptionToString(Throwable)}, and adds HTML tags to the
     * resulted string.
     *
     */
    public static String exceptionToPage(Throwable e) {
        return stringToPage(exceptionToString(e));
    }


    /**
     * Returns the color string representation of a color object
     * in the format used in HTML.
     * It starts with an '#' character and the remaining six characters are hexadecimal numbers.
     * @param color Color object
     */
    public static String getHTMLColorString(Color color) {
        if (color == null) {
            return null;
        }

        // Packs red, green and blue into 0xRRGGBB. Alpha is ignored. Example: Color(255,128,0)
        // gives 0xFF8000, which becomes "#ff8000".
        int c = color.getRed();
        c *= 256;
        c += color.getGreen();
        c *= 256;
        c += color.getBlue();

        // toHexString gives lowercase digits without leading zeros, so short values are
        // left-padded. Example: blue is 255, giving "ff" and then "#0000ff".
        String s = Integer.toHexString(c);
        while (s.length() < 6) {
            s = "0" + s;
        }

        return "#" + s;
    }


    /**
     * Returns the color object based on the corresponding color string
     * given as parameter.
     * The method works on string defined in the HTML format, e.g. #FF0000,
     * and on string representations of the predefined colors.
     * @param s String representation of a color
     * @return Color object
     */
    public static Color getColor(String s) {
        // s must not be null, since trim is called on it. Matching is case-insensitive and ignores
        // surrounding blanks. Anything shorter than 3 characters cannot be a known name or
        // "#rrggbb", so it yields null.
        s = s.trim();
        s = s.toLowerCase();
        if (s.length() < 3) {
            return null;
        }

        if (s.charAt(0) == '#') {
            // Only the full "#" plus six hex digits form is accepted. Unparsable digits give null
            // instead of an exception.
            if (s.length() != 7) {
                return null;
            }

            int code = 0;
            try {
                code = Integer.parseInt(s.substring(1), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            // Color(int) takes the low 24 bits as RGB and makes the colour opaque.
            return new Color(code);
        }
        else if(s.equals("black")) {
            return new Color(0x000000);
        }
        else if(s.equals("white")) {
            return new Color(0xffffff);
        }
        else if(s.equals("red")) {
            return new Color(0xff0000);
        }
        else if(s.equals("yellow")) {
            return new Color(0xffff00);
        }
        else if(s.equals("lime")) {
            return new Color(0x00ff00);
        }
        else if(s.equals("aqua")) {
            return new Color(0x00ffff);
        }
        else if(s.equals("blue")) {
            return new Color(0x0000ff);
        }
        else if(s.equals("fuchsia")) {
            return new Color(0xff00ff);
        }
        else if(s.equals("gray")) {
            return new Color(0x808080);
        }
        else if(s.equals("silver")) {
            return new Color(0xc0c0c0);
        }
        else if(s.equals("maroon")) {
            return new Color(0x800000);
        }
        else if(s.equals("olive")) {
            return new Color(0x808000);
        }
        else if(s.equals("green")) {
            return new Color(0x008000);
        }
        else if(s.equals("teal")) {
            return new Color(0x008080);
        }
        else if(s.equals("navy")) {
            return new Color(0x000080);
        }
        else if(s.equals("purple")) {
            return new Color(0x800080);
        }

        //additional colors
        else if(s.equals("cyan")) {
            // These names map to the AWT Color constants rather than to literal values.
            return Color.cyan;
        }
        else if(s.equals("darkgray")) {
            return Color.darkGray;
        }
        else if(s.equals("lightgray")) {
            return Color.lightGray;
        }
        else if(s.equals("magenta")) {
            return Color.magenta;
        }
        else if(s.equals("orange")) {
            return Color.orange;
        }
        else if(s.equals("pink")) {
            return Color.pink;
        }
        else if(s.equals("brown")) {
            return new Color(0x5C4317);
        }
        else if(s.equals("darkgreen")) {
            return new Color(0x006400);
        }

        // Unknown names give null, not an exception.
        return null;
    }
}
