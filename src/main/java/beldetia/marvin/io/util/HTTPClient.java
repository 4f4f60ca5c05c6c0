package beldetia.marvin.io.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Minimal HTTP client for the import services: posts a file as a multipart/form-data upload.
 */
public class HTTPClient {

    /**
     * Posts {@code data} as the form field {@code name} (a file part named {@code fileName} of
     * type {@code mimeType}) over the given connection and returns the response body.
     * @throws IOException if the upload fails or the server answers with an error status
     */
    public static InputStream post(URLConnection conn, String name, InputStream data,
                                   String fileName, String mimeType) throws IOException {
        // The boundary changes per call because it is taken from the nano time.
        String boundary = "----MarvinBoundary" + Long.toHexString(System.nanoTime());
        // Output must be enabled, and the method set, before getOutputStream opens the connection.
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        if (conn instanceof HttpURLConnection)
            ((HttpURLConnection) conn).setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // A null file name is sent as an empty filename, and a null type as
        // application/octet-stream.
        String head = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + (fileName == null ? "" : fileName) + "\"\r\n"
                + "Content-Type: " + (mimeType == null ? "application/octet-stream" : mimeType)
                + "\r\n\r\n";
        // Closing the stream ends the request body before the response is read.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(head.getBytes(StandardCharsets.UTF_8));
            // The data stream is read to its end but not closed, so the caller still owns it.
            data.transferTo(out);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        if (conn instanceof HttpURLConnection) {
            // getResponseCode completes the exchange. Status 400 and above becomes an IOException
            // that names the URL.
            int code = ((HttpURLConnection) conn).getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " from " + conn.getURL());
        }
        // The caller must close the returned response stream.
        return conn.getInputStream();
    }
}
