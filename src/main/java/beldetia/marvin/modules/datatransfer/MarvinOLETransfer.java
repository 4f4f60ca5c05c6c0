package beldetia.marvin.modules.datatransfer;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.ole.OLEDocument;
import beldetia.marvin.modules.win.ole.OLELibInfo;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MDoubleProp;
import beldetia.util.ImageExportUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Helper-class for the data transference via OLE.
 * 
 * @see beldetia.marvin.modules.win.ole.OLELibInfo
 * 
 */
public class MarvinOLETransfer {
	
	/** The molecule requested to paste to another application. */
	private Molecule molecule = null;
	
	/** The properties appended to the molecule.*/
	private Properties properties = null;
	
	/** Indicates OLE server is reused for multiple copy operation, or renewed for all. */
	private static boolean permanentOLESupported = true;
	
	/**
	 * Reference to the OLE library info. It is held while permanent OLE support is enabled,
	 * until it is set to <code>null</code>.
	 * 
	 *  @see #disablePermanentOLE() <br>
	 *  @see beldetia.marvin.modules.win.ole.OLELibInfo
	 */
	private static OLELibInfo OLEReferenceHolder = null;
	
	/** Flag indicating that the server library can use IStream for EMF data stream, or not. */
	private boolean newEMFStreamSupported = true;

	/** Module specific logger. */
	private static Logger log = ClipboardHandler.getLog();
    
	
    /**
	 * Standard constructor.
	 * 
	 * @throws IOException if OLE is not supported on this platform.
	 * @throws MissingResourceException if the OLE server document is not usable.
     */
    public MarvinOLETransfer() throws IOException {
        // init() can throw before any field is set. A failed construction therefore leaves no
        // half-built transfer object.
        log.entering("MarvinOLETransfer", "MarvinOLETransfer()");
        init();
		log.exiting("MarvinOLETransfer", "MarvinOLETransfer()");
    }
    
    /**
     * Standard constructor.
     */
    MarvinOLETransfer(Molecule mol, Properties props ) throws IOException {
        log.entering("MarvinOLETransfer", "MarvinOLETransfer(mol,props)");
        init();
        molecule = mol;
        properties = props;
        log.exiting("MarvinOLETransfer", "MarvinOLETransfer");
    }
    
    /**
     * Disables permanent OLE support forcing the document to create and terminate a new
     * OLE server for each copy.
     */
    public static void disablePermanentOLE() {
    	log.info("Disable permanent OLE support. A separated OLE server will start for every copy from now on.");
    	permanentOLESupported = false;
    	removeOLEReference();
    	log.info("Permanent OLE support disabled.");
    }
    
    /**
	 * Removes the OLE reference from memory and releases the currently held OLE server.
	 */
    public static void removeOLEReference() {
    	log.fine("Removing OLE reference holder, and release currently held OLE server.");
    	if (OLEReferenceHolder != null) {
    		log.finer("OLEReferenceHolder is not null release resources.");
    		OLEReferenceHolder.release();
    		OLEReferenceHolder = null;
    	}
    	log.fine("OLE server released, OLE reference removed.");
    }
    
    /**
	 * Initializes the module and checks if the OLE module is supported.
     * @throws IOException If OLE is not supported on this platform.
	 * @throws MissingResourceException to signalize if document is missing.
     */
    private void init() throws IOException {
    	
    	log.entering("MarvinOLETransfer","init");
    	
    	// Checked first, because the OLE document and library info below are reached through
    	// Jacob.
    	if(!Jacob.getInstance().isSupported()) {
    		throw new IOException("Jacob is not suported on this platform.");
    	}
    	
    	if (!Jacob.getInstance().getOLEDocument().isUsable() ) {
    		throw new MissingResourceException( 
				"Cannot create CmarvinOLEServerDoc: marvinOLEServer.exe may be not registered", "MarvinOLEServer", "");
        }
    	
    	// Establishes the shared OLE reference, or disables permanent OLE, before the version is
    	// read.
    	ensureState();
    	
    	try {
    		// A failure to read the version only logs. The new EMF stream support stays assumed
    		// (true).
    		setNewEMFStreamUsage();
    	} catch (Throwable t) {
    		log.throwing("MarvinOLETransfer", "init", t);
    	}
	}

