/*
 * Wraps a byte stream in a buffered reader that keeps a running byte offset and line count, splits
 * the input into lines in one- or two-byte encodings, and can push the last line, or its tail,
 * back to be read again. Construction prefills the buffer, growing it as needed, so an encoding
 * can be detected from the first bytes; that encoding then sets the byte order of the ByteBuffer
 * views over the raw buffer and the line buffer. readLine and skipLine scan the inherited
 * buf/pos/count directly, use super.read() only to refill and peek, and write the bytes they
 * consumed into filePointer. readLine also keeps copies of the line and its terminator for
 * putBackLine and getLastEOL, while seek jumps through a seekable or mark-capable inner stream and
 * otherwise only moves forward by skipping.
 */
package beldetia.marvin.io;

import beldetia.marvin.util.text.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Advances filePointer in read, read(byte[],int,int), skip and the line methods, and moves it back
 * in reset and putBackLine; the state left by the last readLine (lastLine, lastLineBytes,
 * lastEOLByteBuffer) is what putBackLine restores.
 */
public class PositionedInputStream extends BufferedInputStream {

    
    /**
     * Bytes of the line being read; the line scanners double its size when full, so
     * lineCurrentColumn characters occupy the first wlen * lineCurrentColumn bytes.
     */
    protected ByteBuffer lineByteBuffer = ByteBuffer.allocate(128);
    /**
     * Counts characters, not bytes, of the current line; reset to 0 per line and by putBackLine
     * and seek.
     */
    protected int lineCurrentColumn = 0;
    
    /**
     * View over buf for reading two-byte units in the encoding's byte order; rewrapped each time
     * this class replaces buf.
     */
    private ByteBuffer byteBuf = null;
    private int lineCount = 0;
    private long lastLinePointer = 0;
    private String lastLine = null;
    /**
     * Last line from readLine followed by the terminator written by putEOL; only the first
     * lastLineByteCount bytes count.
     */
    private byte [] lastLineBytes = new byte [128];
    private int lastLineByteCount = 0;
    /**
     * Terminator of the last line, one word per end-of-line character, so its capacity is wlen
     * times 0, 1 or 2.
     */
    private ByteBuffer lastEOLByteBuffer = null;
    /**
     * Non-null only between startGrabLines and endGrabLines; each readLine appends its text and a
     * '\n'.
     */
    private StringBuffer grabLinesBuffer = null;
    private String grabbedLines = null;
    
    /**
     * When true, getLastEOL may report "\r\n" instead of "\n".
     */
    protected boolean keeporiginalLineEnding = false;
    
    protected Encoding encoding = null;
    
    /**
     * Target length for buf used by putBackLine's trimming; 0 until setDesiredBufferSize is
     * called.
     */
    private int desiredBufsize = 0;
    private int initialChunkSize;
    /**
     * Bytes consumed by callers since construction, resetFilePointer or the last seek.
     */
    private long filePointer = 0;
    
    public PositionedInputStream (InputStream is) 
    throws IOException {
        super (is);
        init (null, 1024);
    }
   
    public PositionedInputStream(InputStream is, int size) 
    throws IOException {
        this (is, size, null, 1024);
    }
    
    public PositionedInputStream(InputStream is, String enc) 
    throws IOException {
        super (is);
        init (enc, 1024);
    }
    public PositionedInputStream(InputStream is, int size, String enc) 
    throws IOException {
        this (is, size, enc, 1024);
    }
    /**
     * size is the starting buffer length; initialChunkSize is the least number of bytes init tries
     * to buffer before detection.
     */
    protected PositionedInputStream(InputStream is, int size, String enc, int initialChunkSize) 
    throws IOException {
        super (is, size);
        init (enc, initialChunkSize);
    }
    
    private void init (String enc, int initialChunkSize) 
    throws IOException {
        byteBuf = ByteBuffer.wrap (buf);
        encoding = Encoding.forName (enc);
        
        // prefill the buffer so that the encoding can be detected
        for (int i = 0; (i < initialChunkSize || i != count) && bufincRead() != -1; i++)
            ;

        // The loop above reads at least initialChunkSize bytes and then continues until i equals
        // count, the end of what is buffered, stopping early at end of input; bufincRead keeps all
        // of them in buf. Rewinding pos makes them readable again, and since only super.read was
        // used, filePointer stays 0.
        pos = 0;
        // Detection needs at least two bytes; an encoding named by the caller is kept.
        if (encoding == null && count >= 2) {
            encoding = EncodingUtil.getEncoding (buf, 0, count);
        }
        // Both views must carry the encoding's byte order before any 16-bit line is parsed.
        setByteOrder (byteBuf);
        setByteOrder (lineByteBuffer);
    }
    
