/*
 * Extends the application's file chooser with structure-format file filters, an optional preview
 * accessory and save-time extension handling. The boolean constructor is the only one that creates
 * the AlchemistMViewAccessory, so clear, getAccessoryMolecule and showDialog act on it only for
 * choosers built that way. Callers pick a filter set with addDefaultOpenFileFilters or
 * addDefaultSaveFileFilters, and the static factories behind them build new filter objects on each
 * call. In a save dialog, getSelectedFile reads the current filter to append its extension, and
 * showDialog has the accessory reload its molecule before the dialog appears.
 */
package beldetia.alchemist.utils;

import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

public class AlchemistFileChooserForMarvin extends AlchemistFileChooser {
	private static final long serialVersionUID = -3098002768590321227L;
    /**
     * Null for every constructor except the boolean one, so each method that uses the accessory
     * checks for null first.
     */
    protected AlchemistMViewAccessory accessory;
    
    public AlchemistFileChooserForMarvin() {
        super();
    }
    
    /**
     * The accessory is created even when the flag is false, so clear and getAccessoryMolecule
     * still reach it although the dialog does not show it.
     */
    public AlchemistFileChooserForMarvin(boolean setMViewAccessory) {
		this.accessory = new AlchemistMViewAccessory(this);
		if (setMViewAccessory) {
			setAccessory(accessory);
		}
	}

	public AlchemistFileChooserForMarvin(File currentDirectory,
            FileSystemView fsv) {
        super(currentDirectory, fsv);
    }

    public AlchemistFileChooserForMarvin(File currentDirectory) {
        super(currentDirectory);
    }

    public AlchemistFileChooserForMarvin(FileSystemView fsv) {
        super(fsv);
    }

    public AlchemistFileChooserForMarvin(String currentDirectoryPath,
            FileSystemView fsv) {
        super(currentDirectoryPath, fsv);
    }

    public AlchemistFileChooserForMarvin(String currentDirectoryPath) {
        super(currentDirectoryPath);
    }

    public void addDefaultOpenFileFilters() {
        // Open dialogs keep the accept-all filter, so any file can be picked besides the listed
        // formats.
        setAcceptAllFileFilterUsed(true);
        addFileFilters(getDefaultOpenFileFilters());
    }
    
    /**
     * Returns true only if every removal reported success; because the && short-circuits, once one
     * removal returns false the remaining filters are not attempted.
     */
    public boolean clearChoosableFileFilters() {
        boolean succ = true;
        FileFilter[] filters = getChoosableFileFilters();
        
        for(int i = 0; i < filters.length; i++) {
            succ = succ && removeChoosableFileFilter(filters[i]);
        }
        
        return succ;
    }

    public void addDefaultSaveFileFilters() {
        // Save dialogs drop the accept-all filter and offer only format filters, which is what
        // getSelectedFile reads to decide which extension to append.
        setAcceptAllFileFilterUsed(false);
        addFileFilters(getDefaultSaveFileFilters());
    }
    
    public void addFileFilters(FileFilter[] filterArray) {
        for (int i = 0; i < filterArray.length; i++) {
            addChoosableFileFilter(filterArray[i]);
        }
    }
    
    /**
     * Compares each choosable filter with equals and returns false when there are none; the
     * factories create new instances on every call, so a fresh filter matches only if
     * MolFileFilter's equals reports the two as equal.
     */
    public boolean hasFileFilter(FileFilter filter) {
        FileFilter[] filters = getChoosableFileFilters();
        
        for(int i = 0; i < filters.length; i++) {
            if ( filters[i].equals(filter)) {
                return true;
            }
        }
        
        return false;
    }
    
    public void clear() {
    	if (accessory != null) {
    		accessory.clear();
    	}
    }
    
    /**
     * Returns null when the chooser was built without an accessory.
     */
    public Molecule getAccessoryMolecule() {
    	if (accessory != null) {
    		return accessory.getCurrentMolecule();
    	}
    	return null;
    }
    
