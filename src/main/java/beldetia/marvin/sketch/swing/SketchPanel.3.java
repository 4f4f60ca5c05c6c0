package beldetia.marvin.sketch.swing;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.swing.io.input.FileLoader;
import beldetia.common.swing.io.input.handler.AppendInputHandler;
import beldetia.common.swing.io.input.handler.OpenInputHandler;
import beldetia.common.swing.io.input.ui.AppendFileChooserFactory;
import beldetia.common.swing.io.input.ui.OpenFileChooserFactory;
import beldetia.common.swing.io.output.FileSaver;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.SketchCommandWorker;
import beldetia.marvin.sketch.swing.modules.PubChemDialog;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialog;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialogImpl;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.util.NetUtil;
import beldetia.util.StringUtil;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class SketchPanel extends MolPanel implements AdjustmentListener, ComponentListener, WindowListener, ChangeListener, ToolOwner, CommandExcecutor, CommandCaller
{
    private SketchCanvas sketchCanvas = null;

    private boolean undetachByX = true;
    private JFrame mframe = null;
    private MoleculeProvider moleculeProvider;
    private boolean transferSelection = true; // transferring selection supposed by default

    // file handling fields
    private String loadFormat = null;
    
    private Map<Integer, Molecule> moleculeMap;

    /**
     * Closes the window.
     *
     * @param ev window event
     */
    // Tasks which has to be done if the window is closed by the 'x' button
    @Override
    public void windowClosing(WindowEvent ev) {
        // Runs under the panel lock so closing cannot interleave with work guarded by the same
        // lock.
        synchronized( getMolPanelLock() ) {

        final Object o = ev.getSource();

        // Reacts only to this panel's own window: the stored frame, or any JFrame whose content
        // pane is this panel.
        if(o==mframe || (o instanceof JFrame && ((JFrame)o).getContentPane()==this)) {
            setWinmode(false);
            // Returns to button mode only when closing by X is set to undetach and the sketcher
            // can be docked.
            if(undetachByX && canDockWindowSketcher()) {
                setButtonmode(false);
            }
            // Inside an applet, closing the window also exits.
            if (applet != null) {
                exit(false);
            }
        }

        }
    }

    /**
     * Currently does nothing.
     *
     * @param ev window event
     */
    @Override
    public void windowClosed(WindowEvent ev) {}

    /**
     * Currently does nothing.
     *
     * @param ev window event
     */
    @Override
    public void windowIconified(WindowEvent ev) {}
    
    /**
     * Currently does nothing.
     *
     * @param ev window event
     */
    @Override
    public void windowDeiconified(WindowEvent ev) {}

    /**
     * Currently does nothing.
     *
     * @param ev window event
     */
    @Override
    public void windowActivated(WindowEvent ev) {
    }

    /**
     * Currently does nothing.
     *
     * @param ev window event
     */
    @Override
    public void windowDeactivated(WindowEvent ev) {}

    /**
     * Runs when a group dialog closes: drops its window registration, refreshes controls and
     * repaints.
     */
    public void closeGroupCreationDialog(Window w) {
        unregWindow(w);
        updateControls();
        doSetSelectionMove(-1);
        sketchCanvas.repaint();
    }

    /**
     * Opens file.
     * <p>
     * The chosen file is passed to openFile method.
     */
    public void doOpen() {
        beginHourglass();
        try {
            final FileLoader fl = new FileLoader(new OpenFileChooserFactory(loadFormat), new OpenInputHandler(), this);

            Component parent = getParent();

            while(!(parent instanceof Frame)) parent = parent.getParent();

            try {
                fl.openFile(getLoadCwdFromUserSettings(),parent, getClean2dOpts());

                // The format is kept only when not cancelled, and the next chooser is built with
                // it.
                if (!fl.isCanceled()) {
                    loadFormat = fl.getFormat();
                }
            } catch (final Exception e) {
                // Loading errors go to the error display; a SecurityException from setup goes to
                // the firewall error below.
                getErrorDisplay().error(e);
            }
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            // The hourglass ends on every path, including exceptions.
            endHourglass();
        }
    }

    /**
     * Adds file to canvas.
     */
    public void doAppend() {
        beginHourglass();
        try {
            final boolean showLoad = userSettings.getAbsoluteLabelVisible();
            // Unlike doOpen, the chosen format is not kept after appending.
            final FileLoader fl = new FileLoader(new AppendFileChooserFactory(loadFormat), new AppendInputHandler(), this);

            Component parent = getParent();

            while(!(parent instanceof Frame)) parent = parent.getParent();

            try {
                fl.openFile(getLoadCwdFromUserSettings(), parent, getClean2dOpts());
                
            } catch (final Exception e) {
                getErrorDisplay().error(e);
            }
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public void doOpenImage() {
    	final JFileChooser jfc = new JFileChooser(userSettings.getSketchLoadWorkingDir());
        jfc.setAcceptAllFileFilterUsed(false);
        
    	// Lists directories and the named image extensions; the name is lower-cased first, so
    	// ".PNG" also passes, and ".jpeg" and ".tiff" are accepted too.
    	jfc.addChoosableFileFilter(new FileFilter() {
			
			@Override
			public String getDescription() {
				return "Image files (*.bmp, *.png, *.jpg, *.gif, *.svg, *.tif)";
			}
			
			@Override
			public boolean accept(File f) {
				
				if(f.isDirectory()) return true;
				
				final String filename = f.getName();
                final String lowerCaseFileName = StringUtil.toLowerCase(filename);

                return (lowerCaseFileName.endsWith(".bmp")
                						|| lowerCaseFileName.endsWith(".jpg")
                						|| lowerCaseFileName.endsWith(".jpeg")
                						|| lowerCaseFileName.endsWith(".png")
                						|| lowerCaseFileName.endsWith(".gif")
                						|| lowerCaseFileName.endsWith(".svg")
                						|| lowerCaseFileName.endsWith(".tif")
                						|| lowerCaseFileName.endsWith(".tiff"));				
			}
		});
    	
		jfc.setDialogType(JFileChooser.OPEN_DIALOG);
		jfc.setDialogTitle("Import Image");
		
		// The working directory is updated only when the user approves.
		if(jfc.showDialog(this, "Open") == JFileChooser.APPROVE_OPTION) {
			userSettings.setSketchLoadWorkingDir(jfc.getSelectedFile().getAbsolutePath());
		}

		try {
            if (jfc.getSelectedFile() != null) {
            	String opts = null;
                // The service URL option is added only when set and non-empty; otherwise opts
                // stays null.
                if(userSettings.getImageImportServiceURL() != null && !userSettings.getImageImportServiceURL().isEmpty()) {
                    opts = "imageImportServiceURL=" + userSettings.getImageImportServiceURL();
                }

            	final MolImporter importer = new MolImporter(jfc.getSelectedFile(), opts);
            	final Molecule mol = importer.read();
                // A molecule read without coordinates (dimension 0) gets a 2D clean so it can be
                // drawn.
                if (mol.getDim() == 0) {
                    Cleaner.clean(mol, 2, null);
                }
                setMol(mol);
                // The import counts as unedited, and file, working directory and molecule map are
                // cleared so a later save does not target the image.
                getEditor().resetDocumentEdited();
                importer.close();
                setFile(null);
                setLoadCwdToUserSettings(null);
                setMoleculeMap(null);
            }
		} catch (final IOException e) {
			getErrorDisplay().error(e.getMessage(), e);
			e.printStackTrace();
		}
    }
    
    public void doOpenWithChemicalizeOrg()  { 

    	// An absent or empty molecule stops here before any dialog opens.
    	if(getMol() == null || getMol().isEmpty()) {
    		JOptionPane.showMessageDialog(this, "Can not search empty molecule in Chemicalize");
    		return;
    	}
        
        AbstractDialog dialog = null; 
        
        List<String> options = new ArrayList<String>();
        options.add("Exact search (with properties)");
        options.add("Substructure search");
        options.add("Similarity search (>50%)");  
        
        // The chooser is owned by the parent dialog if there is one, else by the parent frame;
        // with neither, the method returns without any message.
        if(getParentDialog() != null) {
        	dialog = new RadioChooserDialog(null, options, getParentDialog(), 
        		"Search in chemicalize.org" , true);
        } else if(getParentFrame() != null) {
        	dialog = new RadioChooserDialog(null, options, getParentFrame(), 
        		"Search in chemicalize.org" , true);
        }
        
        if(dialog != null) {
        	
        	dialog.open();
            
            if(!dialog.isCanceled()) {
            	
            	// Indexes follow the order of the options above: 0 is exact, 1 is substructure,
            	// any other value is similarity.
            	final int result = ((RadioChooserDialog) dialog).getSelectedIndex();
            	String molstr = "";
            	// An export failure leaves molstr empty, and the URL is still opened.
            	try {
            		molstr = MolExporter.exportToFormat(getMol(), "smiles");
            	} catch(final IOException e) {} 
            	String urlForChmicalize = null;
            	
            	if(result == 0) {
            		urlForChmicalize = "http://www.chemicalize.org/?mol="+molstr+"&source=marvin";
            	} else if (result == 1) {
            		urlForChmicalize = "http://www.chemicalize.org/search/#m="+molstr+"/t=s/h=0";
            	} else {
            		urlForChmicalize = "http://www.chemicalize.org/search/#m="+molstr+"/t=t/h=0";
            	}
            	
                try {
                    NetUtil.openURL(urlForChmicalize);
                } catch(final Exception e) {
                	JOptionPane.showMessageDialog(this, "Error during opening chemicalize.org in default browser");
                    e.printStackTrace();                           
                }
            }   
        }  
    }

    public void doOpenWithPubChem() {

        if(getMol() == null || getMol().isEmpty()) {
    		JOptionPane.showMessageDialog(this, "Can not search empty molecule in PubChem");
    		return;
    	}

    	try {

    		PubChemDialog pcd = null;
    		
    		// With neither parent dialog nor parent frame, the user gets the generic error message
    		// and nothing is searched.
    		if(getParentDialog() != null) {
        		pcd = new PubChemDialog(getParentDialog(), "Search in PubChem", true);
    		} else if(getParentFrame() != null) {
        		pcd = new PubChemDialog(getParentFrame(), "Search in PubChem", true);
    		} else {
    			JOptionPane.showMessageDialog(this, "Error during opening PubChem in default browser");
    			return;
    		}
    		
    		pcd.open();
            
            if(!pcd.isCanceled()) {
            	
            	String molstr = "";
            	try {
            		molstr = MolExporter.exportToFormat(getMol(), "smiles");
            	} catch(final IOException e) {} 
            	
            	String query;
                // Choice 1 passes the dialog's percentage as the search type, 2 and 3 use fixed
                // types, and any other value falls to exact search.
                switch (pcd.getChoice()) {
				case 1:
					query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data="+molstr+"&simp_schtp="+pcd.getPercentage();
					break;
				case 2:
					query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data="+molstr+"&simp_schtp=subsch";
					break;
				case 3:
					query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data="+molstr+"&simp_schtp=supsch";
					break;
				default: //exact search
					query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data="+molstr+"&simp_schtp=fs";
					break;
				}
            	
            	NetUtil.openURL(query);
            }
    	} catch(final Exception e) {
    		JOptionPane.showMessageDialog(this, "Error during opening PubChem in default browser");
            e.printStackTrace();
    	}	    
    }
    
    public void doOpenWithChemSpider() {

        if(getMol() == null || getMol().isEmpty()) {
    		JOptionPane.showMessageDialog(this, "Can not search empty molecule in ChemSpider");
    		return;
    	}

    	try {
    		
    		String molstr = "";
    		// If export fails, the search is sent with an empty query.
    		try {
        		molstr = MolExporter.exportToFormat(getMol(), "smiles");
        	} catch(final IOException e) {} 
    		
    		// Query and token go as form fields, each name and value URL-encoded.
    		String data = URLEncoder.encode("query", "UTF-8") + "=" + URLEncoder.encode(molstr, "UTF-8");
            data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode("YOUR_CHEMSPIDER_TOKEN", "UTF-8");
           
            String hostname = "www.chemspider.com";
            final int port = 80;
            InetAddress addr = InetAddress.getByName(hostname);
            Socket socket = new Socket(addr, port);
           
            String path = "/Search.asmx/SimpleSearch";

            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
            // A raw HTTP/1.0 request written over the socket; the empty line below separates
            // headers from the form body.
            wr.write("POST " + path + " HTTP/1.0\r\n"); 
            // URL-encoded data is plain ASCII, so its character count equals the byte count sent
            // as UTF-8.
            wr.write("Content-Length: " + data.length() + "\r\n");
            wr.write("Content-Type: application/x-www-form-urlencoded\r\n");
            wr.write("\r\n");
           
            wr.write(data);
            wr.flush();      
       
            BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
              
            String line = null;
            boolean found = false;
            // Headers and body are read line by line until the array opening; at end of stream
            // found stays false.
            while (found == false && (line = rd.readLine()) != null) {
            	if(line.startsWith("<ArrayOfInt")) found = true;
            }
            
            if(found) { 
                   // Only the first id after the array opening is used; later lines are not read.
                   line = rd.readLine();                  
                   if(line != null && line.startsWith("  <int>")) {   
                	   
                	   // The expected line is "  <int>ID</int>", with 7 characters of spaces and
                	   // opening tag and 6 of closing tag, so "  <int>123</int>" yields 123. Any
                	   // other shape makes parseInt throw, which ends in the outer catch.
                	   final int id = Integer.parseInt(line.substring(7, line.length() - 6));      	   
                       NetUtil.openURL("http://www.chemspider.com/Chemical-Structure."+id+".html");
                   } else {
                	   JOptionPane.showMessageDialog(this, "Can not find structure in ChemSpider");
                   }
            } else {
    	           JOptionPane.showMessageDialog(this, "Can not find structure in ChemSpider");
            }
               
            wr.close();
            rd.close();
    	} catch(final Exception e) {
    		JOptionPane.showMessageDialog(this, "Error during opening ChemSpider in default browser");
            e.printStackTrace();
    	}	    
    }
    
    public void doTransfer() {
    	if (moleculeProvider != null) {
    		int option = showConfirmTransferDialog();
    		// The molecule goes back only on Yes and only if the editor reports changes; without
    		// transferSelection the selection is cleared first.
    		if (option == JOptionPane.YES_OPTION && getEditor().hasChanged()) {
    			if (!transferSelection) getEditor().unselect();
    			moleculeProvider.setMolecule(getEditor().getMol());  
    		}
			// Yes or No ends the editing session and detaches the provider; any other answer keeps
			// it. The transfer event is forwarded in every case.
			if (option == JOptionPane.YES_OPTION || option == JOptionPane.NO_OPTION) {
	    		moleculeProvider.editingFinished();
	    		setMoleculeProvider(null);
			}
    	}
    	forwardEvent("transfer");
    }

    public void doClose() {
        doCloseImpl();
        forwardEvent("close");
    }
    
    private void doCloseImpl() {
        beginHourglass();
        try {
            // Window mode is left only when exit was not cancelled; the provider is released
            // either way.
            if (!isExitCanceled()) {
                setWinmode(false);
            }
            if (moleculeProvider != null) {
                moleculeProvider.editingFinished();
                setMoleculeProvider(null);
            }
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

     private void forwardEvent(String command){
        // Listeners get an ActionEvent whose source is a new menu item named after the command, as
        // if that item had fired it.
        JMenuItem menu = new JMenuItem();
        menu.setName(command);
        fireActionEvent(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, command));
	}

     protected FileSaver createFileSaver(boolean forceSaveAs) {
         return new FileSaver(forceSaveAs, getUserSettings().isSaveBOM() ? FileSaver.WriteBOM.ON : FileSaver.WriteBOM.OFF);
     }

    /**
     * Saves the molecule to the last opened/saved file.
     */
    public void doSave() {
        final FileSaver fileSaver = createFileSaver(false);

        fileSaver.setFormat(userSettings.getDefaultSaveFormat());

        File f = getFile();

        final MPropertyContainer mpc = initMpcForSave();
        
        // With no current file, or when the document came from a multi-molecule map, the save
        // starts from the save working directory.
        if (null == f || (null != moleculeMap && moleculeMap.size() > 1)) {
        	f = getSaveCwdFromUserSettings();
        }

        beginHourglass();

        try {
        	 
            // A clone is saved, so setting the scale property leaves the displayed document
            // untouched.
            final Molecule cloneMoleculeWithDocument = getMol().cloneMoleculeWithDocument();
            
            if (userSettings.getSaveLoadZoomFactorToMRV()) {
                cloneMoleculeWithDocument.getDocument().properties().set("scale", new MDoubleProp(MolPainterCommon.removeResolutionCorrectionFromScale(getScale())));
            }

            f = fileSaver.preformSave(cloneMoleculeWithDocument, f, getMoleculeMap(), getParentFrame(), mpc, userSettings.isAdvancedSave());

            // A null result means nothing was saved; file, edit state and settings are left as
            // they were.
            if (null != f) {
                isSavedBeforeExit = true;
                getEditor().resetDocumentEdited();
                setFile(f);
                setSaveCwdToUserSettings(new File(f.getAbsolutePath()));
                // After saving, a multi-molecule map is dropped so the next save targets the saved
                // file.
                if (null != moleculeMap && moleculeMap.size() > 1) {
                    moleculeMap = null;
                }

                // The advanced mode and format used here become the defaults for the next save.
                userSettings.setAdvancedSave(fileSaver.isAdvanced());
                userSettings.setDefaultSaveFormat(fileSaver.getFormat());
            }
        } catch (final Exception e) {
            getErrorDisplay().error(e);
        } finally {
            endHourglass();
        }
    }

    private MPropertyContainer initMpcForSave() {
        // Returns null when global GUI properties are not saved; otherwise marks them as coming
        // from the sketcher.
        final MPropertyContainer mpc = getSaveGlobalGUIProperties() ? getGlobalGUIProperties() : null;
        if (mpc != null)
        {
            mpc.set("isSketcher", new MBooleanProp(true));
        }
        return mpc;
    }

    @Override
    public void saveMolfile(File f, Molecule mol, String opts)
    {
        // Sets file and molecule, then runs a normal save; opts is not used, and with a
        // multi-molecule map the save starts from the working directory instead of f.
        setFile(f);
        setMol(mol);
        doSave();
    }

    /**
     * Saves the molecule in the canvas,
     * asking for the file name.
     */
    public void doSaveAs() {
        // Same flow as doSave, but the dialog is forced and the current file is used as the start
        // even when a multi-molecule map is present.
        final FileSaver fileSaver = createFileSaver(true);

        fileSaver.setFormat(userSettings.getDefaultSaveFormat());

        final MPropertyContainer mpc = initMpcForSave();

        File f = getFile();

        beginHourglass();

        if (null == f) {
            f = getSaveCwdFromUserSettings();
        }

        try {
            final Molecule cloneMoleculeWithDocument = getMol().cloneMoleculeWithDocument();
            
            if (userSettings.getSaveLoadZoomFactorToMRV()) {
                cloneMoleculeWithDocument.getDocument().properties().set("scale", new MDoubleProp(MolPainterCommon.removeResolutionCorrectionFromScale(getScale())));
            }
            
            f = fileSaver.preformSave(cloneMoleculeWithDocument, f, getMoleculeMap(), getParentFrame(), mpc, userSettings.isAdvancedSave());

            if (null != f) {
                isSavedBeforeExit = true;
                getEditor().resetDocumentEdited();
                setFile(f);
                setSaveCwdToUserSettings(new File(f.getAbsolutePath()));
                if (null != moleculeMap && moleculeMap.size() > 1) {
                    moleculeMap = null;
                }

                userSettings.setAdvancedSave(fileSaver.isAdvanced());
                userSettings.setDefaultSaveFormat(fileSaver.getFormat());
            }
        } catch (final Exception ioe) {
            getErrorDisplay().error(ioe);
        } finally {
            endHourglass();
        }
    }

    /**
     * Prints the molecule displayed in the SketchPanel
     * in a separate thread.
     */
    public void doPrint() {
        // Printing runs on its own thread; the hourglass started here is not ended in this method.
        beginHourglass();

        final Thread thread = new Thread() {
            @Override
            public void run() {
                startPrint();
            }
        };

        thread.start();
    }

    public void doCut() {
        beginHourglass();
        try {
            clipboardOp(3);
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public void doSelectAll() {
     // Editing and repaint happen under the panel lock; menus are updated after releasing it.
     synchronized( getMolPanelLock() ) {
        pressButton();
        resetCurrentTool();
        getEditor().edit(13);
        getCanvas().repaint();
    }
        updateSketcherMenus();
    }

    public void doInverseSelection() {
        synchronized( getMolPanelLock() ) {
            pressButton();
            resetCurrentTool();
            getEditor().inverseSelection();
            getCanvas().repaint();
        }
        updateSketcherMenus();
    }

    public void doDirected3DMerge() {
        resetMoveMode();
        final boolean merged = getEditor().edit(35);
        // Only a successful merge switches back to the last selection tool and changes the 3D
        // rotation mode.
        if (merged) {
            final EditorTool selsm = getLastSelectSM();
            setSketchMode(selsm, false, false, false, true);
            doSetSelection3DRotationMode(5);
            repaint();
        }
    }

    /**
     * Any Throwable from the command is shown rather than thrown; housekeeping runs after the
     * hourglass ends, on success or failure.
     */
    @Override
    public void execute(RunnableSketchCommand command) {
        beginHourglass();
        try {
            final EditorContext context = getEditor().getContext();
            command.execute(context);
        } catch (Throwable ex) {
            getErrorDisplay().error(ex);
        } finally {
            endHourglass();
        }
        executeHousekeeping();
    }
    
    @Override
    public void execute(CallableSketchCommand command) {
        beginHourglass();
        try {
            final EditorContext context = getEditor().getContext();
            final SketchCommandWorker worker = command.call(context);
            worker.run(this);
            // The change event fires only when the worker asks for it and run did not throw.
            if (worker.isFireChangeEvent()) {
                fireChangeEvent();
            }
        } catch (Throwable ex) {
            getErrorDisplay().error(ex);
        } finally {
            endHourglass();
        }
        executeHousekeeping();
    }

    private void executeHousekeeping() {
        updateControls();
        setScrollbars();
        mbuttonfit();
        repaint();
    }
    
    public void doPlane3D() {
        resetMoveMode();
        getEditor().edit(34);
        sketchCanvas.repaint();
    }

    public void showCreateGroupDialog(int group_type) {
        GroupCreationDialog dialog = createGroupCreationDialog("create", group_type);
        dialog.showDialog();
    }

    public void showEditGroupDialog(Sgroup sgroup) {
        Sgroup sgroupToModify = null;
        // A data group inside a parent group is edited through its parent.
        if (sgroup.getSgroupType() == SgroupType.DATA && sgroup.getParentSgroup() != null) {
            sgroupToModify = sgroup.getParentSgroup();
        } else {
            sgroupToModify = sgroup;
        }
        if (sgroupToModify != null) {
            GroupCreationDialog gcd = createGroupCreationDialog();
            gcd.setSgroup(sgroupToModify);
            gcd.showDialog();
        }
    }

    public GroupCreationDialog createGroupCreationDialog(String mode, int groupType) {
        GroupCreationDialog dialog = createGroupCreationDialog();
        dialog.setGroupType(groupType);
        dialog.setMode(mode);
        return dialog;
    }

    private GroupCreationDialog createGroupCreationDialog() {
        GroupCreationDialog dialog = new GroupCreationDialogImpl(this, this.getEditor(), this.getDisabledGroupTypes());
        // On closing, the selection is cleared before the dialog is unregistered and the canvas
        // repainted.
        dialog.addDialogListener(new DialogListener() {
            @Override
            public void dialogShowing(JDialog dialog) {
                SketchPanel.this.showWindow(dialog);
            }

            @Override
            public void dialogClosing(JDialog dialog) {
                SketchPanel.this.getEditor().unselect();
                SketchPanel.this.closeGroupCreationDialog(dialog);
            }
        });
        dialog.setDisabledGroup(this.getDisabledGroupTypes());
        dialog.validateOnCreation(this.getUserSettings().isvalidateSgroupsAtCreation());
        return dialog;

    }

    public void doFormat() {
        MObject[] objects;
        SelectionMolecule mol;
        if (getEditor().hasSelection()) {
            objects = getEditor().getSelectedMObjects();
            // With a selection, the main graph of the selection document must be a
            // SelectionMolecule, or the cast throws.
            mol = (SelectionMolecule) getEditor().getSelectionDoc().getMainMoleculeGraph();
        } else {
            objects = getEditor().getMObjects();
            mol = null;
        }
        assert objects != null;
        // No objects opens the molecule dialog (mol is null without a selection); an empty
        // selection molecule with objects opens object properties; otherwise the combined format
        // dialog.
        if (objects.length == 0) {
            showFormatMoleculeDialog(mol);
        } else {
            if (mol != null && mol.isEmpty()) {
                showObjectPropertiesDialog(objects);
            } else {
                showFormatDialog(mol, objects);
            }
        }
    }
}
