package beldetia.alchemist;

import beldetia.alchemist.utils.SwingWorker;

import javax.swing.SwingUtilities;

/**
 * This abstract class is used for running linear tasks
 * Interested classes can access the information from this class, and monitor
 * the task
 */
public abstract class AlchemistTask implements Cloneable {

    // VARIABLES
    protected long lengthOfTask = 0;
    /**
     * Progress counter from 0 up to lengthOfTask; calculate is expected to advance it.
     */
    protected long current = 0;

    protected boolean done = false;
    protected boolean canceled = false;

    protected String statMessage;

    // current time variables
    protected long timeStart;
    protected long timeEnd;

    // CONSTANTS
    /**
     * The constant value indicates that a task's one of the stats can't
     * be determined
     */
    public static final String PROPERTY_VALUE_UNDETERMINABLE = "undeterminable";


    /**
     * Start the Task with default 5 priority
     */
    public void go() {
        go(5);
    }

    /**
     * Start the task
     *
     * @param priority the priority of the task
     */
    public void go(int priority) {
        SwingWorker worker = new SwingWorker(priority) {
            public Object construct() {
                // This reset runs on the worker thread, after initializeTask has already run on
                // the caller's thread.
                current = 0;
                done = false;
                canceled = false;
                statMessage = "";
                return new ActualTask();
            }

            public void finished() {
                super.finished();
                AlchemistTask.this.finished();
            }
        };
        // initializeTask runs on the calling thread before the worker starts, and can cancel the
        // run by setting canceled.
        lengthOfTask = initializeTask();
        if(!canceled) { // initializeTask may have canceled the task
            worker.start();
        } else {
            // finished is still called on the event thread when the task was cancelled early, so
            // cleanup code always runs.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    AlchemistTask.this.finished();
                }
            });
        }
    }

    /**
     * Returns the length of the task, this is the length of the progress bar
     * During the task this size shouldn't be changed!
     *
     * @return the length of the task
     */
    public long getLengthOfTask() {
        return lengthOfTask;
    }

    /**
     * Returns the current value of the progress indicator
     * <br>This value will take values between <code>0</code> and {@link AlchemistTask#getLengthOfTask()}
     *
     * @return the current value
     */
    public long getCurrent() {
        return current;
    }

    /**
     * Stops the task
     */
    public void stop() {
        // The end time is taken now; ActualTask overwrites it later if calculate goes on to
        // return.
        timeEnd = System.currentTimeMillis();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                AlchemistTask.this.finished();
            }
        });
        // Cancelling only sets a flag; calculate has to poll isCanceled to stop early, and
        // finished may run both here and again when the worker ends.
        canceled = true;
    }

    /**
     * Checks whether the task has finished its job (normally or not)
     *
     * @return true if the task has finished normally
     */
    public boolean isDone() {
        return done;
    }

    /**
     * Returns true if the task has been cancelled (by the user or
     * by a {@link AlchemistTask#stop()} method)
     *
     * @return true if the task has been stopped
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Returns the status message of the task
     *
     * @return the status message of the task
     */
    public String getMessage() {
        return statMessage;
    }

    /**
     * Initialization is called only once
     * The method should initialize the resources for the task ({@link AlchemistTask#calculate()})
     * This method is called <b>before</b> the actual task
     *
     * @return the length of the task, the value returned is the base of the progress bar
     */
    protected abstract long initializeTask();

    /**
     * Finalization of the method
     * This method can get(return)/release the resources for the task ({@link AlchemistTask#calculate()})
     * This method is called <b>after</b> the actual method
     */
    protected abstract void finished();

    /**
     * The actual work of the task, run in the background worker
     */
    protected abstract void calculate();

    /**
     * All the work runs inside the constructor, so building this object on the worker thread is
     * what carries out the task.
     */
    class ActualTask {

        ActualTask() {
            timeStart = System.currentTimeMillis();
            calculate();
            timeEnd = System.currentTimeMillis();
            done = true;
        }
    }

    protected String calcTime() {
        long elapsed = timeEnd - timeStart;
        return getFormattedTime(elapsed);
    }

    private String getFormattedTime(long time) {
        String formattedMessage = "";
        long newTime = time;
        // -1 marks an unknown time and is shown as the undeterminable constant.
        if(newTime != -1) {
            // The time is truncated to whole seconds, so 3725999 ms gives "1h 2m 5s". Hours are
            // not capped.
            newTime /= 1000; // get seconds
            int seconds = (int)(newTime % 60);
            newTime /= 60; // get minutes
            int minutes = (int)(newTime % 60);
            newTime /= 60; // get hours

            formattedMessage = newTime + "h "+ minutes +"m " + seconds + "s";
        } else {
            formattedMessage = PROPERTY_VALUE_UNDETERMINABLE;
        }

        return formattedMessage;
    }


    /**
     * Estimates the remaining time in milliseconds from the elapsed time,
     * or returns -1 if it can't be determined
     */
    protected long getEstimatedTimeAsLong() {
        long estimatedTime;
        // the calculation would divide by 0 (zero)
        if((lengthOfTask == 0) || (current == 0)) {
            estimatedTime = -1;
        } else {
            // remaining = elapsed / fraction - elapsed. For example 30000 ms elapsed at 25 of 100
            // gives 120000-30000 = 90000 ms.
            estimatedTime = (long)(((System.currentTimeMillis()-timeStart) / ((float)current/(float)lengthOfTask))-(System.currentTimeMillis()-timeStart));
        }

        return estimatedTime;
    }

    public String getEstimatedTime() {
        return getFormattedTime(getEstimatedTimeAsLong());
    }

    public String getElapsedTime() {
        return getFormattedTime(System.currentTimeMillis() - timeStart);
    }

    /**
     * Clone function
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
