package beldetia.marvin.services.ui;

import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorEditor;
import beldetia.marvin.services.ServiceDescriptorEditorProvider;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Gives the editors of the kinds of services listed in the resource
 * {@value #EDITORS_RESOURCE}:
 * <pre>
 * &lt;editors&gt;
 *   &lt;editor descriptor="beldetia.marvin.services.httpservice.HTTPServiceDescriptor"
 *           editor="beldetia.marvin.services.httpservice.HTTPServiceDescriptorEditor"/&gt;
 * &lt;/editors&gt;
 * </pre>
 * Entries whose classes cannot be loaded are left out.
 */
public class XMLBasedServiceDescriptorEditorProvider implements ServiceDescriptorEditorProvider {

    /** Resource listing the descriptor classes and their editor classes. */
    public static final String EDITORS_RESOURCE = "/beldetia/marvin/services/ui/resources/editors.xml";

    /**
     * Insertion order keeps the resource's order for getSupportedDescriptors; a descriptor listed
     * twice keeps its first place, and the later editor replaces the earlier one.
     */
    private final Map<Class<ServiceDescriptor>, Class<?>> editors =
            new LinkedHashMap<Class<ServiceDescriptor>, Class<?>>();

    @SuppressWarnings("unchecked")
    public XMLBasedServiceDescriptorEditorProvider() {
        // A missing resource gives a null stream; parsing it throws, the outer catch logs it, and
        // the provider stays empty.
        try (InputStream in = getClass().getResourceAsStream(EDITORS_RESOURCE)) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("editor");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                // Each entry fails on its own, so one bad entry does not drop the rest.
                try {
                    Class<?> descriptor = Class.forName(e.getAttribute("descriptor"));
                    Class<?> editor = Class.forName(e.getAttribute("editor"));
                    // An entry whose classes load but have the wrong types is skipped without a
                    // log message.
                    if (ServiceDescriptor.class.isAssignableFrom(descriptor)
                            && ServiceDescriptorEditor.class.isAssignableFrom(editor)) {
                        editors.put((Class<ServiceDescriptor>) descriptor, editor);
                    }
                } catch (ClassNotFoundException | LinkageError ex) {
                    // LinkageError is caught too, so a class with missing dependencies skips only
                    // its own entry.
                    Logger.getLogger(getClass().getName()).log(Level.INFO, "Service editor not available", ex);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot read " + EDITORS_RESOURCE, ex);
        }
    }

    @Override
    public Set<Class<ServiceDescriptor>> getSupportedDescriptors() {
        // A copy, so the returned set does not change with the map.
        return Collections.unmodifiableSet(new LinkedHashSet<Class<ServiceDescriptor>>(editors.keySet()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public ServiceDescriptorEditor<ServiceDescriptor> getEditor(Class<ServiceDescriptor> descriptorClass) {
        Class<?> editor = editors.get(descriptorClass);
        if (editor == null) {
            return null;
        }
        try {
            // A new editor on each call, made through its no-argument constructor; an unknown
            // descriptor gives null, while a failed creation throws.
            return (ServiceDescriptorEditor<ServiceDescriptor>) editor.getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot create the editor " + editor.getName(), ex);
        }
    }
}
