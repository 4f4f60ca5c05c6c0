/*
 * Rewrites a molecule's coordinates in one of four ways chosen by Type: a full clean through
 * Cleaner, a partial fix through Fixer2D, zeroing every atom's z coordinate, or template-based
 * cleaning. The constructor reads the type and templates from a parameter map, and setType and
 * setTemplates change them later. Both setters recompute validity and fire a property change. The
 * action is valid only when a type is set and, for template-based cleaning, at least one template
 * is present. standardize1 runs the chosen cleaning and records the touched atoms in a Changes
 * object.
 */
package beldetia.standardizer.advancedactions;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.clean.fixers.Fixer2D;
import beldetia.formats.MolExporter;
import beldetia.sss.search.SearchException;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;

import java.io.IOException;
import java.util.Map;

/**
 * Cleans the input molecules 2D structure. Note that this can modify the
 * coordinates of all atoms.
 *
 *
 */

@StandardizerActionInfo(name = "Clean 2D", description = "Cleans the molecule graph in 2D",
        actionStringToken = "clean2d", editorClassName = "beldetia.standardizer.actions.editors.Clean2DActionEditor",
        iconPath = "/beldetia/standardizer/actions/icons/clean2D24.png", xmlToken = "Clean2D", tags = "Clean", helpText = "Cleans the molecule graph in 2D")
public class Clean2DAction extends AbstractStandardizerAction {
	
	/**
	 * Different types of cleaning methods.
	 */
	public static enum Type {
		PARTIAL, FULL, TEMPLATEBASED, REMOVEZCOORDINATE;
		
		/**
		 * Each constant's text parses back to the same constant through parse, for example
		 * "RemoveZCoordinate" gives REMOVEZCOORDINATE.
		 */
		public String toString() {
			switch(this){
			case FULL: return "Full";
			case PARTIAL: return "Partial";
			case REMOVEZCOORDINATE: return "RemoveZCoordinate";
			case TEMPLATEBASED: return "TemplateBased";
			default: return "";
			}
		}
		
		/**
		 * Matching ignores case, so "FULL" and "full" both give FULL; a null or unknown string
		 * gives null, which the constructor treats as invalid.
		 */
		public static Type parse(String type){
			if("full".equalsIgnoreCase(type))
				return FULL;
			if("partial".equalsIgnoreCase(type))
				return PARTIAL;
			if("removeZCoordinate".equalsIgnoreCase(type))
				return REMOVEZCOORDINATE;
			if("templatebased".equalsIgnoreCase(type))
				return TEMPLATEBASED;
			return null;
		}

	}
	public static final String TYPE_KEY = "type";
	public static final String TEMPLATE_FILE_KEY = "templatefile";
	public static final String PARTIAL_CLEAN_KEY = "partialcleanneeded";
	public static final String TEMPLATES_KEY = "templates";

	/** Type of cleaning. */
	@Persistent(alias = "Type")
	private Type type = Type.PARTIAL;

	/** Cleaning templates. */
	private Molecule[] templates;

    /**
     * Built lazily from the templates on the first template-based standardize1 call and dropped by
     * setTemplates so the next call rebuilds it.
     */
    private TemplateBasedClean tbCleaner;

    /**
     * Taken from the "configPath" parameter; it is used only to resolve a template file path.
     */
    private String workingDir;

	public Clean2DAction(Map<String,String> params) {
		super(params);
        if(params.containsKey("configPath")) {
            this.workingDir = params.get("configPath");
        }
        // An explicit "type" value is applied first. The "full", "tb" and "removezcoordinate" flag
        // keys below go through setType and override it in that order, so the last flag present
        // wins.
        if (params.containsKey(TYPE_KEY)) {
            this.type = Type.parse(params.get(TYPE_KEY));
            if (type == null) {
                setValid(false);
            }

            // Templates are read only when the type comes from the "type" key; the "tb" flag
            // switches type without reading any templates.
            if(type == Type.TEMPLATEBASED){
                String templates = params.get(TEMPLATES_KEY);
                String templateFile = params.get(TEMPLATE_FILE_KEY);
                initializeTemplates(templates, templateFile);
                if(this.templates == null || this.templates.length == 0){
                    setValid(false);
                }
            }
        }
        if(params.containsKey("full")){
            setType(Type.FULL);
        }
        if(params.containsKey("tb")){
            setType(Type.TEMPLATEBASED);
        }
        if(params.containsKey("removezcoordinate")){
            setType(Type.REMOVEZCOORDINATE);
        }
	}

	/**
	 * Inline template text takes precedence over a template file. With neither, an empty array
	 * results, which leaves a template-based action invalid. A read failure propagates as
	 * IllegalArgumentException.
	 */
	private void initializeTemplates(String templates, String file) {
		if(templates != null){
			this.templates = readCleanTemplatesFromString(templates);
		}else if(file != null){
			this.templates = readCleanTemplatesFromFile(file);
		}else{
			this.templates = new Molecule[0];
		}
	}

	/**
	 * Sets the cleaning type.
	 * 
	 * @param type
	 *            Cleaning type.
	 */
	public void setType(Type type) {
		Type old = this.type;
		this.type = type;
		// Validity is recomputed before the event fires, so listeners observe the updated state.
		validate();

		support.firePropertyChange(TYPE_KEY, old, type);
	}

	/**
	 * Type of cleaning.
	 * 
	 * @return Returns the type.
	 */
	public Type getType() {
		return type;
	}

