package beldetia.jchem.file;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Progress writer.
 *
 */
public class ProgressWriter {

    private List<Logger> loggerList = new ArrayList<Logger>();
    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int INFO = 2;
    private static final long SECOND = 1000;
    private static final long MINUTE = 60000;
    private static final long HOUR = 3600000;
    private static final long DAY = 86400000;
    private long T0; //start of time measurement

    public interface Logger {
        public void addMessage(int level, String message, Throwable exception);
    }

    /**
     * Defaults to an empty note and a range of 1 to 1, so no remaining time is estimated until the
     * range is set.
     */
    public ProgressWriter()
    {
        this("",1,1);
    }
    
    public void addLogger(Logger logger) {
        loggerList.add(logger);
    }

    /**
     * With no loggers registered, messages go to standard error and the level is ignored.
     */
    public void log(int level, String message, Throwable exception) {
        if (loggerList.size() == 0) {
            System.err.println(message);
            if (exception != null) {
                exception.printStackTrace();
            }
        } else {
            Iterator i = loggerList.iterator();
            while (i.hasNext()) {
                ((Logger) i.next()).addMessage(level, message, exception);
            }
        }
    }
    
    //expected remaining time computation
    
    private long tExp = 0; //expected remaining time
    private long v; //current value
    private long remSeconds;
    private long remMinutes;
    private long remHours;
    private long remDays;
    
    long days;
    long hours;
    long minutes;
    long seconds;    
    
    private String tExpText = " ";
 
    protected long min;
    protected long max;
    protected String text = "";
    protected String note;
    private boolean canceled = false;
    
    public ProgressWriter(String note, long min, long max) {        
        this.min = min;
        this.max = max;
        v = min;
        this.note = note;
        T0 = System.currentTimeMillis();
    }
    
    /**
    * Returns progress
     *
     * @return progress
    */
    public long getProgress()
    {
        return v;
    }
    
    /**
     * Sets progress
     *
     * @param nv value to set
     */
    public void setProgress(long nv)
    {
        v=nv;    
        // At or outside either end of the range the estimate is cleared, so no remaining time
        // shows before the start or after completion.
        if(v<=min || v>=max) tExp = 0;
    }
    
    /**
     *  Increment progress value
     */
    public void incProgress() {
        setProgress(getProgress() + 1);        
    }
    
    public void setVisible(boolean visible) {
        
    }
    
    public void close() {
        
    }
    
    /**
     * Returns minimum value
     *
     * @return minimum value
     */
    public long getMinimum()
    {
        return min;
    }
    
    /**
     * Sets minimum value
     *
     * @param m minimum value
     */
    public void setMinimum(long m)
    {
        min=m;    
    }
    
    /**
     * Returns maximum value
     *
     * @return maximum value
     */
    public long getMaximum()
    {
        return max;
    }
    
    /**
     * Sets maximum value
     *
     * @param m maximum value
     */
    public void setMaximum(long m)
    {
        max=m;
    }
    
    /**
     * Sets additional text
     *
     * @param text additional text
     */
    public void setText(String text)
    {
        this.text=text;
    }
    
    /**
     * Returns additional text
     *
     * @return additional text
     */
    public String getText()
    {
        return text;
    }
    
    /**
     * Sets note text
     *
     * @param note note text
     */
    
    public void setNote(String note)
    {
        this.note=note;
    }
    
    /**
     * Returns note text
     *
     * @return note text
     */
    public String getNote()
    {
        return note;
    }
    
    public long getRemainingSeconds()
    {
        return remSeconds;
    }
    
    public long getRemainingMinutes()
    {
        return remMinutes;
    }
    
    public long getRemainingHours()
    {
        return remHours;
    }
    
    public long getRemainingDays()
    {
        return remDays;
    }        
    
    /**
     * Returns expected remaining time String
     *
     * @return expected remaining time String
     */        
    public String getExpTimeString()
    {
        // Recomputes from the clock on each call, so the text reflects elapsed time since
        // construction or the last reset.
        calcExpTime();
        if (tExp == 0) tExpText = " ";
        else {
            // Units switch at twice the next unit, so 90 seconds shows as "90 seconds" and 150
            // minutes shows in hours.
            if (tExp < 120 * SECOND) {
                tExpText = seconds + " seconds";
            } else if (tExp < 120 * MINUTE) {
                tExpText = minutes + " minutes " + getRemainingSeconds() + " seconds";
            } else if (tExp < 48 * HOUR) {
                tExpText = hours + " hours " + getRemainingMinutes() + " minutes";
            } else {
                tExpText = getRemainingDays() + " days " + getRemainingHours() + " hours";
            }
            tExpText = "Remaining time: " + tExpText;
        }
        return tExpText;
    }
    
    /**
     * Calculates the expected remaining time
     */
    public void calcExpTime()
    {
        long now = System.currentTimeMillis();
        long tElapsed = now - T0;
        // One is taken off the items still ahead; for example, with min 0, max 100, v 50 and 10 s
        // elapsed, 49 items are ahead, giving 10 s * 49 / 50 = 9.8 s.
        long countAhead = max - v - 1;
        long counted = v - min;
        
        // With nothing counted yet, the rate is unknown, so the estimate is zero instead of
        // dividing by zero.
        if (counted > 0) {
            tExp = (long) (tElapsed * ((double) (countAhead) / counted));
            days = tExp / DAY;
            hours = tExp / HOUR;
            minutes = tExp / MINUTE;
            seconds = tExp / SECOND;
            // The rem values are the leftovers within the next larger unit; for example, 3 700 000
            // ms gives 1 hour, 1 minute and 40 seconds.
            remSeconds = seconds - (minutes * 60);
            remMinutes = minutes - (hours * 60);
            remHours = hours - (days * 24);
            remDays = days;
        } else {
            tExp = 0;
            remSeconds = 0;
            remMinutes = 0;
            remHours = 0;
            remDays = 0;
        }
    }
    
    /**
     * Returns whether the progress is canceled or not
     *
     * @return <code>true</code> if canceled, <code>false</code> if not
     */
    public boolean isCanceled()
    {
        return canceled;
    }
    
    /**
     * Sets whether the progress is canceled or not
     *
     * @param value <code>true</code> to cancel,
     * <code>false</code> to not cancel.
     */    
    public void setCanceled(boolean value)
    {
        this.canceled=value;
    }            
    
    /**
     * Resets counters and expected remaining time
     */
    public void reset()
    {
        // Restarts timing from now and puts progress back to min, so later estimates ignore the
        // earlier run; min, max and the cancel flag are left unchanged.
        T0 = System.currentTimeMillis();
        remSeconds = 0;
        remMinutes = 0;
        remHours = 0;
        remDays = 0;
        days = 0;
        hours = 0;
        minutes = 0;
        seconds = 0;        
        v = min;
    }
    
    public void clear() {
        // Sets the note to a single space rather than to null or an empty string.
        setNote(" ");
    }    
}
