/*
 * Cancels an idle task after a period with no activity: each touch cancels the pending
 * java.util.Timer job and schedules a fresh one, so the deadline is measured from the last touch.
 * When a job fires it clears currentTask under the instance lock and calls timeOut on the watched
 * task. After that, touch throws, while cancel quietly does nothing.
 */
package beldetia.jchem.cartridge.server.task;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskTimer {

    private static final Logger logger = Logger.getLogger(TaskTimer.class.getName());

    private Timer timer;
    private TimeWatchedTask task;
    private Date lastRescheduleDate;
    private int idleTimeout;
    private volatile TimerTask currentTask;

    /**
     * Package-private constructor used for the no-op timer: nothing is scheduled, task stays null
     * and the timeout is 0.
     */
    TaskTimer() {
        // A daemon timer thread does not keep the JVM alive on its own.
        timer = new Timer(true);
    }

    public TaskTimer(TimeWatchedTask task, int idleTimeout) throws IOException {
        this();
        this.task = task;
        if (idleTimeout <= 0)
            throw new IllegalArgumentException("Invalid timeout value: " + idleTimeout);
        this.idleTimeout = idleTimeout;
        // Example: a 30 second timeout touched at 10 s and 25 s expires at 55 s.
        scheduleForTimeout();
    }

    private void scheduleForTimeout() {
        if (currentTask != null)
            throw new IllegalStateException(this + " has a pending timer task");
        currentTask = new TimerTask() {
            public void run() {
                synchronized (TaskTimer.this) {
                    // TimerTask.cancel cannot stop a job that has already started, so a job that
                    // has been cancelled or replaced in the meantime sees it is no longer current
                    // and returns without timing out the task.
                    if (currentTask != this)
                        return;
                    currentTask = null;
                }
                if (logger.isLoggable(Level.INFO))
                    logger.info("Timer (timeout=" + idleTimeout + " for " + task
                            + " expired!");
                try {
                    task.timeOut();
                    if (logger.isLoggable(Level.INFO))
                        logger.info(task + " disposed as a result of timeout.");
                } catch (Throwable throwable) {
                    if (logger.isLoggable(Level.SEVERE))
                        logger.log(Level.SEVERE, "Error while disposing " + task, throwable);
                }
            }
        };
        if (logger.isLoggable(Level.FINEST))
            logger.finest("Scheduling timer task for " + task + " for " + idleTimeout + " seconds...");
        // idleTimeout is in seconds and Timer takes milliseconds.
        timer.schedule(currentTask, idleTimeout * 1000);
        lastRescheduleDate = GregorianCalendar.getInstance().getTime();
    }

    /**
     * Cancels the pending job and optionally schedules a new one; if the job has already fired,
     * rescheduling fails with IllegalStateException while a plain cancel returns.
     */
    private synchronized void touch(boolean reschedule) {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("Trying to cancel timer task " + task + " (reschedule=" + reschedule + ")...");
        if (currentTask == null) {
            if (logger.isLoggable(Level.FINE))
                logger.fine(this + " has no pending timer tasks anymore");
            if (reschedule)
                throw new IllegalStateException("Results are already unavailable (possibly due to idle timeout)");
            else
                return;
        }
        currentTask.cancel();
        currentTask = null;
        if (reschedule)
            scheduleForTimeout();
    }

    public void touch() {
        touch(true);
    }

    public void cancel() {
        touch(false);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("lastRescheduled=").append(lastRescheduleDate);
        sb.append(", timeout=").append(idleTimeout);
        return sb.toString();
    }

    public Integer getTimeout() {
        return idleTimeout;
    }

    public synchronized Date getLastRescheduleDate() {
        return lastRescheduleDate;
    }

}