    /**
     * Only putBackLine consults this; buf is not resized here.
     */
    public void setDesiredBufferSize (int size) {
        desiredBufsize = size;
    }
    
    public int read () throws IOException {
        int c = super.read();
        if (c != -1)
            filePointer++;
        return c;
    }
    
    /**
     * Like read(), but when the buffer is exhausted the old contents are kept: they are saved,
     * super.read refills buf from index 0, and buf becomes old bytes followed by new ones.
     * Example: 3 bytes consumed (pos = count = 3) and a refill of 5 give an 8-byte buf, pos 4
     * since super.read already returned the first new byte, count 8. filePointer is not touched.
     */
    protected final int bufincRead() throws IOException {
        if (pos == count) {
            byte[] saved = new byte [count];
            System.arraycopy (buf, 0, saved, 0, count);
            int c = super.read();
            byte[] tmp = new byte [saved.length + count];
            System.arraycopy (saved, 0, tmp, 0, saved.length);
            System.arraycopy (buf, 0, tmp, saved.length, count);
            
            buf = tmp;
            byteBuf = ByteBuffer.wrap (buf);
            setByteOrder (byteBuf);
            // At end of input the refill brought nothing, so pos stays at the end of the saved
            // bytes.
            pos = count > 0 ? saved.length + 1 : saved.length;
            count = buf.length;
            return c;
        } else {
            return super.read();
        }
    }
    
    /**
     * Adds only positive counts; -1 at end of input leaves filePointer unchanged.
     */
    public int read (byte[] b, int off, int len) throws IOException {
        int l = super.read (b, off, len);
        if (l > 0)
            filePointer += l;
        return l;
    }
    
    public long skip(long n) throws IOException {
        long l = super.skip (n);
        if (l > 0)
            filePointer += l;
        return l;
    }
    
    /**
     * super.reset moves pos back to the mark, so the negative difference pos - p takes filePointer
     * back by the same amount; if reset throws, filePointer is unchanged.
     */
    public void reset() throws IOException {
        int p = pos;
        super.reset();
        filePointer += (pos - p);
    }

    public final void startGrabLines() {
        grabLinesBuffer = new StringBuffer();
    }

    /**
     * Returns the capture, also kept for getGrabbedLines, and stops capturing; null when none was
     * open, leaving the earlier grabbedLines.
     */
    public final String endGrabLines() {
        if (grabLinesBuffer != null) {
            grabbedLines = grabLinesBuffer.toString();
            grabLinesBuffer = null;
            return grabbedLines;
        }
        return null;
    }
    
    public final String getGrabbedLines() {
        return grabbedLines;
    }
    
 
    /**
     * Returns the next line without its terminator, or null at end of input. A terminator is '\r',
     * '\n', or one of each in either order ("\r\n" or "\n\r"), while "\n\n" ends two lines. Word
     * lengths other than 1 and 2 throw; without an encoding the bytes are decoded with the
     * platform default charset.
     */
    public String readLine() 
    throws IOException {
        final int wlen;
        if (encoding != null) wlen = encoding.wordLength();
        else wlen = 1;

        lastLinePointer = this.filePointer;

        // Peeks one character without consuming it; false means nothing is left, and the saved
        // last line is cleared.
        if (!putNextCharIntoBuf()) {
            lastLine = null;
            lastLineByteCount = 0;
            return null;
        }
        
        lineCurrentColumn = 0;

        final int eollen;
        if (wlen == 1) {
            eollen = readLine8bit();
        } else if (wlen == 2) {
            eollen = readLine16bit();
        } else {
            throw new IOException (encoding.name() + " not supported by readLine");
        }
        ++lineCount;

        // For example three two-byte characters give 6 bytes.
        int numbytes = wlen * lineCurrentColumn;

        byte[] lineBuf = lineByteBuffer.array();
        String s = encoding == null ? 
            new String (lineBuf, 0, numbytes) :
                encoding.convert (lineBuf, 0, numbytes);
        if (grabLinesBuffer != null) {
            grabLinesBuffer.append (s).append ('\n');
        }
        lastLine = s;    

        // saveLine sizes lastLineBytes for the line plus terminator, so it must run before putEOL
        // writes the terminator after numbytes.
        saveLine(eollen, wlen, lineBuf, numbytes);

        // Reallocated only when the terminator size changes. A line ending at EOF (eollen 0) gets
        // an empty buffer.
        if (lastEOLByteBuffer == null || lastEOLByteBuffer.capacity() != wlen * eollen) {
            lastEOLByteBuffer = ByteBuffer.allocate (wlen * eollen);
        }
        // ByteBuffer.allocate starts big-endian, so the order is set for a new or reused buffer on
        // every line.
        setByteOrder(lastEOLByteBuffer);
        putEOL(eollen, wlen, numbytes);

        return s;
    }


