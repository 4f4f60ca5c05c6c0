package beldetia.marvin.modelling.util;

import beldetia.common.util.MProgressMonitor;

/**
 * Progress reporting helpers of the modelling tools.
 */
public final class ProgressTools {

    private ProgressTools() {
    }

    /**
     * Drives a progress monitor; a cancel request from the monitor cancels the computation's
     * canceller.
     */
    public static class MProgressMonitorHolder {
        private final MProgressMonitor monitor;
        private final String note;
        private final TimeoutCancellerImpl canceller;
        /**
         * The maximum is kept so close() can set the progress to the end.
         */
        private int max;

        public MProgressMonitorHolder(MProgressMonitor monitor, String note, TimeoutCancellerImpl canceller) {
            this.monitor = monitor;
            this.note = note;
            this.canceller = canceller;
        }

        /** Starts the monitor with the range 0 to max. */
        public void init(int max) {
            this.max = max;
            monitor.initProgressMonitor(note, 0, max);
        }

        /** Sets the progress value; cancels the canceller if the user cancelled. */
        public void set(int value) {
            monitor.setProgressValue(value);
            // The monitor is checked on every set. The canceller may be null, and then a cancel
            // request only stops the monitor.
            if (monitor.isCanceled() && canceller != null) {
                canceller.cancel();
            }
        }

        /** Ends the progress (sets it to the maximum). */
        public void close() {
            // Before init this sets the value 0.
            monitor.setProgressValue(max);
        }
    }
}
