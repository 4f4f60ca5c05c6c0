/*
 * Molfile clipboard exchange that sets the molfile MIME type as the extra flavor, mol as the
 * export format and MDL_MOL as the fallback native name.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.datatransfer.DataFlavor;

public class MDLMOLTransferable extends MDLTransferable {
    
    /**
     * Creates a new instance of MDLMOLTransferable
     */
    public MDLMOLTransferable() {
        try {
            // On failure the error is logged and extraFlavor keeps its prior value.
            extraFlavor = new DataFlavor("chemical/x-mdl-molfile");
        } catch (ClassNotFoundException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", e);
        }
        format = "mol";
    }
    
    @Override
    public void registerNativeNames()
    {
        registerNativeNames("MDL_MOL");
    }
}
