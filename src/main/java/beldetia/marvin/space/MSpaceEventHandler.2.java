package beldetia.marvin.space;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.NodeColor;
import beldetia.marvin.alignment.Pharmacophore3D;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.MacroMoleculeComponent.MoleculeVisualizer;
import beldetia.marvin.space.gui.JMSpaceMenuBar;
import beldetia.marvin.space.gui.JMSpaceProgressBar;
import beldetia.marvin.space.gui.JMSpaceToolBarIface;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.space.monitor.Label;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Implements the AWT mouse, key and drag-and-drop listener interfaces. Also performs scene
 * operations: labels, molecule loading, clipboard and pocket zoom.
 */
public class MSpaceEventHandler 
	implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener,
		DropTargetListener, DragGestureListener, DragSourceListener {
	private GraphicScene graphicScene;
	private JMSpaceToolBarIface toolbar = null;
	private JMSpaceMenuBar menubar = null;
	private JMSpaceTree selectionBar = null;
	private static String CLEAN_PROGRESS = "Computing geometry...";
	private static String SURFACE_PROGRESS = "Computing surface...";
	private static String SURFACE_COLOR_PROGRESS = "Coloring surface...";
	private static String PROGRESS = "Computing...";
	private JMSpaceProgressBar progressBar = null;
	private CoordinateComponent coordinateSystem = null;
	private boolean log = false;

	
	public void createLabel(GraphicComponent gc, String type)
	{
		try
		{
			boolean labelOnHeavyAtoms = Boolean.parseBoolean(graphicScene.getDrawProperty("Label.OnlyOnHeavyAtoms"));
			ComponentElement[] ce = gc.getLabelInformation(type, labelOnHeavyAtoms);
			// A component with no label information of this type gets no labels.
			if(ce == null)
				return;
			
			for(int i = 0; i < ce.length; i++)
			{
				Label label = new Label();
				label.selectItem(ce[i]);
				label.setText(ce[i].getDescription());
				label.setBorderColorMode(3);
				
				if(ce[i].getColor() != null)
				{
					label.setBackgroundColor(ce[i].getColor());
					label.setForegroundColor(Color.black);
				}
				
				gc.associate(label);
				
				// Labels are placed relative to the active cell's left and bottom edges.
				label.setRelativeXCoordinate(graphicScene.getCellLeft());
                label.setRelativeYCoordinate(graphicScene.getCellButtom());
				
				graphicScene.addComponent(label);
			}
		}
		catch(Exception e)
		{
			handleMyErrors(e, "Error creating label.");
		}
	}
	
	public void createExtraAtomLabels(MoleculeComponent mc)
	{
		createLabel(mc, "extraatomlabel");
	}
	
	public Label[] createAtomLabels(MoleculeComponent mc,  ArrayList l, int precision)
	{
		try
		{
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(precision);

            Molecule mol = mc.getMolecule();
			Label[] ret = new Label[mol.getAtomCount()];
            
			boolean labelOnHeavyAtoms = Boolean.parseBoolean(graphicScene.getDrawProperty("Label.OnlyOnHeavyAtoms"));
			
			// Stops at the shorter of the atom count and the value list. Slots for skipped
			// hydrogens, or for atoms past the end of the list, stay null in the returned array.
			for(int i = 0; i < mol.getAtomCount() && !(i==l.size()) ; i++)
			{
				MolAtom atom = mol.getAtom(i);
				if(atom.getAtno() > 1 ||!labelOnHeavyAtoms)
				{
					Label label = new Label();
                    label.selectItem(new ComponentElement(mc, 2, i));
                    // A precision of -1 means the value's own toString; otherwise values must be
                    // numbers, e.g. precision 2 formats 1.23456 as "1.23".
                    if(precision != -1)
                        label.setText(df.format(l.get(i)));
                    else
                        label.setText(l.get(i).toString());

                    mc.associate(label);
					
					label.setRelativeXCoordinate(graphicScene.getCellLeft());
                    label.setRelativeYCoordinate(graphicScene.getCellButtom());

                    // These per-atom value labels are kept out of 2D drawing.
                    label.setDrawProperty("Label.Draw2D", "false");
					
					graphicScene.addComponent(label);
					
					ret[i] = label;
				}
			}
			return ret;
		}
		catch(Exception e)
		{
			handleMyErrors(e, "Error creating label.");
			return null;
		}
	}
	
	public Label[] createAtomLabels(MoleculeComponent mc, ArrayList l)
	{
		return createAtomLabels(mc,l,-1);
	}
	
	public Label createLabel(String text, float[] position)
	{
		try
		{
			Label label = new Label();
			
			// Position arrays of any length other than 2 or 3 leave the label unpositioned. A null
			// array ends in the error handler and a null return.
			if(position.length == 2)
				label.setPosition(position[0], position[1]);

			else if(position.length == 3)
				label.setPosition(position[0], position[1], position[2]);
			
			label.setText(text);
			
			label.setRelativeXCoordinate(graphicScene.getCellLeft());
            label.setRelativeYCoordinate(graphicScene.getCellButtom());
			graphicScene.addComponent(label);
			
			return label;
		}
		catch(Exception e)
		{
			handleMyErrors(e, "Error creating label.");
			return null;
		}
	}
	
	public MoleculeComponent setMolecule(Molecule mol)
	{
		try
		{
			startOperation(CLEAN_PROGRESS);

            // Adds explicit hydrogens and builds 3D coordinates on the caller's molecule itself,
            // before it is put into the scene.
            Hydrogenize.convertImplicitHToExplicit(mol, null, 0);
            if (mol.getDim() != 3)
                Cleaner.clean(mol, 3, "");
            // The progress display is stopped before the scene work, which runs on the event
            // dispatch thread.
            finishOperation();
            return setMoleculeT(mol, true);
        }
		catch(Exception e)
		{
			handleMyErrors(e, "Error cleaning the molecule");
        }
		catch (OutOfMemoryError ome)
		{
			handleMyErrors(ome,
				"Not enough memory to complete operation. \n"+
				"Either close unnecessary components, or restart \n" +
				"the program and increse the memory available to the JVM.");
		}
		
		// Reached only on failure; the method then returns null.
		finishOperation();
        refresh();
        return null;
	}
	
	/**
	 * Unlike setMolecule, this leaves hydrogens and coordinates as given.
	 */
	public MoleculeComponent setMoleculeWithoutChange(Molecule mol, boolean reset)
	{
		try
		{
			startOperation(PROGRESS);
            MoleculeComponent mc = setMoleculeT(mol, reset);
            finishOperation();
            refresh();
            return mc;
        }
		catch(Exception e)
		{
			handleMyErrors(e, "Error setting molecule");
        }
		catch (OutOfMemoryError ome)
		{
			handleMyErrors(ome,
				"Not enough memory to complete operation. \n"+
				"Either close unnecessary components, or restart \n" +
				"the program and increse the memory available to the JVM.");
		}
        return null;
	}

	private DefaultMutableTreeNode addComponent(GraphicComponent gc, boolean addToSelectionBar,
			DefaultMutableTreeNode parent, boolean shouldBeVisible) throws Exception
	{
		graphicScene.addComponent(gc);
		// The scene always gets the component; a tree node is made only when asked for and a
		// selection bar exists.
		if(addToSelectionBar && selectionBar != null)
		{
			return selectionBar.addObject(parent, gc, shouldBeVisible);
		}
		return null;
	}

	public DefaultMutableTreeNode addComponent(GraphicComponent gc, boolean addToSelectionBar,
				GraphicComponent parent, boolean shouldBeVisible) throws Exception
	{
		DefaultMutableTreeNode p = null;
		if(addToSelectionBar && selectionBar != null)
		{
			if(parent == null)
				p = selectionBar.getRootNode();
			else
				p = selectionBar.getNode(parent);
		}
		return addComponent(gc, addToSelectionBar, p, shouldBeVisible);
	}
	
	public void showCoordinateSystem(boolean b)
	{
		try
		{
			// Created once, in the cell that is active at the first call; later calls only change
			// visibility.
			if(coordinateSystem == null)
			{
				coordinateSystem = graphicScene.addCoordinateSystem(graphicScene.getActiveCellIndex());
				
                // The axis labels sit 20 units along each axis and are attached to the coordinate
                // system.
                graphicScene.addComponent(createCoordinateLabel("X", 20, 0, 0, coordinateSystem));
                graphicScene.addComponent(createCoordinateLabel("Y", 0, 20, 0, coordinateSystem));
                graphicScene.addComponent(createCoordinateLabel("Z", 0, 0, 20, coordinateSystem));
			}
			coordinateSystem.setVisible(b);
		}
		catch(Exception e)
		{
			handleMyErrors(e, "Error Showing Coordinate System");
		}
	}
	
	private Label createCoordinateLabel(String text, float x, float y, float z, GraphicComponent cs)
	{
		Label label = new Label();
		label.selectItem(cs);
		label.setPosition(x, y, z);
		label.setText(text);
		label.setBorderColorMode(0);
		label.setBackgroundColor(Color.black);
		label.setForegroundColor(Color.white);
		// Scene-wide label settings are not applied to the axis labels.
		label.ignoreDrawProperties(true);
		
		return label;
	}
	
	private MoleculeComponent setMoleculeTInner(Molecule mol, boolean reset) throws Exception
	{
		if (mol==null)
		{
			return null;
		}
	
		MoleculeComponent mc = new MoleculeComponent(mol);
		
		// Passes the caller's reset flag through to the component.
		mc.modifiesOrigin = reset;
		
		if(graphicScene.isVerbose())
			System.out.println("The Molecule has " + mol.getAtomCount() + " nodes.");
		
		// The cast picks the public overload; a null parent puts the molecule under the tree root.
		// The node is null when there is no selection bar.
		DefaultMutableTreeNode node = addComponent(mc, true, (GraphicComponent)null, true);
		
		// If the molecule has volumetric data, a surface component
		// is put into the scene as well:
		VolumetricData vd = (VolumetricData)mol.properties().get("VOLUMETRIC_DATA");
		if(vd != null)
		{
			MolecularSurfaceComponent msc = new MolecularSurfaceComponent(mc,vd);
			msc.setName("Imported Gaussian cube surface");
			addComponent(msc, true, node, true);
			// One negative grid value is enough to add a second surface at the negated threshold,
			// e.g. threshold 0.02 gives a second one at -0.02. An all-positive or empty grid gives
			// only the first surface.
			boolean containsNegative = false;
			for(int i = 0; i < vd.grid.length; i++)
			{
				for(int j = 0; j < vd.grid[i].length; j++)
				{
					for(int k = 0; k < vd.grid[i][j].length; k++)
					{
						if(vd.grid[i][j][k] < 0)
						{
							containsNegative = true;
							break;
						}
					}
				}
			}
			if(containsNegative)
			{
				MolecularSurfaceComponent msc2 = new MolecularSurfaceComponent(mc, vd, -1 * msc.getSurfaceThreshold());
				msc2.setName("Imported Gaussian cube surface (-)");
				addComponent(msc2, true, node, true);
			}

			updateIsoSpinner();
		}
		return mc;
	}
	
	/**
	 * Runnable.run cannot throw checked exceptions, so the result or the failure is kept in fields
	 * and read by the waiting caller after invokeAndWait returns.
	 */
	private class RunnableImpl implements Runnable
	{
		public MoleculeComponent result;
		public Exception ex;
		Molecule mol;
		boolean reset;
		public RunnableImpl(Molecule mol, boolean reset)
		{
			this.mol = mol;
			this.reset = reset;
		}
		public void run()
		{
			try
			{
				result = setMoleculeTInner(mol, reset);
			} catch (Exception ex)
			{
				// Caught here so that setMoleculeT rethrows the same exception rather than one
				// wrapped by invokeAndWait.
				this.ex = ex;
			}
		}

	}
	
	// Adds the molecule on the event dispatch thread, waiting for it when called from another thread.
	private MoleculeComponent setMoleculeT(Molecule mol, boolean reset) throws Exception
	{
		if(!SwingUtilities.isEventDispatchThread())
		{
			RunnableImpl runnable = new RunnableImpl(mol, reset);
			SwingUtilities.invokeAndWait(runnable);
			if(runnable.ex != null)
				throw (runnable.ex);
			return runnable.result;
		}
		else
		{
			return setMoleculeTInner(mol, reset);
		}
	}
	
	private MacroMoleculeComponent setMacroMolecule(MacroMolecule m) throws Exception
	{
		MacroMoleculeComponent mmc = new MacroMoleculeComponent(m);
		
		graphicScene.addComponent(mmc);
		
		// The component is created even for a null macromolecule; only the verbose message checks
		// for null.
		if(m != null && graphicScene.isVerbose())
			System.out.println("The MacroMolecule has " + m.getAtomCount() + " nodes.");
		
		if(selectionBar != null)
			putMMCNode(mmc);
		
		return mmc;
	}
	
	private Object getMClipboardMol() throws SecurityException
	{
		Object dropMol = null;
		try {
			dropMol = ClipboardHandler.getObjectFromClipboard( null);
		} catch(IOException e) {
		}
		return dropMol;
	}
	
	private void putMolToClipboard(Molecule m) throws Throwable
	{
		ClipboardHandler.putMoleculeToClipboard(m, null);
	}
	
	private void putMolToClipboard(ArrayList mols) throws Throwable
	{
		Molecule mol = new Molecule();
	    for (int i = 0; i < mols.size(); i++)
	    {
	    	// Clones are fused so the molecules shown in the scene are left untouched; all
	    	// selected molecules go to the clipboard as one molecule.
	    	mol.fuse(((Molecule)mols.get(i)).cloneMolecule());
	    }
	    ClipboardHandler.putMoleculeToClipboard( mol, new Properties());
	}

	
	public void paste(Object o)
	{		
		try
		{
			if(o instanceof Molecule)
				this.setMolecule((Molecule)o);
			else if(o instanceof MacroMolecule)
				this.setMacroMolecule((MacroMolecule)o);

			// The view is reset even when the object is neither kind of molecule.
			graphicScene.resetView();
			this.refresh();
		}
		catch (Exception ex)
		{
			this.handleMyErrors(ex,"Error pasting object");
		}
		catch (OutOfMemoryError ome)
		{
			handleMyErrors(ome,
				"Not enough memory to complete operation. \n"+
				"Either close unnecessary components, or restart \n" +
				"the program and increse the memory available to the JVM.");
		}
	}
	
	public void paste()
	{
		paste(getMClipboardMol());
	}
	
	public void copy()
	{
		try
		{
			ArrayList molecules = getSelectedMolecules();

			if(molecules.size() > 0)
				putMolToClipboard(molecules);
			else
				handleMyErrors("No molecules are selected, please select a molecule before copying to clipboard.", "Warning", 2);
		}
		catch (Throwable t)
		{
			handleMyErrors(t,"Error copying object");
		}
	}
	
	public void cut()
	{
		try
		{
			ArrayList gcToRemove = new ArrayList();
			ArrayList molecules = getSelectedMolecules(gcToRemove);

			if(molecules.size() > 0)
			{
				// The clipboard is filled before anything is removed, so a failed copy leaves the
				// scene unchanged.
				putMolToClipboard(molecules);

				Iterator i = gcToRemove.iterator();
				while(i.hasNext())
				{
					Object o = i.next();
					if(o instanceof MoleculeVisualizer)
					{
						MoleculeVisualizer mv = (MoleculeVisualizer)o;
						MacroMoleculeComponent mmc = mv.getMacroMoleculeComponent();
						if(mmc != null)
						{
							mmc.removeGraphicComponent(mv);
							updateSelectionBar(mv);
						}
						else if(o instanceof GraphicComponent)
						{
							GraphicComponent gc = (GraphicComponent)o;
							graphicScene.removeComponent(gc);
							updateSelectionBar(gc);
						}
					}
					else if(o instanceof GraphicComponent)
					{
						GraphicComponent gc = (GraphicComponent)o;
						graphicScene.removeComponent(gc);
						updateSelectionBar(gc);
					}
				}
				
				this.refresh();
			}
			else
				handleMyErrors("No molecules are selected, please select a molecule before cutting.", "Warning", 2);
		}
		catch (Throwable t)
		{
			handleMyErrors(t,"Error cutting object");
		}
	}
	
	public ArrayList getSelectedMolecules()
	{
		return getSelectedMolecules(null);
	}
	
	public ArrayList getSelectedMolecules(ArrayList gcToRemove)
	{
		ArrayList molecules = new ArrayList();
		// With no active cell, selections from every cell are collected.
		if(graphicScene.getActiveCell() == null)
		{
			for(int i = 0; i < graphicScene.getCellCount(); i++)
			{
				molecules.addAll(getSelectedMolecules(graphicScene.getCell(i), gcToRemove));
			}
		}
		else
		{
			molecules.addAll(getSelectedMolecules(graphicScene.getActiveCell(), gcToRemove));
		}
		return molecules;
	}
	
	/**
	 * A selected macromolecule is taken whole; otherwise only its selected visualizers that have a
	 * molecule are taken. When gcToRemove is given, it receives the matching components in the
	 * same order.
	 */
	private ArrayList getSelectedMolecules(GraphicCell cell, ArrayList gcToRemove)
	{
		ArrayList retMols = new ArrayList();
		Iterator i = cell.getComponentIterator();
		while(i.hasNext())
		{
			GraphicComponent gc = (GraphicComponent)i.next();
			if((gc instanceof MoleculeComponent) && gc.isSelected())
			{
				retMols.add(((MoleculeComponent)gc).getMolecule());
				if(gcToRemove != null)
				{
					gcToRemove.add(gc);
				}
			}
			else if(gc instanceof MacroMoleculeComponent)
			{
                if(gc.isSelected())
                {
                    retMols.add(((MacroMoleculeComponent)gc).getMolecule());
                    if(gcToRemove != null)
                    {
                        gcToRemove.add(gc);
                    }
                }
                else
                {
                    Iterator mi = ((MacroMoleculeComponent)gc).getComponentIterator();
                    while(mi.hasNext())
                    {
                        MoleculeVisualizer mv = (MoleculeVisualizer)mi.next();

                        if(mv.isSelected() && mv.getMolecule() != null)
                        {
                            retMols.add(mv.getMolecule());
                            if(gcToRemove != null)
                            {
                                gcToRemove.add(mv);
                            }
                        }
                    }
                }
			}
		}
		return retMols;
	}
	
	public Molecule getSelectedMolecule(GraphicComponent gc)
	{
		// Returns null unless the component is a selected molecule or macromolecule component.
		if((gc instanceof MoleculeComponent) && gc.isSelected())
			return ((MoleculeComponent)gc).getMolecule();
		else if(gc instanceof MacroMoleculeComponent && gc.isSelected())
			return ((MacroMoleculeComponent)gc).getMolecule();
		else
			return null;
	}
	
	public void startOperation(String s)
	{
		graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// A null message changes only the cursor.
		if(s != null)
		{
			if(progressBar != null)
			{
				progressBar.setMessage(s);
				progressBar.start();
			}
			
			// force an immediate repaint of the surrounding controls:
			if(s.equals(SURFACE_PROGRESS) || s.equals(SURFACE_COLOR_PROGRESS))
			{
				if(toolbar != null)
					toolbar.paintImmediately(toolbar.getBounds());
				if(selectionBar != null)
					selectionBar.paintImmediately(selectionBar.getBounds());
				if(menubar != null)
					menubar.paintImmediately(menubar.getBounds());
			}
		}
	}
	
	private void setProgress(int p)
	{
		if(progressBar != null)
			progressBar.setProgress(p);
	}

	/**
	 * Safe to call more than once; it only restores the cursor and stops the progress bar.
	 */
	public void finishOperation()
	{
		graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if(progressBar != null)
		{
			progressBar.stop();
		}
	}
	
	public void refresh()
	{
		// Does nothing until the GL context is initialized.
		if(graphicScene.isGLInitialized())
			graphicScene.refresh();
	}
	
	public void resetView()
	{
		log(new Event("Reset", "View"));
		graphicScene.resetView();
		this.refresh();
	}
	
	public void zoomToPocket()
	{
		GraphicCell cell = graphicScene.getActiveCell();
		if(cell == null)
			return;
			
		log("ZoomToPocket");
		
		Iterator ci = cell.getComponentIterator();
		while(ci.hasNext())
		{
			GraphicComponent gc = (GraphicComponent)ci.next();
			if(!(gc instanceof MacroMoleculeComponent))
				continue;
			
			Iterator mvi = ((MacroMoleculeComponent)gc).getComponentIterator();
			while(mvi.hasNext())
			{
				MoleculeVisualizer mv = (MoleculeVisualizer)mvi.next();
				if(!(mv instanceof MoleculeComponent))
					continue;
				
				// Each small molecule inside a macromolecule selects what lies within its bounding
				// box grown by 2.
				BoundingBox bb = new BoundingBox();
                bb.setWithCondition(mv.getBoundingBox());
				bb.extend(2);
                cell.selectComponentElementsInside(bb);
			}
		}

		zoomToPocket(cell);
	}
	
	public void zoomToPocket(MoleculeComponent mc)
	{
		GraphicCell cell = graphicScene.getActiveCell();
		if(cell == null)
			return;

        // The selection and zoom happen in the active cell, whatever cell the component's id
        // names.
        UOID uoid = mc.getId();

		log("ZoomToPocket " + uoid.getCellIndex() + " " + uoid.getComponentIndex() + " " + uoid.getComponentPartIndex());

        BoundingBox bb = new BoundingBox();
        bb.setWithCondition(mc.getBoundingBox());
        bb.extend(2);
        cell.selectComponentElementsInside(bb);

		zoomToPocket(cell);
	}
	
	private void zoomToPocket(GraphicCell cell)
	{
		Iterator ci = cell.getComponentIterator();
		while(ci.hasNext())
		{
			GraphicComponent gc = (GraphicComponent)ci.next();
			if(!(gc instanceof MacroMoleculeComponent))
				continue;
				
			Iterator mvi = ((MacroMoleculeComponent)gc).getComponentIterator();
			while(mvi.hasNext())
			{
				MoleculeVisualizer mv = (MoleculeVisualizer)mvi.next();
				if(mv instanceof PolymerVisualizer)
		       		((PolymerVisualizer)mv).extendSelectionToResidues();
			}

			// Only the first macromolecule in the cell has its selection widened to whole
			// residues.
			break;
		}
		
		// Hiding goes by the current selection, so the selection is cleared only afterwards.
		graphicScene.hideUnselectedComponents();

		graphicScene.resetView();
		graphicScene.clearSelection(cell.getIndex());
		graphicScene.refresh();
	}

	private static String pharmaTypeToLabel(int type)
	{
		try
		{
			NodeColor nc = NodeColor.create(AlignmentProperties.ColoringScheme.PHARMACOPHORE);
			// Returns the name of the first public field of Pharmacophore3D whose int value has
			// the same type, or null if none matches. A public field that cannot be read as an int
			// ends the lookup with null.
			Field[] fields = Pharmacophore3D.class.getFields();
			Pharmacophore3D p = new Pharmacophore3D();
			for(int i = 0; i < fields.length; i++)
			{
				Field field = fields[i];
				if(nc.isSameType(type, field.getInt(p)))
				{
					return field.getName();
				}
			}
			return null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}

	}
}
