package com.beldetia.alchemist.wizard;

import com.beldetia.alchemist.framework.features.profile.Profile;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all profile implementations which represents one and 
 * unique workflow state and persist the name of the profile.
 * 
 * @param <T>  the workflow state
 */

public abstract class WizardProfile<T> implements Cloneable
{
	public static enum Mode {Blank, LastUsed, Custom};

	public static final String LAST_USED_PROFILE = "Last Used";
	public static final String BLANK_PROFILE = "Blank";

	private Map<String, Mode> settings = new HashMap<String, Mode>(); 
	private T state = null;
	
	
	/**
	 * Constructor.
	 * 
	 * @param state the workflow state
	 * @throws IllegalArgumentException  if subclass is not annotated with 
	 *                                   <em>Profile</em> annotation
	 */
	protected WizardProfile(T state)
	{
		// Checked on the runtime class, so every concrete subclass must carry @Profile itself; a
		// missing annotation fails construction rather than later lookup.
		if (!getClass().isAnnotationPresent(Profile.class))
		{
			throw new IllegalArgumentException("Subclass must be annotated with @Profile.");
		}
		this.state = state;
	}

	/**
	 * Returns name of the profile which is unique.
	 * 
	 * @return the name of the profile
	 */
	public abstract String getName();
	
	/**
	 * Sets or changes the name of the profile.
	 * 
	 * @param name the new name of the profile
	 */
	public abstract void setName(String name);
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public WizardProfile<T> clone()
	{
		WizardProfile<T> clone = null;
		try
		{
			// Shallow copy: the clone shares the same workflow state object; only the settings map
			// is replaced below.
			clone = (WizardProfile<T>) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// this cannot happens
		}

		if (clone != null)
		{
			// A fresh map keeps mode changes on the clone from leaking into this profile and back.
			clone.settings = new HashMap<String, Mode>();
			for (String key: settings.keySet())
			{
				clone.settings.put(key, settings.get(key));
			}
		}
		return clone;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder(getClass().getName());
		builder.append('[');
		// Keys are sorted so the output is stable regardless of hash order, e.g. "a=Blank,
		// b=Custom".
		String[] keys = settings.keySet().toArray(new String[settings.size()]);
		Arrays.sort(keys);
		for (int i = 0; i < keys.length; i++)
		{
			builder.append(keys[i]);
			builder.append('=');
			builder.append(settings.get(keys[i]));
			if (i + 1 < keys.length)
				builder.append(", ");
		}
		// The separator before "name=" is added only when at least one setting was printed.
		if (keys.length > 0)
			builder.append(", ");
		
		builder.append("name=");
		builder.append(getName());
		
		builder.append(", state=");
		builder.append(getWorkflowState());
		
		builder.append(']');
		
		return builder.toString();
	}
	
	/**
	 * Returns if this profile is reserved or not.The {@link #BLANK_PROFILE} and
	 * {@link #LAST_USED_PROFILE} profiles are reserved. 
	 * 
	 * @return <b>true</b> if this profile is reserved or not
	 */
	public boolean isReserved()
	{
		// Reservation depends only on the current name, so renaming a profile to "Blank" or "Last
		// Used" makes it reserved.
		return BLANK_PROFILE.equals(getName()) || LAST_USED_PROFILE.equals(getName());
	}
	
	/**
	 * Use this method in the subclass to define a behavior when workflow inits
	 * stage transition and profile has been applied. Mode says how the field 
	 * should init.
	 * 
	 * @param key the identifier of the field
	 * @param value the mode of the field
	 */
	protected void setMode(String key, Mode value)
	{
		settings.put(key, value);
	}
	
	/**
	 * Says what should happen to this field when the profile is applied.<br><br>
	 * 
	 * Default is {@link Mode#Blank}.
	 * 
	 * @param key the identifier of the field
	 * @return the mode
	 */
	protected Mode getMode(String key)
	{
		// A key mapped to null is treated the same as an absent key, both yielding Blank.
		if (settings.containsKey(key))
		{
			Mode mode = settings.get(key);
			if (mode != null)
				return mode;
		}
		return Mode.Blank;
	}
	
	/**
	 * Returns the workflow state.
	 * 
	 * @return the workflow state
	 */
	protected T getWorkflowState()
	{
		return state;
	}

	/**
	 * Sets the workflow state.
	 * 
	 * @param state the new workflow state
	 */
	protected void setWorkflowState(T state)
	{
		this.state = state;
	}

	@SuppressWarnings("unchecked")
	public static <T> WizardProfile<T> convertToBlankProfile(WizardProfile<T> profile)
	{
		// Only public methods are found, including inherited ones, so protected setMode is never
		// matched here.
		Method[] methods = profile.getClass().getMethods();
		for (Method method : methods)
		{
			// Every public void method taking a single Mode is treated as a per-field mode setter
			// and called with Blank.
			if ((void.class.equals(method.getReturnType()) || Void.class.equals(method.getReturnType())) && (method.getParameterTypes().length == 1) && (Mode.class.equals(method.getParameterTypes()[0])))
			{
				try
				{
					// Failures from any matched setter are ignored, so one failing setter does not
					// stop the rest or the rename.
					method.invoke(profile, Mode.Blank);
				}
				catch (Exception e)
				{
				}
			}
		}
		// Converts the given instance in place and returns the same object, not a copy.
		profile.setName(BLANK_PROFILE);
		return profile;
	}

	@SuppressWarnings("unchecked")
	public static <T> WizardProfile<T> convertToLastUsedProfile(WizardProfile<T> profile)
	{
		Method[] methods = profile.getClass().getMethods();
		for (Method method : methods)
		{
			// Same matching rule as the blank conversion, but every setter receives LastUsed.
			if ((void.class.equals(method.getReturnType()) || Void.class.equals(method.getReturnType())) && (method.getParameterTypes().length == 1) && (Mode.class.equals(method.getParameterTypes()[0])))
			{
				try
				{
					method.invoke(profile, Mode.LastUsed);
				}
				catch (Exception e)
				{
				}
			}
		}
		// In-place rename makes the profile reserved, so it can no longer be saved or deleted in
		// the editor.
		profile.setName(LAST_USED_PROFILE);
		return profile;
	}
}
