/*
 * Registers objects with the platform MBean server under a name taken from each object's package
 * and simple class name. Because the name depends only on the class, registering a second instance
 * of the same class replaces the first. Registration never throws: every failure is logged as a
 * warning.
 */
package beldetia.jchem.db.jmx;

import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * provides functionality to register objects as MBeans. 
 */
public class MBeanManager {

    private static final Logger LOGGER = Logger.getLogger(MBeanManager.class.getName());

    
    /**
     * registers the supplied object as an MBean.
     * 
     * @param mbean the object to register.
     * 
     */
    public static void register(Object mbean) {
        try {            
            ObjectName name = getName(mbean);
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // An existing bean with the same name is removed first, so re-registering replaces it
            // instead of failing because the name is taken.
            if (mbs.isRegistered(name)) {
                mbs.unregisterMBean(name);
            }            
            mbs.registerMBean(mbean, name);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception caught during mbean registration", e);
        }
    }
    
    
    /**
     * For a class Foo in package a.b, the name is "a.b:type=Foo".
     */
    public static ObjectName getName(Object mbean) throws MalformedObjectNameException, NullPointerException {        
        String pkg = mbean.getClass().getPackage().getName();
        String className = mbean.getClass().getSimpleName();        
        return new ObjectName(pkg + ":type=" + className);
    }


}
