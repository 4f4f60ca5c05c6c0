/*
 * Holds what is known about one record read from a file: its byte and line boundaries, its raw
 * text, its property container, a line number map and error flags. The three argument constructors
 * all chain into the eight-argument one, while encoding, molecule text, formats, header newline
 * count and end line count are filled in later through package-private setters.
 */
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * Information about a molfile in the file.
 */
public class MRecord {

    public static final int F_MOL_MISSING = 1;

    /**
     * Read only through getFlags; the shortest argument constructor sets it to 0.
     */
    private int descriptorFlags; // information about errors of this descriptor

    /**
     * Protected, so subclasses can adjust the boundaries; long offsets allow files larger than the
     * int range.
     */
    protected long fileStartPosition, fileEndPosition; // record boundaries in file

    /**
     * startLineCount is fixed at construction, but endLineCount stays 0 until setEndLineCount is
     * called.
     */
    private int startLineCount, endLineCount; // record boundaries in lines

    private String recordString; // record content

    private String molString;

    private byte[] molBytes;

    private String encoding;

    private String format;

    protected MPropertyContainer properties;

    /**
     * Stored and returned as the same array reference, so caller and record share changes to it.
     */
    private int[] lineNumberMap;

    private int headerNewLineCount;

    private String inputFormat;

    private String moleculeName;

    public MRecord() {
    }

    public MRecord(long start, long end, int lineno, String s, MPropertyContainer p, int[] lmap) {
        this(start, end, lineno, s, p, lmap, 0, null);
    }

    public MRecord(long start, long end, int lineno, String s, MPropertyContainer p, int[] lmap, int descflags) {
        this(start, end, lineno, s, p, lmap, descflags, null);
    }

    /**
     * The shorter constructors delegate here with descflags 0 and moleculeName null.
     */
    public MRecord(long start, long end, int lineno, String s, MPropertyContainer p, int[] lmap, int descflags,
            String moleculeName) {
        fileStartPosition = start;
        fileEndPosition = end;
        startLineCount = lineno;
        recordString = s;
        properties = p;
        lineNumberMap = lmap;
        this.descriptorFlags = descflags;
        // Records built by these constructors report "" rather than null, but the no-argument
        // constructor leaves the name null.
        this.moleculeName = moleculeName != null ? moleculeName : ""; // molecule name must not be null
    }

    /**
     * Package-private setters mean only reader code in this package can complete a record.
     */
    void setEncoding(String enc) {
        encoding = enc;
    }

    public String getEncoding() {
        return encoding;
    }

    void setMolString(String molstr) {
        molString = molstr;
    }

    public String getMolString() {
        return molString;
    }

    public void setMolBytes(byte[] molBytes) {
        this.molBytes = molBytes;
    }

    public byte[] getMolBytes() {
        return molBytes;
    }

    void setHeaderNewLineCount(int count) {
        headerNewLineCount = count;
    }

    public int getHeaderNewLineCount() {
        return headerNewLineCount;
    }

    void setFormat(String fmt) {
        format = fmt;
    }

    public String getFormat() {
        return format;
    }

    void setInputFormat(String fmt) {
        inputFormat = fmt;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public String getString() {
        return recordString;
    }

    public MPropertyContainer getPropertyContainer() {
        return properties;
    }

    public int[] getLineNumberMap() {
        return lineNumberMap;
    }

    public long getStartPosition() {
        return fileStartPosition;
    }

    public long getEndPosition() {
        return fileEndPosition;
    }

    public int getStartLineCount() {
        return startLineCount;
    }

    void setEndLineCount(int lc) {
        endLineCount = lc;
    }

    public int getEndLineCount() {
        return endLineCount;
    }

    public int getFlags() {
        return descriptorFlags;
    }

    public String getMoleculeName() {
        return moleculeName;
    }

}
