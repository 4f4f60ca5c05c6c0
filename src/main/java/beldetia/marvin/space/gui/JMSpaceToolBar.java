/*
 * Builds the molecular viewer's toolbar and turns each widget interaction into calls on the shared
 * GraphicScene or its event handler. Toggle buttons for measurement, object control and
 * pharmacophore placement form three groups. Each group's listener switches off the other two
 * groups and keeps only its source button selected, so at most one of these modes is active at a
 * time. The depth-cue and clipping sliders and the isosurface spinner send named string events
 * through processEvent and then refresh the scene. Hydrogen visibility lives in a popup of four
 * toggles. They are seeded from the scene's draw properties and kept in step afterwards through
 * callback, which the constructor registers last, after every field it reads exists.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.util.CallbackIface;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.gnf.jext.swing.JDualThumbSlider;

/**
 * Implements CallbackIface so the scene's event handler can push hydrogen-visibility changes back
 * into the popup's toggle states.
 */
public class JMSpaceToolBar extends JToolBar implements JMSpaceToolBarIface, CallbackIface {

	/**
	 * Point size given to deriveFont for the three panel titles; it must stay a float, because
	 * deriveFont(int) would change the style instead of the size.
	 */
	public static final float FONTSIZE = 9.0F;

	/**
	 * The action commands Distance, Angle and Dihedral are passed unchanged to the event handler's
	 * measure call.
	 */
	private JToggleButton distanceMonitor;
	private JToggleButton angleMonitor;
	private JToggleButton dihedralMonitor;
	/**
	 * The action commands Shift, Rotate and Resize are passed unchanged to the event handler's
	 * control call.
	 */
	private JToggleButton trControl;
	private JToggleButton rotControl;
	private JToggleButton resizeControl;

	/**
	 * Unlike the other groups, these two are dispatched by comparing the source button itself, not
	 * its action command.
	 */
	private JToggleButton pharmacophorePoint;
	private JToggleButton pharmacophoreArrow;
	/**
	 * The four hydrogen toggles are final and assigned late in the constructor; they are added
	 * only to the popup opened by hVisible, never to the toolbar itself.
	 */
	private final JToggleButton addHys;//ligand
	private final JToggleButton praddHys;//MacroMolecules
	private final JToggleButton waddHys; //water
	private final JToggleButton alladdHys;
	/**
	 * Plain button that opens the hydrogen popup; it has no selected state of its own.
	 */
	private JButton hVisible;

	/* Overlay, Alignment and Docking */
	private JButton rigidAlign = makeNavigationNormalButton("images/align.png",
	                                                  "Align",
	                                                  "Align all molecules while conformation is preserved",
	                                                  "Align");
	/**
	 * Like rigidAlign, this is built by a field initializer before the constructor body runs,
	 * which works because the button factory reads no instance fields.
	 */
	private JButton dockButton = makeNavigationNormalButton("images/dock.png",
	                                                  "Dock",
	                                                  "Overlay a new structure on the natural ligand: select the natural and highlight the new one.",
	                                                  "Dock");

	/**
	 * Created from the scene near the end of the toolbar layout and exposed both as a public field
	 * and through getPaletteChooser.
	 */
	public ColorMapperTool paletteChooser;
	/**
	 * The low thumb is the near depth-cue value and the high thumb the far one; every change sends
	 * both.
	 */
	private JDualThumbSlider fogSlider;//far and near fogging
	/**
	 * The low thumb is the near clipping plane and the high thumb the far one.
	 */
	private JDualThumbSlider clipSlider;//front and back clipping
	/**
	 * Starts disabled and is reachable both publicly and through getJSpinner.
	 */
	public JSpinner isoValue;//value of isosurface
	/**
	 * Last isovalue forwarded to the scene, kept as a float so the listener can drop change events
	 * that leave it the same; it starts at 0.025F to match the spinner's initial value.
	 */
	float iv;//for refreshing

