/*
 * Fans each molecule, properties and transfer setting out to the default list of MTransferables
 * from Transferables, and answers flavor queries by asking the list members in order. Reading data
 * returns the result of the first member that supports the requested flavor. The composite reports
 * no input of its own. getTransferDataFlavors merges the members' flavors, dropping plain string
 * and image flavors on some platforms.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.datatransfer.MTransferable;
import beldetia.marvin.modules.datatransfer.Transferables;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Composite transferable with default transferable puppets.
 */
public class DefaultTransferable extends CompositeTransferable<MTransferable> implements MTransferable {

    /**
     * Constructor.
     */
    public DefaultTransferable() {
        // The member list is fetched from the shared Transferables instance once, at construction.
        // Later changes to the defaults affect this object only if that same list is modified.
        transferables = Transferables.getInstance().getDefaultTransferables();
    }

    @Override
    public boolean isInputAvailable() {
        // Returns false regardless of what the members report.
        return false;
    }

    @Override
    public void registerNativeNames() {
        for (MTransferable t : transferables) {
            t.registerNativeNames();
        }
    }

    @Override
    public void setMolecule(Molecule mol) {
        for (MTransferable t : transferables) {
            t.setMolecule(mol);
        }
    }

    @Override
    public void setProperties(Properties props) {
        for (MTransferable t : transferables) {
            t.setProperties(props);
        }
    }

    @Override
    public void setTransfer(Transferable transfer) {
        for (MTransferable t : transferables) {
            t.setTransfer(transfer);
        }
    }

    @Override
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        // The first match in list order wins, and later members that support the same flavor are
        // never asked. An unsupported flavor gives null rather than UnsupportedFlavorException.
        for (MTransferable t : transferables) {
            if (t.isDataFlavorSupported(flavor)) {
                return t.getTransferData(flavor);
            }
        }
        return null;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        List<DataFlavor> ret = new ArrayList<DataFlavor>();
        DataFlavor[] temp = null;
        for (int i = 0; i < transferables.size(); i++) {
            temp = transferables.get(i).getTransferDataFlavors();
            for (DataFlavor f : temp) {
                // && binds tighter than ||, so any flavor other than stringFlavor and imageFlavor
                // is always added, even when it is already in the list. String and image flavors
                // are added only when OLE is unsupported, the system is not macOS, and the flavor
                // is not yet present. For example, with OLE supported, every member's stringFlavor
                // is dropped. With neither OLE nor macOS, the first stringFlavor is kept and any
                // later duplicates are skipped.
                if (!DataFlavor.stringFlavor.equals(f) && !DataFlavor.imageFlavor.equals(f) || (!Environment.isOLESupported() && !BasicEnvironment.isMacOs() && !ret.contains(f))) {
                    ret.add(f);
                }
            }
        }
        return ret.toArray(temp);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // True if any member supports the flavor, which matches getTransferData returning data
        // from the first such member.
        for (MTransferable t : transferables) {
            if (t.isDataFlavorSupported(flavor)) {
                return true;
            }
        }
        return false;
    }
}
