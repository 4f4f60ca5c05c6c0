package beldetia.marvin.services;

/**
 * Represents an argument of a service.<br>
 * An argument can contain a constant or can be evaluated at runtime.
 * For further information check {@link beldetia.marvin.services.ServiceDescriptor}.
 * 
 */
public class ServiceArgument<T> {
	
	/**
	 * class of the value
	 */
	protected Class<T> type = null;
	
	/**
	 * the value of the argument or expression how to create the value
	 */
	protected T value = null;
	
	/**
	 * whether the value is a constant initially
	 */
	protected final boolean constant;
	
	/**
	 * name of this service argument
	 */
	protected String name = "Unnamed";
	
	/**
	 * alias of this service argument
	 */
	protected String alias = null;
	
	
	/**
	 * Creates a constant argument.
	 * The value is always constant, and the name is set to "Unnamed".
	 * @param <T>   the type of the argument
	 * @param value the value
	 * @return a new instance of ServiceArgument being constant.
	 * 
	 */
	public static <T> ServiceArgument<T> createArgument(T value) {
		return createArgument("Unnamed", value);
	}

	/**
	 * Creates a constant argument.
	 * The value is always constant.
	 * @param <T>   the type of the argument
	 * @param name  the name of the argument
	 * @param value the value
	 * @return a new instance of ServiceArgument being constant.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static <T> ServiceArgument<T> createArgument(String name, T value) {
		// The type comes from the runtime class of the value, so a null value throws
		// NullPointerException here; use createArgumentAs to give the type explicitly.
		ServiceArgument<T> argument = new ServiceArgument<T>((Class<T>)value.getClass(), value, true);
		argument.setName(name);
		return argument;
	}
	
	/**
	 * Creates a constant argument.
	 * The value is always constant, and the name is set to "Unnamed".
	 * @param <T> the type of the argument
	 * @param value the value
	 * @param type the type of the argument
	 * @return a new instance of ServiceArgument being constant.
	 * 
	 */
	public static <T> ServiceArgument<T> createArgumentAs(T value, Class<T> type) {
		return createArgumentAs("Unnamed", value, type);
	}
	
	/**
	 * Creates a constant argument.
	 * The value is always constant.
	 * @param <T> the type of the argument
	 * @param name the name of the argument
	 * @param value the value
	 * @param type the type of the argument
	 * @return a new instance of ServiceArgument being constant.
	 * 
	 */
	public static <T> ServiceArgument<T> createArgumentAs(String name, T value, Class<T> type) {
		ServiceArgument<T> argument = new ServiceArgument<T>(type, value, true);
		argument.setName(name);
		return argument;
	}

	/**
	 * Creates a new ServiceArgument.
	 * Whether the argument is constant is initialized by the value being or not being null.
	 * @param type the type of the value
	 * @param value the value
	 */
	protected ServiceArgument(Class<T> type, T value) {
		// A null value marks the argument as not constant, meaning its value is expected to be
		// produced later.
		this(type, value, value != null);
	}
	
	/**
	 * Creates a new ServiceArgument
	 * @param type the type of the value
	 * @param value the value
	 * @param constant whether the argument is constant
	 */
	protected ServiceArgument(Class<T> type, T value, boolean constant) {
			this.type = type;
			this.value = value;
			this.constant = constant;
	}
	
	/**
	 * Returns the type of this argument;
	 */
	public Class<T> getType() {
		return type;
	}
	
	/**
	 * Sets the type to the given value.
	 * @param argumentType the type of the argument
	 */
	public void setType(Class<T> argumentType) {
		this.type = argumentType;
	}
	
	/**
	 * Returns the value of the argument.
	 * @return value of the argument
	 */
	public T getValue() {
		return value;
	}
	
	/**
	 * Set the value of the argument.
	 * @param value the value
	 */
	public void setValue(T value) {
		this.value = value;
	}
	
	/**
	 * Checks if the argument properly configured and valid.
	 * @return true if the argument properly configured and valid
	 */
	public boolean isValid() {
		// Only the presence of a type is checked here; subclasses add their own checks on top of
		// this one.
		return (getType() != null);
	}
	
	/**
	 * Returns the name of this argument.
	 * @return name of this argument.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name of this argument.
	 * @param name of this argument.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the alias of this argument.
	 * @return alias of this argument.
	 */
	public String getAlias() {
		return alias;
	}
	
	/**
	 * Sets the alias of this argument.
	 * @param alias of this argument.
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	/**
	 * Returns the textual representation of this argument 
	 * in the format "<value> as <type-name>".
	 */
	@Override
	public String toString() {
		StringBuilder javabuilder = new StringBuilder();
		// A null value is written as the text "null".
		javabuilder.append(getValue());
		javabuilder.append(" as ");
		javabuilder.append(getType() == null ? "null" : getType().getName());
		return javabuilder.toString();
	}
	
	/**
	 * Creates a ServiceArgument with the type of the ServiceArgument
	 * and the value specified by the string representation.
	 * @param value String representation of the value to be set for the constant valued
	 * ServiceArgument; If it is null, then this method returns a null value.
	 * If the given string representation cannot be parsed to the specified type of the
	 * ServiceArgument, then an appropriate default value is set for the ServiceArgument.
	 * @param argumentClass Class of the ServiceArgument. If the given class is null
	 * or not supported then this method returns a null value.
	 * @return the ServiceArgument of the specified type having the value given by <b>value</b>. 
	 * If the argument <b>value</b> is null or the type is null, then returns null 
	 */
	public static ServiceArgument<?> createConstantFromString(String value, Class<?> argumentClass) {
		ServiceArgument<?> argument = null;
		if (value != null) {
			// The String comparison goes first and uses argumentClass as the parameter of equals,
			// so a null argumentClass matches no branch and the method returns null.
			if (String.class.equals(argumentClass)) {
				argument = createArgumentAs(value, String.class);
			} else {
				if (Integer.class.equals(argumentClass)) {
					// Unparsable text falls back to 0 rather than failing. For example, "abc"
					// gives 0, and so does "2147483648", which overflows an int.
					Integer i = new Integer(0);
					try {
						i = Integer.valueOf(value);
					} catch (NumberFormatException nfe) {
						// keep the default value
					}
					argument = createArgumentAs(i, Integer.class);
				} else if (Long.class.equals(argumentClass)) {
					Long l = new Long(0);
					try {
						l = Long.valueOf(value);
					} catch (NumberFormatException nfe) {
						// keep the default value
					}
					argument = createArgumentAs(l, Long.class);
				} else if (Float.class.equals(argumentClass)) {
					Float f = new Float(0.0f);
					try {
						f = Float.valueOf(value);
					} catch (NumberFormatException nfe) {
						// keep the default value
					}
					argument = createArgumentAs(f, Float.class);				
				} else if (Double.class.equals(argumentClass)) {
					Double d = new Double(0.0);
					try {
						d = Double.valueOf(value);
					} catch (NumberFormatException nfe) {
						// keep the default value
					}
					argument = createArgumentAs(d, Double.class);
				} else if (Boolean.class.equals(argumentClass)) {
					// Boolean.valueOf returns true only for "true" in any letter case; every other
					// text gives false.
					argument = createArgumentAs(Boolean.valueOf(value), Boolean.class);
				}
			}
		}
		return argument;
	}


}
