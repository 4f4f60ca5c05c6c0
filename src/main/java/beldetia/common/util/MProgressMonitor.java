package beldetia.common.util;

/**
 * Reports the progress of a long task and tells the task whether the user cancelled it. A
 * monitor may have a child monitor for a sub-task, one level deeper.
 */
public interface MProgressMonitor {

    /** Starts a new task with the given note and progress bounds. */
    void initProgressMonitor(String note, int min, int max);

    /**
     * Sets the current progress value.
     * @return false if the task was cancelled, true otherwise
     */
    boolean setProgressValue(int x);

    /**
     * Upper progress bound, as given to initProgressMonitor or setMaximum.
     */
    int getMaximum();

    void setMaximum(int max);

    /** @return true if the user cancelled the task */
    boolean isCanceled();

    /** @return true if the progress is shown in a visible dialog */
    boolean isDialogVisible();

    /** @return a new monitor of the same kind, for a separate task */
    MProgressMonitor newInstance();

    /** @return the monitor of a sub-task, or null if this monitor has no child level */
    default MProgressMonitor getChild() {
        // Callers must handle null before reporting sub-task progress.
        return null;
    }

    /** @return the nesting level of this monitor, 0 for the top one */
    default int getLevel() {
        // Level 0 matches the default of having no child monitor.
        return 0;
    }
}
