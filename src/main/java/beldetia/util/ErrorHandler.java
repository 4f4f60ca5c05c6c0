package beldetia.util;

import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.MaxSearchFrequencyExceededException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Returns error codes and messages for the exceptions thrown by the library classes.
 * <br>Defined error values: NO_ERROR, UNIDENTIFIED_ERROR, etc...
 * <br>All of those can be used with
 * {@link #getError()} method to check which error occurred.
 */
public abstract class ErrorHandler 
{
    private static final Logger logger = Logger.getLogger(ErrorHandler.class.getName());

	/**
	 * Defined value for NO_ERROR<br>
	 * Used with {@link #getError()} method.
	 */
	public static final int NO_ERROR = 0;

	/**
	 * Defined value for UNIDENTIFIED_ERROR<br>
	 * Used with {@link #getError()} method.
	 */
	public static final int UNIDENTIFIED_ERROR =1;
	
	/**
	 * Defined value for MAX_SEARCH_FREQUENCY_EXCEEDED_ERROR<br>
	 * Used with {@link #getError()} method.
	 */
	public static final int MAX_SEARCH_FREQUENCY_EXCEEDED_ERROR = 2;
	
	/**
	 * Defined value for DATABASE_SEARCH_ERROR<br>
	 * Used with {@link #getError()} method.
	 */
	public static final int DATABASE_SEARCH_ERROR = 3;
	
	/**
	 * Defined value for MOL_FORMAT_ERROR<br>
	 * Used with {@link #getError()} method.
	 */
	public static final int MOL_FORMAT_ERROR = 4;
	
	/**
	 * Defined value for IO_ERROR<br>
	 * Used with {@link #getError()} method.
	 */
	public static final int IO_ERROR = 5;

	/**
	 * Defined value for CLASS_NOT_FOUND_ERROR<br>
	 * Used with {@link #getError()} method.
	 */
	public static final int CLASS_NOT_FOUND_ERROR = 7;
	
	/**
	 * Defined value for INSTANTIATION_ERROR<br>
	 * Used with {@link #getError()} method.
	 */
	public static final int INSTANTIATION_ERROR = 8;
	
	/**
	 * Defined value for ILLEGAL_ACCESS_ERROR<br>
	 * Used with {@link #getError()} method.
	 */
	public static final int ILLEGAL_ACCESS_ERROR = 9;
	
	/**
	 * Defined value for SQL_ERROR<br>
	 * Used with {@link #getError()} method.
	 */
	public static final int SQL_ERROR = 10;
	
	
	/**
	 * Volatile, so a failure recorded on one thread is visible to getError on another.
	 */
	protected volatile Throwable exception = null;


    /**
     * Returns the current exception that occured during the method calls
     * with a throwing alternative (without _NE postfix).
     *
     * @return The exception if something went wrong, <code>null</code> otherwise.
     */
    public Throwable getException() {
        return exception;
    }

    /**
	 * Returns the current error code that corresponds to the occured exception.
	 * @return The current error value defined by this class, or UNIDENTIFIED_ERROR if the occured exception has no corresponding value defined here,
	 * or NO_ERROR if no error occured.
	 */
	public int getError() {
		Throwable e = getException();
		if (e == null) {
			return NO_ERROR;
		}
		// MaxSearchFrequencyExceededException is checked before DatabaseSearchException, in case
		// it is a subtype of it.
		if (e instanceof MaxSearchFrequencyExceededException) {
			return MAX_SEARCH_FREQUENCY_EXCEEDED_ERROR;
		} else if (e instanceof DatabaseSearchException) {
			return DATABASE_SEARCH_ERROR;
		} else if (e.getClass().getName().indexOf("MolFormatException") != -1) {
			return MOL_FORMAT_ERROR;
		} else if (e instanceof IOException) {
			return IO_ERROR;
		} else if (e instanceof ClassNotFoundException) {
			return CLASS_NOT_FOUND_ERROR;
		} else if (e instanceof InstantiationException) {
			return INSTANTIATION_ERROR;
		} else if (e instanceof IllegalAccessException) {
			return ILLEGAL_ACCESS_ERROR;
		} else if (e instanceof SQLException) {
			return SQL_ERROR;
		} else {
			return UNIDENTIFIED_ERROR;
		}
	}
	
	/**
	 * Returns the error message that corresponds to the current exception.
	 * @return The error message, or null if there is no current exception.
	 */
	public String getErrorMessage() {
		Throwable e = getException();
		if (e != null) {
			return e.getMessage();
		} else {
			return null;
		}
	}

	/**
	 * Returns the stack trace text of the current exception.
	 * @return The stack trace text, or null if there is no current exception.
	 */
	public String getStackTrace() {
        String s = null;
		Throwable e = getException();
		if (e != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(os);
			e.printStackTrace(pw);
			// Closing the writer flushes it, and that is needed before the bytes are read below.
			pw.write("");
			try {
				pw.close();
				os.close();
			} catch (IOException ioe) {
                logger.throwing(getClass().getName(), "getStackTrace", ioe);
			}
			// Uses the platform's default charset, the same one PrintWriter used to write.
			s = new String(os.toByteArray());
		}
		return s;
	}

	/**
	 * Throws the current exception, if there is one.
	 */
	public void checkError() throws Throwable{
		Throwable e = getException();
		if (e != null) {
			throw e;
		}
	}


	/**
	 * Throws the current exception, if there is one.
	 * Non-Exception throwables are wrapped into an Exception.
	 */
	public void checkException() throws Exception {
		Throwable e = getException();
		// Logged even when e is null, which prints "null found".
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(e + " found");
		}
		if (e != null) {
			if (e instanceof Exception) {
				throw (Exception) e;
			} else {
				// Errors and other non-Exception throwables are wrapped so that callers only need
				// to catch Exception.
				e.printStackTrace();
				throw new Exception((e.getMessage() == null ? 
									 "Unknown error" : 
									 e.getMessage()) + 
									" (" + 
									e.getClass().getName() + 
									")");
			}
		}
	}
	
}
