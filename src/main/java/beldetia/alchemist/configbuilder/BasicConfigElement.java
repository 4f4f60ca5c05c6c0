/*
 * A concrete config element that is always valid and always reports itself as default. Its shorter
 * constructors fill in placeholder id, name, icon, tooltip and help text, and all of them chain to
 * the five-argument one.
 */
package beldetia.alchemist.configbuilder;

import javax.swing.Icon;

/**
 * Minimal implemenation which is always valid.
 */
@SuppressWarnings("serial")
public class BasicConfigElement extends ConfigElement {

	protected boolean licensed = false;

	public BasicConfigElement() {
		this("Undefined");
	}

	public BasicConfigElement(String id) {
		this(id, "Unnamed");
	}

	public BasicConfigElement(String id, String name) {
		this(id, name, null);
	}

	public BasicConfigElement(String id, String name, Icon icon) {
		this(id, name, icon, "");
	}

	public BasicConfigElement(String id, String name, Icon icon, String tooltip) {
		this(id, name, icon, tooltip, "");
	}

	public BasicConfigElement(String id, String name, Icon icon, String tooltip, String helpText) {
		super(id, name, icon, tooltip, helpText);
		// Runs after the superclass constructor, whose valid flag starts false, so every new
		// element starts valid and fires one validity change.
		validate();
	}

	@Override
	public boolean isDefault() {
		return true;
	}

	@Override
	protected void validate() {
		setValid(true);
	}

	@Override
	public BasicConfigElement clone() throws CloneNotSupportedException {
		// super.clone gives the copy its own group and tag lists and a new change support without
		// listeners, so the setter calls below notify nobody.
		BasicConfigElement element = (BasicConfigElement) super.clone();
		element.setLicensed(isLicensed());
		element.setEditable(isEditable());
		return element;
	}


}
