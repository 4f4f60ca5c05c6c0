package com.beldetia.util.sizeinfo;

import java.lang.instrument.Instrumentation;

/**
 * Holds an instrumentation reference.
 */
public final class InstrumentationHolder {
    
    /**
     * Set at most once, by the agent entry points, and read under the same class lock.
     */
    private static Instrumentation inst = null;
    
    private InstrumentationHolder() {
    }
    
    /**
     * Implementation of the premain method to be able to get the initial 
     * Instrumentation from JVM.
     * 
     * @param options for premain method
     * @param inst Instrumentation instance
     */
    public static synchronized void premain(String options, Instrumentation inst) {
        // A second premain or agentmain call is rejected rather than silently replacing the first
        // instance.
        if (InstrumentationHolder.inst != null) {
            throw new IllegalStateException("Instrumentation has already set.");
        }
        InstrumentationHolder.inst = inst;
    }
    
    /**
     * Implementation of the agentmain method to be able to get 
     * Instrumentation from an external process by attaching to JVM dynamically.
     * 
     * @param agentArgs dynamic agent link arguments
     * @param inst Instrumentation instance
     */
    public static synchronized void agentmain(String agentArgs, Instrumentation inst) {
        // Delegates so that a dynamic attach obeys the same set-once rule as a startup agent.
        premain(agentArgs, inst);
    }
    
    /**
     * Getter for the private Instrumentation object of inst.
     * 
     * @return the Instrumentation object
     */
    public static synchronized Instrumentation getInstrumentation() {
        // Null until the JVM has run one of the agent entry points.
        return inst;
    }
      
}
