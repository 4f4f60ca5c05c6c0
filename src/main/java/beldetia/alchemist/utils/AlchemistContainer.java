package beldetia.alchemist.utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Basic container class used within the algorithm. It is based on
 * JSplitPane and JTabbedPane. The container can be split to five
 * parts: north, south, east, west and center. If more than one
 * component is added to the same part, the part turns into a
 * JTabbedPane holding them as tabs.
 */
public class AlchemistContainer extends Container {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -5364026612008584491L;
	/**
	 * Splitter on north
	 */
	private final JSplitPane northSplitter;
	/**
	 * Splitter on east
	 */
	private final JSplitPane eastSplitter;
	/**
	 * Splitter on west
	 */
	private final JSplitPane westSplitter;
	/**
	 * Splitter on south
	 */
	private final JSplitPane southSplitter;
	/**
	 * Parent Map used in mapping various locations on the user interface
	 */
	private final Map<String, Container> parentMap;
	/**
	 * Divider size
	 */
	private final int dividerSize;
		
	/**
	 * Constructor instantiating all necessary fields.
	 */
	public AlchemistContainer() {
		
		this.northSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		this.eastSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		this.westSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		this.southSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		this.parentMap = new HashMap<String, Container>();
		// The splitter's default divider width is kept before reset() sets it to 0, so the
		// setXResizable methods can restore it.
		this.dividerSize = this.northSplitter.getDividerSize();
		
		reset();
		
	}
	
	/**
	 * Rebuilds the default layout of the five sides with empty panels.
	 */
	private void reset() {
	    
		// Nesting: north above (west | (center | east)) above south. Resize weights 0 and 1 keep
		// the side areas at their preferred size and give extra space to the center.
		setLayout(new BorderLayout());
		final JPanel northPanel = new JPanel(new BorderLayout());
		final JPanel southPanel = new JPanel(new BorderLayout());
		final JPanel eastPanel = new JPanel(new BorderLayout());
		final JPanel westPanel = new JPanel(new BorderLayout());
		final JPanel centerPanel = new JPanel(new BorderLayout());
		northPanel.setBorder(null);
		southPanel.setBorder(null);
		eastPanel.setBorder(null);
		westPanel.setBorder(null);
		centerPanel.setBorder(null);
		parentMap.put(BorderLayout.NORTH, northPanel);
		parentMap.put(BorderLayout.SOUTH, southPanel);
		parentMap.put(BorderLayout.EAST, eastPanel);
		parentMap.put(BorderLayout.WEST, westPanel);
		parentMap.put(BorderLayout.CENTER, centerPanel);
		
        // Dividers are hidden until a side is made resizable
        northSplitter.setDividerSize(0);
        eastSplitter.setDividerSize(0);
        westSplitter.setDividerSize(0);
        southSplitter.setDividerSize(0);
        northSplitter.setResizeWeight(0.);
        eastSplitter.setResizeWeight(1.0);
        westSplitter.setResizeWeight(0.0);
        southSplitter.setResizeWeight(1.0);
        northSplitter.setBorder(null);
        eastSplitter.setBorder(null);
        southSplitter.setBorder(null);
        westSplitter.setBorder(null);
        
        northSplitter.setTopComponent(northPanel);
        northSplitter.setBottomComponent(southSplitter);
        southSplitter.setTopComponent(westSplitter);
        southSplitter.setBottomComponent(southPanel);
        westSplitter.setLeftComponent(westPanel);
        westSplitter.setRightComponent(eastSplitter);
        eastSplitter.setLeftComponent(centerPanel);
        eastSplitter.setRightComponent(eastPanel);
        
        // The base add is called directly because this class overrides add to route components
        // into the sides.
        super.add(northSplitter, BorderLayout.CENTER);
        validate();
	    
	}
	
	//METHOD INHERITED FROM Container
	@Override
    public Component add(final Component comp) {
	    add(comp, BorderLayout.CENTER);
		return comp;
	}
	
	//METHOD INHERITED FROM Container
	@Override
    public Component add(final Component comp, final int index) {
	    add(comp, BorderLayout.CENTER, index);
		return comp;
	}
	
	//METHOD INHERITED FROM Container
	@Override
    public void add(final Component comp, final Object constraints) {
	    add(comp, constraints, -1);
	}
	
	//METHOD INHERITED FROM Container
	@Override
    public void add(final Component comp, final Object constraints, final int index) {
	    add(null, comp, constraints, index);
	}
	
