package beldetia.common.swing.io.input;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.filechooser.FileFilter;

/**
 * This class loads molecules from a selected file and may clean the input.
 * There are 2 different ways to use this class:<br>
 * <br>
 * 1. Static methods (openFile) which load and clean the molecules at once:<br>
 * <br>
 * During the load process molecules without coordinates (0D) are cleaned
 * in 2D.<br>
 * After cleaning the molecules are broadcasted by the given InputHandler.<br>
 * <br>
 * 2. Instance methods (openFile) which display the file chooser GUI
 * to allow the user to select the molecules which should be loaded
 * (partial reading). The chosen 0D molecules are cleaned in 2D and
 * broadcasted by the given InputHandler.<br>
 * 
 */
public class FileLoader {

	/**
	 * Returned by getFormat() when no specific molecule filter was chosen.
	 */
	private static final String ALL_FILES = "AllFiles";
	
	private AbstractFileChooserFactory factory = null;
	private InputHandler handler = null;
	/**
	 * Global properties of the last file read by the instance path; passed to the handler along
	 * with the molecules.
	 */
	private MPropertyContainer mpc = null;
	private MoleculeFileChooserComposit chooser = null;
	private String format = null;
	private FileContentAdaptor adaptor;
	/**
	 * Reflects only the most recent openFile(File, Component, String) call.
	 */
	private boolean canceled = false;
	
	/**
	 * Constructor. 
	 * @param chooserFactory the factory creating the file chooser
	 * @param handler the handler receiving the loaded molecules
	 * @param adaptor the file content adaptor
	 */
	public FileLoader(AbstractFileChooserFactory chooserFactory, InputHandler handler, FileContentAdaptor adaptor) {
		this.factory = chooserFactory;
		this.handler = handler;
		this.adaptor = adaptor;
	}
	
	///////////////////////////////////////////////////////////////////////////
	//STATIC METHODS WHICH LOAD AND CLEANS FILE
	///////////////////////////////////////////////////////////////////////////
	
    /**
     * Open the <code>file</code> which can contain multiple structures and 
     * includes for the selector file chooser too.
     * The format of the <code>file</code> need to be a supported molecule format.
     * 
     * @param adaptor the file content adaptor
     * @param file the file to open
     * @param handler the handler receiving the loaded molecules
     * @param parent If set then include a selector dialog too.
     * @param opts the options for {@link beldetia.formats.MolImporter} constructor
     * @param clean2dOpts the options used during 2D cleaning (if needed)
     * @throws MolFormatException
     * @throws IOException
     */
    public static void openFile(FileContentAdaptor adaptor, File file, InputHandler handler, Component parent, String opts, String clean2dOpts) 
    throws MolFormatException, IOException {
        // Without a parent, every record is read and cleaned and no selection dialog is shown.
        if (parent != null)
            openFileWithDialog(adaptor, file, handler, parent, opts, clean2dOpts);
        else
            handler.handleInput(adaptor, readAllFromFile(file, opts, clean2dOpts), true, file, 
            		readGuiProperties(file));
    }
    
    private static void openFileWithDialog(FileContentAdaptor adaptor, File file, InputHandler handler, 
    Component parent, String opts, String clean2dOpts) throws IOException, MolFormatException {
        InputChooser inputChooser = 
        	AbstractFileChooserFactory.buildChooserGUI(parent, file, true, false);
        inputChooser.setVisible(true);
        // Only a chooser value of 0 proceeds to loading; any other value loads nothing.
        if(0 == inputChooser.getValue().intValue()) {
            doOpenFile(adaptor, file, handler, opts, inputChooser, clean2dOpts);
        }
    }
    
    private static void doOpenFile(FileContentAdaptor adaptor, File file, InputHandler handler,
    		String opts, MoleculeFileChooserInputAccessory inputChooser, String clean2dOpts) 
    throws IOException, MolFormatException {
        MolImporter importer = null;
        try {
            importer = new MolImporter(file, opts);
            importStructures(adaptor, file, handler, inputChooser, importer, clean2dOpts);
        } finally {
            if(null != importer) {
                importer.close();
            }
        }
    }
  
    private static void importStructures(FileContentAdaptor adaptor, File file, InputHandler handler, 
    MoleculeFileChooserInputAccessory inputChooser, MolImporter importer, String clean2dOpts) 
    throws EOFException, IOException {
        int[] indices = inputChooser.getSelectedStructureIndicies();
        Map<Integer, Molecule> importedMolecules = null;
        // Null indices mean the whole file is wanted; 0D molecules are cleaned as on other paths.
        if(null == indices) {
            importedMolecules = readMolecules(importer);
            clean0DMolecules(importedMolecules, clean2dOpts);
        } else {
        	importedMolecules = readSelectedMoleculesFromFile(indices, importer, clean2dOpts);
        }
        // The handler receives the importer's global properties before the finally block closes
        // the importer.
        handler.handleInput(adaptor, importedMolecules, inputChooser.isSelected(), file, importer.getGlobalProperties());
    }
	
	///////////////////////////////////////////////////////////////////////////
	//INSTANCE METHODS WHICH DISPLAYS GUI DIALOG
	///////////////////////////////////////////////////////////////////////////
	
    /**
     * Open a file which can contain multiple structures (through a GUI Caller).
     * The format of the <code>file</code> need to be a supported molecule format.
     * @param cwd the directory the file chooser starts in
     * @param parent to position the file selector GUI
     * @param clean2dOpts the options used during 2D cleaning (if needed)
     * @throws MolFormatException
     * @throws FileNotFoundException 
     * @throws IOException 
     */
    public void openFile(File cwd, Component parent, String clean2dOpts) 
    throws MolFormatException, FileNotFoundException, IOException {
    	chooser = factory.createFileChooser(cwd);
    	
        if(chooser.showDialog(parent)) {
        	selctedFileWasOKd(clean2dOpts);
        } else {
        	canceled = true;
        }
    }
    
