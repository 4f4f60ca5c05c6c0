package com.beldetia.util.sizeinfo;

/**
 * Factory class which creates objects capable to report memory
 * usage of an object size.
 */
public final class SizeInfoFactory {

    /**
     * Holds static factory methods only.
     */
    private SizeInfoFactory() {
    }

    /**
     * Creates a new SizeInfo instance based on calculated size values.
     * 
     * @return the SizeInfo instance
     */
    public static SizeInfo newInstance() {
        // Defaults to the calculated estimate, which works without tools.jar or an agent.
        return newCalculatedInstance();
    }

    /**
     * Creates a new SizeInfo instance based on java Instrumentation.
     * 
     * @return the SizeInfo instance
     * @throws InstrumentationException if Instrumentation agent is not available 
     */
    public static SizeInfo newInstrumentedInstance() throws InstrumentationException {
        // May attach an agent to the running JVM, which needs the JDK attach API at runtime.
        return new InstrumentedSizeInfo();
    }

    /**
     * Creates a new SizeInfo instance based on calculated size values. 
     * 
     * @return the SizeInfo instance
     */
    public static SizeInfo newCalculatedInstance() {
        return new CalculatedSizeInfo();
    }
}
