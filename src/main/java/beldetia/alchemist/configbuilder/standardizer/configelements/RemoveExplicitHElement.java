package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * Configuration element (Standardization) which can remove the explicit hydrogen atoms from the molecule in standardization.
 * Configuration can be serialized into the following XML format:
 * 
 * <br/><i>&lt;RemoveExplicitH</i>
 * <br/><i>&nbsp;&nbsp;Charged="true" </i><small>(not required, absent means false)</small>
 * <br/><i>&nbsp;&nbsp;Isotopic="true" </i><small>(not required, absent means false)</small>
 * <br/><i>&nbsp;&nbsp;Lonely="true" </i><small>(not required, absent means false)</small>
 * <br/><i>&nbsp;&nbsp;Mapped="true" </i><small>(not required, absent means false)</small>
 * <br/><i>&nbsp;&nbsp;Radical="true" </i><small>(not required, absent means false)</small>
 * <br/><i>&nbsp;&nbsp;Wedged="true" </i><small>(not required, absent means false)</small>
 * <br/><i>&nbsp;&nbsp;Hconnected="true" </i><small>(not required, absent means false)</small>
 * <br/><i>&nbsp;&nbsp;Polymerendgroup="true" </i><small>(not required, absent means false)</small>
 * <br/><i>&nbsp;&nbsp;Sgroupend="true" </i><small>(not required, absent means false)</small>
 * <br/><i>&nbsp;&nbsp;Sgroup="true" </i><small>(not required, absent means false)</small>
 * <br/><i>&nbsp;&nbsp;Valenceerror="true" </i><small>(not required, absent means false)</small>
 * <br/><i>&nbsp;&nbsp;Bridgehead="true"></i><small>(not required, absent means false)</small>
 * <br/><i>&lt;/RemoveExplicitH></i>
 */
public class RemoveExplicitHElement extends ConfigElement {

    /**
     * This is the only value ever written for a flag. A false flag is left out of the element
     * entirely, so a missing attribute and false mean the same.
     */
    private static final String PROPERTY_VALUE_TRUE = "true";

    /**
     * Property key for storing property lonely in configuration.
     */
    public static final String PROPERTY_KEY_LONELY = "Lonely";

    /**
     * Property key for storing property charged in configuration.
     */
    public static final String PROPERTY_KEY_CHARGED = "Charged";

    /**
     * Property key for storing property mapped in configuration.
     */
    public static final String PROPERTY_KEY_MAPPED = "Mapped";

    /**
     * Property key for storing property isotopic in configuration.
     */
    public static final String PROPERTY_KEY_ISOTOPIC = "Isotopic";

    /**
     * Property key for storing property radical in configuration.
     */
    public static final String PROPERTY_KEY_RADICAL = "Radical";

    /**
     * Property key for storing property wedged in configuration.
     */
    public static final String PROPERTY_KEY_WEDGED = "Wedged";

    /**
     * Property key for storing property H-connected in configuration.
     */
    public static final String PROPERTY_KEY_H_CONNECTED = "Hconnected";

    /**
     * Property key for storing property polymer end group in configuration.
     */
    public static final String PROPERTY_KEY_POLYMER_END_GROUP = "Polymerendgroup";

    /**
     * Property key for storing property s-group end in configuration.
     */
    public static final String PROPERTY_KEY_SGROUP_END = "Sgroupend";

    /**
     * Property key for storing property s-group in configuration.
     */
    public static final String PROPERTY_KEY_SGROUP = "Sgroup";

    /**
     * Property key for storing property valence error in configuration.
     */
    public static final String PROPERTY_KEY_VALENCE_ERROR = "Valenceerror";

    /**
     * Property key for storing property bridgehead in configuration.
     */
    public static final String PROPERTY_KEY_BRIDGEHEAD = "Bridgehead";

    private boolean lonely = false;
    private boolean charged = false;
    private boolean mapped = false;
    private boolean isotopic = false;
    private boolean radical = false;
    private boolean wedged = false;
    private boolean hconnected = false;
    private boolean polymerendgroup = false;
    private boolean sgroupend = false;
    private boolean sgroup = false;
    private boolean valenceerror = false;
    private boolean bridgehead = false;

    @Override
    public boolean isDefault() {
        // isDefault is true only when the first six flags are all set, and the last six flags play
        // no part in it. A fresh instance, with every flag false, is therefore not default.
        return lonely && charged && mapped && isotopic && radical && wedged;
    }

    @Override
    public void store(Element parent) {
        // Each flag becomes an attribute only when it is true, so an element with every flag false
        // is stored as a bare RemoveExplicitH tag.
        Element e = super.store(parent, "RemoveExplicitH");
        if (lonely) {
            e.addAttribute(PROPERTY_KEY_LONELY, PROPERTY_VALUE_TRUE);
        }
        if (charged) {
            e.addAttribute(PROPERTY_KEY_CHARGED, PROPERTY_VALUE_TRUE);
        }
        if (mapped) {
            e.addAttribute(PROPERTY_KEY_MAPPED, PROPERTY_VALUE_TRUE);
        }
        if (isotopic) {
            e.addAttribute(PROPERTY_KEY_ISOTOPIC, PROPERTY_VALUE_TRUE);
        }
        if (radical) {
            e.addAttribute(PROPERTY_KEY_RADICAL, PROPERTY_VALUE_TRUE);
        }
        if (wedged) {
            e.addAttribute(PROPERTY_KEY_WEDGED, PROPERTY_VALUE_TRUE);
        }
        if (hconnected) {
        	e.addAttribute(PROPERTY_KEY_H_CONNECTED, PROPERTY_VALUE_TRUE);
        }
        if (polymerendgroup) {
        	e.addAttribute(PROPERTY_KEY_POLYMER_END_GROUP, PROPERTY_VALUE_TRUE);
        }
        if (sgroupend) {
        	e.addAttribute(PROPERTY_KEY_SGROUP_END, PROPERTY_VALUE_TRUE);
        }
        if (sgroup) {
        	e.addAttribute(PROPERTY_KEY_SGROUP, PROPERTY_VALUE_TRUE);
        }
        if (valenceerror) {
        	e.addAttribute(PROPERTY_KEY_VALENCE_ERROR, PROPERTY_VALUE_TRUE);
        }
        if (bridgehead) {
        	e.addAttribute(PROPERTY_KEY_BRIDGEHEAD, PROPERTY_VALUE_TRUE);
        }
    }


