package beldetia.marvin.services.config;

import beldetia.marvin.services.AbstractChemicalTermsArgument;
import beldetia.marvin.services.MoleculeExporterArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorReader;
import beldetia.marvin.services.json.JsonServiceDescriptor;
import beldetia.marvin.services.soap.SoapServiceDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the XML service configuration written by {@link XMLBasedServiceDescriptorWriter}:
 * <pre>
 * &lt;services&gt;
 *   &lt;service class="beldetia.marvin.services.xmlrpcservice.XMLRPCServiceDescriptor"&gt;
 *     &lt;property name="name"&gt;Add&lt;/property&gt;
 *     &lt;property name="url"&gt;http://localhost:8080/RPC2&lt;/property&gt;
 *     &lt;property name="method"&gt;calc.add&lt;/property&gt;
 *     &lt;argument class="beldetia.marvin.services.ServiceArgument" type="java.lang.Integer" name="a" value="2"/&gt;
 *     &lt;argument class="beldetia.marvin.services.ChemicalTermsArgument" type="java.lang.Double" name="b" expression="mass()"/&gt;
 *   &lt;/service&gt;
 * &lt;/services&gt;
 * </pre>
 * A constant argument ({@link ServiceArgument}) keeps its value in "value" (none for no value),
 * a Chemical Terms argument its expression in "expression", a molecule exporter argument its
 * format in "format"; other dynamic arguments need only their class. A JSON service has a
 * "requestMethod" attribute, a SOAP service may have "returnTypes" (class names separated by
 * commas). A service whose descriptor or argument classes cannot be loaded is read as an
 * unavailable service with the properties and the arguments that could be read; its original
 * class is kept in the property "descriptor", and the writer writes it back as it was read.
 */
public class XMLBasedServiceDescriptorReader implements ServiceDescriptorReader {

    static final String SERVICES = "services";
    static final String SERVICE = "service";
    static final String PROPERTY = "property";
    static final String ARGUMENT = "argument";
    static final String CLASS = "class";
    static final String TYPE = "type";
    static final String NAME = "name";
    static final String ALIAS = "alias";
    static final String VALUE = "value";
    static final String EXPRESSION = "expression";
    static final String FORMAT = "format";
    static final String REQUEST_METHOD = "requestMethod";
    static final String RETURN_TYPES = "returnTypes";
    /** Property keeping the class of a descriptor that could not be loaded. */
    static final String DESCRIPTOR = "descriptor";

    /** The elements of the services read as unavailable, written back unchanged by the writer. */
    static final Map<ServiceDescriptor, Element> unavailableElements =
            Collections.synchronizedMap(new WeakHashMap<ServiceDescriptor, Element>());

    private static final Logger logger = Logger.getLogger(XMLBasedServiceDescriptorReader.class.getName());

