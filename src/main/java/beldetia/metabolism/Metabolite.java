package beldetia.metabolism;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Class representing a metabolic compound.
 * Stores molecule structure, metabolic relevance, state
 * and references on parents and childern,
 * furthermore the route of formation.
 */
public class Metabolite {
	
    /**
     * Qualitative statuses.
     */
    public static enum Likelihood {
        /**
         * Likelihood is unknown.
         */
        UNKNOWN,
        /**
         * Likely.
         */
        LIKELY,
        /**
         * Probable.
         */
        PROBABLE,
        /**
         * Unlikely.
         */
        UNLIKELY
    };

    /**
     * States of metabolites.
     */
    public static enum State {
        /**
         * Already processed metabolite.
         */
        ACTIVE,
        /**
         * Recognized but unprocessed metabolite.
         */
        DORMANT,
        /**
         * Inconsistent metabolite, which won't be processed.
         */
        EXTINCT
    };

	/**
	 * Cleared only through setEnabled, which cascades along parents, children and duplicates.
	 */
	private boolean  enabled = true;
	private Molecule mol;
	private String   smiles;
	private Metabolite parent;
	private String     reactionID;
	private int        phase;
	private List<Metabolite> children; 
        private List<Metabolite> duplicates; 
	private int          generation;
	private int          formation;
	private int          degradation;
	private double       transmissivity;
	private double       production;
	private double       accumulation;
	private double       globalAccumulation;
	private int          globalFormation;
	private double       globalProduction;
        private State        state = State.DORMANT;
        /**
         * Sized from this molecule's atom count, yet indexed by parent atom indices;
         * setSensitivity drops writes past the end.
         */
        private int[]        sensitivities; // array of atom to number map,  atoms and numbers
                                            // match the atom indices of the parent metabolite.
	private Likelihood   likelihood = Likelihood.UNKNOWN;
	/**
	 * Same filter for getKey and hasParent, so keys compare alike; two metabolites with equal keys
	 * count as one structure.
	 */
	private static final String FILTERFORMAT = "smiles:a0-H";

    /**
     * Constructor.
     *
     * @param newMol New molecule object.
     * @param theParent Parent of this metabolite.
     * @param metaboliteID Identifier of the reaction,
     * which led to this metabolite.
     * @param metabolizerPhase Identifier of the phase, htat is the number of the
     * enclosing metabolize function call.
     */
    public Metabolite(Molecule newMol, 
            Metabolite theParent,
            String metaboliteID,
            int metabolizerPhase) {
		super();
		children = new ArrayList<Metabolite>(4);
                duplicates = new ArrayList<Metabolite>(2);
		mol = newMol;
                state = State.DORMANT;
                // Throws a NullPointerException on a null molecule; every entry starts at zero.
                sensitivities = new int[newMol.getAtomCount()];
		// A root has generation 0, no reaction ID and phase 0; a child also adds itself to its
		// parent's list at construction.
		if (theParent != null) {
			theParent.children.add(this);
			generation = theParent.getGeneration() + 1;
			parent = theParent;
			reactionID = metaboliteID;
			phase = metabolizerPhase;
		}
	}

    /**
     * Returns the accumulation rate.
     * @return Accumulation rate in metabolite structure.
     */
    public double getAccumulation() {
		return accumulation;
	}

    /**
     * Returns the child on the given index.
     * @param i Index of child
     * @return The child metabolite.
     */
    public Metabolite getChild(int i) {
		return children.get(i);
	}

    /**
     * Returns the number of children.
     * @return The child count.
     */
    public int getChildCount() {
		return children.size();
	}

    /**
     * Returns the number of children which have the given state.
     * @param theState The state to count on.
     * @return Number of children with the given state.
     */
    public int getChildCount(State theState) {
        int result = 0;
        for (Metabolite theChild : children) {
            if (theChild.getState() == theState) {
                result++;
            }
        }
        return result;
    }

    /**
     * Returns the degradation rate.
     * @return Degradation.
     */
    public int getDegradation() {
		return degradation;
	}

    /**
     * Returns the duplicate equivalent observation of this metabolite.
     * @param i Index of Duplicate.
     * @return Duplicate observation.
     */
    public Metabolite getDuplicate(int i) {
        return duplicates.get(i);
    }

    /**
     * Returns the number of duplicates.
     * @return Duplicate count.
     */
    public int getDuplicateCount() {
        return duplicates.size();
    }

    /**
     * Returns the formation rate.
     * @return Formation rate.
     */
    public int getFormation() {
		return formation;
	}

