/*
 * Holds fixed byte sizes for primitives and works out the reference, object header and array
 * header sizes once in the static initializer. These come from the JVM's data model property and
 * its UseCompressedOops option. CalculatedSizeInfo adds up object layouts from these values and
 * aligns each total with roundUp.
 */
package com.beldetia.util.sizeinfo;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Memory sizes of primitive types, references and object headers.
 * Reference and header sizes depend on the bitness of the running JVM
 * and on whether compressed oops are used.
 */
public class SizeConstants {
    
    private static final Log LOG = LogFactory.getLog(SizeConstants.class);

    public static final int BYTE_SIZE = 1;
    public static final int BOOLEAN_SIZE = 1;
    public static final int CHAR_SIZE = 2;
    public static final int SHORT_SIZE = 2;
    public static final int INT_SIZE = 4;
    public static final int FLOAT_SIZE = 4;
    public static final int LONG_SIZE = 8;
    public static final int DOUBLE_SIZE = 8;

    /**
     * Set in the static block to 4 on a 32-bit JVM or when compressed oops are on, and to 8
     * otherwise.
     */
    public static int REFERENCE_SIZE;
    public static int OBJECT_HEADER_SIZE;
    public static final int ARRAY_HEADER_SIZE;

    static {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Java VM bit representation: " + System.getProperty("sun.arch.data.model"));
        }
        // If the property is absent, parseInt(null) throws and initialization of this class fails.
        boolean jvm64bit = Integer.parseInt(System.getProperty("sun.arch.data.model")) == 64;

        if (jvm64bit) {
            REFERENCE_SIZE = isCompressedOops() ? 4 : 8;
        } else {
            REFERENCE_SIZE = 4;
        }

        if (jvm64bit) {
            // On a 64-bit JVM the header is 12 whether or not compressed oops were detected.
            OBJECT_HEADER_SIZE = 8 + 4; // 8 byte mark + 4 byte klass-word
        } else {
            OBJECT_HEADER_SIZE = 8;
        }
        // Adds the int length field: 12 + 4 = 16 on a 64-bit JVM, 8 + 4 = 12 on a 32-bit one.
        ARRAY_HEADER_SIZE = OBJECT_HEADER_SIZE + INT_SIZE;
    }
    public static final int SIZE_GRANULARITY = 8;

    /**
     * Rounds up to the next multiple of 8, so 20 becomes 2.5, then 3, then 24, while 0 and
     * multiples of 8 stay unchanged.
     */
    public static long roundUp(long size) {
        return (long) Math.ceil(size / 8.0) * 8;
    }
    
    /**
     * Using reflection to determine whether UseCompressedOops is set.
     *
     * @return true if using compressed Oops
     */
    private static boolean isCompressedOops() {
        // Any exception, such as a missing HotSpot diagnostic class, gives false, which makes
        // REFERENCE_SIZE 8 on a 64-bit JVM.
        try {
            Class<?> beanClazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            Object hotSpotBean = ManagementFactory.newPlatformMXBeanProxy(
                ManagementFactory.getPlatformMBeanServer(),
                "com.sun.management:type=HotSpotDiagnostic", beanClazz);
            Method getVMOptionMethod = hotSpotBean.getClass().getMethod("getVMOption", String.class);
            Object vmOption = getVMOptionMethod.invoke(hotSpotBean, "UseCompressedOops");
            Method getValueMethod = vmOption.getClass().getMethod("getValue");
            // Boolean.valueOf ignores case, so a value whose string form is true in any case
            // returns true.
            return Boolean.valueOf(getValueMethod.invoke(vmOption).toString());
        } catch (Exception e) {
            return false;
        }
    }

}
