/*
 * Applies a configured reaction as an in-place transformation to molecules during standardization.
 * The reaction and its matching settings come from a parameter map or from setters, each setter
 * firing a property change. The reaction is decoded from a structure string, using cxsmarts unless
 * a format is given, and validity follows from whether a reaction could be obtained. The first
 * standardize1 call makes initialize build a ReactionPerformer from the current reaction, exact
 * flag and option string, and that performer is kept. Later setter changes therefore do not reach
 * an existing performer, while clone drops it so each copy builds its own.
 */
package beldetia.standardizer.advancedactions;

import beldetia.calculations.clean.fixers.Fixer2D;
import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionException;
import beldetia.reaction.ReactionPerformer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.standardizer.configuration.ConfigurationIOUtility;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@StandardizerActionInfo(
        name = "Transform",
        description = "Transforms the molecule graph",
        actionStringToken = "reaction,transform",
        editorClassName = "beldetia.standardizer.actions.editors.TransformActionEditor",
        iconPath = "/beldetia/standardizer/actions/icons/transform24.png",
        xmlToken = "Transformation,Reaction",
        tags = "Transform",
        helpText = "Transforms the molecule graph"
)
public final class TransformAction extends AbstractStandardizerAction {

	public static final String EXACT_KEY = "exact";
	public static final String SEARCH_OPTIONS_KEY = "searchoptions";
	public static final String STRUCTURE_KEY = "structure";
	
	protected static final String LINE_SEP = System.getProperty("line.separator");

	
    @Persistent(alias = "SearchOptions")
    private String searchOptions = "";

    @Persistent(alias = "Exact")
    private boolean exact = false;

    @Persistent(alias = "Structure")
    private RxnMolecule transform;
    
    /**
     * Null until the first standardize1 call and after clone; once built by initialize it is
     * reused for every later molecule.
     */
    private ReactionPerformer performer;
	private boolean editable = true;

	
	/**
	 * Standard constructor for the configuration building.
	 */
	public TransformAction(Map<String, String> params) {
	    super(params);
	    // Keys missing from params leave the field defaults: not exact and empty search options.
	    if (params.containsKey(EXACT_KEY)) {
	        setExact(Boolean.valueOf(params.get(EXACT_KEY)));
	    }
	    if (params.containsKey(SEARCH_OPTIONS_KEY)) {
	        searchOptions = params.get(SEARCH_OPTIONS_KEY);
	        if (searchOptions != null) {
	            setSearchOptions(searchOptions);
	        }
	    }
	    if (params.containsKey(STRUCTURE_KEY)) {
	        parseStructure(params, params.get(STRUCTURE_KEY));
	    } else {
	        // Without a structure the action is marked invalid, and standardize1 would throw from
	        // initialize because transform stays null.
	        setValid(false);
	    }
	}

	private void parseStructure(Map<String, String> params, String structure) {
	    try {
            // The format defaults to cxsmarts and configPath may be null; an exception of any type
            // during decoding only marks the action invalid.
            String format = params.get("format");
            if (format == null) {
                format = "cxsmarts";
            }
            
            String path = params.get("configPath");
	        Molecule molecule = ConfigurationIOUtility.decodeMolecule(structure, format, path);
	        setTransform(RxnMolecule.getReaction(molecule));
        }
        catch (Exception e) {
            setValid(false);
        }
	}
	
	/**
	 * @param optionString The options for the searcher. One string containing all options.
	 */
	public void setSearchOptions(String optionString) {
		String old = this.searchOptions;
		this.searchOptions = optionString;
		support.firePropertyChange(SEARCH_OPTIONS_KEY, old, optionString);
	}
	
	public String getSearchOptions() {
		return searchOptions;
	}

	/**
	 * @param editable the editable to set
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * @return the editable
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Sets whether exact matching is used instead of substructure search. False by default.
	 */
	public void setExact(boolean exact) {
	    boolean old = this.exact;
		this.exact = exact;
		support.firePropertyChange(EXACT_KEY, old, exact);
	}

	public boolean isExact() {
		return exact;
	}

	@Deprecated
	public void setStructure(String structure) {
	    // Unlike setTransform, validity changes here only when decoding fails, and the fired event
	    // pairs the old reaction molecule with the new string.
	    Molecule old = transform;
		try {
            this.transform = RxnMolecule.getReaction(ConfigurationIOUtility.decodeMolecule(structure));
        } 
		catch (IOException e) {
		    setValid(false);
		}
		support.firePropertyChange(STRUCTURE_KEY, old, structure);
	}

	public void setTransform(RxnMolecule structure) {
	    RxnMolecule old = transform;
	    this.transform = structure;
	    // validate runs before the event, so listeners already see the updated valid state.
	    validate();
	    support.firePropertyChange(STRUCTURE_KEY, old, structure);
	}
	
	private void validate() {
	    // Valid only when a reaction is set and RxnMolecule.getReaction also yields a non-null
	    // reaction for it.
	    setValid(transform != null && RxnMolecule.getReaction(transform) != null);
	}

	/**
	 * Returns the structure as string
	 * @return the encoded structure, or null if it can not be encoded
	 */
	@Deprecated
	public String getStructure() {
	    try {
            // An IOException while encoding gives null, which is what toString then prints for the
            // transform.
            return ConfigurationIOUtility.encode(transform).getMolecule();
        } catch (IOException e) {
            return null;
        }
	}

	public RxnMolecule getTransform() {
		return transform;
	}
	
	public String getType() {
		return STRUCTURE_KEY;
	}

