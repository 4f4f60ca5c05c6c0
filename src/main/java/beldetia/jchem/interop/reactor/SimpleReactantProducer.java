/*
 * Serves one reactant, parsed from the input data at construction, once per pass; restart makes it
 * available again.
 */
package beldetia.jchem.interop.reactor;

import beldetia.jchem.base.persist.impl.InputData;

public class SimpleReactantProducer implements ReactantProducer {

    private Reactant reactant;
    private boolean served;
    
    public SimpleReactantProducer(InputData inputData) throws Exception {
        reactant = Reactant.createReactant(inputData.getAsByteArray());
    }
    
    /**
     * Each pass hands out the same Reactant instance, so changes a caller makes to it carry into
     * later passes.
     */
    public Reactant nextReactant() throws Exception {
        if (served) {
            return null;
        }
        served = true;
        return reactant;
    }
    
    public void restart() throws Exception {
        served = false;
    }
    
    public void cleanup() {
        // nothing to do
    }
}
