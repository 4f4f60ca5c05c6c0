/*
 * Chooses a timeout for a time-watched task and holds either a real TaskTimer or a do-nothing
 * timer, forwarding touch, cancel and the getters to it. An explicit timeout other than -1 wins.
 * Otherwise the key "<simple class name>.timeout" is read from JccConfig, then
 * "scanresult.timeout", then 0. Any result of 0 or less selects the no-op timer, so the task never
 * times out.
 */
package beldetia.jchem.cartridge.server.task;

import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskTimerAdapter {

    private static final Logger logger = Logger.getLogger(TaskTimerAdapter.class.getName());

    public static final String GLOBAL_TIMEOUT_KEY = "scanresult.timeout";
    /**
     * Zero disables the timeout, because zero selects the no-op timer.
     */
    public static final int DEFAULT_GLOBAL_TIMEOUT = 0;

    private TaskTimer timer;

    protected TaskTimerAdapter(TimeWatchedTask task, int timeOutInSeconds) throws IOException {
        timer = createTimer(task, timeOutInSeconds);
    }

    /**
     * After an expiry, cancel is a no-op, so disposing an expired task does not throw.
     */
    public void dispose() throws Exception {
        timer.cancel();
    }

    private TaskTimer createTimer(TimeWatchedTask task, int optionTimeout) throws IOException {
        int effectiveTimeout = getTimeout(optionTimeout);
        if (effectiveTimeout <= 0)
            return createNullTimer();
        return new TaskTimer(task, effectiveTimeout);
    }

    private int getTimeout(int timeout) throws IOException {
        if (timeout != -1)
            return timeout;
        return getTimeoutFromConfig();
    }

    //resource specific timeout property has greater precedence than the global one
    private int getTimeoutFromConfig() throws IOException {
        // Only a value above -1 counts, so setting the resource key to -1 falls through to the
        // global key; a non-numeric value throws NumberFormatException.
        int t = getResourceSpecificTimeout();
        int timeout = t > -1 ? t : getGlobalTimeout();
        if (logger.isLoggable(Level.FINER))
            logger.finer("Returning " + timeout + "...");
        return timeout;
    }

    private int getGlobalTimeout() throws IOException {
        int timeout = DEFAULT_GLOBAL_TIMEOUT;
        String s = JccConfig.getInstance().getProperty(GLOBAL_TIMEOUT_KEY);
        if (s != null)
            timeout = Integer.parseInt(s);
        if (logger.isLoggable(Level.FINER))
            logger.finer("Returning " + timeout + "...");
        return timeout;
    }

    private int getResourceSpecificTimeout() throws IOException {
        // The key uses the runtime class name after the last dot, so a subclass named
        // RemoteScanResult reads "RemoteScanResult.timeout".
        String srName = getClass().getName();
        int lastDotPos = srName.lastIndexOf('.');
        String s = JccConfig.getInstance().getProperty(srName.substring(lastDotPos+1) + ".timeout");
        if (s == null)
            return -1;
        return Integer.parseInt(s);
    }

    /**
     * Anonymous subclass that ignores touch and cancel and reports null timeout and reschedule
     * date, so callers work the same with or without a limit.
     */
    private static TaskTimer createNullTimer() {
        return new TaskTimer() {
            public void touch() {
            }

            public void cancel() {
            }

            public Integer getTimeout() {
                return null;
            }

            public Date getLastRescheduleDate() {
                return null;
            }
        };
    }

    public void touch() {
        timer.touch();
    }

    public Integer getTimeout() {
        return timer.getTimeout();
    }

    public Date getLastRescheduleDate() {
        return timer.getLastRescheduleDate();
    }

    /**
     * A null timeout from the no-op timer is shown as -1.
     */
    public String toString() {
        long timeout = -1;
        if (timer != null) {
            Integer to = timer.getTimeout();
            timeout = to == null ? -1 : (long) to.intValue();
        }
        Date lastRescheduleDate = null;
        if (timer != null)
            lastRescheduleDate = timer.getLastRescheduleDate();
        return getClass().getName() + "[super=" + super.toString()
                + ",timeout=" + timeout + ",lastRescheduled=" + lastRescheduleDate + "]";
    }

}