	@Override
    protected Changes standardize1(Molecule molecule) {
        // Builds the performer on the first call and throws IllegalArgumentException if no
        // reaction is set or it cannot be loaded as a reaction.
        initialize();
        
        // The performer records the atoms it modifies into this set, which is added to the
        // returned Changes and decides whether 2D fixing runs.
        HashSet<MolAtom> changedAtomSet = new HashSet<MolAtom>();
        performer.setChangedAtomSet(changedAtomSet);
        Changes changes = new Changes(molecule);
        
        int searchType = performer.getSearchOptions().getSearchType();
        // these search types are processed component by component, fragment by fragment
        if (searchType == 4 || searchType == 7 || searchType == 5) {
            if (!molecule.isEmpty()) {
                // Uses the superclass component split, since this class overrides getComponents to
                // return null.
                for (Molecule componentOriginal : super.getComponents(molecule)) {
                    boolean copyBack = (molecule instanceof RgMolecule 
                            || molecule instanceof RxnMolecule)
                            && componentOriginal == molecule;

                    if (copyBack) {
                        // the R-group or reaction molecule itself is left untouched
                        continue;
                    }

                    // Reactions run on a clone, so the original component is rewritten only after
                    // at least one fragment reacted.
                    Molecule component = componentOriginal.cloneMolecule();

                    /* Kept to restore the first fragment when the reaction empties every fragment */
                    Molecule cmol = null;
                    // The backup is only taken when the reaction has no products, and a non-null
                    // cmol is also what enables counting emptied fragments.
                    if (performer.getProductCount() == 0) {
                        cmol = component.clone();
                    }

                    // Each fragment is reacted separately; processed is OR-ed, so one successful
                    // fragment is enough to rebuild the component.
                    Molecule[] frags = component.convertToFrags();
                    int emptyFragCount = 0;
                    boolean processed = false;
                    for (int i = 0; i < frags.length; i++) {
                        /* The frag is replaced by the product */
                        processed |= processReaction(frags[i], performer);
                        if (cmol != null && frags[i].isEmpty()) {
                            /* The fragment was removed by the reaction */
                            emptyFragCount++;
                        }
                    }

                    if (processed) {
                        // Example: three fragments of which one was emptied give 1 < 3, so all
                        // three, the empty one included, are fused back into the cleared original.
                        if (emptyFragCount < frags.length) {
                            componentOriginal.removeAll();
                            for (int i = 0; i < frags.length; i++) {
                                componentOriginal.fuse(frags[i]);
                            }
                        } else {
                            // Reached only with a backup, since emptyFragCount grows only when
                            // cmol exists and processed needs at least one fragment; fragment 0 is
                            // taken from the backup before being fused back.
                            cmol.findFrag(0, 1, frags[0]);
                            componentOriginal.removeAll();
                            componentOriginal.fuse(frags[0]);
                        }
                    }
                }
            }
        }
        else { //search type single
            // The whole molecule is reacted in one call, and the boolean result is not used.
            processReaction(molecule, performer);
        }
        
        changes.addAllAtoms(changedAtomSet);
        // Coordinates are fixed only for 2D molecules with relevant changed atoms, with GUI
        // contraction switched on around the fix and off again afterwards.
        if (!changes.getCleanRelevantAtoms().isEmpty()
                && molecule.getDim() == 2) {
            molecule.setGUIContracted(true);
            Fixer2D.fixStructure(molecule);
            molecule.setGUIContracted(false);
        }
        
        return changes;
    }

	/**
	 * Performs the given reaction on the specified molecule.
	 */
    private boolean processReaction(Molecule mol, ReactionPerformer performer) {
        try {
            performer.setReactant(mol);
            // A null from react counts as no match; a ReactionException is rethrown unchecked,
            // which ends standardization of this molecule.
            return performer.react() != null;
        }
        catch (ReactionException e) {
            throw new IllegalArgumentException(e);
        }
    }

	    
	private void initialize() {
		if (performer == null) {
			if (transform == null) {
				throw new IllegalArgumentException("Transform reaction must be provided!");
			}
		    Reaction reaction = null;
			try {
				reaction = new Reaction();
				reaction.setReaction(transform, true);
			} 
			catch (ReactionException e) {
				throw new IllegalArgumentException("Structure can not be set as reaction molecule: "+transform, e);
			}
			performer = new ReactionPerformer(reaction);
			performer.setTransform(true);
			performer.setDuplicateFiltering(0);
			// Exact selects full-fragment matching, otherwise substructure, and the stored option
			// string is then applied to these search options.
			MolSearchOptions mso = new MolSearchOptions(exact ? SearchConstants.FULL_FRAGMENT : SearchConstants.SUBSTRUCTURE);
			mso.setOptions(searchOptions);
			performer.setSearchOptions(mso);
		}
	}
	
	/**
	 * It is irrelevant when transforming the whole molecule graph.
	 * @param molecule The reactant.
	 * @return null
	 */
    @Override
    protected List<Molecule> getComponents(Molecule molecule) {
        return null;
    }
	
    @Override
	public synchronized TransformAction clone() throws CloneNotSupportedException {
		TransformAction clone = (TransformAction) super.clone();
		clone.exact = exact;
		// A missing reaction becomes an empty RxnMolecule in the clone, and an existing one is
		// cloned with its document; the performer is reset so the clone builds its own on first
		// use.
		clone.transform = transform == null ? new RxnMolecule() : RxnMolecule.getReaction(transform.cloneMoleculeWithDocument());
		clone.searchOptions = searchOptions;
		clone.performer = null;
		return clone;
	}
	
    @Override
	public String toString() {
		return super.toString()+"[transform="+getStructure()+" exact="+exact+"]" ;
	}
    
}