    /**
     * Returns the generation as floor of its distance from the root.
     * @return Generation.
     */
    public int getGeneration() {
		return generation;
	}

    /**
     * Returns the global accumulation rate.
     * @return Global accumulation rate.
     */
    public double getGlobalAccumulation() {
		return globalAccumulation;
	}

    /**
     * Returns the global formation rate.
     * @return Global formation rate.
     */
    public int getGlobalFormation() {
		return globalFormation;
	}

    /**
     * Returns the global production rate.
     * @return Global production rate.
     */
    public double getGlobalProduction() {
		return globalProduction;
	}

    /**
     * Returns a canonical key pointing to the structure of the metabolite.
     * @return Canonical key.
     * @throws IOException In case of implementation failure.
     */
    public String getKey() throws IOException {
		// Computed once and cached; later changes to the molecule do not refresh the key.
		if (smiles == null) {
			this.smiles = MolExporter.exportToFormat(mol, FILTERFORMAT);
		}
		return smiles;
	}

    /**
     * Return the likelihood of the metabolite is a physiological metabolite.
     * @return Likelihood.
     */
    public Likelihood getLikelihood() {
		return likelihood;
	}

    /**
     * Returns the enclosed molecule objects.
     * @return Molecule.
     */
    public Molecule getMolecule() {
		return mol;
	}

    /**
     * Returns the parent of this metabolite.
     * @return Parent metabolite.
     */
    public Metabolite getParent() {
		return parent;
	}

    /**
     * Returns the metabolize function call of this metabolite.
     * @return Phase identifier.
     */
    public int getPhase() {
		return phase;
	}

    /**
     * Returns production rate.
     * @return Production rate.
     */
    public double getProduction() {
		return production;
	}

    /**
     * Returns reaction identifier of this metabolite.
     * @return Reaction identifier.
     */
    public String getReactionID() {
		return reactionID;
	}

    /**
     * Returns the route of metabolite formation as a comma-separated list
     * of reaction identifiers.
     * @return Route of formation.
     */
    public String getRoute() {
		// A null reaction ID marks the root and ends the recursion; a non-root needs a parent.
		if (reactionID == null) {
			return "";
		}
		String s = parent.getRoute();
		if (!s.isEmpty()) {
			s += ",";
		}
		// Minor products get a "$" prefix, e.g. "R1,$R7" when R7 formed a minor product of an R1
		// metabolite.
		return s + (isMinor() ? "$" + reactionID : reactionID);
	}

    /**
     * Returns the routes of metabolite formation as a semicolon-separated list
     * of route descriptors.
     * @return Routes of formation.
     */
    public String getRoutes() {
        // Main route first, then one route per duplicate, e.g. "R1,R2;R3" for one duplicate.
        if (parent != null) {
            StringBuilder b = new StringBuilder(getRoute());
            for (Metabolite duplicate : duplicates) {
                b.append(";"); // route separator character
                b.append(duplicate.getRoute());
            }
            return b.toString();
        }
        return "";
    }

    /**
     * Returns the number of reaction centers mapped on atoms of a
     * parent metabolite.
     * @param index Parent atom index,
     * @return Number of reaction sites.
     */
    public int getSensitivity(int index) {
        // Throws for an index at or beyond this molecule's atom count, although setSensitivity
        // ignores such an index.
        return sensitivities[index];
    }

    /**
     * Returns the state of the given metabolite.
     * @return MetaboliteState.
     */
    public State getState() {
        return state;
    }

    /**
     * Returns the transmissivity rate.
     * @return Transmissivity rate.
     */
    public double getTransmissivity() {
		return transmissivity;
	}

    /**
     * Returns wheter the metabolite is enabled.
     *
     * <p>Disabling or enabling cascaded in the metabolic tree.
     * The pipeline turns off the metabolites according to the defined filters.
     * The disabled metabolites and their disconnected subtrees
     * are excluded from further calculations.</p>
     * @return Status of the enabling.
     */
    public boolean isEnabled() {
		return enabled;
	}

    /**
     * Check if the current metabolite compound has a given molecule as parent.
     * @param probe Filtered parent molecule.
     * @return True if the parent is a grandparent, false otherwise.
     * @throws IOException In case of implementation failure.
     */
    public boolean hasParent(Molecule probe) throws IOException {
		String target = MolExporter.exportToFormat(probe, FILTERFORMAT);
		return hasParent(target);
	}

    private boolean hasParent(String target) throws IOException {
		// The metabolite's own key also counts as a match, so a metabolite is its own "parent"
		// here.
		if (getKey().equals(target)) {
			return true;
		} 
		if (parent != null) {
			return parent.hasParent(target);
		}
		return false;
	}