    /**
     * Adds the element to the container.
     * @param name Name of the component
     * @param comp Component, which has to add to the container (JLabel, JPanel, JTabbedPane or JSplitPane)
     * @param constraints Element of the side to which the component has to add
     * @param index The index where to insert the tab
     */
	public void add(final String name, final Component comp, final Object constraints, final int index) {
		// Constraints are looked up by toString(); an unknown side finds no parent, so the
		// component is silently dropped.
		final Container parent = parentMap.get(constraints.toString());
		if (parent != null) {
		    final String newName = (name == null)?comp.getName():name;
		    // A side that already has tabs gets a new tab. A negative index appends; an unnamed
		    // component is titled "Page n" after the tab count.
		    if (parent instanceof JTabbedPane) {
		        ((JTabbedPane)parent).insertTab((newName == null)?("Page " + ((JTabbedPane)parent).getTabCount()):newName, 
				null, comp, null, (index < 0)?((JTabbedPane)parent).getTabCount():index);
		    } else if (parent instanceof JPanel) {
		        // The first component goes straight into the empty panel, so a side with a single
		        // component shows no tab strip.
		        if (parent.getComponentCount() < 1) {
		            if (newName != null) {
		                comp.setName(newName);
		            }
		            parent.add(comp, BorderLayout.CENTER);
		        } else {
		        	// On the second component, the existing children move into a new tab pane.
		        	// Adding them to tabs takes them out of the panel, which is why the loop works
		        	// on a copied array.
		        	final JTabbedPane tab = new JTabbedPane();
		            final Component[] comps = parent.getComponents();
		            for (int i = 0; i < comps.length; i++) {
		                final String title = comps[i].getName();
		                tab.addTab((title == null)?("Page " + tab.getTabCount()):title, comps[i]);
		            }
		            tab.insertTab((newName == null)?("Page " + tab.getTabCount()):newName, 
	    				null, comp, null, (index < 0)?tab.getTabCount():index);
		            parentMap.put(constraints.toString(), tab);
		            // The panel is not a direct child of this container, so this call has no
		            // effect; replacing the splitter component below is what swaps it out.
		            super.remove(parent);
		            // This uses equals on the raw constraints while the lookup above used
		            // toString(), so a non-String constraint whose text names a side can reach the
		            // exception branch after the map has already changed.
		            if (BorderLayout.CENTER.equals(constraints)) {
		                eastSplitter.setLeftComponent(parentMap.get(BorderLayout.CENTER));
		            } else if (BorderLayout.NORTH.equals(constraints)) {
		                northSplitter.setTopComponent(parentMap.get(BorderLayout.NORTH));
		                // A divider location of -1 makes the splitter go back to the preferred
		                // sizes of its components.
		                northSplitter.setDividerLocation(-1);
		            } else if (BorderLayout.SOUTH.equals(constraints)) {
		                southSplitter.setBottomComponent(parentMap.get(BorderLayout.SOUTH));
		                southSplitter.setDividerLocation(-1);
		            } else if (BorderLayout.EAST.equals(constraints)) {
		                eastSplitter.setRightComponent(parentMap.get(BorderLayout.EAST));
		                eastSplitter.setDividerLocation(-1);
		            } else if (BorderLayout.WEST.equals(constraints)) {
		                westSplitter.setLeftComponent(parentMap.get(BorderLayout.WEST));
		                westSplitter.setDividerLocation(-1);
		            } else {
		                throw new IllegalArgumentException(
		            		"Only BorderLayout.CENTER, BorderLayout.NORTH, BorderLayout.SOUTH, "
		            		+ "BorderLayout.EAST or BorderLayout.WEST can be accepted as a constraint.");
		            }
		        }
		    }
		}
		validate();
		repaint();
	}
	
	//METHOD INHERITED FROM Container
	@Override
    public Component add(final String name, final Component comp) {
	    return add(name, comp, BorderLayout.CENTER);
	}
	
	/**
     * Adds the element to the container.
     * @param name Name of the component
     * @param comp Component, which has to add to the container (JLabel, JPanel, JTabbedPane or JSplitPane)
     * @param constraints Element of the side to which the component has to add
     * @return the added component
     */
    public Component add(final String name, final Component comp, final Object constraints) {
        add(name, comp, constraints, -1);
        return comp;
    }

