package beldetia.marvin.services.soap;

import beldetia.marvin.services.HttpTransport;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Calls an operation of a SOAP web service described by a WSDL document. The request envelope
 * holds the operation's wrapper element (document style) or the operation element (rpc style)
 * with one child element per argument; the element of the answer is read back as the result:
 * its single child's value, or a Map of the children's values by name. A leaf value is text,
 * converted to the descriptor's return type (or the xsi:type of the element) when there is one;
 * an element with children becomes a Map, or a List when all children have the same name.
 * A SOAP fault becomes a {@link ServiceException} with the fault's text.
 */
public class SoapServiceHandler extends ServiceHandler<SoapServiceDescriptor> {

    private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    /** The WSDL documents read so far, by URI. */
    private static final Map<String, WSDLProcessor> wsdlCache =
            Collections.synchronizedMap(new HashMap<String, WSDLProcessor>());

    @SuppressWarnings("unchecked")
    @Override
    public <T> T callService(SoapServiceDescriptor descriptor, Object... arguments) throws ServiceException {
        WSDLProcessor wsdl = getWSDL(descriptor.getWsdlURI());
        WSDLProcessor.Call call = wsdl.getCall(descriptor.getWebServiceName(), descriptor.getPortName(),
                descriptor.getMethodName());
        if (call == null) {
            throw new ServiceException("The WSDL has no supported operation " + descriptor.getMethodName()
                    + " in service " + descriptor.getWebServiceName());
        }
        // Arguments are matched to the WSDL parameters by position.
        if (arguments.length != call.parameters.size()) {
            throw new ServiceException("Wrong number of arguments: " + arguments.length
                    + " given, " + call.parameters.size() + " required");
        }
        // A URL set on the descriptor takes precedence over the port address in the WSDL.
        String url = descriptor.getURL() != null ? descriptor.getURL() : wsdl.getPortURL(descriptor.getPortName());
        Map<String, String> headers = new HashMap<String, String>();
        String contentType;
        // SOAP 1.2 carries the action in the content type. SOAP 1.1 sends it in a SOAPAction
        // header, which is always quoted and is "" when there is no action.
        if (call.soap12) {
            contentType = "application/soap+xml; charset=UTF-8"
                    + (call.soapAction == null ? "" : "; action=\"" + call.soapAction + "\"");
        } else {
            contentType = "text/xml; charset=UTF-8";
            headers.put("SOAPAction", "\"" + (call.soapAction == null ? "" : call.soapAction) + "\"");
        }
        String answer;
        try {
            answer = HttpTransport.post(url, contentType, envelope(call, arguments), headers);
        } catch (ServiceException e) {
            // a fault comes with an error status: report the fault's text if there is one
            if (e.getCause() instanceof HttpTransport.HttpStatusException) {
                // For a fault, this throws the fault text with the transport error as cause. For
                // any other answer, readBody rethrows the transport error itself, or returns and
                // the next line rethrows it.
                readBody(((HttpTransport.HttpStatusException) e.getCause()).getBody(), e);
            }
            throw e;
        }
        Element response = readBody(answer, null);
        return (T) result(response, descriptor.getReturnTypes());
    }

    private static WSDLProcessor getWSDL(String uri) throws ServiceException {
        if (uri == null) {
            throw new ServiceException("No WSDL specified");
        }
        WSDLProcessor wsdl = wsdlCache.get(uri);
        if (wsdl == null) {
            wsdl = new WSDLProcessor();
            try {
                wsdl.setURI(uri);
            } catch (Exception e) {
                throw new ServiceException("Cannot read the WSDL " + uri, e);
            }
            wsdlCache.put(uri, wsdl);
        }
        return wsdl;
    }