    @Override
    protected Changes standardize1(Molecule molecule) throws IllegalArgumentException {
        Changes changes = new Changes(molecule);
        switch (type) {
            case FULL:
                Cleaner.clean(molecule, 2, null);
                break;
            case PARTIAL:
                // The GUI-contracted flag is set only around the fixStructure call and cleared
                // right after it.
                molecule.setGUIContracted(true);
                Fixer2D.fixStructure(molecule);
                molecule.setGUIContracted(false);
                break;
            case REMOVEZCOORDINATE:
                for(MolAtom atom : molecule.getAtomArray()){
                    // Each atom is recorded in changes before its z coordinate is zeroed, so every
                    // atom is reported as modified.
                    changes.modifyAtom(atom, false);
                    atom.setZ(0);
                }
                break;
            case TEMPLATEBASED:
                // The cleaner is created once and cached until setTemplates replaces the
                // templates.
                if (tbCleaner == null){
                    tbCleaner = new TemplateBasedClean(templates);
                }
                // With no templates, the molecule is returned untouched and changes records
                // nothing.
                if (templates != null && templates.length != 0) {
                    try {
                        // A null result means no template matched the molecule.
                        int[] hit = tbCleaner.clean(molecule);

                        if (hit != null) {
                            for (int i = 0; i < hit.length; i++) {
                                changes.modifyAtom(molecule.getAtom(i), false);
                            }
                        }
                        if (hit == null && molecule.getDim() != 2) {// not 2D, a clean is needed to generate coordinates
                            Cleaner.clean(molecule, 2, null);
                        }
                    } catch (SearchException e) {
                        // Wraps the checked search failure in the only exception type standardize1
                        // declares.
                        throw new IllegalArgumentException(e);
                    }
                } else {
                    return changes;
                }
                break;
            // Not reached: every type has its case, and a null type makes the action invalid.
            default:
                molecule.setGUIContracted(true);
                Fixer2D.fixStructure(molecule);
                molecule.setGUIContracted(false);
        }
        return changes;
    }


    /**
	 * Reads the cleaning templates from a file.
	 * 
	 */
	private Molecule[] readCleanTemplatesFromFile(String file) {
		Molecule[] templates = null;
		try {
			// "path" mode reads the named file relative to the configured working directory. An
			// IOException marks the action invalid and is rethrown unchecked.
			templates = ConfigTools.getQueryMolecules(file,
                    "path", this.workingDir);
		} catch (IOException e) {
			setValid(false);
			throw new IllegalArgumentException("Could not read template file", e);
		}
		return templates;
	}

	/**
	 * Reads the cleaning templates from a string.
	 * 
	 */
	private Molecule[] readCleanTemplatesFromString(String mols) {
		Molecule[] templates = null;
		try {
			// "string" mode parses the molecules directly from the given text, so no working
			// directory is passed.
			templates = ConfigTools.getQueryMolecules(
					mols,
                    "string",
					null
					);
		} catch (IOException e) {
			setValid(false);
			throw new IllegalArgumentException("Could not read templates", e);
		}

		return templates;
	}

	public Clean2DAction clone() throws CloneNotSupportedException {
		Clean2DAction clone = (Clean2DAction) super.clone();
		// super.clone copies fields shallowly. setType re-applies the type and fires a change
		// event on the clone.
		clone.setType(getType());
		if(templates != null){
			// Templates are deep-copied molecule by molecule, so editing a clone's templates
			// leaves this action's templates unchanged.
			clone.templates = new Molecule[templates.length];
			for (int i = 0; i < templates.length; i++) {
				clone.templates[i] = templates[i].cloneMolecule();
			}
		}
		// Recomputes the clone's validity from its copied type and templates.
		clone.validate();
		return clone;
	}

	/**
	 * Cleaning templates.
	 * 
	 * @param cleanTemplates
	 *            Cleaning templates.
	 */
	public void setTemplates(Molecule[] cleanTemplates) {
		Molecule[] old = this.templates;
		this.templates = cleanTemplates;
		this.tbCleaner = null;
		validate();
		support.firePropertyChange(TEMPLATES_KEY, old, templates);
	}

	/** Returns a string representation of this action. */
	public String toString() {
		StringBuilder result = new StringBuilder(super.toString());
		result.append("[type=");
		result.append(type);
		result.append(", template count=");
		// For example, a full clean without templates prints "[type=Full, template count=0]" after
		// the superclass text.
		result.append(templates == null ? 0 : templates.length);
		if(templates != null){
			result.append(", templates=");
			for (Molecule template : templates) {
				try {
					// Each template is written as cxsmarts, falling back to mrv. If both exports
					// fail, a stack trace is printed and that template is left out.
					result.append(MolExporter.exportToFormat(template, "cxsmarts"));
				} catch (IOException e) {
					try {
						result.append(MolExporter.exportToFormat(template, "mrv"));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		result.append("]");
		return result.toString();
	}

	/**
	 * Returns the cleaning templates.
	 * 
	 */
	public Molecule[] getTemplates() {
		// Returns the internal array itself, so editing its elements skips validate and does not
		// reset the cached cleaner.
		return templates;
	}
	
	private void validate(){
		// For example, TEMPLATEBASED with an empty array is invalid, while PARTIAL with null
		// templates is valid.
		setValid(type != null && 
				(type != Type.TEMPLATEBASED || 
						(templates != null && templates.length > 0))
		);
	}

}
