package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.formats.pdb.PDBReader;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class provides the basic functionality to transfer data between a Clipboard object 
 * and a Marvin Molecule object in various forms.
 * 
 * Most of the functions are declared abstract in this class meaning its extending
 * classes should implement them differently based on their needs.
 * 
 */
public abstract class  MarvinTransferable implements MTransferable {
    
    /** Flavor for this type of Marvin Transferable. **/
    protected DataFlavor flavor = null;
    
    /** Format of the transferred data **/
    protected String format = null;
   
    /** current operation type **/
    protected int clipboardOperation = CLIPBOARD_OPERATION_UNDEFINED;

    /** A molecule to be exported to OutputStreams **/
    protected Molecule molecule = null;
    
    /** Properties that are associated with this Molecule **/
    protected Properties properties = null;
    
    /**  An Object given to this class from the clipboard system containing data to be read **/ 
    protected Transferable transfer = null;
    
    /**  An alternative DataFlavor preferred when reading from the transfer, if supported **/ 
    protected DataFlavor extraFlavor = null;
        
    /* (non-Javadoc)
     * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public Object getTransferData(DataFlavor flv) throws UnsupportedFlavorException, IOException {
        if(!isDataFlavorSupported(flv)) {
            throw new UnsupportedFlavorException(flv);
        }     
        if(clipboardOperation == CLIPBOARD_OPERATION_PUT) {
            return getDataToClipboard(flv);
        } else if(clipboardOperation == CLIPBOARD_OPERATION_GET) {
            return getDataFromClipboard(flv);
        } else {
            // Neither setMolecule nor setTransfer has been called yet.
            throw new IllegalStateException("MarvinDataTransfer initialization failure");
        }
    }

    /* (non-Javadoc)
     * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public boolean isDataFlavorSupported(DataFlavor flv) {
        // flavor must be set by a subclass. Otherwise this throws NullPointerException.
        return flavor.equals(flv);
    }

    /**
     * Converts and returns a Molecule object into a specific type of data.
     * 
     * @param flv
     *            the Flavor to be converted into
     *            
     * @return the 'molecules' form of the given type
     */
    protected abstract Object getDataToClipboard(DataFlavor flv);
    
    /**
     * Converts and returns an Object into a specific type of data in a Molecule
     * object.
     * 
     * @param flv
     *            the Flavor to be converted into
     * @return the molecules form of the given type
     * @throws IOException 
     */
    protected abstract Object getDataFromClipboard(DataFlavor flv) throws IOException;
    
    /* (non-Javadoc)
     * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] ret = new DataFlavor[1];
        ret[0] = flavor;
        return ret;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.MTransferable#registerNativeNames()
     */
    @Override
    public void registerNativeNames() {
        // no-op by default
    }
    
    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.MTransferable#setMolecule(beldetia.struc.Molecule)
     */
    @Override
    public void setMolecule(Molecule mol) {
        clipboardOperation = CLIPBOARD_OPERATION_PUT;
        this.molecule = mol;
    }
    
    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.MTransferable#setProperties(java.util.Properties)
     */
    @Override
    public void setProperties(Properties props) {
        this.properties = props;
    }
    
    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.MTransferable#isInputAvailable()
     */
    @Override
    public boolean isInputAvailable() {
        return true;
    }
    
    /* (non-Javadoc)
     * @see beldetia.marvin.modules.datatransfer.MTransferable#setTransfer(java.awt.datatransfer.Transferable)
     */
    @Override
    public void setTransfer(Transferable transfer) {
        clipboardOperation = CLIPBOARD_OPERATION_GET;
        this.transfer = transfer;
    }

    /**
     * Reads in a molecule structure from an Object-collecting InputStream
     * 
     * @return the molecule read in from the InputStream, or <code>null</code> on failure
     */
    protected Object createMoleculeFromInputStream(InputStream is) {
        MolInputStream mis = null;
        try {
            String informat = null;
            String encoding = "UTF-8";

            // The input format is the part of format before the first ':', for example "smiles:u"
            // gives "smiles". "source" and "file" leave it null, which requests auto-detection.
            // format must be non-null here.
            if(!"source".equals(format) && !"file".equals(format)) {
                informat = format.substring(0, format.indexOf(":") == -1 ? format.length() : format.indexOf(":"));
            }
            
            MFileFormat isformat;
            try {
                if (is instanceof MolInputStream) {
                    mis = (MolInputStream) is;
                } else {
                    mis = new MolInputStream(is, informat, encoding);
                }
                isformat = MFileFormatUtil.getFormat(mis.getFormat());
                // If detection fails, the hint derived from format is used instead.
                if (isformat == null && informat != null) {
                    isformat = MFileFormatUtil.getFormat(informat);
                }
            } catch(MolFormatException e) {
                // retry with format detection
                mis = new MolInputStream(is, null, encoding);
                isformat = MFileFormatUtil.getFormat(mis.getFormat());
            }
            
          // PDB input gets its own reader, which fixes bond types. Every other format goes through
          // the record importer, with the image import service URL passed only when non-empty.
          if(!MFileFormat.PDB.equals(isformat)) {
                String opts = null;
            	if(properties != null && properties.getProperty("imageImportServiceURL") != null && ! properties.getProperty("imageImportServiceURL").isEmpty()) {
                    opts = "imageImportServiceURL=" + properties.getProperty("imageImportServiceURL");
                }
                MRecordImporter mii = new MRecordImporter(mis, opts);
                return mii.readMol(null);
            } else {
                PDBReader pr = new PDBReader();
                pr.setInput(mis);
                pr.setFixBondTypes(true);
                pr.setHydrogenize(39);
                return pr.read();
            }
        } catch (Exception e) {
            // Any parse failure yields null rather than an exception. The stream is closed in
            // every case.
            return null;
        } finally {
            if( mis != null) {
                try {
                    mis.close();
                } catch (IOException e) {}
            }
        }
    }
    
    /**
     * Reads the data from the transfer, using the extra flavor when it is supported,
     * and converts it to an InputStream.
     * 
     * @return an InputStream to be read from
     */
    protected InputStream getInputStreamFromClipboard() {
        Object data = null;
        try {
            // The extra flavor wins when the source offers it. Otherwise the main flavor is used.
            if(extraFlavor != null && transfer.isDataFlavorSupported(extraFlavor)) {
                data = transfer.getTransferData(extraFlavor);
            } else {
                data = transfer.getTransferData(flavor);
            }
        } catch (UnsupportedFlavorException | IOException e) {
        }

        return IOUtil.getInputStreamFromClipboardObject(data);
    }
}