    /**
     * Consumes the next line like readLine and counts it but keeps no text, so the skipped bytes
     * are not available to putBackLine; false at end of input, with lineCount unchanged.
     */
    public boolean skipLine() throws IOException {
        final int wlen;
        if (encoding != null) wlen = encoding.wordLength();
        else wlen = 1;

        lastLinePointer = this.filePointer;
        lastLine = null;
        lastLineByteCount = 0;
        lineCurrentColumn = 0;

        if (!putNextCharIntoBuf()) {
            return false;
        }

        final int eollen;
        if (wlen == 1) {
            eollen = skipLine8bit();
        } else if (wlen == 2) {
            eollen = skipLine16bit();
        } else {
            throw new IOException (encoding.name() + " not supported by skipLine");
        }
        ++lineCount;
        return true;
    }


    /**
     * Grows lastLineBytes only when the line plus wlen * eollen terminator bytes won't fit; only
     * the line is copied, leaving the terminator slots for putEOL.
     */
    private void saveLine(int eollen, int wlen, byte[] lineBuf, int numbytes) {
        if (lastLineBytes.length < numbytes+ wlen*eollen) {
            lastLineBytes = new byte [numbytes + wlen*eollen];
            lastLineByteCount = 0;
        } else {
            lastLineByteCount = 0;
        }
        System.arraycopy(lineBuf, 0, lastLineBytes, 0, numbytes);
        lastLineByteCount = numbytes;
    }

    /**
     * Writes the terminator after numbytes in lastLineBytes and into lastEOLByteBuffer, in
     * lineByteBuffer's byte order. It is rebuilt from its length: one character becomes '\n' and
     * two become "\r\n", whatever the input held. Example: a two-byte little-endian line "ab"
     * ended by "\n\r" has numbytes 4; bytes 4..7 become 0D 00 0A 00 and lastLineByteCount becomes
     * 8.
     */
    private void putEOL(int eollen, int wlen, int numbytes) {
        byte[] ll = lastLineBytes;
        if (eollen == 1) {   // \n
            if (wlen == 1) {
                ll[numbytes] = (byte) '\n';
            } else if (wlen == 2) {
                if (lineByteBuffer.order() == ByteOrder.BIG_ENDIAN) {
                    ll[numbytes] = 0;
                    ll[numbytes+1] = (byte) '\n';
                } else {
                    ll[numbytes] = (byte) '\n';
                    ll[numbytes+1] = 0;
                }
            } else if (wlen == 4) {
                if (lineByteBuffer.order() == ByteOrder.BIG_ENDIAN) {
                    ll[numbytes] = 0;
                    ll[numbytes+1] = 0;
                    ll[numbytes+2] = 0;
                    ll[numbytes+3] = (byte) '\n';
                } else {
                    ll[numbytes] = (byte) '\n';
                    ll[numbytes+1] = 0;
                    ll[numbytes+2] = 0;
                    ll[numbytes+3] = 0;
                }
            }
            setWord(lastEOLByteBuffer, 0, (int) '\n');
        } else if (eollen == 2) {
            if (wlen == 1) {
                ll[numbytes] = (byte) '\r';
                ll[numbytes+1] = (byte) '\n';
            }
            else if (wlen == 2) {
                if (lineByteBuffer.order() == ByteOrder.BIG_ENDIAN) {
                    ll[numbytes] = 0;
                    ll[numbytes+1] = (byte) '\r';
                    ll[numbytes+2] = 0;
                    ll[numbytes+3] = (byte) '\n';
                } else {
                    ll[numbytes] = (byte) '\r';
                    ll[numbytes+1] = 0;
                    ll[numbytes+2] = (byte) '\n';
                    ll[numbytes+3] = 0;
                }
            } else if (wlen == 4) {
                if (lineByteBuffer.order() == ByteOrder.BIG_ENDIAN) {
                    ll[numbytes] = 0;
                    ll[numbytes+1] = 0;
                    ll[numbytes+2] = 0;
                    ll[numbytes+3] = (byte) '\r';
                    ll[numbytes+4] = 0;
                    ll[numbytes+5] = 0;
                    ll[numbytes+6] = 0;
                    ll[numbytes+7] = (byte) '\n';
                } else {
                    ll[numbytes] = (byte) '\r';
                    ll[numbytes+1] = 0;
                    ll[numbytes+2] = 0;
                    ll[numbytes+3] = 0;
                    ll[numbytes+4] = (byte) '\n';
                    ll[numbytes+5] = 0;
                    ll[numbytes+6] = 0;
                    ll[numbytes+7] = 0;
                }
            }
            setWord(lastEOLByteBuffer, 0, (int) '\r');
            setWord(lastEOLByteBuffer, wlen, (int) '\n');
        }
        lastLineByteCount += eollen * wlen;
    }

