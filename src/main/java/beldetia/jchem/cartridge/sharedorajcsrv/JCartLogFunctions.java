package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.ErrorCache;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public abstract class JCartLogFunctions {
	/**
	 * Plain static flag with no synchronization; it only prevents recursion within one call chain.
	 */
	private static boolean serverSideLogCallPending;
	
//-----------ThreadLocal for determine current session --------
    private static final ThreadLocal<DbSession> tl = new ThreadLocal<DbSession>();

//-------------------------------------------------------------
    private final static SimpleDateFormat sdf =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /** Writes the message, extended with session info, to stderr and to the server side log. */
    public static void trace(String msg, Level level) throws SQLException {
        String logMsg = extendMsgWithSessionInfo(msg);
        writeToLog(logMsg, level);
    }

    /**
     * Helper method, thgue callng method can set the current session object.
     * @param dbSession the current session:
     *                  null argument lead to clear the current session info.
     */
    public static void setCurrent(DbSession dbSession) {
        tl.set(dbSession);
    }
    
    
    /**
     * Extend message with "[SessionID, RealUser, ImpersonatedUser]" part and a date prefix.
     */
    private static String extendMsgWithSessionInfo(String msg) throws SQLException {
        DbSession session = tl.get();
        StringBuffer sb = new StringBuffer("");

        if (session == null) {
            try {
                session = DbSessionBase.getJspSessionInstance();
            } catch (Throwable t) {
                for (int i = 0; i < t.getStackTrace().length; i++) {
                    sb.append(t.getStackTrace()[i]);
                    sb.append('\n');
                }
                sb.append(t.getClass().getName() + " " + t.getMessage());
                sb.append('\n');
            }
        }

        if (session != null) {
            sb.append("[");
            sb.append(session.getOracleSessionId()).append(", ");
            sb.append(session.getRealUser()).append(", ");
            sb.append(session.getImpersonatedUser()).append("]: ");
        }

        sb.append(msg);

        return setDateAsPrefix(sb.toString());
    }

    private static String setDateAsPrefix(String msg) {
        return sdf.format(new Date()) + " " + msg;
    }

    /** Unified access entry for different loggers. */
    private static void writeToLog(String msg, Level level) {
        // The message already carries session info, so it is not extended again for the server
        // side.
        traceKarg(msg, false);
        logServerSide(msg,level,false);
    }
    
    //------------------------------------------------------------------------

    /** Writes to stderr. */
    private static void traceKarg(String msg, boolean dateAsPrefix) {
        System.err.println(dateAsPrefix ? setDateAsPrefix(msg) : msg);
        System.err.flush();
    }
    
    private static void logServerSide(String message, Level level, boolean extendMsgWithSessionInfo) {
		if (level == Level.FINEST)
			return; // finest level is not sent to the server side
		// guards against recursive calls while a server side log call is in progress
		if (serverSideLogCallPending)
			return;
		serverSideLogCallPending = true;
		try {
			if (isServerSideJspLogEnabled()) {
				ErrorCache ec;
				ec = (ErrorCache)RmiDirectory.instance().getServer("ErrorCache");
				ec.addTraceToServerSideLog(new LogRecord(level, extendMsgWithSessionInfo ? extendMsgWithSessionInfo(message) : message));
			}
		} catch (Throwable t) {
			traceKarg("Error log can't be sent to server side: " + t.getMessage());
		} finally {
			serverSideLogCallPending = false;
		}
	}
    
    private static boolean isServerSideJspLogEnabled() throws Exception {
	    return new Boolean(AdminProperties.getProperty("serverSideJspLogEnabled"));
	}
    
    public static void traceKarg(String msg) {
        traceKarg(msg, true);
    }
    
    public static void trace(String msg) throws SQLException {
        trace(msg, Level.INFO);
    }

    public static String getTime()
    {
        Calendar cal = Calendar.getInstance();
        // HOUR is the 12-hour clock field, so afternoon times look the same as morning ones.
        return cal.get(Calendar.HOUR) + "." + cal.get(Calendar.MINUTE) + "." +
                cal.get(Calendar.SECOND) + ":" + cal.get(Calendar.MILLISECOND);
    }

    public static void putTime()
    {
        writeToLog(getTime(), Level.INFO);
    }

    /**
     * Writes message to server-side log through the ErrorCache server,
     * if server side logging is enabled.
     *
     * @param message the content of the logging message.
     * @param level   the log level.
     */
    public static void logServerSide(String message, Level level)
    {
        logServerSide(message, level, true);
    }

    public static void checkMemory(String checkPoint)
    {
        // gc is only a request, so the figures that follow are approximate.
        Runtime.getRuntime().gc();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        writeToLog("At '" + checkPoint + "': " + "totalMemory=" + totalMemory +
                   ", " + "freeMemory=" + freeMemory, Level.INFO);
    }

    public static String stackTrace(Throwable throwable)
    {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
    
    public static String toString(byte[] a) {
		if (a == null)
			return "null";
		int iMax = a.length - 1;
		if (iMax == -1)
			return "[]";

		StringBuffer sb = new StringBuffer();
		sb.append('[');
		// The loop has no end condition and stops through the return when i reaches iMax; the
		// empty case is handled above it.
		for (int i = 0;; ++i) {
			sb.append(a[i]);
			if (i == iMax)
				return sb.append(']').toString();
			sb.append(", ");
		}
	}

    
    public static String toString(int[] ia) {
		if (ia == null)
			return "null";
		final StringBuffer s = new StringBuffer();
		for (int i = 0; i < ia.length; ++i) {
			// Unlike toString(byte[]), this has no brackets or spaces, and an empty array gives
			// "".
			if (s.length() > 0)
				s.append(",");
			s.append(ia[i]);
		}
		return s.toString();
	}
    
    public static String toString(String[] array) {
        return StringAndIntAndFormatterUtils.flattenArray(array);
    }
}