    /**
	 * Defines whether server library supports EMF data stream export from Marvin, or not,
	 * based on the version of the library.
     * 
	 */
	private void setNewEMFStreamUsage() {
		
		log.entering("MarvinOLETransfer", "setNewEMFStreamUsage");
		
		log.fine("Getting OLE version.");
		
		String ver = "0.0";
		// After ensureState has run, permanentOLESupported still being true implies
		// OLEReferenceHolder is non-null. The non-permanent path opens a temporary lib info and
		// releases it straight away.
		if (permanentOLESupported) {
			ver = OLEReferenceHolder.getVersion();
		} else if (Jacob.getInstance().isSupported()) {
			OLELibInfo info = Jacob.getInstance().getOLELibInfo();
			ver = info.getVersion();
			info.release();
		}
		
		String v[] = ver.split("\\.");
		// Versions with a major part of at most 2 and a minor part of at least 3 use the older
		// string encoding. For example, "2.3" and "1.5" do, while "2.2" and "3.0" do not. A
		// version with no dot throws here, and init() catches that.
		if (Integer.valueOf(v[0]) <= 2 && Integer.valueOf(v[1]) >= 3) {
			log.fine("New EMF stream not supported.");
			newEMFStreamSupported = false;
		} 
		
		log.exiting("MarvinOLETransfer", "setNewEMFStreamUsage");
	}

	/**
     * Places the molecule to the clipboard.
     * 
     * @return always <code>true</code>.
     */
    boolean getDataToClipboard() {
    	try {
    		ensureState();
    		
    		byte[] EMFData = createEMFData();
    		
			OLEDocument serverDoc = null;
			
			boolean state = false;
			// The body sets state to true on its first pass, so at most one document is filled. If
			// the document is unusable, nothing is placed on the clipboard, yet the method still
			// returns true.
			while (!state && Jacob.getInstance().getOLEDocument().isUsable()) {
				serverDoc = Jacob.getInstance().getOLEDocument();
				
				serverDoc.setMOLData(MolExporter.exportToFormat(molecule, "mol"));
				
				MolExportModule exportModule = MFileFormatUtil.createExportModule("MRV", System.getProperty("sun.jnu.encoding"));
				
				if (molecule.getDocument() != null) {
					exportModule.setGlobalGUIProperties(molecule.getDocument().getGUIPropertyContainer());
					// The document's scale is taken from imageScale, so properties must be set and
					// must hold that key.
					molecule.getDocument().properties().set("scale", new MDoubleProp(properties.getProperty("imageScale")));
				}
				
				StringBuilder sb = new StringBuilder();
				sb.append(exportModule.open("mrv"));
				sb.append(exportModule.convert(molecule));
				sb.append(exportModule.close());

				serverDoc.setMrvData(sb.toString());
				
				if (newEMFStreamSupported) {
					serverDoc.setEMFPictureStream(EMFData);
				} else {
					String stringEMFData = convertEMFByteArrToString(EMFData);
					serverDoc.setEMFDatas(stringEMFData);
				}
				
				serverDoc.oleToClipboard();
				state = true;
			}

    	} catch(MolExportException e) {
    		throw new IllegalArgumentException("The given Molecule cannot exported");
    	} catch(IOException e) {
    		throw new IllegalStateException("IO operation failed");
    	}
        return true;
    }
       
