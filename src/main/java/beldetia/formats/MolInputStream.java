package beldetia.formats;

import beldetia.formats.recognizer.RecognitionSubsystem;
import beldetia.marvin.io.PositionedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * An input stream to read either a line of a text file, or a binary or image file.
 * If no format is given, the format of the stream is recognized from its beginning.
 */
public class MolInputStream extends PositionedInputStream
{
    private String filePath;
    private String fileFormat;

    /**
     * Creates a <code>MolInputStream</code>.
     * The format of the file will be determined automatically.
     */
    public MolInputStream(InputStream is) throws IOException
    {
        this(is,null,null,null);
    }

    /**
     * Creates a <code>MolInputStream</code>.
     * If the given <code>format</code> is null, the format of the file will be
     * determined automatically.
     */
    public MolInputStream(InputStream is, String format)
        throws IOException
    {
        this(is,format,null,null);
    }

    /**
     * Creates a <code>MolInputStream</code>.
     * If the given <code>format</code> is null, the format of the file will be
     * determined automatically.
     */
    public MolInputStream(InputStream is, String format, String enc)
        throws IOException
    {
        this(is,format,enc,null);
    }

    /**
     * Creates a <code>MolInputStream</code>.
     * If the given <code>format</code> is null, the format of the file will be
     * determined automatically.
     */
    public MolInputStream(InputStream is, String format, String enc, String path)
        throws IOException
    {
        // The 8192 and 1024 sizes go to the superclass; after auto-detection the desired buffer
        // size is set to the buffer length actually reached.
        super(is,8192,enc,1024);
        if (format == null) {
            init(path);
        } else {
	    // A format string may carry options; it is reduced to the bare format only when the
	    // options part is null or empty, otherwise the full string is kept.
	    String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(format);
	    if (fmtopts[1] == null || fmtopts[1].length()==0) {
		// Only use the pure format, if all options are removed.
		format = fmtopts[0];
	    }
            this.fileFormat = format;
        }
        this.filePath = path;
    }

    /**
     * Tries text recognition first; if that throws an IOException, the buffer position is rewound
     * and only binary or image signatures are checked. The caught exception becomes the cause of
     * the MolFormatException raised when no format is found.
     */
    private void init(String path)
        throws IOException
    {
        MolFormatException ex = null;
        IOException ioex = null;
	try {
	    initTextFormat(path);
	    if (this.fileFormat == null) {
                checkBinaryOrImageFormat(path == null ? "" : path);
            }
	} catch (IOException e){
            // Rewinding is needed because the failed text pass has already consumed bytes that the
            // signature checks read from buf[0] onwards.
            pos = 0;
            resetFilePointer();
            checkBinaryOrImageFormat(path == null ? "" : path);
            ioex = e;
	}
	if (fileFormat == null) {
	    ex = new MolFormatException("Cannot read molecule file.", ioex);
            throw ex;
	}
        setDesiredBufferSize(buf.length);
    }

