package com.beldetia.alchemist.framework.features.workflow.ui;

import com.beldetia.alchemist.framework.features.workflow.FlowControl;
import com.beldetia.alchemist.framework.features.workflow.Stage;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Simple JLabel based {@link FlowControl} component
 * 
 */
public class SimpleFlowControlComponent extends JPanel {
	
	/**
	 * Active color property change identifier
	 */
	public static final String ACTIVE_COLOR = "activeColor";
	
	/**
	 * Unavailable color property change identifier
	 */
	public static final String UNAVAILABLE_COLOR = "unavailableColor";
	
	/**
	 * Navigation mark color property change identifier
	 */
	public static final String NAVIGATION_MARK_COLOR = "navigationMarkColor";
	
	/**
	 * Navigation mark visibility property change identifier
	 */
	public static final String NAVIGATION_MARK_VISIBLE = "navigationMarkVisible";
	
	/**
	 * Stage name visibility property change identifier
	 */
	public static final String STAGE_NAME_VISIBLE = "stageNameVisible";
	
	
	/**
	 * One numbered circle icon and label per stage; the index is 1-based and maps to the stage at
	 * index - 1.
	 */
	private final class FlowControlStageComponent extends JLabel {
		
		/**
		 * The Serial version UID 
		 */
		private static final long serialVersionUID = 7359085959328421928L;

		/**
		 * Indicates if the component is active
		 */
		private boolean active;
		
		/**
		 * The index of the component
		 */
		private int index;
		
		/**
		 * The default foreground color
		 */
		private final Color inactiveColor;
		
		private boolean clickable;
		
		/**
		 * The connected FlowControl
		 */
		private final FlowControl<Object> control;
		
		/**
		 * Creates a new FlowControlStageComponent with the given String name
		 * 
		 * @param name The name of the Stage
		 */
		FlowControlStageComponent(FlowControl<Object> flowControl, String name, boolean active, String constraints, int index, boolean clickable) {
			super();
			this.control = flowControl;
			this.index = index;
			// Keeps the look-and-feel foreground before any color is changed, to use again when
			// the stage is not active.
			inactiveColor = getForeground();
			
			
			setConstraints(constraints, this);
			
			setText(name);
			setClickable(clickable);
			setActive(active);
						
			// Calls the outer instance's setConstraints, which rebuilds the layout whenever this
			// label's constraints differ from the panel's.
			SimpleFlowControlComponent.this.setConstraints(constraints);
			
			addMouseListener(new MouseAdapter() {
				
				@Override
				public void mouseClicked(MouseEvent e) {
					// Clicking moves to this stage only when the flow control allows the
					// transition from the current stage.
					if (control.isLegalTransition(control.getCurrentStage(), control.getAllStages()[FlowControlStageComponent.this.index - 1])) {
						control.setCurrentStage(control.getAllStages()[FlowControlStageComponent.this.index - 1]);
					}
				}
				
			});
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
			super.paintComponent(g);
			
			if (navigationMarkVisible) {
				Graphics2D g2 = (Graphics2D) g.create();
				
				g2.setColor(navigationMarkColor);
				
				// The 10-pixel triangle points at the label from the side the bar is docked on,
				// and it is drawn only for the active stage.
				if ("North".equals(constraints) || "South".equals(constraints)) {				
					int base = "North".equals(constraints) ? getHeight() : 0;
					int offset = "North".equals(constraints) ? -10 : 10;
					int center = getWidth() / 2;
						
					if (active) {
						g2.fillPolygon(new int[] {center, center - 10, center + 10}, new int[] {base + offset, base, base}, 3);
					}					
				}
				else {
					int base = "East".equals(constraints) ? 0 : getWidth();
					int offset = "East".equals(constraints) ? 10 : -10;
					int center = getHeight() / 2;
					
					if (active) {
						g2.fillPolygon(new int[] {base + offset, base, base}, new int[] {center, center - 10, center + 10}, 3);
					}
				}
			
				g2.dispose();
			}
		}
		
		/**
		 * Sets the active state of the component
		 * 
		 * @param active The new active state
		 */
		void setActive(boolean active) {
			this.active = active;
			// A stage stays enabled while it is active or reachable by a click; otherwise it is
			// shown disabled.
			setEnabled(active || clickable); 
			updateIcon();
		}
		
		void setIndex(int index) {
			this.index = index;
			updateIcon();
		}
		