    /**
     * The three compressed formats use anonymous subclasses only to replace the description text
     * shown in the filter list.
     */
    static public FileFilter[] getDefaultSaveFileFilters() {
        FileFilter[] filters = new FileFilter[] {
                new MolFileFilter("mrv"),
                new MolFileFilter("csrdf"),
                new MolFileFilter("cssdf") {
                    public String getDescription() {
                        return "BeldeTia Compressed SDfile (*.csdf)";
                    }
                  },
                  new MolFileFilter("csmol") {
                      public String getDescription() {
                          return "BeldeTia Compressed Molfile (*.csmol)";
                      }
                    },
                  new MolFileFilter("csrxn") {
                      public String getDescription() {
                          return "BeldeTia Compressed Rxnfile (*.csrxn)";
                      }
                    },
                    				                new MolFileFilter("smiles"),
                    				                new MolFileFilter("cxsmiles"),
                    				                new MolFileFilter("cxsmarts"),
                    				                new MolFileFilter("cml"),
                    				                new MolFileFilter("cdx"),
                    				                new MolFileFilter("mol"),
                    				                new MolFileFilter("mol2"),
                    				                new MolFileFilter("mol:V3"),
                    				                new MolFileFilter("rxn"),
                    				                new MolFileFilter("rxn:V3"),
                    				                new MolFileFilter("pdb"),
                    				                new MolFileFilter("pov"),
                    				                new MolFileFilter("sdf"),
                    				                new MolFileFilter("rdf"),
                    				            	new MolFileFilter("smarts"),
                    				            	new MolFileFilter("abbrevgroup"),
                    				            	new MolFileFilter("sybyl"),
                    				            	new MolFileFilter("xyz"),
                    				            	new MolFileFilter("cube"),
                    				                new MolFileFilter("inchi"),
                                                    new MolFileFilter("name"),
                    				                new MolFileFilter("mrv"), };
                    				        
        return filters;
    }
    
    /**
     * Open-side counterpart of the save list, built anew on each call; it differs from the save
     * set, for instance by including gzip and ALL_STRUCTURE_FILES filters.
     */
    static public FileFilter[] getDefaultOpenFileFilters() {
        FileFilter[] filters = new FileFilter[] {
                new MolFileFilter("mrv"),
                new MolFileFilter("csrdf"),
                new MolFileFilter("cssdf") {
                    public String getDescription() {
                        return "BeldeTia Compressed SDfile (*.csdf)";
                    }
                  },
                  new MolFileFilter("csmol") {
                      public String getDescription() {
                          return "BeldeTia Compressed Molfile (*.csmol)";
                      }
                    },
                  new MolFileFilter("csrxn") {
                      public String getDescription() {
                          return "BeldeTia Compressed Rxnfile (*.csrxn)";
                      }
                    },
                new MolFileFilter("cxsmiles"),
                new MolFileFilter("cxsmarts"),
                new MolFileFilter("cml"),
                new MolFileFilter("gzip"),
                new MolFileFilter("mol"),
                new MolFileFilter("mol2"),
                new MolFileFilter("mol:V3"),
                new MolFileFilter("rxn"),
                new MolFileFilter("rxn:V3"),
				new MolFileFilter("pdb"),
				new MolFileFilter("pov"),
                new MolFileFilter("sdf"),
                new MolFileFilter("rdf"),
                new MolFileFilter("name"),
                new MolFileFilter("smiles"),
            	new MolFileFilter("smarts"),
            	new MolFileFilter("abbrevgroup"),
            	new MolFileFilter("sybyl"),
            	new MolFileFilter("xyz"),
            	new MolFileFilter("cube"),
                new MolFileFilter("inchi"),
                new MolFileFilter("ALL_STRUCTURE_FILES"),
        };
        
        return filters;
    }
    
    /**
     * Extract the selected file from the file chooser.
     * @return the selected file in the dialog. 
     * NOTE: in a save dialog the returned file will contain the extension specified by the current file filter.
     */
    public File getSelectedFile() {
    	// Only a save dialog with a non-null selection and a MolFileFilter as the current filter
    	// changes the result; in every other case the parent's selection is returned as is.
    	File file = super.getSelectedFile();
    	if(getDialogType() == JFileChooser.SAVE_DIALOG && super.getSelectedFile()!=null) {
    		String fileName = super.getSelectedFile().getAbsolutePath();
    		FileFilter filter = getFileFilter();
    		if (filter instanceof MolFileFilter) {
    			MolFileFilter mfilter = (MolFileFilter)filter;
    			String ext = mfilter.getExtension();
    			// The check looks for a dot plus the extension anywhere in the absolute path, not
    			// only at its end: with extension sdf, /tmp/out becomes /tmp/out.sdf, while
    			// /tmp/a.sdf.bak is returned unchanged.
    			if (fileName.lastIndexOf("." + ext) == -1 ) {
    				// A new File is returned, and the chooser's stored selection keeps the name
    				// the user typed.
    				file = new File(fileName + "." + ext);
    			}
    		}
    	}
    	return file;
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
    	// Runs before the parent's showDialog, which blocks until the dialog closes, so the reload
    	// happens ahead of any user interaction.
    	if (accessory != null) {
    		accessory.forceMoleculeReload();
    	}
    	return super.showDialog(parent, approveButtonText);
    }
}
