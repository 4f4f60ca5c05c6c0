package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.AbstractSketchConfigElement;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.dom4j.Element;

/**
 * Configuration element (Standardization) which can perform a predefined transformation on a structure.
 * The structure has to be a reaction for this element to be valid.<br/>
 * 
 * Configuration can be serialized into the following XML format:
 * <br/><i>&lt;Transformation</i>
 * <br/><i>&nbsp;&nbsp;ID="name-of-this-transformation"</i>
 * <br/><i>&nbsp;&nbsp;Structure="structure"</i>
 * <br/><i>&nbsp;&nbsp;SearchOptions="search-options"</i>
 * <br/><i>&lt;/Transformation></i>
 */
public class TransformElement extends AbstractSketchConfigElement {

	private static final int DEFAULT_DISPLAY_OPTS = 478156100;
	
	/**
	 * Property key for storing property structure in configuration.
	 */
	public static final String PROPERTY_KEY_STRUCTURE = "Structure";

    /**
     * Property key for storing property searchoptions in configuration.
     */
	public static final String PROPERTY_KEY_SEARCHOPTIONS = "SearchOptions";

	/**
	 * The mol format used to store this configuration element.
	 */
	public static final String ENCODE_FORMAT = "cxsmarts:+c";

    private String structure = "";
    /**
     * The constructor argument 2 must match the ones in isDefault and clone, or default detection
     * and copying will disagree.
     */
    private MolSearchOptions searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
    private boolean locked = false;

    @Override
    public boolean isDefault() {
        // Search options are compared through their string form, because that is the form used for
        // storing and cloning.
        return "".equals(structure) && searchOptions.toString().equals(new MolSearchOptions(SearchConstants.SUBSTRUCTURE).toString());
    }

    @Override
    public void store(Element parent) {
        Element e = super.store(parent, "Transformation");
        e.addAttribute("ID", getName());
        e.addAttribute( PROPERTY_KEY_STRUCTURE,structure);
        String searchOptionsString = searchOptions.toString();
        // The SearchOptions attribute is left out when the option string is empty.
        if (searchOptionsString != null && !"".equalsIgnoreCase(searchOptionsString)) {
            e.addAttribute(PROPERTY_KEY_SEARCHOPTIONS, searchOptionsString.trim());
        }
    }


    @Override
    protected void validate() {
    	// Only a structure that parses as a reaction makes the element valid. A parse failure, and
    	// the empty default structure, both leave it invalid.
    	RxnMolecule reaction = null;
    	try {
			Molecule mol = MolImporter.importMol(structure);
			 if (mol.isReaction()) {
				 reaction = RxnMolecule.getReaction(mol);
			 }
		} catch (MolFormatException e) {}
    	
        setValid(reaction != null);
    }

    /**
     * Returns the string representation of the structure.
     * @return the structure
     */
    public String getStructure() {
        return structure;
    }

    /**
     * Accepts the string representation of the structure.
     * @param structure the structure to set
     */
    public void setStructure(String structure) {
        String oldStructure = this.structure;
        this.structure = structure;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_STRUCTURE, oldStructure, structure);
        validate();
    }

    /**
     * Gets the searchOptions.
     * @return the searchOptions
     */
    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    /**
     * Sets the searchOptions.
     * @param searchOptions the searchOptions to set
     */
    public void setSearchOptions(MolSearchOptions searchOptions) {
        MolSearchOptions oldOptions = this.searchOptions;
        this.searchOptions = searchOptions;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_SEARCHOPTIONS, oldOptions, searchOptions);
        validate();
    }


    @Override
    public TransformElement clone() throws CloneNotSupportedException {
	    TransformElement element = (TransformElement)super.clone();
	    // The search options are rebuilt from their string form, so the clone never shares a
	    // mutable MolSearchOptions with the original.
	    element.searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
	    element.searchOptions.setOptions(searchOptions.toString());
	    return element;
    }

	@Override
	protected void accepted(Molecule molecule) {
	    String encodedMolecule = molecule.toFormat(ENCODE_FORMAT);
		// The structure is stored in cxsmarts with the +c option before the superclass handling
		// runs. setStructure fires its change event and revalidates.
		setStructure(encodedMolecule);
		super.accepted(molecule);
	}


	@Override
	protected int getDefaultDispOpts() {
		return DEFAULT_DISPLAY_OPTS;
	}

	/**
	 * Tells if this transformation is locked.
	 * @return the locked flag
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * Sets the locked property.
	 * @param locked the locked flag to set
	 */
	public void setLocked(boolean locked) {
		// locked fires no change event and does not affect validity or storage.
		this.locked = locked;
	}
}
