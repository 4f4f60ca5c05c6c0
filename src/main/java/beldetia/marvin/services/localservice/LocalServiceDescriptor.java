package beldetia.marvin.services.localservice;

import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceHandler;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Describes a call of a local service implemented as a java class
 * 
 *
 */
public class LocalServiceDescriptor extends ServiceDescriptor {

    /**
     * Loaded once when the class initializes and shared by every descriptor instance, so getIcon
     * always returns the same object.
     */
    private static final Icon localServiceIcon = new ImageIcon(LocalServiceDescriptor.class.getResource("/com/beldetia/icons/marvin/service_local24.png"));
    
    
    /**
     * Property key under which the fully qualified name of the class to execute is stored.
     */
    public static final String CLASS = "class";

    
    /**
     * Returns the class name to be executed
     * 
     * @return
     */
    public String getClassName() {
        return getProperty(CLASS);
    }
    
    
    /**
     * Sets the class name to be executed
     * 
     * @param className
     */
    public void setClassName(String className) {
        setProperty(CLASS, className);
    }
    
    
    /**
     * @see beldetia.marvin.services.ServiceDescriptor#getServiceHandler()
     */
    @Override
    public ServiceHandler<LocalServiceDescriptor> getServiceHandler() {
        // A new handler is created on each call; no handler instance is shared between calls.
        return new LocalServiceHandler();
    }

    @Override
    public Icon getIcon() {
        return localServiceIcon;
    }
    
    
    /**
     * @see beldetia.marvin.services.ServiceDescriptor#getSimpleName()
     */
    @Override
    public String getSimpleName() {
        return "Local Service";
    }
    
}
