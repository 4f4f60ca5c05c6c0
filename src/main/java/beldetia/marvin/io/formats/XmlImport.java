/*
 * Reads XML-style markup from a PositionedInputStream one line at a time and splits it into tokens
 * such as "<name", "</name", "=", ">", "/>", quoted values, entity references and CDATA contents,
 * keeping the file position of each tag. initImport must run first: it resets the position state
 * and reads an optional XML declaration. Subclasses then call readNextTag or readTillNextTag,
 * which skip comments, declarations and CDATA and return tag names, and readTagProperties fills
 * the attribute table that the getTagProperty methods read. Token reading goes through nextToken,
 * nextToken0 and nextToken00, while readCdata reads raw lines; all of them share currentLine,
 * currentColumn and the position counters, and a StringBuilder passed down receives the raw text
 * consumed.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.util.text.EncodingUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class XmlImport {

    /**
     * Indexed by a char value below 256; nextToken00 drops true whitespace entries as separators
     * and returns the other true entries as one-character tokens, e.g. '>', ' ' and '"' are true
     * while 'a', '=' and '/' are false.
     */
    private static final boolean[] NEEDS_CDATA = new boolean[256];
    protected PositionedInputStream inputStream; // only for concrete classes
    /**
     * Set by readNextTag and readTillNextTag: true for a closing tag "</name>" and for an opening
     * tag whose attributes ended in "/>" or at end of stream.
     */
    private boolean tagClosing;
    /**
     * True only in the second case of tagClosing, so a self-closing tag reads as closing and
     * single at once.
     */
    private boolean tagSingle;
    /**
     * True while readTagProperties runs; nextToken00 then also splits on '=' and on quote
     * characters, so attr="v" yields attr, =, a quote and so on.
     */
    private boolean readingTagProperties;
    // position of the beginning of the current line from the beginning of the stream
    private long currentLineFilePos;
    // file position of the beginning of the current tag
    private long currentTagFilePos;
    /**
     * File position of the first character of the most recent token, computed as
     * currentLineFilePos plus its column; readTillNextTag uses it as the position of an opening
     * tag.
     */
    private long lastTokenStartPos;
    /**
     * Index in currentLine of the next character to scan; a value at or past the line length makes
     * nextToken0 read a new line.
     */
    private int currentColumn;
    /**
     * Column of the last '<' scanned by nextToken00, or -1 until one is seen after initImport.
     */
    private int lastLessThanColumn;
    // for the total length of CDATA sections between the beginning of the current line
    // and the currently read position in inputStream determined by filePointer
    private int cdataLength;
    
    /**
     * Line being tokenized, with the stream's end-of-line text appended when read by nextToken0 or
     * readCdata; null before the first line and after initImport finds no declaration.
     */
    private String currentLine;
    /**
     * Raw text of the XML declaration up to its '>', with the encoding value rewritten; null when
     * the stream does not start with one.
     */
    private String grabbedHeader;

    /**
     * Attributes of the most recently opened tag, keyed by lower-cased name, with values still
     * escaped.
     */
    private Properties tagProperties = new Properties();

    // set when a whitespace character other than space, tab and newline was read;
    // nextToken0 then turns 0xA0 bytes of the grabbed text into '\n'
    private boolean containsSpecialSpace = false;

    static {
        // everything except letters, digits and the listed punctuation is a delimiter
        for (int c = 0; c < 256; c++) {
            // Example: for ' ' or '<' all three range tests and the list lookup pass, so the entry
            // is true; for 'k' the letter range test fails.
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')
                    && "*\\/!?+-%$^=.,_#()[]{}:~|".indexOf(c) < 0) {
                NEEDS_CDATA[c] = true;
            }
        }
    }

    /**
     * Resets the position state, skips leading blank lines, and reads the XML declaration if the
     * first non-blank line, trimmed and lower-cased, begins with "<?xml ". Must be called before
     * any other reading method, since currentLine and the counters start from here.
     */
    protected void initImport(PositionedInputStream is) throws IOException {
        inputStream = is;
        currentLine = null;
        currentLineFilePos = 0;
        currentColumn = 0;
        lastLessThanColumn = -1;
        lastTokenStartPos = 0;
        cdataLength = 0;

        String s;
        do {
            // At end of stream s stays null, which the check below treats like a missing
            // declaration.
            if ( (currentLine = s = readLine()) == null) {
                break;
            }
            s = s.trim().toLowerCase();
        } while (s.length() == 0);

        if (s == null || !s.startsWith("<?xml ")) {
            if (s != null) {
                // Returns the first non-blank line to the stream so the subclass reads it as
                // content; clearing currentLine next makes nextToken0 fetch a line from the
                // stream.
                putBackLine();
            }
            currentLine = null;
            grabbedHeader = null;
            return;
        }

        // currentLine still holds the declaration line, without an end-of-line appended, and
        // currentColumn is 0, so tokenizing starts at "<?xml".
        StringBuilder grabsb = new StringBuilder();
        while ( (s = nextToken(grabsb)) != null) {
            // replace the declared encoding with the encoding of the stream
            if (s.equalsIgnoreCase("encoding=")) {
                // start marks where the raw value text begins in grabsb, so it can be cut off and
                // replaced by the quoted encoding name.
                int start = grabsb.length();
                if ( (s = nextToken(grabsb)) == null) {
                    break;
                }
                grabsb.setLength(start);
                grabsb.append('"');
                Encoding origenc = inputStream.getEncoding();
                // A stream with no encoding yet takes the declared one, so the header then names
                // that encoding; otherwise the stream's own encoding overrides the declared value.
                if (origenc == null) {
                    inputStream.setEncoding(s);
                }
                grabsb.append(inputStream.getEncoding().name());
                grabsb.append('"');
            }
            // Stops at the declaration's '>' and leaves the rest of the line in currentLine for
            // later tokens.
            if (s.equals(">")) {
                break;
            }
        }

        grabbedHeader = grabsb.toString();
    }

    /**
     * Retrieves the value of a tag attribute.
     * @param key the tag attribute key
     * @return the value of the tag attribute when found, null otherwise
     */
    public String getTagProperty(String key) {
        // Values are stored escaped; this unescapes entity and numeric character references, e.g.
        // "a&lt;b" gives "a<b".
        String s = getTagPropertyEscaped(key);
        if (s != null) {
            return unescapeString(s);
        }
        return null;
    }

    protected String getTagPropertyEscaped(String key) {
        // Keys are lower-cased both when stored and when looked up, so attribute names match
        // case-insensitively.
        return tagProperties.getProperty(key.toLowerCase());
    }

    /**
     * Returns null both for a missing attribute and for a value that is not an int; a leading '+'
     * is removed first, so "+12" gives 12.
     */
    protected Integer getTagPropertyAsInteger(String key) {
        String s = getTagPropertyEscaped(key);
        if (s != null) {
            try {
                if (s.startsWith("+")) {
                    s = s.substring(1);
                }
                return Integer.valueOf(s);
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }
    /**
     * Splits the value on whitespace, so "1.5 2 -3e1" gives {1.5, 2.0, -30.0} and a blank value
     * gives an empty array; a missing attribute gives null and a bad number throws
     * MolFormatException.
     */
    protected double[] getTagPropertyAsDoubleArray(String key)
            throws IOException {
        String s = getTagPropertyEscaped(key);
        if (s != null) {
            StringTokenizer st = new StringTokenizer(s);
            int n = st.countTokens();

            try {
                double[] x = new double[n];
                for (int i = 0; i < n; i++) {
                    x[i] = Double.valueOf(st.nextToken()).doubleValue();
                }
                return x;
            } catch (NumberFormatException ex) {
                throw new MolFormatException(
                        "invalid number in floating point array");
            }
        }
        return null;
    }
    /**
     * Copies every attribute of the current tag, unescaped, into hash; keys already in hash are
     * overwritten.
     */
    protected void addTagProperties(Properties hash) {
        Enumeration en = tagProperties.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            String val = tagProperties.getProperty(key);
            hash.put(key, unescapeString(val));
        }
    }

    /**
     * Returns the XML declaration at the beginning of the stream, with the
     * declared encoding replaced by the encoding of the stream.
     */
    protected String getGrabbedHeader() {
        return grabbedHeader;
    }

    /**
     * Returns the beginning position of the most recent tag.
     */
    protected long getCurrentTagFilePos() {
        // Set on each tag read: the '<' position for opening tags, and for closing tags the
        // position readTillNextTag or readClosing computes after the '>'.
        return currentTagFilePos;
    }

    /**
     * Returns the column in which the most recent tag begun, ie. starting with
     * '&lt;'.
     */
    protected int getCurrentTagColumn() {
        return lastLessThanColumn;
    }

    public boolean isTagClosing() {
        return tagClosing;
    }

    public boolean isTagSingle() {
        return tagSingle;
    }

    /**
     * Consumes input up to and including the closing tag of name, which the caller has already
     * opened with a plain '>'. Each nested opening tag is skipped by a recursive call so its own
     * closing tag is used up there; self-closing tags are ignored. A closing tag with another
     * name, or the end of the stream, throws MolFormatException. Names are compared lower-cased.
     */
    protected void skipTag(String name, StringBuilder grabsb) throws IOException {
        name = name.toLowerCase();
        String s;
        while ( (s = readNextTag(grabsb)) != null) {
            s = s.toLowerCase();
            if (isTagClosing()) {
                if (isTagSingle()) {
                    // just ignore it
                } else if (s.equals(name)) {
                    return;
                } else {
                    throw new MolFormatException("unexpected tag closing");
                }
            } else {
                skipTag(s, grabsb);
            }
        }
        throw new MolFormatException(
                "unexpected end of file while skipping tag '" + name + "'");
    }  // skipTag

    /**
     * Returns the next tag in the inputStream file.
     */
    public String readNextTag(StringBuilder sb) throws IOException {
        // Cleared here because readTillNextTag sets it only for "</" tags.
        tagClosing = false;
        String s = readTillNextTag(sb, null);

        // Opening tags have their attributes read at once; a "/>" ending or end of stream returns
        // false and marks the tag as closing and single.
        if (s != null && !tagClosing) {
            boolean beg = readTagProperties(s, sb);
            tagClosing = !beg;
            tagSingle = !beg;
        }

        return s;
    }// readNextTag

    /**
     * Returns the next tag in the inputStream file.
     */
    protected String readTillNextTag(StringBuilder grabsb, StringBuilder restLine) throws IOException {
        // Scans tokens until a tag, skipping CDATA sections, comments and "<!" declarations; text
        // between tags is read and dropped, apart from what goes into grabsb. Returns the tag name
        // without '<' or "</", or null at end of stream; attributes of an opening tag are left
        // unread for readTagProperties.
        String s;
        while((s = nextToken(grabsb)) != null) {
            if (s.equals("<![CDATA[")) { // skip it

               readCdata(grabsb);

            } else if (s.startsWith("<!--")) { // skip comment

                // Comment tokens are consumed until nextToken00 yields "-->"; end of stream also
                // ends the loop.
                while ( (s = nextToken(grabsb)) != null && !s.equals("-->")) {
                }

            } else if (s.startsWith("<!")) { // skip it
                // declarations like DTDs

                while ( (s = nextToken(grabsb)) != null && !s.equals(">")) {
                }

            } else if (s.startsWith("</")) {
                tagClosing = true;
                tagSingle = false;

                // The closing name token "</name" must be followed by '>' as the next token.
                String ss = nextToken(grabsb);
                if (!ss.equals(">")) {
                    throw new MolFormatException("'>' expected");
                }
                // Position recorded for a closing tag is that of the first non-whitespace
                // character after its '>' on the current line, or the line end when only
                // whitespace remains, plus cdataLength. E.g. line start 100, cdataLength 0 and
                // "</a>  <b>" with '>' at column 3 gives 106.
                this.currentTagFilePos = this.currentLineFilePos + this.currentLine.length() + cdataLength;
                char c;
                for (int i = this.currentColumn; i < this.currentLine.length(); i++) {
                    c = this.currentLine.charAt(i);
                    if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                        this.currentTagFilePos = this.currentLineFilePos + i + cdataLength;
                        break;
                    }
                }
                return s.substring(2);

            } else if (s.startsWith("<")) {
                // For an opening tag the position is where its "<name" token began.
                currentTagFilePos = lastTokenStartPos;
                s = s.substring(1); // cut the leading '<'

                // restLine receives the unread rest of the line after the tag name, including the
                // line end, e.g. ' id="a1"/>' and the line end for <atom id="a1"/>.
                if (restLine != null) {
                    restLine.append(this.currentLine.substring(this.currentColumn));
                }
                return s;
            } // if
        } // while

        return null;
    } // readTillNextTag

    protected String getCurrentLine() {
        return this.currentLine;
    }

    /**
     * Empties the tagProperties container, and retrieves the attributes of a
     * tag when starting it (like
     * <code>&lt;tag att1=val1 attr2=val2&gt;</code>).
     * @param tagName the name of the processed tag
     * @param grabsb optional {@link StringBuilder} to grab content
     * @return true if the tag was closed by '&gt;', false if it was closed
     * by '/&gt;' or the end of the stream was reached
     */
    protected boolean readTagProperties(String tagName, StringBuilder grabsb)
            throws IOException {
        tagProperties.clear();

        this.readingTagProperties = true;

        try {
            String s;
            // Each attribute is read as name, "=", value; a quoted value comes back without its
            // quotes, an unquoted one as a single token, e.g. a=b.
            while ( (s = nextToken(grabsb)) != null) {
                if (s.equals(">")) {
                    return true;
                } else if (s.equals("/>")) {
                    this.readingTagProperties = false;
                    return false;
                }

                String name = s;
                s = nextToken(grabsb);
                if (!s.equals("=")) {
                    throw new MolFormatException(
                            "Bad <" + tagName + " " + name + "=...> syntax" + ", = missing");
                }
                String val = nextToken(grabsb);
                if (val == null) {
                    throw new MolFormatException(
                            "Bad <" + tagName + " " + name + "=...> syntax" + ", value missing");
                }

                // A repeated attribute name keeps the last value.
                tagProperties.put(name.toLowerCase(), val);
            }
        } finally {
            // Reset in finally so a MolFormatException cannot leave '=' and quotes splitting
            // tokens afterwards.
            this.readingTagProperties = false;
        }

        // Reached only when the stream ends inside the tag.
        return false;
    } // readTagProperties

    /**
     * Expects the next token to be "</key" followed by '>', which readKet consumes before the name
     * is checked. The tag position then becomes the position just after that '>'.
     */
    protected void readClosing(String key, StringBuilder grabsb)
            throws IOException {
        String s;
        if ( (s = nextToken(grabsb)) == null) {
            throw new MolFormatException("Premature end of file");
        } else if (s.startsWith("</")) {
            readKet(key, grabsb);
            if (!s.equals("</" + key)) {
                throw new MolFormatException(
                        "Bad <" + key + "> closing " + s + ">");
            }
            currentTagFilePos = currentLineFilePos + currentColumn;
        } else {
            throw new MolFormatException("Closing tag expected for <" + key + ">, not " + s);
        }
    }

    protected void readKet(String key, StringBuilder grabsb) throws IOException {
        String s;
        if ( (s = nextToken(grabsb)) == null) {
            throw new MolFormatException("Premature end of file");
        } else if (!s.equals(">")) {
            throw new MolFormatException("Bad <" + key + "> closing");
        }
    }

    /**
     * Returns "" without reading when the next character is a '<' that does not start "<![CDATA[",
     * e.g. for "<x></x>" after "<x>" was read; only currentColumn is checked, so whitespace before
     * the '<' is not skipped. Otherwise one token is read, so unquoted text ends at the first
     * whitespace, while a CDATA section is returned whole; the result goes through
     * EncodingUtil.unescape.
     */
    protected String readData(StringBuilder grabsb) throws IOException {
        // Fewer than nine characters left cannot hold the CDATA marker, so such a '<' counts as a
        // tag.
        if (this.currentColumn < this.currentLine.length()
                && this.currentLine.charAt(this.currentColumn) == '<'
                && (this.currentLine.length() < (this.currentColumn + 9)
                    || !this.currentLine.substring(this.currentColumn, this.currentColumn + 9).equals("<![CDATA[")))    {
            return "";
        }
        String v = nextToken(grabsb);

        if (v.equals("<![CDATA[")) {
            v = readCdata(grabsb);
        }

        return EncodingUtil.unescape(v);
    }

    /**
     * Wraps nextToken0 and skips empty tokens, such as the "" left after trailing whitespace on a
     * line. A quote token starts a quoted value: pieces are gathered in quoted mode until the same
     * quote character returns, and the joined text is returned without quotes. An empty quoted
     * value gives "", end of stream inside quotes gives what was gathered, and null comes only at
     * end of stream outside quotes.
     */
    protected String nextToken(StringBuilder grabsb) throws IOException {
        String s;
        while ( (s = nextToken0(false, grabsb)) != null) {
            if (s.equals("\"")) {
                StringBuilder sbuf = new StringBuilder();
                // The other quote character is kept as content, so "it's" in double quotes gives
                // it's.
                while ( (s = nextToken0(true, grabsb)) != null && !s.equals("\"")) {
                    sbuf.append(s);
                }
                s = sbuf.toString();
                break;
            } else if (s.equals("'")) {
                StringBuilder sbuf = new StringBuilder();
                while ( (s = nextToken0(true, grabsb)) != null && !s.equals("'")) {
                    sbuf.append(s);
                }
                s = sbuf.toString();
                break;
            }
            if (s.length() != 0) {
                break;
            }
        }

        return s;
    }

    /**
     * Retrieves a token from
     * <code>currentLine</code>, reading the next line when needed. If
     * <code>grabsb</code>
     * is not
     * <code>null</code> the raw text of the token is appended to this
     * StringBuilder as well, with 0xA0 bytes turned into '\n' when the
     * <code>containsSpecialSpace</code> flag is set.
     */
    private String nextToken0(boolean quoted, StringBuilder grabsb)
            throws IOException {
        // A new line is read when none is loaded or the current one is used up; the file pointer
        // before the read becomes the line's start position.
        if (currentLine == null || currentColumn >= currentLine.length()) {
            currentColumn = 0;
            currentLineFilePos = inputStream.getFilePointer();
            if ( (currentLine = readLine()) == null) {
                return null;
            }
            // The end-of-line text is appended so grabbed text keeps line breaks and column counts
            // cover the whole line.
            currentLine += inputStream.getLastEOL();
            // Positions are now measured from this line's start, so the CDATA correction resets.
            cdataLength = 0;
        }

        int startcol = currentColumn;

        String s = nextToken00(quoted);

        if (grabsb != null) {
            // Raw slice consumed by this call, including skipped whitespace.
            String tmp = currentLine.substring(startcol, currentColumn);
            if (containsSpecialSpace) {
                byte[] bytes = new byte[tmp.length()];
                bytes = tmp.getBytes();
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] == -96) {
                        bytes[i] = (byte) 10;
                    }
                }
                tmp = new String(bytes);
                // The flag is cleared only here, so when grabsb is null it stays set until the
                // next grabbed token.
                containsSpecialSpace = false;
            }
            grabsb.append(tmp);
        }

        return s;
    }

    /**
     * Scans currentLine from currentColumn and returns one token, leaving currentColumn just past
     * it or on a delimiter that must start the next token. In quoted mode only quote characters
     * and entity references are special; otherwise characters marked in NEEDS_CDATA split tokens.
     * At line end the gathered text is returned, possibly "". currentLine must be non-null, which
     * nextToken0 ensures before calling.
     */
    private String nextToken00(boolean quoted) throws IOException {
        StringBuilder sbuf = new StringBuilder();
        while (currentColumn < currentLine.length()) {
            char c = currentLine.charAt(currentColumn++);

            if (quoted) {
                // A quote either is the token itself, when nothing was gathered, or ends the
                // gathered text and is pushed back by stepping currentColumn back.
                if (c == '"') {
                    if (sbuf.length() == 0) {
                        lastTokenStartPos = currentLineFilePos + currentColumn - 1;
                        return "\"";
                    } else {
                        currentColumn--;
                        return sbuf.toString();
                    }
                } else if (c == '\'') {
                    if (sbuf.length() == 0) {
                        lastTokenStartPos = currentLineFilePos + currentColumn - 1;
                        return "'";
                    } else {
                        currentColumn--;
                        return sbuf.toString();
                    }
                }

                if (sbuf.length() == 0) {
                    this.lastTokenStartPos = this.currentLineFilePos + this.currentColumn - 1;
                }

                // An entity reference up to the next ';' is copied whole and stays escaped; with
                // no ';' later on the line the '&' is an ordinary character.
                if (c == '&') {
                    int j = currentLine.indexOf(';', currentColumn);
                    if (j >= currentColumn) {
                        sbuf.append(currentLine.substring(currentColumn - 1, j + 1));
                        currentColumn = j + 1;
                        continue;
                    }
                }
            } else { // NOT quoted ...

                // Same rule unquoted, so '&' and ';', both delimiters in the table, do not split a
                // reference like "&lt;".
                if (c == '&') {
                    int j = currentLine.indexOf(';', currentColumn);
                    if (j >= currentColumn) {
                        sbuf.append(currentLine.substring(currentColumn - 1, j + 1));
                        currentColumn = j + 1;
                        continue;
                    }
                    sbuf.append(c);
                    continue;
                } else if (c == '<') {
                    int i = currentColumn;
                    // Column of this '<', recorded before any lookahead.
                    this.lastLessThanColumn = i - 1;
                    String line = currentLine;
                    // The length test guarantees the eight characters after '<' exist before they
                    // are compared.
                    boolean cdataStart =
                        line.length() > i + 7
                        && line.charAt(i+0) == '!'
                        && line.charAt(i+1) == '['
                        && line.charAt(i+2) == 'C'
                        && line.charAt(i+3) == 'D'
                        && line.charAt(i+4) == 'A'
                        && line.charAt(i+5) == 'T'
                        && line.charAt(i+6) == 'A'
                        && line.charAt(i+7) == '[';
                    if (cdataStart) {
                        // Columns move past the marker, and the marker is returned as its own
                        // token.
                        currentColumn += 8; // skip "![CDATA["
                        return "<![CDATA[";
                    } else {
                        // A '<' always starts a new token: with nothing gathered it becomes the
                        // first character, otherwise the text so far is returned and the '<'
                        // re-read next time, e.g. "ab<c" gives "ab" then "<c".
                        if (sbuf.length() == 0) {
                            lastTokenStartPos = currentLineFilePos + currentColumn - 1;
                            sbuf.append(c);
                            continue;
                        } else {
                            currentColumn--;
                            return sbuf.toString();
                        }
                    }
                } else if (c == '>' && sbuf.toString().endsWith("--")) {
                    // end of a comment

                    if (sbuf.length() == 2) { // == "--"

                        // A bare "--" before '>' gives the single token "-->".
                        sbuf.append(c);
                        return sbuf.toString();

                    } else { // remove the last two '-'

                        // Steps back over "-->" so the next call returns it alone, e.g. "x-->"
                        // gives "x" then "-->".
                        currentColumn -= 3;
                        return sbuf.toString().substring(0, sbuf.length() - 2);
                    }
                } else if (c == '>' && sbuf.length() == 1 && sbuf.charAt(0) == '/') {
                    sbuf.append(c);
                    return sbuf.toString();

                } else if (c > 255) {
                    // outside the delimiter table, kept as is
                    sbuf.append(c);
                    continue;
                } else if ((NEEDS_CDATA[c]
                        && (quoted
                        || readingTagProperties
                        || (!(c == '"' || c == '\''))))
                        || (c == '=' && readingTagProperties)) {
                    // Whitespace ends a token and is dropped; leading whitespace is skipped.
                    if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {

                        // Any other whitespace, such as the '\r' of a CRLF line end or a no-break
                        // space, marks the token for the byte rewrite in nextToken0.
                        if (" \t\n".indexOf(c) < 0) {
                            containsSpecialSpace = true; // to read in special characters later
                        }
                        if (sbuf.length() != 0) {
                            return sbuf.toString();
                        }
                    } else {
                        // Other delimiters are one-character tokens, such as '>' or, while reading
                        // attributes, '=' and '"'.
                        if (sbuf.length() == 0) {
                            lastTokenStartPos = currentLineFilePos + currentColumn - 1;
                            return String.valueOf(c);
                        } else {
                            currentColumn--;
                            // For "name/>" the '/' is dropped from the token and the column steps
                            // back over it too, so "<b/>" gives "<b" then "/>".
                            if (c == '>' && sbuf.charAt(sbuf.length() - 1) == '/') {
                                sbuf.deleteCharAt(sbuf.length() - 1);
                                currentColumn--;
                            }
                            return sbuf.toString();
                        }
                    }
                    continue;
                }
            }
            // Start position is taken from the first character of the token.
            if (sbuf.length() == 0) {
                lastTokenStartPos = currentLineFilePos + currentColumn - 1;
            }
            sbuf.append(c);
        } // while

        // Line exhausted: the gathered text, "" if none, is returned, and nextToken0 loads a new
        // line on the next call.
        return sbuf.toString();
    }

    /**
     * Replaces numeric character references and the &amp;gt;, &amp;lt; and
     * &amp;amp; entities in the string.
     */
    protected static String unescapeString(String str) {
        // Strings without '&' are returned as they are.
        if (str.indexOf('&') < 0) {
            return str;
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            if (c == '&') {
                int j = str.indexOf(';', i + 1);
                if (j >= 0) {
                    // j lies past i, so charAt(i + 1) exists. Only decimal references are parsed:
                    // "&#65;" becomes 'A', while "&#x41;" or "&#;" keep the '&' and copy the rest
                    // unchanged; the cast keeps only the low 16 bits.
                    if (str.charAt(i + 1) == '#') {
                        try {
                            String s = str.substring(i + 2, j);
                            int k = Integer.parseInt(s);
                            sb.append((char) k);
                            i = j;
                        } catch (NumberFormatException ex) {
                            // A non-number after "&#" keeps the '&', and the rest is copied by
                            // later iterations.
                            sb.append(c);
                        }
                    } else {
                        // A named entity runs from '&' to the first ';' after it; only the three
                        // in xmlEscapedChars are replaced, so "&quot;" stays as written.
                        String s = str.substring(i, j + 1);
                        String v = xmlEscapedChars.getProperty(s);
                        if (v != null) {
                            sb.append(v);
                            // Skips the rest of the entity: for "&gt;" i advances 3, then the loop
                            // step passes the ';'.
                            i += s.length() - v.length();
                        } else {
                            sb.append(c);
                        }
                    }
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Every line read in this class goes through here, so a subclass can override it.
     */
    protected String readLine() throws IOException {
        return inputStream.readLine();
    }

    protected void putBackLine() throws IOException {
        putBackLine(0);
    }

    /**
     * Hands the current line back to the stream, passing col on, and marks currentLine as used up
     * so the next token read fetches a line from the stream; currentLine must be non-null.
     */
    protected void putBackLine(int col) throws IOException {
        if (inputStream != null) {
            inputStream.putBackLine(col);
            currentColumn = currentLine.length();
        } else {
            throw new IOException("cannot put line back into closed input stream");
        }
    }

    /**
     * Called after the "<![CDATA[" token; gathers text up to "]]>", reading further lines as
     * needed, and returns it without the markers, line ends included. At end of stream the text
     * gathered so far is returned and currentLine becomes null. Lines crossed are added to
     * cdataLength so tag positions stay measured from currentLineFilePos, e.g. a 20-character line
     * at 100 then column 5 gives 125.
     */
    private String readCdata(StringBuilder grabsb) throws IOException {
        int startcol = currentColumn;
        StringBuffer sbuf = new StringBuffer();

        cdata:
        for (;;) {

            int i = currentLine.indexOf("]]>", this.currentColumn);

            if (i < 0) { // not end yet

                // Pointer before reading the next line, to measure how many bytes that line takes.
                long previousPosition = inputStream.getFilePointer();
                this.cdataLength += currentLine.length();
                sbuf.append(currentLine.substring(this.currentColumn));

                if (grabsb != null) {
                    grabsb.append(currentLine.substring(startcol));
                    startcol = 0;
                }

                if ( (this.currentLine = readLine()) == null) {
                    return sbuf.toString();
                }
                this.currentLine += inputStream.getLastEOL();
                this.currentColumn = 0;
                long newPosition = inputStream.getFilePointer();

                // account for the difference between the bytes read and the characters of the line
                this.cdataLength += newPosition - previousPosition - this.currentLine.length();
            } else { // found CDATA end "]]>"

                sbuf.append(currentLine.substring(this.currentColumn, i));
                // Both move past "]]>" so scanning resumes after the section.
                currentColumn = i += 3;

                // Text "]]&gt;" right after the end marker is taken as a literal "]]>"; when
                // "<![CDATA[" follows at once, reading goes on in that new section, so
                // "a]]>]]&gt;<![CDATA[b]]>" yields "a]]>b".
                while (currentLine.length() >= i + 6
                        && currentLine.substring(i, i + 6).equals("]]&gt;")) {
                    sbuf.append("]]>");
                    i += 6;
                    currentColumn = i;

                    if (this.currentLine.length() >= i + 9
                            && this.currentLine.substring(i, i + 9).equals("<![CDATA[")) {
                        i += 9;
                        currentColumn = i;

                        continue cdata;
                    }
                }

                break;
            }

        } // for

        if (grabsb != null) {
            grabsb.append(this.currentLine.substring(startcol, this.currentColumn));
        }

        return sbuf.toString();
    }
    /**
     * Maps the three named entities, written with '&' and ';', to their characters for
     * unescapeString.
     */
    private static final Properties xmlEscapedChars;

    static {
        xmlEscapedChars = new Properties();
        xmlEscapedChars.put("&gt;", ">");
        xmlEscapedChars.put("&lt;", "<");
        xmlEscapedChars.put("&amp;", "&");
    }
} // XmlImport
