/*
 * Exchanges chemical names through the IUPAC-name MIME flavor, the name export format and the
 * MolName native name. Import parses the clipboard stream and returns a molecule only when it has
 * content.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.logger.MarvinLogger;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.InputStream;

public class NameTransferable extends StructureTransferable {

    /**
     * Creates a new instance of NameTransferable
     */
    public NameTransferable() {
        format = "name";
        try {
            extraFlavor = new DataFlavor("chemical/x-iupac-name");
        } catch (ClassNotFoundException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", e);
        }
    }
    
    @Override
    public void registerNativeNames()
    {
        // Unlike the Molfile transferables, the native name is the same on every platform.
        SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(extraFlavor, "MolName");
        map.addFlavorForUnencodedNative("MolName", extraFlavor);
    }
    
    @Override
    protected Object getDataFromClipboard(DataFlavor dataFlavor) {
        InputStream is = getInputStreamFromClipboard();
        Object mol = null;
        if (is != null) {
            mol = createMoleculeFromInputStream(is);
            // A missing stream, a non-Molecule result or an empty molecule all give null.
            if (mol instanceof Molecule) {
                Molecule m = (Molecule)mol;
                if (!m.isEmpty()) {
                    return m;
                }
            }
        }
        return null;
    }
}
