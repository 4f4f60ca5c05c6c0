/*
 * Offers the InChIKey form of a molecule under the extra flavor chemical/x-iupac-inchikey, whose
 * native clipboard name is INCHIKEY.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Provides InChIKey representation of molecule stored on clipboard.
 *
 */
public class IUPACInChIKeyTransferable extends StructureTransferable {

	public IUPACInChIKeyTransferable() {
		super();
		format = "inchikey";
		try {
			extraFlavor = new DataFlavor("chemical/x-iupac-inchikey");
		} catch (ClassNotFoundException e) {
			MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", e);
		}
	}

	@Override
	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
		// Only the flavor-to-native direction is registered, so the INCHIKEY native is not mapped
		// back to this flavor.
		map.addUnencodedNativeForFlavor(extraFlavor, "INCHIKEY");
	}
}
