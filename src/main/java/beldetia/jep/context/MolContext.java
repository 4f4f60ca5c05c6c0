/*
 * Evaluation context over one molecule, which may be a reaction and is supplied lazily. The
 * supplier is read on the first callback or getMolecule after it is set. A reaction molecule, or
 * the root of an RgMolecule, is handed to an inner ReactionContext, which then answers the
 * reaction function names.
 */
package beldetia.jep.context;

import beldetia.jep.ChemContext;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Arrays;

public class MolContext implements ChemContext {

	private static String[] CFNS = {"mol", "fingerprint", "reactant", "product", "agent", "ratom", "patom", "aatom"};

	private static final Molecule EMPTY_MOLECULE = new Molecule();
	private static final RxnMolecule EMPTY_REACTION = new RxnMolecule();
	private Supplier<Molecule> supplier = null;
	private int[] fingerprint = null;
	private ReactionContext reactionContext = new ReactionContext();

	public MolContext() {
		super();
	}

	public MolContext(Molecule m) {
		this();
		setMolecule(m);
	}

	public String[] getContextFunctionNames() {
		return CFNS;
	}

	public Object callback(String method, Object arg) {
		initialize();
		if (method.equalsIgnoreCase("mol"))
			return getMolecule();
		if (method.equalsIgnoreCase("fingerprint")) {
			return getFingerprint(arg);
		}
		// The reaction names are matched with exact case, unlike mol and fingerprint; with no
		// reaction, each of them yields an empty molecule.
		if (Arrays.asList(ReactionContext.CFNS).contains(method)) {
			if (!reactionContext.isEmpty()) {
				return reactionContext.callback(method, arg);
			}
			return EMPTY_MOLECULE;
		}
		return null;
	}

	public void setMolecule(Molecule mol) {
		setSupplier(Suppliers.ofInstance(mol));
	}

	/**
	 * Resets the lazy state so the next access calls the new supplier again.
	 */
	public void setSupplier(Supplier<Molecule> supplier) {
		this.supplier = supplier;
		reactionContext.clear();
		init = false;
	}

	private boolean init = false;

	private void initialize() {
		if (!init) {
			if (supplier != null) {
				Molecule molecule = supplier.get();
				reactionContext.setReaction(convertMoleculeToReaction(molecule));
			}
			init = true;
		}

	}

	private RxnMolecule convertMoleculeToReaction(Molecule molecule) {
		if (molecule == null || !molecule.isReaction()) {
			return EMPTY_REACTION;
		}
		if (molecule instanceof RgMolecule) {
			RgMolecule rgMolecule = (RgMolecule) molecule;
			return (RxnMolecule) rgMolecule.getRoot();
		}
		return (RxnMolecule) molecule;
	}

	/**
	 * For a non-empty reaction the reaction object is returned; otherwise the supplier is called
	 * again on each call.
	 */
	public Molecule getMolecule() {
		initialize();
		if (!reactionContext.isEmpty()) {
			return reactionContext.getReaction();
		}
		return supplier != null ? supplier.get() : null;
	}

	public void setFingerprint(int[] fingerprint) {
		this.fingerprint = fingerprint;
	}

	public int[] getFingerprint() {
		return fingerprint;
	}

	/**
	 * The fingerprint is given only if the argument is the very same object as the current
	 * molecule, checked by reference.
	 */
	protected int[] getFingerprint(Object arg) {
		return (getMolecule() == arg) ? fingerprint : null;
	}

	public void clear() {
		supplier = null;
		fingerprint = null;
		reactionContext.clear();
	}

}
