package beldetia.marvin.modules.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** Clipboard content of one image ({@link DataFlavor#imageFlavor}). */
public class MarvinImageTransfer implements Transferable {

    /**
     * The image is stored as given, and every reader of the clipboard gets this same object.
     */
    private final Image image;

    public MarvinImageTransfer(Image image) {
        this.image = image;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {DataFlavor.imageFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Only imageFlavor is served. Any other flavor throws, and so does null, because
        // imageFlavor never equals null.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }
}
