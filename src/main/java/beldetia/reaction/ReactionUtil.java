package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.Map;

/**
 * Helpers of the reactor: copying molecule arrays, result properties, fused reactions.
 */
public final class ReactionUtil {

    /** Property set on products when all reactant properties are copied: the reactant index. */
    public static final String REACTANT_PROPERTY = "REACTANT";

    private ReactionUtil() {
    }

    /**
     * Returns an array of clones of the molecules (null entries stay null).
     */
    public static Molecule[] cloneMoleculeArray(Molecule[] mols) {
        // A null array gives null, not an empty array.
        if (mols == null) {
            return null;
        }
        Molecule[] copy = new Molecule[mols.length];
        for (int i = 0; i < mols.length; i++) {
            // Each non-null entry is cloned into a new array of the same length, so null positions
            // stay where they were.
            copy[i] = mols[i] == null ? null : mols[i].clone();
        }
        return copy;
    }

    /**
     * Clears the cached data (rings, fragments, graph invariants) of result molecules.
     */
    public static void clearCachedInfo(Molecule[] mols) {
        // Unlike cloneMoleculeArray, this does not accept a null array; null entries inside it are
        // skipped.
        for (Molecule m : mols) {
            if (m != null) {
                m.clearCachedInfo(0);
            }
        }
    }