    @Override
    public List<ServiceDescriptor> readServiceDescriptors(InputStream input) {
        List<ServiceDescriptor> descriptors = new ArrayList<ServiceDescriptor>();
        Document doc;
        // Closes the input, as ServiceDescriptorReader requires, even when parsing fails.
        try (InputStream in = input) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations rejected, a configuration that has one fails to parse. Any
            // failure here, including a parser that does not know this feature, gives an empty
            // list rather than an exception.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the service configuration", e);
            return descriptors;
        }
        // Only direct children named "service" are read; the name of the root element is not
        // checked.
        for (Element service : children(doc.getDocumentElement(), SERVICE)) {
            descriptors.add(readService(service));
        }
        return descriptors;
    }

    private ServiceDescriptor readService(Element service) {
        String className = service.getAttribute(CLASS);
        ServiceDescriptor descriptor;
        boolean available = true;
        try {
            // The class needs a no-argument constructor. LinkageError is caught too, so a class
            // whose dependencies are missing also makes the service unavailable.
            descriptor = (ServiceDescriptor) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            logger.log(Level.WARNING, "Service class not available: " + className + " (" + e + ")");
            descriptor = new UnavailableService();
            available = false;
        }
        for (Element property : children(service, PROPERTY)) {
            descriptor.setProperty(property.getAttribute(NAME), property.getTextContent());
        }
        // The attribute must be the exact name of a JsonServiceDescriptor.Method constant.
        if (descriptor instanceof JsonServiceDescriptor && service.hasAttribute(REQUEST_METHOD)) {
            ((JsonServiceDescriptor) descriptor).setRequestMethod(
                    JsonServiceDescriptor.Method.valueOf(service.getAttribute(REQUEST_METHOD)));
        }
        List<ServiceArgument<?>> arguments = new ArrayList<ServiceArgument<?>>();
        try {
            // getAttribute gives "" for an absent attribute, so a missing or empty returnTypes is
            // skipped.
            if (descriptor instanceof SoapServiceDescriptor && service.getAttribute(RETURN_TYPES).length() > 0) {
                String[] names = service.getAttribute(RETURN_TYPES).split(",");
                Class<?>[] types = new Class<?>[names.length];
                for (int i = 0; i < names.length; i++) {
                    // Names are trimmed, so "a, b" works.
                    types[i] = Class.forName(names[i].trim());
                }
                ((SoapServiceDescriptor) descriptor).setReturnTypes(types);
            }
            // The first argument that fails stops the loop; the arguments read before it are still
            // added below.
            for (Element argument : children(service, ARGUMENT)) {
                arguments.add(readArgument(argument));
            }
        } catch (Exception | LinkageError e) {
            logger.log(Level.WARNING, "Service argument not available in " + className + " (" + e + ")");
            // This is reached only when the descriptor class loaded but something after it failed.
            // Only the properties are copied over, not the request method or the return types.
            if (available) {
                UnavailableService unavailable = new UnavailableService();
                for (String key : descriptor.getPropertyKeys()) {
                    unavailable.setProperty(key, descriptor.getProperty(key));
                }
                descriptor = unavailable;
                available = false;
            }
        }
        // Arguments are added after any replacement, so they go to the descriptor that is
        // returned.
        for (ServiceArgument<?> argument : arguments) {
            descriptor.addArgument(argument);
        }
        if (!available) {
            // Records the original class and keeps the element, so that the writer can write the
            // service back as it was read.
            descriptor.setProperty(DESCRIPTOR, className);
            unavailableElements.put(descriptor, service);
        }
        return descriptor;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ServiceArgument<?> readArgument(Element element) throws Exception {
        // Both class and type are required; a missing one gives Class.forName(""), which fails and
        // makes the service unavailable.
        Class<?> kind = Class.forName(element.getAttribute(CLASS));
        Class type = Class.forName(element.getAttribute(TYPE));
        ServiceArgument<?> argument;
        // Exact class match: subclasses of ServiceArgument go to the other branch.
        if (kind == ServiceArgument.class) {
            // With no value attribute, or when createConstantFromString returns null, the argument
            // has no value.
            argument = element.hasAttribute(VALUE)
                    ? ServiceArgument.createConstantFromString(element.getAttribute(VALUE), type) : null;
            if (argument == null) {
                argument = ServiceArgument.createArgumentAs(null, type);
            }
        } else {
            // The type from the attribute replaces any type set by the constructor.
            argument = (ServiceArgument<?>) kind.getDeclaredConstructor().newInstance();
            ((ServiceArgument) argument).setType(type);
            // A missing expression attribute gives "", which isValid rejects.
            if (argument instanceof AbstractChemicalTermsArgument) {
                ((AbstractChemicalTermsArgument<?>) argument).setExpression(element.getAttribute(EXPRESSION));
            } else if (argument instanceof MoleculeExporterArgument && element.hasAttribute(FORMAT)) {
                ((MoleculeExporterArgument) argument).setFormat(element.getAttribute(FORMAT));
            }
        }
        // A missing name attribute gives "".
        argument.setName(element.getAttribute(NAME));
        if (element.hasAttribute(ALIAS)) {
            argument.setAlias(element.getAttribute(ALIAS));
        }
        return argument;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        // Walks only direct children, so nested elements with the same tag are not picked up.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