    /**
     * Copies bytes from buf into lineByteBuffer until '\r' or '\n', then peeks the next byte and
     * consumes it too if it is the other end-of-line character. Returns the terminator length 0, 1
     * or 2. Consumed bytes are tallied in fp and written to filePointer in finally, also when a
     * read throws.
     */
    private int readLine8bit() throws IOException {
        int eollen = 0;
        long fp = this.filePointer;
        try {
            do {
                int preveol = 0;
                // Scans only what is buffered; with no terminator and no end of input, the outer
                // loop repeats over the refilled buffer.
                while (pos < count) {
                    byte b = buf[pos];
                    ++pos;
                    ++fp;
                    if (b == (int) '\r' || b == (int) '\n') {
                        preveol = b;
                        ++eollen;
                        break;
                    }
                    byte[] lineBuf = lineByteBuffer.array();
                    // Doubling keeps the copied bytes; a 200-byte line grows the buffer from 128
                    // to 256 at its 129th byte.
                    if (lineCurrentColumn >= lineBuf.length) {
                        byte[] tmp = new byte [(lineBuf.length << 1)];
                        System.arraycopy(lineBuf, 0, tmp, 0, lineCurrentColumn);
                        lineBuf = tmp;
                        this.lineByteBuffer = ByteBuffer.wrap (tmp);
                    }
                    lineBuf[lineCurrentColumn++] = b; 
                }
                // When pos reached count this refills buf; --pos then leaves the peeked byte
                // unread. At end of input pos is not moved.
                int c = super.read();
                if (c != -1)
                    --pos;
                if (preveol != 0) {
                    // Pairs "\r\n" and "\n\r" as one terminator; a repeated character is left for
                    // the next line.
                    if ((c == '\r' || c == '\n') && c != preveol) {
                        ++pos;
                        ++fp;
                        ++eollen;
                    }
                    return eollen;  // ok
                } else if (c == -1) {   // EOF
                    // End of input without a terminator: eollen 0 and the gathered bytes form the
                    // last line.
                    return eollen;
                }
            } while (true);

        } finally {
            this.filePointer = fp;
        }
    }

    /**
     * Same scan and terminator pairing as readLine8bit without copying line bytes.
     */
    private int skipLine8bit() throws IOException {
        int eollen = 0;
        long fp = this.filePointer;
        try {
            do {
                int preveol = 0;
                while (pos < count) {
                    byte b = buf[pos];
                    ++pos;
                    ++fp;
                    if (b == (int) '\r' || b == (int) '\n') {
                        preveol = b;
                        ++eollen;
                        break;
                    }
                }
                int c = super.read();
                if (c != -1)
                    --pos;
                if (preveol != 0) {
                    if ((c == '\r' || c == '\n') && c != preveol) {
                        ++pos;
                        ++fp;
                        ++eollen;
                    }
                    return eollen;  // ok
                } else if (c == -1) {   // EOF
                    return eollen;
                }
            } while (true);

        } finally {
            this.filePointer = fp;
        }
    }

