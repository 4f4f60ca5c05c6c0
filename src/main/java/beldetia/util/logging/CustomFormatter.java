package beldetia.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One-line log format for command line tools: {@code LEVEL: message}, followed by the stack trace
 * of the attached exception, if any.
 */
public class CustomFormatter extends Formatter {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        // The level's non-localized name, then the message with its parameters filled in, ended by
        // the platform line separator.
        sb.append(record.getLevel().getName()).append(": ").append(formatMessage(record)).append(LINE_SEPARATOR);
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            record.getThrown().printStackTrace(pw);
            pw.flush();
            // The stack trace ends with its own line breaks, so no separator is appended.
            sb.append(sw);
        }
        return sb.toString();
    }
}
