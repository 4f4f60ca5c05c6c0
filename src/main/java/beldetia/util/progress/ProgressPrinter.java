/*
 * Writes progress text to standard output through static state shared by every instance: one
 * on/off switch and one throttle timestamp. As a listener, it overwrites the current console line
 * with each event's message, at most once per interval milliseconds. The plain print methods obey
 * only the switch, not the throttle.
 */
package beldetia.util.progress;

import java.io.IOException;

public class ProgressPrinter implements ProgressListener
{
    // carriage return followed by 79 spaces, blanks out the current console line
    private static final String CLEARLINE = "\r" + new String(new char[79]).replace("\0", " ");
    private static boolean enabled = true;
    private static long interval = 1000;
    /**
     * This is set at class load, so printOver calls within the first interval after loading print
     * nothing.
     */
    private static long lastPrinted = System.currentTimeMillis();

    @Override
    public void handleEvent(ProgressEventObject e)
    {
        try
        {
            printOver(e.message);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static void setEnabled(boolean value)
    {
        enabled = value;
    }

    public static long getProgressInterval()
    {
        return interval;
    }

    public static void setProgressInterval(long value)
    {
        interval = value;
    }

    public static void print(String line) throws IOException
    {
        if (enabled)
            System.out.print(line);
    }

    public static void printLine() throws IOException
    {
        if (enabled)
            System.out.println();
    }

    public static void printLine(String line) throws IOException
    {
        if (enabled)
            System.out.println(line);
    }

    public static void printOver(String line) throws IOException
    {
        if (enabled && line!=null)
        {
            // The comparison is strict: with an interval of 1000, a message 1000 ms after the last
            // print is dropped and one at 1001 ms prints. Dropped messages are lost, not deferred.
            if ((System.currentTimeMillis() - lastPrinted) > interval)
            {
                // Blanking first stops the tail of a longer previous message from showing after a
                // shorter one. Text beyond 79 characters is not blanked.
                System.out.write(CLEARLINE.getBytes());
                line = '\r' + line;
                System.out.write(line.getBytes());
                lastPrinted = System.currentTimeMillis();
            }
        }
    }
}