    /**
     * Reads two-byte units through byteBuf, so '\r' and '\n' match only as whole units, such as 00
     * 0D big-endian or 0D 00 little-endian. Example: little-endian 41 00 0D 00 0A 00 gives one
     * character (2 bytes) and eollen 2.
     */
    private int readLine16bit() 
    throws IOException {
        int eollen = 0;
        long fp = this.filePointer;
        try {
            do {
                int preveol = 0;
                while (pos < count) {
                    int b = byteBuf.getShort(pos);
                    pos += 2;
                    fp += 2;
                    if (b == (int) '\r' || b == (int) '\n') {
                        preveol = b;
                        ++eollen;
                        break;
                    }
                    byte[] lineBuf = lineByteBuffer.array();
                    // Compares bytes, as each character takes two; the new wrapper needs
                    // setByteOrder because ByteBuffer.wrap starts big-endian.
                    if (2*lineCurrentColumn >= lineBuf.length) {
                        byte[] tmp = new byte [(lineBuf.length << 1)];
                        System.arraycopy(lineBuf, 0, tmp, 0, 2*lineCurrentColumn);
                        lineBuf = tmp;
                        this.lineByteBuffer = ByteBuffer.wrap (tmp);
                        setByteOrder(lineByteBuffer);
                    }
                    lineByteBuffer.putShort (2*lineCurrentColumn, (short) b);
                    ++lineCurrentColumn; 
                }
                // Peeks one unit: two super.read() calls get both bytes buffered, then the unit is
                // reread through byteBuf at pos-2 and pos moves back so it stays unread. If either
                // read hits end of input, c is -1.
                int c = super.read();
                if (c != -1) {
                    c = super.read();
                    if (c != -1) {
                        c = byteBuf.getShort(pos-2);
                        pos -= 2;
                    }
                }
                if (preveol != 0) {
                    if ((c == '\r' || c == '\n') && c != preveol) {
                        pos += 2;
                        fp += 2;
                        ++eollen;
                    }
                    return eollen;   // ok
                } else if (c == -1) {   // EOF
                    return eollen;
                }
            } while (true);

        } finally {
            this.filePointer = fp;
        }
    }

    /**
     * Same as readLine16bit without storing characters.
     */
    private int skipLine16bit() 
    throws IOException {
        int eollen = 0;
        long fp = this.filePointer;
        try {
            do {
                int preveol = 0;
                while (pos < count) {
                    int b = byteBuf.getShort(pos);
                    pos += 2;
                    fp += 2;
                    if (b == (int) '\r' || b == (int) '\n') {
                        preveol = b;
                        ++eollen;
                        break;
                    }
                }
                int c = super.read();
                if (c != -1) {
                    c = super.read();
                    if (c != -1) {
                        c = byteBuf.getShort(pos-2);
                        pos -= 2;
                    }
                }
                if (preveol != 0) {
                    if ((c == '\r' || c == '\n') && c != preveol) {
                        pos += 2;
                        fp += 2;
                        ++eollen;
                    }
                    return eollen;   // ok
                } else if (c == -1) {   // EOF
                    return eollen;
                }
            } while (true);

        } finally {
            this.filePointer = fp;
        }
    }

    /**
     * Returns the unit at byte index i unsigned: one byte for word length 1 or no encoding, two
     * bytes in bb's order for length 2, otherwise 0.
     */
    protected int getWord(ByteBuffer bb, int i) {
        if (encoding != null) {
            int wlen = encoding.wordLength();
            if (wlen == 1) 
                return bb.get(i) & 0xFFFF;
            else if (wlen == 2)
                return bb.getShort(i) & 0xFFFF;
            else return 0;
        } else {
            return bb.get(i) & 0xFFFF;
        }
        
    }

    /**
     * Stores c at byte index i as its low byte or as a two-byte unit in bb's order; other word
     * lengths write nothing. E.g. a big-endian buffer with word length 2 gets 00 0A at i and i+1
     * for '\n'.
     */
    protected void setWord(ByteBuffer bb, int i, int c) {
        if (encoding != null) {
            int wlen = encoding.wordLength();
            if (wlen == 1) 
                bb.put(i, (byte) (c & 0xFF)); 
            else if (wlen == 2)
                bb.putShort(i, (short) c);
        } else {
            bb.put(i, (byte) (c & 0xFF));
        }
    }