    static String envelope(WSDLProcessor.Call call, Object[] arguments) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(call.soap12 ? SOAP12 : SOAP11).append("\">");
        sb.append("<soap:Body><ns:").append(call.wrapper.getLocalPart()).append(" xmlns:ns=\"")
                .append(escape(call.wrapper.getNamespaceURI())).append("\">");
        // Unprefixed parameter elements are in no namespace, because no default namespace is
        // declared. Qualified schemas need the wrapper's prefix.
        String prefix = call.qualified ? "ns:" : "";
        for (int i = 0; i < arguments.length; i++) {
            String name = call.parameters.get(i)[0];
            // A null argument is sent as an empty element marked xsi:nil, with the xsi namespace
            // declared on that element.
            if (arguments[i] == null) {
                sb.append('<').append(prefix).append(name).append(" xsi:nil=\"true\" xmlns:xsi=\"")
                        .append(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI).append("\"/>");
            } else {
                sb.append('<').append(prefix).append(name).append('>').append(escape(String.valueOf(arguments[i])))
                        .append("</").append(prefix).append(name).append('>');
            }
        }
        sb.append("</ns:").append(call.wrapper.getLocalPart()).append("></soap:Body></soap:Envelope>");
        return sb.toString();
    }

    private static String escape(String s) {
        // '&' is replaced first, so the entities added by the later replacements are not escaped
        // twice, e.g. "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Returns the first element of the SOAP body.
     * @param failure the exception to throw if the answer is not a SOAP envelope, or null to throw
     *                a new one
     * @throws ServiceException if the body holds a fault, or the answer is not SOAP
     */
    private static Element readBody(String answer, ServiceException failure) throws ServiceException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getLocalName and getNamespaceURI, which the checks
            // below rely on.
            factory.setNamespaceAware(true);
            // Any DOCTYPE in the answer makes parsing fail, so no DTD or external entity in it is
            // processed.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(answer)));
        } catch (Exception e) {
            // When a transport error is passed in, it is rethrown as it is rather than reported as
            // unparsable text.
            throw failure != null ? failure : new ServiceException("The answer is not XML: " + answer, e);
        }
        Element envelope = doc.getDocumentElement();
        String ns = envelope.getNamespaceURI();
        Element body = child(envelope, "Body");
        // The root must be an Envelope in the SOAP 1.1 or 1.2 namespace, with a Body child.
        if (!"Envelope".equals(envelope.getLocalName()) || !(SOAP11.equals(ns) || SOAP12.equals(ns)) || body == null) {
            if (failure != null) {
                throw failure;
            }
            throw new ServiceException("The answer is not a SOAP envelope: " + answer);
        }
        Element first = elements(body).isEmpty() ? null : elements(body).get(0);
        // The fault must be in the envelope's namespace. SOAP 1.1 gives its text in faultstring,
        // SOAP 1.2 in Reason/Text. Names are matched by local name only.
        if (first != null && "Fault".equals(first.getLocalName()) && ns.equals(first.getNamespaceURI())) {
            Element text = child(first, "faultstring");
            if (text == null && child(first, "Reason") != null) {
                text = child(child(first, "Reason"), "Text");
            }
            throw new ServiceException("SOAP fault: " + (text != null ? text.getTextContent().trim()
                    : first.getTextContent().trim()), failure);
        }
        if (first == null) {
            throw failure != null ? failure : new ServiceException("The SOAP answer has an empty body");
        }
        return first;
    }

    private static Object result(Element response, Class<?>[] returnTypes) {
        List<Element> parts = elements(response);
        // A response with no child elements is a single value: its own text.
        if (parts.isEmpty()) {
            return value(response, returnTypes.length > 0 ? returnTypes[0] : null);
        }
        if (parts.size() == 1) {
            return value(parts.get(0), returnTypes.length > 0 ? returnTypes[0] : null);
        }
        // Several parts become a Map by local name, typed by position from the return types. A
        // repeated name keeps only the last value.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < parts.size(); i++) {
            map.put(parts.get(i).getLocalName(), value(parts.get(i), i < returnTypes.length ? returnTypes[i] : null));
        }
        return map;
    }

    private static Object value(Element element, Class<?> type) {
        List<Element> children = elements(element);
        if (children.isEmpty()) {
            String text = element.getTextContent();
            if (type == null) {
                String xsiType = element.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");
                // The prefix of xsi:type is stripped before lookup, e.g. "xsd:int" is looked up as
                // "int".
                type = WSDLProcessor.typeMap.get(xsiType.substring(xsiType.indexOf(':') + 1));
            }
            return convert(text, type);
        }
        // A List needs two or more children with the same local name. A single child gives a
        // one-entry Map.
        boolean list = children.size() > 1;
        for (Element child : children) {
            list = list && child.getLocalName().equals(children.get(0).getLocalName());
        }
        if (list) {
            List<Object> values = new ArrayList<Object>();
            for (Element child : children) {
                // Nested values get no declared type, so only their xsi:type can convert them.
                values.add(value(child, null));
            }
            return values;
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Element child : children) {
            map.put(child.getLocalName(), value(child, null));
        }
        return map;
    }

    /**
     * Converts the text of a leaf element to the given type; text that does not parse is kept as
     * it is.
     */
    static Object convert(String text, Class<?> type) {
        // The trimmed text is used for parsing. Unconverted values are returned untrimmed.
        String t = text.trim();
        try {
            if (Integer.class.equals(type)) {
                return Integer.valueOf(t);
            } else if (Long.class.equals(type)) {
                return Long.valueOf(t);
            } else if (Double.class.equals(type)) {
                return Double.valueOf(t);
            } else if (Float.class.equals(type)) {
                return Float.valueOf(t);
            } else if (Boolean.class.equals(type)) {
                // "1" or "true" in any case give true, and anything else gives false, so this
                // branch never fails.
                return Boolean.valueOf("1".equals(t) || "true".equalsIgnoreCase(t));
            }
        } catch (NumberFormatException e) {
            // keep the text
        }
        // A null or unlisted type, or a number that does not parse, returns the original text.
        return text;
    }

    private static List<Element> elements(Element parent) {
        List<Element> list = new ArrayList<Element>();
        // Only element children are collected. Text, comments and processing instructions are
        // skipped.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * This returns the first child with the local name, in any namespace, or null.
     */
    private static Element child(Element parent, String localName) {
        for (Element e : elements(parent)) {
            if (localName.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }
}
