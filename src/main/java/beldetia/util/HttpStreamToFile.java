package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Saves a file uploaded in an HTTP multipart/form-data request body: the other form fields
 * become parameters, the file part is written into the upload directory (the temporary
 * directory by default) under the given name or a new unique one. The request is read by
 * {@link #readAndSaveRequest()}; {@link #getSavedData()} tells how much of it has been read, so
 * that another thread can show the progress.
 */
public class HttpStreamToFile {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private final String boundary;
    private final int length;
    private final InputStream in;
    private final File directory;
    private final String fileName;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    /**
     * Volatile, because the reading thread updates savedData while another thread polls it for
     * progress, and finished is set from outside to end the read loop.
     */
    private volatile int savedData;
    private volatile boolean finished;
    private File file;
    private String oldFileName;

    /**
     * @param boundaryLine the first line of the body: "--" and the boundary of the parts
     * @param length the length of the body
     */
    public HttpStreamToFile(String boundaryLine, int length, InputStream in) {
        this(boundaryLine, length, in, System.getProperty("java.io.tmpdir"));
    }

    public HttpStreamToFile(String boundaryLine, int length, InputStream in, String uploadDirectory) {
        this(boundaryLine, length, in, uploadDirectory, null);
    }

    /** @param fileName the name the file is saved as; null for a new unique name */
    public HttpStreamToFile(String boundaryLine, int length, InputStream in, String uploadDirectory,
            String fileName) {
        // Trimmed so that a trailing CR or LF of the first line does not become part of the
        // delimiter.
        this.boundary = boundaryLine.trim();
        this.length = length;
        this.in = in;
        this.directory = new File(uploadDirectory);
        this.fileName = fileName;
    }

    /** Reads the body, saves the file and collects the parameters. */
    public void readAndSaveRequest() throws IOException {
        // The whole body is held in memory before parsing. With a negative length the loop below
        // reads nothing.
        ByteArrayOutputStream body = new ByteArrayOutputStream(Math.max(length, 0));
        byte[] buf = new byte[8192];
        while (!finished && savedData < length) {
            // Never asks for more than the declared length, so bytes after the body stay in the
            // stream.
            int n = in.read(buf, 0, Math.min(buf.length, length - savedData));
            // If the stream ends early, the body is shorter than declared, and parsing keeps
            // whichever parts are complete.
            if (n < 0) {
                break;
            }
            body.write(buf, 0, n);
            savedData += n;
        }
        parse(body.toByteArray());
    }

    private void parse(byte[] data) throws IOException {
        // ISO-8859-1 maps bytes to chars one to one, so positions in the text are byte positions
        String text = new String(data, StandardCharsets.ISO_8859_1);
        String delimiter = boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            // A delimiter followed by "--" closes the body, and no part follows it.
            if (text.startsWith("--", start)) {
                break; // closing delimiter
            }
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, start);
            // A part needs a blank line ending its headers before the next delimiter. Otherwise
            // parsing stops, and the parts already read are kept.
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            String headers = text.substring(start, headersEnd);
            // Content starts after the CRLF CRLF and ends before the CRLF that precedes the next
            // delimiter.
            int contentStart = headersEnd + 4;
            Matcher name = NAME.matcher(headers);
            Matcher fn = FILENAME.matcher(headers);
            if (fn.find()) {
                // Backslashes become slashes first, so only the last path segment of the client's
                // name is kept, whatever separator the client used.
                oldFileName = new File(fn.group(1).replace('\\', '/')).getName();
                // With a fixed name, every file part writes the same file. createTempFile gives
                // each part its own file. Either way, file ends up as the last one written.
                file = fileName != null ? new File(directory, fileName)
                        : File.createTempFile("upload_", "_" + oldFileName, directory);
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(data, contentStart, next - contentStart);
                }
            } else if (name.find()) {
                // Field values are decoded as UTF-8 from the raw bytes, not taken from the
                // ISO-8859-1 text.
                parameters.put(name.group(1), new String(data, contentStart, next - contentStart,
                        StandardCharsets.UTF_8));
            }
            // Now points at the next delimiter itself (just past its CRLF), which the loop reads
            // as the start of the next part.
            pos = next + 2;
        }
    }

    /** The number of bytes of the request read so far. */
    public int getSavedData() {
        return savedData;
    }

    /** Stops reading the request (when set to true). */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /** The saved file, or null if the request held none. */
    public File getFile() {
        return file;
    }

    /** The name of the saved file. */
    public String getFileName() {
        return file == null ? null : file.getName();
    }

    /** The name of the file on the client. */
    public String getOldFileName() {
        return oldFileName;
    }

    public int getFileSize() {
        return file == null ? 0 : (int) file.length();
    }

    /** The content of the saved file as UTF-8 text. */
    public String getFileContent() {
        try {
            return file == null ? null : new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    /** The value of a form field, or null. */
    public String getParameter(String name) {
        return parameters.get(name);
    }
}