    /**
     * Reads wlen bytes through super.read, which refills buf if needed and leaves filePointer
     * alone, then steps pos back so the character stays unread.
     */
    private boolean putNextCharIntoBuf() 
    throws IOException {
        final int wlen = encoding != null ? encoding.wordLength() : 1;
        for (int i = 0; i < wlen; ++i) {
            if (super.read() == -1)
                return false;
        }
        pos -= wlen;
        return true;
    }
    
    
    public final int getLineCount() {
        return lineCount;
    }

    public final void putBackLine()
    throws IOException {
        putBackLine(0);
    }
   
    /**
     * Makes the last line (col 0), or its part from character col on, the next input, and
     * decrements lineCount. If those bytes still lie in buf before pos, pos just moves back over
     * them and the original bytes are read again; otherwise the missing front part is copied from
     * sbytes ahead of the buffered data.
     */
    public final void putBackLine (int col) 
    throws IOException {
        
        final byte[] sbytes;
        final int slen;

        if (col != 0) {
            sbytes = cutLastLine(col);
            slen = sbytes.length;
        } else {
            sbytes = lastLineBytes;
            slen = lastLineByteCount;
        }

        if (sbytes == null) {
            throw new IOException("no line to put back");
        }

        if (slen <= pos) {  // not exceeding current buffer
            pos -= slen;

            // Drops the first d bytes of an enlarged buf when all lie before pos. Example:
            // buf.length 4096, desiredBufsize 1024, pos 3500: d is 3072, the remaining count -
            // 3072 bytes move to a new 1024-byte array and pos becomes 428.
            int d = buf.length - desiredBufsize;

            if (d > 0 && d <= pos) {    // truncate backward
                byte[] buf2 = new byte [desiredBufsize];
                pos -= d;
                count -= d;
                System.arraycopy (buf, d, buf2, 0, count);
                buf = buf2;
                byteBuf = ByteBuffer.wrap (buf2);
                setByteOrder (byteBuf);
            }   
        } else {
            // Example: slen 10 with pos 4 after a refill gives d 6; buffered bytes shift up by 6,
            // sbytes[0..6) fill indexes 0 to 5, and pos becomes 0.
            int d = slen - pos;
            int count2 = count + d;
            byte[] buf2 = 
                (count2 <= buf.length) ? buf : new byte [count2];
            // System.arraycopy copies as if through a temporary array, so the overlapping shift
            // works when buf2 is buf.
            System.arraycopy (buf, 0, buf2, d, count);
            buf = buf2;
            byteBuf = ByteBuffer.wrap (buf2);
            setByteOrder (byteBuf);

            count = count2;
            pos = 0;

            for (int i = 0; i < d; i++) {
                buf[i] = sbytes[i];
            }
        }
        lineCurrentColumn = 0;
        filePointer -= slen;
        --lineCount;

        // Removes the put-back text and readLine's '\n'; for col != 0 cutLastLine already
        // shortened lastLine. Clamped at 0.
        if (grabLinesBuffer != null) {
            int n = grabLinesBuffer.length() - lastLine.length() - 1;
            grabLinesBuffer.setLength (n >= 0 ? n : 0);
        }
    }
    /**
     * Zeroes both counters without touching the buffer, so later offsets count from here.
     */
    protected final void resetFilePointer() {
        filePointer = 0;
        lineCount = 0;
    }

    public final long getFilePointer() {
        return filePointer;
    }

    /**
     * Checks types only; seek also asks markSupported, which ByteArrayInputStream always grants.
     */
    public boolean isSeekable() {
        return in instanceof SeekableInputStream || 
            in instanceof ByteArrayInputStream;
    }

