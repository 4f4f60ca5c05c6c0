package beldetia.jchem.interop.reactor;

/**
 * This class provides a sequence of input reactants. In the most 
 * straightforward case the reactant sequence contains one reactant.
 * 
 */
public interface ReactantProducer {
    
    /**
     * Returns the next reactant.  
     * 
     * @return the next reactant, or null if there are no more reactants
     * @throws Exception
     */
    public Reactant nextReactant() throws Exception;
    
    /**
     * After restart, nextReactant must yield the sequence again from the start.
     */
    public void restart() throws Exception;
    
    public void cleanup();
}
