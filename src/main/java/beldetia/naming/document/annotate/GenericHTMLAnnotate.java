package beldetia.naming.document.annotate;

import beldetia.naming.document.D2S;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for HTML annotators: wraps each hit in a tag and injects collected head markup (styles,
 * scripts, links) once into the rewritten document.
 */
abstract class GenericHTMLAnnotate extends TextAnnotate {

    private String headFooter;

    GenericHTMLAnnotate(Reader in, Writer out, D2S.Options d2sOptions, Charset encoding,
            File molconvert) throws IOException {
        super(in, out, d2sOptions, encoding, molconvert);
    }

    void setHeadFooter(String headFooter) {
        this.headFooter = headFooter;
    }

    /**
     * With no resource directory the resource is inlined inside the given tag; otherwise a link
     * tag refers to it by name and it is written as a UTF-8 file into that directory.
     */
    GenericHTMLAnnotate includeResource(String inlineTag, String relName,
            String mimeType, String resourceName, File resourceDirectory)
            throws IOException {
        String resource = new String(IO.readBytes(GenericHTMLAnnotate.class
                .getResourceAsStream(resourceName)), IO.UTF8);
        if (resourceDirectory == null) {
            includeResourceInHead("<" + inlineTag + " type='" + mimeType
                    + "'>", resource, "</" + inlineTag + ">");
        }
        else {
            includeInHead("<link rel='" + relName + "' type='" + mimeType
                    + "' href='" + resourceName + "' />");
            // The file name is the resource name resolved against the directory, so a name
            // containing path separators lands in a subdirectory.
            File resourceFile = new File(resourceDirectory, resourceName);
            IO.writeBytes(resource.getBytes(IO.UTF8), resourceFile);
        }
        return this;
    }

    GenericHTMLAnnotate includeResourceInHead(String start, String resource,
            String end) throws IOException {
        resource = start + resource + end;
        return includeInHead(resource);
    }

    /**
     * Head markup accumulates in call order; it is emitted only once, by rewriteContent.
     */
    GenericHTMLAnnotate includeInHead(String html) {
        if (headFooter == null) {
            headFooter = html;
        }
        else {
            headFooter += html;
        }
        return this;
    }

    @Override
    protected String getTag(Molecule hit, String sourceText) {
        String tagName = getTagName();
        String attributes = getAnnotationAttributes(hit, sourceText);
        // Container tags let the annotation span across those inner tags; null keeps the tag
        // contiguous.
        return MultiAnnotate.annotate(sourceText, tagName, attributes,
                getContainerTags());
    }

    /**
     * @return the HTML tag name for annotating, 'span' by default
     */
    protected String getTagName() {
        return "span";
    }

    /**
     * @return the list of HTML tags allowed to be inserted inside the
     *         annotation tag (or null if we want the tag to be contiguous).
     */
    protected String[] getContainerTags() {
        return null;
    }

    /**
     * @param hit
     *            detected structure.
     * @param sourceText
     *            the source form text corresponding to the structure
     * @return the additional attributes of the annotation
     */
    protected abstract String getAnnotationAttributes(Molecule hit,
            String sourceText);

    @Override
    public String rewriteContent(String content) {
        // If the header is not added already we insert it just before the
        // closing <head>
        if (headFooter != null) {
            // Only the first closing head tag is used; the match is case-insensitive and matches
            // any tag starting with "</head".
            Matcher matcher = headClose.matcher(content);
            if (matcher.find()) {
                int index = matcher.start();
                String res = content.substring(0, index);
                res += headFooter + content.substring(index);
                // Clearing headFooter before recursing makes the recursive call return unchanged,
                // so the markup is inserted exactly once.
                headFooter = null;
                return rewriteContent(res);
            }
        }
        // If the header is not added already we insert it just before the
        // opening <body>
        if (headFooter != null) {
            // Reached only when no closing head tag exists; a head element is created just before
            // the first body tag.
            Matcher matcher = bodyOpen.matcher(content);
            if (matcher.find()) {
                int index = matcher.start();
                String res = content.substring(0, index);
                // No <head>? Add one
                if (headFooter != null) {
                    res = res + "<head>" + headFooter + "</head>";
                    headFooter = null;
                }
                res = res + content.substring(index);
                return rewriteContent(res);
            }
        }
        // With neither a closing head nor an opening body tag, the head markup is kept and the
        // content is returned unchanged.
        return content;
    }

    Pattern headClose = Pattern.compile("</head", Pattern.CASE_INSENSITIVE);
    Pattern bodyOpen = Pattern.compile("<body", Pattern.CASE_INSENSITIVE);

    /**
     * Escapes an attribute value; quotes become HTML entities or backslash
     * escapes depending on the flags.
     */
    protected static String quote(String attributeValue,
            boolean singleQuoteHTML, boolean doubleQuoteHTML) {
        // Ampersands are escaped first so the entities added for quotes are not themselves escaped
        // again.
        return attributeValue.replace("&", "&amp;").replace("'",
                singleQuoteHTML ? "&#39;" : "\\'").replace("\"",
                doubleQuoteHTML ? "&#34;" : "\\\"");
    }
}
