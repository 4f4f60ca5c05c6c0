package beldetia.marvin.services.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.TestServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.TreeNode;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SOAP service described by a WSDL document (document/literal, wrapped), called through its
 * ServiceHandler against a local server that reads the request envelope.
 */
public class SoapServiceTest {

    private static final String NS = "urn:test:calc";
    private static TestServer server;
    /**
     * Written by the server handler and read by a test once the call returns.
     */
    private static String lastAction;

    /**
     * A method rather than a constant, because the soap:address needs server.url(). It runs only
     * when the WSDL is requested, after start. The "store" operation takes an element of type
     * tns:Item, so its input is not made of simple parameters.
     */
    private static String wsdl() {
        return "<?xml version=\"1.0\"?>"
                + "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + NS + "\" targetNamespace=\"" + NS + "\">"
                + "<types><xsd:schema targetNamespace=\"" + NS + "\" elementFormDefault=\"qualified\">"
                + "<xsd:element name=\"add\"><xsd:complexType><xsd:sequence>"
                + "<xsd:element name=\"a\" type=\"xsd:int\"/><xsd:element name=\"b\" type=\"xsd:int\"/>"
                + "</xsd:sequence></xsd:complexType></xsd:element>"
                + "<xsd:element name=\"addResponse\"><xsd:complexType><xsd:sequence>"
                + "<xsd:element name=\"sum\" type=\"xsd:int\"/></xsd:sequence></xsd:complexType></xsd:element>"
                + "<xsd:element name=\"store\"><xsd:complexType><xsd:sequence>"
                + "<xsd:element name=\"item\" type=\"tns:Item\"/></xsd:sequence></xsd:complexType></xsd:element>"
                + "</xsd:schema></types>"
                + "<message name=\"addIn\"><part name=\"parameters\" element=\"tns:add\"/></message>"
                + "<message name=\"addOut\"><part name=\"parameters\" element=\"tns:addResponse\"/></message>"
                + "<message name=\"storeIn\"><part name=\"parameters\" element=\"tns:store\"/></message>"
                + "<portType name=\"CalcPort\">"
                + "<operation name=\"add\"><documentation>Adds two integers</documentation>"
                + "<input message=\"tns:addIn\"/><output message=\"tns:addOut\"/></operation>"
                + "<operation name=\"store\"><input message=\"tns:storeIn\"/><output message=\"tns:addOut\"/></operation>"
                + "</portType>"
                + "<binding name=\"CalcBinding\" type=\"tns:CalcPort\">"
                + "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
                + "<operation name=\"add\"><soap:operation soapAction=\"urn:add\"/>"
                + "<input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation>"
                + "<operation name=\"store\"><soap:operation soapAction=\"urn:store\"/>"
                + "<input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation>"
                + "</binding>"
                + "<service name=\"CalcService\"><port name=\"CalcSoap\" binding=\"tns:CalcBinding\">"
                + "<soap:address location=\"" + server.url("/soap") + "\"/></port></service>"
                + "</definitions>";
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer()
                .on("/calc.wsdl", exchange -> TestServer.reply(exchange, 200, "text/xml", wsdl()))
                .on("/soap", exchange -> {
                    // The SOAPAction header is recorded so a test can check the quoted value taken
                    // from the binding.
                    lastAction = exchange.getRequestHeaders().getFirst("SOAPAction");
                    String answer;
                    int status = 200;
                    try {
                        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                        // Without namespace awareness, getElementsByTagNameNS finds no elements.
                        // This also checks that the client qualifies "a" and "b" with NS, as
                        // elementFormDefault="qualified" asks.
                        f.setNamespaceAware(true);
                        Document request = f.newDocumentBuilder().parse(new ByteArrayInputStream(
                                TestServer.body(exchange).getBytes(StandardCharsets.UTF_8)));
                        Element a = (Element) request.getElementsByTagNameNS(NS, "a").item(0);
                        Element b = (Element) request.getElementsByTagNameNS(NS, "b").item(0);
                        int sum = Integer.parseInt(a.getTextContent()) + Integer.parseInt(b.getTextContent());
                        // A negative sum triggers a fault with status 500, as SOAP 1.1 uses for
                        // faults. For example, 2 + -3 = -1 gives "negative sum -1".
                        if (sum < 0) {
                            status = 500;
                            answer = "<soap:Fault><faultcode>soap:Client</faultcode>"
                                    + "<faultstring>negative sum " + sum + "</faultstring></soap:Fault>";
                        } else {
                            answer = "<r:addResponse xmlns:r=\"" + NS + "\"><r:sum>" + sum + "</r:sum></r:addResponse>";
                        }
                    } catch (Exception e) {
                        throw new java.io.IOException(e);
                    }
                    TestServer.reply(exchange, status, "text/xml; charset=UTF-8",
                            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                            + answer + "</soap:Body></soap:Envelope>");
                });
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    private static SoapServiceDescriptor descriptor() {
        SoapServiceDescriptor d = new SoapServiceDescriptor();
        // The WSDL is read from one URL and the call goes to the endpoint set by setURL.
        d.setWsdlURI(server.url("/calc.wsdl"));
        d.setNameSpace(NS);
        d.setWebServiceName("CalcService");
        d.setPortName("CalcSoap");
        d.setMethodName("add");
        d.setURL(server.url("/soap"));
        d.addArgument(ServiceArgument.createArgumentAs("a", null, Integer.class));
        d.addArgument(ServiceArgument.createArgumentAs("b", null, Integer.class));
        return d;
    }

    @Test
    public void callsTheOperationOfTheWsdl() throws Exception {
        SoapServiceDescriptor d = descriptor();
        // With no return types set, the result comes back as the element's text, "5".
        assertEquals("5", d.getServiceHandler().callService(d, 2, 3));
        // The soapAction value "urn:add" is sent wrapped in double quotes.
        assertEquals("\"urn:add\"", lastAction);
        // Once Integer is given as the return type, the same text is converted, and 4 + 5 gives
        // Integer 9.
        d.setReturnTypes(new Class<?>[] {Integer.class});
        assertEquals(Integer.valueOf(9), d.getServiceHandler().callService(d, 4, 5));
    }

    @Test
    public void faultIsAServiceException() throws Exception {
        SoapServiceDescriptor d = descriptor();
        try {
            d.getServiceHandler().callService(d, 2, -3);
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("negative sum -1"));
        }
    }