    /**
     * Moves to byte offset p and sets the line count to lcount. Because && binds tighter than ||,
     * the direct path needs a SeekableInputStream or a mark-capable ByteArrayInputStream.
     */
    public void seek (long p, int lcount) 
    throws IOException {
        if ((in instanceof SeekableInputStream || 
                (in instanceof ByteArrayInputStream) 
                    && in.markSupported()) == false) {
            // Other streams only move forward: skip until filePointer reaches p, reading one byte
            // when skip makes no progress, until end of input. Going backward throws; delta 0
            // leaves lineCount as is.
            final long delta = p - getFilePointer();
            if (delta > 0) {
                long delta2 = delta;
                do {
                    if (skip (delta2) == 0 && read () == -1)
                        break;
                    delta2 = p - getFilePointer();
                } while (delta2 > 0);
                this.lineCount = lcount;
            } else if (delta < 0) {
                throw new IOException ("internal error: input stream is not seekable");
            }
            return;
        } else if (p == this.getFilePointer()) {
            return;
        }

        if (p >= 0 && p < count) pos = (int) p;
        else { count = pos = 0; }
        
        // Per-line state is cleared since it no longer matches the new position.
        lineCount = lcount;
        lineCurrentColumn = 0;
          
        lastLinePointer = 0;
        this.lastLine = null;
        this.lastLineByteCount = 0;

        filePointer = p;
        if (in instanceof SeekableInputStream) {
            SeekableInputStream sin = (SeekableInputStream) in;
            sin.seek (p);
        } else if (in.markSupported()) {
            in.reset();
            in.skip (p);
        }
        // empty the buffer
        count = pos = 0;
    }

    /**
     * Only a SeekableInputStream reports a length; other streams throw.
     */
    public long length() 
    throws IOException {
        if ((in instanceof SeekableInputStream) == false) {
            throw new IOException ("input stream is not seekable");
        } else {
            SeekableInputStream sin = (SeekableInputStream) in;
            return sin.length();
        }
    }

    public final Encoding getEncoding() {
        return encoding;
    }
    
    /**
     * Changes decoding for later lines and sets byteBuf and lineByteBuffer to the encoding's
     * order, big-endian when none is given; null keeps the current orders.
     */
    public final void setEncoding (Encoding enc) {
        encoding = enc;
        if (enc != null) {
            ByteOrder order = enc.order();
            if (order == null) order = ByteOrder.BIG_ENDIAN;
            byteBuf.order (order);
            lineByteBuffer.order (order);
        }
    }
    public final void setEncoding (String enc) {
        setEncoding (Encoding.forName (enc));
    }
    
    /**
     * Big-endian when no encoding or no order is known.
     */
    protected void setByteOrder(ByteBuffer bb) {
        ByteOrder order = encoding != null ? encoding.order() : null;
        if (order == null) {
            order = ByteOrder.BIG_ENDIAN;
        }
        bb.order (order);
    }
    
    /**
     * Returns lastLine's bytes from character col on plus the saved terminator, re-encoding with
     * the encoding's name or, if Java rejects it or none is set, the default charset; lastLine
     * becomes that suffix. Example: "abcdef", col 2, one-byte words, "\r\n": startbytes 2,
     * allbytes 6, result "cdef\r\n".
     */
    private byte[] cutLastLine (int col) {
        Encoding enc = getEncoding();
        String encname = enc != null ? enc.name() : null;
        String starts = lastLine.substring (0, col);
        byte[] startbytes = null;
        byte[] allbytes = null;
        
        if (encname != null) {
            try {
                startbytes = starts.getBytes (encname);
                allbytes = lastLine.getBytes (encname);
            } catch (UnsupportedEncodingException ex) {
                encname = null;
                // fallback to default Java String to bytes conversion
            }
        }
        if (encname == null) {
            startbytes = starts.getBytes();
            allbytes = lastLine.getBytes();
        }
        
        final byte[] sbytes;
        if (lastEOLByteBuffer != null) {
            int eollen = lastEOLByteBuffer.capacity();
            sbytes = new byte [allbytes.length - startbytes.length + eollen];
            System.arraycopy (allbytes, startbytes.length, sbytes, 0, sbytes.length - eollen);
            // rewind sets position 0 for the bulk get; the limit stays at capacity.
            lastEOLByteBuffer.rewind();
            lastEOLByteBuffer.get (sbytes, sbytes.length - eollen, eollen);
        } else {
            sbytes = new byte [allbytes.length - startbytes.length];
            System.arraycopy (allbytes, startbytes.length, sbytes, 0, sbytes.length);
        }       
        lastLine = lastLine.substring (col);
        return sbytes;
    }


    /**
     * "\r\n" only when keeporiginalLineEnding is set and the saved terminator's byte size isn't 1,
     * so with one-byte words, for a two-character terminator; otherwise "\n".
     */
    public String getLastEOL() {
        if (keeporiginalLineEnding && lastEOLByteBuffer.limit() != 1)
            return "\r\n";
        else return "\n";
    }
}
