package beldetia.alchemist.configbuilder;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.SwingPropertyChangeSupport;

import org.dom4j.Element;

/**
 * Base class for all configuration objects which can be displayed and edited in the ConfigBuilder panel.<br>
 * Changes of its values are reported to listeners via property change events.
 */
@SuppressWarnings("serial")
public abstract class ConfigElement implements Transferable, Cloneable {

 public static final DataFlavor FLAVOR = new DataFlavor(ConfigElement.class, "ConfigElement");


  /**
   *  key value of {@see ConfigElement}'s {@see PropertyChangeSupport} which is send upon modification of its validity
   */
  public static final String PROPERTY_KEY_VALID = "ConfigElement_Valid";

  /**
   *  key value of {@see ConfigElement}'s {@see PropertyChangeSupport} which is send upon modification of internal editable flag
   */
  public static final String PROPERTY_KEY_EDITABLE = "ConfigElement_editable";

  /**
   *  key value of {@see ConfigElement}'s {@see PropertyChangeSupport} which is send upon modification of ID value
   */
  public static final String PROPERTY_KEY_ID = "ConfigElement_id";

  /**
   *  key value of {@see ConfigElement}'s {@see PropertyChangeSupport} which is send upon modification of name value
   */
  public static final String PROPERTY_KEY_NAME = "ConfigElement_name";

  /**
   *  key value of {@see ConfigElement}'s {@see PropertyChangeSupport} which is send upon modification of icon value
   */
  public static final String PROPERTY_KEY_ICON = "ConfigElement_icon";

  /**
   *  key value of {@see ConfigElement}'s {@see PropertyChangeSupport} which is send upon modification of disabledIcon value
   */
  public static final String PROPERTY_KEY_DISABLEDICON = "ConfigElement_disabledicon";

  /**
  *  key value of {@see ConfigElement}'s {@see PropertyChangeSupport} for the default icon
  */
  public static final String PROPERTY_KEY_DEFAULTICON = "ConfigElement_defaulticon";

  /**
   *  key value of {@see ConfigElement}'s {@see PropertyChangeSupport} which is send upon modification of tooltip value
   */
  public static final String PROPERTY_KEY_TOOLTIP = "ConfigElement_tooltip";

  /**
   *  key value of {@see ConfigElement}'s {@see PropertyChangeSupport} which is send upon modification of helpText value
   */
  public static final String PROPERTY_KEY_HELPTEXT = "ConfigElement_helptext";


	//---- Values -----
	/** Unique ID of this config element within the same type */
	private String id = null;
	/** Name of this config element */
	private String name = null;
	/** Normal icon to display maybe for subclasses this should be the "valid" icon */
	private Icon icon = null;
	private ImageIcon disabledIcon = null;
	/** Alternative icon to display when this element is invalid. */
	private ImageIcon invalidIcon = null;
	/** Tooltip text to display for this element */
	private String tooltip = null;
	/** Description text for this element, see {@see ConfigElement#getHelpText()} */
	private String helpText= null;
	/** Group names this element belongs to */
	private List<String> groups = null;
	/** Tags defined for this element */
	private List<String> tags = null;

	private SwingPropertyChangeSupport propertyChangeSupport = null;

	private boolean editable = true;
	private boolean valid = false;
	private boolean licensed = true;	// by default it shows up
	private String license = null;

	public ConfigElement() {
		this("Undefined");
	}

	public ConfigElement(String id) {
		this(id, "Unnamed");
	}

	public ConfigElement(String id, String name) {
		this(id, name, null);
	}
	public ConfigElement(String id, String name, Icon icon) {
		this(id, name, icon, "");
	}

	public ConfigElement(String id, String name, Icon icon, String tooltip) {
		this(id, name, icon, tooltip, "");
	}

	public ConfigElement(String id, String name, Icon icon, String tooltip, String helpText) {
		this(id, name, icon,null, tooltip, helpText);
	}

	public ConfigElement(String id, String name, Icon icon, ImageIcon disabledIcon, String tooltip, String helpText) {
		// A missing warning image leaves invalidIcon null, so getIcon returns null for invalid
		// elements.
		URL invalidIconURL = ConfigElement.class.getResource("/beldetia/alchemist/images/warning24.png");
		if (invalidIconURL!=null) {
			invalidIcon = new ImageIcon(invalidIconURL);
		}

		this.id = id;
		this.name = name;
		this.icon = icon;
		this.disabledIcon = disabledIcon;
		this.tooltip = tooltip;
		this.helpText = helpText;

		// Listener support is created in the constructor because every setter fires through it
		// without a null check.
		setPropertyChangeSupport(new SwingPropertyChangeSupport(this));
		groups = new ArrayList<String>();
		tags = new ArrayList<String>();
	}