    /**
     * Writes the molecules in the first of the formats that can export them, one per line; used
     * for logging.
     */
    public static String toFormat(Molecule[] mols, String[] formats) {
        StringBuilder sb = new StringBuilder();
        for (Molecule m : mols) {
            String s = null;
            // The first format that gives a non-null text wins. A format that throws a
            // RuntimeException counts as unable to export, and the next one is tried.
            for (int i = 0; i < formats.length && s == null; i++) {
                try {
                    s = m.toFormat(formats[i]);
                } catch (RuntimeException e) {
                    s = null;
                }
            }
            // When no format works, the molecule's toString is written. Trimming drops the
            // format's own trailing line break, so each molecule ends with a single newline.
            sb.append(s == null ? String.valueOf(m) : s.trim()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Returns a copy of the reaction with its reactants fused into one reactant and its products
     * into one product (agents are kept as they are). A reaction of several reactant molecules
     * then acts on a single (multi-fragment) reactant.
     */
    public static RxnMolecule fuseReactionMolecule(RxnMolecule rxn) {
        RxnMolecule fused = new RxnMolecule();
        // Every reactant goes into one reactant. Products are fused only when there are any, so a
        // reaction without products gets no empty product.
        fused.addComponent(fuse(rxn.getReactants()), RxnMolecule.REACTANTS);
        for (Molecule a : rxn.getAgents()) {
            fused.addComponent(a.clone(), RxnMolecule.AGENTS);
        }
        if (rxn.getProductCount() > 0) {
            fused.addComponent(fuse(rxn.getProducts()), RxnMolecule.PRODUCTS);
        }
        // Every property of the source reaction is set on the fused one under the same key.
        for (int i = 0; i < rxn.getPropertyCount(); i++) {
            String key = rxn.getPropertyKey(i);
            fused.setPropertyObject(key, rxn.getPropertyObject(key));
        }
        return fused;
    }

    private static Molecule fuse(Molecule[] mols) {
        Molecule m = new Molecule();
        for (Molecule c : mols) {
            // A clone is fused, so the atoms handed to the new molecule are not those of the
            // source reaction.
            m.fuse(c.clone());
        }
        return m;
    }

    /**
     * Tells whether the absolute stereo flag means anything for the molecule: whether it (or a
     * component of a reaction) has a stereocenter with a defined parity.
     */
    public static boolean isAbsoluteStereoRelevant(Molecule mol) {
        // For a reaction, only reactants and products are searched; agents are not.
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null) {
            for (Molecule c : rxn.getReactants()) {
                if (isAbsoluteStereoRelevant(c)) {
                    return true;
                }
            }
            for (Molecule c : rxn.getProducts()) {
                if (isAbsoluteStereoRelevant(c)) {
                    return true;
                }
            }
            return false;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int p = mol.getParity(i);
            // Only parity values 1 and 2 make the flag relevant; every other value is passed over.
            if (p == 1 || p == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the identifier and copied properties on a result: the reaction ID, the component IDs
     * (the product ID is the reaction ID followed by the reactant IDs in brackets, e.g.
     * "R12(S1)" or "R3(A1,B2)"), all reactant properties, or the named ones of each reactant
     * (under the target name given for it, if any), and the pattern based properties (property
     * name to a {@link PatternProperty} text such as "#{r1.ID}-#{r2.ID}"), on every product.
     *
     * @param products the products
     * @param rxn the result reaction (null in product output)
     * @param reactants the reactants the products come from
     * @param reaction the reaction rule
     * @param options the reactor options
     */
    static void setResultProperties(Molecule[] products, RxnMolecule rxn, Molecule[] reactants, Reaction reaction,
            ReactorOptions options) {
        // For each product, all reactant properties are written first, then the named copies, then
        // the pattern properties. A later write wins on a shared key; with all properties copied,
        // a key present in reactants 0 and 1 keeps reactant 1's value.
        for (Molecule p : products) {
            if (options.isCopyAllReactantProperties()) {
                for (int i = 0; i < reactants.length; i++) {
                    for (int k = 0; k < reactants[i].getPropertyCount(); k++) {
                        String key = reactants[i].getPropertyKey(k);
                        p.setPropertyObject(key, reactants[i].getPropertyObject(key));
                    }
                }
            }
            String[][] copy = options.getReactantPropertiesToCopy();
            String[][] names = options.getTargetProperties();
            if (copy != null) {
                // Stops at the shorter of the copy list and the reactant array, so extra entries
                // on either side are ignored.
                for (int i = 0; i < copy.length && i < reactants.length; i++) {
                    for (int k = 0; k < copy[i].length; k++) {
                        Object v = reactants[i].getPropertyObject(copy[i][k]);
                        // Falls back to the source name when no target names are given, the row is
                        // too short, or the entry is null.
                        String name = names != null && i < names.length && k < names[i].length
                                && names[i][k] != null ? names[i][k] : copy[i][k];
                        // A property the reactant lacks is skipped rather than set to null.
                        if (v != null) {
                            p.setPropertyObject(name, v);
                        }
                    }
                }
            }
            Map<String, String> patterns = options.getPatternBasedProperties();
            if (patterns != null) {
                for (Map.Entry<String, String> e : patterns.entrySet()) {
                    // The pattern is parsed again for every product. An invalid pattern is skipped
                    // without an error.
                    PatternProperty pattern = new PatternProperty(e.getValue());
                    if (pattern.isValid()) {
                        p.setProperty(e.getKey(), pattern.getValue(reaction.getReaction(), reactants));
                    }
                }
            }
        }
        String rid = options.getReactionIDProp();
        // Set only when both the property name and the reaction ID exist; the result reaction gets
        // it too when there is one.
        if (rid != null && reaction.getID() != null) {
            for (Molecule p : products) {
                p.setProperty(rid, reaction.getID());
            }
            if (rxn != null) {
                rxn.setProperty(rid, reaction.getID());
            }
        }
        String[] rprops = options.getReactantIDProps();
        String[] pprops = options.getProductIDProps();
        // The ID code is built only when both reactant and product ID property arrays are given.
        if (rprops != null && pprops != null) {
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < reactants.length; i++) {
                // The index is clamped to the last entry, so {"ID"} serves every reactant. An
                // empty array throws ArrayIndexOutOfBoundsException.
                String prop = rprops[Math.min(i, rprops.length - 1)];
                String v = prop == null ? null : reactants[i].getProperty(prop);
                // Reactants without the property leave no slot: values "A1", none, "B2" give
                // "A1,B2".
                if (v != null) {
                    if (ids.length() > 0) {
                        ids.append(',');
                    }
                    ids.append(v);
                }
            }
            String code = ids.toString();
            if (rid != null && reaction.getID() != null) {
                // With a reaction ID "R3" this gives "R3(A1,B2)", or just "R3" when no reactant
                // has an ID. Without one, the code is the bare list "A1,B2".
                code = ids.length() > 0 ? reaction.getID() + "(" + ids + ")" : reaction.getID();
            }
            for (int j = 0; j < products.length; j++) {
                String prop = pprops[Math.min(j, pprops.length - 1)];
                // An empty code is never written, and a null property name skips that product.
                if (prop != null && code.length() > 0) {
                    products[j].setProperty(prop, code);
                }
            }
        }
    }
}