		void setClickable(boolean clickable) {
			this.clickable = clickable;
			setEnabled(active || clickable);
			this.setCursor(clickable ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
			repaint();
		}
		
		@Override
		public Dimension getPreferredSize() {			
			Font original = getFont();
			// The size is measured with the bold font, so a label does not change size when it
			// becomes active and turns bold.
			setFont(original.deriveFont(Font.BOLD));
			
			Dimension dimension = super.getPreferredSize();
			
			setFont(original);
			
			return dimension;
		}
		
		private void updateIcon() {
			BufferedImage image = new BufferedImage(30, 30, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g2 = (Graphics2D) image.getGraphics();
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
			// The number is measured with the bold font even for inactive stages, so both states
			// center the same way.
			FontMetrics metrics = getFontMetrics(getFont().deriveFont(Font.BOLD));
			
			setForeground(active ? activeColor : inactiveColor);
			
			// Changing the font here also changes the label text between bold and plain, not just
			// the icon.
			setFont(active ? getFont().deriveFont(Font.BOLD) : getFont().deriveFont(Font.PLAIN));
			
			g2.setColor(getForeground());
			g2.setStroke(new BasicStroke(active ? 2 : 1));
			g2.setFont(active ? getFont().deriveFont(Font.BOLD) : getFont().deriveFont(Font.PLAIN));
			g2.drawOval(2, 2, 25, 25);
			// Centers the number on the circle drawn at (2,2) with size 25: about 14 across, plus
			// half of ascent minus descent down.
			g2.drawString(String.valueOf(index), 14 - SwingUtilities.computeStringWidth(metrics, String.valueOf(index)) / 2 + 1, 14 + (metrics.getAscent() - metrics.getDescent()) / 2 + 1);
			
			g2.dispose();
			
			setIcon(new ImageIcon(image));
			
			repaint();
		}
		
	}
	
	/**
	 * Serial version UID 
	 */
	private static final long serialVersionUID = -5819453811123593425L;
	
	/**
	 * The color of the current stage
	 */
	private Color activeColor = Color.LIGHT_GRAY;
	
	/**
	 * The color of the navigation mark
	 */
	private Color navigationMarkColor = Color.GRAY;

	/**
	 * Whether to display the navigation mark
	 */
	private boolean navigationMarkVisible = true;
	
	/**
	 * Whether to display the name of the stages
	 */
	private boolean stageNameVisible = true;
	
	/**
	 * constraints
	 */
	private String constraints = null;
	
	/**
	 * The observed flow control
	 */
	private final FlowControl<?> flowControl;
	
	/**
	 * The logo to display at the end of the stages
	 */
	private Icon logo = null;
	
	/**
	 * The reference to the last logo component
	 */
	private JLabel lastLogo = null;
	
	/**
	 * Reference to URL the logo points to
	 */
	private String logoURL = null;
	
	/**
	 * Creates a new SimpleFlowControlComponent with the given flow control
	 * 
	 * @param flowControl The {@link FlowControl} to monitor
	 */
	public SimpleFlowControlComponent(FlowControl<?> flowControl) {
		this(flowControl, BorderLayout.NORTH);
	}
	
	/**
	 * Creates a new SimpleFlowControlComponent with the given flow control and constraints
	 * 
	 * @param flowControl The {@link FlowControl} to monitor
	 * @param constraints The constraints to use
	 */
	public SimpleFlowControlComponent(FlowControl<?> flowControl, String constraints) {
		super();
		
		this.constraints = constraints;
		this.flowControl = flowControl;
		
		this.flowControl.addPropertyChangeListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				update();
			}
			
		});
		