    /**
     * Returns whether the metabolite is a minor product of the reaction,
     * which formed it.
     * @return Status of being minor product.
     */
    public boolean isMinor() {
		String minor = MPropHandler.convertToString(mol.properties(), "CXN_REACTOR_MINOR_PRODUCT");
		// Missing property or any text other than "true" in any case means not minor.
		return minor != null && "true".equalsIgnoreCase(minor);
	}

    /**
     * Converts a probability to a string percentage.
     * @param value Number to percentalize.
     * @param precision The number of fraction to the right of the decimal point.
     * If precision is less than 0  it does not round the result.
     * @return Percentage representation.
     */
    public static String percentage(double value, int precision) {
		// Negative precision gives the raw value times 100, with no rounding or lower limit.
		if (precision <= -1) {
			return value * 100 + "%";
		}

		// The smallest value still shown at this precision, e.g. precision 2 gives 0.0001, shown
		// as "< 0.01%".
		final double LIMIT = 1 / Math.pow(10, precision) / 100;

		if (value < LIMIT) {
			return "< " + LIMIT * 100 + "%";
		}
		NumberFormat percentageFormat = NumberFormat.getPercentInstance(Locale.US);
		percentageFormat.setRoundingMode(RoundingMode.HALF_EVEN); // for reproducible roundups
		percentageFormat.setMinimumFractionDigits(precision);
		percentageFormat.setMaximumFractionDigits(precision);
		return percentageFormat.format(value);
	}

    /**
     * Registers a metabolite as duplicate observation.
     * @param newDuplicate Duplicate observation.
     * @return Always true
     * @throws MetabolizerException If molecular structures do not match.
     */
    public boolean registerDuplicate(Metabolite newDuplicate) throws MetabolizerException {
        // Both keys must already be cached by getKey, or this throws a NullPointerException.
        if (!smiles.equals(newDuplicate.smiles)) {
            throw new MetabolizerException(
                    "Duplicate has different molecular structure.");
        } else {
            return duplicates.add(newDuplicate);
        }
    }

    /**
     * Sets the accumulation rate.
     * @param newAccumulation Accumulation rate.
     */
    public void setAccumulation(double newAccumulation) {
            accumulation = newAccumulation;
        } 

    /**
     * Sets the degradation rate.
     * @param newDegradation Degradation rate.
     */
    public void setDegradation(int newDegradation) {
            degradation = newDegradation;
        }

    /**
     * Sets status of the 'enabled' property.
     * @param isEnabled Wheter the compound is enabled.
     * @throws IllegalStateException In case of not-active metabolite.
     */
    public void setEnabled(boolean isEnabled) {
        // The early return stops recursion from cycling, since duplicates can point at each other.
        if (enabled == isEnabled) {
            return;
        }
	if (!isEnabled) {
            // Disabling throws unless this metabolite is ACTIVE; children and duplicates are
            // visited only when ACTIVE for the same reason.
            if (state != State.ACTIVE) { // unprocessed metabolites should not be filtered out.
                throw new IllegalStateException("Only active metabolites can be disabled");
            }
	} else if (parent != null) { // On enable the parent chain has to be enabled.
            parent.setEnabled(isEnabled);
        }
        // Set before the children are visited, so a duplicate pointing back returns at once.
        enabled = isEnabled;
        // apply the enable for the subtree as well.
        for (Metabolite theChild: children) {
            // only process the ones which was already processed.
            if (theChild.state == State.ACTIVE) { theChild.setEnabled(isEnabled); }
        }
        for (Metabolite theDuplicate: duplicates) {
            // only process the ones which was already processed.
            if (theDuplicate.state == State.ACTIVE) { 
                theDuplicate.setEnabled(isEnabled); 
            }
        }
    }

    /**
     * Sets the formation rate.
     * @param newFormation Formation rate.
     */
    public void setFormation(int newFormation) {
		formation = newFormation;
	}

    /**
     * Sets the global accumulation rate.
     * @param newAccumulation Global accumulation rate.
     */
    public void setGlobalAccumulation(double newAccumulation) {
		globalAccumulation = newAccumulation;
	}

    /**
     * Sets the global formation rate.
     * @param newFormation Global formation rate.
     */
    public void setGlobalFormation(int newFormation) {
		globalFormation = newFormation;
	}

    /**
     * Sets the global production rate.
     * @param newProduction Global production rate.
     */
    public void setGlobalProduction(double newProduction) {
		globalProduction = newProduction;
	}

