package beldetia.marvin.services.config;

import static beldetia.marvin.services.config.XMLBasedServiceDescriptorReader.*;

import beldetia.marvin.services.AbstractChemicalTermsArgument;
import beldetia.marvin.services.MoleculeExporterArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorWriter;
import beldetia.marvin.services.json.JsonServiceDescriptor;
import beldetia.marvin.services.soap.SoapServiceDescriptor;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes service descriptors into the XML configuration read by
 * {@link XMLBasedServiceDescriptorReader}. Properties are written in the order of their names;
 * a service that was read as unavailable is written as it was read.
 */
public class XMLBasedServiceDescriptorWriter implements ServiceDescriptorWriter {

    @Override
    public void writeServiceDescriptors(List<ServiceDescriptor> descriptors, OutputStream output) {
        // The try-with-resources closes the caller's stream once the document is written, and also
        // when writing fails.
        try (OutputStream out = output) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(SERVICES);
            doc.appendChild(root);
            for (ServiceDescriptor descriptor : descriptors) {
                root.appendChild(writeService(doc, descriptor));
            }
            // Transformer settings control only layout and encoding. The element order built above
            // is what the reader sees.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // The JDK's Xalan-derived transformer reads this key. With INDENT alone it breaks
            // lines but does not indent them.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception e) {
            // Every failure, including parser or transformer setup, becomes one unchecked
            // exception that keeps the cause.
            throw new IllegalStateException("Cannot write the service configuration: " + e.getMessage(), e);
        }
    }

    private static Element writeService(Document doc, ServiceDescriptor descriptor) {
        // A service the reader could not load is written back from its stored element, so its
        // configuration survives a round trip unchanged.
        Element read = unavailableElements.get(descriptor);
        if (read != null) {
            // The stored element belongs to the reader's document. It must be imported into this
            // one before it can be appended.
            return (Element) doc.importNode(read, true);
        }
        Element service = doc.createElement(SERVICE);
        String className = descriptor.getProperty(DESCRIPTOR);
        // The DESCRIPTOR property, when set, names the class instead of the descriptor's own
        // class. It is therefore skipped among the properties below.
        service.setAttribute(CLASS, className != null ? className : descriptor.getClass().getName());
        if (descriptor instanceof JsonServiceDescriptor) {
            service.setAttribute(REQUEST_METHOD, ((JsonServiceDescriptor) descriptor).getRequestMethod().name());
        }
        if (descriptor instanceof SoapServiceDescriptor && ((SoapServiceDescriptor) descriptor).getReturnTypes().length > 0) {
            StringBuilder types = new StringBuilder();
            for (Class<?> type : ((SoapServiceDescriptor) descriptor).getReturnTypes()) {
                // This joins the names with commas and no spaces, e.g.
                // "java.lang.String,java.lang.Integer".
                types.append(types.length() > 0 ? "," : "").append(type.getName());
            }
            service.setAttribute(RETURN_TYPES, types.toString());
        }
        String[] keys = descriptor.getPropertyKeys();
        // Sorting makes the property order independent of the descriptor's key order, so equal
        // configurations give equal files.
        Arrays.sort(keys);
        for (String key : keys) {
            if (!DESCRIPTOR.equals(key) && descriptor.getProperty(key) != null) {
                Element property = doc.createElement(PROPERTY);
                property.setAttribute(NAME, key);
                property.setTextContent(descriptor.getProperty(key));
                service.appendChild(property);
            }
        }
        for (ServiceArgument<?> argument : descriptor.getArguments()) {
            Element element = doc.createElement(ARGUMENT);
            element.setAttribute(CLASS, argument.getClass().getName());
            // A null type is written as java.lang.Object and a null name as an empty attribute.
            element.setAttribute(TYPE, argument.getType() == null ? Object.class.getName() : argument.getType().getName());
            element.setAttribute(NAME, argument.getName() == null ? "" : argument.getName());
            if (argument.getAlias() != null) {
                element.setAttribute(ALIAS, argument.getAlias());
            }
            if (argument instanceof AbstractChemicalTermsArgument) {
                String expression = ((AbstractChemicalTermsArgument<?>) argument).getExpression();
                element.setAttribute(EXPRESSION, expression == null ? "" : expression);
            } else if (argument instanceof MoleculeExporterArgument) {
                element.setAttribute(FORMAT, ((MoleculeExporterArgument) argument).getFormat());
            } else if (argument.getClass() == ServiceArgument.class && argument.getValue() != null) {
                element.setAttribute(VALUE, String.valueOf(argument.getValue()));
            }
            service.appendChild(element);
        }
        return service;
    }
}
