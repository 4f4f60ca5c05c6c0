/*
 * Builds the Swing menu bar of the 3D molecule viewer and turns each menu choice into calls on the
 * shared GraphicScene and MSpaceEventHandler. The constructor creates every menu and then wires
 * each item in one of two ways: either to this class's actionPerformed, which dispatches by event
 * source to a private handler, or to a small anonymous listener that sends a key and a string
 * value through graphicScene.processEvent and then refreshes the scene. setValues reads the
 * scene's draw properties back into the radio and check items, and callback lets the event handler
 * push hydrogen settings in the other direction. Help items get no listener until one of the
 * setHelpMenu overloads is called with the hosting applet or frame.
 */
package beldetia.marvin.space.gui;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.swing.modules.AboutDialogImpl;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.space.Colors;
import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MSpaceEventHandler;
import beldetia.marvin.space.MSpaceInstaller;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Acts as the ActionListener for the items that need shared state or dialogs. It is also the
 * CallbackIface that the constructor registers with the scene's event handler, so it receives both
 * menu events and state changes made elsewhere in the viewer.
 */
public class JMSpaceMenuBar extends JMenuBar implements ActionListener, CallbackIface {

	/**
	 * Shared by the Open and Add items and read again by getLoadingErrorMessage. Multi-selection
	 * is enabled so several structure files can be loaded in one pass, and the chooser is created
	 * once, so it keeps the last folder between uses.
	 */
	JFileChooser                    openMoleculesFC;
	JFileChooser                    openPropertiesFC;
	JFileChooser                    saveImegeFC;
	JFileChooser                    savePDBFC;
	JFileChooser                    save;
	/**
	 * Modal dialog for typing a PDB code. createPDBDialog builds it once and afterwards it is only
	 * shown or hidden, so the text field keeps the last code entered.
	 */
	MSpaceDialog                    pdbDialog;

	private final GraphicScene      graphicScene;
	private final MSpaceEventHandler eventHandler;

	private JMSpaceOptionsDialog    optionsDialog;

	//menu items
	private JMenuItem   newMenuItem;
	private JMenuItem   openMenuItem;
	private JMenuItem   openPDBMenuItem;
	private JMenuItem   openPropertyMenuItem;
	private JMenuItem   exportImageMenuItem;
	private JMenuItem   saveImageMenuItem;
	private JMenuItem   loadSMenuItem;
	private JMenuItem   contents;
	private JMenuItem   licenses;
	private JMenuItem   aboutjvm;
	private JMenuItem   closeMenuItem;
	private JMenuItem exitMenuItem;

	private JMenuItem copyMenuItem;
	private JMenuItem cutMenuItem;
	private JMenuItem pasteMenuItem;
	private JMenuItem sketchMenuItem;

	private JMenuItem rigidAlignment;
	private JMenuItem flexibleAlignment;
	private JMenuItem detailedAlignment;
	private JMenuItem saveMenuItem;

	private JMenuItem logCreate;
	private JMenuItem logClose;
	private JMenuItem logOpen;
	private JMenuItem logSaveView;

	/**
	 * Both listeners are created by createActionListeners and handed to GuiFactory while the radio
	 * menus are built, so they must exist before the constructor builds those menus.
	 */
	ActionListener drawTypeActionListener;
	ActionListener colorTypeActionListener;

	/**
	 * Each list receives the radio items GuiFactory creates for one component type.
	 * drawTypeActionListener and colorTypeActionListener identify the event source by membership
	 * here, and setDrawTypeValues and setColorTypeValues walk these lists to select the item that
	 * matches a draw property.
	 */
	private ArrayList ligandDrawTypes;
	private ArrayList proteinDrawTypes;
	private ArrayList waterDrawTypes;
	private ArrayList ionDrawTypes;
	private ArrayList secondaryDrawTypes;
	private ArrayList phpDrawTypes;
	private ArrayList phaDrawTypes;
	private ArrayList surfaceDrawTypes;
	private ArrayList ligandColorTypes;
	private ArrayList proteinColorTypes;
	private ArrayList waterColorTypes;
	private ArrayList ionColorTypes;
	private ArrayList secondaryColorTypes;
	private ArrayList surfaceColorTypes;

	/**
	 * Hydrogen and lone pair toggles for ligands (no prefix), macromolecules (pr) and water (w).
	 * Each kind shares one listener that tells the three items apart by source, and setHydrogens
	 * and callback set their state from scene properties.
	 */
	private JCheckBoxMenuItem   addHys;
	private JCheckBoxMenuItem   addLps;
	private JCheckBoxMenuItem   praddHys;
	private JCheckBoxMenuItem   praddLps;
	private JCheckBoxMenuItem   waddHys;
	private JCheckBoxMenuItem   waddLps;

	private JCheckBoxMenuItem   labelsOnSelection;
	private JCheckBoxMenuItem   coordinateSystem;
	private JCheckBoxMenuItem   l2dMenuItem;
	private JCheckBoxMenuItem   labelBackground;
	private JCheckBoxMenuItem   labelBorder;
	private JCheckBoxMenuItem   labelOnlyOnHeavyAtoms;
	private JCheckBoxMenuItem   depthcue;
	private JCheckBoxMenuItem   antialias;
	private JCheckBoxMenuItem   idleRotation;
	private JRadioButtonMenuItem    highMenuItem;
	private JRadioButtonMenuItem    mediumMenuItem;
	private JRadioButtonMenuItem    lowMenuItem;
	private JMenuItem       optionsMenuItem;

	private JMenuItem   labelBackgroundColor;
	private JMenuItem   labelForegroundColor;
	private JMenuItem   labelBorderColor;


	//dialog messages
	static final Object[] closeOptions = {"Cancel", "Close Components"};
	static final String closeText = "All components are about to be closed.\nClick \"Cancel\" to prevent it.";
	static final String exitText = "Do you really want to exit MarvinSpace?";
	static final Object[] exitOptions = {"No", "Yes"};
	static final Object[] confirmOptions = {"No", "Close components"};
	static final String confirmText = "Do you really want to close all components before opening the new one?";

	static final String toEmptyCell = "Do you want to add the selected molecule to an empty cell?";
	/**
	 * Index 0 is "No". The loading loops treat any other return from showToEmptyDialog, including
	 * -1 when the dialog is dismissed, as a request to put each further file in a new cell.
	 */
	static final Object[] toEmptyCellOptions = {"No", "Yes"};
	static final String toEmptyCellTitle = "Add to empty cell";          

	//dialog titles
	static final String closeTitle = "Close all components";
	static final String exitTitle = "Exit MarvinSpace";


