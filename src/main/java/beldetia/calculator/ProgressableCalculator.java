package beldetia.calculator;

import beldetia.common.util.MProgressMonitor;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

/**
 * Calculator which could have a running status which can have PropertyChange
 * event listeners. Also has a licence checker method.
 *
 */
public abstract class ProgressableCalculator<T, R> implements Calculator<T, R>, Licensable {

    /**
     * Property constant that represents the calculation progress.
     */
    public static final String PROGRESS = "Progress";

    /**
     * Property constant that represents the running state of the calculation.
     */
    public static final String RUNNING = "Running";
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private float lastProgress;
    private long lastSent;
    protected String licenseEnvironment;

    /**
     * Progress 1.0 is always sent, while other values are dropped unless more than 500 ms have
     * passed since the last send. lastSent starts at 0, so the first update goes out. Because
     * lastProgress starts at 0, a first value of 0 causes no event, since PropertyChangeSupport
     * ignores equal old and new values.
     */
    protected void sendProgress(float progress) {

        // sends only if there are listeners and either the progress is complete or 500 ms have passed
        if (propertyChangeSupport.hasListeners(PROGRESS) &&
                (progress == 1.0f || System.currentTimeMillis() > lastSent + 500)) {
            propertyChangeSupport.firePropertyChange(PROGRESS, lastProgress, progress);
            // The timestamp and last value are updated even when PropertyChangeSupport suppressed
            // the event as unchanged.
            lastSent = System.currentTimeMillis();
            lastProgress = progress;
        }
    }

    /**
     * Progress monitor for sending progress to clients.
     */
    public class CalculatorMProgressMonitor implements MProgressMonitor {

        int max = 100;

        int min = 0;

        final int rangeMax;

        final int rangeMin;

        public CalculatorMProgressMonitor(int min, int max) {
            // The range always covers at least 0..100. For example, min 10 and max 50 give range
            // 0..100, while min -20 and max 300 give -20..300.
            this(min, max, Math.min(0, min), Math.max(100, max));
        }

        public CalculatorMProgressMonitor(int min, int max, int rangeMin,
                                          int rangeMax) {
            initProgressMonitor("", min, max);
            this.rangeMax = rangeMax;
            this.rangeMin = rangeMin;

        }

        private float convert(int progressValue) {
            // Float division by the range width, with no shift by rangeMin. For range 0..100, 50
            // gives 0.5. Equal bounds give Infinity or NaN instead of an exception.
            return progressValue / (float)(rangeMax - rangeMin);
        }

        @Override
        public boolean setProgressValue(int x) {
            // x is relative to min and is capped at max. With min 10, max 60 and x 80, 60 is sent,
            // which is 0.6 on range 0..100.
            sendProgress(convert(Math.min(x + min, max)));
            return true;
        }

        @Override
        public void setMaximum(int v) {
            // v is relative to min and is capped at rangeMax. With min 10, rangeMax 100 and v 200,
            // max becomes 100.
            max = Math.min(v + min, rangeMax);
        }

        @Override
        public MProgressMonitor newInstance() {
            // The new monitor copies the current bounds and reports to the same calculator.
            return new CalculatorMProgressMonitor(min, max, rangeMin, rangeMax);
        }

        @Override
        public boolean isDialogVisible() {
            return false;
        }

        @Override
        public boolean isCanceled() {
            return ProgressableCalculator.this.isCancelled();
        }

        @Override
        public void initProgressMonitor(String note, int min, int max) {
            this.max = max;
            this.min = min;
        }

        @Override
        public int getMaximum() {
            // Returns the span relative to min, matching how setMaximum and setProgressValue
            // interpret their argument.
            return max - min;
        }

        @Override
        public int getLevel() {
            return 0;
        }

        @Override
        public MProgressMonitor getChild() {
            return null;
        }

    }

    /**
     * Volatile so that cancel() from another thread is seen by the calculating thread.
     */
    protected volatile boolean cancelled = false;

    protected volatile boolean running = false;

    public void cancel() {
        cancelled = true;
    }

    /**
     * Returns true if the calculation has been cancelled.
     *
     * @return the cancelled status.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns true if the calculation is running.
     *
     * @return the running status.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Called when the calculation starts.
     */
    protected void startCalculation() {
        // A cancel() issued before this call is discarded, because each run starts uncancelled.
        cancelled = false;
        running = true;

        // The old value is always false, so listeners get an event on every start, even if a run
        // was already marked running.
        if (propertyChangeSupport.hasListeners(RUNNING)) {
            propertyChangeSupport.firePropertyChange(RUNNING, false, true);
        }
    }

    /**
     * Called when the calculation has been cancelled.
     */
    protected void cancelCalculation() {
        cancelled = true;
    }

    /**
     * Called when the calculation is finished.
     */
    protected void finishCalculation() {
        // cancelled is left as it was, so isCancelled stays true after a cancelled run until the
        // next startCalculation.
        running = false;

        if (propertyChangeSupport.hasListeners(RUNNING)) {
            propertyChangeSupport.firePropertyChange(RUNNING, true, false);
        }
    }

    /**
     * Adds a listener to the calculator that will be notified when a property
     * changes.
     *
     * @param listener the object that is interested in the property change events
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Adds a listener to the calculator that will be notified when the specified
     * property changes. Supported property names: Progress, Running
     *
     * @param propertyName the name of the property to listen on
     * @param listener     the object that is interested in the property change events
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Remove the specified property change listener.
     *
     * @param listener the Property change listener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Remove a listener for a specified property.
     *
     * @param propertyName the name of the property that was listened on
     * @param listener     the PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Throws an IllegalArgumentException if the input data is invalid.
     *
     * @param data    input data
     * @param command calculator command
     * @param logger  logger
     * @throws java.lang.IllegalArgumentException if the input data is invalid
     */
    protected void checkData(T data, String command, CalculatorLogger logger) throws IllegalArgumentException {
        // If check throws, checkResults stays null and the data passes without an
        // IllegalArgumentException.
        List<CalculatorInputValidator.CalculatorError> checkResults = null;

        // exceptions thrown by the check are printed and otherwise ignored
        try {
            checkResults = check(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (checkResults != null && !checkResults.isEmpty()) {
            // Logging happens only for Molecule data with a logger. The logged exception is a
            // separate instance carrying the same message as the thrown one.
            if (logger != null && data instanceof Molecule) {
                logger.log((Molecule) data, command, new IllegalArgumentException(getErrorMessage(checkResults)));
            }
            throw new IllegalArgumentException(getErrorMessage(checkResults));
        }
    }

    /**
     * Gives an error message for check results
     *
     * @param checkResults check results
     * @return error message by summarizing error messages of all check result
     */
    protected String getErrorMessage(List<CalculatorInputValidator.CalculatorError> checkResults) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < checkResults.size(); i++) {
            builder.append(checkResults.get(i).getMessage());
            builder.append('\n');
        }

        // Messages are joined by newlines, and trim drops the trailing one. An empty list gives an
        // empty string.
        return builder.toString().trim();
    }

    @Override
    public final boolean isLicensed() {
        // licenseEnvironment is null until setLicenseEnvironment is called.
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }
    
    @Override
    public final void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * The returned name is the key used by both the license query and checkLicense.
     */
    public abstract String getProductName();

    /**
     * Checks that this plugin is licensed, and throws a LicenseException if it's not.
     * @throws beldetia.license.LicenseException if the plugin is not licensed.
     */
    protected final void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }
}
