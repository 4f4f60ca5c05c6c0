package beldetia.marvin.services.httpservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.services.AsyncCallback;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.TestServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An HTTP service called through its ServiceHandler against a local server that answers
 * "name-of-first-argument + second" for form parameters a and b.
 */
public class HTTPServiceTest {

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        // GET sends the form in the raw query and POST in the body. The reply is "METHOD
        // label=a+b".
        server = new TestServer().on("/sum", exchange -> {
            String form = "GET".equals(exchange.getRequestMethod())
                    ? exchange.getRequestURI().getRawQuery() : TestServer.body(exchange);
            Map<String, String> params = new HashMap<String, String>();
            for (String pair : form.split("&")) {
                // A limit of 2 keeps any further "=" inside the value.
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            TestServer.reply(exchange, 200, "text/plain; charset=UTF-8", exchange.getRequestMethod() + " "
                    + params.get("label") + "=" + (Integer.parseInt(params.get("a")) + Integer.parseInt(params.get("b"))));
        }).on("/broken", exchange -> TestServer.reply(exchange, 500, "text/plain", "internal trouble"));
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    private static HTTPServiceDescriptor descriptor(String path, String method) {
        HTTPServiceDescriptor d = new HTTPServiceDescriptor();
        d.setURL(server.url(path));
        d.setMethodName(method);
        // Argument names become form parameter names. Values given to callService fill them by
        // position: label, a, b.
        d.addArgument(ServiceArgument.createArgumentAs("label", null, String.class));
        d.addArgument(ServiceArgument.createArgumentAs("a", null, Integer.class));
        d.addArgument(ServiceArgument.createArgumentAs("b", null, Integer.class));
        return d;
    }

    @Test
    public void sendsTheArgumentsAsFormParametersByGetOrPost() throws Exception {
        HTTPServiceDescriptor get = descriptor("/sum", "GET");
        // "+", space and "é" must be encoded on the way out and decoded back; 2 + 3 = 5.
        assertEquals("GET a+b é=5", get.getServiceHandler().<String>callService(get, "a+b é", 2, 3));
        HTTPServiceDescriptor post = descriptor("/sum", "POST");
        // An unencoded "&" would split the pair. 5 + 7 = 12.
        assertEquals("POST x&y=12", post.getServiceHandler().<String>callService(post, "x&y", 5, 7));
    }

    @Test
    public void asynchronousCallReportsResultOrFailure() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        final AtomicReference<ServiceException> failure = new AtomicReference<ServiceException>();
        // A fresh latch for each call. /sum sets the result and /broken sets the failure.
        for (String path : new String[] {"/sum", "/broken"}) {
            final CountDownLatch done = new CountDownLatch(1);
            HTTPServiceDescriptor d = descriptor(path, "GET");
            // The asynchronous form takes the callback before the argument values.
            d.getServiceHandler().callService(d, new AsyncCallback<String>() {
                @Override
                public void onSuccess(String r) {
                    result.set(r);
                    done.countDown();
                }

                @Override
                public void onFailure(ServiceException caught) {
                    failure.set(caught);
                    done.countDown();
                }
            }, "s", 1, 1);
            // Fails if neither callback is called within 20 s.
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
        // 1 + 1 = 2.
        assertEquals("GET s=2", result.get());
        // The failure message carries both the status and the body the server sent.
        assertTrue(failure.get().getMessage(), failure.get().getMessage().contains("500")
                && failure.get().getMessage().contains("internal trouble"));
    }

    @Test
    public void wrongArgumentCountOrUnreachableServiceFails() throws Exception {
        HTTPServiceDescriptor d = descriptor("/sum", "GET");
        try {
            // One value where three arguments are declared.
            d.getServiceHandler().callService(d, "only one");
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage().contains("Wrong number of arguments"));
        }
        HTTPServiceDescriptor nowhere = descriptor("/sum", "GET");
        // An address that cannot be reached gives a ServiceException whose cause is the
        // IOException.
        nowhere.setURL("http://127.0.0.1:1/sum");
        try {
            nowhere.getServiceHandler().callService(nowhere, "s", 1, 2);
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getCause() instanceof java.io.IOException);
        }
    }
}
