package beldetia.marvin.modules.datatransfer;

import beldetia.struc.Molecule;

import java.awt.datatransfer.Transferable;
import java.util.Properties;

/**
 * This interface provides the operations to transfer data between DataFlavors
 * 
 */
public interface MTransferable extends Transferable {
    /** Operation constant for the undefined state **/
    static final int CLIPBOARD_OPERATION_UNDEFINED = 0;

    /** Operation constant for the sending state **/
    static final int CLIPBOARD_OPERATION_PUT = 1;

    /** Operation constant for the receiving state **/
    static final int CLIPBOARD_OPERATION_GET = 2;

    /** The name of the origin specifier property for file copy */
    static final String CLIPBOARD_ORIGIN_IS_FILE = "ClipboardOriginIsFile";

    /**
     * Set the output data to be written to the DataFlavor
     * 
     * @param mol
     *            a molecule to be exported to an InputStream
     */
    public void setMolecule(Molecule mol);

    /**
     * Set the Property associated with this molecule.
     * 
     * @param prop
     *            the Properties to be set onto this molecule.
     */
    public void setProperties(Properties prop);

    /**
     * Registers the native names of this transferable.
     * 
     */
    public void registerNativeNames();

    /**
     * Check, whether this MTransferable is set for clipboard input.
     * 
     * @return true if input is available
     */
    public boolean isInputAvailable();

    /**
     * Sets the Transferable object to be read from the Clipboard
     * 
     * @param transfer
     *            the object that stores the Data to be read
     */
    public void setTransfer(Transferable transfer);

}
