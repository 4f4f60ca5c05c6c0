package com.beldetia.calculations.common;

import com.google.common.annotations.Beta;

/**
 * Observes the progress of an operation: the operation tells the amount of work it has done,
 * optionally the total first, hands parts of its work to sub-tasks, and ends with
 * {@link #done()}. The observer answers whether the operation is to be cancelled.
 */
@Beta
public interface SubProgressObserver extends CancelObserver {

    /** Tells the total amount of work; without it the progress is indeterminate. */
    void switchToDeterminate(long totalWork);

    /** Logs the given amount of work done. */
    void worked(long work);

    /**
     * Starts a sub-task that does the given amount of this operation's work; the amount counts as
     * done here when the sub-task is done.
     *
     * @return the observer of the sub-task
     */
    SubProgressObserver subTask(String name, long work);

    /** Tells that the operation is finished. */
    void done();
}
