package beldetia.marvin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server on a free port of this machine, standing in for a remote web service in the
 * tests.
 */
public final class TestServer implements AutoCloseable {

    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Started at once. Handlers added afterwards with on still take effect.
        server.start();
    }

    /** Answers requests to the path by the handler. */
    public TestServer on(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    /** The URL of a path on this server. */
    public String url(String path) {
        // The port is read from the bound address because it is only known after binding.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static String body(HttpExchange exchange) throws IOException {
        // Reads the whole request body and decodes it as UTF-8.
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // Headers go before the body, with the exact byte length. An empty text gives length 0,
        // which HttpServer treats as a chunked body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        // Stops without waiting for exchanges still open.
        server.stop(0);
    }
}