    /**
     * Sets production rate.
     * @param newProduction Production rate.
     */
    public void setProduction(double newProduction) {
		production = newProduction;
	}

    /**
     * Sets the likelihood of the metabolite is a physiological metabolite.
     * @param newValue Likelihood.
     */
    public void setLikelihood(Likelihood newValue) {
		likelihood = newValue;
	}

    /**
     * Sets the sensitivity
     * @param index Atom index in parent 
     * @param newNumber Number of reaction sites at the given atom.
     */
    public void setSensitivity(int index, int newNumber) {
        // An index past the end is ignored without error; a negative index still throws.
        if (index < sensitivities.length) {
            sensitivities[index] = newNumber;
        }
    }

    /**
     * Sets the 'State' property of the metabolite compound.
     * @param newState State.
     */
    public void setState(State newState) {
            state = newState;
    }

    /**
     * Sets the transmissivity rate.
     * @param newTrans Transmissivity rate.
     */
    public void setTransmissivity(double newTrans) {
		transmissivity = newTrans;
	}

    /**
     * Sorts the given metabolite graph.
     * @param comparator Comparator class.
     */
    public void sortChildren(Comparator<Metabolite> comparator) {
        Collections.sort(children, comparator);
    }

    private void storeProperties(Molecule molecule, int decimals) {
        molecule.setProperty("Generation", String.valueOf(generation));
        molecule.setProperty("Phase", String.valueOf(phase));
        molecule.setProperty("Formation", String.valueOf(formation));
        molecule.setProperty("Degradation", String.valueOf(degradation));
        molecule.setProperty("Production", percentage(production, decimals));
        molecule.setProperty("Accumulation", percentage(accumulation, decimals));
        molecule.setProperty("Route", getRoutes());
        // Internal reactor properties are blanked before export; "Parent Site" holds an int array,
        // not text.
        molecule.setProperty("ReactionID", null);
        molecule.setProperty("Parent Site", null);
        // Global values appear only once calculateGlobals has set something non-zero.
        if (globalFormation != 0 || globalProduction != 0) {
            molecule.setProperty("Global Formation", String.valueOf(globalFormation));
            molecule.setProperty("Global Production", percentage(globalProduction, decimals));
            molecule.setProperty("Global Accumulation", percentage(globalAccumulation, decimals));
        }
        if (likelihood != Likelihood.UNKNOWN) {
            molecule.setProperty("Likelihood", likelihood.name());
        }
        NumberFormat massFormat = NumberFormat.getNumberInstance(Locale.US);
        // Fixed US format with nine digits keeps the mass text the same on every locale.
        massFormat.setRoundingMode(RoundingMode.HALF_EVEN); // for reproducible roundups
        massFormat.setMinimumFractionDigits(9);
        massFormat.setMaximumFractionDigits(9);
        molecule.setProperty("Exact Mass", massFormat.format(molecule.getExactMass()));
        if (state != State.ACTIVE) {
            molecule.setProperty("State", state.name());
        }
        if (!enabled) {
            molecule.setProperty("Enabled", "false");
        }
    }
    

    /**
     * Converts the metabolite object to extended molecule object.
     * @param decimals Number of decimals to act as precision.
     * @return Molecule with properties
     */
    public Molecule toMolecule(int decimals) {
        // Writes the properties onto the held molecule itself and returns it, not a copy.
        storeProperties(mol, decimals);
        return mol;
    }

    /**
     * Converts the metabolite object to a reaction
     * containing the parent in the reactant part,
     * and the current structure in the product part,
     * and all the properties added.
     * @param decimals Number of decimals to act as precision.
     * @return Reaction with properties and reactant.
     */
    public RxnMolecule toReaction(int decimals) {
        RxnMolecule rxn = new RxnMolecule();
        if (parent != null && parent.getMolecule() != null) {
             rxn.addComponent(parent.getMolecule(), RxnMolecule.REACTANTS);
        }
        if (mol != null) {
             rxn.addComponent(mol, RxnMolecule.PRODUCTS);
        }
        // A root gives a reaction with a product only; the mol access below would throw on a null
        // molecule.
        Cleaner.clean(rxn, 2);
        storeProperties(rxn, decimals);
        rxn.setProperty("CXN_REACTOR_MINOR_PRODUCT",
             MPropHandler.convertToString(mol.properties(), "CXN_REACTOR_MINOR_PRODUCT"));
        rxn.setProperty("Synthesis Code",
             MPropHandler.convertToString(mol.properties(), "Synthesis Code"));
        return rxn;
    }

}
