/*
 * Builds a tabbed Swing options dialog for a molecule scene and holds the settings it edits in the
 * inner option classes grouped under MSpaceOptions. The constructor first lets the event handler
 * fill those options, then builds five tabs whose widgets start from the stored values. Every
 * widget reports to this dialog as a PropertyChangeListener, ActionListener or ChangeListener, and
 * the handler writes the new value straight into the matching option object. Each option setter
 * raises a change flag only when the value really differs, and each getter clears that flag, so a
 * reader can ask what changed since it last read. Ok and Apply pass control to the event handler's
 * setOptions, while Cancel only hides the dialog.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEventHandler;
import beldetia.marvin.space.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog is its own listener for all three event kinds, so every widget registers `this`. Each
 * handler tells widgets apart by comparing the event source with the widget fields below, using
 * one else-if branch per widget; a widget with no branch is silently ignored.
 */
public class JMSpaceOptionsDialog extends MSpaceDialog
							implements PropertyChangeListener,
										ActionListener,
										ChangeListener {
	
	/**
	 * createTabbedPane fills this pane with Visualizers, Surface, Secondary Structure, Colors and
	 * Controls, and the tabs appear in that order.
	 */
	JTabbedPane tabbedPane = new JTabbedPane();
	private final GraphicScene graphicScene;
	private final MSpaceEventHandler eventHandler;
	
	/**
	 * Field initializers run in textual order, so options exists before the eight aliases below
	 * read its members. Each alias refers to the same object as the matching member of options, so
	 * a write through an alias lands in the object that getOptions returns and that was passed to
	 * initOptions.
	 */
	private MSpaceOptions options = new MSpaceOptions();
	
	private MoleculeOptions ligandOptions = options.ligandOptions;
	private MoleculeOptions proteinOptions = options.proteinOptions;
	private MoleculeOptions waterOptions = options.waterOptions;
	private MoleculeOptions ionOptions = options.ionOptions;
	
	private ColorOptions colorOptions = options.colorOptions;
	private ControlOptions controlOptions = options.controlOptions;
	private SurfaceOptions surfaceOptions = options.surfaceOptions;
	private SecondaryStructureOptions secondaryOptions = options.secondaryOptions;

        /**
         * Holds one slot per colored label on the Colors tab: 11 three-letter labels in the first
         * row, 11 in the second and 12 short labels in the third, 34 in all. getResidueLabel and
         * getAminoLabel fill it in creation order, so building the color panel a second time would
         * run past the end and throw ArrayIndexOutOfBoundsException.
         */
        private JLabel[] residueLabels = new JLabel[34];
        /**
         * Gives the next free slot in residueLabels and is incremented after each store; it
         * reaches 34 once createColorPanel has finished.
         */
        private int labelIndex = 0;
	
	// Visualizers
	JFormattedTextField brtextField,bortextField, srtextField, lwtextField, bdtextField, bwtextField;
    /**
     * The Visualizers fields come in four columns. Unprefixed names belong to the ligand column,
     * and the p, w and i prefixes mark the protein, water and ion columns, as the setter each one
     * reaches in propertyChange and actionPerformed shows. bf exists only for the ligand.
     */
    JCheckBox dbo, scs, vdwBalls, bf;
	JFormattedTextField pbrtextField,pbortextField, psrtextField, plwtextField, pbdtextField, pbwtextField;
	JCheckBox pdbo, pscs, pvdwBalls;
	JFormattedTextField wbrtextField,wbortextField, wsrtextField, wlwtextField, wbdtextField, wbwtextField;
	JCheckBox wdbo, wscs, wvdwBalls;
	/**
	 * The ion column has only two editable fields. Its other cells are disabled placeholders built
	 * as local variables, so they never reach a handler.
	 */
	JFormattedTextField ibrtextField,ilwtextField;
	
	// Colors
	JButton ligandColor,proteinColor,waterColor,ionColor,surfaceColor,helixColor,sheetColor,turnColor,coilColor;
	/**
	 * These buttons show their color as the text color of the label, not as an icon.
	 * actionPerformed updates that foreground after a color is picked.
	 */
	JButton cColor,hColor,oColor,nColor,pColor,sColor,selColor,uColor;
	/**
	 * This button shows the background color as an icon. It is a toggle button, but
	 * actionPerformed treats it like a plain button and opens the chooser on each action.
	 */
	JToggleButton bgcolor;
	/**
	 * The two radio buttons share one ButtonGroup, so exactly one residue color table is selected
	 * at a time. setLabelColors reads this pair to decide which table colors the labels.
	 */
	JRadioButton defaultResidues,setorResidues;
	
	//Controls
	JComboBox rotation, zoom, popup, translate;
	JComboBox controls;
	/**
	 * This pair shares a ButtonGroup. Choosing the custom style enables the four mouse-button
	 * combo boxes, and choosing the default style disables them.
	 */
	JRadioButton defaultStyle, customStyle;
	JCheckBox invertZoom, drawSphere, weakeningRotation, antialiasDisable;
	JCheckBox transparentBackground, smoothBackground;
	
	//Surface options
	JCheckBox autoResolution, manResolution, simplification;
	/**
	 * Probe radius and grid step sit on the Surface tab, while rotationAngle sits on the Controls
	 * tab. propertyChange routes all three fields.
	 */
	JFormattedTextField probeRadius;
	JFormattedTextField gridStep;
	JFormattedTextField rotationAngle;

	// Secondary structure options
	JSpinner helixWidth, helixDepth, helixShift, helixArrowWidth, sheetWidth, sheetDepth, sheetArrowWidth,
			 coilWidth, coilDepth;
	/**
	 * These are the only check boxes on the Secondary Structure tab. Reset All sets them both on
	 * screen and directly in secondaryOptions, because setSelected fires no ActionEvent.
	 */
	JCheckBox helixArrow, sheetArrow, coilUniform;
	JButton resetButton;
	/**
	 * This spinner sits on the Global settings panel, and stateChanged stores its value as an int
	 * in secondaryOptions.
	 */
	JSpinner threads;
	
	/**
	 * The three sizes share a height of 23 pixels, so labels, spinners and text fields placed side
	 * by side in BoxLayout rows line up. A spinner may not grow past 100 pixels wide.
	 */
	Dimension spinnerMaxSize = new Dimension(100, 23);
	Dimension labelSize = new Dimension(80, 23);
	Dimension textFieldSize = new Dimension(50, 23);

	/**
	 * Builds the whole dialog at construction time. The content pane stacks the tab area, a
	 * 7-pixel gap, the button row and another 7-pixel gap. The tab area itself is framed by
	 * 7-pixel rigid areas on its left and right.
	 */
	public JMSpaceOptionsDialog(GraphicScene graphicScene,MSpaceEventHandler eventHandler) {
		super(graphicScene, "MarvinSpace Options", false);
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		this.graphicScene=graphicScene;
		this.eventHandler=eventHandler;
		
		// This call must come before createTabbedPane. Every panel builder reads the stored values
		// to seed its widgets, and the SpinnerNumberModel constructors throw
		// IllegalArgumentException if a secondary structure value lies outside 0.1 to 5.0.
		eventHandler.initOptions(options);

		createTabbedPane();
		JPanel tabbedPanel=new JPanel();
		tabbedPanel.setLayout(new BoxLayout(tabbedPanel,BoxLayout.X_AXIS));
		tabbedPanel.add(Box.createRigidArea(new Dimension(7,0)));
		tabbedPanel.add(tabbedPane);
		tabbedPanel.add(Box.createRigidArea(new Dimension(7,0)));
		
		getContentPane().add(tabbedPanel);
		getContentPane().add(Box.createRigidArea(new Dimension(0,7)));
		getContentPane().add(createButtonPane());
		getContentPane().add(Box.createRigidArea(new Dimension(0,7)));
		
		
		// pack sizes the dialog to the preferred size of its content. That includes the largest of
		// the five tabs, since a JTabbedPane sizes itself to fit all of them.
		pack();
	}
	
	/**
	 * Returns the live options object, not a copy. Widget edits show up in it as soon as the
	 * handlers run, before Ok or Apply is pressed.
	 */
	public MSpaceOptions getOptions() {
		return options;
	}
	
	/**
	 * Builds the Ok, Cancel and Apply row. Horizontal glue at both ends centres the three buttons,
	 * and 20-pixel gaps separate them.
	 */
	protected JPanel createButtonPane(){
		JButton cancelButton = new JButton("Cancel");
		// Cancel only hides the dialog. Values the widgets have already written into options stay
		// there, because no earlier state is kept to restore.
		cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					setVisible(false);
				}
			});
		
		JButton setButton = new JButton("Ok");
		// Ok asks the event handler to apply the options and then hides the dialog. Apply further
		// down does the same without hiding it.
		setButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					eventHandler.setOptions();
					setVisible(false);
				}
			});
		setButton.setActionCommand("Ok");
		
		JButton applyButton = new JButton("Apply");
		applyButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					eventHandler.setOptions();
				}
			});
		
		// With Ok as the root pane's default button, pressing Enter in the dialog triggers Ok
		// unless the focused component consumes the key.
		getRootPane().setDefaultButton(setButton);
		JPanel buttonPane=new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane,BoxLayout.X_AXIS));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(setButton);
		buttonPane.add(Box.createRigidArea(new Dimension(20,0)));
		buttonPane.add(cancelButton);
		buttonPane.add(Box.createRigidArea(new Dimension(20,0)));
		buttonPane.add(applyButton);
		buttonPane.add(Box.createHorizontalGlue());
		return buttonPane;
	}

	/**
	 * Each builder assigns the widget fields that the listeners compare against, so all tabs exist
	 * before any widget event can arrive. The order of the addTab calls sets the order of the tabs
	 * on screen.
	 */
	protected void createTabbedPane() {
		JComponent vPanel=createVisualizerPanel();
		tabbedPane.addTab("Visualizers",vPanel);

		JComponent surfacePanel=createSurfacePanel();
		tabbedPane.addTab("Surface",surfacePanel);

		JComponent secondaryPanel=createSecondaryPanel();
		tabbedPane.addTab("Secondary Structure",secondaryPanel);
		
		JComponent colorPanel=createColorPanel();
		tabbedPane.addTab("Colors",colorPanel);
		
		JComponent controlPanel=createControlPanel();
		tabbedPane.addTab("Controls",controlPanel);
	}
	
	/**
	 * Every JFormattedTextField registers this listener for all of its properties, not only
	 * "value", so events for any property arrive here. For each event that passes the null check,
	 * the current value of the source field is read and cast to Number, which accepts Double or
	 * any other numeric class. It is then passed to the matching setter, whose equality test makes
	 * repeated events for an unchanged value harmless. Integer settings use intValue, which
	 * truncates: a bond distance typed as 12.7 is stored as 12.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		// An event whose old or new value is null is dropped. The initial setValue on each field
		// happens before the listener is added, so the starting values never pass through here.
		if (e.getOldValue() == null || e.getNewValue() == null)
			return;
		Object source = e.getSource();
		// The branches run in column order: ligand, protein, water, ion, then the surface fields
		// and finally the control tab's rotation angle. A field that matches no branch, such as an
		// n/a placeholder, is ignored.
		if (source == brtextField)
			ligandOptions.setBallRadius(((Number)brtextField.getValue()).doubleValue());
		else if (source == bortextField)
			ligandOptions.setBondRadius(((Number)bortextField.getValue()).doubleValue());
		else if (source == srtextField)
			ligandOptions.setStickRadius(((Number)srtextField.getValue()).doubleValue());
		else if (source == lwtextField)
			ligandOptions.setLineWidth(((Number)lwtextField.getValue()).doubleValue());
		else if (source == bdtextField)
			ligandOptions.setBondDistance(((Number)bdtextField.getValue()).intValue());
		else if (source == bwtextField)
			ligandOptions.setBondWidth(((Number)bwtextField.getValue()).intValue());
		
		else if (source == pbrtextField)
			proteinOptions.setBallRadius(((Number)pbrtextField.getValue()).doubleValue());
		else if (source == pbortextField)
			proteinOptions.setBondRadius(((Number)pbortextField.getValue()).doubleValue());
		else if (source == psrtextField)
			proteinOptions.setStickRadius(((Number)psrtextField.getValue()).doubleValue());
		else if (source == plwtextField)
			proteinOptions.setLineWidth(((Number)plwtextField.getValue()).doubleValue());
		else if (source == pbdtextField)
			proteinOptions.setBondDistance(((Number)pbdtextField.getValue()).intValue());
		else if (source == pbwtextField)
			proteinOptions.setBondWidth(((Number)pbwtextField.getValue()).intValue());
		
		else if (source == wbrtextField)
			waterOptions.setBallRadius(((Number)wbrtextField.getValue()).doubleValue());
		else if (source == wbortextField)
			waterOptions.setBondRadius(((Number)wbortextField.getValue()).doubleValue());
		else if (source == wsrtextField)
			waterOptions.setStickRadius(((Number)wsrtextField.getValue()).doubleValue());
		else if (source == wlwtextField)
			waterOptions.setLineWidth(((Number)wlwtextField.getValue()).doubleValue());
		else if (source == wbdtextField)
			waterOptions.setBondDistance(((Number)wbdtextField.getValue()).intValue());
		else if (source == wbwtextField)
			waterOptions.setBondWidth(((Number)wbwtextField.getValue()).intValue());
		
		else if (source == ibrtextField)
			ionOptions.setBallRadius(((Number)ibrtextField.getValue()).doubleValue());
		else if (source == ilwtextField)
			ionOptions.setLineWidth(((Number)ilwtextField.getValue()).doubleValue());
		
		else if (source == probeRadius)
			surfaceOptions.setProbeRadius(((Number)probeRadius.getValue()).doubleValue());
		else if (source == gridStep)
			surfaceOptions.setGridSize(((Number)gridStep.getValue()).floatValue());

		else if (source == rotationAngle)
			controlOptions.setRotationAngle(((Number)rotationAngle.getValue()).floatValue());
	}

	/**
	 * Handles every check box, radio button, plain button and combo box in the dialog. It
	 * identifies the source by reference and writes the widget's new state into the matching
	 * option object, or opens a color chooser for color buttons.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		// The check box branches simply copy isSelected into the setter. A click that leaves the
		// stored value equal to the new state raises no change flag.
		if(source == scs)
			ligandOptions.setSmoothSticks(scs.isSelected());
		else if(source == vdwBalls)
			ligandOptions.setScaledBalls(vdwBalls.isSelected());
		else if(source == dbo)
			ligandOptions.setDisplayBondOrder(dbo.isSelected());
		else if(source == bf)
			ligandOptions.setBondFacing(bf.isSelected());
			
		else if(source == pscs)
			proteinOptions.setSmoothSticks(pscs.isSelected());
		else if(source == pvdwBalls)
			proteinOptions.setScaledBalls(pvdwBalls.isSelected());
		else if(source == pdbo)
			proteinOptions.setDisplayBondOrder(pdbo.isSelected());
		
		else if(source == wscs)
			waterOptions.setSmoothSticks(wscs.isSelected());
		else if(source == wvdwBalls)
			waterOptions.setScaledBalls(wvdwBalls.isSelected());
		else if(source == wdbo)
			waterOptions.setDisplayBondOrder(wdbo.isSelected());
		
		else if (source == bgcolor) {
			// showDialog blocks until the chooser closes. It starts from the stored color, turned
			// from its float array into a Color by Utils.toColor, and it returns null when the
			// user cancels. In that case the stored color and the button icon stay as they were.
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Background Color",
														Utils.toColor(colorOptions.getBackgroudColor()) );
			// The options dialog is shown again after the chooser closes, whether or not a color
			// was picked. Every color branch below repeats this step.
			setVisible(true);
			if (newColor != null) {
				// The chosen Color goes back into the option as a float array through
				// Utils.fromColor, and the icon is redrawn from the same Color, so the button
				// matches what was stored.
				colorOptions.setBackgroundColor(Utils.fromColor(newColor));
				bgcolor.setIcon(getColorIcon(newColor));
			}
		}
		else if (source == ligandColor) {
			// Each constant-color branch follows the background pattern. It reads the stored color
			// through its getter, which also clears that color's change flag, opens the chooser,
			// then stores the result and repaints the button icon only when a color came back.
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Ligand Color",
														Utils.toColor(colorOptions.getLigandColor()) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setLigandColor(Utils.fromColor(newColor));
				ligandColor.setIcon(getColorIcon(newColor));
			}
		}
		else if (source == proteinColor) {
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Protein Color",
														Utils.toColor(colorOptions.getProteinColor()) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setProteinColor(Utils.fromColor(newColor));
				proteinColor.setIcon(getColorIcon(newColor));
			}
		}
		else if (source == waterColor) {
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Water Color",
														Utils.toColor(colorOptions.getWaterColor()) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setWaterColor(Utils.fromColor(newColor));
				waterColor.setIcon(getColorIcon(newColor));
			}
		}
		else if (source == ionColor) {
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Ion Color",
														Utils.toColor(colorOptions.getIonColor()) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setIonColor(Utils.fromColor(newColor));
				ionColor.setIcon(getColorIcon(newColor));
			}
		}
		else if (source == surfaceColor) {
			// The surface color follows the same steps as the molecule colors. Its own flag,
			// surfaceChanged, is raised only when the new array differs element by element from
			// the stored one.
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Surface Color",
														Utils.toColor(colorOptions.getSurfaceColor()) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setSurfaceColor(Utils.fromColor(newColor));
				surfaceColor.setIcon(getColorIcon(newColor));
			}
		}
		else if (source == helixColor) {
			// The helix, sheet, turn and coil colors each have their own flag in ColorOptions, so
			// changing one does not mark the others as changed.
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Helix Color",
														Utils.toColor(colorOptions.getHelixColor()) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setHelixColor(Utils.fromColor(newColor));
				helixColor.setIcon(getColorIcon(newColor));
			}
		}
		else if (source == sheetColor) {
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Sheet Color",
														Utils.toColor(colorOptions.getSheetColor()) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setSheetColor(Utils.fromColor(newColor));
				sheetColor.setIcon(getColorIcon(newColor));
			}
		}
		else if (source == turnColor) {
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Turn Color",
														Utils.toColor(colorOptions.getTurnColor()) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setTurnColor(Utils.fromColor(newColor));
				turnColor.setIcon(getColorIcon(newColor));
			}
		}
		else if (source == coilColor) {
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Coil Color",
														Utils.toColor(colorOptions.getCoilColor()) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setCoilColor(Utils.fromColor(newColor));
				coilColor.setIcon(getColorIcon(newColor));
			}
		}
		else if (source == resetButton) {
			// Reset All writes the spinner defaults through the spinners themselves. A spinner
			// fires a ChangeEvent only when its model value actually changes, and stateChanged
			// then copies that value into secondaryOptions. The helix defaults are width 1.2,
			// depth 0.3, shift 2.5 and arrow width 3.8, all inside the 0.1 to 5.0 range of the
			// spinner models.
			helixWidth.setValue(new Double(1.2));
			helixDepth.setValue(new Double(0.3));
			helixShift.setValue(new Double(2.5));
			helixArrowWidth.setValue(new Double(3.8));
			// setSelected on a check box does not fire an ActionEvent, so the stored setting is
			// written here as well.
			helixArrow.setSelected(true);
			secondaryOptions.setHelixArrow(true);
			
			// The sheet defaults are width 1.2, depth 0.4 and arrow width 3.8. The sheet arrow
			// check box is set on screen and in the options, like the helix arrow.
			sheetWidth.setValue(new Double(1.2));
			sheetDepth.setValue(new Double(0.4));
			sheetArrowWidth.setValue(new Double(3.8));
			sheetArrow.setSelected(true);
			secondaryOptions.setSheetArrow(true);
			
			// Both coil dimensions reset to 0.3, and Uniform is switched on in both places.
			coilWidth.setValue(new Double(0.3));
			coilDepth.setValue(new Double(0.3));
			coilUniform.setSelected(true);
			secondaryOptions.setCoilUniform(true);

			// A thread count of 6 lies inside the spinner range 3 to 10. Like the other spinners,
			// it reaches setThreads through stateChanged only if the count was different.
			threads.setValue(new Integer(6));
		}
		else if(source == hColor) {
			// The atom color branches read the option field directly, for example colorOptions.h,
			// instead of calling a getter. So the cpkChanged flag shared by the six element
			// getters is not cleared here. The outer class may read the inner class's private
			// fields because Java grants an enclosing class that access.
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Color",
														(Utils.toColor(colorOptions.h)) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setHColor(Utils.fromColor(newColor));
				// A chosen element color becomes the text color of its button, which is how
				// createAtomColorButtons shows it from the start.
				hColor.setForeground(newColor);
			}
		}
		else if(source == cColor) {
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Color",
														(Utils.toColor(colorOptions.c)) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setCColor(Utils.fromColor(newColor));
				cColor.setForeground(newColor);
			}
		}
		else if(source == nColor) {
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Color",
														(Utils.toColor(colorOptions.n)) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setNColor(Utils.fromColor(newColor));
				nColor.setForeground(newColor);
			}
		}
		else if(source == oColor) {
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Color",
														(Utils.toColor(colorOptions.o)) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setOColor(Utils.fromColor(newColor));
				oColor.setForeground(newColor);
			}
		}
		else if(source == sColor) {
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Color",
														(Utils.toColor(colorOptions.s)) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setSColor(Utils.fromColor(newColor));
				sColor.setForeground(newColor);
			}
		}
		else if(source == pColor) {
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Color",
														(Utils.toColor(colorOptions.p)) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setPColor(Utils.fromColor(newColor));
				pColor.setForeground(newColor);
			}
		}
		else if(source == uColor) {
			// The Unk and Sel buttons follow the same steps as the element buttons. They store
			// through setUnknownColor and setSelectedColor, which raise their own flags rather
			// than cpkChanged.
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Color",
														(Utils.toColor(colorOptions.unknown)) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setUnknownColor(Utils.fromColor(newColor));
				uColor.setForeground(newColor);
			}
		}
		else if(source == selColor) {
			Color newColor = JColorChooser.showDialog(graphicScene, "Choose Color",
														(Utils.toColor(colorOptions.selected)) );
			setVisible(true);
			if (newColor != null) {
				colorOptions.setSelectedColor(Utils.fromColor(newColor));
				selColor.setForeground(newColor);
			}
		}
		else if(source == defaultResidues) {
			// The table choice is stored first, then all 34 labels are recolored. setLabelColors
			// reads the radio state, not the stored option, to pick the table.
			colorOptions.setDefaultResidueColors(true);
			setLabelColors();
		}
		else if(source == setorResidues) {
			colorOptions.setDefaultResidueColors(false);
			setLabelColors();
		}
		else if(source == customStyle) {
			// Choosing the custom style only enables the four combo boxes. The stored mouse
			// controls keep their values until one of the combos fires an action.
			setCustomStyleEnabled(true);
		}
		else if(source == defaultStyle) {
			// Choosing the default style disables the combos and resets the four stored controls
			// to their defaults: rotation on the left button, zoom on the middle button, popup and
			// translation on the right button. Each setter raises its flag only if the value
			// differs.
			setCustomStyleEnabled(false);
			controlOptions.setRotationControl(ControlOptions.DEFAULT_ROTATION);
			controlOptions.setZoomControl(ControlOptions.DEFAULT_ZOOM);
			controlOptions.setPopupControl(ControlOptions.DEFAULT_POPUP);
			controlOptions.setTranslationControl(ControlOptions.DEFAULT_TRANSLATION);
		}
		else if(source == rotation) {
			// The combo index is stored as the button code unchanged. The list order left, middle,
			// right matches LEFT_BUTTON 0, MIDDLE_BUTTON 1 and RIGHT_BUTTON 2, so choosing "middle
			// button" at index 1 stores MIDDLE_BUTTON.
			controlOptions.setRotationControl(rotation.getSelectedIndex());
		}
		else if(source == zoom) {
			controlOptions.setZoomControl(zoom.getSelectedIndex());
		}
		else if(source == popup) {
			// For the popup combo, the index and the code differ. Index 0, "right button", stores
			// RIGHT_BUTTON, whose value is 2.
			if(popup.getSelectedIndex() == 0)
				controlOptions.setPopupControl(ControlOptions.RIGHT_BUTTON);
		}
		else if(source == translate) {
			// Each of the three translation indexes is mapped explicitly to LEFT_BUTTON,
			// MIDDLE_BUTTON or RIGHT_BUTTON. The codes equal the indexes, so the result is the
			// same as storing the index directly.
			if(translate.getSelectedIndex() == 0)
				controlOptions.setTranslationControl(ControlOptions.LEFT_BUTTON);
			if(translate.getSelectedIndex() == 1)
				controlOptions.setTranslationControl(ControlOptions.MIDDLE_BUTTON);
			if(translate.getSelectedIndex() == 2)
				controlOptions.setTranslationControl(ControlOptions.RIGHT_BUTTON);
		}
		else if(source == invertZoom) {
			controlOptions.setInvertZoom(invertZoom.isSelected());
		}
		else if(source == drawSphere) {
			controlOptions.setDrawSphere(drawSphere.isSelected());
		}
		else if(source == weakeningRotation) {
			controlOptions.setWeakeningRotation(weakeningRotation.isSelected());
		}
		else if(source == antialiasDisable) {
			controlOptions.setAntialiasDisable(antialiasDisable.isSelected());
		}
		else if(source == transparentBackground) {
			colorOptions.setBackgroundTransparency(transparentBackground.isSelected());
		}
		else if(source == smoothBackground) {
			colorOptions.setSmoothBackground(smoothBackground.isSelected());
		}
		else if(source == simplification)
			surfaceOptions.setSimplificationEnabled(simplification.isSelected());
		else if(source == autoResolution) {
			// The two resolution check boxes share a ButtonGroup, so they act like radio buttons.
			// Selecting automatic resolution also disables the grid step field, because the
			// precision is then not entered by hand.
			surfaceOptions.setAutoResolutionEnabled(autoResolution.isSelected());
			if (autoResolution.isSelected())
				gridStep.setEnabled(false);
		}
		else if(source == manResolution) {
			// By the time this runs, the ButtonGroup has already deselected autoResolution.
			// Reading its isSelected therefore yields false, which stores automatic resolution as
			// off. The grid step field is then enabled for manual entry.
			surfaceOptions.setAutoResolutionEnabled(autoResolution.isSelected());
			if (manResolution.isSelected())
				gridStep.setEnabled(true);
		}
		else if (source == helixArrow)
			secondaryOptions.setHelixArrow(helixArrow.isSelected());
		else if (source == sheetArrow)
			secondaryOptions.setSheetArrow(sheetArrow.isSelected());
		else if (source == coilUniform)
			secondaryOptions.setCoilUniform(coilUniform.isSelected());
	}
	
	/**
	 * Each spinner branch reads the model value as a Number, converts it to float and stores it.
	 * The branch then puts the stored float in the spinner tooltip, so a value of 1.2 shows the
	 * tooltip "1.2". Reset All's setValue calls pass through here as well.
	 */
	public void stateChanged(ChangeEvent e) {
		Object source = e.getSource();

		if (source == helixWidth) {
			secondaryOptions.setHelixWidth(((Number)helixWidth.getValue()).floatValue());
			helixWidth.setToolTipText((new Float(secondaryOptions.helixWidth)).toString());
		}
		else if (source == helixDepth) {
			secondaryOptions.setHelixDepth(((Number)helixDepth.getValue()).floatValue());
			helixDepth.setToolTipText((new Float(secondaryOptions.helixDepth)).toString());
		}
		else if (source == helixShift) {
			secondaryOptions.setHelixShift(((Number)helixShift.getValue()).floatValue());
			helixShift.setToolTipText((new Float(secondaryOptions.helixShift)).toString());
		}
		else if (source == helixArrowWidth) {
			secondaryOptions.setHelixArrowWidth(((Number)helixArrowWidth.getValue()).floatValue());
			helixArrowWidth.setToolTipText((new Float(secondaryOptions.helixArrowWidth)).toString());
		}
		else if (source == sheetWidth) {
			secondaryOptions.setSheetWidth(((Number)sheetWidth.getValue()).floatValue());
			sheetWidth.setToolTipText((new Float(secondaryOptions.sheetWidth)).toString());
		}
		else if (source == sheetDepth) {
			secondaryOptions.setSheetDepth(((Number)sheetDepth.getValue()).floatValue());
			sheetDepth.setToolTipText((new Float(secondaryOptions.sheetDepth)).toString());
		}
		else if (source == sheetArrowWidth) {
			secondaryOptions.setSheetArrowWidth(((Number)sheetArrowWidth.getValue()).floatValue());
			sheetArrowWidth.setToolTipText((new Float(secondaryOptions.sheetArrowWidth)).toString());
		}
		else if (source == coilWidth) {
			secondaryOptions.setCoilWidth(((Number)coilWidth.getValue()).floatValue());
			coilWidth.setToolTipText((new Float(secondaryOptions.coilWidth)).toString());
		}
		else if (source == coilDepth) {
			secondaryOptions.setCoilDepth(((Number)coilDepth.getValue()).floatValue());
			coilDepth.setToolTipText((new Float(secondaryOptions.coilDepth)).toString());
		}
		else if (source == threads) {
			// The thread spinner's model holds Integer values, so intValue loses nothing. No
			// tooltip is set for this spinner.
			secondaryOptions.setThreads(((Number)threads.getValue()).intValue());
		}
	}

	/**
	 * Makes an editable numeric cell for the Visualizers grid. The value is set before the
	 * listener is registered, so the starting value is not reported to propertyChange. An int
	 * option such as bondDistance arrives here widened to double.
	 */
	protected JFormattedTextField createTextField(double v,GridBagLayout gbl,GridBagConstraints c){
		JFormattedTextField tf=new JFormattedTextField();
		tf.setValue(new Double(v));
		tf.setHorizontalAlignment(SwingConstants.RIGHT);
		tf.setPreferredSize(textFieldSize);
		tf.addPropertyChangeListener(this);
		// GridBagLayout.setConstraints stores a copy of the constraints. That lets the caller keep
		// changing the one shared GridBagConstraints object for the next cell.
		gbl.setConstraints(tf, c);
		return tf;
	}
	
	/**
	 * Makes a disabled placeholder cell that holds the string "n/a" and has no listener. Its value
	 * is not a Number, so it could not be handled by the Number casts in propertyChange.
	 */
	protected JFormattedTextField createTextField(GridBagLayout gbl,GridBagConstraints c){
		JFormattedTextField tf=new JFormattedTextField();
		tf.setHorizontalAlignment(SwingConstants.RIGHT);
		tf.setValue("n/a");
		tf.setPreferredSize(textFieldSize);
		tf.setEnabled(false);
		gbl.setConstraints(tf, c);
		return tf;
	}
	
	/**
	 * Attaches the current constraints to a new label. The caller still has to add the label to
	 * the panel, and the order of adding decides where relative cells land.
	 */
	protected JLabel createLabel(String l,GridBagLayout gbl,GridBagConstraints c){
		JLabel label=new JLabel(l);
		gbl.setConstraints(label, c);
		return label;
	}
	
	/**
	 * Makes a live check box with the given starting state. It is wired to actionPerformed and
	 * placed with a copy of the current constraints.
	 */
	protected JCheckBox createCheckBox(boolean b,GridBagLayout gbl,GridBagConstraints c){
		JCheckBox jcb=new JCheckBox("",b);
		jcb.addActionListener(this);
		gbl.setConstraints(jcb, c);
		return jcb;
	}
	
	/**
	 * Makes a disabled, unselected check box with no listener. It fills ion cells for settings
	 * that have no ion option.
	 */
	protected JCheckBox createCheckBox(GridBagLayout gbl,GridBagConstraints c){
		JCheckBox jcb=new JCheckBox("");
		jcb.setEnabled(false);
		gbl.setConstraints(jcb, c);
		return jcb;
	}
	
	/**
	 * Lays out a grid of six columns. Each row has a label spanning two columns, then one cell
	 * each for ligand, protein, water and ion, and a gridwidth of REMAINDER on the last cell ends
	 * the row. The first row is the column header, with a blank two-column cell above the row
	 * labels.
	 */
	protected JComponent createVisualizerPanel() {
		JComponent vPanel=new JPanel(false);
		vPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		GridBagLayout gbl=new GridBagLayout();
		GridBagConstraints c=new GridBagConstraints();
		vPanel.setLayout(gbl);
		// Every cell gets 2 pixels of padding above and below and 3 pixels at the sides, since
		// these insets stay unchanged for the whole grid.
		c.insets = new Insets(2, 3, 2, 3);
		c.gridwidth=2;
		vPanel.add(createLabel(" ",gbl,c));
		c.gridwidth=1;
		// The header labels are anchored east, so they sit at the right edge of their columns
		// above the right-aligned numbers in the text fields.
		c.anchor=GridBagConstraints.EAST;
		vPanel.add(createLabel("Ligand",gbl,c));
		vPanel.add(createLabel("Protein",gbl,c));
		vPanel.add(createLabel("Water",gbl,c));
		c.gridwidth=GridBagConstraints.REMAINDER;
		vPanel.add(createLabel("Ion",gbl,c));
		
		// Row labels are anchored west and span two columns. The gridwidth goes back to 1 before
		// the four value cells.
		c.anchor=GridBagConstraints.WEST;
		c.gridwidth=2;
		vPanel.add(createLabel("Ball radius",gbl,c));
		c.gridwidth=1;
		brtextField=createTextField(ligandOptions.ballRadius,gbl,c);
		vPanel.add(brtextField);
		pbrtextField=createTextField(proteinOptions.ballRadius,gbl,c);
		vPanel.add(pbrtextField);
		wbrtextField=createTextField(waterOptions.ballRadius,gbl,c);
		vPanel.add(wbrtextField);
		c.gridwidth=GridBagConstraints.REMAINDER;
		ibrtextField=createTextField(ionOptions.ballRadius,gbl,c);
		vPanel.add(ibrtextField);
		
		c.gridwidth=2;
		vPanel.add(createLabel("Ball&Stick mode: bond radius",gbl,c));
		c.gridwidth=1;
		bortextField=createTextField(ligandOptions.bondRadius,gbl,c);
		// These rows create all four cells before adding them. Each cell already carries its own
		// copy of the constraints, so the result is the same as adding each cell right after
		// creating it.
		pbortextField=createTextField(proteinOptions.bondRadius,gbl,c);
		wbortextField=createTextField(waterOptions.bondRadius,gbl,c);
		c.gridwidth=GridBagConstraints.REMAINDER;
		// Ions have no bond radius option, so their cell is an n/a placeholder held only in a
		// local variable.
		JFormattedTextField ibortextField=createTextField(gbl,c);
		vPanel.add(bortextField);
		vPanel.add(pbortextField);
		vPanel.add(wbortextField);
		vPanel.add(ibortextField);
		
		c.gridwidth=2;
		vPanel.add(createLabel("Stick mode: bond radius",gbl,c));
		c.gridwidth=1;
		srtextField=createTextField(ligandOptions.stickRadius,gbl,c);
		psrtextField=createTextField(proteinOptions.stickRadius,gbl,c);
		wsrtextField=createTextField(waterOptions.stickRadius,gbl,c);
		c.gridwidth=GridBagConstraints.REMAINDER;
		JFormattedTextField isrtextField=createTextField(gbl,c);
		vPanel.add(srtextField);
		vPanel.add(psrtextField);
		vPanel.add(wsrtextField);
		vPanel.add(isrtextField);
		
		c.gridwidth=2;
		vPanel.add(createLabel("Line width",gbl,c));
		c.gridwidth=1;
		lwtextField=createTextField(ligandOptions.lineWidth,gbl,c);
		plwtextField=createTextField(proteinOptions.lineWidth,gbl,c);
		wlwtextField=createTextField(waterOptions.lineWidth,gbl,c);
		c.gridwidth=GridBagConstraints.REMAINDER;
		ilwtextField=createTextField(ionOptions.lineWidth,gbl,c);
		vPanel.add(lwtextField);
		vPanel.add(plwtextField);
		vPanel.add(wlwtextField);
		vPanel.add(ilwtextField);
		
		c.gridwidth=2;
		vPanel.add(createLabel("Double bond distance (%)",gbl,c));
		c.gridwidth=1;
		// Bond distance and bond width are int options shown in double-valued fields.
		// propertyChange reads them back with intValue.
		bdtextField=createTextField(ligandOptions.bondDistance,gbl,c);
		pbdtextField=createTextField(proteinOptions.bondDistance,gbl,c);
		wbdtextField=createTextField(waterOptions.bondDistance,gbl,c);
		c.gridwidth=GridBagConstraints.REMAINDER;
		JFormattedTextField ibdtextField=createTextField(gbl,c);
		vPanel.add(bdtextField);
		vPanel.add(pbdtextField);
		vPanel.add(wbdtextField);
		vPanel.add(ibdtextField);
		
		c.gridwidth=2;
		vPanel.add(createLabel("Double bond width (%)",gbl,c));
		c.gridwidth=1;
		bwtextField=createTextField(ligandOptions.bondWidth,gbl,c);
		pbwtextField=createTextField(proteinOptions.bondWidth,gbl,c);
		wbwtextField=createTextField(waterOptions.bondWidth,gbl,c);
		c.gridwidth=GridBagConstraints.REMAINDER;
		JFormattedTextField ibwtextField=createTextField(gbl,c);
		vPanel.add(bwtextField);
		vPanel.add(pbwtextField);
		vPanel.add(wbwtextField);
		vPanel.add(ibwtextField);
		
		c.gridwidth=2;
		vPanel.add(createLabel("Display bond order",gbl,c));
		// Check boxes are anchored east so they line up with the right-aligned numbers above. The
		// anchor switches back to west before each row label.
		c.anchor=GridBagConstraints.EAST;
		c.gridwidth=1;
		dbo=createCheckBox(ligandOptions.displayBondOrder,gbl,c);
		vPanel.add(dbo);
		pdbo=createCheckBox(proteinOptions.displayBondOrder,gbl,c);
		vPanel.add(pdbo);
		wdbo=createCheckBox(waterOptions.displayBondOrder,gbl,c);
		vPanel.add(wdbo);
		c.gridwidth=GridBagConstraints.REMAINDER;
		JCheckBox idbo=createCheckBox(gbl,c);
		vPanel.add(idbo);
		
		c.anchor=GridBagConstraints.WEST;
		c.gridwidth=2;
		vPanel.add(createLabel("VdW scaled balls",gbl,c));
		c.anchor=GridBagConstraints.EAST;
		c.gridwidth=1;
		vdwBalls=createCheckBox(ligandOptions.scaledBalls,gbl,c);
		vPanel.add(vdwBalls);
		pvdwBalls=createCheckBox(proteinOptions.scaledBalls,gbl,c);
		vPanel.add(pvdwBalls);
		wvdwBalls=createCheckBox(waterOptions.scaledBalls,gbl,c);
		vPanel.add(wvdwBalls);
		c.gridwidth=GridBagConstraints.REMAINDER;
		JCheckBox pvdiBalls=createCheckBox(gbl,c);
		vPanel.add(pvdiBalls);
		
		c.anchor=GridBagConstraints.WEST;
		c.gridwidth=2;
		vPanel.add(createLabel("Smooth colored sticks",gbl,c));
		c.anchor=GridBagConstraints.EAST;
		c.gridwidth=1;
		scs=createCheckBox(ligandOptions.smoothSticks,gbl,c);
		vPanel.add(scs);
		pscs=createCheckBox(proteinOptions.smoothSticks,gbl,c);
		vPanel.add(pscs);
		wscs=createCheckBox(waterOptions.smoothSticks,gbl,c);
		vPanel.add(wscs);
		c.gridwidth=GridBagConstraints.REMAINDER;
		JCheckBox iscs=createCheckBox(gbl,c);
		vPanel.add(iscs);

		c.anchor=GridBagConstraints.WEST;
		c.gridwidth=2;
		// The last row holds only the ligand check box. It needs no REMAINDER because no further
		// rows follow it.
		vPanel.add(createLabel("Front facing bonds",gbl,c));
		c.anchor=GridBagConstraints.EAST;
		c.gridwidth=1;
		bf=createCheckBox(ligandOptions.bondFacing,gbl,c);
		vPanel.add(bf);

		return vPanel;
	}
	
	
	/**
	 * Lays out the Colors tab on a GridBagLayout. The constant-color panel on the left spans two
	 * rows. The background panel and the atom color panel stack on the right, and the residue
	 * panel fills a full-width row below. Because the residue labels fill the fixed 34-slot array,
	 * this method may run only once per dialog.
	 */
	protected JComponent createColorPanel(){
		JComponent colorPanel=new JPanel(false);
		colorPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		GridBagLayout gbl=new GridBagLayout();
		GridBagConstraints c=new GridBagConstraints();
		colorPanel.setLayout(gbl);
		
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
			
		JPanel backgroundColor=new JPanel();
		backgroundColor.setBorder(
			BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Background"),
											   BorderFactory.createEmptyBorder(5,5,5,5) ));
		backgroundColor.setLayout(new BoxLayout(backgroundColor,BoxLayout.Y_AXIS));
				
		JLabel bglabel = new JLabel("Color");		
		// The getters used to seed the icons also clear the matching change flags. Any flags
		// raised earlier by setter calls are therefore cleared while the panel is built.
		bgcolor = new JToggleButton(getColorIcon(colorOptions.getBackgroudColor()));
		bgcolor.addActionListener(this);
		JPanel bg=new JPanel();
		bg.setLayout(new BoxLayout(bg,BoxLayout.X_AXIS));
		bg.setAlignmentY(0f);
		bg.add(bglabel);
		bg.add(Box.createHorizontalGlue());
		bg.add(bgcolor);
		
		// The Transparent box starts selected and Smooth starts unselected. Both feed setters in
		// ColorOptions through actionPerformed.
		transparentBackground = new JCheckBox("Transparent", true);
		transparentBackground.addActionListener(this);
		smoothBackground = new JCheckBox("Smooth");
		smoothBackground.addActionListener(this);
		JPanel tr=new JPanel();
		tr.setLayout(new BoxLayout(tr,BoxLayout.X_AXIS));
		tr.setAlignmentY(0f);
		tr.add(transparentBackground);
		tr.add(smoothBackground);
		
		backgroundColor.add(bg);
		backgroundColor.add(Box.createVerticalGlue());
		backgroundColor.add(tr);
		
		JPanel colorStylePanel = new JPanel();
		colorStylePanel.setBorder(
			BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Atom Colors"),
											   BorderFactory.createEmptyBorder(5,5,5,5) ));
		// With a non-zero row count, GridLayout ignores the column count and works it out from the
		// number of components. Eight buttons over 3 rows need ceil(8 / 3) = 3 columns, giving a
		// 3-by-3 grid with one empty cell.
		colorStylePanel.setLayout(new GridLayout(3, 2));
		
		// The eight atom color buttons must exist before the add calls below, because
		// Container.add throws a NullPointerException for a null component.
		createAtomColorButtons();
		
		colorStylePanel.add(hColor);
		colorStylePanel.add(cColor);
		colorStylePanel.add(nColor);
		colorStylePanel.add(oColor);
		colorStylePanel.add(sColor);
		colorStylePanel.add(pColor);
		colorStylePanel.add(uColor);
		colorStylePanel.add(selColor);
		
		JPanel constantColor=new JPanel();
		constantColor.setBorder(
			BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Constant colors"),
											   BorderFactory.createEmptyBorder(5,5,5,5) ));
		// Nine buttons in 5 rows give ceil(9 / 5) = 2 columns, with gaps of 2 pixels across and 5
		// pixels down. Filling row by row puts ligand, protein, water, ion and surface in the left
		// column and helix, sheet, turn and coil in the right.
		constantColor.setLayout(new GridLayout(5, 2,2,5) );
		
		ligandColor = new JButton("Ligand",getColorIcon(colorOptions.getLigandColor()));
		ligandColor.setHorizontalAlignment(SwingConstants.LEADING);
		ligandColor.addActionListener(this);
		proteinColor = new JButton("Protein",getColorIcon(colorOptions.getProteinColor()));
		proteinColor.setHorizontalAlignment(SwingConstants.LEADING);
		proteinColor.addActionListener(this);
		waterColor = new JButton("Water",getColorIcon(colorOptions.getWaterColor()));
		waterColor.setHorizontalAlignment(SwingConstants.LEADING);
		waterColor.addActionListener(this);
		ionColor = new JButton("Ion",getColorIcon(colorOptions.getIonColor()));
		ionColor.setHorizontalAlignment(SwingConstants.LEADING);
		ionColor.addActionListener(this);
		
		surfaceColor = new JButton("Surface",getColorIcon(colorOptions.getSurfaceColor()));
		surfaceColor.setHorizontalAlignment(SwingConstants.LEADING);
		surfaceColor.addActionListener(this);
		
		helixColor = new JButton("Helix",getColorIcon(colorOptions.getHelixColor()));
		helixColor.setHorizontalAlignment(SwingConstants.LEADING);
		helixColor.addActionListener(this);
		sheetColor = new JButton("Sheet",getColorIcon(colorOptions.getSheetColor()));
		sheetColor.setHorizontalAlignment(SwingConstants.LEADING);
		sheetColor.addActionListener(this);
		turnColor = new JButton("Turn",getColorIcon(colorOptions.getTurnColor()));
		turnColor.setHorizontalAlignment(SwingConstants.LEADING);
		turnColor.addActionListener(this);
		coilColor = new JButton("Coil",getColorIcon(colorOptions.getCoilColor()));
		coilColor.setHorizontalAlignment(SwingConstants.LEADING);
		coilColor.addActionListener(this);
		
		constantColor.add(ligandColor);
		constantColor.add(helixColor);
		constantColor.add(proteinColor);
		constantColor.add(sheetColor);
		constantColor.add(waterColor);
		constantColor.add(turnColor);
		constantColor.add(ionColor);
		constantColor.add(coilColor);
		constantColor.add(surfaceColor);
		
		JPanel residuePanel=new JPanel();
		residuePanel.setBorder(
			BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Residue colors"),
											   BorderFactory.createEmptyBorder(5,5,5,5) ));
		residuePanel.setLayout(new BoxLayout(residuePanel,BoxLayout.Y_AXIS));

		JPanel firstRowPanel=new JPanel();
		firstRowPanel.setLayout(new BoxLayout(firstRowPanel,BoxLayout.X_AXIS));
		// Glue between the labels spreads each three-letter row across the full panel width. The
		// labels keep a fixed 30-by-20 size.
		firstRowPanel.add(getResidueLabel("ALA"));
		firstRowPanel.add(Box.createHorizontalGlue());
		firstRowPanel.add(getResidueLabel("ARG"));
		firstRowPanel.add(Box.createHorizontalGlue());
		firstRowPanel.add(getResidueLabel("ASN"));
		firstRowPanel.add(Box.createHorizontalGlue());
		firstRowPanel.add(getResidueLabel("ASP"));
		firstRowPanel.add(Box.createHorizontalGlue());
		firstRowPanel.add(getResidueLabel("ASX"));
		firstRowPanel.add(Box.createHorizontalGlue());
		firstRowPanel.add(getResidueLabel("CYS"));
		firstRowPanel.add(Box.createHorizontalGlue());
		firstRowPanel.add(getResidueLabel("GLN"));
		firstRowPanel.add(Box.createHorizontalGlue());
		firstRowPanel.add(getResidueLabel("GLU"));
		firstRowPanel.add(Box.createHorizontalGlue());
		firstRowPanel.add(getResidueLabel("GLX"));
		firstRowPanel.add(Box.createHorizontalGlue());
		firstRowPanel.add(getResidueLabel("GLY"));
		firstRowPanel.add(Box.createHorizontalGlue());
		firstRowPanel.add(getResidueLabel("HIS"));
		residuePanel.add(firstRowPanel);
			
		JPanel secondRowPanel=new JPanel();
		secondRowPanel.setLayout(new BoxLayout(secondRowPanel,BoxLayout.X_AXIS));
		secondRowPanel.add(getResidueLabel("ILE"));
		secondRowPanel.add(Box.createHorizontalGlue());
		secondRowPanel.add(getResidueLabel("LEU"));
		secondRowPanel.add(Box.createHorizontalGlue());
		secondRowPanel.add(getResidueLabel("LYS"));
		secondRowPanel.add(Box.createHorizontalGlue());
		secondRowPanel.add(getResidueLabel("MET"));
		secondRowPanel.add(Box.createHorizontalGlue());
		secondRowPanel.add(getResidueLabel("PHE"));
		secondRowPanel.add(Box.createHorizontalGlue());
		secondRowPanel.add(getResidueLabel("PRO"));
		secondRowPanel.add(Box.createHorizontalGlue());
		secondRowPanel.add(getResidueLabel("SER"));
		secondRowPanel.add(Box.createHorizontalGlue());
		secondRowPanel.add(getResidueLabel("THR"));
		secondRowPanel.add(Box.createHorizontalGlue());
		secondRowPanel.add(getResidueLabel("TRP"));
		secondRowPanel.add(Box.createHorizontalGlue());
		secondRowPanel.add(getResidueLabel("TYR"));
		secondRowPanel.add(Box.createHorizontalGlue());
		secondRowPanel.add(getResidueLabel("VAL"));
		residuePanel.add(secondRowPanel);
		
		JPanel thirdRowPanel=new JPanel();
		thirdRowPanel.setLayout(new BoxLayout(thirdRowPanel,BoxLayout.X_AXIS));
		// The third row is centred by glue at both ends and 10-pixel rigid areas inside them. A
		// 2-pixel gap separates each pair of labels, so each letter stays next to its "+" form.
		thirdRowPanel.add(Box.createHorizontalGlue());
		thirdRowPanel.add(Box.createRigidArea(new Dimension(10,0)));
		thirdRowPanel.add(getAminoLabel("A"));
		thirdRowPanel.add(getAminoLabel("+A"));
		thirdRowPanel.add(Box.createRigidArea(new Dimension(2,0)));
		thirdRowPanel.add(getAminoLabel("C"));
		thirdRowPanel.add(getAminoLabel("+C"));
		thirdRowPanel.add(Box.createRigidArea(new Dimension(2,0)));
		thirdRowPanel.add(getAminoLabel("G"));
		thirdRowPanel.add(getAminoLabel("+G"));
		thirdRowPanel.add(Box.createRigidArea(new Dimension(2,0)));
		thirdRowPanel.add(getAminoLabel("T"));
		thirdRowPanel.add(getAminoLabel("+T"));
		thirdRowPanel.add(Box.createRigidArea(new Dimension(2,0)));
		thirdRowPanel.add(getAminoLabel("I"));
		thirdRowPanel.add(getAminoLabel("+I"));
		thirdRowPanel.add(Box.createRigidArea(new Dimension(2,0)));
		thirdRowPanel.add(getAminoLabel("U"));
		thirdRowPanel.add(getAminoLabel("+U"));
		thirdRowPanel.add(Box.createRigidArea(new Dimension(10,0)));
		thirdRowPanel.add(Box.createHorizontalGlue());
		residuePanel.add(thirdRowPanel);
		
		JPanel fourthRowPanel=new JPanel();
		fourthRowPanel.setLayout(new BoxLayout(fourthRowPanel,BoxLayout.X_AXIS));
		// Default colors starts selected. Both radio buttons report to actionPerformed, which
		// stores the choice and recolors the labels.
		defaultResidues = new JRadioButton("Default colors",true);
		setorResidues = new JRadioButton("Setor colors");
		ButtonGroup rbg = new ButtonGroup();
		rbg.add(defaultResidues);
		rbg.add(setorResidues);
		fourthRowPanel.add(defaultResidues);
		fourthRowPanel.add(setorResidues);
		defaultResidues.addActionListener(this);
		setorResidues.addActionListener(this);
		residuePanel.add(fourthRowPanel);
	
		// The constant-color panel spans two rows and takes all extra vertical space, because its
		// weighty is 1 while every other panel has 0.
		c.gridwidth=1;
		c.gridheight=2;
		c.weighty=1;
		gbl.setConstraints(constantColor,c);
		colorPanel.add(constantColor);
		
		// Each right-hand panel ends its row with REMAINDER. The second one lands beside the
		// constant-color panel again, because column 0 of that row is taken by the two-row span.
		c.weighty=0;
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=1;
		gbl.setConstraints(backgroundColor,c);
		colorPanel.add(backgroundColor);
		
		gbl.setConstraints(colorStylePanel,c);
		colorPanel.add(colorStylePanel);
			
		// A weightx of 2 lets the residue panel take extra width. It also stays above zero for the
		// constraints of any later cell, since c is not reset.
		c.weightx=2;
		c.gridwidth=GridBagConstraints.REMAINDER;
		gbl.setConstraints(residuePanel,c);
		colorPanel.add(residuePanel);
		
		return colorPanel;
	}
	
    /**
     * Recolors all 34 labels from the table chosen by the radio buttons. It needs every slot
     * filled, and each table must return at least three components between 0 and 1, because
     * Color's float constructor throws IllegalArgumentException outside that range. The tooltip
     * shows the rounded 0 to 255 values, so a component of 1.0 shows as 255.
     */
    private void setLabelColors() {
        for (int i = 0; i < residueLabels.length; i++) {
            JLabel label = residueLabels[i];
            float[] c = null;
            if (defaultResidues.isSelected()) {
                c = Colors.getResidueColor(label.getText());
            } else {
                c = Colors.getSETORResidueColor(label.getText());
            }
            Color col = new Color(c[0], c[1], c[2]);
            label.setForeground(col);
            label.setToolTipText("Red: " + col.getRed() + " Green: " + col.getGreen()
                            + " Blue: " + col.getBlue());
        // Each label is repainted after its color changes, so the new color appears without
        // waiting for another repaint.
        label.repaint();
      }
    }

	/**
	 * Builds the Controls tab as a vertical stack: the control style box with its combos, the demo
	 * rotation angle row, then the four check boxes. Vertical glue at the end keeps the stack at
	 * the top.
	 */
	protected JComponent createControlPanel(){
		JComponent controlPanel = new JPanel(false);
		controlPanel.setLayout(new BoxLayout(controlPanel,BoxLayout.Y_AXIS));
		controlPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		defaultStyle = new JRadioButton("Default style");
		defaultStyle.addActionListener(this);
		customStyle = new JRadioButton("Custom style");
		customStyle.addActionListener(this);
		
		ButtonGroup controlStyles = new ButtonGroup();
		controlStyles.add(defaultStyle);
		controlStyles.add(customStyle);
		
		JPanel controlStylePanel = new JPanel(false);
		controlStylePanel.setLayout(new BoxLayout(controlStylePanel, BoxLayout.Y_AXIS));
		controlStylePanel.add(defaultStyle);
		controlStylePanel.add(customStyle);
		
		JPanel vcsPanel = new JPanel();
		vcsPanel.setLayout(new BoxLayout(vcsPanel, BoxLayout.X_AXIS));
		vcsPanel.add(controlStylePanel);
		vcsPanel.add(Box.createHorizontalGlue());
		
		JPanel controlStylePanelWithCustoms = new JPanel(false);
		controlStylePanelWithCustoms.setBorder(
						BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Control style"),
											   BorderFactory.createEmptyBorder(0,5,5,5) ));
		controlStylePanelWithCustoms.setLayout(new BoxLayout(controlStylePanelWithCustoms, BoxLayout.Y_AXIS));
		controlStylePanelWithCustoms.add(vcsPanel);
		// The four combo boxes are created here. This must happen before the switch further down,
		// because setCustomStyleEnabled calls methods on them.
		controlStylePanelWithCustoms.add(createCustomStyleControlPanel());
		
		JLabel raLabel = new JLabel("Demo rotation angle (degrees)");
		rotationAngle = new JFormattedTextField();
		// The float angle is stored as a Double. propertyChange reads it back with floatValue and
		// passes it to setRotationAngle.
		rotationAngle.setValue(new Double(controlOptions.rotationAngle));
		rotationAngle.setHorizontalAlignment(SwingConstants.RIGHT);
		// Giving the field both a maximum and a preferred size stops BoxLayout from stretching it
		// across the row.
		rotationAngle.setMaximumSize(textFieldSize);
		rotationAngle.setPreferredSize(textFieldSize);
		rotationAngle.addPropertyChangeListener(this);
		
		JPanel br=new JPanel();
		br.setLayout(new BoxLayout(br,BoxLayout.X_AXIS));
		br.add(Box.createHorizontalStrut(4));
		br.add(raLabel);
		br.add(Box.createHorizontalStrut(20));
		br.add(rotationAngle);
		br.add(Box.createHorizontalGlue());

		// Each check box starts from the stored control option and reports to actionPerformed,
		// which calls the matching setter.
		invertZoom = new JCheckBox("Invert zoom", controlOptions.invertZoom);
		invertZoom.addActionListener(this);
		drawSphere = new JCheckBox("Draw rotation sphere", controlOptions.drawSphere);
		drawSphere.addActionListener(this);
		weakeningRotation = new JCheckBox("Animated rotation", controlOptions.weakeningRotation);
		weakeningRotation.addActionListener(this);
		antialiasDisable = new JCheckBox("Disable antialias on mouse move", controlOptions.antialiasDisable);
		antialiasDisable.addActionListener(this);
		
		JPanel checkBoxPanel = new JPanel();
		checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.Y_AXIS));
		checkBoxPanel.add(Box.createRigidArea(new Dimension(0,5)));
		checkBoxPanel.add(invertZoom);
		checkBoxPanel.add(drawSphere);
		checkBoxPanel.add(weakeningRotation);
		checkBoxPanel.add(antialiasDisable);
		checkBoxPanel.add(Box.createVerticalGlue());
		
		JPanel chXPanel = new JPanel();
		chXPanel.setLayout(new BoxLayout(chXPanel,BoxLayout.X_AXIS));
		chXPanel.add(checkBoxPanel);
		chXPanel.add(Box.createHorizontalGlue());

		JPanel cswcPanel = new JPanel();
		cswcPanel.setLayout(new BoxLayout(cswcPanel, BoxLayout.Y_AXIS));
		cswcPanel.add(controlStylePanelWithCustoms);
		cswcPanel.add(Box.createVerticalGlue());

		// Only DEFAULT_STYLE, which is 1, and CUSTOM_STYLE, which is 3, are handled. Any other
		// stored style leaves both radio buttons unselected and the combos in their initially
		// enabled state.
		switch(controlOptions.controlStyle) {
			case ControlOptions.DEFAULT_STYLE:
				defaultStyle.setSelected(true);
				setCustomStyleEnabled(false);
				break;
			case ControlOptions.CUSTOM_STYLE:
				customStyle.setSelected(true);
				setCustomStyleEnabled(true);
				break;
		}
		
		controlPanel.add(cswcPanel);
		controlPanel.add(br);
		controlPanel.add(chXPanel);
		controlPanel.add(Box.createVerticalGlue());
		return controlPanel;
	}
	
	/**
	 * Builds the Surface tab. The local textFieldSize of 40 by 20 pixels hides the 50-by-23 field
	 * of the same name inside this method only.
	 */
	protected JComponent createSurfacePanel() {
		JComponent surfacePanel = new JPanel(false);
		surfacePanel.setLayout(new BoxLayout(surfacePanel, BoxLayout.X_AXIS));
		Dimension textFieldSize = new Dimension(40,20);
		JLabel prLabel = new JLabel("Probe radius");
		probeRadius = new JFormattedTextField();
		probeRadius.setValue(new Double(surfaceOptions.probeRadius));
		probeRadius.setHorizontalAlignment(SwingConstants.RIGHT);
		probeRadius.setMaximumSize(textFieldSize);
		probeRadius.setPreferredSize(textFieldSize);
		probeRadius.addPropertyChangeListener(this);
		
		JPanel br=new JPanel();
		br.setLayout(new BoxLayout(br,BoxLayout.X_AXIS));
		br.add(prLabel);
		br.add(Box.createHorizontalGlue());
		br.add(probeRadius);

		// The two check boxes share a ButtonGroup, so selecting one deselects the other. Automatic
		// resolution starts selected.
		autoResolution = new JCheckBox("Automatic surface resolution",true);
		manResolution = new JCheckBox("Manual surface resolution",false);
		ButtonGroup bg = new ButtonGroup();
		bg.add(autoResolution);
		bg.add(manResolution);
		autoResolution.addActionListener(this);
		manResolution.addActionListener(this);
		JPanel chPanel = new JPanel();
		chPanel.setLayout(new BoxLayout(chPanel, BoxLayout.Y_AXIS));
		chPanel.add(autoResolution);
		chPanel.add(manResolution);

		JPanel cxPanel = new JPanel();
		cxPanel.setLayout(new BoxLayout(cxPanel,BoxLayout.X_AXIS));
		cxPanel.add(chPanel);
		cxPanel.add(Box.createHorizontalGlue());
		
		JLabel grLabel = new JLabel("Surface precision (" + (char) 197 + ")");
		gridStep = new JFormattedTextField();
		gridStep.setValue(new Double(surfaceOptions.gridSize));
		gridStep.setHorizontalAlignment(SwingConstants.RIGHT);
		gridStep.setMaximumSize(textFieldSize);
		gridStep.setPreferredSize(textFieldSize);
		gridStep.addPropertyChangeListener(this);
		
		JPanel gr=new JPanel();
		gr.setLayout(new BoxLayout(gr,BoxLayout.X_AXIS));
		gr.add(Box.createRigidArea(new Dimension(60,0)));
		gr.add(grLabel);
		gr.add(Box.createHorizontalGlue());
		gr.add(gridStep);
		// The grid step field starts disabled, to match automatic resolution being selected. The
		// two resolution handlers in actionPerformed enable or disable it from then on.
		gridStep.setEnabled(false);
		
		JPanel simpliPanel = new JPanel();
		simpliPanel.setLayout(new BoxLayout(simpliPanel, BoxLayout.Y_AXIS));
		// The starting state is read through the getter, which also clears simplificationChanged.
		simplification = new JCheckBox("Surface triangle count reduction", surfaceOptions.getSimplificationEnabled());
		simplification.addActionListener(this);
		simpliPanel.add(simplification);
		
		JPanel sxPanel = new JPanel();
		sxPanel.setLayout(new BoxLayout(sxPanel,BoxLayout.X_AXIS));
		sxPanel.add(simpliPanel);
		sxPanel.add(Box.createHorizontalGlue());
		
		JPanel yPanel = new JPanel();
		yPanel.setLayout(new BoxLayout(yPanel, BoxLayout.Y_AXIS));
		yPanel.add(Box.createRigidArea(new Dimension(0,30)));
		yPanel.add(br);
		yPanel.add(Box.createRigidArea(new Dimension(0,10)));
		yPanel.add(cxPanel);
		yPanel.add(gr);
		yPanel.add(Box.createRigidArea(new Dimension(0,10)));
		yPanel.add(sxPanel);
		yPanel.add(Box.createVerticalGlue());
		
		surfacePanel.add(Box.createRigidArea(new Dimension(20,0)));
		surfacePanel.add(yPanel);
		surfacePanel.add(Box.createRigidArea(new Dimension(50,0)));
		return surfacePanel;
	}
	
	/**
	 * Arranges four titled panels in two rows of two equal cells each: helix beside sheet, then
	 * coil beside the global settings.
	 */
	protected JComponent createSecondaryPanel() {
		JComponent secondaryPanel = new JPanel(false);
		secondaryPanel.setLayout(new BoxLayout(secondaryPanel,BoxLayout.Y_AXIS));

		JPanel p1=new JPanel(new GridLayout(1,2));
		p1.add(createHelixPanel());
		p1.add(createSheetPanel());
		
		JPanel p2=new JPanel(new GridLayout(1,2));
		p2.add(createCoilPanel());
		p2.add(createSecPanel());

		secondaryPanel.add(p1);
		secondaryPanel.add(p2);
				
		return secondaryPanel;
	}
	
	protected JPanel createHelixPanel(){
		JPanel helixPanel=new JPanel();		
		helixPanel.setBorder(
			BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Helix"),
											   BorderFactory.createEmptyBorder(10,10,10,10) ));
		helixPanel.setLayout(new BoxLayout(helixPanel,BoxLayout.Y_AXIS));
		
		JLabel hwl = new JLabel("Width:");
		hwl.setPreferredSize(labelSize);
		// The float option is widened to double, so the model holds Double values from 0.1 to 5.0
		// in steps of 0.1. A starting value outside that range makes the constructor throw
		// IllegalArgumentException. Each arrow click moves the value by one step, so 1.2 goes to
		// about 1.3.
		helixWidth = new JSpinner(new SpinnerNumberModel(secondaryOptions.helixWidth, 0.1, 5.0, 0.1));
		helixWidth.setMaximumSize(spinnerMaxSize);
		helixWidth.addChangeListener(this);
		JPanel h1=new JPanel();
		h1.setLayout(new BoxLayout(h1,BoxLayout.X_AXIS));
		h1.add(hwl);
		h1.add(Box.createHorizontalGlue());
		h1.add(helixWidth);

		JLabel hdl = new JLabel("Depth:");
		hdl.setPreferredSize(labelSize);
		helixDepth = new JSpinner(new SpinnerNumberModel(secondaryOptions.helixDepth, 0.1, 5.0, 0.1));
		helixDepth.setMaximumSize(spinnerMaxSize);
		helixDepth.addChangeListener(this);
		JPanel h2=new JPanel();
		h2.setLayout(new BoxLayout(h2,BoxLayout.X_AXIS));
		h2.add(hdl);
		h2.add(Box.createHorizontalGlue());
		h2.add(helixDepth);

		JLabel hsl = new JLabel("Shift:");
		hsl.setPreferredSize(labelSize);
		helixShift = new JSpinner(new SpinnerNumberModel(secondaryOptions.helixShift, 0.1, 5.0, 0.1));
		helixShift.setMaximumSize(spinnerMaxSize);
		helixShift.addChangeListener(this);
		JPanel h3=new JPanel();
		h3.setLayout(new BoxLayout(h3,BoxLayout.X_AXIS));
		h3.add(hsl);
		h3.add(Box.createHorizontalGlue());
		h3.add(helixShift);

		// The Draw arrow box starts selected. Its changes reach setHelixArrow through
		// actionPerformed.
		helixArrow = new JCheckBox("Draw arrow", true);
		helixArrow.addActionListener(this);
		JPanel h4=new JPanel();
		h4.setLayout(new BoxLayout(h4,BoxLayout.X_AXIS));
		h4.add(helixArrow);
		h4.add(Box.createHorizontalGlue());

		JLabel hal = new JLabel("Arrow width:");
		hal.setPreferredSize(labelSize);
		helixArrowWidth = new JSpinner(new SpinnerNumberModel(secondaryOptions.helixArrowWidth, 0.1, 5.0, 0.1));
		helixArrowWidth.setMaximumSize(spinnerMaxSize);
		helixArrowWidth.addChangeListener(this);
		JPanel h5=new JPanel();
		h5.setLayout(new BoxLayout(h5,BoxLayout.X_AXIS));
		h5.add(hal);
		h5.add(Box.createHorizontalGlue());
		h5.add(helixArrowWidth);
		
		// The rows are added as width, depth, shift, arrow width and then the Draw arrow box, so
		// the box ends up below the arrow width row.
		helixPanel.add(h1);
		helixPanel.add(h2);
		helixPanel.add(h3);
		helixPanel.add(h5);
		helixPanel.add(h4);
		
		return helixPanel;
	}
	
	protected JPanel createSheetPanel(){
		JPanel sheetPanel=new JPanel();		
		sheetPanel.setBorder(
			BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Sheet"),
											   BorderFactory.createEmptyBorder(10,10,10,10) ));
		sheetPanel.setLayout(new BoxLayout(sheetPanel,BoxLayout.Y_AXIS));
		
		JLabel hwl = new JLabel("Width:");
		hwl.setPreferredSize(labelSize);
		sheetWidth = new JSpinner(new SpinnerNumberModel(secondaryOptions.sheetWidth, 0.1, 5.0, 0.1));
		sheetWidth.setMaximumSize(spinnerMaxSize);
		sheetWidth.addChangeListener(this);
		JPanel h1=new JPanel();
		h1.setLayout(new BoxLayout(h1,BoxLayout.X_AXIS));
		h1.add(hwl);
		h1.add(Box.createHorizontalGlue());
		h1.add(sheetWidth);

		JLabel hdl = new JLabel("Depth:");
		hdl.setPreferredSize(labelSize);
		sheetDepth = new JSpinner(new SpinnerNumberModel(secondaryOptions.sheetDepth, 0.1, 5.0, 0.1));
		sheetDepth.setMaximumSize(spinnerMaxSize);
		sheetDepth.addChangeListener(this);
		JPanel h2=new JPanel();
		h2.setLayout(new BoxLayout(h2,BoxLayout.X_AXIS));
		h2.add(hdl);
		h2.add(Box.createHorizontalGlue());
		h2.add(sheetDepth);

		sheetArrow = new JCheckBox("Draw arrow", true);
		sheetArrow.addActionListener(this);
		JPanel h4=new JPanel();
		h4.setLayout(new BoxLayout(h4,BoxLayout.X_AXIS));
		h4.add(sheetArrow);
		h4.add(Box.createHorizontalGlue());

		JLabel sal = new JLabel("Arrow width:");
		sal.setPreferredSize(labelSize);
		sheetArrowWidth = new JSpinner(new SpinnerNumberModel(secondaryOptions.sheetArrowWidth, 0.1, 5.0, 0.1));
		sheetArrowWidth.setMaximumSize(spinnerMaxSize);
		sheetArrowWidth.addChangeListener(this);
		JPanel h5=new JPanel();
		h5.setLayout(new BoxLayout(h5,BoxLayout.X_AXIS));
		h5.add(sal);
		h5.add(Box.createHorizontalGlue());
		h5.add(sheetArrowWidth);
		
		sheetPanel.add(h1);
		sheetPanel.add(h2);
		// A 23-pixel strut takes the place of the helix panel's Shift row. It is as tall as
		// labelSize and spinnerMaxSize, so the sheet rows sit level with the helix rows beside
		// them.
		sheetPanel.add(Box.createVerticalStrut(23));
		sheetPanel.add(h5);
		sheetPanel.add(h4);
		
		return sheetPanel;
	}
	
	protected JPanel createCoilPanel(){
		JPanel coilPanel=new JPanel();		
		coilPanel.setBorder(
			BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Coil"),
											   BorderFactory.createEmptyBorder(10,10,10,10) ));
		coilPanel.setLayout(new BoxLayout(coilPanel,BoxLayout.Y_AXIS));
		
		JLabel hwl = new JLabel("Width:");
		hwl.setPreferredSize(labelSize);
		coilWidth = new JSpinner(new SpinnerNumberModel(secondaryOptions.coilWidth, 0.1, 5.0, 0.1));
		coilWidth.setMaximumSize(spinnerMaxSize);
		coilWidth.addChangeListener(this);
		JPanel h1=new JPanel();
		h1.setLayout(new BoxLayout(h1,BoxLayout.X_AXIS));
		h1.add(hwl);
		h1.add(Box.createHorizontalGlue());
		h1.add(coilWidth);

		JLabel hdl = new JLabel("Depth:");
		hdl.setPreferredSize(labelSize);
		coilDepth = new JSpinner(new SpinnerNumberModel(secondaryOptions.coilDepth, 0.1, 5.0, 0.1));
		coilDepth.setMaximumSize(spinnerMaxSize);
		coilDepth.addChangeListener(this);
		JPanel h2=new JPanel();
		h2.setLayout(new BoxLayout(h2,BoxLayout.X_AXIS));
		h2.add(hdl);
		h2.add(Box.createHorizontalGlue());
		h2.add(coilDepth);

		// Uniform starts from the stored option. Its changes reach setCoilUniform through
		// actionPerformed.
		coilUniform = new JCheckBox("Uniform", secondaryOptions.coilUniform);
		coilUniform.addActionListener(this);
		JPanel h3=new JPanel();
		h3.setLayout(new BoxLayout(h3,BoxLayout.X_AXIS));
		h3.add(coilUniform);
		h3.add(Box.createHorizontalGlue());
		
		coilPanel.add(h1);
		coilPanel.add(h2);
		coilPanel.add(h3);
		
		return coilPanel;
	}

	/**
	 * Puts the thread spinner at the top and the Reset All button at the bottom, with vertical
	 * glue between them and 10-pixel struts at both ends.
	 */
	protected JPanel createSecPanel(){
		JPanel secPanel=new JPanel();
		secPanel.setLayout(new BoxLayout(secPanel,BoxLayout.Y_AXIS));
		secPanel.setBorder(
			BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Global settings"),
											   BorderFactory.createEmptyBorder(10,10,10,10) ));

		resetButton = new JButton("Reset All");
		resetButton.addActionListener(this);
		JPanel p1=new JPanel();
		p1.setLayout(new BoxLayout(p1,BoxLayout.X_AXIS));
		p1.add(resetButton);
		p1.add(Box.createHorizontalGlue());

		JLabel tl = new JLabel("Threads:");
		tl.setPreferredSize(labelSize);
		// The model starts at 6 and allows 3 to 10 in steps of 1, whatever value secondaryOptions
		// holds. stateChanged copies each change with intValue.
		threads = new JSpinner(new SpinnerNumberModel(6, 3, 10, 1));
		threads.setMaximumSize(spinnerMaxSize);
		threads.addChangeListener(this);
		JPanel p2=new JPanel();
		p2.setLayout(new BoxLayout(p2,BoxLayout.X_AXIS));
		p2.add(tl);
		p2.add(Box.createHorizontalGlue());
		p2.add(threads);

		secPanel.add(Box.createVerticalStrut(10));
		secPanel.add(p2);
		secPanel.add(Box.createVerticalGlue());		
		secPanel.add(p1);
		secPanel.add(Box.createVerticalStrut(10));
		return secPanel;
	}
	
	/**
	 * Builds the rotation, zoom, translate and popup rows. Each row has a 50-pixel indent, a
	 * label, glue and a combo box fixed at 150 by 20 pixels. The combos are added to the panel in
	 * the order rotation, zoom, translate, popup.
	 */
	private JPanel createCustomStyleControlPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		String buttons[] = {"left button", "middle button", "right button"};
		Dimension comboBoxSize = new Dimension(150, 20);
		
		JLabel rLabel = new JLabel("Rotation");
		rotation = new JComboBox<>(buttons);
		// The stored code is used directly as the combo index, and it is set before the listener
		// is added, so the starting selection does not come back through actionPerformed.
		// setSelectedIndex throws IllegalArgumentException for an index outside the three items,
		// so a stored code of 3 or 4 would fail here.
		rotation.setSelectedIndex(controlOptions.rotation);
		rotation.addActionListener(this);
		rotation.setMaximumSize(comboBoxSize);
		rotation.setPreferredSize(comboBoxSize);
		JPanel rot=new JPanel();
		rot.setLayout(new BoxLayout(rot,BoxLayout.X_AXIS));
		rot.add(Box.createRigidArea(new Dimension(50,0)));
		rot.add(rLabel);
		rot.add(Box.createHorizontalGlue());
		rot.add(rotation);
		
		JLabel zLabel = new JLabel("Zoom");
		zoom = new JComboBox<>(buttons);
		zoom.setSelectedIndex(controlOptions.zoom);
		zoom.addActionListener(this);
		zoom.setMaximumSize(comboBoxSize);
		zoom.setPreferredSize(comboBoxSize);
		JPanel zoomPanel=new JPanel();
		zoomPanel.setLayout(new BoxLayout(zoomPanel,BoxLayout.X_AXIS));
		zoomPanel.add(Box.createRigidArea(new Dimension(50,0)));
		zoomPanel.add(zLabel);
		zoomPanel.add(Box.createHorizontalGlue());
		zoomPanel.add(zoom);
		
		JLabel pLabel = new JLabel("Popup");
		String pop[] = {"right button", "double left button" };
		popup = new JComboBox<>(pop);
		// A stored popup code of RIGHT_BUTTON selects "right button". Any other stored code
		// selects "double left button".
		if(controlOptions.popup == ControlOptions.RIGHT_BUTTON)
			popup.setSelectedIndex(0);
		else
			popup.setSelectedIndex(1);
		popup.addActionListener(this);
		popup.setMaximumSize(comboBoxSize);
		popup.setPreferredSize(comboBoxSize);
		JPanel popupPanel=new JPanel();
		popupPanel.setLayout(new BoxLayout(popupPanel,BoxLayout.X_AXIS));
		popupPanel.add(Box.createRigidArea(new Dimension(50,0)));
		popupPanel.add(pLabel);
		popupPanel.add(Box.createHorizontalGlue());
		popupPanel.add(popup);
		
		JLabel tLabel = new JLabel("Translate");
		String tr[] = {"left button", "middle button", "right button"};
		translate = new JComboBox<>(tr);
		// Each of the three button codes selects its own item. Any other stored code leaves the
		// combo on its first item, "left button".
		if (controlOptions.translation == ControlOptions.LEFT_BUTTON)
			translate.setSelectedIndex(0);
		else if (controlOptions.translation == ControlOptions.MIDDLE_BUTTON)
			translate.setSelectedIndex(1);
		else if (controlOptions.translation == ControlOptions.RIGHT_BUTTON)
			translate.setSelectedIndex(2);
		translate.addActionListener(this);
		translate.setMaximumSize(comboBoxSize);
		translate.setPreferredSize(comboBoxSize);
		JPanel trPanel = new JPanel();
		trPanel.setLayout(new BoxLayout(trPanel, BoxLayout.X_AXIS));
		trPanel.add(Box.createRigidArea(new Dimension(50,0)));
		trPanel.add(tLabel);
		trPanel.add(Box.createHorizontalGlue());
		trPanel.add(translate);
			
		panel.add(rot);
		panel.add(zoomPanel);
		panel.add(trPanel);
		panel.add(popupPanel);
		return panel;
	}
	
        /**
         * Creates a 30-by-20 label colored from the default residue table, with a tooltip of its 0
         * to 255 components. It records the label in the next residueLabels slot, so
         * setLabelColors can later recolor it.
         */
        private JLabel getResidueLabel(String res) {
            JLabel rLabel = new JLabel(res);
            float[] c = Colors.getResidueColor(res);
            Color col = new Color(c[0], c[1], c[2]);
            rLabel.setForeground(col);
            rLabel.setToolTipText("Red: " + col.getRed() + " Green: " + col.getGreen()
                            + " Blue: " + col.getBlue());
            rLabel.setMinimumSize(new Dimension(30, 20));
            rLabel.setPreferredSize(new Dimension(30, 20));
            residueLabels[labelIndex++] = rLabel;
            return rLabel;
        }
	
	/**
	 * Works like getResidueLabel but with a narrower 20-by-20 size for the short labels. It fills
	 * the same array, so these labels are recolored together with the rest.
	 */
	private JLabel getAminoLabel(String res1) {
		JLabel rLabel = new JLabel(res1);
		float[] c = Colors.getResidueColor(res1);
		Color col = new Color(c[0],c[1],c[2]);
		rLabel.setForeground(col);
		rLabel.setToolTipText("Red: "+col.getRed()+" Green: "+col.getGreen()
												+" Blue: "+col.getBlue()); 
		rLabel.setMinimumSize(new Dimension(20,20));
		rLabel.setPreferredSize(new Dimension(20,20));
                residueLabels[labelIndex++] = rLabel;
		return rLabel;
	}
	
	/**
	 * Creates the eight atom color buttons with their text color taken from the stored colors. The
	 * getters called here clear cpkChanged, unknownChanged and selectedChanged.
	 */
	private void createAtomColorButtons() {
		hColor = new JButton("H");
		hColor.setForeground(Utils.toColor(colorOptions.getHColor()));
		hColor.addActionListener(this);
		cColor = new JButton("C");
		cColor.setForeground(Utils.toColor(colorOptions.getCColor()));
		cColor.addActionListener(this);
		nColor = new JButton("N");
		nColor.setForeground(Utils.toColor(colorOptions.getNColor()));
		nColor.addActionListener(this);
		oColor = new JButton("O");
		oColor.setForeground(Utils.toColor(colorOptions.getOColor()));
		oColor.addActionListener(this);
		sColor = new JButton("S");
		sColor.setForeground(Utils.toColor(colorOptions.getSColor()));
		sColor.addActionListener(this);
		pColor = new JButton("P");
		pColor.setForeground(Utils.toColor(colorOptions.getPColor()));
		pColor.addActionListener(this);
		uColor = new JButton("Unk");
		uColor.setForeground(Utils.toColor(colorOptions.getUnknownColor()));
		uColor.addActionListener(this);
		selColor = new JButton("Sel");
		selColor.setForeground(Utils.toColor(colorOptions.getSelectedColor()));
		selColor.addActionListener(this);
	}
	
	/**
	 * Uses the first three array components as red, green and blue in the range 0 to 1, then
	 * builds the same swatch as the Color overload.
	 */
	protected ImageIcon getColorIcon(float[] c) {
		return getColorIcon(new Color(c[0],c[1],c[2]));
	}
	/**
	 * Draws a raised 3D rectangle covering a 20-by-12 RGB image, so every pixel is set. Each call
	 * builds a new image, so repainting a button never changes an icon already in use.
	 */
	protected ImageIcon getColorIcon(Color c) {
		ImageIcon icon = new ImageIcon();
		BufferedImage rect = new BufferedImage(20,12, BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = rect.createGraphics();
		gr.setColor(c);
		gr.fill3DRect(0,0,20,12,true);
		icon.setImage(rect);
		return icon;
	}
	
	/**
	 * Enables or disables all four mouse-button combos together. They must already exist, which
	 * createControlPanel ensures by building them before it calls this method.
	 */
	private void setCustomStyleEnabled(boolean b) {
		rotation.setEnabled(b);
		zoom.setEnabled(b);
		popup.setEnabled(b);
		translate.setEnabled(b);
	}
	
	/**
	 * Returns a panel with one centred label, which a 1-by-1 GridLayout stretches to fill the
	 * whole panel.
	 */
	protected JComponent makeTextPanel(String text) {
		JPanel panel=new JPanel(false);
		JLabel filler=new JLabel(text);
		filler.setHorizontalAlignment(JLabel.CENTER);
		panel.setLayout(new GridLayout(1,1));
		panel.add(filler);
		return panel;
	}

	/**
	 * Holds the drawing values for one kind of molecule, each with its own change flag. A setter
	 * returns early when the new value equals the stored one, and each getter clears its flag, so
	 * a reader must query the flag before calling the getter. For example, setBallRadius(0.3) with
	 * 0.25 stored raises the flag, ballRadiusChanged() returns true, and getBallRadius() returns
	 * 0.3 and clears the flag again.
	 */
	public class MoleculeOptions {
		private double ballRadius;
		private double bondRadius;
		private double stickRadius;
		private double lineWidth;
		private int bondDistance;
		private int bondWidth;
		private boolean displayBondOrder;
		private boolean scaledBalls;
		private boolean smoothSticks;
		private boolean bondFacing;
		
		/**
		 * All flags start false, and init does not touch them.
		 */
		private boolean bondFacingChanged = false;
		private boolean ballRadiusChanged = false;
		private boolean bondRadiusChanged = false;
		private boolean stickRadiusChanged = false;
		private boolean lineWidthChanged = false;
		private boolean bondDistanceChanged = false;
		private boolean bondWidthChanged = false;
		private boolean smoothSticksChanged = false;
		private boolean scaledBallsChanged = false;
		private boolean displayBondOrderChanged = false;
		
		/**
		 * init assigns all ten values directly without raising any flag, so the starting values do
		 * not count as changes.
		 */
		public void init(double ballRadius, double bondRadius, double stickRadius, double lineWidth, int bondDistance,
		                 int bondWidth, boolean displayBondOrder, boolean scaledBalls, boolean smoothSticks, boolean bondFacing) {
			this.ballRadius = ballRadius;
			this.bondRadius = bondRadius;
			this.stickRadius = stickRadius;
			this.lineWidth = lineWidth;
			this.bondDistance = bondDistance;
			this.bondWidth = bondWidth;
			this.displayBondOrder = displayBondOrder;
			this.scaledBalls = scaledBalls;
			this.smoothSticks = smoothSticks;
			this.bondFacing = bondFacing;
		}

		public boolean ballRadiusChanged() {
			return ballRadiusChanged;
		}
		public double getBallRadius() {
			ballRadiusChanged = false;
			return ballRadius;
		}
		public void setBallRadius(double v) {
			// The comparison is exact double equality. Typing the same number again is ignored,
			// while any difference at all raises the flag.
			if (v == ballRadius)
				return;
			ballRadius = v;
			ballRadiusChanged = true;
		}
		
		/**
		 * The dialog offers this setting only in the ligand column, although every MoleculeOptions
		 * instance carries the field.
		 */
		public void setBondFacing(boolean v) {
			if (v == bondFacing)
				return;
			bondFacing = v;
			bondFacingChanged = true;
		}
		public boolean getBondFacing() {
			bondFacingChanged = false;
			return bondFacing;
		}
		public boolean bondFacingChanged() {
			return bondFacingChanged;
		}

		public boolean bondRadiusChanged() {
			return bondRadiusChanged;
		}
		public double getBondRadius() {
			bondRadiusChanged = false;
			return bondRadius;
		}
		public void setBondRadius(double v) {
			if (v == bondRadius)
				return;
			bondRadius = v;
			bondRadiusChanged = true;
		}
		
		public boolean stickRadiusChanged() {
			return stickRadiusChanged;
		}
		public double getStickRadius() {
			stickRadiusChanged = false;
			return stickRadius;
		}
		public void setStickRadius(double v) {
			if (v == stickRadius)
				return;
			stickRadius = v;
			stickRadiusChanged = true;
		}
		
		public boolean lineWidthChanged() {
			return lineWidthChanged;
		}
		public double getLineWidth() {
			lineWidthChanged = false;
			return lineWidth;
		}
		public void setLineWidth(double v) {
			if (v == lineWidth)
				return;
			lineWidth = v;
			lineWidthChanged = true;
		}
		
		public boolean bondDistanceChanged() {
			return bondDistanceChanged;
		}
		public int getBondDistance() {
			bondDistanceChanged = false;
			return bondDistance;
		}
		public void setBondDistance(int v) {
			if (v == bondDistance)
				return;
			bondDistance = v;
			bondDistanceChanged = true;
		}
		
		public boolean bondWidthChanged() {
			return bondWidthChanged;
		}
		public int getBondWidth() {
			bondWidthChanged = false;
			return bondWidth;
		}
		public void setBondWidth(int v) {
			if (v == bondWidth)
				return;
			bondWidth = v;
			bondWidthChanged = true;
		}
		
		public boolean displayBondOrderChanged() {
			return displayBondOrderChanged;
		}
		public boolean getDisplayBondOrder() {
			displayBondOrderChanged = false;
			return displayBondOrder;
		}
		public void setDisplayBondOrder(boolean v) {
			if (v == displayBondOrder)
				return;
			displayBondOrder = v;
			displayBondOrderChanged = true;
		}
		
		public boolean scaledBallsChanged() {
			return scaledBallsChanged;
		}
		public boolean getScaledBalls() {
			scaledBallsChanged = false;
			return scaledBalls;
		}
		public void setScaledBalls(boolean v) {
			if (scaledBalls == v)
				return;
			scaledBalls = v;
			scaledBallsChanged = true;
		}
		
		public boolean smoothSticksChanged() {
			return smoothSticksChanged;
		}
		public boolean getSmoothSticks() {
			smoothSticksChanged = false;
			return smoothSticks;
		}
		public void setSmoothSticks(boolean v) {
			if (v == smoothSticks)
				return;
			smoothSticks = v;
			smoothSticksChanged = true;
		}
	}

	/**
	 * Holds the mouse and view control settings. Each value has its own change flag and follows
	 * the same pattern as MoleculeOptions: the setter raises the flag only on a real change and
	 * the getter clears it. Button settings are stored as small codes and, except for the popup,
	 * come back from their getters as AWT mouse masks.
	 */
	public class ControlOptions {
		/**
		 * The two style codes are 1 and 3. createControlPanel's switch handles no other value.
		 */
		public static final int DEFAULT_STYLE = 1;
		public static final int CUSTOM_STYLE = 3;
		
		/**
		 * The first three codes equal the combo box indexes 0, 1 and 2. actionPerformed and
		 * createCustomStyleControlPanel rely on that match when they pass indexes through
		 * unchanged.
		 */
		public static final int LEFT_BUTTON = 0;
		public static final int MIDDLE_BUTTON = 1;
		public static final int RIGHT_BUTTON = 2;
		public static final int DOUBLE_LEFT_BUTTON = 3;
		public static final int MOUSE_WHEEL = 4;

		/**
		 * These defaults are what init assigns for DEFAULT_STYLE and what the default-style radio
		 * button writes back.
		 */
		public static final int DEFAULT_ROTATION = LEFT_BUTTON;
		public static final int DEFAULT_ZOOM = MIDDLE_BUTTON;
		public static final int DEFAULT_POPUP = RIGHT_BUTTON;
		public static final int DEFAULT_TRANSLATION = RIGHT_BUTTON;
		
		private boolean invertZoom;
		private boolean drawSphere;
		private boolean weakeningRotation;
		private boolean antialiasDisable;
		
		/**
		 * The fields start at the default style and default buttons. Those values stay in place
		 * until init or a setter replaces them.
		 */
		private int controlStyle = DEFAULT_STYLE;
		private int rotation = DEFAULT_ROTATION;
		private int zoom = DEFAULT_ZOOM;
		private int popup = DEFAULT_POPUP;
		private int translation = DEFAULT_TRANSLATION;
		
		private float rotationAngle;
		
		private boolean invertzoomChanged = false;
		private boolean drawSphereChanged = false;
		private boolean weakeningRotationChanged = false;
		private boolean controlStyleChanged = false;
		private boolean rotationChanged = false;
		private boolean zoomChanged = false;
		private boolean popupChanged = false;
		private boolean translationChanged = false;
		private boolean antialiasDisableChanged = false;
		private boolean rotationAngleChanged = false;
		
		/**
		 * With DEFAULT_STYLE, init forces the four button settings to their defaults. Any other
		 * style keeps the current button values. No flag is raised.
		 */
		public void init(int controlStyle, boolean invertZoom, boolean drawSphere,
						 boolean weakeningRotation, boolean antialiasDisable, float rotationAngle) {
			this.controlStyle = controlStyle;
			if(controlStyle == DEFAULT_STYLE) {
				rotation = DEFAULT_ROTATION;
				zoom = DEFAULT_ZOOM;
				popup = DEFAULT_POPUP;
				translation = DEFAULT_TRANSLATION;
			}
			this.invertZoom = invertZoom;
			this.drawSphere = drawSphere;
			this.weakeningRotation = weakeningRotation;
			this.antialiasDisable = antialiasDisable;
			this.rotationAngle = rotationAngle;
		}
		
		/**
		 * Maps a button code to an AWT button mask. LEFT_BUTTON gives BUTTON1_DOWN_MASK and
		 * MIDDLE_BUTTON gives BUTTON2_DOWN_MASK. Every other code, including RIGHT_BUTTON,
		 * DOUBLE_LEFT_BUTTON and MOUSE_WHEEL, falls to the default and gives BUTTON3_DOWN_MASK.
		 */
		public int transformToAwtMouseEvent(int v) {
			switch(v) {
				case LEFT_BUTTON: return MouseEvent.BUTTON1_DOWN_MASK;
				case MIDDLE_BUTTON: return MouseEvent.BUTTON2_DOWN_MASK;
				default: return MouseEvent.BUTTON3_DOWN_MASK;
			}
		}
		public boolean controlStyleChanged() {
			return controlStyleChanged;
		}
		public int getControlStyle() {
			controlStyleChanged = false;
			return controlStyle;
		}
		public void setControlStyle(int v) {
			if(v == controlStyle)
				return;
			controlStyle = v;
			controlStyleChanged = true;
		}
		
		public boolean rotationControlChanged() {
			return rotationChanged;
		}	
		/**
		 * The getter returns the AWT mask while the setter takes a button code. For example, after
		 * setRotationControl(MIDDLE_BUTTON), getRotationControl returns BUTTON2_DOWN_MASK rather
		 * than 1.
		 */
		public int getRotationControl() {
			rotationChanged = false;
			return transformToAwtMouseEvent(rotation);
		}
		public void setRotationControl(int v) {
			if(v == rotation)
				return;
			rotation = v;
			rotationChanged = true;
		}
		
		public boolean zoomControlChanged() {
			return zoomChanged;
		}	
		public int getZoomControl() {
			zoomChanged = false;
			return transformToAwtMouseEvent(zoom);
		}
		public void setZoomControl(int v) {
			if(v == zoom)
				return;
			zoom = v;
			zoomChanged = true;
		}
		
		public boolean popupControlChanged() {
			return popupChanged;
		}
		/**
		 * Unlike the rotation, zoom and translation getters, this getter returns the stored code
		 * itself without mapping it to a mask.
		 */
		public int getPopupControl() {
			popupChanged = false;
			return popup;
		}
		public void setPopupControl(int v) {
			if(v == popup)
				return;
			popup = v;
			popupChanged = true;
		}
		
		public boolean translationControlChanged() {
			return translationChanged;
		}
		public int getTranslationControl() {
			translationChanged = false;
			return transformToAwtMouseEvent(translation);
		}
		public void setTranslationControl(int v) {
			if(v == translation)
				return;
			translation = v;
			translationChanged = true;
		}
		
		public boolean invertZoomChanged() {
			return invertzoomChanged;
		}
		public boolean getInvertZoom() {
			invertzoomChanged = false;
			return invertZoom;
		}
		public void setInvertZoom(boolean v) {
			if(v == invertZoom)
				return;
			invertZoom = v;
			invertzoomChanged = true;
		}
		
		public boolean drawSphereChanged() {
			return drawSphereChanged;
		}
		public boolean getDrawSphere() {
			drawSphereChanged = false;
			return drawSphere;
		}
		public void setDrawSphere(boolean v) {
			if(v == drawSphere)
				return;
			drawSphere = v;
			drawSphereChanged = true;
		}
		
		public boolean weakeningRotationChanged() {
			return weakeningRotationChanged;
		}
		public boolean getWeakeningRotation() {
			weakeningRotationChanged = false;
			return weakeningRotation;
		}
		public void setWeakeningRotation(boolean v) {
			if(v == weakeningRotation)
				return;
			weakeningRotation = v;
			weakeningRotationChanged = true;
		}
		
		public boolean antialiasDisableChanged() {
			return antialiasDisableChanged;
		}
		public boolean getAntialiasDisable() {
			antialiasDisableChanged = false;
			return antialiasDisable;
		}
		public void setAntialiasDisable(boolean v) {
			if(v == antialiasDisable)
				return;
			antialiasDisable = v;
			antialiasDisableChanged = true;
		}
		
		public boolean rotationAngleChanged() {
			return rotationAngleChanged;
		}
		public float getRotationAngle() {
			rotationAngleChanged = false;
			return rotationAngle;
		}
		/**
		 * The parameter hides the field of the same name, so the field is reached through this.
		 * The comparison is exact float equality.
		 */
		public void setRotationAngle(float rotationAngle) {
			if(rotationAngle == this.rotationAngle)
				return;
			this.rotationAngle = rotationAngle;
			rotationAngleChanged = true;
		}
	}

	/**
	 * Holds every color as a float array, with change flags following the same set, clear and
	 * query pattern as the other option classes. Setters compare array contents with
	 * Arrays.equals, so a new array with the same components does not count as a change. The array
	 * reference itself is stored, not a copy of it.
	 */
	public class ColorOptions {
		private float[] background;
		private float[] ligand;
		private float[] protein;
		private float[] water;
		private float[] ion;
		private float[] surface;
		private float[] helix;
		private float[] sheet;
		private float[] turn;
		private float[] coil;
		/**
		 * The six arrays h, c, n, o, s and p are edited by the H, C, N, O, S and P buttons, and
		 * all six share the single cpkChanged flag.
		 */
		private float[] h, c, n, o, s, p, unknown, selected;
		private boolean transparent, smooth;
		/**
		 * Default residue colors start selected, matching the Default colors radio button.
		 */
		private boolean defaultResidues = true;
		
		private boolean backgroundChanged = false;
		private boolean backgroundTrChanged = false;
		private boolean backgroundSChanged = false;
		private boolean ligandChanged = false;
		private boolean proteinChanged = false;
		private boolean waterChanged = false;
		private boolean ionChanged = false;
		private boolean surfaceChanged = false;
		private boolean cpkChanged = false;
		private boolean unknownChanged = false;
		private boolean selectedChanged = false;
		private boolean residueColorsChanged = false;
		private boolean helixChanged = false;
		private boolean sheetChanged = false;
		private boolean turnChanged = false;
		private boolean coilChanged = false;
		
		/**
		 * Stores the given array references and takes the six element colors, the unknown color
		 * and the selected color from Colors. It raises no change flag.
		 */
		public void init(float[] background, boolean transparent, boolean smooth, float[] ligand, float[] protein,
	               float[] water, float[] ion, float[] surface, float[] helix, float[] sheet,
	               float[] turn, float[] coil, boolean defaultResidues) {
			this.background = background;
			this.transparent = transparent;
			this.smooth = smooth;
			this.ligand = ligand;
			this.protein = protein;
			this.water = water;
			this.ion = ion;
			this.surface = surface;
			this.helix = helix;
			this.sheet = sheet;
			this.turn = turn;
			this.coil = coil;
			this.defaultResidues = defaultResidues;
			
			initCPK(Colors.hColorF, Colors.cColorF, Colors.nColorF,
					Colors.oColorF, Colors.sColorF, Colors.pColorF);
			unknown = Colors.unknownAtomF;
			selected = Colors.selectedF;
		}
		
		public void initCPK(float[] h, float[] c, float[] n, float[] o, float[] s, float[] p) {
			this.h = h;
			this.c = c;
			this.n = n;
			this.o = o;
			this.s = s;
			this.p = p;
		}
		
		public boolean backgroundColorChanged() {
			return backgroundChanged;
		}	
		/**
		 * Returns the stored array and clears backgroundChanged. The dialog calls it while
		 * building the Colors tab, which clears any earlier change.
		 */
		public float[] getBackgroudColor() {
			backgroundChanged = false;
			return background;
		}
		public void setBackgroundColor(float[] c) {
			// Arrays.equals also returns true when both arrays are null, so setting null over null
			// is not a change.
			if (Arrays.equals(background, c))
				return;
			background = c;
			backgroundChanged = true;
		}
		
		public boolean backgroundTransparencyChanged() {
			return backgroundTrChanged;
		}
		public boolean getBackgroudTransparency() {
			backgroundTrChanged = false;
			return transparent;
		}
		public void setBackgroundTransparency(boolean b) {
			if (transparent == b)
				return;
			transparent = b;
			backgroundTrChanged = true;
		}
		
		public boolean smoothBackgroundChanged() {
			return backgroundSChanged;
		}
		public boolean getSmoothBackgroud() {
			backgroundSChanged = false;
			return smooth;
		}
		public void setSmoothBackground(boolean b) {
			if (smooth == b)
				return;
			smooth = b;
			backgroundSChanged = true;
		}
		
		public boolean ligandColorChanged() {
			return ligandChanged;
		}
		public float[] getLigandColor() {
			ligandChanged = false;
			return ligand;
		}
		public void setLigandColor(float[] c) {
			if (Arrays.equals(ligand, c))
				return;
			ligand = c;
			ligandChanged = true;
		}
		
		public boolean proteinColorChanged() {
			return proteinChanged;
		}
		public float[] getProteinColor() {
			proteinChanged = false;
			return protein;
		}
		public void setProteinColor(float[] c) {
			if (Arrays.equals(protein, c))
				return;
			protein = c;
			proteinChanged = true;
		}
			
		public boolean waterColorChanged() {
			return waterChanged;
		}
		public float[] getWaterColor() {
			waterChanged = false;
			return water;
		}
		public void setWaterColor(float[] c) {
			if (Arrays.equals(water, c))
				return;
			water = c;
			waterChanged = true;
		}
			
		public boolean ionColorChanged() {
			return ionChanged;
		}
		public float[] getIonColor() {
			ionChanged = false;
			return ion;
		}
		public void setIonColor(float[] c) {
			if (Arrays.equals(ion, c))
				return;
			ion = c;
			ionChanged = true;
		}
		
		public boolean surfaceColorChanged() {
			return surfaceChanged;
		}
		public float[] getSurfaceColor() {
			surfaceChanged = false;
			return surface;
		}
		public void setSurfaceColor(float[] c) {
			if (Arrays.equals(surface, c))
				return;
			surface = c;
			surfaceChanged = true;
		}
		
		public boolean helixColorChanged() {
			return helixChanged;
		}
		public float[] getHelixColor() {
			helixChanged = false;
			return helix;
		}
		public void setHelixColor(float[] c) {
			if (Arrays.equals(helix, c))
				return;
			helix = c;
			helixChanged = true;
		}
		
		public boolean sheetColorChanged() {
			return sheetChanged;
		}
		public float[] getSheetColor() {
			sheetChanged = false;
			return sheet;
		}
		public void setSheetColor(float[] c) {
			if (Arrays.equals(sheet, c))
				return;
			sheet = c;
			sheetChanged = true;
		}
		
		public boolean turnColorChanged() {
			return turnChanged;
		}
		public float[] getTurnColor() {
			turnChanged = false;
			return turn;
		}
		public void setTurnColor(float[] c) {
			if (Arrays.equals(turn, c))
				return;
			turn = c;
			turnChanged = true;
		}
		
		public boolean coilColorChanged() {
			return coilChanged;
		}
		public float[] getCoilColor() {
			coilChanged = false;
			return coil;
		}
		public void setCoilColor(float[] c) {
			if (Arrays.equals(coil, c))
				return;
			coil = c;
			coilChanged = true;
		}
			
		public boolean cpkChanged() {
			return cpkChanged;
		}
		/**
		 * All six element getters clear the one shared cpkChanged flag. Reading only the H color
		 * therefore marks a change to any of the six as seen.
		 */
		public float[] getHColor() {
			cpkChanged = false;
			return h;
		}
		public float[] getCColor() {
			cpkChanged = false;
			return c;
		}
		public float[] getNColor() {
			cpkChanged = false;
			return n;
		}
		public float[] getOColor() {
			cpkChanged = false;
			return o;
		}
		public float[] getSColor() {
			cpkChanged = false;
			return s;
		}
		public float[] getPColor() {
			cpkChanged = false;
			return p;
		}
		
		public void setHColor(float[] c) {
			if (Arrays.equals(h, c))
				return;
			h = c;
			cpkChanged = true;
		}
		public void setCColor(float[] c) {
			// The parameter c hides the field c, so this.c reaches the stored array. The later
			// element setters use this. on their fields in the same way.
			if (Arrays.equals(this.c, c))
				return;
			this.c = c;
			cpkChanged = true;
		}
		public void setNColor(float[] c) {
			if (Arrays.equals(this.n, c))
				return;
			n = c;
			cpkChanged = true;
		}
		public void setOColor(float[] c) {
			if (Arrays.equals(this.o, c))
				return;
			o = c;
			cpkChanged = true;
		}
		public void setSColor(float[] c) {
			if (Arrays.equals(this.s, c))
				return;
			s = c;
			cpkChanged = true;
		}
		public void setPColor(float[] c) {
			if (Arrays.equals(this.p, c))
				return;
			p = c;
			cpkChanged = true;
		}
		
		public boolean unknownColorChanged() {
			return unknownChanged;
		}
		public float[] getUnknownColor() {
			unknownChanged = false;
			return unknown;
		}
		public void setUnknownColor(float[] c) {
			if (Arrays.equals(unknown, c))
				return;
			unknown = c;
			unknownChanged = true;
		}
		
		public boolean selectedColorChanged() {
			return selectedChanged;
		}
		public float[] getSelectedColor() {
			selectedChanged = false;
			return selected;
		}
		public void setSelectedColor(float[] c) {
			if (Arrays.equals(selected, c))
				return;
			selected = c;
			selectedChanged = true;
		}
		
		public boolean residueColorsChanged() {
			return residueColorsChanged;
		}
		
		/**
		 * Reading the residue table choice clears residueColorsChanged, like the getters of the
		 * other options.
		 */
		public boolean isDefaultResidueColors() {
			residueColorsChanged = false;
			return defaultResidues;
		}
		public void setDefaultResidueColors(boolean b) {
			if (defaultResidues == b)
				return;
			defaultResidues = b;
			residueColorsChanged = true;
		}
	}

	/**
	 * Holds the surface settings with a change flag each. The flags carry no initializer, so they
	 * start false because Java gives boolean fields that default.
	 */
	public class SurfaceOptions {
		private boolean autoResolution;
		private boolean simplification;
		private double probeRadius;
		private float gridSize;

		private boolean autoResolutionChanged;
		private boolean simplificationChanged;
		private boolean probeRadiusChanged;
		private boolean gridSizeChanged;
		
		/**
		 * Sets all four values without raising any flag.
		 */
		public void init(boolean autoResolution, boolean simplification, double probeRadius, float gridSize) {
			this.autoResolution = autoResolution;
			this.simplification = simplification;
			this.probeRadius = probeRadius;
			this.gridSize = gridSize;
		}

		public boolean autoResolutionChanged() {
			return autoResolutionChanged;
		}
		public boolean simplificationChanged() {
			return simplificationChanged;
		}

		public boolean getAutoResolutionEnabled() {
			autoResolutionChanged = false;
			return autoResolution;
		}
		public boolean getSimplificationEnabled() {
			simplificationChanged = false;
			return simplification;
		}

		public void setAutoResolutionEnabled(boolean v) {
			if(v == autoResolution)
				return;
			autoResolution = v;
			autoResolutionChanged = true;
		}
		public void setSimplificationEnabled(boolean v) {
			if (v == simplification)
				return;
			simplification = v;
			simplificationChanged = true;
		}

		public boolean probeRadiusChanged() {
			return probeRadiusChanged;
		}
		public double getProbeRadius() {
			probeRadiusChanged = false;
			return probeRadius;
		}
		public void setProbeRadius(double v) {
			if (v == probeRadius)
				return;
			probeRadius = v;
			probeRadiusChanged = true;
		}

		public boolean gridSizeChanged() {
			return gridSizeChanged;
		}
		public float getGridSize() {
			gridSizeChanged = false;
			return gridSize;
		}
		/**
		 * The grid size is compared with exact float equality before it is stored.
		 */
		public void setGridSize(float v) {
			if (v == gridSize)
				return;
			gridSize = v;
			gridSizeChanged = true;
		}
	}

	/**
	 * Holds the secondary structure sizes, arrow switches and thread count, each with a change
	 * flag. The flag names abbreviate their fields, so hw is for helixWidth, sa for
	 * sheetArrowWidth, cu for coilUniform and so on, as the setters show.
	 */
	public class SecondaryStructureOptions {
		private float helixWidth;
		private float helixDepth;
		private float helixShift;
		private float sheetWidth;
		private float sheetDepth;
		private float coilWidth;
		private float coilDepth;
		private float helixArrowWidth;
		private float sheetArrowWidth;
		private boolean helixArrow;
		private boolean sheetArrow;
		private boolean coilUniform;
		private int threads;

		private boolean hwchanged;
		private boolean hdchanged;
		private boolean hschanged;
		private boolean harrowchanged;
		private boolean hachanged;
		private boolean swchanged;
		private boolean sdchanged;
		private boolean sarrowchanged;
		private boolean sachanged;
		private boolean cwchanged;
		private boolean cdchanged;
		private boolean cuniformchanged;
		private boolean threadsChanged;

		/**
		 * Maps a zero-based step to a value in steps of 0.1. State 0 gives 0.1 and state 4 gives
		 * 0.5.
		 */
		public float getValue(int state) {
			return 0.1f * (state + 1);
		}

		/**
		 * Divides by 0.1, truncates toward zero and subtracts one. For example, 0.1f gives (int)
		 * 1.0 minus 1, which is 0.
		 */
		public int getState(float value) {
			return (int) (value / (float) 0.1) - 1;
		}

		/**
		 * The parameter order differs from the field order: arrow width comes before the arrow
		 * switch for both helix and sheet. Callers must pass haw before ha and saw before sa. No
		 * flag is raised.
		 */
		public void init(float hw, float hd, float hs, float haw, boolean ha, float sw,
						 float sd, float saw, boolean sa, float cw, float cd, boolean cu, int threads) {
			helixWidth = hw;
			helixDepth = hd;
			helixShift = hs;
			helixArrow = ha;
			helixArrowWidth = haw;
			sheetWidth = sw;
			sheetDepth = sd;
			sheetArrow = sa;
			sheetArrowWidth = saw;
			coilWidth = cw;
			coilDepth = cd;
			coilUniform = cu;
			this.threads = threads;
		}

		public float getHelixWidth() {
			hwchanged = false;
			return helixWidth;
		}
		public void setHelixWidth(float v) {
			if (helixWidth == v)
				return;
			helixWidth = v;
			hwchanged = true;
		}
		public boolean helixWidthChanged() {
			return hwchanged;
		}

		public float getHelixDepth() {
			hdchanged = false;
			return helixDepth;
		}
		public void setHelixDepth(float v) {
			if (helixDepth == v)
				return;
			helixDepth = v;
			hdchanged = true;
		}
		public boolean helixDepthChanged() {
			return hdchanged;
		}

		public float getHelixShift() {
			hschanged = false;
			return helixShift;
		}
		public void setHelixShift(float v) {
			if (helixShift == v)
				return;
			helixShift = v;
			hschanged = true;
		}
		public boolean helixShiftChanged() {
			return hschanged;
		}

		public float getHelixArrowWidth() {
			hachanged = false;
			return helixArrowWidth;
		}
		public void setHelixArrowWidth(float v) {
			if (helixArrowWidth == v)
				return;
			helixArrowWidth = v;
			hachanged = true;
		}
		public boolean helixArrowWidthChanged() {
			return hachanged;
		}

		public boolean getHelixArrow() {
			harrowchanged = false;
			return helixArrow;
		}
		public void setHelixArrow(boolean b) {
			if (helixArrow == b)
				return;
			helixArrow = b;
			harrowchanged = true;
		}
		public boolean helixArrowChanged() {
			return harrowchanged;
		}

		public float getSheetWidth() {
			swchanged = false;
			return sheetWidth;
		}
		public void setSheetWidth(float v) {
			if (sheetWidth == v)
				return;
			sheetWidth = v;
			swchanged = true;
		}
		public boolean sheetWidthChanged() {
			return swchanged;
		}

		public float getSheetDepth() {
			sdchanged = false;
			return sheetDepth;
		}
		public void setSheetDepth(float v) {
			if (sheetDepth == v)
				return;
			sheetDepth = v;
			sdchanged = true;
		}
		public boolean sheetDepthChanged() {
			return sdchanged;
		}

		public float getSheetArrowWidth() {
			sachanged = false;
			return sheetArrowWidth;
		}
		public void setSheetArrowWidth(float v) {
			if (sheetArrowWidth == v)
				return;
			sheetArrowWidth = v;
			sachanged = true;
		}
		public boolean sheetArrowWidthChanged() {
			return sachanged;
		}

		public boolean getSheetArrow() {
			sarrowchanged = false;
			return sheetArrow;
		}
		public void setSheetArrow(boolean b) {
			if (sheetArrow == b)
				return;
			sheetArrow = b;
			sarrowchanged = true;
		}
		public boolean sheetArrowChanged() {
			return sarrowchanged;
		}

		public float getCoilWidth() {
			cwchanged = false;
			return coilWidth;
		}
		public void setCoilWidth(float v) {
			if (coilWidth == v)
				return;
			coilWidth = v;
			cwchanged = true;
		}
		public boolean coilWidthChanged() {
			return cwchanged;
		}

		public float getCoilDepth() {
			cdchanged = false;
			return coilDepth;
		}
		public void setCoilDepth(float v) {
			if (coilDepth == v)
				return;
			coilDepth = v;
			cdchanged = true;
		}
		public boolean coilDepthChanged() {
			return cdchanged;
		}

		public boolean getCoilUniform() {
			cuniformchanged = false;
			return coilUniform;
		}
		public void setCoilUniform(boolean b) {
			if (coilUniform == b)
				return;
			coilUniform = b;
			cuniformchanged = true;
		}
		public boolean coilUniformChanged() {
			return cuniformchanged;
		}

		/**
		 * Threads follows the same flag pattern as the sizes. The dialog's spinner keeps it
		 * between 3 and 10.
		 */
		public int getThreads() {
			threadsChanged = false;
			return threads;
		}
		public void setThreads(int v) {
			if (threads == v)
				return;
			threads = v;
			threadsChanged = true;
		}
		public boolean threadsChanged() {
			return threadsChanged;
		}
	}

	/**
	 * Groups the eight option objects, all created eagerly and left empty until the event
	 * handler's initOptions fills them. As a non-static inner class, it can only be created
	 * together with an enclosing dialog, which is done by the options field initializer.
	 */
	public class MSpaceOptions {
		public MoleculeOptions ligandOptions = new MoleculeOptions();
		public MoleculeOptions proteinOptions = new MoleculeOptions();
		public MoleculeOptions waterOptions = new MoleculeOptions();
		public MoleculeOptions ionOptions = new MoleculeOptions();
		public ColorOptions colorOptions = new ColorOptions();
		public ControlOptions controlOptions = new ControlOptions();
		public SurfaceOptions surfaceOptions = new SurfaceOptions();
		public SecondaryStructureOptions secondaryOptions = new SecondaryStructureOptions();
	}
}