	/**
	 * Builds every widget, adds them in fixed groups split by separators, wires the listeners,
	 * then registers this toolbar with the event handler; getEventHandler is dereferenced without
	 * a null check, so the scene must already have one.
	 */
	public JMSpaceToolBar(final GraphicScene graphicScene) {
		super();

		distanceMonitor = makeNavigationButton("images/distance.png",
		                                       "Distance",
		                                       "Measure distance of two atoms",
		                                       "Distance");

		angleMonitor = makeNavigationButton("images/angle.png",
		                                    "Angle",
		                                    "Measure angle of three atoms",
		                                    "Angle");
		dihedralMonitor = makeNavigationButton("images/dihedral.png",
		                                       "Dihedral",
		                                       "Measure dihedral of four atoms",
		                                       "Dihedral");
		pharmacophorePoint = makeNavigationButton("images/php.png",
		                                          "Point",
		                                          "Place pharmacophore point on a selected atom",
		                                          "Place PHP");
		pharmacophoreArrow = makeNavigationButton("images/pha.png",
		                                          "Arrow",
		                                          "Place pharmacophore arrow on a selected atom",
		                                          "Place PHA");

		trControl = makeNavigationButton("images/move.png",
		                                 "Shift",
		                                 "Translate a ligand in the space",
		                                 "Shift");
		rotControl = makeNavigationButton("images/rotate.png",
		                                  "Rotate",
		                                  "Rotate a ligand in the space",
		                                  "Rotate");
		resizeControl = makeNavigationButton("images/resize.png",
		                                     "Resize",
		                                     "Resize a resizable object (pharmacophore sphere, arrow)",
		                                     "Resize");

		hVisible = makeNavigationNormalButton("images/show_hydrogen.png",
		                                      "ShowHydrogen",
		                                      "Show/Hide Hydrogrens",
		                                      "Show/Hide Hydrogrens");

		// Preferred and maximum size are both set to 100 by 45, so the toolbar does not stretch
		// the three bordered panels.
		final Dimension sliderPanelSize = new Dimension(100, 45);
		final Dimension sliderSize = new Dimension(90, 10);

		JPanel fog = new JPanel();
		TitledBorder fogborder = BorderFactory.createTitledBorder("Depth cue");
		Font f = fogborder.getTitleFont();
		// The titled border may have no title font of its own; the toolbar's font is then used as
		// the base before it is shrunk to FONTSIZE.
		if (f == null)
			f = this.getFont();
		fogborder.setTitleFont(f.deriveFont(FONTSIZE));
		fog.setBorder(fogborder);
		fog.setLayout(new BoxLayout(fog, BoxLayout.X_AXIS));
		fog.setPreferredSize(sliderPanelSize);
		fog.setMaximumSize(sliderPanelSize);
		// Range -60 to 60, with initial near 0 and far 40.
		fogSlider = new JDualThumbSlider();
		fogSlider.setMinimum(-60);
		fogSlider.setMaximum(60);
		fogSlider.setMinValue(0);
		fogSlider.setMaxValue(40);

		JPanel clip = new JPanel();
		TitledBorder clipborder = BorderFactory.createTitledBorder("Clipping planes");
		f = clipborder.getTitleFont();
		if (f == null)
			f = this.getFont();
		clipborder.setTitleFont(f.deriveFont(FONTSIZE));
		clip.setBorder(clipborder);
		clip.setLayout(new BoxLayout(clip, BoxLayout.X_AXIS));
		clip.setPreferredSize(sliderPanelSize);
		clip.setMaximumSize(sliderPanelSize);
		// Range -110 to 200, with initial near -60 and far 150; setNearClipValue later moves the
		// near thumb relative to wherever it then sits.
		clipSlider = new JDualThumbSlider();
		clipSlider.setMinimum(-110);
		clipSlider.setMaximum(200);
		clipSlider.setMinValue(-60);
		clipSlider.setMaxValue(150);

		JPanel surface = new JPanel();
		TitledBorder surfaceborder = BorderFactory.createTitledBorder("Isosurface");
		f = surfaceborder.getTitleFont();
		if (f == null)
			f = this.getFont();
		surfaceborder.setTitleFont(f.deriveFont(FONTSIZE));
		surface.setBorder(surfaceborder);
		surface.setLayout(new BoxLayout(surface, BoxLayout.X_AXIS));
		surface.setPreferredSize(sliderPanelSize);
		surface.setMaximumSize(sliderPanelSize);
		// Starts at 0.025, bounded to 0.001..10.0 and steps by 0.005; values arrive as a Number
		// and are narrowed to float in the listener.
		isoValue = new JSpinner(new SpinnerNumberModel(0.025, 0.001, 10.0, 0.005));
		isoValue.setMaximumSize(new Dimension(100, 23));
		iv = 0.025F;
		isoValue.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				float newValue = ((Number) isoValue.getValue()).floatValue();

				// Exact float comparison against the last sent value: an event that still yields
				// 0.025 at start is ignored, while one step up to about 0.03 is sent.
				if (iv == newValue) return;

				iv = newValue;
				// The isovalue is sent as text under Surface.IsoValue, and the handler's refresh
				// then redraws.
				graphicScene.processEvent("Surface.IsoValue", "" + newValue);
				graphicScene.getEventHandler().refresh();
			}

		});
		isoValue.setEnabled(false);//by default the display of surface is switched off
		surface.add(isoValue);

		setRollover(true);

		add(distanceMonitor);
		add(angleMonitor);
		add(dihedralMonitor);
		add(rigidAlign);
		add(dockButton);
		addSeparator();
		add(trControl);
		add(rotControl);
		add(resizeControl);
		addSeparator();
		add(pharmacophorePoint);
		add(pharmacophoreArrow);
		addSeparator();
		add(hVisible);
		addSeparator();
		fog.add(fogSlider);
		fog.setSize(fog.getWidth(), 32);
		add(fog);
		clip.add(clipSlider);
		clip.setSize(clip.getWidth(), 32);
		add(clip);
		addSeparator();
		add(surface);
		addSeparator();
		paletteChooser = new ColorMapperTool(graphicScene);
		add(paletteChooser);

		final ActionListener measurementMonitorActionListener = new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				final JToggleButton b = (JToggleButton) evt.getSource();
				// The other two groups are cleared first, then this group is recomputed from the
				// source. Clicking Angle while Distance is on clears Distance and calls measure
				// with Angle and true. Clicking Angle again leaves all three off and calls measure
				// with Angle and false. setSelected fires no action events, so this does not
				// re-enter any listener.
				controlOff();
				pharmacophoreOff();
				angleMonitor.setSelected(b == angleMonitor & b.isSelected());
				distanceMonitor.setSelected(b == distanceMonitor & b.isSelected());
				dihedralMonitor.setSelected(b == dihedralMonitor & b.isSelected());
				// Unlike the control listener, no refresh follows the measure call.
				graphicScene.getEventHandler().measure(b.getActionCommand(),
				                                       b.isSelected());
			}
		};

		final ActionListener pharmacophoreActionListener = new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				final JToggleButton b = (JToggleButton) evt.getSource();
				// Same exclusion rule as the measurement listener, with the measurement and
				// control groups cleared.
				measureOff();
				controlOff();
				pharmacophorePoint.setSelected(b == pharmacophorePoint
				                               & b.isSelected());
				pharmacophoreArrow.setSelected(b == pharmacophoreArrow
				                               & b.isSelected());

				// The handler method is chosen by button identity, and the button's current state
				// tells it whether placement is switched on or off.
				if (b == pharmacophorePoint) {
					graphicScene.getEventHandler()
					            .placePharmacophorePoint(b.isSelected());
				}
				else if (b == pharmacophoreArrow) {
					graphicScene.getEventHandler()
					            .placePharmacophoreArrow(b.isSelected());
				}
			}
		};

		final ActionListener controlActionListener = new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				final JToggleButton b = (JToggleButton) evt.getSource();
				measureOff();
				pharmacophoreOff();
				// Only the clicked button can stay selected, and only if the click left it
				// selected.
				trControl.setSelected(b == trControl && b.isSelected());
				rotControl.setSelected(b == rotControl && b.isSelected());
				resizeControl.setSelected(b == resizeControl && b.isSelected());
				graphicScene.getEventHandler().control(b.getActionCommand(),
				                                       b.isSelected());
				// The scene is redrawn right after the control mode changes.
				graphicScene.getEventHandler().refresh();
			}
		};

		final ChangeListener fogChangeListener = new ChangeListener() {
			/*
			 * This method is called whenever the value of the slider is changed.
			 */
			public void stateChanged(final ChangeEvent evt) {
				// Both thumbs are sent on every change, near before far, even if only one moved;
				// the slider's int values are sent as text.
				graphicScene.processEvent("Depthcue.Near",
				                          "" + fogSlider.getMinValue());
				graphicScene.processEvent("Depthcue.Far",
				                          "" + fogSlider.getMaxValue());
				graphicScene.getEventHandler().refresh();
			}
		};
		final PropertyChangeListener fogPropertyChangeListener =
		new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Events that lack an old or a new value are ignored; any other property change
				// resends the current near and far pair, whichever property changed.
				if (evt.getOldValue() == null || evt.getNewValue() == null)
				return;

				graphicScene.processEvent("Depthcue.Near",
				                          "" + fogSlider.getMinValue());
				graphicScene.processEvent("Depthcue.Far",
				                          "" + fogSlider.getMaxValue());
				graphicScene.getEventHandler().refresh();
			}
		};
		final ChangeListener clipChangeListener = new ChangeListener() {
			/*
			 * This method is called whenever the value of the slider is changed.
			 */
			public void stateChanged(final ChangeEvent evt) {
				// Same pattern as the fog listener, under Clipping.Near and Clipping.Far.
				graphicScene.processEvent("Clipping.Near",
				                          "" + clipSlider.getMinValue());
				graphicScene.processEvent("Clipping.Far",
				                          "" + clipSlider.getMaxValue());
				graphicScene.getEventHandler().refresh();
			}
		};
		final PropertyChangeListener clipPropertyChangeListener =
		new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getOldValue() == null || evt.getNewValue() == null)
				return;

				graphicScene.processEvent("Clipping.Near",
				                          "" + clipSlider.getMinValue());
				graphicScene.processEvent("Clipping.Far",
				                          "" + clipSlider.getMaxValue());
				graphicScene.getEventHandler().refresh();
			}
		};

		distanceMonitor.addActionListener(measurementMonitorActionListener);
		angleMonitor.addActionListener(measurementMonitorActionListener);
		dihedralMonitor.addActionListener(measurementMonitorActionListener);

		// Align all molecules rigidly, keeping their conformations
		rigidAlign.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// A new AlignmentForMSpace is built on each click, so the toolbar keeps no
				// alignment state between runs.
				AlignmentForMSpace align = new AlignmentForMSpace(graphicScene);
				align.align(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE, 
							AlignmentForMSpace.AlignmentFlexMode.ALL_RIGID);
			}
		});

		dockButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// A new DockingForMSpace is built on each click as well.
				DockingForMSpace d = new DockingForMSpace(graphicScene);
				d.dock();
			}
		});

		pharmacophorePoint.addActionListener(pharmacophoreActionListener);
		pharmacophoreArrow.addActionListener(pharmacophoreActionListener);

		trControl.addActionListener(controlActionListener);
		rotControl.addActionListener(controlActionListener);
		resizeControl.addActionListener(controlActionListener);
		fogSlider.addChangeListener(fogChangeListener);
		fogSlider.addPropertyChangeListener(fogPropertyChangeListener);
		clipSlider.addChangeListener(clipChangeListener);
		clipSlider.addPropertyChangeListener(clipPropertyChangeListener);

		//------------------------------------- Hydrogen add ----------------------------------------------------------------
		final JPopupMenu hPopup = new JPopupMenu();
		// These command strings double as dispatch keys in showHydrogenActionListener, where they
		// are compared ignoring case.
		final String addHysCmd = "LigandH";
		final String praddHysCmd = "MacroMoleculeH";
		final String waddHysCmd = "WaterH";
		final String alladdHysCmd = "AllH";
		addHys = makeNavigationButton("images/H_ligand.png",
		                              addHysCmd,
		                              "Show/Hide Hydrogens on Ligands",
		                              addHysCmd);
		// The fallback label differs from the command here; dispatch reads only the command, so
		// the label has no effect on behavior.
		praddHys = makeNavigationButton("images/H_macromolecule.png",
		                                praddHysCmd,
		                                "Show/Hide Hydrogens on Macro-Molecules",
		                                "MMoleculeH");

		waddHys = makeNavigationButton("images/H_water.png",
		                               waddHysCmd,
		                               "Show/Hide Hydrogens on Water",
		                               waddHysCmd);
		alladdHys = makeNavigationButton("images/H_all.png",
		                                 alladdHysCmd,
		                                 "Show/Hide Hydrogens",
		                                 alladdHysCmd);
		//set selection 
		setHydrogens(graphicScene);

		// All comes first in the popup, above the three per-group toggles.
		hPopup.add(alladdHys);
		hPopup.add(addHys);
		hPopup.add(praddHys);
		hPopup.add(waddHys);

		final ActionListener showHydrogenActionListener = new ActionListener() {

			public void actionPerformed(final ActionEvent evt) {
				final JToggleButton b = (JToggleButton) evt.getSource();
				// A per-group toggle clears All and sends just that group's new state as the text
				// true or false.
				if (b.getActionCommand().equalsIgnoreCase(addHysCmd)) {
					alladdHys.setSelected(false);
					graphicScene.processEvent("Ligand.Hydrogens",
					                          "" + b.isSelected());
				}
				else
				if (b.getActionCommand().equalsIgnoreCase(praddHysCmd)) {
					alladdHys.setSelected(false);
					graphicScene.processEvent("MacroMolecule.Hydrogens",
					                          "" + b.isSelected());
				}
				else
				if (b.getActionCommand().equalsIgnoreCase(waddHysCmd)) {
					alladdHys.setSelected(false);
					graphicScene.processEvent("Water.Hydrogens",
					                          "" + b.isSelected());
				}
				else
				if (b.getActionCommand().equalsIgnoreCase(alladdHysCmd)) {
					// All clears the three group toggles and sends its own state to every group.
					// After choosing All, only the All button appears selected even though all
					// three groups were switched on.
					addHys.setSelected(false);
					praddHys.setSelected(false);
					waddHys.setSelected(false);
					graphicScene.processEvent("Ligand.Hydrogens",
					                          "" + b.isSelected());
					graphicScene.processEvent("MacroMolecule.Hydrogens",
					                          "" + b.isSelected());
					graphicScene.processEvent("Water.Hydrogens",
					                          "" + b.isSelected());
				}
				// Here refresh is called on the scene itself rather than on its event handler as
				// in the other listeners.
				graphicScene.refresh();
			}
		};
		alladdHys.addActionListener(showHydrogenActionListener);
		addHys.addActionListener(showHydrogenActionListener);
		praddHys.addActionListener(showHydrogenActionListener);
		waddHys.addActionListener(showHydrogenActionListener);

		hVisible.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Opens the popup at the button's lower-left corner, directly below it.
				hPopup.show((JComponent) evt.getSource(), 0,
				            ((JComponent) evt.getSource()).getHeight());
			}
		});
		//--------------------------------------------------------------------------------------------------------
		graphicScene.getEventHandler().registerEventCallback(this);
	}

	/**
	 * Seeds the three group toggles from the scene's draw properties. A missing property leaves
	 * that button as it was, and any text other than true in any case selects false. All is
	 * selected only when all three are; true, true, false leaves All off.
	 */
	private final void setHydrogens(GraphicScene graphicScene) {
		String dh = graphicScene.getDrawProperty("Ligand.Hydrogens");
		if (dh != null)
		addHys.setSelected(Boolean.valueOf(dh).booleanValue());

		dh = graphicScene.getDrawProperty("MacroMolecule.Hydrogens");
		if (dh != null)
		praddHys.setSelected(Boolean.valueOf(dh).booleanValue());

		dh = graphicScene.getDrawProperty("Water.Hydrogens");
		if (dh != null)
		waddHys.setSelected(Boolean.valueOf(dh).booleanValue());

		alladdHys.setSelected(addHys.isSelected() & praddHys.isSelected()
		                      & waddHys.isSelected());

	}

	private float getIsoValue(int index) {
		if (index == 0) return 0.005F;
		if (index < 9) return 0.005F * (index + 1);
		return 0.05F + (index - 9) * 0.01F;
	}

	/**
	 * setSelected fires no action event, so the event handler is not told that measuring stopped;
	 * the caller must handle that if needed.
	 */
	public void measureOff() {
		distanceMonitor.setSelected(false);
		angleMonitor.setSelected(false);
		dihedralMonitor.setSelected(false);
	}

	/**
	 * Same as measureOff for the translate, rotate and resize toggles, with no call to the
	 * handler's control method.
	 */
	public void controlOff() {
		trControl.setSelected(false);
		rotControl.setSelected(false);
		resizeControl.setSelected(false);
	}

	/**
	 * Same as measureOff for the two pharmacophore toggles, with no placement call to the handler.
	 */
	public void pharmacophoreOff() {
		pharmacophorePoint.setSelected(false);
		pharmacophoreArrow.setSelected(false);
	}

	/**
	 * Relative shift of the near clipping thumb: with the near value at -60 and value 10, it
	 * becomes -50. No clamping is done here.
	 */
	public void setNearClipValue(final int value) {
		clipSlider.setMinValue(clipSlider.getMinValue() + value);
	}

	/**
	 * Create Navigation button icons
	 */
	protected JToggleButton makeNavigationButton(final String imageName,
	                                             final String actionCommand,
	                                             final String toolTipText,
	                                             final String altText) {
		//Look for the image.
		final java.net.URL imgURL = GraphicScene.class.getResource(imageName);
		// getResource is called on GraphicScene.class with a relative name, so images are looked
		// up beside GraphicScene, not beside this class.
		final JToggleButton button = new JToggleButton();
		button.setActionCommand(actionCommand);
		button.setToolTipText(toolTipText);

		// A null URL means the image resource is absent, so the button shows altText instead; the
		// one-pixel margin is applied only to icon buttons.
		if (imgURL != null) { //image found
			button.setIcon(new ImageIcon(imgURL));
			button.setMargin(new Insets(1, 1, 1, 1));
		}
		else { //no image found
			button.setText(altText);
		}

		return button;
	}

	protected JButton makeNavigationNormalButton(final String imageName,
	                                             final String actionCommand,
	                                             final String toolTipText,
	                                             final String altText) {
		//Look for the image.
		final java.net.URL imgURL = GraphicScene.class.getResource(imageName);
		// Same lookup and fallback as makeNavigationButton, but it returns a plain JButton for
		// one-shot actions with no selected state.
		final JButton button = new JButton();
		button.setActionCommand(actionCommand);
		button.setToolTipText(toolTipText);

		if (imgURL != null) { //image found
			button.setIcon(new ImageIcon(imgURL));
			button.setMargin(new Insets(1, 1, 1, 1));
		}
		else { //no image found
			button.setText(altText);
		}

		return button;
	}

	public ColorMapperTool getPaletteChooser() {
		return paletteChooser;
	}

	public JSpinner getJSpinner() {
		return isoValue;
	}

	/**
	 * Called by the event handler with an event ID and its value. For the three hydrogen IDs the
	 * value must be a String, and it gives true only for true in any case. A button is touched
	 * only when its state differs. Because setSelected fires no action event, nothing is echoed
	 * back to the scene through processEvent.
	 */
	public Object callback(String eventID, Object value) {
		
		if ("Ligand.Hydrogens".equals(eventID)) {
			boolean boolValue = Boolean.parseBoolean((String) value);
			if (addHys.isSelected() != boolValue) {
				addHys.setSelected(boolValue);
			}
			
		} else if ("MacroMolecule.Hydrogens".equals(eventID)) {
			boolean boolValue = Boolean.parseBoolean((String) value);
			if (praddHys.isSelected() != boolValue) {
				praddHys.setSelected(boolValue);
			}
			
		} else if ("Water.Hydrogens".equals(eventID)) {
			boolean boolValue = Boolean.parseBoolean((String) value);
			if (waddHys.isSelected() != boolValue) {
				waddHys.setSelected(boolValue);
			}

		}
			
		// Recomputed for every event ID, including unrelated ones, so All always reflects whether
		// all three groups are now on.
		alladdHys.setSelected(addHys.isSelected() & praddHys.isSelected()
                & waddHys.isSelected());
		
		// The callback always returns null; no result flows back to the event handler.
		return null;
	}

}
