package beldetia.jchem.db;

/**
 * Updating a record created an exception.
 * The row that triggered the exception can be queried with the getRowData method.
 */
public class UpdateHandlerRowDataException extends UpdateHandlerException {
    private static final long serialVersionUID = -7274357064259684370L;
    /**
     * May be null, as the getter allows, when the failing row is not known.
     */
    private UpdateHandler.RowData rowData;

    /**
     * Constructs an <code>UpdateHandlerRowDataException</code> with <code>null</code>
     * as its error detail message and assigns it to a row (of single record insert).
     *
     * @param rowData the row data that triggered this exception.
     */
    public UpdateHandlerRowDataException(UpdateHandler.RowData rowData) {
        // The message is null, so the getMessage override begins with "null" when a cause is
        // present.
        super();
        this.rowData = rowData;
    }

    /**
     * Constructs an <code>UpdateHandlerRowDataException</code> with the specified detail message and assigns it to a row (of single record insert).
     *
     * @param message the detail message.
     * @param rowData the row data that triggered this exception.
     * @param cause the cause of this exception
     */
    public UpdateHandlerRowDataException(String message, UpdateHandler.RowData rowData, Throwable cause) {
        // The cause is kept so that the inherited getMessage appends its messages after this one.
        super(message, cause);
        this.rowData = rowData;
    }

    /**
     * Constructs an <code>UpdateHandlerRowDataException</code> with the specified detail message.
     *
     * @param message the detail message.
     * @param rowData the row data that triggered this exception. 
     */
    public UpdateHandlerRowDataException(String message, UpdateHandler.RowData rowData) {
        // No cause, so getMessage returns only this message.
        super(message);
        this.rowData = rowData;
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     *
     * @param rowData the row data that triggered this exception.
     * @param cause The cause (which is saved for later retrieval by the
     * {@link #getCause()} method).  (A <code>null</code> value is permitted, and
     * indicates that the cause is nonexistent or unknown.)
     */
    public UpdateHandlerRowDataException(UpdateHandler.RowData rowData, Throwable cause) {
        // Without an explicit message the Throwable(cause) constructor uses the cause's toString
        // as the detail message.
        super(cause);
        this.rowData = rowData;
    }

    /**
     * Returns the row that cased the exception or <code>null</code> when we do not know the row.
     *
     * @return the row that cased the exception or <code>null</code>.
     */
    public UpdateHandler.RowData getRowData() {
        // Lets batch insert callers find which row failed and skip or report it.
        return rowData;
    }
    
}