    /**
     * Checks run in order and the first match wins, so gzip and Java-serialized magic bytes take
     * priority over any file extension. A null path arrives as "", which matches no extension.
     */
    private void checkBinaryOrImageFormat(String path) {
        // Bytes are signed in Java, so -117 is 0x8B and -84, -19 are 0xAC, 0xED; initTextFormat
        // tests the same pairs as unsigned 139 and 172, 237.
        if (count >= 22 && buf[0] == 31 && buf[1] == -117) {
            fileFormat = "gzip";
        } else if (count >= 4 && buf[0] == -84 && buf[1] == -19) {
            fileFormat = "beldetia.struc.Molecule";
        } else if (path.endsWith(".cdx") || isHeaderedBinFormat(CDX_HEADER)) {
            fileFormat = "cdx";
        } else if (path.endsWith(".skc") || isHeaderedBinFormat(SKC_HEADER)) {
            fileFormat = "skc";
        } else if (path.endsWith(".ps") || path.endsWith(".pdf") ||
                isHeaderedBinFormat(PS_HEADER) || isHeaderedBinFormat(PDF_HEADER)) {
            fileFormat = "d2s";
        } else if (path.endsWith(".bmp") || path.endsWith(".gif") ||
                isHeaderedBinFormat(BMP_HEADER) ||
                isHeaderedBinFormat(GIF89_HEADER) ||
                isHeaderedBinFormat(GIF87_HEADER) ||
                path.endsWith(".tif") || path.endsWith(".tiff") ||
                isHeaderedBinFormat(TIFF_LE_HEADER)) {
            fileFormat = "osraimage";
        } else if (path.endsWith(".jpg") || path.endsWith(".jpeg") ||
                isHeaderedBinFormat(JPG_HEADER)) {
            fileFormat = "jpeg";
        } else if (path.endsWith(".png") || isHeaderedBinFormat(PNG_HEADER)) {
            fileFormat = "png";
        } else if (path.endsWith(".svg") || isSvgFormat()) {
            fileFormat = "svg";
        }
    }
    /**
     * Returns true only when at least headerBytes.length bytes are buffered and each one equals
     * the header byte at the same offset from the start.
     */
    private boolean isHeaderedBinFormat(byte[] headerBytes) {
        if (count >= headerBytes.length) {
            boolean canbe = true;
            int i;
            for (i = 0; i < headerBytes.length && canbe; ++i) {
                if (headerBytes[i] != buf[i]) {
                    canbe = false;
                }
            }
            return i == headerBytes.length && canbe;
        } else {
            return false;
        }
    }
    private static final byte[] CDX_HEADER = {86,106,67,68,48,49,48,48};
    private static final byte[] SKC_HEADER = {1,3,0,4};
    private static final byte[] PS_HEADER = {'%','!'}; // %!PS
    private static final byte[] PDF_HEADER = {'%','P','D','F'};
    private static final byte[] BMP_HEADER = {'B','M'};
    private static final byte[] JPG_HEADER = {(byte)0xff,(byte)0xd8};
    private static final byte[] PNG_HEADER = {(byte)0x89,'P','N','G',13,10,26,10};
    private static final byte[] GIF89_HEADER = {'G','I','F','8','9','a'};
    private static final byte[] GIF87_HEADER = {'G','I','F','8','7','a'};
    private static final byte[] TIFF_LE_HEADER = {'I','I',42,0};
    /**
     * Tests 4-byte windows ending at index 3 through 249, bounded by buf.length rather than count,
     * so stale bytes past count can take part in the match.
     */
    private boolean isSvgFormat() {
        if (buf.length < 4) {
            return false;
        }
        boolean foundSvgTag = false;
        // look for an "<svg" tag within the first 250 bytes
        for (int i= 3; !foundSvgTag && i < buf.length && i < 250; ++i) {
            byte [] arr = new byte[]{buf[i-3],buf[i-2],buf[i-1],buf[i]};
            String str = new String(arr);
            if (str.equalsIgnoreCase("<svg")) {
                foundSvgTag = true;
            }
        }
        return foundSvgTag;
    }