	public JMSpaceMenuBar(GraphicScene graphicScene, MSpaceEventHandler eventHandler, JMSpaceOptionsDialog optionsDialog) {
		this.graphicScene = graphicScene;
		this.eventHandler = eventHandler;
		this.optionsDialog = optionsDialog;

		GuiFactory guiFactory = new GuiFactory();
		// Must run before the radio menus below are built: getRadioButtonMenu receives
		// drawTypeActionListener and colorTypeActionListener, which would still be null if this
		// call came later.
		createActionListeners();
		// Needs graphicScene assigned first, since the PDB dialog uses it as its owner and its
		// buttons later call loadPDBFromRCSB and savePDBFC.
		createPDBDialog();

		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		// Every popup in this bar is made heavyweight. Lightweight popups are painted inside the
		// window's Swing layer and would be hidden behind any heavyweight component they overlap,
		// such as a native rendering canvas.
		fileMenu.getPopupMenu().setLightWeightPopupEnabled(false);

		// The item labelled Open is stored as newMenuItem with command "New", while Add is
		// openMenuItem with command "Open". actionPerformed dispatches by source object, not by
		// these command strings, so Open can clear the scene on request and Add only appends.
		newMenuItem = new JMenuItem("Open...", KeyEvent.VK_O);
		newMenuItem.setActionCommand("New");
		newMenuItem.setMnemonic(KeyEvent.VK_O);
		newMenuItem.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_O, ActionEvent.CTRL_MASK));

		openMenuItem = new JMenuItem("Add...", KeyEvent.VK_A);
		openMenuItem.setActionCommand("Open");
		openMenuItem.setMnemonic(KeyEvent.VK_A);
		openMenuItem.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_A, ActionEvent.CTRL_MASK));

		openPDBMenuItem = new JMenuItem("Open from RCSB PDB...", KeyEvent.VK_A);
		openPDBMenuItem.setActionCommand("OpenPDB");
		openPDBMenuItem.setMnemonic(KeyEvent.VK_P);
		openPDBMenuItem.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_P, ActionEvent.CTRL_MASK));

		openPropertyMenuItem = new JMenuItem("Open property file...", KeyEvent.VK_P);
		openPropertyMenuItem.setActionCommand("MapProperty");
		openPropertyMenuItem.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_M, ActionEvent.CTRL_MASK));

		saveMenuItem = new JMenuItem("Save as...", KeyEvent.VK_S);
		saveMenuItem.setActionCommand("Save");
		saveMenuItem.setMnemonic(KeyEvent.VK_S);

		saveImageMenuItem = new JMenuItem("Save screen as...", KeyEvent.VK_I);
		saveImageMenuItem.setActionCommand("SaveScreen");
		saveImageMenuItem.setMnemonic(KeyEvent.VK_I);

		exportImageMenuItem = new JMenuItem("Export image...");
		logCreate = new JMenuItem("Create Log File...");
		logCreate.setActionCommand("LogCreate");

		logSaveView = new JMenuItem("Log current view");
		logSaveView.setToolTipText("Save current view in current log file");
		logSaveView.setActionCommand("LogSaveView");

		logClose = new JMenuItem("Close Log File");
		logClose.setActionCommand("LogClose");
		logOpen = new JMenuItem("Process Existing Log File...");
		logOpen.setActionCommand("LogOpen");

		closeMenuItem = new JMenuItem("Close");
		closeMenuItem.setActionCommand("Close");
		exitMenuItem = new JMenuItem("Exit");
		exitMenuItem.setMnemonic(KeyEvent.VK_X);
		exitMenuItem.setActionCommand("Exit");
		exitMenuItem.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_X, ActionEvent.ALT_MASK));

		loadSMenuItem = new JMenuItem("Load surface...");
		loadSMenuItem.setActionCommand("Load Surface");

		JMenu editMenu = new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_E);
		editMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		copyMenuItem = new JMenuItem("Copy");
		copyMenuItem.setActionCommand("Copy");
		copyMenuItem.setMnemonic(KeyEvent.VK_C);
		copyMenuItem.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		cutMenuItem = new JMenuItem("Cut");
		cutMenuItem.setActionCommand("Cut");
		pasteMenuItem = new JMenuItem("Paste");
		pasteMenuItem.setActionCommand("Paste");
		pasteMenuItem.setMnemonic(KeyEvent.VK_P);
		pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_V, ActionEvent.CTRL_MASK));

		sketchMenuItem = new JMenuItem("Open MarvinSketch");
		sketchMenuItem.setActionCommand("MSketch");
		// Probes whether the sketch editor class can be loaded at run time. Any failure leaves the
		// item visible but disabled, so openMarvinSketch is reached only when the class is
		// present.
		try{
			Class.forName( "beldetia.marvin.beans.MSketchPane" );
		}catch( Exception e ){
			sketchMenuItem.setEnabled(false);
		}

		JMenu showMenu = new JMenu("Show");
		showMenu.setMnemonic(KeyEvent.VK_S);
		showMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		JMenu labelsMenu = new JMenu("Labels");
		labelsMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		JMenuItem atomsMI = new JMenuItem("Atoms");
		atomsMI.setActionCommand("Atom");
		JMenuItem bondsMI = new JMenuItem("Bonds");
		bondsMI.setActionCommand("Bond");
		JMenuItem residuesMI = new JMenuItem("Residues");
		residuesMI.setActionCommand("Residue");
		JMenuItem moleculesMI = new JMenuItem("Molecules");
		moleculesMI.setActionCommand("Molecule");
		JMenuItem secondaryMI = new JMenuItem("Secondary structures");
		secondaryMI.setActionCommand("SecondaryStructure");
		JMenu surfaceMenu = new JMenu("Surface");
		surfaceMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		JMenuItem showVDW = new JMenuItem("van der Waals");
		showVDW.setActionCommand("van der Waals");
		JMenuItem showSAS = new JMenuItem("Solvent accessible");
		showSAS.setActionCommand("Solvent-accessible");
		JMenuItem showGauss = new JMenuItem("Blobby");
		showGauss.setActionCommand("Blobby");
		JMenuItem showConnolly = new JMenuItem("Connolly");
		showConnolly.setActionCommand("Connolly");
		JMenuItem ssMenuItem = new JMenuItem("Secondary Structure");
		coordinateSystem = new JCheckBoxMenuItem("Coordinate System", false);

		JMenu displayMenu = new JMenu("Display");
		displayMenu.setMnemonic(KeyEvent.VK_D);
		displayMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		JMenu modeMenu = new JMenu("Draw Type");
		modeMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		ligandDrawTypes = new ArrayList();
		// getRadioButtonMenu fills the empty list with the radio items it creates, which is why
		// each list is allocated just before its call and kept as a field.
		JMenu ligandMenu = guiFactory.getRadioButtonMenu("Ligand", GuiFactory.ligandDrawTypes, ligandDrawTypes, drawTypeActionListener);
		proteinDrawTypes = new ArrayList();
		JMenu proteinMenu = guiFactory.getRadioButtonMenu("MacroMolecule", GuiFactory.proteinDrawTypes, proteinDrawTypes, drawTypeActionListener);
		waterDrawTypes = new ArrayList();
		JMenu waterMenu = guiFactory.getRadioButtonMenu("Water", GuiFactory.waterDrawTypes, waterDrawTypes, drawTypeActionListener);
		ionDrawTypes = new ArrayList();
		JMenu ionMenu = guiFactory.getRadioButtonMenu("Ion", GuiFactory.ionDrawTypes, ionDrawTypes, drawTypeActionListener);
		secondaryDrawTypes = new ArrayList();
		JMenu secondaryMenu = guiFactory.getRadioButtonMenu("Secondary Structure", GuiFactory.secondaryDrawTypes, secondaryDrawTypes, drawTypeActionListener);

		// These labels are compared with draw property values in setDrawTypeValues after spaces
		// are removed and case is ignored, so renaming one stops the selection sync for that
		// value.
		String phpdt[] = {"Dotted", "Mesh", "Solid", "Transparent"};
		phpDrawTypes = new ArrayList();
		JMenu phpMenu = guiFactory.getRadioButtonMenu("Pharmacophore Point", phpdt, phpDrawTypes, drawTypeActionListener);
		String phadt[] = {"Mesh", "Solid", "Transparent"};
		phaDrawTypes = new ArrayList();
		JMenu phaMenu = guiFactory.getRadioButtonMenu("Pharmacophore Arrow", phadt, phaDrawTypes, drawTypeActionListener);
		String surfdt[] = {"Dot", "Mesh", "Solid", "Transparent"};
		surfaceDrawTypes = new ArrayList();
		JMenu sdtMenu = guiFactory.getRadioButtonMenu("Surface", surfdt, surfaceDrawTypes, drawTypeActionListener);

		addHys = new JCheckBoxMenuItem("Hydrogens", false);
		addLps = new JCheckBoxMenuItem("Lone Pairs", false);
		praddHys = new JCheckBoxMenuItem("Hydrogens", false);
		praddLps = new JCheckBoxMenuItem("Lone Pairs", false);
		// Water hydrogens start checked while the other five toggles start cleared; setHydrogens
		// later overwrites any toggle whose property is set.
		waddHys = new JCheckBoxMenuItem("Hydrogens", true);
		waddLps = new JCheckBoxMenuItem("Lone Pairs", false);

		JMenu colorMenu = new JMenu("Color Type");
		colorMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		String lct[] = {"Constant", "CPK"};
		ligandColorTypes = new ArrayList();
		JMenu cligandMenu = guiFactory.getRadioButtonMenu("Ligand", lct, ligandColorTypes, colorTypeActionListener);
		String pct[] = {"Constant", "CPK", "Residue", "Chain", "Secondary Structure", "Rainbow", "B-factor"};
		proteinColorTypes = new ArrayList();
		JMenu cproteinMenu = guiFactory.getRadioButtonMenu("MacroMolecule", pct, proteinColorTypes, colorTypeActionListener);
		String wct[] = {"Constant", "CPK"};
		waterColorTypes = new ArrayList();
		JMenu cwaterMenu = guiFactory.getRadioButtonMenu("Water", wct, waterColorTypes, colorTypeActionListener);
		String ict[] = {"Constant", "CPK"};
		ionColorTypes = new ArrayList();
		JMenu cionMenu = guiFactory.getRadioButtonMenu("Ion", ict, ionColorTypes, colorTypeActionListener);
		// Matched against Surface.ColorType by setColorTypeValues with spaces removed, so a
		// property value such as "ElectrostaticPotential" selects the "Electrostatic Potential"
		// item.
		String surfct[] = {"Constant", "Atom Type", "Residue Type", "Chain Type", "Electrostatic Potential", "Secondary Structure Type", "Rainbow", "B-factor"};
		surfaceColorTypes = new ArrayList();
		JMenu csurfaceMenu = guiFactory.getRadioButtonMenu("Surface", surfct, surfaceColorTypes, colorTypeActionListener);
		String secct[] = {"Constant", "Residue", "Chain", "Secondary Structure", "Rainbow", "B-factor"};
		secondaryColorTypes = new ArrayList();
		JMenu csecondaryMenu = guiFactory.getRadioButtonMenu("Secondary Structure", secct, secondaryColorTypes, colorTypeActionListener);
		JMenu clabelMenu = new JMenu("Labels");
		clabelMenu.getPopupMenu().setLightWeightPopupEnabled(false);

		JMenu labelMenu = new JMenu("Labels");
		labelMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		l2dMenuItem = new JCheckBoxMenuItem("Draw in plane");
		l2dMenuItem.setActionCommand("Label.Draw2D");
		l2dMenuItem.setState(true);
		JRadioButtonMenuItem smallMenuItem = new JRadioButtonMenuItem("Small");
		smallMenuItem.setActionCommand("Small");
		JRadioButtonMenuItem medMenuItem = new JRadioButtonMenuItem("Medium");
		medMenuItem.setActionCommand("Medium");
		medMenuItem.setSelected(true);
		JRadioButtonMenuItem largeMenuItem = new JRadioButtonMenuItem("Large");
		largeMenuItem.setActionCommand("Large");
		labelBackground = new JCheckBoxMenuItem("Background", true);
		labelBackground.setActionCommand("Label.Background");
		labelBorder = new JCheckBoxMenuItem("Border", true);
		labelBorder.setActionCommand("Label.Border");
		// The initial state comes from the scene property. Boolean.parseBoolean yields false for
		// null or for any text other than "true" in any case, so an unset property leaves the box
		// cleared.
		labelOnlyOnHeavyAtoms = new JCheckBoxMenuItem("Show only on heavy atoms", Boolean.parseBoolean(graphicScene.getDrawProperty("Label.OnlyOnHeavyAtoms")));
		labelOnlyOnHeavyAtoms.setActionCommand("Label.OnlyOnHeavyAtoms");

		labelBackgroundColor = new JMenuItem("Background...");
		labelBackgroundColor.setActionCommand("Label.BackgroundColor");
		// The three label color items go through actionPerformed to labelColorActionPerformed,
		// which uses these action commands as the property keys for both reading and writing the
		// color.
		labelBackgroundColor.addActionListener(this);
		labelForegroundColor = new JMenuItem("Foreground...");
		labelForegroundColor.setActionCommand("Label.ForegroundColor");
		labelForegroundColor.addActionListener(this);
		labelBorderColor = new JMenuItem("Border...");
		labelBorderColor.setActionCommand("Label.BorderColor");
		labelBorderColor.addActionListener(this);

		JMenu qualityMenu = new JMenu("Quality");
		qualityMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		highMenuItem = new JRadioButtonMenuItem("High");
		highMenuItem.setActionCommand("High");
		mediumMenuItem = new JRadioButtonMenuItem("Medium");
		mediumMenuItem.setSelected(true);
		mediumMenuItem.setActionCommand("Medium");
		lowMenuItem = new JRadioButtonMenuItem("Low");
		lowMenuItem.setActionCommand("Low");
		labelsOnSelection = new JCheckBoxMenuItem("Labels on selection", false);
		depthcue = new JCheckBoxMenuItem("Depth cue", false);
		depthcue.setActionCommand("Depthcue");
		antialias = new JCheckBoxMenuItem("Anti-alias", false);
		optionsMenuItem = new JMenuItem("Options...");
		optionsMenuItem.setActionCommand("Options");
		optionsMenuItem.setMnemonic(KeyEvent.VK_P);

		JMenu animationMenu = new JMenu("Animation");
		animationMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		JMenuItem demo = new JMenuItem("Play Demo");
		demo.setActionCommand("AnimationDemo");
		JMenuItem stopDemo = new JMenuItem("Stop Demo");
		stopDemo.setActionCommand("StopAnimationDemo");
		idleRotation = new JCheckBoxMenuItem("Auto Rotation", false);

		JMenu cellsMenu = new JMenu("Layout");
		cellsMenu.setMnemonic(KeyEvent.VK_L);
		cellsMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		JMenuItem addrow = new JMenuItem("Add row");
		addrow.setActionCommand("Add row");
		JMenuItem addcol = new JMenuItem("Add column");
		addcol.setActionCommand("Add column");
		JMenuItem delrow = new JMenuItem("Delete row");
		delrow.setActionCommand("Delete row");
		JMenuItem delcol = new JMenuItem("Delete column");
		delcol.setActionCommand("Delete column");
		JCheckBoxMenuItem synchronous = new JCheckBoxMenuItem("Synchronous mode", false);
		synchronous.setActionCommand("SynchronousMode");
		JMenuItem resetAll = new JMenuItem("Reset view in all cells");
		resetAll.setActionCommand("ResetAll");

		JMenu alignmentMenu = new JMenu("Alignment");
		alignmentMenu.setMnemonic(KeyEvent.VK_A);
		alignmentMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		rigidAlignment = new JMenuItem("Rigid for all molecule");
		rigidAlignment.setActionCommand("Rigid");
		rigidAlignment.setMnemonic(KeyEvent.VK_R);
		flexibleAlignment = new JMenuItem("Flexible for all molecule");
		flexibleAlignment.setActionCommand("Flexible");
		flexibleAlignment.setMnemonic(KeyEvent.VK_F);
		detailedAlignment = new JMenuItem("Details & align");
		detailedAlignment.setActionCommand("Details");
		detailedAlignment.setMnemonic(KeyEvent.VK_D);

		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.getPopupMenu().setLightWeightPopupEnabled(false);
		contents = new JMenuItem("Contents");
		licenses = new JMenuItem("Licenses...");
		aboutjvm = new JMenuItem("About MarvinSpace");


		// Each group keeps exactly one item selected; Medium starts selected in both the label
		// size group and the quality group.
		ButtonGroup labelsizebg = new ButtonGroup();
		labelsizebg.add(smallMenuItem);
		labelsizebg.add(medMenuItem);
		labelsizebg.add(largeMenuItem);

		ButtonGroup qualitybg = new ButtonGroup();
		qualitybg.add(highMenuItem);
		qualitybg.add(mediumMenuItem);
		qualitybg.add(lowMenuItem);

		add(fileMenu);

		fileMenu.add(newMenuItem);
		fileMenu.add(openMenuItem);
		fileMenu.add(openPDBMenuItem);
		fileMenu.add(openPropertyMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(saveMenuItem);
		fileMenu.add(saveImageMenuItem);
		fileMenu.add(exportImageMenuItem);
		// Runs whenever the File menu's selection state changes, so the export item is
		// re-evaluated each time the menu opens. It is enabled only when there is an active cell
		// and the scene has exactly one cell; after Add column makes a two-cell layout, for
		// example, the item is disabled.
		fileMenu.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				boolean enabled = graphicScene.getActiveCellIndex()>= 0 && graphicScene.getCellCount() == 1;
				exportImageMenuItem.setEnabled(enabled);
			}
		});
		fileMenu.addSeparator();
		fileMenu.add(logCreate);
		fileMenu.add(logSaveView);
		fileMenu.add(logClose);
		fileMenu.add(logOpen);
		fileMenu.addSeparator();
		fileMenu.add(exitMenuItem);

		add(editMenu);
		editMenu.add(copyMenuItem);
		editMenu.add(cutMenuItem);
		editMenu.add(pasteMenuItem);
		editMenu.addSeparator();
		editMenu.add(sketchMenuItem);

		add(displayMenu);
		displayMenu.add(modeMenu);
		modeMenu.add(ligandMenu);
		ligandMenu.add(addHys);
		ligandMenu.add(addLps);
		modeMenu.add(proteinMenu);
		proteinMenu.add(praddHys);
		proteinMenu.add(praddLps);
		modeMenu.add(waterMenu);
		waterMenu.add(waddHys);
		waterMenu.add(waddLps);
		modeMenu.add(ionMenu);
		modeMenu.add(phpMenu);
		modeMenu.add(phaMenu);
		modeMenu.add(sdtMenu);
		modeMenu.add(secondaryMenu);
		modeMenu.add(labelMenu);
		labelMenu.add(l2dMenuItem);
		labelMenu.addSeparator();
		labelMenu.add(smallMenuItem);
		labelMenu.add(medMenuItem);
		labelMenu.add(largeMenuItem);
		labelMenu.addSeparator();
		labelMenu.add(labelBackground);
		labelMenu.add(labelBorder);


		displayMenu.add(colorMenu);
		colorMenu.add(cligandMenu);
		colorMenu.add(cproteinMenu);
		colorMenu.add(cwaterMenu);
		colorMenu.add(cionMenu);
		colorMenu.add(csurfaceMenu);
		colorMenu.add(csecondaryMenu);
		colorMenu.add(clabelMenu);
		clabelMenu.add(labelBackgroundColor);
		clabelMenu.add(labelForegroundColor);
		clabelMenu.add(labelBorderColor);

		displayMenu.add(qualityMenu);
		qualityMenu.add(highMenuItem);
		qualityMenu.add(mediumMenuItem);
		qualityMenu.add(lowMenuItem);
		displayMenu.addSeparator();
		displayMenu.add(depthcue);
		displayMenu.add(antialias);
		displayMenu.addSeparator();
		displayMenu.add(optionsMenuItem);

		add(showMenu);
		showMenu.add(labelsMenu);
		labelsMenu.add(atomsMI);
		labelsMenu.add(residuesMI);
		labelsMenu.add(moleculesMI);
		labelsMenu.add(secondaryMI);
		showMenu.add(surfaceMenu);
		surfaceMenu.add(showConnolly);
		surfaceMenu.add(showVDW);
		surfaceMenu.add(showSAS);
		surfaceMenu.addSeparator();
		surfaceMenu.add(showGauss);
		showMenu.add(ssMenuItem);
		showMenu.add(labelsOnSelection);
		showMenu.add(coordinateSystem);

		add(animationMenu);
		animationMenu.add(demo);
		animationMenu.add(stopDemo);
		animationMenu.add(idleRotation);

		add(cellsMenu);
		cellsMenu.add(addrow);
		cellsMenu.add(addcol);
		cellsMenu.add(delrow);
		cellsMenu.add(delcol);
		cellsMenu.add(resetAll);
		cellsMenu.addSeparator();
		cellsMenu.add(synchronous);

		add(alignmentMenu);
		alignmentMenu.add(rigidAlignment);
		alignmentMenu.add(flexibleAlignment);
		alignmentMenu.add(detailedAlignment);

		add(helpMenu);
		helpMenu.add(contents);
		helpMenu.add(licenses);
		helpMenu.add(aboutjvm);


		//listeners
		newMenuItem.addActionListener(this);
		openMenuItem.addActionListener(this);

		openPDBMenuItem.addActionListener(this);
		openPropertyMenuItem.addActionListener(this);
		saveImageMenuItem.addActionListener(this);
		exportImageMenuItem.addActionListener(this);
		loadSMenuItem.addActionListener(this);

		logCreate.addActionListener(this);
		logClose.addActionListener(this);
		logOpen.addActionListener(this);
		logSaveView.addActionListener(this);

		closeMenuItem.addActionListener(this);
		exitMenuItem.addActionListener(this);

		optionsMenuItem.addActionListener(this);
		antialias.addActionListener(this);
		depthcue.addActionListener(this);

		// The choosers are created once here and reused by the handlers, so each keeps its
		// directory and filter between uses.
		openMoleculesFC = new JFileChooser();
		openMoleculesFC.setMultiSelectionEnabled(true);

		openPropertiesFC = new JFileChooser();
		saveImegeFC = new JFileChooser();
		savePDBFC = new JFileChooser();

		save = new JFileChooser();
		// Save as is handled by its own listener instead of actionPerformed, so the dispatcher has
		// no branch for it.
		saveMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveStrucs();
			}

		});

		MolFileFilter mff1 = new MolFileFilter("ALL_STRUCTURE_FILES");
		MolFileFilter mff2 = new MolFileFilter("mol");
		MolFileFilter mff3 = new MolFileFilter("cube");
		MolFileFilter mff4 = new MolFileFilter("pdb");
		openMoleculesFC.addChoosableFileFilter(mff2);
		openMoleculesFC.addChoosableFileFilter(mff3);
		openMoleculesFC.addChoosableFileFilter(mff4);
		openMoleculesFC.addChoosableFileFilter(mff1);
		openPropertiesFC.addChoosableFileFilter(mff3);
		addFileFilter(openPropertiesFC, ".phi80", "Charmm Grid Files (*.phi80)");
		// Each setFileFilter call replaces the current filter, so png, set last, is the filter
		// selected when the chooser first opens. saveImageMenuItemActionPerformed reads the
		// extension from whichever ImageFilter is selected.
		saveImegeFC.setFileFilter(new ImageFilter("jpg"));
		saveImegeFC.setFileFilter(new ImageFilter("bmp"));
		saveImegeFC.setFileFilter(new ImageFilter("png"));
		savePDBFC.addChoosableFileFilter(mff4);
		save.addChoosableFileFilter(mff2);
		// Only MolFileFilter instances are added because saveStrucs casts the selected filter to
		// MolFileFilter. Choosing the chooser's own accept-all filter makes that cast throw
		// ClassCastException, which is reported as an unrecognized format.
		save.addChoosableFileFilter(new MolFileFilter("sdf"));
		save.addChoosableFileFilter(new MolFileFilter("mrv"));
		save.addChoosableFileFilter(mff1);

		// Sends the state as the string "true" or "false" under a per-type key, then refreshes the
		// scene; a source that matches none of the three still triggers the refresh.
		ActionListener addHydrogensActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (evt.getSource() == addHys) {
					graphicScene.processEvent("Ligand.Hydrogens", addHys.getState()+"");
				} else if (evt.getSource() == praddHys) {
					graphicScene.processEvent("MacroMolecule.Hydrogens", praddHys.getState()+"");
				} else if (evt.getSource() == waddHys) {
					graphicScene.processEvent("Water.Hydrogens", waddHys.getState()+"");
				}
				graphicScene.refresh();
			}
		};

		ActionListener addLonePairsActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (evt.getSource() == addLps) {
					graphicScene.processEvent("Ligand.LonePairs", addLps.getState()+"");
				} else if (evt.getSource() == praddLps) {
					graphicScene.processEvent("MacroMolecule.LonePairs", praddLps.getState()+"");
				} else if (evt.getSource() == waddLps) {
					graphicScene.processEvent("Water.LonePairs", waddLps.getState()+"");
				}
				graphicScene.refresh();
			}
		};

		ActionListener labelsOnSelectionActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				graphicScene.getEventHandler().setShowLabelsOnSelection(labelsOnSelection.getState());
			}
		};

		ActionListener coordinateSystemActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				graphicScene.getEventHandler().showCoordinateSystem(coordinateSystem.getState());
			}
		};

		// The first three items send their state through processEvent, using their own action
		// command as the key. The heavy-atom item instead writes the draw property directly, and
		// any exception from that write is discarded, leaving the box as clicked.
		ActionListener labelTypeActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (evt.getSource() == l2dMenuItem) {
					graphicScene.processEvent(evt.getActionCommand(), l2dMenuItem.getState()+"");
				} else if (evt.getSource() == labelBackground) {
					graphicScene.processEvent(evt.getActionCommand(), labelBackground.getState()+"");
				} else if (evt.getSource() == labelBorder) {
					graphicScene.processEvent(evt.getActionCommand(), labelBorder.getState()+"");
				} else if (evt.getSource() == labelOnlyOnHeavyAtoms) {
					try{
						graphicScene.setDrawProperty(evt.getActionCommand(), Boolean.toString(labelOnlyOnHeavyAtoms.getState()));
					}catch(Exception e1){}
				}
				graphicScene.refresh();
			}
		};

		// The radio item's command (Small, Medium or Large) becomes the value of the Label.Size
		// event.
		ActionListener labelSizeActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				graphicScene.processEvent("Label.Size", evt.getActionCommand());
				graphicScene.refresh();
			}
		};

		// The clicked item's command (Atom, Bond, Residue, Molecule or SecondaryStructure) names
		// which labels the event handler creates.
		ActionListener labelsActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				graphicScene.getEventHandler().createLabels(e.getActionCommand());
				graphicScene.refresh();
			}
		};

		ActionListener qualityActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				graphicScene.processEvent("Quality", evt.getActionCommand());
				graphicScene.refresh();
			}
		};

		// Commands such as "Add row" or "Delete column" are passed unchanged as the value of the
		// Layout event, so the layout items' command strings are what processEvent receives.
		ActionListener cellActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				graphicScene.processEvent("Layout", evt.getActionCommand());
				graphicScene.refresh();
			}
		};

		ActionListener synchronousActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				graphicScene.processEvent("SynchronousMode", synchronous.getState()+"");
			}
		};

		// The reset and refresh are queued on the event thread rather than run inside the click,
		// so they start only after the current menu event has finished.
		ActionListener resetAllActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						graphicScene.resetAll();
						graphicScene.refresh();
					}
				});
			}
		};

		ActionListener showSurfaceActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				graphicScene.processEvent("ShowSurface", evt.getActionCommand());
				graphicScene.refresh();
			}
		};

		// Uses the current SecondaryStructure.DrawType property as the value, so secondary
		// structure is shown in the style the Draw Type menu last set; a null property is passed
		// on as null.
		ActionListener showSecondaryActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				String type = graphicScene.getDrawProperty("SecondaryStructure.DrawType");
				graphicScene.processEvent("ShowSecondaryStructure", type);
				graphicScene.refresh();
			}
		};

		copyMenuItem.addActionListener(this);
		cutMenuItem.addActionListener(this);
		pasteMenuItem.addActionListener(this);

		sketchMenuItem.addActionListener(this);

		ssMenuItem.addActionListener(showSecondaryActionListener);

		labelsOnSelection.addActionListener(labelsOnSelectionActionListener);
		coordinateSystem.addActionListener(coordinateSystemActionListener);

		addHys.addActionListener(addHydrogensActionListener);
		praddHys.addActionListener(addHydrogensActionListener);
		waddHys.addActionListener(addHydrogensActionListener);
		addLps.addActionListener(addLonePairsActionListener);
		praddLps.addActionListener(addLonePairsActionListener);
		waddLps.addActionListener(addLonePairsActionListener);

		smallMenuItem.addActionListener(labelSizeActionListener);
		medMenuItem.addActionListener(labelSizeActionListener);
		largeMenuItem.addActionListener(labelSizeActionListener);

		l2dMenuItem.addActionListener(labelTypeActionListener);
		labelBackground.addActionListener(labelTypeActionListener);
		labelBorder.addActionListener(labelTypeActionListener);
		labelOnlyOnHeavyAtoms.addActionListener(labelTypeActionListener);

		highMenuItem.addActionListener(qualityActionListener);
		mediumMenuItem.addActionListener(qualityActionListener);
		lowMenuItem.addActionListener(qualityActionListener);

		depthcue.addActionListener(this);

		addrow.addActionListener(cellActionListener);
		addcol.addActionListener(cellActionListener);
		delrow.addActionListener(cellActionListener);
		delcol.addActionListener(cellActionListener);

		synchronous.addActionListener(synchronousActionListener);
		resetAll.addActionListener(resetAllActionListener);

		showVDW.addActionListener(showSurfaceActionListener);
		showSAS.addActionListener(showSurfaceActionListener);
		showGauss.addActionListener(showSurfaceActionListener);
		showConnolly.addActionListener(showSurfaceActionListener);


		atomsMI.addActionListener(labelsActionListener);
		bondsMI.addActionListener(labelsActionListener);
		residuesMI.addActionListener(labelsActionListener);
		moleculesMI.addActionListener(labelsActionListener);
		secondaryMI.addActionListener(labelsActionListener);

		// Each click builds a fresh AlignmentForMSpace over the whole scene. The rigid and
		// flexible items use the same alignment property set and differ only in the flex mode
		// passed.
		rigidAlignment.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AlignmentForMSpace align = new AlignmentForMSpace(graphicScene);
				align.align(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE, AlignmentForMSpace.AlignmentFlexMode.ALL_RIGID);
			}
		});

		flexibleAlignment.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AlignmentForMSpace align = new AlignmentForMSpace(graphicScene);
				align.align(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE, AlignmentForMSpace.AlignmentFlexMode.ALL_FLEX);
			}
		});

		detailedAlignment.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Detailed alignment opens a new AlignmentDialog on each click instead of aligning
				// directly.
				AlignmentDialog ad = new AlignmentDialog(graphicScene);
				ad.setVisible(true);
			}
		});

		demo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				graphicScene.getEventHandler().startAnimation();
			}
		});

		stopDemo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				graphicScene.getEventHandler().stopAnimation();
			}
		});

		idleRotation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				graphicScene.getEventHandler().idleRotation(idleRotation.getState());
			}
		});

		// Registered last, after every check box that callback touches has been created.
		graphicScene.getEventHandler().registerEventCallback(this);
	}

	/**
	 * Accepts directories so the user can browse into folders, and accepts files whose lowercased
	 * name ends with ext; a null File is rejected. ext is compared as given, so it must be
	 * lowercase and may include the dot, as ".phi80" does.
	 */
	private void addFileFilter(JFileChooser chooser, final String ext, final String desc){
		chooser.addChoosableFileFilter(new FileFilter(){
			@Override
			public boolean accept(File f) {
				if (f != null) {
					if (f.isDirectory()) {
						return true;
					}
					String fileName = f.getName().toLowerCase();
					if(fileName.endsWith(ext)) return true;
				}
				return false;
			}

			@Override
			public String getDescription() {
				return desc;
			}
		});
	}

	/**
	 * Wires the Help items when the viewer runs as an applet. Each call adds further listeners to
	 * contents, licenses and aboutjvm without removing earlier ones.
	 */
	public void setHelpMenu(final JApplet applet) {
		contents.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				String s = "help/marvinspace/index.html";
				try {
					// The help page path is resolved against the applet's code base and opened by
					// the browser in a new window through the "_blank" target; failures are only
					// printed.
					URL url = new URL(applet.getCodeBase(),s);
					applet.getAppletContext().showDocument(url, "_blank");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		);

		licenses.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JDialog d = LicenseManagerGUI.createDialog(applet);
				d.setVisible(true);
			}
		});

		aboutjvm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				try {
					// The About dialog takes its program name and version from ParentPanelIface,
					// so an applet that does not implement it gets no dialog.
					if (!(applet instanceof beldetia.marvin.util.ParentPanelIface)) {
						return;
					}
					createAboutDialog((ParentPanelIface) applet);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		);
	}

	/**
	 * Climbs the component tree from the panel to the first Window and uses it as the dialog
	 * parent. If no Window is found the loop ends with null, which is passed on as the parent.
	 */
	private void createAboutDialog(ParentPanelIface ppi) {
		AboutDialogImpl ajvm = new AboutDialogImpl();
		java.awt.Component parent = (Component) ppi;
		while(parent!=null && !(parent instanceof java.awt.Window)) parent = parent.getParent();
		ajvm.setParent((java.awt.Window)parent);

		ajvm.setProgramName(ppi.getProgName());
		ajvm.setVersion(ppi.getVersion());
		// The graphics line shows the scene's GL info string and the installed GL binding version,
		// one per line.
		ajvm.setGraphicsData(GraphicScene.GLInfo+"\n"+MSpaceInstaller.joglVersion);
		ajvm.show();
	}

	/**
	 * Frame counterpart of setHelpMenu. Help is read from the class path and shown in a
	 * MarvinSpaceHelp window driven through string callbacks, and both help and About are skipped
	 * when the frame does not implement ParentPanelIface.
	 */
	public void setHelpMenu(JFrame frame) {
		final JFrame w = frame;
		contents.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (!(w instanceof beldetia.marvin.util.ParentPanelIface)) {
					return;
				}
				String s = "help/marvinspace/index.html";
				try{
					// The leading slash makes getResource resolve from the class path root, so the
					// anonymous class returned by this.getClass() only matters for its class
					// loader.
					URL url = this.getClass().getResource("/"+s);
					MarvinSpaceHelp win = new beldetia.marvin.space.gui.MarvinSpaceHelp();
					win.callback("setTitle" , "MarvinSpace Help");
					win.callback("setPPanel" , w);
					win.callback("showURL" , url);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		);

		licenses.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JDialog d = LicenseManagerGUI.createDialog(w);
				d.setVisible(true);
			}
		});

		aboutjvm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				try{
					if (!(w instanceof ParentPanelIface)) {
						return;
					}
					createAboutDialog((ParentPanelIface) w);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		);
	}


	private void antialiasActionPerformed() {
		graphicScene.setAntialias(antialias.getState());
	}

	private void depthcueActionPerformed() {
		graphicScene.processEvent("Depthcue", depthcue.getState()+"");
	}

	/**
	 * Returns the index of the chosen entry in confirmOptions, or -1 when the dialog is closed
	 * without a choice.
	 */
	private int showCloseConfirmDialog() {
		return JOptionPane.showOptionDialog(graphicScene, confirmText,
				closeTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, confirmOptions, confirmOptions[1]);
	}

	/**
	 * Returns 0 for "No", 1 for "Yes" and -1 when the dialog is closed; the loading loops compare
	 * the result only against 0.
	 */
	private int showToEmptyDialog() {
		return JOptionPane.showOptionDialog(graphicScene, toEmptyCell,
				toEmptyCellTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, toEmptyCellOptions, toEmptyCellOptions[1]);
	}

	private String getLoadingErrorMessage() {
		return "Cannot load "+openMoleculesFC.getSelectedFile().getAbsolutePath();
	}

	/**
	 * Handles the item labelled Open. After the chooser is approved, it optionally clears the
	 * scene, loads each selected file and resets the view in every cell. The loading is queued
	 * with invokeLater, so it runs after this method has returned.
	 */
	private void newMenuItemActionPerformed() {
		int returnVal = openMoleculesFC.showOpenDialog(graphicScene);
		graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			final File[] files = openMoleculesFC.getSelectedFiles();
			if (files == null)
				return;

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						// showCloseConfirmDialog returns the chosen index into confirmOptions, so
						// only index 1, "Close components", clears the scene and shrinks it to a
						// single 1x1 cell before loading; "No" or -1 (dismissed) keeps it.
						if (graphicScene.getGraphicComponentCount() > 0 && showCloseConfirmDialog() == 1) {
							graphicScene.removeAllComponents();
							graphicScene.setSceneSize(1, 1);
							graphicScene.setActiveCell(0);
						}
						boolean multicell = false;
						// For one file nothing is asked. With three files and a non-"No" answer,
						// the first file goes into the active cell, and a new cell is created
						// before the second file and again before the third, giving one file per
						// cell. Answering "No" loads all three into the active cell.
						for (int i = 0; i < files.length; i++) {
							if (i == 1)
								multicell = showToEmptyDialog() != 0;
							if (multicell)
								graphicScene.createNewCell();

							eventHandler.readMoleculeFile(files[i].getAbsolutePath());
						}
						// resetAll resets the view in all cells, since files may now be spread
						// over new cells. Any Throwable from loading skips this step and is
						// reported with the chosen file's path.
						graphicScene.resetAll();
					} catch (Throwable e) {
						graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						eventHandler.handleMyErrors(e, getLoadingErrorMessage());
					}
					graphicScene.refresh();
				}
			});

			// Queued after the loading runnable, and the event queue runs them in order, so this
			// refresh happens once loading has finished.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					graphicScene.refresh();
				}
			});
		}
		graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Handles the item labelled Add. It uses the same loading loop as newMenuItemActionPerformed
	 * but never offers to clear existing components, and it calls resetView instead of resetting
	 * every cell. Its only refresh comes from the second queued runnable.
	 */
	private void openMenuItemActionPerformed() {
		int returnVal = openMoleculesFC.showOpenDialog(graphicScene);
		graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			final File[] files = openMoleculesFC.getSelectedFiles();
			if (files == null)
				return;

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						boolean multicell = false;
						for (int i = 0; i < files.length; i++) {
							if (i == 1)
								multicell = showToEmptyDialog() != 0;
							if (multicell)
								graphicScene.createNewCell();
							eventHandler.readMoleculeFile(files[i].getAbsolutePath());
						}
						graphicScene.resetView();
					} catch (Throwable e) {
						graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						eventHandler.handleMyErrors(e, getLoadingErrorMessage());
					}
				}
			});

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					graphicScene.refresh();
				}
			});
		}
		graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	private void openPDBActionPerformed() {
		pdbDialog.setVisible(true);
	}

	//pop up a file chooser and save every molecule in every cell
	private void saveStrucs(){
		// Declared outside the try so the finally block can close whichever of them was opened,
		// including after an export error.
		OutputStream out = null;
		MolExporter ex = null;
		try{
			if (save.showSaveDialog(graphicScene) != JFileChooser.APPROVE_OPTION)
				return;

			File toSave = save.getSelectedFile();
			String filename = toSave.getName();

			//determine file format from the file name or the selected filter
			String [] tmp = filename.split("[.]");
			// The text after the last dot is taken as the format, so "ring.sdf" gives "sdf". A
			// name with no dot, such as "ring", yields the whole name; that matches no known
			// format and so falls through to the selected filter's extension.
			String ext = tmp[tmp.length-1];
			String [] acceptableExt = MFileFormatUtil.getMolfileFormats();
			// The cast to MolFileFilter can throw; the resulting ClassCastException is caught
			// below and reported as an unrecognized format.
			String selExt = ((MolFileFilter)save.getFileFilter()).getExtension();

			boolean acc = false;
			for(int i=0; i<acceptableExt.length && !acc; i++){
				if(acceptableExt[i].equals(ext))
					acc = true;
			}

			// no known ext in filename: use filter's extension
			if( !acc ){
				if( !selExt.equals("") )
					ext = selExt;
				else {
					eventHandler.handleMyErrors("Cannot recognize molecule format.", "Error saving file", 0);
					return;
				}


				// With the filter set to sdf, "ring" becomes "ring.sdf", and the target File is
				// rebuilt from the chooser's selection plus the extension.
				filename = filename+"."+ext;
				toSave = new File(save.getSelectedFile()+"."+ext);

			}

			// create file
			out = new FileOutputStream( toSave );
			// create exporter
			ex = new MolExporter( out , ext );

			// Writes every MoleculeComponent from every cell into the one exporter, cell by cell
			// and then in component order, so a multi-cell scene produces a single multi-molecule
			// file. Other component kinds are skipped, and an empty scene still creates the file.
			for(int c=0;c<graphicScene.getCellCount();c++){
				GraphicCell cell = graphicScene.getCell(c);
				for( int i=0;i<cell.getComponentCount(); i++){
					if( cell.getComponent(i) instanceof MoleculeComponent ){
						MoleculeComponent mc = (MoleculeComponent)cell.getComponent(i);
						ex.write(mc.getMolecule());
					}
				}
			}

		}catch( ClassCastException cc ){
			eventHandler.handleMyErrors("Cannot recognize molecule format.", "Error saving file", 0);

		}catch( FileNotFoundException f ){
			eventHandler.handleMyErrors("Cannot find file.", "Error saving file", 0);

		}catch( MolExportException mf ){
			eventHandler.handleMyErrors("Cannot recognize molecule format.", "Error saving file", 0);
		}catch( IOException ioe ){
			eventHandler.handleMyErrors("IO error occured.", "Error saving file", 0);
		}finally{
			try{
				// The exporter is closed before the stream it writes to, so it can flush its
				// output first; a failure while closing is reported with its own message.
				if(ex!=null)ex.close();
				if(out!=null)out.close();
			}catch( IOException ioe ){
				eventHandler.handleMyErrors("IO error occured at closin file.", "Error saving file", 0);
			}
		}
	}


	//create popup dialog for entering PDB id code
	private void createPDBDialog(){
		// Modal and owned by graphicScene, so while it is shown the rest of the viewer cannot take
		// input.
		pdbDialog = new MSpaceDialog( graphicScene , "Open from RCSB Protein Data Bank" , true);

		final JTextField tf = new JTextField();
		tf.setPreferredSize(new Dimension(100 , 30));
		JLabel pl = new JLabel("Enter PDB code: ");

		JPanel tfp = new JPanel();
		tfp.setLayout(new BoxLayout(tfp ,BoxLayout.X_AXIS));

		tfp.add(Box.createHorizontalGlue());
		tfp.add(pl);
		tfp.add(Box.createRigidArea(new Dimension(20,0)));
		tfp.add(tf);
		tfp.add(Box.createHorizontalGlue());

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed( ActionEvent evt ){
				pdbDialog.setVisible( false );
			}
		});

		JButton setButton = new JButton("Ok");
		setButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				// Loading runs synchronously inside the button click, and the dialog is hidden
				// only after loadPDBFromRCSB returns or has reported its error.
				String pdbId = tf.getText();
				if( pdbId != null ){
					loadPDBFromRCSB(pdbId);
				}
				pdbDialog.setVisible( false );
			}
		});

		JButton saveButton = new JButton("Save as...");
		// Save as proposes "<code>.pdb" in the chooser. On approval it loads the structure into
		// the scene, then opens a second connection to the RCSB link and copies the raw file byte
		// by byte into the chosen path. Cancelling the chooser leaves the dialog open.
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent evt ){

				String pdbId = tf.getText();
				if( pdbId == null ) return;

				savePDBFC.setSelectedFile(new File( pdbId + ".pdb" ) );
				int returnVal = savePDBFC.showSaveDialog(graphicScene);
				File pdbFile = null;
				if( returnVal == JFileChooser.APPROVE_OPTION ) {
					pdbFile = savePDBFC.getSelectedFile();
					if( pdbFile == null ){
						eventHandler.handleMyErrors("PDB file could not be saved","Warning",2);
					}
					loadPDBFromRCSB(pdbId);
					if ( pdbFile != null ){
						try {
							// The stream is wrapped in MonitorableInputStream together with the
							// reported content length; any failure during download or writing is
							// passed to handleMyErrors.
							java.net.URLConnection conn = (new java.net.URL(MSpaceEasy.getRCSBLink(pdbId))).openConnection();
							java.io.InputStream is = conn.getInputStream();
							is = new MonitorableInputStream(is, conn.getContentLength());
							java.io.OutputStreamWriter fw = new java.io.OutputStreamWriter(new java.io.FileOutputStream(pdbFile.getPath()));
							int b;
							while ((b = is.read()) != -1){
								fw.write(b);
							}
							fw.close();
						} catch (Exception e){
							(eventHandler).handleMyErrors(e,"Error saving PDB file");
						}
					}
					pdbDialog.setVisible( false );
				}
			}
		});

		// Makes Ok the default button, so pressing Enter in the text field loads the typed code.
		pdbDialog.getRootPane().setDefaultButton(setButton);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 0));
		buttonPane.add(setButton);
		buttonPane.add(cancelButton);
		buttonPane.add(saveButton);

		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(Box.createVerticalGlue());
		mainPanel.add(tfp);
		mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		mainPanel.add(buttonPane);
		mainPanel.add(Box.createVerticalGlue());
		pdbDialog.setContentPane(mainPanel);
		pdbDialog.pack();
	}

	/**
	 * Connects, reads the PDB stream into the scene, resets the view and refreshes. startOperation
	 * and finishOperation bracket only the connection step. Any Throwable, including parse errors,
	 * is reported with its message.
	 */
	private void loadPDBFromRCSB(String pdbId){
		try{
			eventHandler.startOperation("Connecting to http://www.rcsb.org...");
			MolInputStream ms = MSpaceEasy.getMolInputStream(MSpaceEasy.getRCSBLink(pdbId, true));
			eventHandler.finishOperation();
			eventHandler.readPDB( ms );
			graphicScene.resetView();
			eventHandler.refresh();
		}catch(Throwable ex){
			eventHandler.handleMyErrors(ex.getMessage() , "Error loading PDB file", 0);
		}
	}

	/**
	 * Reads one property file chosen with the property chooser, which offers the cube and .phi80
	 * filters. The read is queued on the event thread, and a cancelled chooser or a null selection
	 * does nothing.
	 */
	private void openPropertyMenuItemActionPerformed() {
		int returnVal = openPropertiesFC.showOpenDialog(graphicScene);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			final File file = openPropertiesFC.getSelectedFile();
			if (file != null) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						eventHandler.readPropertyFile(file.getPath());
					}
				});
			}
		}
	}

	/**
	 * Saves the current screen. The extension comes from the selected ImageFilter, with png as the
	 * default otherwise. Antialiasing is switched on and the scene refreshed before the export, so
	 * the image is rendered antialiased, and it is switched off afterwards.
	 */
	private void saveImageMenuItemActionPerformed() {
		int returnVal = saveImegeFC.showSaveDialog(graphicScene);
		graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (returnVal == JFileChooser.APPROVE_OPTION && saveImegeFC.getSelectedFile() != null) {
			String ext = "png";
			if(saveImegeFC.getFileFilter() instanceof ImageFilter){
				ext = (( ImageFilter) saveImegeFC.getFileFilter()).getExtension();
			}
			// overwrite declined: ask for another file
			if (confirmOverwrite(saveImegeFC.getSelectedFile().getPath(), ext)==JOptionPane.NO_OPTION) {
				// Declining calls this method again to show the chooser anew. Each decline adds
				// one level of recursion until the user accepts, cancels or picks a different
				// name.
				saveImageMenuItemActionPerformed();
				return;
			}
			graphicScene.setAntialias(true);
			graphicScene.refresh();
			eventHandler.exportImage(saveImegeFC.getSelectedFile().getPath(), ext);
			//restore original mode

			graphicScene.setAntialias(false);
		}
		graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	private void loadSurfaceMenuItemActionPerformed() {
	}



	/**
	 * Dispatches among the four log items by action command; an unknown command does nothing.
	 */
	private void logActionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("LogCreate"))
			eventHandler.startLog();
		else if(e.getActionCommand().equals("LogClose"))
			eventHandler.closeLog();
		else if(e.getActionCommand().equals("LogOpen"))
			eventHandler.processLog();
		else if(e.getActionCommand().equals("LogSaveView"))
			eventHandler.logCurrentView();
	}

	/**
	 * The confirmation runs later on the event thread, after the menu event has been handled.
	 */
	private void closeActionPerformed() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				int n = JOptionPane.showOptionDialog(graphicScene, closeText,
						closeTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, closeOptions, closeOptions[1]);
				// closeOptions index 1 is "Close Components"; a dismissed dialog returns -1, which
				// leaves the components in place.
				if (n == 1) {
					graphicScene.removeAllComponents();
					graphicScene.refresh();
				}
			}
		});
	}

	/**
	 * Shown synchronously. System.exit ends the whole JVM, not just this window.
	 */
	private void exitActionPerformed() {
		int n = JOptionPane.showOptionDialog(graphicScene, exitText,
				exitTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE ,
				null,
				exitOptions, exitOptions[1]);

		// Only index 1 ("Yes") exits the JVM; "No" or closing the dialog with -1 keeps it
		// running.
		if (n == 1) {
			System.exit(0);
		}
	}

	private void optionsMenuItemActionPerformed() {
		optionsDialog.setVisible(true);
	}

	/**
	 * Copy, cut and paste go to the scene's event handler, and MSketch opens a new sketch window.
	 */
	private void editActionPerformed(ActionEvent evt) {
		if(evt.getActionCommand().equals("Copy"))
			graphicScene.getEventHandler().copy();
		else if(evt.getActionCommand().equals("Cut"))
			graphicScene.getEventHandler().cut();
		else if(evt.getActionCommand().equals("Paste"))
			graphicScene.getEventHandler().paste();
		else if(evt.getActionCommand().equals("MSketch"))
			openMarvinSketch();

	}

	/**
	 * Opens a separate sketch window seeded with a merged copy of the selected molecules. Each
	 * edit is mirrored back into the scene as a new component, which replaces the one added by the
	 * previous edit.
	 */
	private void openMarvinSketch(){
		JFrame frame = new JFrame();
		frame.setTitle( "MarvinSketch" );

		MSpaceEasy.setIconImage(frame);
		MSketchPane sp = new MSketchPane();
		frame.setContentPane(sp);

		// The pane's own menu bar is detached and installed on the frame, so it appears as the
		// window's menu bar instead of inside the content pane.
		JMenuBar menubar = sp.getJMenuBar();
		sp.setJMenuBar(null);

		frame.setJMenuBar( menubar);

		// Each selected molecule is cloned before fusing, so edits in the sketcher do not change
		// the molecules in the scene. With no selection the sketcher starts with an empty
		// Molecule.
		ArrayList molecules = eventHandler.getSelectedMolecules();
		Molecule mol = new Molecule();
		for(int i=0; i<molecules.size(); i++)
			mol.fuse( ((Molecule)molecules.get(i)).cloneMolecule() );
		sp.setMol(mol);

		java.beans.PropertyChangeListener pcl = new java.beans.PropertyChangeListener(){
			// Remembers the component created from the last sketch edit; each window has its own
			// listener and therefore its own mc.
			MoleculeComponent mc = null;
			@Override
			public void propertyChange(java.beans.PropertyChangeEvent evt){
				if( evt.getPropertyName().equalsIgnoreCase("mol") ){
					// The previous component is removed only if it is still in the scene, so one
					// the user already deleted is not removed again; the selection bar is then
					// updated for it.
					if( mc != null && graphicScene.containsComponent(mc) ){
						graphicScene.removeComponent(mc);
						graphicScene.getEventHandler().updateSelectionBar(mc);
					}
					// Adds the edited molecule as a new component. The refresh is queued so that
					// it runs after this property event finishes.
					mc = graphicScene.getEventHandler().setMoleculeWithoutChange( sp.getMol() , false );
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() { graphicScene.refresh(); }
					});
				}
			}
		};
		sp.addPropertyChangeListener(pcl);


		frame.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Pulls the current draw properties into every radio group and toggle. Setting the selection
	 * programmatically does not fire the items' action listeners, so nothing is sent back to the
	 * scene.
	 */
	public void setValues() {
		setDrawTypeValues("Ligand", ligandDrawTypes);
		setDrawTypeValues("MacroMolecule", proteinDrawTypes);
		setDrawTypeValues("Water", waterDrawTypes);
		setDrawTypeValues("Ion", ionDrawTypes);
		setDrawTypeValues("PharmacophorePoint", phpDrawTypes);
		setDrawTypeValues("PharmacophoreArrow", phaDrawTypes);
		setDrawTypeValues("Surface", surfaceDrawTypes);
		setDrawTypeValues("SecondaryStructure", secondaryDrawTypes);

		setColorTypeValues("Ligand", ligandColorTypes);
		setColorTypeValues("MacroMolecule", proteinColorTypes);
		setColorTypeValues("Water", waterColorTypes);
		setColorTypeValues("Ion", ionColorTypes);
		setColorTypeValues("Surface", surfaceColorTypes);
		setColorTypeValues("SecondaryStructure", secondaryColorTypes);

		setDepthCue();
		setHydrogens();
		setQuality();
	}

	/**
	 * Only updates the check mark; unlike clicking the item, this sends no Depthcue event.
	 */
	public void setDepthcue(boolean state){
		depthcue.setState(state);
	}
	public void setAntialias(boolean state){
		antialias.setState(state);
	}

	/**
	 * Reads <type>.DrawType and selects the radio item whose label, with spaces removed, equals it
	 * while ignoring case. A null property, or a value that matches no label, leaves the selection
	 * as it was. The cast assumes the list holds only JRadioButtonMenuItem objects.
	 */
	private void setDrawTypeValues(String componentType, ArrayList rbcontainer){
		String drawType = graphicScene.getDrawProperty(componentType+".DrawType");
		if(drawType==null)return;
		Iterator i = rbcontainer.iterator();
		while(i.hasNext()){
			JRadioButtonMenuItem rb = (JRadioButtonMenuItem)i.next();
			// For example, a SecondaryStructure.ColorType value of "secondarystructure" matches
			// the label "Secondary Structure" once its space is removed, and "solid" matches
			// "Solid".
			String s = StringUtil.replaceAll(rb.getText(),  " ", "");
			if(s.equalsIgnoreCase(drawType))
				rb.setSelected(true);
		}
	}

	private void setColorTypeValues(String componentType, ArrayList rbcontainer){
		String colorType = graphicScene.getDrawProperty(componentType+".ColorType");
		if(colorType==null)return;
		Iterator i = rbcontainer.iterator();
		while(i.hasNext()){
			JRadioButtonMenuItem rb = (JRadioButtonMenuItem)i.next();
			String s = StringUtil.replaceAll(rb.getText(), " ", "");
			if(s.equalsIgnoreCase(colorType))
				rb.setSelected(true);
		}
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any case, so any other stored text clears the
	 * box; a null property leaves it unchanged.
	 */
	private void setDepthCue(){
		String dc = graphicScene.getDrawProperty("Depthcue");
		if(dc==null)return;
		depthcue.setSelected(Boolean.valueOf(dc).booleanValue());
	}
	/**
	 * Each of the six toggles is updated only when its property exists, using the same
	 * Boolean.valueOf rule as setDepthCue.
	 */
	private void setHydrogens() {
		String dh = graphicScene.getDrawProperty("Ligand.Hydrogens");
		if(dh!=null) addHys.setSelected(Boolean.valueOf(dh).booleanValue());
		dh = graphicScene.getDrawProperty("Ligand.LonePairs");
		if(dh!=null) addLps.setSelected(Boolean.valueOf(dh).booleanValue());
		dh = graphicScene.getDrawProperty("MacroMolecule.Hydrogens");
		if(dh!=null) praddHys.setSelected(Boolean.valueOf(dh).booleanValue());
		dh = graphicScene.getDrawProperty("MacroMolecule.LonePairs");
		if(dh!=null) praddLps.setSelected(Boolean.valueOf(dh).booleanValue());
		dh = graphicScene.getDrawProperty("Water.Hydrogens");
		if(dh!=null) waddHys.setSelected(Boolean.valueOf(dh).booleanValue());
		dh = graphicScene.getDrawProperty("Water.LonePairs");
		if(dh!=null) waddLps.setSelected(Boolean.valueOf(dh).booleanValue());
	}
	/**
	 * Matches case-insensitively; a value other than Low, Medium or High leaves the current
	 * quality item selected.
	 */
	private void setQuality() {
		String dh = graphicScene.getDrawProperty("Quality");
		if(dh==null) return;
		if (dh.equalsIgnoreCase("Low") ) lowMenuItem.setSelected(true);
		else if (dh.equalsIgnoreCase("Medium")) mediumMenuItem.setSelected(true);
		else if (dh.equalsIgnoreCase("High") ) highMenuItem.setSelected(true);
	}

	/**
	 * Chooser filter for one image format. Its extension is what the save and export handlers read
	 * back to choose the output format.
	 */
	private class ImageFilter extends FileFilter {
		String ext = "png";
		ImageFilter(String ext){
			this.ext = ext;
		}
		@Override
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
		public String getExtension(){
			return ext;
		}
		/**
		 * Returns the lowercased text after the last dot, or null when the dot is missing or is
		 * the first or last character. For example, "shot.PNG" gives "png", while ".png" and
		 * "shot." give null.
		 */
		public String getExtension(File f) {
			String extension = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');
			if (i > 0 && i < s.length() - 1) {
				extension = s.substring(i+1).toLowerCase();
			}
			return extension;
		}
		@Override
		public String getDescription() {
			return ext.toUpperCase()+" Image";
		}
	}

	// returns 0 if overwriting was confirmed, 1 if declined, 2 if the file does not exist
	private int confirmOverwrite(String fileName, String format) {
		// Appends the extension unless the name already ends with it in all-lower or all-upper
		// case. With png, "shot" becomes "shot.png" and "shot.PNG" stays as it is, while
		// "shot.Png" becomes "shot.Png.png".
		if( !fileName.endsWith("."+format)  && !fileName.endsWith("."+format.toUpperCase()) ) {
			fileName = fileName + "." + format;
		}
		File f = new File(fileName);
		if (f.exists()) {
			int mode = JOptionPane.showConfirmDialog(graphicScene,	"File "+f.getName()+" exists. Overwrite?", "File exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// A closed confirm dialog returns -1, which is folded into NO_OPTION, so callers treat
			// it like declining and show their chooser again.
			return mode==JOptionPane.YES_OPTION? JOptionPane.YES_OPTION:JOptionPane.NO_OPTION;
		}
		return 2;
	}

	/**
	 * Uses the action command as the property key, both to read the current color and to write the
	 * new one. Color.decode parses the stored text, such as "#FF0000" or "0xFF0000", and an unset
	 * property starts the chooser at black. Cancelling the chooser returns null, which changes
	 * nothing.
	 */
	private void labelColorActionPerformed(ActionEvent e){
		String cs = graphicScene.getDrawProperty(e.getActionCommand());
		Color col = cs==null?Color.black:Color.decode(cs);
		Color newColor = JColorChooser.showDialog(graphicScene, "Choose Color", col);
		if (newColor != null){
			graphicScene.processEvent(e.getActionCommand(), Colors.toHexString(newColor));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Routes each event by the identity of its source to one handler. Sources with no branch
		// here, such as items given their own listeners, are ignored.
		Object source = e.getSource();
		if (source == openMenuItem) {
			openMenuItemActionPerformed();
		} else if (source == openPDBMenuItem){
			openPDBActionPerformed();
		} else if (source == openPropertyMenuItem){
			openPropertyMenuItemActionPerformed();
		} else if (source == newMenuItem) {
			newMenuItemActionPerformed();
		} else if (source == saveImageMenuItem) {
			saveImageMenuItemActionPerformed();
		} else if (source == exportImageMenuItem) {
			// A new dialog is built on each click, so the size choice always starts from the
			// scene's current size.
			ExportImageDialog eid = new ExportImageDialog();
			eid.setVisible(true);
		} else if (source == optionsMenuItem) {
			optionsMenuItemActionPerformed();
		} else if (source == loadSMenuItem){
			loadSurfaceMenuItemActionPerformed();
		} else if(source == closeMenuItem){
			closeActionPerformed();
		} else if (source == exitMenuItem) {
			exitActionPerformed();
		} else if (source == antialias) {
			antialiasActionPerformed();
		} else if (source == depthcue) {
			depthcueActionPerformed();
		} else if (source == copyMenuItem || source == cutMenuItem || source == pasteMenuItem || source == sketchMenuItem){
			editActionPerformed(e);
		} else if (source == labelBackgroundColor || source == labelForegroundColor || source == labelBorderColor){
			labelColorActionPerformed(e);
		} else if (source == logCreate || source == logClose || source == logOpen || source == logSaveView){
			logActionPerformed(e);
		}
	}
	/**
	 * Modal dialog that picks an output size before exporting. width and height are its shared
	 * state: a preset sets them, the custom fields set them, or they keep the scene size the
	 * dialog was opened with.
	 */
	private class ExportImageDialog extends MSpaceDialog{
		JFormattedTextField wField;
		JFormattedTextField hField;
		JRadioButtonMenuItem s0;
		JRadioButtonMenuItem s1;
		JRadioButtonMenuItem s2;
		JRadioButtonMenuItem s3;
		JRadioButtonMenuItem s4;
		JRadioButtonMenuItem s5;
		JRadioButtonMenuItem s6;
		JRadioButtonMenuItem s7;
		JFileChooser fc;
		PropertyChangeListener pcl = null;
		ActionListener al = null;
		int width;
		int height;

		/**
		 * The scene size is read before createGUI, which uses it to fill the custom size fields.
		 * The filters are added afterwards, and png, set last, starts selected.
		 */
		ExportImageDialog(){
			super(graphicScene, "Export image", true);
			fc = new JFileChooser();
			width = graphicScene.getWidth();
			height = graphicScene.getHeight();
			createGUI();
			fc.setFileFilter(new ImageFilter("tga"));
			fc.setFileFilter(new ImageFilter("bmp"));
			fc.setFileFilter(new ImageFilter("jpg"));
			fc.setFileFilter(new ImageFilter("png"));
		}

		private void createGUI(){
			// Listens to every bound property of both fields, not only their values. It copies
			// both fields into width and height only while wField is enabled, so a chosen preset
			// is not overwritten.
			pcl = new PropertyChangeListener(){
				@Override
				public void propertyChange(PropertyChangeEvent evt){
					if(!wField.isEnabled()) return;
					width = ((Number)wField.getValue()).intValue();
					height = ((Number)hField.getValue()).intValue();
				}
			};

			// Each click first disables both fields. A preset then sets fixed dimensions, for
			// example 1024 x 768, while Custom, handled by the final else, re-enables the fields.
			// Re-enabling wField fires its enabled property change, so pcl immediately copies the
			// shown values into width and height.
			al = new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent evt){
					Object s = evt.getSource();
					wField.setEnabled(false);
					hField.setEnabled(false);
					if( s == s0 ){
						width = graphicScene.getWidth();
						height = graphicScene.getHeight();
					}else if( s == s1 ){
						width = 320;
						height = 240;
					}else if( s == s2 ){
						width = 640;
						height = 480;
					}else if( s == s3 ){
						width = 1024;
						height = 768;
					}else if( s == s4 ){
						width = 1280;
						height = 960;
					}else if( s == s5 ){
						width = 2000;
						height = 1500;
					}else if( s == s6 ){
						width = 3200;
						height = 2400;
					}else{
						wField.setEnabled(true);
						hField.setEnabled(true);
					}
				}
			};

			s0 = new JRadioButtonMenuItem("Current size",true);
			s1 = new JRadioButtonMenuItem("320 x 240");
			s2 = new JRadioButtonMenuItem("640 x 480");
			s3 = new JRadioButtonMenuItem("1024 x 768");
			s4 = new JRadioButtonMenuItem("1280 x 960");
			s5 = new JRadioButtonMenuItem("2000 x 1500");
			s6 = new JRadioButtonMenuItem("3200 x 2400");
			s7 = new JRadioButtonMenuItem("Custom");
			s0.addActionListener(al);
			s1.addActionListener(al);
			s2.addActionListener(al);
			s3.addActionListener(al);
			s4.addActionListener(al);
			s5.addActionListener(al);
			s6.addActionListener(al);
			s7.addActionListener(al);
			ButtonGroup bg = new ButtonGroup();
			bg.add(s0);
			bg.add(s1);
			bg.add(s2);
			bg.add(s3);
			bg.add(s4);
			bg.add(s5);
			bg.add(s6);
			bg.add(s7);

			Dimension textFieldSize = new Dimension( 40 , 20 );


			JLabel wLabel = new JLabel("Width (pixels)");
			wField = new JFormattedTextField();
			// Starts with the scene size captured in the constructor; the fields stay disabled
			// until Custom is chosen.
			wField.setValue(new Integer(width));
			wField.setHorizontalAlignment(JTextField.RIGHT);
			wField.setMaximumSize( textFieldSize );
			wField.setPreferredSize( textFieldSize );
			wField.setEnabled(false);
			wField.addPropertyChangeListener(pcl);

			JPanel wp = new JPanel();
			wp.setLayout(new BoxLayout(wp,BoxLayout.X_AXIS));
			wp.setAlignmentY(TOP_ALIGNMENT);
			wp.add(Box.createRigidArea(new Dimension(20,0)));
			wp.add(wLabel);
			wp.add(Box.createRigidArea(new Dimension(20,0)));
			wp.add(wField);
			JLabel hLabel = new JLabel("Height (pixels)");
			hField = new JFormattedTextField();
			hField.setValue(new Integer(height));
			hField.setHorizontalAlignment(JTextField.RIGHT);
			hField.setMaximumSize( textFieldSize );
			hField.setPreferredSize( textFieldSize );
			hField.setEnabled(false);
			hField.addPropertyChangeListener(pcl);

			JPanel hp = new JPanel();
			hp.setLayout(new BoxLayout(hp,BoxLayout.X_AXIS));
			hp.setAlignmentY(TOP_ALIGNMENT);
			hp.add(Box.createRigidArea(new Dimension(20,0)));
			hp.add(hLabel);
			hp.add(Box.createRigidArea(new Dimension(20,0)));
			hp.add(hField);

			JPanel rYPanel = new JPanel();
			rYPanel.setLayout(new BoxLayout(rYPanel, BoxLayout.Y_AXIS));
			rYPanel.add(s0);
			rYPanel.add(s1);
			rYPanel.add(s2);
			rYPanel.add(s3);
			rYPanel.add(s4);
			rYPanel.add(s5);
			rYPanel.add(s6);
			rYPanel.add(s7);
			rYPanel.setMinimumSize(new Dimension(160,140));

			JPanel rXPanel = new JPanel();
			rXPanel.setLayout(new BoxLayout(rXPanel, BoxLayout.X_AXIS));
			rXPanel.add(Box.createHorizontalGlue());
			rXPanel.add(rYPanel);
			rXPanel.add(Box.createHorizontalGlue());

			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(Box.createVerticalGlue());
			panel.add(Box.createRigidArea(new Dimension(0,10)));
			panel.add(rXPanel);
			panel.add(Box.createRigidArea(new Dimension(0,5)));
			panel.add(wp);
			panel.add(Box.createRigidArea(new Dimension(0,5)));
			panel.add(hp);
			panel.add(Box.createRigidArea(new Dimension(0,10)));
			panel.add(createButtonPane());
			panel.add(Box.createRigidArea(new Dimension(0,10)));
			panel.add(Box.createVerticalGlue());
			panel.setPreferredSize(new Dimension( 250 , 250 ));

			this.getContentPane().add(panel);
			this.pack();
		}

		/**
		 * Cancel hides and disposes the dialog without exporting. Ok is made the default button,
		 * so Enter starts the export.
		 */
		private JPanel createButtonPane(){
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener( new ActionListener(){
				@Override
				public void actionPerformed( ActionEvent evt ){
					setVisible( false );
					dispose();
				}
			});

			JButton setButton = new JButton("Ok");
			// The dialog hides first so the file chooser does not appear on top of it. Because the
			// export itself is queued, dispose runs before the image is written.
			setButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent evt){
					setVisible( false );
					exportImageMenuItemActionPerformed();
					dispose();
				}
			});
			setButton.setActionCommand("Ok");
			this.getRootPane().setDefaultButton(setButton);

			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
			buttonPane.add(Box.createHorizontalGlue());
			buttonPane.add(setButton);
			buttonPane.add(Box.createRigidArea(new Dimension(20,0)));
			buttonPane.add(cancelButton);
			buttonPane.add(Box.createHorizontalGlue());

			return buttonPane;
		}

		/**
		 * The tga default applies only when the selected filter is not an ImageFilter. A declined
		 * overwrite recurses to show the chooser again.
		 */
		private void exportImageMenuItemActionPerformed() {
			int returnVal = fc.showSaveDialog(graphicScene);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				if( fc.getSelectedFile() == null ) return;
				String ext = "tga";
				if(fc.getFileFilter() instanceof ImageFilter){
					ext = (( ImageFilter) fc.getFileFilter()).getExtension();
				}
				// overwrite declined: ask for another file
				if (confirmOverwrite(fc.getSelectedFile().getPath(), ext)==JOptionPane.NO_OPTION) {
					exportImageMenuItemActionPerformed();
					return;
				}
				final String extension = ext;
				// The Runnable reads width, height and the chooser's selected file when it runs,
				// which is after the dialog has been disposed; those fields still hold their last
				// values at that point.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						eventHandler.exportImage(fc.getSelectedFile().getPath(), width, height, extension);
					}
				});
			}
		}
	}

	/**
	 * Builds the two shared listeners for the draw and color radio groups. Each finds the group
	 * the source belongs to, sends the item's command as <type>.DrawType or <type>.ColorType, and
	 * refreshes the scene.
	 */
	private void createActionListeners() {
		drawTypeActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				// contains uses equals, which for Swing items is identity, so each radio item is
				// found in the list it was created into. An unlisted source sends nothing but
				// still triggers the refresh.
				if (ligandDrawTypes.contains(source)) {
					graphicScene.processEvent("Ligand.DrawType", e.getActionCommand());
				}
				else if (proteinDrawTypes.contains(source)) {
					graphicScene.processEvent("MacroMolecule.DrawType", e.getActionCommand());
				}
				else if (waterDrawTypes.contains(source)) {
					graphicScene.processEvent("Water.DrawType", e.getActionCommand());
				}
				else if (ionDrawTypes.contains(source)) {
					graphicScene.processEvent("Ion.DrawType", e.getActionCommand());
				}
				else if (phpDrawTypes.contains(source)) {
					graphicScene.processEvent("PharmacophorePoint.DrawType", e.getActionCommand());
				}
				else if (phaDrawTypes.contains(source)) {
					graphicScene.processEvent("PharmacophoreArrow.DrawType", e.getActionCommand());
				}
				else if (surfaceDrawTypes.contains(source)) {
					graphicScene.processEvent("Surface.DrawType", e.getActionCommand());
				}
				else if (secondaryDrawTypes.contains(source)) {
					graphicScene.processEvent("SecondaryStructure.DrawType", e.getActionCommand());
				}
				graphicScene.refresh();
			}
		};

		colorTypeActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				if (ligandColorTypes.contains(source)) {
					graphicScene.processEvent("Ligand.ColorType", e.getActionCommand());
				}
				else if (proteinColorTypes.contains(source)) {
					graphicScene.processEvent("MacroMolecule.ColorType", e.getActionCommand());
				}
				else if (waterColorTypes.contains(source)) {
					graphicScene.processEvent("Water.ColorType", e.getActionCommand());
				}
				else if (ionColorTypes.contains(source)) {
					graphicScene.processEvent("Ion.ColorType", e.getActionCommand());
				}
				else if (surfaceColorTypes.contains(source)) {
					graphicScene.processEvent("Surface.ColorType", e.getActionCommand());
				}
				else if (secondaryColorTypes.contains(source)) {
					graphicScene.processEvent("SecondaryStructure.ColorType", e.getActionCommand());
				}
				graphicScene.refresh();
			}
		};
	}

	@Override
	public Object callback( String eventID , Object value ){
		// Only the three hydrogen events are handled; lone pair and all other events are ignored.
		// The value is expected as a String and is parsed with parseBoolean.
		if ( "Ligand.Hydrogens".equals(eventID) ){
			boolean boolValue = Boolean.parseBoolean((String)value);
			// The state is set only when it differs, and setState fires no ActionEvent, so the
			// hydrogen listener is not triggered and the change is not echoed back to the scene.
			if(addHys.getState() != boolValue)
				addHys.setState(boolValue);
		}else if ( "MacroMolecule.Hydrogens".equals(eventID) ){
			boolean boolValue = Boolean.parseBoolean((String)value);
			if(praddHys.getState() != boolValue)
				praddHys.setState(boolValue);
		}else if ( "Water.Hydrogens".equals(eventID) ){
			boolean boolValue = Boolean.parseBoolean((String)value);
			if(waddHys.getState() != boolValue)
				waddHys.setState(boolValue);
		}
		// Returns null for every event.
		return null;
	}

}