	//---- Getters / setters -----

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_NAME, oldName, name);
		validate();
	}

	/**
	 * Returns the default icon if this element is valid, otherwise the invalid icon.
	 */
	public Icon getIcon() {
		// The disabled icon plays no part here; only validity chooses between the default and
		// invalid icons.
		return isValid() ? getDefaultIcon() : invalidIcon;
	}


	public ImageIcon getDisabledIcon() {
		return disabledIcon;
	}

	public void setDisabledIcon(ImageIcon disabledIcon){
		ImageIcon oldDisabledIcon = this.disabledIcon;
		this.disabledIcon = disabledIcon;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_DISABLEDICON, oldDisabledIcon, disabledIcon);
	}
	/**
	 * Sets the icon to show for this ConfigElement.
	 * @param icon
	 */
	public void setDefaultIcon(Icon icon) {
		Icon oldIcon = this.icon;
		this.icon = icon;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_ICON, oldIcon, icon);
	}
	/**
	 *
	 * @return	The default icon which should be active if .isValid() is true.
	 */
	public Icon getDefaultIcon() {
		return icon;
	}


	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		String oldTooltip = this.tooltip;
		this.tooltip = tooltip;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TOOLTIP, oldTooltip, tooltip);
		validate();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		String oldId = this.id;
		this.id = id;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_ID, oldId, id);
		validate();
	}

	/**
	 * @return	HTML formatted description text
	 */
	public String getHelpText() {
		return helpText;
	}

	/**
	 * Sets helptext which will be displayed in the tooltip.
	 * @param helpText	HTML formatted description text
	 */
	public void setHelpText(String helpText) {
		String oldHelpText = this.helpText;
		this.helpText = helpText;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_HELPTEXT, oldHelpText, helpText);
		validate();
	}


	public boolean isEditable() {
		return this.editable;
	}

	public void setEditable(boolean editable) {
		boolean oldEditable = this.editable;
		this.editable = editable;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_EDITABLE, oldEditable, editable);
		validate();
	}


	//---- Transferable interface -----

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (isDataFlavorSupported(flavor)) {
			// The element itself is transferred, not a copy, so a drop target receives the same
			// instance.
			return this;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {FLAVOR};
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Flavors are matched by MIME type only, not by representation class.
		return flavor.isMimeTypeEqual(ConfigElement.FLAVOR);
	}

	//---- Listeners -----

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		getPropertyChangeSupport().addPropertyChangeListener(listener);
	}
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getPropertyChangeSupport().addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		getPropertyChangeSupport().removePropertyChangeListener(listener);
	}
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getPropertyChangeSupport().removePropertyChangeListener(propertyName, listener);
	}

	//---- Validity -----

	public boolean isValid() {
		return valid;
	}
	/**
	 * Setter which will fire and event if state is different
	 * @param valid
	 */
	protected void setValid(boolean valid) {
		boolean oldValue = isValid();
		this.valid = valid;
	  // PropertyChangeSupport drops events whose old and new values are equal, so only real
	  // changes reach listeners.
	  getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_VALID, oldValue, valid);
	}

	/**
	 * Called by the setters of this element to update its validity.
	 * <p>
	 * Subclasses implement their custom validity here.
	 * </p>
	 */
	protected abstract void validate();


	//---- WriteReadIO -----

	public void store(Element parent) {
		store(parent, getId());
	}

	protected Element store(Element parent, String xmlTag) {

		// The element id is used as the XML tag name, so it must be a valid XML name.
		Element e = parent.addElement(xmlTag);
		e.addAttribute("ID", getId());
		if (hasGroups()) {
			StringBuffer buff = new StringBuffer();
			String[] groups = this.groups.toArray(new String[]{});
			// Groups are joined with commas and no trailing comma, for example "a,b,c"; this
			// relies on hasGroups so the array is never empty.
			for (int i=0; i<groups.length-1; i++) {
				buff.append(groups[i]).append(',');
			}
			buff.append(groups[groups.length-1]);
			e.addAttribute("Groups", buff.toString());
		}
		return e;
	}


	public abstract boolean isDefault();

	/**
	 * Adds this element to the specified group
	 * @param groupName
	 */
	public void addGroup(String groupName) {
		// Duplicate group names are ignored, while duplicate tags are kept.
		if (!groups.contains(groupName)) {
			groups.add(groupName);
		}
	}
	/**
	 * @return The group names this element belongs to
	 */
	public String[] getGroups() {
		return groups.toArray(new String[]{});
	}
	public boolean hasGroup(String groupName) {
		return groups.contains(groupName);
	}
	public boolean hasGroups() {
		return !groups.isEmpty();
	}
	//---- Tagging -----
	/**
	 * Adds the specified tag.
	 * @param tag
	 */
	public void addTag(String tag) {
		tags.add(tag);
	}
	/**
	 * @return The tags.
	 */
	public String[] getTags() {
		return tags.toArray(new String[]{});
	}
	public boolean hasTag(String tag) {
		return tags.contains(tag);
	}
	public boolean hasTags() {
		return !tags.isEmpty();
	}

	public boolean isLicensed() {
		return licensed;
	}
	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}
	public String getLicenseName() {
		return this.license;
	}
	public void setLicenseName(String licenseName) {
		this.license = licenseName;
	}

	/**
	 * @deprecated  prefer {@see #clone()}
	 */
	@Deprecated
	public ConfigElement cloneElement(){
	  try{
	    return this.clone();
	  }catch(	CloneNotSupportedException e){
	    // Returns null when cloning fails, so callers must check for null.
	    return null;
	  }
	}

	public void setPropertyChangeSupport(SwingPropertyChangeSupport propertyChangeSupport) {
		this.propertyChangeSupport = propertyChangeSupport;
	}

	public SwingPropertyChangeSupport getPropertyChangeSupport(){
	  return propertyChangeSupport;
	}

	public ConfigElement clone() throws CloneNotSupportedException {
	  // The shallow copy gets its own groups and tags lists, copied from the original.
	  ConfigElement clone = (ConfigElement) super.clone();
	  clone.groups = new ArrayList<String>(groups);
	  clone.tags = new ArrayList<String>(tags);
	  // reinitialize listeners
	  clone.propertyChangeSupport = new SwingPropertyChangeSupport(clone);
	  return clone;
	}
}
