/*
 * Describes an XML-RPC service: each getServiceHandler call returns a new XMLRPCServiceHandler,
 * while the icon, loaded from a classpath resource once when the class initializes, and the
 * display name are shared fixed values.
 */
package beldetia.marvin.services.xmlrpcservice;

import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceHandler;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class XMLRPCServiceDescriptor
        extends ServiceDescriptor {

    private static final Icon xmlrpcServiceIcon =
            new ImageIcon(XMLRPCServiceDescriptor.class.getResource("/com/beldetia/icons/marvin/service_xmlrpc24.png"));


    public ServiceHandler<XMLRPCServiceDescriptor> getServiceHandler() {
        return new XMLRPCServiceHandler();
    }

    public Icon getIcon() {
        return xmlrpcServiceIcon;
    }

    public String getSimpleName() {
        return "XML-RPC Service";
    }
}