    /**
     * Removes the specified component from this container. If this results in a tabbed side becoming empty,
     * the side is replaced with an empty panel.
     * @param comp the component to be removed
     * @see    #add(String,Component)
     */
	@Override
    public void remove(final Component comp) {
	    final Container north = parentMap.get(BorderLayout.NORTH);
	    final Container south = parentMap.get(BorderLayout.SOUTH);
	    final Container east = parentMap.get(BorderLayout.EAST);
	    final Container west = parentMap.get(BorderLayout.WEST);
	    final Container center = parentMap.get(BorderLayout.CENTER);
	    // Checks every side, so a component is removed from whichever side holds it. A side
	    // emptied of all tabs gets a plain panel again, and the next add on it starts again with
	    // no tab strip.
	    if ((north != null) && (north.isAncestorOf(comp))) {
	        north.remove(comp);
	        if ((north instanceof JTabbedPane) && (((JTabbedPane)north).getTabCount() < 1)) {
	            parentMap.put(BorderLayout.NORTH, new JPanel(new BorderLayout()));
	            northSplitter.setTopComponent(parentMap.get(BorderLayout.NORTH));
	            northSplitter.setDividerLocation(-1);
	        }
	    }
	    if ((south != null) && (south.isAncestorOf(comp))) {
	        south.remove(comp);
	        if ((south instanceof JTabbedPane) && (((JTabbedPane)south).getTabCount() < 1)) {
	            parentMap.put(BorderLayout.SOUTH, new JPanel(new BorderLayout()));
	            southSplitter.setBottomComponent(parentMap.get(BorderLayout.SOUTH));
	            southSplitter.setDividerLocation(-1);
	        }
	        
	    }
	    if ((east != null) && (east.isAncestorOf(comp))) {
	        east.remove(comp);
	        if ((east instanceof JTabbedPane) && (((JTabbedPane)east).getTabCount() < 1)) {
	            parentMap.put(BorderLayout.EAST, new JPanel(new BorderLayout()));
	            eastSplitter.setRightComponent(parentMap.get(BorderLayout.EAST));
	            eastSplitter.setDividerLocation(-1);
	        }
	        
	    }
	    if ((west != null) && (west.isAncestorOf(comp))) {
	        west.remove(comp);
	        if ((west instanceof JTabbedPane) && (((JTabbedPane)west).getTabCount() < 1)) {
	            parentMap.put(BorderLayout.WEST, new JPanel(new BorderLayout()));
	            westSplitter.setLeftComponent(parentMap.get(BorderLayout.WEST));
	            westSplitter.setDividerLocation(-1);
	        }
	        
	    }
	    if ((center != null) && (center.isAncestorOf(comp))) {
	        center.remove(comp);
	        if ((center instanceof JTabbedPane) && (((JTabbedPane)center).getTabCount() < 1)) {
	            parentMap.put(BorderLayout.CENTER, new JPanel(new BorderLayout()));
	            // The center side does not reset its divider location, unlike the other sides.
	            eastSplitter.setLeftComponent(parentMap.get(BorderLayout.CENTER));
	            
	        }
	        
	    }
	}
	
	@Override
    public void remove(final int index) {
	    // Index-based removal only acts on center tabs; for a center panel without tabs it does
	    // nothing.
	    final Container center = parentMap.get(BorderLayout.CENTER);
	    if (center instanceof JTabbedPane) {
	        ((JTabbedPane)center).remove(index);
	    }
	}
	    
	@Override
    public void removeAll() {
	    // This rebuilds fresh empty side panels and reuses the splitters, which also hides all
	    // dividers again.
	    reset();
	}
	
	/**
	 * Sets the north side resizable. If it is set to true, the user
	 * can see the divider on the component.
	 * @param value True, if the north side has to be resizable, else false
	 */
	public void setNorthResizable(final boolean value) {
	    // Resizability is expressed only through divider width; the is-methods read it back as a
	    // width greater than zero.
	    northSplitter.setDividerSize(value?dividerSize:0);
	}
	
	/**
	 * Returns true, if the north side is resizable, else false.
	 *  
	 * @return True, if the component is resizable.
	 */
	public boolean isNorthResizable() {
	    return northSplitter.getDividerSize() > 0;
	}
	
	/**
	 * Sets the south side resizable. If it is set to true, the user
	 * can see the divider on the component.
	 * @param value True, if the south side has to be resizable, else false
	 */
	public void setSouthResizable(final boolean value) {
	    southSplitter.setDividerSize(value?dividerSize:0);
	}
	
	/**
	 * Returns true, if the south side is resizable, else false.
	 *  
	 * @return True, if the component is resizable.
	 */
	public boolean isSouthResizable() {
	    return southSplitter.getDividerSize() > 0;
	}
	
	/**
	 * Sets the east side resizable. If it is set to true, the user
	 * can see the divider on the component.
	 * @param value True, if the east side has to be resizable, else false
	 */
	public void setEastResizable(final boolean value) {
	    eastSplitter.setDividerSize(value?dividerSize:0);
	}
	
	/**
	 * Returns true, if the east side is resizable, else false.
	 *  
	 * @return True, if the component is resizable.
	 */
	public boolean isEastResizable() {
	    return eastSplitter.getDividerSize() > 0;
	}
	
	/**
	 * Sets the west side resizable. If it is set to true, the user
	 * can see the divider on the component.
	 * @param value True, if the west side has to be resizable, else false
	 */
	public void setWestResizable(final boolean value) {
	    westSplitter.setDividerSize(value?dividerSize:0);
	}
	
	/**
	 * Returns true, if the west side is resizable, else false.
	 *  
	 * @return True, if the component is resizable.
	 */
	public boolean isWestResizable() {
	    return westSplitter.getDividerSize() > 0;
	}
	
}
