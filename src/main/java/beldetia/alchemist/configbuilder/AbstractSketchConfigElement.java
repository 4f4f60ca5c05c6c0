package beldetia.alchemist.configbuilder;

import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Collection;

/**
 * Base class for config elements based on (editable) {@see Molecule}-s.<br>
 * <p>
 * By default represents a Molecule with customizable value and optionality of editing it in an external sketcher.<br>
 * </p>
 * <p>
 * See the following Javadocs of the methods.
 * </p>
 */
@SuppressWarnings("serial")
public abstract class AbstractSketchConfigElement extends ConfigElement implements ExternalEditorSupport {

	/**
	 *  property key of the internal molecule
	 */
	public static final String PROPERTY_KEY_MOLECULE ="Molecule";

	//---- values -----
	private String editorMode ="default";
	private Molecule molecule = new Molecule();

	//---- static -----
	private static final Collection<String> VALID_EDITORMODES =
			Arrays.asList(new String[]{"default",
					"external"});

	/** Stores the external editor reference as given at {@see #setExternalEditor} */
	private ConfigElementEditor editor = null;


	//---- Implementations of getters/setters -----

	public String getEditorMode() {
		return editorMode;
	}

	public ConfigElementEditor getExternalEditor() {
		return editor;
	}

	@Override
	public void setEditorMode(String editorMode) {
		// Only "default" and "external" are accepted; a null or any other value throws before any
		// state changes.
		if (!VALID_EDITORMODES.contains(editorMode)) {
			throw new IllegalArgumentException("Allowed values: "+ VALID_EDITORMODES.toString());
		}
		String oldEditorMode = this.editorMode;
		this.editorMode = editorMode;
		// The event fires before validate, so listeners see the new mode while validity may still
		// be stale.
		getPropertyChangeSupport().firePropertyChange("Editormode", oldEditorMode, editorMode);
		validate();
	}

	@Override
	public void setExternalEditor(ConfigElementEditor externalEditor) {
		this.editor = externalEditor;
	}

	public void setMolecule(Molecule molecule) {
		this.molecule = molecule;
		validate();
	}
	public Molecule getMolecule() {
		return molecule;
	}

	@Override
	public AbstractSketchConfigElement clone() throws CloneNotSupportedException {
		AbstractSketchConfigElement clone = (AbstractSketchConfigElement) super.clone();
		// The molecule is deep-copied so edits on the clone do not change the original; the editor
		// is shared.
		clone.molecule = this.molecule.cloneMolecule();
		clone.editor = this.editor;	// keep the editor reference
		return clone;
	}


	//---- Editor association -----


	@Override
	public String getExternalEditorClassName() {
		return ConfigElementSketchEditor.class.getName();
	}

	/**
	 * This should be called by the editor implementation when an external edit is confirmed.
	 * @param molecule
	 */
	protected void accepted(Molecule molecule) {
		setMolecule(molecule);
		// The molecule is set first so that validation runs against the accepted structure before
		// the mode returns to default.
		setEditorMode("default");
	}

	/**
	 * This should be called by the editor implementation when an external edit is canceled.
	 */
	protected void canceled() {
		setEditorMode("default");
	}

	//----- display -----

  /**
   * Display options that are to be applied by default on the shown
   * editable molecule.
   */
	protected int getDefaultDispOpts() {return -1; }

}
