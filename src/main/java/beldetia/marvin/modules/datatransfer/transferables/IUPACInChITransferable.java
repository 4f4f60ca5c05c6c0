/*
 * Exchanges molecules as InChI text under the extra flavor chemical/x-iupac-inchi, mapped both
 * ways to the native clipboard name INCHI.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Implementation of IUPAC InChI as input and output descriptor.
 */
public class IUPACInChITransferable extends StructureTransferable {

	public IUPACInChITransferable() {
		super();
		// format is set before the try, so it holds even if the flavor fails to build and the
		// error is only logged.
		format = "inchi";
		try {
			extraFlavor = new DataFlavor("chemical/x-iupac-inchi");
		} catch (ClassNotFoundException e) {
			MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", e);
		}
	}

	@Override
	public void registerNativeNames() {
		SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
		map.addUnencodedNativeForFlavor(extraFlavor, "INCHI");
		// The reverse mapping lets INCHI data on the clipboard be recognised as this flavor when
		// read.
		map.addFlavorForUnencodedNative("INCHI", extraFlavor);
	}
}
