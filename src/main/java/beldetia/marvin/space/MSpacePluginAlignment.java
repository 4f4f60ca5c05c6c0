/*
 * Shows a set of molecules in a two-cell 3D view inside a dialog, driven through a string-keyed
 * callback. A host first passes the molecules with "setMolecule" (which splits one molecule into
 * parts) or "setMols", and may also pass "setParent" and "setVolumeTanimoto". It then calls
 * "getMSpaceDialog", which builds the scene, the tree panel, the toolbar and a popup menu, and
 * which needs the molecules to be set beforehand. Each molecule goes into both cells, with a
 * per-index constant colour in cell 1. The popup can send the parent molecule back to the panel
 * and can export the scene as an image after an overwrite prompt.
 */
package beldetia.marvin.space;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.space.gui.JMSpaceToolBarForAlignmentPlugin;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class MSpacePluginAlignment  implements CallbackIface{

	JDialog dialog = null;
	private Molecule[] mols;
	MSpaceEasy mspace;
	Color[] colors = { Color.BLUE, Color.CYAN, Color.ORANGE, Color.PINK, Color.RED, Color.MAGENTA, Color.GREEN };
    /**
     * Width passed to the scene's setSize; the height is fixed at 500.
     */
    private static int SIZE=1000; 
	
    private JSplitPane jSplitPane1;
    private MolPanel parent;
	/**
	 * Only setMolecule assigns this, so after setMols alone it stays null, and that null is what
	 * "Transfer back" would hand on.
	 */
	private Molecule mol;//parent molecule
	/**
	 * Handed to the toolbar constructor, so it must arrive before getMSpaceDialog; otherwise the
	 * toolbar gets 0.
	 */
	private double volumeTanimoto = 0;
	
	/**
	 * Each id is tested on its own and unknown ids fall through to null. Only "getMSpaceDialog"
	 * returns a value, and if building the dialog throws, the trace is printed and null is
	 * returned.
	 */
	public Object callback(String cbid, Object arg) {
		if (cbid.equals("getMSpaceDialog")) {
			try {
				return getMSpaceDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (cbid.equals("setMolecule")) {
			setMolecule((Molecule) arg);
		}
		if (cbid.equals("setMols")) {
			setMols((Molecule[])arg);
		}		
		if (cbid.equals("setParent")) {
			setParent((MolPanel) arg);
		}
		if (cbid.equals("setVolumeTanimoto")) {
			// The cast and unboxing require arg to be a non-null Double.
			double d=((Double)arg);
			setVolumeTanimoto(d);
		}		
		return null;
	}

	public void setVolumeTanimoto(double volumeTanimoto){
		this.volumeTanimoto=volumeTanimoto;
	}
	
	public void setParent(MolPanel parent){
		this.parent=parent;		
	}
	
	public void setMols(Molecule[] mols){
		this.mols=mols;
	}
	/**
	 * Works on a clone so that the displayed molecule keeps its atoms; if format conversion
	 * throws, the name becomes "Molecule " plus the index.
	 */
	private static String getIUPACName(Molecule m, int i) {
		String name = "";
		Molecule tmp = m.cloneMolecule();
		// drop the atoms with atomic number 130 before naming
		int c = 0;
		// The index advances only when nothing is removed, because removeAtom shifts later atoms
		// down; if atoms 2 and 3 both match, removing 2 moves the other into slot 2, which is then
		// checked again.
		while (c < tmp.getAtomCount()) {
			if (tmp.getAtom(c).getAtno() == 130) {
				tmp.removeAtom(c);
			} else {
				c++;
			}
		}
		try {
			name = tmp.toFormat("name");
		} catch (Exception e) {
			name = "Molecule " + i;
			e.printStackTrace();
		}
		return name;
	}
	
	public void setMolecule(Molecule mol){
		this.mol=mol;		
		// Replaces any list given earlier through setMols with the parts of mol.
		mols=MolGeom.breakMol(mol);
	}
	
	/**
	 * The owner is the nearest Dialog ancestor, else the nearest Frame ancestor, else none;
	 * getMSpaceDialog passes null, so no ancestor is found and the unowned branch runs.
	 */
	private void  createDialog(Component parent){
		Dialog pd=null;
		pd=(Dialog) SwingUtilities.getAncestorOfClass(java.awt.Dialog.class, parent);
		if(pd!=null){
			// Every variant clears the scene's components before disposing, which requires mspace
			// to be assigned by then.
			dialog = new JDialog(pd){
				public void dispose(){
					mspace.removeAllComponents();
					super.dispose();
				}
			};
			
		}else{
			Frame pw=null;
			pw=(Frame) SwingUtilities.getAncestorOfClass(java.awt.Frame.class, parent);
			if(pw!=null){
				dialog = new JDialog(pw){
					public void dispose(){
						mspace.removeAllComponents();
						super.dispose();
					}
				};
			}
			else{
				dialog = new JDialog(){
					public void dispose(){
						mspace.removeAllComponents();
						super.dispose();
					}
				};
			}
		}
	}
	
	/**
	 * Puts the scene on the left and the tree on the right of a split pane, and hands the tree to
	 * the scene's event handler; mspace must already exist.
	 */
	public JPanel createSelectionPanel() {
		GraphicScene graphicScene=mspace.getGraphicScene();
        JMSpaceTree selectionBar = new JMSpaceTree(graphicScene);
        selectionBar.setMinimumSize(new Dimension(250, 180));

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        rightPanel.add(selectionBar);
        jSplitPane1 = new JSplitPane();
        jSplitPane1.setOneTouchExpandable(true);

        jSplitPane1.setLeftComponent(graphicScene);
        jSplitPane1.setRightComponent(rightPanel);
        // A weight of 1.0 gives all extra width to the scene, so the tree keeps its size.
        jSplitPane1.setResizeWeight(1.0);
        jSplitPane1.setContinuousLayout(true);
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(jSplitPane1, BorderLayout.CENTER);
        
        MSpaceEventHandler eventHandler=graphicScene.getEventHandler();
        eventHandler.setSelectionBar(selectionBar);

        // After each resize, the split pane is sized to the panel's new width and height on a
        // later event-queue turn, once the current layout pass is done.
        mainPanel.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                        final int w = e.getComponent().getWidth();
                        final int h = e.getComponent().getHeight();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                    jSplitPane1.setSize(w, h);

                            }
                        });
                }
            });

        return mainPanel;
    }
	
	
	
	public JDialog  getMSpaceDialog() throws Exception{
		// A new view is created on every call, so each dialog gets its own scene.
		mspace=new MSpaceEasy(1, 2, true);
		createDialog(null);
		dialog.setTitle("3D Alignment");
		
		dialog.getContentPane().add(createSelectionPanel());
		
		mspace.setProperty("SynchronousMode", "true");
		mspace.setSize(SIZE, 500);
		
		JMSpaceToolBarForAlignmentPlugin toolbar=new JMSpaceToolBarForAlignmentPlugin(mspace.getGraphicScene(), volumeTanimoto);
		
		// "First" places the toolbar at the top of the content pane's border layout.
		dialog.getContentPane().add(toolbar,"First");
		mspace.getEventHandler().setToolBar(toolbar);
		mspace.getGraphicScene().setBackgroundColor(Color.black);
		// Unnamed molecules get a generated name before they are added, and each molecule is then
		// added once to cell 1 and once to cell 0 with the same stick settings.
		for(int i=0;i<mols.length;i++){
			if (mols[i].getName() == null || mols[i].getName().equals(""))
				mols[i].setName(getIUPACName(mols[i],i));
			mspace.getGraphicScene().setActiveCell(1);			
			MoleculeComponent mc1 = mspace.getEventHandler().setMoleculeWithoutChange(mols[i], true);			
			mc1.setDrawProperty(MSpaceGlobals.LIGAND_HYDROGENS, "false");
			mc1.setDrawProperty(MSpaceGlobals.LIGAND_DRAWTYPE, "Stick");
			mc1.setDrawProperty(MSpaceGlobals.LIGAND_STICKRADIUS, "0.1");			
			// Only the cell-1 copy gets constant colouring and a palette colour; the cell-0 copy
			// keeps its default colouring.
			mc1.setDrawProperty("ColorType", "Constant");
			mspace.getGraphicScene().setActiveCell(0);			
			MoleculeComponent mc2 = mspace.getEventHandler().setMoleculeWithoutChange(mols[i], true);			
			mc2.setDrawProperty(MSpaceGlobals.LIGAND_HYDROGENS, "false");
			mc2.setDrawProperty(MSpaceGlobals.LIGAND_DRAWTYPE, "Stick");
			mc2.setDrawProperty(MSpaceGlobals.LIGAND_STICKRADIUS, "0.1");
			// Takes i modulo the palette size by repeated subtraction; with seven colours, i = 9
			// gives 2 (ORANGE), so the colours repeat every seven molecules.
			int col=i;
			while(col>=colors.length){
				col=col-colors.length;
			}			
			mc1.setColor(colors[col]);			
		}
		
		// The popup is built after all molecules are added; pack then sizes the dialog to its
		// content.
		createMSpacePopupMenu();
		mspace.refresh();
		dialog.pack();
		
		return dialog;
	}
	
	
	/**
	 * The transfer item appears only when a parent panel is set; the finished menu is registered
	 * through the scene's "addPopupMenu" callback.
	 */
	private void createMSpacePopupMenu() {
	    JPopupMenu popup = new JPopupMenu();
	    popup.setLightWeightPopupEnabled(false);
	    
	    if (parent != null){
	    	JMenuItem save= new JMenuItem("Transfer back to MarvinSketch");
	    	popup.add(save);

	    	save.addActionListener(new ActionListener() {
	    		public void actionPerformed(ActionEvent evt) {
	    			parent.molLoaded(0,mol);
			}
		});
	    }

		JMenuItem savePic= new JMenuItem("Export to image");
		popup.add(savePic);

		savePic.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {System.err.println("savePic");
				saveImageMenuItemActionPerformed();
			}
		});
	    
	    mspace.callback("addPopupMenu",popup);
	}
	/**
	 * Each setFileFilter call also adds the filter to the choosable list, so all three formats can
	 * be picked and png is preselected. If any other filter is active on approval, the extension
	 * falls back to png. Declining an overwrite reopens the chooser by recursion.
	 */
	private void saveImageMenuItemActionPerformed() {
		JFileChooser saveImegeFC= new JFileChooser();
		saveImegeFC.setFileFilter(new ImageFilter("jpg"));
		saveImegeFC.setFileFilter(new ImageFilter("bmp"));
		saveImegeFC.setFileFilter(new ImageFilter("png"));

		GraphicScene graphicScene=mspace.getGraphicScene();
		int returnVal = saveImegeFC.showSaveDialog(graphicScene);
		graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (returnVal == JFileChooser.APPROVE_OPTION && saveImegeFC.getSelectedFile() != null) {
			String ext = "png";
			if (saveImegeFC.getFileFilter() instanceof ImageFilter)
				ext = ((ImageFilter)saveImegeFC.getFileFilter()).getExtension();
			if (confirmOverwrite( saveImegeFC.getSelectedFile().getPath(), ext) == JOptionPane.NO_OPTION) {
				// overwrite declined: ask for another file instead
				saveImageMenuItemActionPerformed();
				return;
			}
			// Antialiasing and high quality are switched on just for the export, and antialiasing
			// is switched off again afterwards.
			graphicScene.setAntialias(true);
			graphicScene.refresh();
			graphicScene.processEvent("Quality", "High");
			graphicScene.getEventHandler().exportImage(saveImegeFC.getSelectedFile().getPath(),ext);

			graphicScene.setAntialias(false);
		}
		graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	/**
	 * The extension is appended unless the name already ends with it in lower or upper case, so
	 * "scene" with png checks "scene.png". A new file returns CANCEL_OPTION, which the caller
	 * treats as go-ahead because only NO_OPTION stops it. Answering Yes returns YES_OPTION, and
	 * anything else returns NO_OPTION.
	 */
	private int confirmOverwrite(String filename, String ext) {
		GraphicScene graphicScene=mspace.getGraphicScene();
		if (!filename.endsWith("."+ext) && !filename.endsWith("."+ext.toUpperCase()))
			filename+="."+ext;
		File f = new File(filename);
		if (!f.exists())
			return JOptionPane.CANCEL_OPTION;
		int mode = JOptionPane.showConfirmDialog(graphicScene, "File " + f.getName() + " exists. Overwrite?", "File exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		return mode == JOptionPane.OK_OPTION ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
	}
	
	/**
	 * Accepts directories and files whose extension matches ext in any case; the no-argument
	 * getExtension returns the configured format, while the File overload reads the extension from
	 * a file's name.
	 */
	private class ImageFilter extends FileFilter {
		String ext = "png";
		
		ImageFilter(String ext) {
			this.ext = ext;
		}
		
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}

			String extension = getExtension(f);
			if (extension != null) {
				return extension.equalsIgnoreCase(ext);
			}

			return false;
		}
		
		public String getExtension() {
			return ext;
		}

		public String getExtension(File f) {
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');

			// i > 0 rejects names such as ".png", and the upper bound rejects a trailing dot;
			// "a.PNG" gives "png".
			if (i > 0 &&  i < s.length() - 1) {
				ext = s.substring(i+1).toLowerCase();
			}
			return ext;
		}

		//The description of this filter
		public String getDescription() {
			// For example, "png" gives "PNG Image".
			return ext.toUpperCase()+" Image";
		}
	}

}
