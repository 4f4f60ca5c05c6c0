package beldetia.marvin.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends the requests of the HTTP based service handlers and reads their answers as text.
 * An HTTP status of 400 or above, or a connection failure, becomes a {@link ServiceException}
 * whose message tells the status and the start of the answer.
 */
public final class HttpTransport {

    /**
     * Takes the charset value without quotes; for example, text/xml; charset="ISO-8859-1" gives
     * ISO-8859-1.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\\s;\"]+)", Pattern.CASE_INSENSITIVE);

    /** Connect and read timeout in milliseconds. */
    private static final int TIMEOUT = 60000;

    private HttpTransport() {
    }

    /**
     * Sends a GET request.
     * @param url the address with its query
     * @return the body of the answer
     * @throws ServiceException if the request fails
     */
    public static String get(String url) throws ServiceException {
        return send(url, "GET", null, null, null);
    }

    /**
     * Sends a POST request.
     * @param url the address
     * @param contentType content type of the body, with its charset
     * @param body the body, written in UTF-8
     * @param headers further request headers, or null
     * @return the body of the answer
     * @throws ServiceException if the request fails
     */
    public static String post(String url, String contentType, String body, Map<String, String> headers)
            throws ServiceException {
        return send(url, "POST", contentType, body, headers);
    }

    private static String send(String address, String method, String contentType, String body,
            Map<String, String> headers) throws ServiceException {
        try {
            URLConnection connection = new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // The method is set only on HTTP connections; other URL schemes keep their default.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setRequestMethod(method);
            }
            if (body != null) {
                connection.setDoOutput(true);
                // This is set after the custom headers, so it replaces any Content-Type given in
                // headers.
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // A non-HTTP connection has no status and counts as 200.
            int status = connection instanceof HttpURLConnection
                    ? ((HttpURLConnection) connection).getResponseCode() : 200;
            // For 400 and above the error stream is read; it may be null, which gives empty text.
            InputStream in = status < 400 ? connection.getInputStream()
                    : ((HttpURLConnection) connection).getErrorStream();
            String text = in == null ? "" : read(in, charset(connection.getContentType()));
            // HttpStatusException is an IOException, so the catch below wraps it in a
            // ServiceException whose message holds the status and the cut body; the full body
            // stays reachable through the cause.
            if (status >= 400) {
                throw new HttpStatusException(status, text);
            }
            return text;
        } catch (IOException e) {
            throw new ServiceException("Service request to " + address + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Reads a stream as text and closes it.
     */
    public static String read(InputStream in, Charset charset) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at the end of the stream.
            for (int n; (n = input.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), charset);
        }
    }

    /**
     * Falls back to UTF-8 when there is no charset or it is not supported.
     */
    private static Charset charset(String contentType) {
        if (contentType != null) {
            Matcher m = CHARSET.matcher(contentType);
            if (m.find() && Charset.isSupported(m.group(1))) {
                return Charset.forName(m.group(1));
            }
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * An answer with an HTTP error status; the body is kept because services (SOAP, JSON-RPC)
     * describe their faults there.
     */
    public static final class HttpStatusException extends IOException {

        private static final long serialVersionUID = -1904587724395223453L;

        private final int status;
        private final String body;

        HttpStatusException(int status, String body) {
            // A body over 200 characters is cut to its first 200 plus "..."; an empty body gives
            // only "HTTP status 500", for example.
            super("HTTP status " + status + (body.isEmpty() ? "" : ": "
                    + (body.length() > 200 ? body.substring(0, 200) + "..." : body)));
            this.status = status;
            this.body = body;
        }

        public int getStatus() {
            return status;
        }

        public String getBody() {
            return body;
        }
    }
}