    /**
     * Reads words of wlen bytes each, one byte per read, collecting complete lines for the
     * recognizer until it reports no further lines are needed. Every byte consumed is also saved
     * in baos so that it can be put back in front of the buffer afterwards.
     */
    private void initTextFormat(String fname)
        throws IOException
    {
        int wlen = 1;
        if (encoding != null) {
            wlen = encoding.wordLength();
        }
        int prevc = 0;
        fileFormat = null;
        int off = 0;
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RecognitionSubsystem recog = new RecognitionSubsystem();
	boolean recognitionHappened = false;
        int c;
        ByteBuffer cByteBuffer = ByteBuffer.allocate(wlen); // we don't need scrollable buffer
        setByteOrder(cByteBuffer);
        byte[] cbytes = cByteBuffer.array();// static ByteBuffer is array backed
	// A word cut short at end of stream breaks out with c == -1, so the partial word is dropped
	// from the line but its bytes stay in head.
	readloop: while ((c = bufincRead()) != -1) {
	    baos.write(c);
            cbytes[0] = (byte)(c & 0xff);
	    for (int i = 1; i < wlen; i++) {
                if ((c = bufincRead()) == -1) {
                    break readloop;
                }
                baos.write(c);
                cbytes[i] = (byte)(c & 0xff);
	    }
            c = getWord(cByteBuffer, 0);
	    // A CR directly followed by LF, or LF followed by CR, counts as one line end; the second
	    // character resets prevc so that a third end character starts a new line.
	    if (c == 13 || c == 10) { // found end of line
                if ((prevc == 13 && c == 10) ||
                    (prevc == 10 && c == 13))
                {
                    prevc = 0;
                    continue;
                }
		recognitionHappened = true;
                boolean r = processLine(recog,false);
                if (!r) {
                    break;
                }
	    } else if (off == 1 && prevc == 31 && c == 139) { // gzipped
                fileFormat = "gzip";
                break;
            } else if (off == 1 && prevc == 172 && c == 237) { // java serialized
                fileFormat = "beldetia.struc.Molecule";
                break;
	    } else {
                byte[] lineBuf = lineByteBuffer.array();
		// The line buffer doubles whenever the next word would not fit, and the order of the new
		// wrapper is set again to keep words decoded the same way.
		if (wlen * lineCurrentColumn >= lineBuf.length) {
		    byte[] b = new byte[lineBuf.length << 1];
		    System.arraycopy(lineBuf, 0, b, 0, wlen * lineCurrentColumn);
                    lineBuf = b;
                    lineByteBuffer = ByteBuffer.wrap(b);
                    setByteOrder(lineByteBuffer);
		}
                setWord(lineByteBuffer,wlen * lineCurrentColumn,c);
                ++lineCurrentColumn;
	    }
            prevc = c;
            ++off;
	}
        byte[] head = baos.toByteArray();
        int maxHeadSize = 20;
        if (head.length > maxHeadSize) {
            char[] headCharBuff = new char[maxHeadSize];
            for (int i=0;i<headCharBuff.length;i++) {
                headCharBuff[i] = (char)((int)(head[i])&0xff); // byte to unsigned byte
            }
        } else {
            char[] headCharBuff = new char[head.length];
            for (int i=0;i<headCharBuff.length;i++) {
                headCharBuff[i] = (char)((int)(head[i])&0xff);
            }
        }

        // The recognizer may require more lines than the stream has,
        // so the last line is processed with the 'last' flag at end of stream.
	if (!recognitionHappened || c == -1) {
	    processLine(recog, (c == -1));
	}

        if (fileFormat == null) {
            fileFormat = recog.getFormat(fname);
        }
        // An empty stream falls back to a guess from the file name, and throws only when that
        // guess also gives null.
        if (head.length == 0) {
            fileFormat = MFileFormatUtil.getMostLikelyMolFormat(fname);
            if (fileFormat != null) {
		return;
            }
            throw new IOException("Cannot read empty molecule file");
        }
        // Puts the consumed bytes back in front of the unread remainder. For example, with head 30
        // bytes, count 8192 and pos 100, total is 8122, so the 8192 buffer is kept; for a larger
        // total the size doubles until it fits.
        int bufsize = buf.length;
        int total = head.length + count - pos;
        while (bufsize < total) {
            bufsize <<= 1;
        }
        byte[] src = buf;
        if (bufsize != buf.length) {
            buf = new byte[bufsize];
        }
        // The unread part must move first, because copying head in first would overwrite bytes at
        // pos that have not yet been moved.
        System.arraycopy(src, pos, buf, head.length, count - pos);
        System.arraycopy(head, 0, buf, 0, head.length);
        count = total;
        pos = 0;
        resetFilePointer();
    }

    // returns true if it is probable that we can find the format of the stream
    private boolean processLine(RecognitionSubsystem recog, boolean last)
        throws UnsupportedEncodingException,MolFormatException
    {
        byte[] lineBuf = lineByteBuffer.array();
        String s;
        if (encoding != null) {
            s = encoding.convert(lineBuf, 0, encoding.wordLength() * lineCurrentColumn);
        } else {
            // For some binary format we get files with long binary lines
            // which cannot be processed by Recognizer. Recognizer will
            // not recognize the file in any case, so we can safely use
            // some arbitrary short line as stopper here.
            if (lineCurrentColumn > 10000 && last) {
                // Only with no encoding and on the last line, anything past 10000 columns is cut
                // off before being handed to the recognizer.
                lineCurrentColumn = 10000;
            }

            s = new String(lineBuf, 0, lineCurrentColumn);
        }
        // The column counter is reset so the shared line buffer starts collecting the next line.
        lineCurrentColumn = 0;
        return recog.processLine(s, last);
    }

    /**
     * @return the format of the reader, or null if it's not determined yet.
     */
    public String getFormat() {
        return fileFormat;
    }

    public void setFormat(String format) {
        this.fileFormat = format;
    }


    /**
     * @return the full path of the stream, or null if it's not determined.
     */
    public String getPath() {
        return filePath;
    }

    /**
     * Package-private; it only sets a field of the superclass.
     */
    void setKeepOriginalLineEnding(boolean keepOriginalLineEnding) {
        this.keeporiginalLineEnding = keepOriginalLineEnding;
    }
}
