package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Recognizer implementation for the CML file family.
 */
public class CMLRecognizer extends Recognizer {

    private boolean isCML = false; // CML, but not MRV
    private boolean inComment = false; // inside a comment not yet closed
    /**
     * Result codes of evaluateCmlHeader; -1 means no recognized tag.
     */
    private static int XMLDECL = 0;
    private static int CML_LINE = 1;
    private static int MRV_LINE = 2;
    private static int SVG_TAG = 3;

    /**
     * Evaluates the current line.
     *
     * @param line The current line.
     * @param lineNumber The line number, starting with 1, for for the actual line.
     *
     * @return The next formats to iterate with and the necessity of evaluating more lines.
     * Test is needed for the next
     * line <code>(true)</code> or the result is already reached <code>(false)</code>.
     */
    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        // Blank lines and whole-line comments go to the base implementation, unless they are the
        // last line.
        if ((line.isEmpty() || isComment(line)) && !isLastLine()) {
            return super.tryToRecognize(line, lineNumber);
        }

        // A line that opens or continues a comment keeps only the text after the first "-->".
        // A comment still open, or one closed with nothing after it, asks for more lines.
        if (inComment || partialComment(line)) {
            inComment = !line.contains("-->");
            line = inComment ? "" : removeCommentPart(line);
            if (line.trim().isEmpty() && !isLastLine()) {
                return super.tryToRecognize(line, lineNumber);
            }
        }

        final List<String> formatNamesToRemove = new ArrayList<>();
        int xlev = evaluateCmlHeader(line);
        if (xlev == XMLDECL) {
            // An XML declaration alone stays inconclusive only on line 1 with more input to come.
            if (isLastLine() || lineNumber != 1) {
                formatNamesToRemove.add("cml");
                formatNamesToRemove.add("mrv");
                formatNamesToRemove.add("svg");
                needsMore = false;
            }
        } else if (xlev == CML_LINE) {
            if (isLastLine()) {
                return new Pair(Boolean.TRUE, Arrays.asList("cml"));
            }
            // A CML root tag can also open an MRV document, so both stay candidates. isCML records
            // this, so a later line with no known tag confirms plain CML.
            isCML = true;
            return new Pair(Boolean.TRUE, Arrays.asList("cml", "mrv"));
        } else if (xlev == MRV_LINE) {
            needsMore = false;
            return new Pair(Boolean.TRUE, Arrays.asList("mrv"));
        } else if (xlev == SVG_TAG) {
            needsMore = false;
            return new Pair(Boolean.TRUE, Arrays.asList("svg"));
        } else {
            if (isCML) {
                needsMore = false;
                return new Pair(Boolean.TRUE, Arrays.asList("cml"));
            }
            formatNamesToRemove.add("cml");
            formatNamesToRemove.add("mrv");
            formatNamesToRemove.add("svg");
            needsMore = false;
        }
        return new Pair(Boolean.FALSE, formatNamesToRemove);
    }

    private String removeCommentPart(String line) {
        return line.substring(line.indexOf("-->") + 3);
    }

    private boolean partialComment(String line) {
        return line.startsWith("<!--");
    }

    private boolean isComment(String line) {
        return line.startsWith("<!--") && line.endsWith("-->");
    }

    /**
     * Tags are peeled off left to right: declaration, CML, MRV, then SVG, each cutting text up to
     * its first '>'. The last match wins, so "<cml><MDocument>" on one line yields MRV_LINE.
     */
    private int evaluateCmlHeader(String line) {
        String s = line.toLowerCase().trim();
        StringBuilder sb = new StringBuilder(s);
        int xmlLevel = -1;
        if (RecognizerUtil.isXMLHeaderLine(sb.toString())) {
            xmlLevel = XMLDECL;
            int x = sb.indexOf(">");
            if (x > -1) {
                sb.delete(0, x + 1);
            }
        }
        if (isCmlLine(sb.toString())) {
            xmlLevel = CML_LINE;
            int x = sb.indexOf(">");
            if (x > -1) {
                sb.delete(0, x + 1);
            }
        }
        if (isMrvLine(sb.toString())) {
            xmlLevel = MRV_LINE;
            int x = sb.indexOf(">");
            if (x > -1) {
                sb.delete(0, x + 1);
            }
        }
        if (isSvgLine(sb.toString())) {
            xmlLevel = SVG_TAG;
            int x = sb.indexOf(">");
            if (x > -1) {
                sb.delete(0, x + 1);
            }
        }
        return xmlLevel;
    }

    private static boolean isCmlLine(String line) {
        String s = line.trim().toLowerCase();
        return (s.startsWith("<cml>")
                || s.startsWith("<cml ")
                || s.startsWith("<molecule>")
                || s.startsWith("<molecule ")
                || s.startsWith("<reaction>")
                || s.startsWith("<reaction "));
    }

    private static boolean isMrvLine(String line) {
        String s = line.trim().toLowerCase();
        return (s.startsWith("<mhead>") || s.startsWith("<mhead ")
                || s.startsWith("<mdocument>") || s.startsWith("<mdocument ")
                || s.startsWith("<mdocument/>"));
    }

    private static boolean isSvgLine(String line) {
        String s = line.trim().toLowerCase();
        return ((s.startsWith("<svg")));
    }
}