    /**
     * Reads a molecule from the OLE data on the clipboard.
     * 
     * @return the molecule, or <code>null</code> if none could be read.
     */
    public Object getDataFromClipboard() {
        // A prior copy may have disabled permanent OLE or left a stale reference, so the state is
        // rechecked before every read.
        ensureState();
        
        String  mrvData = null;
        OLEDocument serverDoc = Jacob.getInstance().getOLEDocument();
        mrvData  = serverDoc.oleFromClipboard();
        if (mrvData != null) {
			try {
				ByteArrayInputStream is = new ByteArrayInputStream(mrvData.getBytes());
				MolInputStream mis = new MolInputStream(is,null);
				MRecordImporter mii = new MRecordImporter(mis, null);
				return mii.readMol(null);
			} catch (MolFormatException e) {
				return null;
			} catch (IOException | MRecordParseException e) {
				return null;
			}
		}
        return null;
    }

    
    /**
     * Creates the EMF data for the molecule.
     * @return the byte storage of the EMF data.
     * @throws MolExportException if the molecule cannot be exported.
     * @throws IOException if io operation fails
     * @throws NullPointerException if the EMF transformation has failed
     */
	private byte[] createEMFData() throws MolExportException, IOException, NullPointerException {
		// Writes into the caller's Properties object. The transparent background therefore also
		// stays set for later users of it.
		properties.setProperty("transbg", "true");
		String params = ImageExportUtil.createImageExporterParameter(properties,"emf:ole," , molecule.getDocument());
		byte[] emfData = null;
		
		// The native EMF path is used only on Windows. A null result from it falls back to the
		// generic exporter.
		if (BasicEnvironment.isWindows()) {
			String mrvSource = MolExporter.exportToFormat(molecule, "mrv");
			emfData = ImageExportUtil.createEMF(mrvSource, params);
		}
		
		if (emfData == null) {
			ByteArrayOutputStream outputStream= new ByteArrayOutputStream(); 
			MolExporter exporter = new MolExporter(outputStream, params);
			exporter.write(molecule);
			exporter.close();
			emfData = outputStream.toByteArray();
		}
		
		if (emfData == null) {
			throw new NullPointerException("emf array is empty"); 
		}
		
		return emfData;
	}

	
	/**
	 * Encodes the EMF bytes into a String for the older server library.
	 * 
	 * Every byte becomes two bytes: a negative byte is shifted by 128 and
	 * followed by 1, any other byte is kept and followed by 0.
	 * 
	 * @param ar the byte array containing the emf data.
	 * @return the emf data in String format.
	 */
	private String convertEMFByteArrToString(byte[] ar) {
		byte[] data = new byte[2*ar.length];
		for (int i = 0; i < ar.length; i++) {
			if (ar[i] < 0) {
				// For example, byte -1 becomes 127 followed by 1, and byte 5 becomes 5 followed by
				// 0. The output is always twice the length of the input.
				data[2*i] = (byte) (ar[i] + 128);
				data[2*i+1] = 1;
			} else {
				data[2*i] = ar[i];
				data[2*i+1] = 0;
			}
		}
		// The String is built with the platform default charset.
		return new String(data);
	}
	
	/**
	 * Checks if there is a usable OLE reference while permanent OLE is supported;
	 * otherwise creates one, or disables permanent OLE support.
	 */
	private void ensureState() {
		
		log.entering("MarvinOLETransfer", "ensureState");
		
		if (!permanentOLESupported) {
			log.fine("Permanent OLE not supported not storing a reference on it.");
			log.exiting("MarvinOLETransfer", "ensureState");
			return;
		}
		
		String version = null;
    	
    	// Upon a failed getVersion right after creation, createLibInfo is retried once.
    	if (OLEReferenceHolder == null) {
    		log.fine("OLE reference holder is null.");
    		createLibInfo();
    		try {
				version = OLEReferenceHolder.getVersion();
				log.fine("Reference is stored.");
    		} catch (Exception e) {
    			log.throwing("MarvinOLETransfer", "ensureState", e);
    			createLibInfo();
			}
    	} else {
    		log.fine("OLEReference is not null.");
    		try {
    			version = OLEReferenceHolder.getVersion();
    			log.fine("Reference stores valid value.");
    		} catch (Exception e) {
    			log.throwing("MarvinOLETransfer", "ensureState", e);
    			log.fine("Reference is invalid, recreating OLEServer.");
    			createLibInfo();
    		}
    	}
    	
		// A final probe. Any failure here turns permanent OLE off for the rest of the process.
		if (OLEReferenceHolder !=null) {
    		try {
    			version = OLEReferenceHolder.getVersion();
    		} catch (Exception e) {
    			permanentOLESupported = false;
    			OLEReferenceHolder = null;
    		}
    	}
    	
    	// A null version covers paths where no exception was thrown but no reference could be
    	// kept.
    	if (version == null) {
    		log.fine("Permanent OLE cannot be started. Disabling for next time.");
    		permanentOLESupported = false;
    		OLEReferenceHolder = null;
    	}
    	
    	log.exiting("MarvinOLETransfer", "ensureState");
	}
	
	/**
	 * Creates and stores the OLE library info reference.
	 */
	private void createLibInfo() {
		log.entering("MarvinOLETransfer", "createLibInfo");
		if (permanentOLESupported) {
			log.fine("Permanent OLE supported creating and store reference.");
			// isUsable is called straight away, so getOLELibInfo must return a non-null object.
			OLEReferenceHolder = Jacob.getInstance().getOLELibInfo();
			if (!OLEReferenceHolder.isUsable()) {
				log.fine("Permanent OLE LibInfo object cannot be created. Disabling for next time.");
				permanentOLESupported = false;
				OLEReferenceHolder = null;
			}
		}
		log.exiting("MarvinOLETransfer", "createLibInfo");
	}
}
