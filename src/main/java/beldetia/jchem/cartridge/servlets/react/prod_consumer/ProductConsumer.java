package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.interop.reactor.SynthCodeInfo;
import beldetia.struc.Molecule;

/**
 * Takes the products of reaction enumeration (jc_react): returns them to the caller or stores
 * them in a table. One instance is used by one worker.
 */
public abstract class ProductConsumer {
    /**
     * The enumeration's options: reaction id tag, reaction id and product ids.
     */
    protected final SynthCodeInfo synthCodeInfo;

    protected ProductConsumer(SynthCodeInfo synthCodeInfo) {
        this.synthCodeInfo = synthCodeInfo;
    }

    /** Takes the products of one reaction of one reactant set. */
    public abstract void consume(Molecule[] products) throws Exception;

    /** Finishes: stores what is buffered and frees the resources. */
    public abstract void cleanup() throws Exception;

    /** Marks the products with the reaction's id, if the options name a reaction id tag. */
    protected void tagReactionId(Molecule[] products) {
        String tag = synthCodeInfo.getReactionIdTag();
        String id = synthCodeInfo.getReactionId();
        // Both the tag and the id are needed; otherwise the products are left as they are.
        if (tag != null && id != null) {
            for (Molecule p : products) {
                // Set on the given molecules themselves, before any subclass exports them.
                p.setProperty(tag, id);
            }
        }
    }
}
