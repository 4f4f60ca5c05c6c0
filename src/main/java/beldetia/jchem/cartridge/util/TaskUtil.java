/*
 * Lists the database's running tasks, finds one in a given JCC session by its user-assigned
 * operation ID or by a description fragment, and kills it through an admin function.
 * getTaskInfoList feeds both search methods, which hand the first match's id to killTask and
 * return its outcome, or false when nothing matches. getJccSessionId reads the current
 * connection's session ID, a value of the same kind the search methods compare against.
 * checkTaskKilledException sorts SQLExceptions into a narrow set it reports as true and rethrows
 * all others. Every statement and result set is closed in a finally block, so a failed query or
 * mapping does not leak them.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskUtil {

    private static final Logger logger = Logger.getLogger(TaskUtil.class.getName());

    private TaskUtil(){}

    /**
     * Checked exception for a query that must yield a row but returns none.
     */
    public static class TaskManagementException extends Exception {

        public TaskManagementException(String msg) {
            super(msg);
        }
    }

    /**
     * Runs the table function and maps each row to a TaskInfo in result order. No rows give an
     * empty list, never null.
     */
    public static List<TaskInfo> getTaskInfoList(Connection conn) throws SQLException {
        String sql = "select * from table(jcf.t_get_taskinfo())";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            List<TaskInfo> taskList = new ArrayList<TaskInfo>();

            ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    TaskInfo taskInfo = new TaskInfo();

                    taskInfo.id = rs.getInt("id");
                    taskInfo.userName = rs.getString("user_name");
                    taskInfo.description = rs.getString("description");
                    taskInfo.startTime = rs.getTimestamp("start_time");
                    // JDBC getLong and getInt return 0 for SQL NULL, so a missing memory estimate
                    // or timeout reads as 0.
                    taskInfo.memoryUsed = rs.getLong("estim_memory_use");
                    taskInfo.timeout = rs.getInt("timeout");
                    taskInfo.lastRescheduled = rs.getTimestamp("last_rescheduled");
                    taskInfo.jccSessionId = rs.getString("jcc_session_id");
                    taskInfo.userAssignedOpId = rs.getString("user_assigned_op_id");

                    taskList.add(taskInfo);
                }
            }
            finally {
                rs.close();
            }
            
            return taskList;
        }
        finally {
            pstmt.close();
        }
    }

    /**
     * Returns the first column of the first row, which may be null if the function yields NULL. An
     * empty result throws instead of returning null.
     */
    public static String getJccSessionId(Connection conn) throws SQLException, TaskManagementException {
        String sql = "select jchem_core_pkg.get_jcc_session_id from dual";
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                if (rs.next()) {
                    return rs.getString(1);
                }
                else {
                    throw new TaskManagementException("No JCC session ID returned");
                }
            }
            finally {
                rs.close();
            }
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Loads the whole task list and kills only the first task in list order whose session and
     * operation IDs both match. Any later duplicate is left running.
     */
    public static boolean killTaskByOpId(Connection conn, String jccSessionId, String userAssignedOpId) throws SQLException, TaskManagementException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("jccSessionId=" + jccSessionId + ", userAssignedOpId=" + userAssignedOpId);
        }

        List<TaskInfo> taskList = getTaskInfoList(conn);
        for (TaskInfo taskInfo : taskList) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Processing " + taskInfo + "...");
            }

            // equals is called on the task's fields, so a row with a null session ID or operation
            // ID is skipped here.
            if (taskInfo.jccSessionId != null && taskInfo.jccSessionId.equals(jccSessionId) &&
                taskInfo.userAssignedOpId != null && taskInfo.userAssignedOpId.equals(userAssignedOpId)) {
                return killTask(conn, taskInfo.id);
            }
        }
        if (logger.isLoggable(Level.INFO)) {
            // The new Exception is only passed to the logger to record the caller's stack trace.
            // It is never thrown.
            logger.log(Level.INFO, "Couldn't find task: jccSessionId=" + jccSessionId + ", userAssignedOpId=" + userAssignedOpId, new Exception());
        }
        return false;
    }

    /**
     * Matches by substring, so the first task in this session whose description contains the
     * fragment is killed. For example, fragment "search" matches "substructure search on T1".
     */
    public static boolean killTaskByDescFragm(Connection conn, String jccSessionId, String descFragment) throws SQLException, TaskManagementException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("jccSessionId=" + jccSessionId + ", descFragment=" + descFragment);
        }

        List<TaskInfo> taskList = getTaskInfoList(conn);
        for (TaskInfo taskInfo : taskList) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Processing " + taskInfo + "...");
            }

            // An empty descFragment matches every description in this session. A row with a null
            // session ID is skipped.
            if (taskInfo.jccSessionId != null && taskInfo.jccSessionId.equals(jccSessionId) &&
                taskInfo.description.contains(descFragment)) {
                return killTask(conn, taskInfo.id);
            }
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Couldn't find task: jccSessionId=" + jccSessionId + ", descFragment=" + descFragment, new Exception());
        }
        return false;
    }

    /**
     * @return true if task successfully killed, otherwise false
     * @throws TaskManagementException if no result set was returned
     */
    public static boolean killTask(Connection conn, long taskId) throws SQLException, TaskManagementException {
        // A function result of 1 gives true. Any other value gives false, including SQL NULL,
        // which getInt reads as 0.
        String sql = "select jcc_admin.kill_task(?) from dual";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            pstmt.setLong(1, taskId);

            ResultSet rs = pstmt.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getInt(1) == 1;
                }
                else {
                    throw new TaskManagementException("No result set for "+sql);
                }
            }
            finally {
                rs.close();
            }
        }
        finally {
            pstmt.close();
        }
    }

    /**
     * Returns true only for error code 29902, 29903 or 29904 whose message also contains
     * "ORA-20107". For example, 29903 with that text gives true, while 29902 without it is
     * rethrown. It never returns false: any other exception is thrown again unchanged.
     */
    public static boolean checkTaskKilledException(Connection conn, SQLException sqlException) throws SQLException {

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "checking exception", sqlException);
        }

        if (sqlException.getErrorCode() == 29902 &&
            sqlException.getMessage().contains("ORA-20107")) {
            return true;
        }
        if (sqlException.getErrorCode() == 29903 &&
            sqlException.getMessage().contains("ORA-20107")) {
            return true;
        }
        if (sqlException.getErrorCode() == 29904 &&
            sqlException.getMessage().contains("ORA-20107")) {
            return true;
        }
        throw sqlException;
    }

}