    @Override
    protected void validate() {
        // Every combination of flags is accepted, so this element is always valid.
        setValid(true);
    }

    /**
     * Gets the lonely.
     * @return the lonely
     */
    public boolean isLonely() {
        return lonely;
    }

    /**
     * Sets the lonely.
     * @param lonely the lonely to set
     */
    public void setLonely(boolean lonely) {
        boolean oldLonely = this.lonely;
        // The change event fires before the field is assigned. A listener that reads isLonely()
        // from inside the event still sees the old value. The six original setters all follow this
        // order.
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_LONELY, oldLonely, lonely);
        this.lonely = lonely;
        validate();
    }

    /**
     * Gets the charged.
     * @return the charged
     */
    public boolean isCharged() {
        return charged;
    }

    /**
     * Sets the charged.
     * @param charged the charged to set
     */
    public void setCharged(boolean charged) {
        boolean oldCharged = this.charged;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_CHARGED, oldCharged, charged);
        this.charged = charged;
        validate();
    }

    /**
     * Gets the mapped.
     * @return the mapped
     */
    public boolean isMapped() {
        return mapped;
    }

    /**
     * Sets the mapped.
     * @param mapped the mapped to set
     */
    public void setMapped(boolean mapped) {
        boolean oldMapped = this.mapped;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_MAPPED, oldMapped, mapped);
        this.mapped = mapped;
        validate();
    }

    /**
     * Gets the isotopic.
     * @return the isotopic
     */
    public boolean isIsotopic() {
        return isotopic;
    }

    /**
     * Sets the isotopic.
     * @param isotopic the isotopic to set
     */
    public void setIsotopic(boolean isotopic) {
        boolean oldIsotopic = this.isotopic;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_ISOTOPIC, oldIsotopic, isotopic);
        this.isotopic = isotopic;
        validate();
    }

    /**
     * Gets the radical.
     * @return the radical
     */
    public boolean isRadical() {
        return radical;
    }

    /**
     * Sets the radical.
     * @param radical the radical to set
     */
    public void setRadical(boolean radical) {
        boolean oldRadical = this.radical;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_RADICAL, oldRadical, radical);
        this.radical = radical;
        validate();
    }

    /**
     * Gets the wedged.
     * @return the wedged
     */
    public boolean isWedged() {
        return wedged;
    }

    /**
     * Sets the wedged.
     * @param wedged the wedged to set
     */
    public void setWedged(boolean wedged) {
        boolean oldWedged = this.wedged;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_WEDGED, oldWedged, wedged);
        this.wedged = wedged;
        validate();
    }

	public boolean isHconnected() {
		return hconnected;
	}

	public void setHconnected(boolean hconnected) {
		boolean old = this.hconnected;
		// From hconnected onward the setters assign the field first and fire afterwards, so
		// listeners see the new value. The two orders differ, and changing either one changes what
		// listeners observe.
		this.hconnected = hconnected;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_H_CONNECTED, old, hconnected);
		validate();
	}

	public boolean isPolymerendgroup() {
		return polymerendgroup;
	}

	public void setPolymerendgroup(boolean polymerendgroup) {
		boolean old = this.polymerendgroup;
		this.polymerendgroup = polymerendgroup;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_POLYMER_END_GROUP, old, polymerendgroup);
		validate();
	}

	public boolean isSgroupend() {
		return sgroupend;
	}

	public void setSgroupend(boolean sgroupend) {
		boolean old = this.sgroupend;
		this.sgroupend = sgroupend;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_SGROUP_END, old, sgroupend);
		validate();
	}

	public boolean isSgroup() {
		return sgroup;
	}

	public void setSgroup(boolean sgroup) {
		boolean old = this.sgroup;
		this.sgroup = sgroup;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_SGROUP, old, sgroup);
		validate();
	}

	public boolean isValenceerror() {
		return valenceerror;
	}

	public void setValenceerror(boolean valenceerror) {
		boolean old = this.valenceerror;
		this.valenceerror = valenceerror;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_VALENCE_ERROR, old, valenceerror);
		validate();
	}

	public boolean isBridgehead() {
		return bridgehead;
	}

	public void setBridgehead(boolean bridgehead) {
		boolean old = this.bridgehead;
		this.bridgehead = bridgehead;
		getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_BRIDGEHEAD, old, bridgehead);
		validate();
	}

	@Override
	public RemoveExplicitHElement clone() throws CloneNotSupportedException {
		// A shallow copy is enough here, because all state is primitive booleans.
		return (RemoveExplicitHElement)super.clone();
	}
}
