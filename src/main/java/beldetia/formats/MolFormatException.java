package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when a molecule file or string cannot be parsed. It may carry the line number of the
 * offending line, counted in the whole file and in the current record (-1 when unknown).
 */
public class MolFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Both numbers stay -1, meaning unknown, until a setter is called. The setters do not check
     * the value.
     */
    private int lineNumberInFile = -1;
    private int lineNumberInRecord = -1;

    public MolFormatException() {
    }

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public MolFormatException(Throwable cause) {
        super(cause);
    }

    /** @return the 1-based line number in the file, or -1 when unknown */
    public int getLineNumberInFile() {
        return lineNumberInFile;
    }

    public void setLineNumberInFile(int lineNumber) {
        lineNumberInFile = lineNumber;
    }

    /** @return the 1-based line number in the record, or -1 when unknown */
    public int getLineNumberInRecord() {
        return lineNumberInRecord;
    }

    public void setLineNumberInRecord(int lineNumber) {
        lineNumberInRecord = lineNumber;
    }
}
