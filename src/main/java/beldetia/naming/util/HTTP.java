package beldetia.naming.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP access of the naming engine's lookup services.
 */
public class HTTP {

    private static final int TIMEOUT_MS = 15000;

    private HTTP() {
    }

    /**
     * Reads the document at the URL as UTF-8 text.
     * @throws IOException if it cannot be read or the server answers with an error status
     */
    public static String readURL(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Both limits are 15 s. A server that stalls ends in a SocketTimeoutException, which is an
        // IOException.
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        try {
            // Reading the status opens the connection. Error statuses are rejected before any body
            // is read.
            int status = con.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole body is held in memory before decoding.
                in.transferTo(out);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including errors and timeouts.
            con.disconnect();
        }
    }
}
