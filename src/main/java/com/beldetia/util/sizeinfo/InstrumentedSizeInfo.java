package com.beldetia.util.sizeinfo;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Computes size of an object by using an {@link Instrumentation} instance.
 */
final class InstrumentedSizeInfo extends SizeInfoBase {
    private static final Log LOG = LogFactory.getLog(InstrumentedSizeInfo.class);

    private final Instrumentation instr;
            
    /**
     * Throws if no Instrumentation can be obtained, so a constructed instance always has a
     * non-null instr.
     */
    public InstrumentedSizeInfo() throws InstrumentationException {
        instr = loadAgent();
    }
    
    @Override
    public long shallowSizeOf(Object object) {
        // The value reported by the JVM already includes padding, so no rounding is applied here.
        return instr.getObjectSize(object);
    }

    /**
     * Locates the jar file containing InstrumentationHolder so that
     * it can be dynamically loaded as an agent.
     * 
     * @return the absolute path of the jar file
     * @throws InstrumentationException if the jar file can't be located
     */
    private static String locateInstrumentationHolderJarPath() throws InstrumentationException {

        final ProtectionDomain pDomain = InstrumentationHolder.class.getProtectionDomain();
        final CodeSource cSource = pDomain.getCodeSource();
        final URL url = cSource.getLocation();

        if (url == null) {
            throw new InstrumentationException("cannot locate jar file");
        }

        // The URL path is used as is, so a path with escaped characters such as %20 may not match
        // a real file.
        final File file = new File(url.getPath());
        // Agent loading needs a jar file; a classes directory, as during an IDE run, is rejected
        // here.
        if (!file.exists() || !file.isFile()) {
            throw new InstrumentationException("cannot locate jar file");
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Jar file is used for agent: " + file.getAbsolutePath());
        }

        return file.getAbsolutePath();
    }

    /**
     * @throws InstrumentationException if the agent can't be loaded
     */
    private static synchronized Instrumentation loadAgent() throws InstrumentationException {
        // Reuses an agent that was already loaded, at startup or by an earlier attach, so the
        // attach happens at most once per JVM.
        Instrumentation instr = InstrumentationHolder.getInstrumentation();
        if (instr != null) {
            return instr;
        }
        try {
            String jarFilePath = locateInstrumentationHolderJarPath();

            String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
            // Relies on the runtime name having the form pid@host; if there is no '@', substring
            // throws and the call fails with an InstrumentationException.
            int p = nameOfRunningVM.indexOf('@');
            String pid = nameOfRunningVM.substring(0, p);

            if (LOG.isDebugEnabled()) {
                LOG.debug("nameOfRunningVM: " + nameOfRunningVM
                    + " PID of the running JVM: " + pid);
            }

            // Use reflection to get hold of the attach API from the tools.jar of
            // the JDK to programmatically load the Instrumentation agent.
            Class<?> vmClass = Class.forName("com.sun.tools.attach.VirtualMachine");
            Object vm = vmClass.getMethod("attach", String.class).invoke(null, pid);

            if (LOG.isDebugEnabled()) {
                LOG.debug("VM instance: " + vm);
            }

            try {
                // Loading the agent makes the JVM call agentmain, which stores the instance in
                // InstrumentationHolder.
                vmClass.getMethod("loadAgent", String.class, String.class)
                    .invoke(vm, jarFilePath, "");
            } finally {
                // Detaches even when loadAgent fails, so the attach connection is not left open.
                vmClass.getMethod("detach")
                    .invoke(vm);
            }

        } catch (NoClassDefFoundError cl) {
            throw new InstrumentationException("tools.jar from JDK is not found in classpath", cl);
        } catch (Exception e) {
            throw new InstrumentationException(e);
        } catch (Error e) {
            // for example ikvm throws Error when Instrumentation is used
            if ("Not implemented".equalsIgnoreCase(e.getMessage())) {
                throw new InstrumentationException("not implemented error - ikvm", e);
            } else {
                // Other Errors are rethrown unchanged rather than wrapped.
                throw e;
            }
        }
        // The agent's agentmain must have run by now; if it has not, fails instead of returning
        // null.
        instr = InstrumentationHolder.getInstrumentation();
        if (instr == null) {
            throw new InstrumentationException("Instrumentation is null");
        }
        return instr;
    }
    
}