	private void selctedFileWasOKd(String clean2dOpts) throws MolFormatException, FileNotFoundException, IOException {
		// Null ids mean no selection was made, which is passed on to the handler as the load-all
		// flag.
		int[] ids = ((MoleculeFileChooserInputAccessory)chooser.getMoleculeFileChooserAccessory()).getSelectedStructureIndicies();
		
		File file = chooser.getSelectedFile();
		// The handler is called before the format and canceled fields are updated.
		handler.handleInput(adaptor, readMolecules(ids, file, clean2dOpts), (null == ids), file, mpc);
		setSelectedFormat();
		canceled = false;
	}
	
	private void setSelectedFormat() {
		FileFilter f = chooser.getFileFilter();
		if (f instanceof MolFileFilter) {
			MolFileFilter mff = (MolFileFilter) f;
			format = mff.getFormat();	
		} else {
			format = ALL_FILES;
		}
	}
	
	private Map<Integer, Molecule> readMolecules(int[] ids, File file, String clean2dOpts) 
	throws MolFormatException, FileNotFoundException, IOException {
        MolImporter importer = null;
        Map<Integer, Molecule> result = null;
        try {
            // Unlike the static path, no importer options are passed here.
            importer = new MolImporter(file.getAbsolutePath());
            result = readAndCleanMolecules(ids, importer, clean2dOpts);
        } finally {
            if(importer != null) {
                importer.close();
            }
        }
        return result;
	}
	
	private Map<Integer, Molecule> readAndCleanMolecules(int[] ids, MolImporter importer, String clean2dOpts) 
	throws EOFException, IOException {
		Map<Integer, Molecule> result = null;
		if(null == ids) {
			result = readAllMolecules(importer);
		} else {
			result = readSelectedMolecules(ids, importer, clean2dOpts);
		}
		// Read before the caller's finally block closes the importer.
		mpc = importer.getGlobalProperties();
		clean0DMolecules(result, clean2dOpts);
		return result;
	}
	
	private static void clean0DMolecules(Map<Integer, Molecule> result, String clean2dOpts) {
		Collection<Molecule> mols = result.values();
		for (Molecule mol : mols) {
			// Only molecules without coordinates are cleaned in 2D; those already in 2D or 3D are
			// kept as read.
			if(mol.getDim() == 0) {
				Cleaner.clean(mol, 2, clean2dOpts);
			}
		}
	}
	
    private static Map<Integer, Molecule> readSelectedMoleculesFromFile(int[] ids, MolImporter importer, String clean2dOpts) 
    throws EOFException, IOException {
        HashMap<Integer, Molecule> result = new HashMap<Integer, Molecule>();
        for(int i = 0; i < ids.length; i++) {
            // Each id is a record index within the file, and it also becomes the map key.
            importer.seekRecord(ids[i], null); 
            result.put(ids[i], importer.read());
            // Runs on the whole map after every record, so earlier entries are checked again each
            // time.
            clean0DMolecules(result, clean2dOpts);
        }
        return result;
    }
    
    /**
     * Subclasses may override this to change how the selected records are read.
     */
    protected Map<Integer, Molecule> readSelectedMolecules(int[] ids, MolImporter importer, String clean2dOpts) 
    throws EOFException, IOException {
    	return readSelectedMoleculesFromFile(ids, importer, clean2dOpts);
    }
	
    protected Map<Integer, Molecule> readAllMolecules(MolImporter importer) {
    	return readMolecules(importer);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //COMMON METHODS
    ///////////////////////////////////////////////////////////////////////////
	
    private static Map<Integer, Molecule> readAllFromFile(File file, String opts, String clean2dOpts) 
    throws MolFormatException, FileNotFoundException, IOException {
        MolImporter importer = null;
        HashMap<Integer, Molecule> result = null;
        try {
            importer = new MolImporter(file, opts);
            result = readMolecules(importer);
            clean0DMolecules(result, clean2dOpts);
        } finally {
            if(importer != null) {
                importer.close();
            }
        }
        return result;
    }
    
    private static HashMap<Integer, Molecule> readMolecules(MolImporter importer){
        HashMap<Integer, Molecule> result = new HashMap<Integer, Molecule>();
        // Keys are record positions counted from 0 in file order.
        int id = 0;
        for(Molecule mol : importer) {
            result.put(id, mol);
            id++;
        }
        return result;
    }
    
    private static MPropertyContainer readGuiProperties(File file) throws MolFormatException, FileNotFoundException, IOException {
        MPropertyContainer result = null;
        MolImporter importer = null;
        try {
            importer = new MolImporter(file.getAbsolutePath());
            result = importer.getGlobalProperties();
        } finally {
            if(null != importer) {
                importer.close();
            }
        }
        return result;
    }

	///////////////////////////////////////////////////////////////////////////
	//GETTERS AND SETTERS
	///////////////////////////////////////////////////////////////////////////
    
    /**
     * @return the selected molecule format or "AllFiles" if no format was selected
     */
	public String getFormat() {
		if (null == format) {
			return ALL_FILES;
		} else {
			return format;
		}
	}
	
	/**
	 * @return true if the <i>Cancel</i> button was pressed
	 */
	public boolean isCanceled() {
		return canceled;
	}
    
}
