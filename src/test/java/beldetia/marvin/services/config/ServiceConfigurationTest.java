package beldetia.marvin.services.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.services.ChemicalTermsArgument;
import beldetia.marvin.services.MoleculeExporterArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.marvin.services.json.JsonServiceDescriptor;
import beldetia.marvin.services.soap.SoapServiceDescriptor;
import beldetia.marvin.services.xmlrpcservice.XMLRPCServiceDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The XML service configuration: what the writer writes, the reader reads back, and services
 * whose classes are missing.
 */
public class ServiceConfigurationTest {

    /**
     * Writes with the default writer and reads back with the default reader, entirely in memory.
     */
    private static List<ServiceDescriptor> roundTrip(List<ServiceDescriptor> descriptors) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ServiceDescriptorTools.getDefaultServiceDescriptorWriter().writeServiceDescriptors(descriptors, out);
        return ServiceDescriptorTools.getDefaultServiceDescriptorReader().readServiceDescriptors(
                new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Reads with the XML reader itself rather than the default one.
     */
    private static List<ServiceDescriptor> read(String xml) {
        return new XMLBasedServiceDescriptorReader().readServiceDescriptors(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void descriptorsSurviveWritingAndReading() throws Exception {
        XMLRPCServiceDescriptor rpc = new XMLRPCServiceDescriptor();
        // "&" in the name and tags in the description must be escaped when written and come back
        // unchanged.
        rpc.setName("Mass & more");
        rpc.setAlias("massPlus");
        rpc.setDescription("<b>adds</b> the mass");
        rpc.setURL("http://127.0.0.1:8080/RPC2");
        rpc.setMethodName("calc.add");
        // The value 2 makes this an Integer argument. Its name and alias must both survive.
        ServiceArgument<Integer> constant = ServiceArgument.createArgument("a", 2);
        constant.setAlias("first");
        rpc.addArgument(constant);
        rpc.addArgument(new ChemicalTermsArgument<Double>("mass()", Double.class));
        rpc.addArgument(new MoleculeExporterArgument("mol:V3"));
        // Without a value, only the Boolean type is written, and the value reads back as null.
        rpc.addArgument(ServiceArgument.createArgumentAs("unset", null, Boolean.class));
        JsonServiceDescriptor json = new JsonServiceDescriptor();
        json.setRequestMethod(JsonServiceDescriptor.Method.POST);
        json.setDescriptorURI("file:/tmp/service.smd");
        SoapServiceDescriptor soap = new SoapServiceDescriptor();
        // The return types must come back in this order.
        soap.setReturnTypes(new Class<?>[] {Integer.class, String.class});

        List<ServiceDescriptor> read = roundTrip(Arrays.<ServiceDescriptor>asList(rpc, json, soap));
        assertEquals(3, read.size());
        XMLRPCServiceDescriptor r = (XMLRPCServiceDescriptor) read.get(0);
        assertEquals("Mass & more", r.getName());
        assertEquals("massPlus", r.getAlias());
        assertEquals("<b>adds</b> the mass", r.getDescription());
        assertEquals("http://127.0.0.1:8080/RPC2", r.getURL());
        assertEquals("calc.add", r.getMethodName());
        assertEquals(4, r.getArgumentCount());
        assertEquals(Integer.valueOf(2), r.getArgument(0).getValue());
        assertEquals("a", r.getArgument(0).getName());
        assertEquals("first", r.getArgument(0).getAlias());
        ChemicalTermsArgument<?> ct = (ChemicalTermsArgument<?>) r.getArgument(1);
        assertEquals("mass()", ct.getExpression());
        assertSame(Double.class, ct.getType());
        // The expression read back still evaluates: the mass of ethanol is about 46.07.
        assertEquals(46.07, (Double) ct.evaluate(MolImporter.importMol("CCO", "smiles")), 0.01);
        assertEquals("mol:V3", ((MoleculeExporterArgument) r.getArgument(2)).getFormat());
        assertSame(Boolean.class, r.getArgument(3).getType());
        assertNull(r.getArgument(3).getValue());
        assertEquals(JsonServiceDescriptor.Method.POST, ((JsonServiceDescriptor) read.get(1)).getRequestMethod());
        assertEquals("file:/tmp/service.smd", ((JsonServiceDescriptor) read.get(1)).getDescriptorURI());
        assertArrayEquals(new Class<?>[] {Integer.class, String.class}, ((SoapServiceDescriptor) read.get(2)).getReturnTypes());
    }

    @Test
    public void serviceWithMissingClassesIsUnavailableAndKeptAsWritten() {
        // One service whose descriptor class is missing, and one whose descriptor class exists but
        // whose argument class is missing. Both are read, neither is dropped.
        List<ServiceDescriptor> read = read("<services>"
                + "<service class=\"com.example.GoneDescriptor\"><property name=\"name\">Gone</property></service>"
                + "<service class=\"beldetia.marvin.services.httpservice.HTTPServiceDescriptor\">"
                + "<property name=\"name\">Half</property>"
                + "<argument class=\"com.example.GoneArgument\" type=\"java.lang.String\" name=\"x\"/></service>"
                + "</services>");
        assertEquals(2, read.size());
        for (ServiceDescriptor d : read) {
            assertFalse(d.isAvailable());
            assertNull(d.getServiceHandler());
        }
        assertEquals("Gone", read.get(0).getName());
        assertEquals("Half", read.get(1).getName());
        // written back as read, the argument whose class is missing included
        List<ServiceDescriptor> again = roundTrip(read);
        assertFalse(again.get(1).isAvailable());
        assertEquals("com.example.GoneDescriptor", again.get(0).getProperty("descriptor"));
        assertEquals("beldetia.marvin.services.httpservice.HTTPServiceDescriptor", again.get(1).getProperty("descriptor"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLBasedServiceDescriptorWriter().writeServiceDescriptors(again, out);
        // The missing argument class is written back by name, not left out.
        assertTrue(new String(out.toByteArray(), StandardCharsets.UTF_8).contains("com.example.GoneArgument"));
    }

    @Test
    public void unreadableConfigurationGivesNoServices() throws Exception {
        // Truncated XML gives an empty list instead of an exception.
        assertTrue(read("<services><service").isEmpty());
        // The bundled default configuration lists no services.
        try (InputStream in = ServiceDescriptor.class.getResourceAsStream(ServiceDescriptorTools.DEFAULT_SERVICE_CONFIGURATION_PATH)) {
            assertTrue(ServiceDescriptorTools.getDefaultServiceDescriptorReader().readServiceDescriptors(in).isEmpty());
        }
    }
}
