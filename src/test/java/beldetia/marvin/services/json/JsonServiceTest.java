package beldetia.marvin.services.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.TestServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A JSON-RPC service described by a Service Mapping Description, called through its
 * ServiceHandler against a local server.
 */
public class JsonServiceTest {

    /**
     * Started once for the class and shared by every test. Descriptors take its URLs, so it must
     * exist before any of them is built.
     */
    private static TestServer server;

    /**
     * "describe" overrides the top-level POST transport with GET and leaves "smiles" untyped,
     * which is read back as "string". "bulk" has an array parameter so that getParameters can
     * reject it. The "rpc" target is expected to resolve to /api/rpc on this server.
     */
    private static final String SMD = "{\"target\": \"rpc\", \"transport\": \"POST\", \"envelope\": \"JSON-RPC-2.0\","
            + " \"services\": {"
            + "  \"add\": {\"description\": \"Adds two integers\", \"parameters\": ["
            + "     {\"name\": \"a\", \"type\": \"integer\"}, {\"name\": \"b\", \"type\": \"integer\"}]},"
            + "  \"describe\": {\"transport\": \"GET\", \"parameters\": [{\"name\": \"smiles\"}, {\"name\": \"scale\", \"type\": \"number\"}]},"
            + "  \"bulk\": {\"parameters\": [{\"name\": \"rows\", \"type\": \"array\"}]}}}";

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer()
                .on("/api/service.smd", exchange -> TestServer.reply(exchange, 200, "application/json", SMD))
                .on("/api/rpc", exchange -> {
                    JsonObject request;
                    // A GET call carries method, params (as JSON text) and id in the query string,
                    // so it is rebuilt into the same object a POST body would give.
                    if ("POST".equals(exchange.getRequestMethod())) {
                        request = JsonParser.parseString(TestServer.body(exchange)).getAsJsonObject();
                    } else {
                        Map<String, String> q = new HashMap<String, String>();
                        // The raw query is split first and each value is decoded afterwards.
                        // Otherwise the "&" in "CC[O-] & +" would break the pair apart. Every pair
                        // must contain "=".
                        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                            // The limit of 2 keeps any "=" inside a value as part of that value.
                            String[] kv = pair.split("=", 2);
                            q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                        }
                        request = new JsonObject();
                        request.addProperty("method", q.get("method"));
                        request.add("params", JsonParser.parseString(q.get("params")));
                        request.addProperty("id", Integer.valueOf(q.get("id")));
                    }
                    JsonArray params = request.getAsJsonArray("params");
                    JsonObject response = new JsonObject();
                    // The id is echoed unchanged so the response matches the request.
                    response.add("id", request.get("id"));
                    String method = request.get("method").getAsString();
                    if (method.equals("add")) {
                        // Params are read by position, so argument names never reach the server.
                        response.addProperty("result", params.get(0).getAsInt() + params.get(1).getAsInt());
                    } else if (method.equals("describe")) {
                        JsonObject result = new JsonObject();
                        result.addProperty("smiles", params.get(0).getAsString());
                        // Scales a fixed mass. With scale 2.0 it gives 46.07 * 2.0 = 92.14, as
                        // asserted below.
                        result.addProperty("mass", 46.07 * params.get(1).getAsDouble());
                        JsonArray atoms = new JsonArray();
                        atoms.add("C");
                        atoms.add("C");
                        atoms.add("O");
                        result.add("atoms", atoms);
                        // 12345678901 exceeds Integer.MAX_VALUE (2147483647), so the client must
                        // read it as a Long.
                        result.addProperty("big", 12345678901L);
                        response.add("result", result);
                    } else {
                        JsonObject error = new JsonObject();
                        // -32601 is the JSON-RPC 2.0 "method not found" code.
                        error.addProperty("code", -32601);
                        error.addProperty("message", "Method not found: " + method);
                        response.add("error", error);
                    }
                    // Errors also return status 200, so the client must detect them from the
                    // "error" member.
                    TestServer.reply(exchange, 200, "application/json", response.toString());
                });
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /**
     * Arguments are named p0, p1, ... and need not match the SMD names, because the server reads
     * params by position.
     */
    private static JsonServiceDescriptor descriptor(String operation, JsonServiceDescriptor.Method method, int args) {
        JsonServiceDescriptor d = new JsonServiceDescriptor();
        d.setURL(server.url("/api/rpc"));
        d.setMethodName(operation);
        d.setRequestMethod(method);
        for (int i = 0; i < args; i++) {
            d.addArgument(ServiceArgument.createArgumentAs("p" + i, null, Object.class));
        }
        return d;
    }

    @Test
    public void callsJsonRpcByPostAndGet() throws Exception {
        JsonServiceDescriptor add = descriptor("add", JsonServiceDescriptor.Method.POST, 2);
        assertEquals(Integer.valueOf(5), add.getServiceHandler().callService(add, 2, 3));
        JsonServiceDescriptor describe = descriptor("describe", JsonServiceDescriptor.Method.GET, 2);
        // The text holds "&", "+", brackets and spaces, which must survive URL encoding in a GET
        // query.
        Map<?, ?> result = describe.getServiceHandler().callService(describe, "CC[O-] & +", 2.0);
        assertEquals("CC[O-] & +", result.get("smiles"));
        assertEquals(92.14, (Double) result.get("mass"), 1e-9);
        assertEquals(Arrays.asList("C", "C", "O"), result.get("atoms"));
        assertEquals(Long.valueOf(12345678901L), result.get("big"));
    }

    @Test
    public void errorOfTheServiceIsAServiceException() throws Exception {
        // Zero arguments: only the method name and an empty params list are sent.
        JsonServiceDescriptor d = descriptor("nosuch", JsonServiceDescriptor.Method.POST, 0);
        try {
            d.getServiceHandler().callService(d);
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Method not found: nosuch"));
        }
        try {
            // Called directly with a body that is not JSON, such as an HTML error page.
            JsonServiceHandler.readResult("<html>not json</html>");
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage().contains("not JSON"));
        }
    }

    @Test
    public void readsOperationsParametersAndTransportsOfTheDescriptor() throws Exception {
        JsonProcessor smd = new JsonProcessor();
        smd.setURI(server.url("/api/service.smd"));
        assertTrue(smd.isValid());
        assertEquals(server.url("/api/rpc"), smd.getServiceURL());
        // Operations come back in the order they appear in the SMD.
        assertArrayEquals(new String[] {"add", "describe", "bulk"}, smd.getOperations());
        assertEquals(JsonServiceDescriptor.Method.POST, smd.getMethod("add"));
        assertEquals(JsonServiceDescriptor.Method.GET, smd.getMethod("describe"));
        assertEquals("Adds two integers", smd.getDescription("add"));
        // "describe" has no description in the SMD, so null is returned rather than an empty
        // string.
        assertNull(smd.getDescription("describe"));
        List<String[]> params = smd.getParameters("describe");
        assertArrayEquals(new String[] {"smiles", "string"}, params.get(0));
        // The SMD type "number" maps to Double.
        assertEquals(Double.class, JsonProcessor.typeMap.get(params.get(1)[1]));
        try {
            smd.getParameters("bulk");
            fail("array parameters are not supported");
        } catch (ServiceException e) {
            assertTrue(e.getMessage().contains("array"));
        }
        try {
            // No handler serves this path, so loading fails and the processor must be left
            // invalid.
            smd.setURI(server.url("/api/missing.smd"));
            fail();
        } catch (ServiceException e) {
            assertTrue(!smd.isValid());
        }
    }
}
