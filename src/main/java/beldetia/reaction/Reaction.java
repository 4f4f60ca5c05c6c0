package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.AutoMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A reaction rule for the reactor: the mapped reaction schema with its identifier and its
 * reactivity and selectivity rules (Chemical Terms expressions). Reactant and product templates
 * are the components of the schema; atoms with the same atom map number on the two sides are
 * the same atom before and after the reaction.
 */
public class Reaction implements Serializable {

    private static final long serialVersionUID = 1L;

    private RxnMolecule reaction;
    private String id;
    private String reactivityRule;
    private String selectivityRule;
    private double[] tolerances;

    public Reaction() {
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    /**
     * Sets the reactivity rule: a Chemical Terms expression that must be true for a product set
     * to be accepted. Null or blank for none.
     */
    public void setReactivityRule(String rule) {
        // The rule is stored trimmed; a blank rule becomes null.
        this.reactivityRule = blankToNull(rule);
    }

    public String getReactivityRule() {
        return reactivityRule;
    }

    /**
     * Sets the selectivity rule: a Chemical Terms expression giving a number for each product
     * set; only the product sets with the highest value (within the tolerance) are kept, so a
     * negated expression keeps the lowest values. Several rules can be given, separated by ";",
     * each applied to the sets the previous one kept, with its own tolerance.
     *
     * @param rule the rule, null or blank for none
     * @param tolerances tolerance for each rule, null for {@link Reactor#DEF_TOLERANCE}
     */
    public void setSelectivityRule(String rule, double[] tolerances) {
        this.selectivityRule = blankToNull(rule);
        // The tolerances are stored as given and may be fewer than the rules; missing ones fall
        // back in getTolerance.
        this.tolerances = tolerances;
    }

    public String getSelectivityRule() {
        return selectivityRule;
    }

    /**
     * The selectivity rules one by one, as split at ";" (empty if there is none).
     */
    public String[] getSelectivityRules() {
        if (selectivityRule == null) {
            return new String[0];
        }
        List<String> rules = new ArrayList<String>();
        // Empty pieces are dropped, so "a; ;b;" gives {"a", "b"}. Tolerance i belongs to rule i of
        // this filtered list.
        for (String r : selectivityRule.split(";")) {
            if (r.trim().length() > 0) {
                rules.add(r.trim());
            }
        }
        return rules.toArray(new String[rules.size()]);
    }

    /**
     * The tolerance of the i-th selectivity rule.
     */
    public double getTolerance(int i) {
        // With no array, or an index past its end, the tolerance is DEF_TOLERANCE.
        return tolerances != null && i < tolerances.length ? tolerances[i] : Reactor.DEF_TOLERANCE;
    }

    /**
     * Parses a tolerance list such as "0.1 0.2 0.0000001" (spaces, commas or semicolons
     * between the numbers).
     *
     * @return the tolerances, or null for a null or blank string
     * @throws NumberFormatException if an item is not a number
     */
    public static double[] getTolerances(String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        // For example, "0.1, 0.2;0.3" gives {0.1, 0.2, 0.3}. The tokens are counted first to size
        // the array.
        StringTokenizer st = new StringTokenizer(s, " \t,;");
        double[] t = new double[st.countTokens()];
        for (int i = 0; i < t.length; i++) {
            t[i] = Double.parseDouble(st.nextToken());
        }
        return t;
    }

    /**
     * Sets the reaction schema; an unmapped schema is mapped with the automapper.
     *
     * @param mol a reaction molecule
     * @throws ReactionException if the molecule is not a reaction or cannot be mapped
     */
    public void setReaction(Molecule mol) throws ReactionException {
        // A molecule that is not a reaction gets the same error as null.
        RxnMolecule rxn = mol == null ? null : RxnMolecule.getReaction(mol);
        if (rxn == null) {
            throw new ReactionException("reaction is not in rxn format");
        }
        // Molecules set this way are always automapped when they carry no map number.
        setReaction(rxn, true);
    }

    /**
     * Sets the reaction schema. The schema is copied.
     *
     * @param rxn the reaction
     * @param map if true, a schema without any atom map number is mapped with the automapper;
     *        otherwise it is used as it is (atoms without map number are removed or created)
     * @throws ReactionException if the reaction has no reactant, or mapping fails
     */
    public void setReaction(RxnMolecule rxn, boolean map) throws ReactionException {
        if (rxn == null) {
            throw new ReactionException("reaction is not in rxn format");
        }
        // Mapping and the checks act on the clone.
        RxnMolecule copy = rxn.clone();
        if (copy.getReactantCount() == 0) {
            throw new ReactionException("The reaction has no reactant.");
        }
        // One mapped atom is enough to count as mapped, so a partly mapped schema is not
        // automapped.
        if (map && !isMapped(copy)) {
            AutoMapper mapper = new AutoMapper();
            if (!mapper.map(copy)) {
                throw new ReactionException("The reaction could not be mapped.");
            }
        }
        // The automapper's output is checked too. The field is replaced only after every check
        // passes, so a failed call keeps the previous schema.
        checkMapping(copy);
        this.reaction = copy;
    }

    private static boolean isMapped(RxnMolecule rxn) {
        for (int i = 0; i < rxn.getAtomCount(); i++) {
            // Map numbers of 0 or below mean "unmapped".
            if (rxn.getAtom(i).getAtomMap() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A map number may occur at most once on each side.
     */
    private static void checkMapping(RxnMolecule rxn) throws ReactionException {
        checkSide(rxn.getReactants(), "reactant");
        checkSide(rxn.getProducts(), "product");
    }

    private static void checkSide(Molecule[] mols, String side) throws ReactionException {
        // Each side has its own set, so the same number on both sides is allowed; that is how
        // atoms are paired.
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        for (Molecule m : mols) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (a.getAtomMap() > 0 && !seen.add(a.getAtomMap())) {
                    throw new ReactionException("Map number " + a.getAtomMap() + " occurs more than once on the "
                            + side + " side.");
                }
            }
        }
    }

    public RxnMolecule getReaction() {
        return reaction;
    }

    /**
     * Before a schema is set, reaction is null and these accessors throw NullPointerException.
     */
    public int getReactantCount() {
        return reaction.getReactantCount();
    }

    public int getProductCount() {
        return reaction.getProductCount();
    }

    /**
     * The reactant templates (the reactant components of the schema).
     */
    public Molecule[] getReactants() {
        return reaction.getReactants();
    }

    /**
     * The product templates (the product components of the schema).
     */
    public Molecule[] getProducts() {
        return reaction.getProducts();
    }

    private static String blankToNull(String s) {
        // The result is trimmed as well as null for blank input.
        return s == null || s.trim().length() == 0 ? null : s.trim();
    }
}