		setLayout(new BoxLayout(this, BorderLayout.EAST.equals(constraints) || BorderLayout.WEST.equals(constraints) ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
	}
	
	public String getConstraints() {
		return constraints;
	}
	
	public void setConstraints(String constraints) {
		// this.constraints is used without a null check, so the constraints given to the
		// constructor must not be null.
		if (!this.constraints.equals(constraints)) {
			this.constraints = constraints;
			
			setLayout(new BoxLayout(this, BorderLayout.EAST.equals(constraints) || BorderLayout.WEST.equals(constraints) ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
			
			for (Component component : getComponents()) {
				if (component instanceof JLabel) {
					setConstraints(constraints, (JLabel) component);
				}
			}
			
		}
	}
	
	/**
	 * Updates the consistency of the component
	 */
	public void update() {		
		Stage<?> current = flowControl.getCurrentStage();		
		Stage<?>[] stages = flowControl.getAllStages();
		
		// Children are kept in this order: leading glue, one label per stage, trailing glue, then
		// the optional logo.
		boolean lastItemsMissing = false;
		
		// Two non-stage children when there is no logo, three when there is, with the glue at both
		// ends.
		int nonStageComponentCount = (lastLogo == null) ? 2 : 3;
		
		// When the number of stages has changed, the logo and trailing glue are removed and extra
		// stage labels are trimmed, so the tail is rebuilt below.
		if (getComponentCount() - nonStageComponentCount != stages.length) {
			if (lastLogo != null) {
				remove(lastLogo);
			}
			
			if (getComponentCount() > 1) {
				remove(getComponentCount() - 1);
			}
				
			while(getComponentCount() - 1 > stages.length) {
				remove(getComponentCount() - 1);
			}
			
			lastItemsMissing = true;			
		}
		
		// Leading glue is added only to an empty panel, so it stays at index 0 and stage i sits at
		// index i + 1.
		if (getComponentCount() == 0) {
			add(Box.createGlue());
		}
		
		
		for (int i = 0; i < stages.length; ++i) {
			if (i + 1 < getComponentCount()) {
				// This cast relies on the ordering above: every child between the leading glue and
				// the tail is a stage label.
				FlowControlStageComponent stageComponent = (FlowControlStageComponent) getComponent(i + 1);
				stageComponent.setText(stageNameVisible ? stages[i].getName() : "");
				stageComponent.setIndex(i + 1);
				stageComponent.setClickable(flowControl.isLegalTransition(flowControl.getCurrentStage(), stages[i]));
				stageComponent.setActive(stages[i] == current);
			}			
			else {
				add(new FlowControlStageComponent((FlowControl<Object>) flowControl, stageNameVisible ? stages[i].getName() : "", stages[i] == current, constraints, i + 1, flowControl.isLegalTransition(flowControl.getCurrentStage(), stages[i])));
			}						
		}
		
		// Trailing glue is put back only when the tail was removed above, so it is never
		// duplicated.
		if (lastItemsMissing) {
			add(Box.createGlue());
		}
		
		// Without a rebuild, an existing logo label stays in place and shows the current logo; a
		// rebuild creates a fresh one, and a cleared logo takes its label away.
		if (getLogo() != null && (lastItemsMissing || lastLogo == null)) {
			lastLogo = new JLabel(getLogo());
			lastLogo.setCursor(getLogoLink() == null ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			lastLogo.addMouseListener(new MouseAdapter() {
				
				@Override
				public void mouseClicked(MouseEvent e) {
					if (getLogoLink() != null && Desktop.isDesktopSupported()) {
						Desktop desktop = Desktop.getDesktop();
						
						if (desktop.isSupported(Desktop.Action.BROWSE)) {
							try {
								// Reads the link when clicked, so later calls to setLogoLink apply
								// to this label.
								desktop.browse(new URL(getLogoLink()).toURI());
							} catch (IOException | URISyntaxException e1) {
								// ignore the exception
							}
						}
						
					}
				}
				
			});
			
			setConstraints(constraints, lastLogo);
			
			add(lastLogo);			
		}
		else if (getLogo() == null) {
			if (lastLogo != null) {
				remove(lastLogo);
			}
			lastLogo = null;
		}
		else {
			lastLogo.setIcon(getLogo());
		}
		
		// Children were added or removed, so the layout is redone right away instead of waiting
		// for the next pass.
		invalidate();
		validate();
		repaint();
	}
	
	/**
	 * Returns the color of the current stage
	 * 
	 * @return The color of the current stage
	 */
	public Color getActiveColor() {
		return activeColor;
	}
	
	/**
	 * Sets the color of the current stage
	 * 
	 * @param newValue The color of the current stage
	 */
	public void setActiveColor(Color newValue) {
		Color oldValue = getActiveColor();
		
		activeColor = newValue;
		
		update();
		
		firePropertyChange(ACTIVE_COLOR, oldValue, newValue);
	}
	
	/**
	 * Returns the color of the navigation mark
	 * 
	 * @return The color of the navigation mark
	 */
	public Color getNavigationMarkColor() {
		return navigationMarkColor;
	}
	
	/**
	 * Sets the color of the navigation mark
	 * 
	 * @param newValue The new color of the navigation mark
	 */
	public void setNavigationMarkColor(Color newValue) {
		Color oldValue = getNavigationMarkColor();
		
		navigationMarkColor = newValue;
		
		update();
		
		firePropertyChange(NAVIGATION_MARK_COLOR, oldValue, newValue);
	}
	
	/**
	 * Returns if the navigation mark visible
	 * 
	 * @return true, if the navigation mark is visible
	 */
	public boolean isNavigationMarkVisible() {
		return navigationMarkVisible;
	}
	
	/**
	 * Sets whether the navigation mark should be visible
	 * 
	 * @param newValue true, if the navigation mark should be visible
	 */
	public void setNavigationMarkVisible(boolean newValue) {
		boolean oldValue = isNavigationMarkVisible();
		
		navigationMarkVisible = newValue;
		
		update();
		
		firePropertyChange(NAVIGATION_MARK_VISIBLE, oldValue, newValue);
	}
	
	/**
	 * Returns if the stage name is visible
	 * 
	 * @return true, if the stage name is visible
	 */
	public boolean isStageNameVisible() {
		return stageNameVisible;
	}
	
	/**
	 * Sets whether the stage name should be visible
	 * 
	 * @param newValue true, if the stage name should be visible
	 */
	public void setStageNameVisible(boolean newValue) {
		boolean oldValue = isStageNameVisible();
		
		stageNameVisible = newValue;
		
		update();
		
		firePropertyChange(STAGE_NAME_VISIBLE, oldValue, newValue);
	}
	
	/**
	 * Sets the logo it should be placed at the end of the flow control
	 * 
	 * @param logo The logo to use
	 */
	public void setLogo(Icon logo) {
		this.logo = logo;
		
		update();
	}
	
	/**
	 * Returns the logo used by the flow control
	 * 
	 * @return The logo used by the flow control
	 */
	public Icon getLogo() {
		return this.logo;
	}
	
	/**
	 * Sets the URL the logo should redirect to
	 * 
	 * @param url The URL the logo should redirect to
	 */
	public void setLogoLink(String url) {
		this.logoURL = url;
		
		if (lastLogo != null) {
			lastLogo.setCursor(url == null ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));	
		}		
	}
	
	/**
	 * Returns the URL the logo should redirect to if one is provided
	 * 
	 * @return The URL the logo should redirect to if one is provided
	 */
	public String getLogoLink() {
		return this.logoURL;
	}
	
	protected static void setConstraints(String constraints, JLabel label) {
		if (BorderLayout.NORTH.equals(constraints)) {
			label.setHorizontalTextPosition(SwingConstants.CENTER);
			label.setVerticalTextPosition(SwingConstants.BOTTOM);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setVerticalAlignment(SwingConstants.CENTER);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			label.setAlignmentY(Component.BOTTOM_ALIGNMENT);
			label.setBorder(BorderFactory.createEmptyBorder(10, 10, 15, 10));
		}
		else if (BorderLayout.EAST.equals(constraints)) {
			label.setHorizontalTextPosition(SwingConstants.RIGHT);
			label.setVerticalTextPosition(SwingConstants.CENTER);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			label.setVerticalAlignment(SwingConstants.CENTER);
			label.setAlignmentX(Component.LEFT_ALIGNMENT);
			label.setAlignmentY(Component.CENTER_ALIGNMENT);
			label.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 10));
		}
		else if (BorderLayout.SOUTH.equals(constraints)) {
			label.setHorizontalTextPosition(SwingConstants.CENTER);
			label.setVerticalTextPosition(SwingConstants.BOTTOM);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setVerticalAlignment(SwingConstants.BOTTOM);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			label.setAlignmentY(Component.BOTTOM_ALIGNMENT);
			label.setBorder(BorderFactory.createEmptyBorder(15, 10, 10, 10));
		}
		else if (BorderLayout.WEST.equals(constraints)) {
			label.setHorizontalTextPosition(SwingConstants.LEFT);
			label.setVerticalTextPosition(SwingConstants.CENTER);
			label.setHorizontalAlignment(SwingConstants.RIGHT);
			label.setVerticalAlignment(SwingConstants.CENTER);
			label.setAlignmentX(Component.RIGHT_ALIGNMENT);
			label.setAlignmentY(Component.CENTER_ALIGNMENT);
			label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 15));
		}
		
		// Labels that are not stage labels, such as the logo, get a 5-pixel border on every side,
		// replacing any side-specific border set above.
		if (!(label instanceof FlowControlStageComponent)) {
			label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}
		
		label.repaint();
	}

}
