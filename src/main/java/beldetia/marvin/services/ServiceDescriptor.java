package beldetia.marvin.services;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * A Service represents an external tool, which can be called by configuring its descriptor.
 * The configuration comprises:
 * <ul><li>a name, alias and description,</li>
 * <li> a corresponding method to execute, </li>
 * <li> a list of arguments, and </li>
 * <li> further named properties.</li></ul>
 * <p>
 * The handling of Services (i.e. execution) is provided by the {@link ServiceHandler}
 * returned by {@link #getServiceHandler()}.
 * </p>
 * <p>
 * Modifications of the properties and arguments are reported to the PropertyChangeListeners
 * registered on the {@link #getPropertyChangeSupport() PropertyChangeSupport} of the descriptor.
 * </p>
 */
public abstract class ServiceDescriptor {
	
	/** 
	 * Name of the property for the service name. 
	 * @see #getName()
	 * @see #setName(String)
	 */
	public static final String NAME = "name";
	/** 
	 * Name of the property for the service alias. 
	 * @see #getAlias()
	 * @see #setAlias(String)
	 */
	public static final String ALIAS = "alias";
	/** 
	 * Name of the property for the service description. 
	 * @see #getDescription()
	 * @see #setDescription(String)
	 */
	public static final String DESCRIPTION = "description";
	/** 
	 * Name of the property for the service arguments.
	 */
	public static final String ARGUMENTS = "arguments";	
	/** 
	 * Name of the property for the service method name. 
	 * @see #getMethodName()
	 * @see #setMethodName(String)
	 */
	public static final String METHOD = "method";	
	/** 
	 * Name of the property for the service URL. 
	 * @see #getURL()
	 * @see #setURL(String)
	 */
	public static final String URL = "url";

	/**
	 * Notifies PropertyChangeListeners about modifications in the descriptor.
	 */
	protected PropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this);
	/**
	 * Stores the properties of this service.
	 */
	private final Map<String, String> properties = new HashMap<String, String>();
	/**
	 * Stores the arguments of this service.
	 */
	private List<ServiceArgument<?>> arguments = new ArrayList<ServiceArgument<?>>();

	/**
	 * Icon returned by {@link #getIcon()}.
	 */
	private static final Icon serviceIcon = new ImageIcon(ServiceDescriptor.class.getResource("/com/beldetia/icons/marvin/service24.png"));

	/**
	 * Creates a new ServiceDescriptor.
	 */
	protected ServiceDescriptor() {
		// Every descriptor starts with a name, so getName never returns null unless setName(null)
		// is called later.
		properties.put(NAME, "Unnamed");
	}
	
	/**
	 * Sets a property of this ServiceDescriptor identified by its name.
	 * @param name name of the property
	 * @param value value of the property
	 */
	public void setProperty(String name, String value) {
		String oldValue = getProperty(name);
		properties.put(name, value);
		// Listeners are notified only when the old and new values differ; setting a property to
		// its current value fires no event.
		propertyChangeSupport.firePropertyChange(name, oldValue, value);
	}
	
	/**
	 * Returns the value of the property specified by its name,
	 * or null if no such property exists.
	 * @param name  name of the property.
	 * @return value of the property.
	 */
	public String getProperty(String name) {
		return properties.get(name);
	}
	
	/**
	 * Returns the names of the properties of this ServiceDescriptor.
	 * It includes the names of the set predefined properties 
	 * {@link #NAME}, {@link #ALIAS}, {@link #DESCRIPTION}, {@link #URL}, etc.
	 * @return names of the properties of the ServiceDescriptor.
	 */
	public String[] getPropertyKeys() {
		// The order of the keys follows the HashMap and is not stable, so toString lists
		// properties in no fixed order.
		return properties.keySet().toArray(new String[properties.size()]);
	}
	
	/**
	 * Returns the name of this service.
	 * @return the value of the property having the 
	 * predefined name {@link #NAME}.
	 */
	public String getName() {
		return getProperty(NAME);
	}
	
	/**
	 * Sets the name of this service.
	 * @param name sets the <b>name</b> for the value of a property 
	 * having the predefined name {@link #NAME}.
	 */
	public void setName(String name) {
		setProperty(NAME, name);
	}
	
	/**
	 * Returns the alias of this service.
	 * @return a brief name for the service if it is set;
	 * or <code>null</code>, if it is not set.
	 */
	public String getAlias() {
		return getProperty(ALIAS);
	}
	
	/**
	 * Sets the alias of this service.
	 * @param alias sets the <b>alias</b> for the value of a property 
	 * having the predefined name {@link #ALIAS}.
	 */
	public void setAlias(String alias) {
		setProperty(ALIAS, alias);
	}
	
	/**
	 * Returns the URL of this service.
	 */
	public String getURL() {
		return getProperty(URL);
	}
	
	/**
	 * Sets the URL of this Service.
	 */
	public void setURL(String url) {
		setProperty(URL, url);
	}
	
	/**
	 * Returns the name of this service method.
	 * @return the method to be executed by this service.
	 */
	public String getMethodName() {
		return getProperty(METHOD);
	}
	
	/**
	 * Sets the name of this service method.
	 * @param methodName the method to be executed as a service.
	 */
	public void setMethodName(String methodName) {
		setProperty(METHOD, methodName);
	}
		
	/**
	 * Returns the propertyChangeSupport of this ServiceDescriptor, which is used to 
	 * notify PropertyChangeListeners about modifications in the descriptor.
	 * @return the PropertyChangeSupport providing notification about changes in
	 * this ServiceDescriptor.
	 */
	public PropertyChangeSupport getPropertyChangeSupport() {
		return propertyChangeSupport;
	}
	
	/**
	 * Returns a list of the arguments of the service.
	 * @return the service arguments as an unmodifiable list containing the arguments in order.
	 * Clients must not modify this list; use setArgument(i, a) to replace the i-th argument
	 * or addArgument(a) to append argument a to the end of the list.
	 */
	public List<ServiceArgument<?>> getArguments() {
		return Collections.unmodifiableList(arguments);
	}

	/**
	 * Returns the number of the arguments of this service.
	 * @return number of arguments in this service.
	 */
	public int getArgumentCount() {
		return arguments.size();
	}

	/**
	 * Returns the argument at the specified position of the argument-list.
	 * @param index index of the argument
	 * @return the argument at the given index <b>index</b> in the list of arguments.
	 */
	public ServiceArgument<?> getArgument(int index) {
		return arguments.get(index);
	}

	/**
	 * Appends the given argument to the end of the list of the arguments.
	 * @param argument argument that is added to the end of the list of arguments.
	 */
	public void addArgument(ServiceArgument<?> argument) {
		// The old value is a copy of the list taken before the change, so it keeps the previous
		// contents and an event is fired whenever the list differs.
		List<ServiceArgument<?>> oldValue = Collections.unmodifiableList(new ArrayList<ServiceArgument<?>>(arguments));
		arguments.add(argument);
		propertyChangeSupport.firePropertyChange(ARGUMENTS, oldValue, getArguments());
	}

	/**
	 * Replaces the argument at the given position of the list of the arguments
	 * with the given argument.
	 * @param index index of the argument that will be replaced
	 * @param argument argument that is added
	 */
	public void setArgument(int index, ServiceArgument<?> argument) {
		List<ServiceArgument<?>> oldValue = Collections.unmodifiableList(new ArrayList<ServiceArgument<?>>(arguments));
		arguments.set(index, argument);
		propertyChangeSupport.firePropertyChange(ARGUMENTS, oldValue, getArguments());
	}

	/**
	 * Removes the argument at the given position from the list of the arguments.
	 * @param index index of the removable argument;
	 * @return the removed argument.
	 */
	public ServiceArgument<?> removeArgument(int index) {
		List<ServiceArgument<?>> oldValue = Collections.unmodifiableList(new ArrayList<ServiceArgument<?>>(arguments));
		ServiceArgument<?> removed = arguments.remove(index);
		propertyChangeSupport.firePropertyChange(ARGUMENTS, oldValue, getArguments());
		return removed;
	}
	
	/**
	 * Returns the service icon, an image that represents the service
	 * in the graphical user interface.
	 * @return the icon of the service.
	 */
	public Icon getIcon(){
		return serviceIcon;
	}
	
	/**
	 * Sets up the textual description of the service.
	 * @param description text describing the service.
	 */
	public void setDescription(String description) {
		setProperty(DESCRIPTION, description);
	}
	
	/**
	 * Returns the textual description/info about the service.
	 * @return textual description describing the service; or,
	 * if it does not exists, an Html-formatted
	 * description of the list of the properties
	 */
	public String getDescription() {
		// A description set explicitly to null still takes this branch and returns null instead of
		// generating the HTML text.
		if (properties.containsKey(DESCRIPTION)) {
			return getProperty(DESCRIPTION);
		} else {
			// Generate  a descriptor Html from the properties
			StringBuilder descriptionhtml = new StringBuilder("<html><body><b>");
			descriptionhtml.append(getSimpleName());
			descriptionhtml.append("</b><br>");
			List<String> keyList = new ArrayList<String>(Arrays.asList(getPropertyKeys()));
			keyList.remove(ALIAS);
			keyList.remove(NAME);
			// Skipped because this key is not meant to be shown in the generated description.
			keyList.remove("descriptor");
			// The keys are sorted so the generated text is stable despite the HashMap order.
			Collections.sort(keyList);
			for (String key: keyList) {
				// Skip empty values
				if (properties.containsKey(key) && getProperty(key) != null && getProperty(key).trim().length() > 0) {
					descriptionhtml.append("<b>");
					descriptionhtml.append(key.toLowerCase());
					descriptionhtml.append(":</b> ");
					// Property values are inserted into the HTML without escaping.
					descriptionhtml.append(getProperty(key));
					descriptionhtml.append("<br>");
				}
			}
			descriptionhtml.append("</body></html>");
			return descriptionhtml.toString();
		}
	}
	
	/**
	 * Returns a short name for the ServiceDescriptor.
	 * @return the text "Service".
	 */
	public String getSimpleName() {
		return "Service";
	}

	/**
	 * Returns a textual representation of this ServiceDescriptor,
	 * containing the properties and arguments.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getSimpleName());
		sb.append(" [");
		String[] keys = getPropertyKeys();
		for (int i = 0; i < keys.length; i++) {
			sb.append(keys[i]);
			sb.append("=\"");
			sb.append(getProperty(keys[i]));
			sb.append("\", ");
		}
		sb.append("arguments=[");
		for (int i = 0; i < getArgumentCount(); i++) {
			sb.append(getArgument(i));
			// A comma is added only between arguments, not after the last one.
			if (i + 1 < getArgumentCount()) {
				sb.append(", ");
			}
		}
		sb.append("]]");
		return sb.toString();
	}

	/**
	 * Returns whether the service is available in the current environment.
	 * Always returns true except redefined in the implementing class.
	 * @return true, if the service can be used in the current environment.
	 */
	public boolean isAvailable() {
		return true;
	}
	
	/**
	 * Returns the ServiceHandler that handles this specific type of
	 * implementation of ServiceDescriptor, e.g. runs the configured service.
	 * @return the implementation of ServiceHandler that handles the implementing ServiceDescriptor.
	 */
	public abstract ServiceHandler<? extends ServiceDescriptor> getServiceHandler();
}
