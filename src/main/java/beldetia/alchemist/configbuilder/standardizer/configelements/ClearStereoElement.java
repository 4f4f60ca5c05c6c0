/*
 * Configures the ClearStereo standardizer step with three flags that choose which stereo features
 * are cleared: Chirality, DoubleBond and SingleUpOrDownBond, with the first two on by default.
 * Each setter fires a change event under the same name that store writes into the Type list, then
 * re-runs validate, which requires at least one flag to be on.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * 'ClearStereo' standardizer element config.
 */
public class ClearStereoElement 
	extends ConfigElement 
{

	/**
	 * This key is private, unlike the flag keys, because it only names the XML attribute that
	 * store writes.
	 */
	private static final String PROPERTY_KEY_TYPE = "Type";					// String 
	public static final String PROPERTY_KEY_TETRAHEDRAL = "Chirality";
	public static final String PROPERTY_KEY_DOUBLEBOND = "DoubleBond";
	public static final String PROPERTY_KEY_SINGLEUPORDOWNBOND = "SingleUpOrDownBond";
	
	private boolean tetrahedral = true;
	private boolean doubleBond = true;
	private boolean singleUpOrDownBond = false;
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#isDefault()
	 */
	public boolean isDefault() {
		// Only the first two flags are compared, so the single up-or-down flag does not affect
		// this result.
		return tetrahedral && doubleBond;
	}

	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#store(org.dom4j.Element)
	 */
	public void store(Element parent) {
		Element e = super.store(parent, "ClearStereo");
		// The attribute is omitted only when all three flags are on. With the defaults (true,
		// true, false), store writes Type="Chirality,DoubleBond"; with only doubleBond on, it
		// writes Type="DoubleBond".
		if (!tetrahedral || !doubleBond || !singleUpOrDownBond) {
			StringBuffer buffer = new StringBuffer();
			if (tetrahedral) {
				buffer.append(PROPERTY_KEY_TETRAHEDRAL);
			}
			if (doubleBond) {
				// A comma is added only after an earlier token, so the list never starts with one.
				if (buffer.length() > 0) {
					buffer.append(',');
				}
				buffer.append(PROPERTY_KEY_DOUBLEBOND);
			}
			if (singleUpOrDownBond) {
				if (buffer.length() > 0) {
					buffer.append(',');
				}
				buffer.append(PROPERTY_KEY_SINGLEUPORDOWNBOND);
			}
			e.addAttribute(PROPERTY_KEY_TYPE, buffer.toString());
		}
	}

	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#validate()
	 */
	protected void validate() {
		// Turning all three flags off makes the element invalid.
		setValid(tetrahedral || doubleBond || singleUpOrDownBond);
	}
	
	
	public boolean isTetrahedral() {
		return tetrahedral;
	}
	
	
	public void setTetrahedral(boolean tetrahedral) {
		boolean oldTetrahedral = this.tetrahedral;
		this.tetrahedral = tetrahedral;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TETRAHEDRAL, oldTetrahedral, tetrahedral);
		validate();
	}
	
	
	public boolean isDoubleBond() {
		return doubleBond;
	}
	
	
	public void setDoubleBond(boolean doubleBond) {
		boolean oldDoubleBond = this.doubleBond;
		this.doubleBond = doubleBond;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_DOUBLEBOND, oldDoubleBond, doubleBond);
		validate();
	}


	public boolean isSingleUpOrDownBond() {
		return singleUpOrDownBond;
	}


	public void setSingleUpOrDownBond(boolean singleUpOrDownBond) {
		boolean oldSingleUpOrDownBond = this.singleUpOrDownBond;
		this.singleUpOrDownBond = singleUpOrDownBond;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_SINGLEUPORDOWNBOND, oldSingleUpOrDownBond, singleUpOrDownBond);
		validate();
	}
	
	
	/**
	 * @see beldetia.alchemist.configbuilder.ConfigElement#clone()
	 */
	public ClearStereoElement clone() 
		throws CloneNotSupportedException 
	{
		return (ClearStereoElement)super.clone();
	}
	
	
}