    @Test
    public void listsServicesPortsAndSimpleParameters() throws Exception {
        WSDLProcessor wsdl = new WSDLProcessor();
        wsdl.setURI(server.url("/calc.wsdl"));
        assertTrue(wsdl.isValid());
        TreeNode root = wsdl.getOperations();
        // The tree runs namespace, then service, then operation.
        assertEquals(NS, root.toString());
        assertEquals("CalcService", root.getChildAt(0).toString());
        assertEquals("add", root.getChildAt(0).getChildAt(0).toString());
        assertEquals(Arrays.asList("CalcSoap"), wsdl.getPorts("add"));
        assertEquals(server.url("/soap"), wsdl.getPortURL("CalcSoap"));
        assertEquals("Adds two integers", wsdl.getDescription(NS, "CalcService", "add"));
        List<String[]> params = wsdl.getInputParameters(NS, "CalcService", "add");
        // The type name comes without its "xsd:" prefix.
        assertArrayEquals(new String[] {"a", "int"}, params.get(0));
        assertEquals(Integer.class, WSDLProcessor.typeMap.get(params.get(1)[1]));
        // "store" takes an element of type tns:Item rather than simple parameters, so null is
        // returned.
        assertNull("complex parameters are not supported", wsdl.getInputParameters(NS, "CalcService", "store"));
    }
}
