package beldetia.marvin.services.soap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a WSDL 1.1 document and tells the SOAP services, ports and operations it describes, with
 * the input parameters of the operations. An operation is supported when its parameters are of
 * simple XML Schema types: the parts of an rpc style operation, or the elements of the sequence
 * of the (wrapper) element of a document style operation.
 */
public class WSDLProcessor {

    /**
     * Parts and schema children count only when they are in this namespace.
     */
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** Java classes of the XML Schema types supported as parameters, by local name. */
    public static final Map<String, Class<?>> typeMap;
    static {
        // Several schema types share one Java class: short, byte and integer become Integer, and
        // float and decimal become Double.
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        map.put("string", String.class);
        map.put("anyURI", String.class);
        map.put("token", String.class);
        map.put("normalizedString", String.class);
        map.put("boolean", Boolean.class);
        map.put("int", Integer.class);
        map.put("integer", Integer.class);
        map.put("short", Integer.class);
        map.put("byte", Integer.class);
        map.put("long", Long.class);
        map.put("double", Double.class);
        map.put("float", Double.class);
        map.put("decimal", Double.class);
        typeMap = Collections.unmodifiableMap(map);
    }

    /** What a SOAP handler needs to call an operation through a port. */
    static final class Call {
        /**
         * True when the port has no SOAP 1.1 address. A port with both kinds of address is treated
         * as SOAP 1.1.
         */
        boolean soap12;
        boolean rpc;
        String soapAction;
        /** The element in the SOAP body: the wrapper element, or the operation for rpc style. */
        QName wrapper;
        /** Whether the parameter elements are in the namespace of the wrapper. */
        boolean qualified;
        /**
         * Pairs of {name, local type name}, in the order of the message parts or of the sequence.
         */
        List<String[]> parameters;
    }

    private Definition definition;

    /**
     * Reads the WSDL document at the given URI (a URL or a file path).
     * @throws Exception if the document cannot be read or is not WSDL
     */
    public void setURI(String uri) throws Exception {
        // Cleared first, so that if reading throws, no document is loaded and isValid returns
        // false.
        definition = null;
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        // Keeps the reader quiet and follows wsdl:import, so services of imported documents are
        // included.
        reader.setFeature("javax.wsdl.verbose", false);
        reader.setFeature("javax.wsdl.importDocuments", true);
        definition = reader.readWSDL(uri);
    }

