/*
 * Shared base for commands that create and refresh analysis boxes. Each box shows calculated terms
 * for one molecule. The command's term list comes from a settings string or from defaults. Each
 * box added gets that list, and its molecule is tagged with a random id so later updates can pair
 * boxes with molecules. Box contents are filled by an updater that uses a chemical terms evaluator
 * shared by all these commands. The molecules to analyse are the selection, or the reaction's
 * components, or the primary molecule, in that order of preference.
 */
package beldetia.marvin.sketch.command.analysis;

import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.swing.modules.analysisbox.MAnalysisBoxUpdater;
import beldetia.marvin.sketch.swing.modules.analysisbox.TermSource;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.spi.jep.ChemicalTermsEvaluator;
import beldetia.spi.MarvinServiceLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MAnalysisBox;
import beldetia.struc.graphics.analysis.MAnalysisBoxTerm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.swing.Action;

/**
 * Abstract class for the implementation of analysis box
 * specific commands.
 * <br>
 * Contains utility methods.
 */

public abstract class AbstractAnalysisBoxCommand extends
		DefaultRunnableSketchCommand {

	private Action action;
	
	protected List<MAnalysisBoxTerm> terms;
	
	/**
	 * Loaded once when the class is initialised. It holds the first ChemicalTermsEvaluator service
	 * found, or null if none is registered.
	 */
	protected static ChemicalTermsEvaluator cteCache = getChemicalTermsService();
	
	/**
	 * Replaces the evaluator for every analysis box command, including instances that already
	 * exist, because the field is static.
	 */
	public static void withChemicalTermsEvaluator(ChemicalTermsEvaluator cte) {
	    cteCache = cte;
	}
	
	private static ChemicalTermsEvaluator getChemicalTermsService() {
	    List<ChemicalTermsEvaluator> loader = MarvinServiceLoader.loadService(ChemicalTermsEvaluator.class);
	    if(loader.size() > 0) {
	        return loader.get(0);
	    }
	    return null;
	}
	
	private AbstractAnalysisBoxCommand() {
		// Marks these commands as not changing chemistry; every public path reaches this through
		// the terms constructor.
		isChemicalChange = false;
	}
	
	protected AbstractAnalysisBoxCommand(List<MAnalysisBoxTerm> terms) {
		this();
		this.terms = terms;
	}
	
	/**
	 * Creates the list of {@link MAnalysisBoxTerm MAnalysisBoxTerm} according
	 * to the given term settings string.
	 * @param termSettings The terms to be calculated.
	 * If it is null or empty, the {@link TermSource#getDefaults default terms}
	 * are used.
	 * @param action The {@link Action action} belonging to this command.
	 */
	AbstractAnalysisBoxCommand(String termSettings, Action action) {
		this(createTerms(termSettings));
		this.action = action;
	}
	
	private static List<MAnalysisBoxTerm> createTerms(String termSettings) {
		List<MAnalysisBoxTerm> terms;
		// A null or empty settings string falls back to the default terms; any other string is
		// parsed into terms.
		if (termSettings == null || "".equals(termSettings)) {
			terms = TermSource.getDefaults(); 
		}
		else {
		     terms = MAnalysisBox.getTermsFromString(termSettings);
		}
		return terms;
	}
	
	@Override
	protected void doHistorize(EditorContext context)
	{
	    // Records history through the call that does not register a molecule property change,
	    // overriding the default historize step.
	    context.histrorizeWithNoMolPropertyChange(false);
	}
	
	Action getAction() {
		return action;
	}
	
	/**
	 * This method and isActionEnabled call the action directly, so they rely on a non-null action
	 * from the two-argument constructor.
	 */
	void enableAction(boolean enable) {
		action.setEnabled(enable);
	}
	
	boolean isActionEnabled() {
		return action.isEnabled();
	}
	
	/**
	 * Add an {@link MAnalysisBox analysis box}
	 * for each of the contained molecule objects.
	 */
	List<MAnalysisBox> addBoxes(EditorContext context) {
		List<MAnalysisBox> added = new ArrayList<MAnalysisBox>();
		for (Molecule molecule : getMolecules(context)) {
			MAnalysisBox box = addBox(molecule, context.getDocument());
			added.add(box);
		}
		return added;
	}
	
	/**
	 * With a selection, the result is one molecule copied from it. Otherwise, if the primary
	 * molecule belongs to a reaction, the result is the reactants followed by the products. For
	 * example, two reactants and one product give three molecules. Otherwise the result is the
	 * primary molecule alone. The list is always a new ArrayList, so callers may remove from it.
	 */
	List<Molecule> getMolecules(EditorContext context) {
		MDocument doc = context.getDocument(); 
		if (MoleculeRelatedUtilities.hasSelection(doc)) {
			return getSelectedMolecules(context);
		}
		Molecule primaryMolecule = doc.getPrimaryMolecule();
		List<Molecule> reactantsAndProducts = getMoleculesOfReaction(primaryMolecule);
		return reactantsAndProducts.isEmpty() 
			? createSingleList(primaryMolecule) 
			: reactantsAndProducts;
	}
	
	private List<Molecule> getSelectedMolecules(EditorContext context) {
		List<Molecule> selected = new ArrayList<Molecule>();
		MSelectionDocument selectedDoc = context.getSelection(); 
		assert selectedDoc != null;
		SelectionMolecule sm = selectedDoc.getMainMoleculeGraph();
		assert !sm.isEmpty();
		Molecule m = new Molecule();
		// Boxes built from a selection refer to this copy, not to the atoms in the document.
		sm.clonecopy(m);
		selected.add(m);
		return selected;
	}
	
	private List<Molecule> getMoleculesOfReaction(Molecule primaryMolecule) {
		RxnMolecule reactionMolecule = RxnMolecule.getReaction(primaryMolecule);
		if (reactionMolecule == null) {
			return new ArrayList<Molecule>();
		}
		List<Molecule> reactants = Arrays.asList(reactionMolecule.getReactants());
		List<Molecule> products = Arrays.asList(reactionMolecule.getProducts());
		List<Molecule> sum = new ArrayList<Molecule>(reactants);
		sum.addAll(products);
		return sum;
	}
	
	private List<Molecule> createSingleList(Molecule molecule) {
		List<Molecule> l = new ArrayList<Molecule>(1);
		l.add(molecule);
		return l;
	}

	
	/**
	 * Scans every document object by index and keeps those that are analysis boxes, in document
	 * order.
	 */
	protected List<MAnalysisBox> getBoxes(MDocument doc) {
		List<MAnalysisBox> boxes = new ArrayList<MAnalysisBox>();
		for (int i = 0; i < doc.getObjectCount(); i++) {
			MObject o = doc.getObject(i);
			if (o instanceof MAnalysisBox) {
				boxes.add((MAnalysisBox) o);
			}
		}
		return boxes;
	}
	
	MAnalysisBox addBox(Molecule molecule, MDocument doc) {
		// Every box receives the same terms list instance held by this command.
		MAnalysisBox box = new MAnalysisBox(molecule, terms);
		// The id lets UpdateAnalysisBoxCommand match this box to the molecule on later runs.
		addId(molecule);
		doc.addObject(box);
		return box;
	}
	
	private void addId(Molecule m) {
		UUID id = UUID.randomUUID();
		m.setPropertyObject(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_MOLECULE_ID.toString(), id.toString());
	}
	
	void updateContent(List<MAnalysisBox> boxes) {
		for (MAnalysisBox b : boxes) {
			updateContent(b);
		}
	}
	
	void updateContent(MAnalysisBox box) {
		MAnalysisBoxUpdater updater = new MAnalysisBoxUpdater(box, cteCache);
		updater.updateContents();
	}
	
	/**
	 * Unlike updateContent, this also positions the box relative to its molecule; it is used for
	 * newly added boxes.
	 */
	void updateContentAndPosition(MAnalysisBox box) {
		MAnalysisBoxUpdater updater = new MAnalysisBoxUpdater(box, cteCache);
		updater.updateContents();
		updater.setRelativePosition();
	}
	
}
