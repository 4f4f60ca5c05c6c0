package beldetia.marvin.services.xmlrpcservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;
import beldetia.marvin.services.TestServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An XML-RPC service called through its ServiceHandler against a local server that reads the
 * methodCall and answers by hand-written methodResponse documents.
 */
public class XMLRPCServiceTest {

    private static TestServer server;
    private static String lastMethod;
    /**
     * Holds the type tag of each value in the last call, and is cleared for every request.
     */
    private static List<String> lastTypes = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer().on("/RPC2", exchange -> {
            String answer;
            try {
                Document call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                        new ByteArrayInputStream(TestServer.body(exchange).getBytes(StandardCharsets.UTF_8)));
                lastMethod = call.getElementsByTagName("methodName").item(0).getTextContent();
                // Every <value> element in the call is counted, so nested struct or array values
                // would be counted too. These tests send only scalars.
                NodeList values = call.getElementsByTagName("value");
                lastTypes.clear();
                int sum = 0;
                for (int i = 0; i < values.getLength(); i++) {
                    // a string may come without its <string> element
                    if (!(values.item(i).getFirstChild() instanceof Element)) {
                        lastTypes.add("string");
                        continue;
                    }
                    Element type = (Element) values.item(i).getFirstChild();
                    lastTypes.add(type.getTagName());
                    // Both integer tags are summed. Other types such as double add nothing.
                    if (type.getTagName().equals("i4") || type.getTagName().equals("int")) {
                        sum += Integer.parseInt(type.getTextContent());
                    }
                }
                if (lastMethod.equals("calc.add")) {
                    answer = "<params><param><value><int>" + sum + "</int></value></param></params>";
                } else if (lastMethod.equals("mol.info")) {
                    answer = "<params><param><value><struct>"
                            + "<member><name>formula</name><value><string>C2H6O</string></value></member>"
                            + "<member><name>mass</name><value><double>46.07</double></value></member>"
                            + "<member><name>rings</name><value><array><data><value><i4>5</i4></value>"
                            + "<value><i4>6</i4></value></data></array></value></member>"
                            + "</struct></value></param></params>";
                } else {
                    // A fault is returned with status 200. The client must detect it from the
                    // <fault> element.
                    answer = "<fault><value><struct><member><name>faultCode</name><value><int>4</int></value></member>"
                            + "<member><name>faultString</name><value><string>no such method " + lastMethod
                            + "</string></value></member></struct></value></fault>";
                }
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            TestServer.reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><methodResponse>" + answer + "</methodResponse>");
        });
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /**
     * Arguments are unnamed, because XML-RPC params are positional.
     */
    private static XMLRPCServiceDescriptor descriptor(String method, Class<?>... types) {
        XMLRPCServiceDescriptor d = new XMLRPCServiceDescriptor();
        d.setURL(server.url("/RPC2"));
        d.setMethodName(method);
        for (Class<?> type : types) {
            d.addArgument(ServiceArgument.createArgumentAs(null, type));
        }
        return d;
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(ServiceDescriptor d, Object... args) throws ServiceException {
        return ((ServiceHandler<ServiceDescriptor>) d.getServiceHandler()).callService(d, args);
    }

    @Test
    public void callsTheMethodAndReadsScalarsAndStructs() throws Exception {
        assertEquals(Integer.valueOf(5), call(descriptor("calc.add", Integer.class, Integer.class), 2, 3));
        assertEquals("calc.add", lastMethod);
        Map<?, ?> info = call(descriptor("mol.info", String.class), "CCO");
        assertEquals("C2H6O", info.get("formula"));
        assertEquals(46.07, (Double) info.get("mass"), 1e-9);
        // An array of i4 values is read as an Object[] of Integers.
        assertArrayEquals(new Object[] {5, 6}, (Object[]) info.get("rings"));
    }

    @Test
    public void longAndFloatArgumentsAreSentAsPlainXmlRpcTypes() throws Exception {
        // The base XML-RPC types have no 64-bit integer, so the Long 7 is expected as i4. 7 + 3 =
        // 10.
        assertEquals(Integer.valueOf(10), call(descriptor("calc.add", Long.class, Integer.class), 7L, 3));
        assertEquals(Arrays.asList("i4", "i4"), lastTypes);
        // Only the type tag is checked here: the Float is sent as double, and the sum is not used.
        call(descriptor("calc.add", Float.class), 1.5f);
        assertEquals(Arrays.asList("double"), lastTypes);
    }

    @Test
    public void faultIsAServiceException() throws Exception {
        try {
            call(descriptor("calc.nothing", Integer.class), 1);
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no such method calc.nothing"));
        }
    }
}