    /**
     * @return whether a WSDL document with at least one SOAP port is loaded
     */
    public boolean isValid() {
        if (definition != null) {
            for (Service service : services()) {
                for (Port port : ports(service)) {
                    if (address(port) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the tree of operations: the root is the target namespace, its children are the
     * services and their children the operations of their SOAP ports.
     */
    public TreeNode getOperations() {
        // A document must be loaded: definition is dereferenced here without a check.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(definition.getTargetNamespace());
        for (Service service : services()) {
            DefaultMutableTreeNode serviceNode = new DefaultMutableTreeNode(service.getQName().getLocalPart());
            // Holds operation names in first-seen order, so an operation offered by several ports
            // of one service appears once.
            List<String> names = new ArrayList<String>();
            for (Port port : ports(service)) {
                if (address(port) != null) {
                    for (BindingOperation op : operations(port.getBinding())) {
                        if (!names.contains(op.getName())) {
                            names.add(op.getName());
                            serviceNode.add(new DefaultMutableTreeNode(op.getName()));
                        }
                    }
                }
            }
            root.add(serviceNode);
        }
        return root;
    }

    /**
     * @param operation name of an operation
     * @return the names of the SOAP ports offering the operation
     */
    public LinkedList<String> getPorts(String operation) {
        LinkedList<String> names = new LinkedList<String>();
        for (Service service : services()) {
            for (Port port : ports(service)) {
                // A port name found in several services is listed once.
                if (address(port) != null && operation(port, operation) != null && !names.contains(port.getName())) {
                    names.add(port.getName());
                }
            }
        }
        return names;
    }

    /**
     * @param portName name of a port
     * @return the address of the port, or null if no SOAP port has that name
     */
    public String getPortURL(String portName) {
        for (Service service : services()) {
            for (Port port : ports(service)) {
                // When several services have a SOAP port of this name, the first one wins.
                if (port.getName().equals(portName) && address(port) != null) {
                    return address(port);
                }
            }
        }
        return null;
    }

    /**
     * Returns the input parameters of an operation as {name, type} pairs, the type being the
     * local name of an XML Schema type (a key of {@link #typeMap}).
     * @return the parameters, or null if the operation is unknown or has parameters not supported
     */
    public List<String[]> getInputParameters(String namespace, String service, String operation) {
        // With a null port name, the first SOAP port offering the operation decides the
        // parameters.
        Call call = getCall(service, null, operation);
        return call == null ? null : call.parameters;
    }

    /**
     * @return the documentation of the operation, or null if it has none
     */
    public String getDescription(String namespace, String service, String operation) {
        // An unknown service yields no ports, so the result is null.
        for (Port port : ports(service(service))) {
            BindingOperation op = operation(port, operation);
            if (op != null && op.getOperation() != null) {
                Element doc = op.getOperation().getDocumentationElement();
                // Documentation of only whitespace counts as none.
                if (doc != null && doc.getTextContent().trim().length() > 0) {
                    return doc.getTextContent().trim();
                }
            }
        }
        return null;
    }

    /**
     * Tells how to call an operation through a port.
     * @param service local name of the service
     * @param portName name of the port, or null for the first SOAP port offering the operation
     * @param operation name of the operation
     * @return the call, or null if the operation is unknown or its parameters are not supported
     */
    Call getCall(String service, String portName, String operation) {
        for (Port port : ports(service(service))) {
            BindingOperation op = operation(port, operation);
            // Skips ports without a SOAP address, ports lacking the operation, and ports with
            // another name. Once a port matches, its result is final: unsupported parameters
            // return null without trying further ports.
            if (address(port) == null || op == null || (portName != null && !portName.equals(port.getName()))) {
                continue;
            }
            Call call = new Call();
            call.soap12 = first(port.getExtensibilityElements(), SOAPAddress.class) == null;
            // The default when neither the binding nor the operation gives a style.
            String style = "document";
            SOAPBinding sb = first(port.getBinding().getExtensibilityElements(), SOAPBinding.class);
            SOAP12Binding sb12 = first(port.getBinding().getExtensibilityElements(), SOAP12Binding.class);
            // A SOAP 1.1 binding style takes precedence over a SOAP 1.2 one.
            if (sb != null && sb.getStyle() != null) {
                style = sb.getStyle();
            } else if (sb12 != null && sb12.getStyle() != null) {
                style = sb12.getStyle();
            }
            SOAPOperation so = first(op.getExtensibilityElements(), SOAPOperation.class);
            SOAP12Operation so12 = first(op.getExtensibilityElements(), SOAP12Operation.class);
            // A style on the operation overrides the binding style. soapAction stays null when no
            // operation element gives one.
            if (so != null) {
                style = so.getStyle() != null ? so.getStyle() : style;
                call.soapAction = so.getSoapActionURI();
            } else if (so12 != null) {
                style = so12.getStyle() != null ? so12.getStyle() : style;
                call.soapAction = so12.getSoapActionURI();
            }
            call.rpc = "rpc".equals(style);
            // An input with no message gives no parts. That makes an rpc call with no parameters,
            // but a document call with none is rejected below.
            List<?> parts = op.getOperation().getInput() == null || op.getOperation().getInput().getMessage() == null
                    ? Collections.emptyList() : op.getOperation().getInput().getMessage().getOrderedParts(null);
            call.parameters = new ArrayList<String[]>();
            if (call.rpc) {
                // The namespace of the wrapper is the target namespace unless the soap:body of the
                // input names one.
                String ns = definition.getTargetNamespace();
                if (op.getBindingInput() != null) {
                    SOAPBody body = first(op.getBindingInput().getExtensibilityElements(), SOAPBody.class);
                    SOAP12Body body12 = first(op.getBindingInput().getExtensibilityElements(), SOAP12Body.class);
                    if (body != null && body.getNamespaceURI() != null) {
                        ns = body.getNamespaceURI();
                    } else if (body12 != null && body12.getNamespaceURI() != null) {
                        ns = body12.getNamespaceURI();
                    }
                }
                call.wrapper = new QName(ns, operation);
                for (Object o : parts) {
                    Part part = (Part) o;
                    // A single part that is defined by element, has a non-XSD type or has an
                    // unmapped type makes the whole operation unsupported.
                    if (part.getTypeName() == null || !XSD.equals(part.getTypeName().getNamespaceURI())
                            || !typeMap.containsKey(part.getTypeName().getLocalPart())) {
                        return null;
                    }
                    call.parameters.add(new String[] {part.getName(), part.getTypeName().getLocalPart()});
                }
            } else {
                // Document style is supported only in the wrapped form: exactly one part, defined
                // by an element.
                if (parts.size() != 1 || ((Part) parts.get(0)).getElementName() == null) {
                    return null;
                }
                call.wrapper = ((Part) parts.get(0)).getElementName();
                if (!readWrapper(call)) {
                    return null;
                }
            }
            return call;
        }
        return null;
    }

    /**
     * Reads the parameters of a document style call from the sequence of its wrapper element.
     */
    private boolean readWrapper(Call call) {
        Types types = definition.getTypes();
        if (types == null) {
            return false;
        }
        for (Object e : types.getExtensibilityElements()) {
            if (!(e instanceof Schema)) {
                continue;
            }
            Element schema = ((Schema) e).getElement();
            // Only inline schemas whose target namespace equals the wrapper's namespace are
            // searched.
            if (!call.wrapper.getNamespaceURI().equals(schema.getAttribute("targetNamespace"))) {
                continue;
            }
            // Only global element declarations that are direct children of the schema are
            // considered.
            for (Element element : children(schema, "element")) {
                if (!call.wrapper.getLocalPart().equals(element.getAttribute("name"))) {
                    continue;
                }
                call.qualified = "qualified".equals(schema.getAttribute("elementFormDefault"));
                Element complex = first(children(element, "complexType"));
                // A named complex type is found by local name, with the prefix dropped. If several
                // match, the last one is used.
                if (complex == null && element.hasAttribute("type")) {
                    String type = localName(element.getAttribute("type"));
                    for (Element named : children(schema, "complexType")) {
                        if (type.equals(named.getAttribute("name"))) {
                            complex = named;
                        }
                    }
                }
                // A wrapper with a simple type or no type gives no parameters to read, so the call
                // is unsupported.
                if (complex == null) {
                    return false;
                }
                Element sequence = first(children(complex, "sequence"));
                if (sequence == null) {
                    // A complex type without a sequence, all or choice means an operation without
                    // parameters. An all or choice is not supported.
                    return children(complex, "all").isEmpty() && children(complex, "choice").isEmpty();
                }
                // Only the first sequence is read. An element without a type attribute, or whose
                // type is not a key of typeMap, makes the call unsupported.
                for (Element parameter : children(sequence, "element")) {
                    // Only the local name of the type is compared.
                    String type = localName(parameter.getAttribute("type"));
                    if (!typeMap.containsKey(type)) {
                        return false;
                    }
                    call.parameters.add(new String[] {parameter.getAttribute("name"), type});
                }
                return true;
            }
        }
        return false;
    }

    /**
     * For example, "xs:int" gives "int". A name without a colon is returned whole, since indexOf
     * gives -1.
     */
    private static String localName(String qname) {
        return qname.substring(qname.indexOf(':') + 1);
    }

    /**
     * Direct children only, matched by XSD namespace and local name, in document order.
     */
    private static List<Element> children(Element parent, String xsdName) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && XSD.equals(n.getNamespaceURI()) && xsdName.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element first(List<Element> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns the first element of the given class, or null when there is none.
     */
    private static <E extends ExtensibilityElement> E first(List<?> elements, Class<E> kind) {
        for (Object e : elements) {
            if (kind.isInstance(e)) {
                return kind.cast(e);
            }
        }
        return null;
    }

    private List<Service> services() {
        List<Service> list = new ArrayList<Service>();
        if (definition != null) {
            // getAllServices also returns the services of imported documents.
            for (Object s : definition.getAllServices().values()) {
                list.add((Service) s);
            }
        }
        return list;
    }

    private Service service(String name) {
        for (Service service : services()) {
            if (service.getQName().getLocalPart().equals(name)) {
                return service;
            }
        }
        return null;
    }

    private static List<Port> ports(Service service) {
        List<Port> list = new ArrayList<Port>();
        if (service != null) {
            // The port map's iteration order is kept, and it decides which port getCall picks
            // first.
            for (Object p : new LinkedHashMap<Object, Object>(service.getPorts()).values()) {
                list.add((Port) p);
            }
        }
        return list;
    }

    /**
     * A SOAP 1.1 address is preferred over a SOAP 1.2 one.
     */
    private static String address(Port port) {
        SOAPAddress a = first(port.getExtensibilityElements(), SOAPAddress.class);
        if (a != null) {
            return a.getLocationURI();
        }
        SOAP12Address a12 = first(port.getExtensibilityElements(), SOAP12Address.class);
        return a12 == null ? null : a12.getLocationURI();
    }

    private static List<BindingOperation> operations(Binding binding) {
        List<BindingOperation> list = new ArrayList<BindingOperation>();
        if (binding != null) {
            for (Object o : binding.getBindingOperations()) {
                list.add((BindingOperation) o);
            }
        }
        return list;
    }

    private static BindingOperation operation(Port port, String name) {
        for (BindingOperation op : operations(port.getBinding())) {
            // When several binding operations share a name, only the first is found.
            if (op.getName().equals(name)) {
                return op;
            }
        }
        return null;
    }
}
