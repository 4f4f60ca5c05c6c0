/*
 * Reaction-file counterpart of the molfile transferable, using the rxn MIME flavor, the rxn export
 * format and MDL_RXN as the fallback native name.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.datatransfer.DataFlavor;

public class MDLRXNTransferable extends MDLTransferable {
    /**
     * Creates a new instance of MDLRXNTransferable
     */
    public MDLRXNTransferable() {
        try {
            extraFlavor = new DataFlavor("chemical/x-mdl-rxn");
        } catch (ClassNotFoundException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", e);
        }
        format = "rxn";
    }
    
    @Override
    public void registerNativeNames()
    {
        // This name is used only outside Windows and macOS, which get their own native names.
        registerNativeNames("MDL_RXN");
    }
}
