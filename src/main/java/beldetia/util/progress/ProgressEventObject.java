/*
 * Immutable progress report from a source, carrying an optional message, a count and a completion
 * value. The shorter constructors fill the fields they omit with sentinel values.
 */
package beldetia.util.progress;

import java.util.EventObject;

public class ProgressEventObject extends EventObject
{
    private static final long serialVersionUID = 1L;
    /**
     * These fields are package-private, and ProgressPrinter reads message directly.
     */
    String message;
    int count;
    double completion;

    public ProgressEventObject(Object source, String message)
    {
        // An omitted message is null, and an omitted count or completion is -1 or -1.0, so readers
        // must test for these before use.
        this(source, message, -1, -1.0, false);
    }

    public ProgressEventObject(Object source, int count)
    {
        this(source, null, count, -1.0, false);
    }

    public ProgressEventObject(Object source, double completion)
    {
        this(source, null, -1, completion, false);
    }

    public ProgressEventObject(Object source, String message, int count, double completion)
    {
        this(source, message, count, completion, false);
    }

    public ProgressEventObject(
        Object source, String message, int count, double completion, boolean cancellable)
    {
        super(source);
        this.message = message;
        this.count = count;
        this.completion = completion;
    }

    public double getCompletion()
    {
        return completion;
    }

    public int getCount()
    {
        return count;
    }

    public String getMessage()
    {
        return message;
    }
}
