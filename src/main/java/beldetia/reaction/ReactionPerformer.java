package beldetia.reaction;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.ReactionContext;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Performs a reaction on a reactant set. Each reactant template of the reaction is searched in
 * its reactant (substructure search); for every combination of hits the matched atoms are
 * changed as the mapped product side says: bonds are made, broken or change their type, atoms
 * change element, charge, radical or isotope, reactant template atoms without a product
 * counterpart leave and unmapped product template atoms are created. The connected parts that
 * hold the atoms of a product template form that product.
 * <p>
 * Results are computed for the whole reactant set at once, so that the reactivity rule,
 * duplicate filtering and the selectivity rules can be applied; {@link #react()} hands them out
 * one by one. In transform mode ({@link #setTransform(boolean)}) the single reactant is changed
 * in place at every non-overlapping hit.
 */
public class ReactionPerformer extends ReactionResultEnumerator {

    private static final long serialVersionUID = 1L;

    private final Reaction reaction;
    private MolSearchOptions searchOptions;
    private boolean explicitSearchOptions = false;
    private String searchOptionsKey;
    private boolean transform = false;
    private transient HashSet<MolAtom> changedAtomSet;
    /**
     * Transient state is rebuilt on demand: a null searcher array or result queue is made again by
     * the next call that needs it.
     */
    private transient SimpleSearcher[] searchers;

    private Molecule[] reactants;
    private transient Deque<Result> results;
    private transient Map<MolAtom, AtomIdentifier> reactionMap;

    /** One result of the reaction: the products, the mapped reaction and the atom origins. */
    private static final class Result {
        Molecule[] products;
        RxnMolecule reaction;
        Map<MolAtom, AtomIdentifier> map;
        boolean minor;
    }

    public ReactionPerformer(Reaction reaction) {
        // Default options: product output with order-sensitive duplicate filtering.
        this(reaction, new ReactorOptions(Reactor.PRODUCT_OUTPUT, Reactor.ORDER_SENSITIVE_DUPLICATE_FILTERING, 0,
                null, false, false, false, null, null, null));
    }

    public ReactionPerformer(Reaction reaction, ReactorOptions options) {
        this.reaction = reaction;
        this.options = options;
    }

    @Override
    public void setOptions(ReactorOptions options) {
        super.setOptions(options);
        // Searchers depend on the options (reverse mode swaps the templates, search options come
        // from the options), and the results do too, so both are dropped.
        searchers = null;
        restart();
    }

    /**
     * In transform mode the reactant is changed in place and {@link #react()} returns it.
     */
    public void setTransform(boolean transform) {
        this.transform = transform;
        // Kept in both places: react() reads the field, while result properties and other users
        // read the options.
        options.setTransform(transform);
    }

    public void setDuplicateFiltering(int method) {
        options.setDuplicateFilteringMethod(method);
    }

    /**
     * Sets the search options of the reactant template searches. The default is a substructure
     * search with the search options string of the reactor options.
     */
    public void setSearchOptions(MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
        // Setting null goes back to search options made from the reactor options.
        this.explicitSearchOptions = searchOptions != null;
        searchers = null;
    }

    /**
     * The search options of the reactant template searches: those set, or else the ones made
     * from the search attributes and the search options string of the reactor options (made
     * again when these change).
     */
    public MolSearchOptions getSearchOptions() {
        if (!explicitSearchOptions) {
            // The key joins both sources; when either changes, the options are made again and the
            // old searchers dropped.
            String key = options.getSearchOptionsString() + "|" + options.getSearchAttributes();
            if (searchOptions == null || !key.equals(searchOptionsKey)) {
                MolSearchOptions mso = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
                if (options.getSearchAttributes() != null) {
                    mso = new MolSearchOptions(options.getSearchAttributes().isSubgraphSearch() ? SearchConstants.SUBSTRUCTURE : SearchConstants.FULL);
                    mso.setStereoSearchType(options.getSearchAttributes().isStereoSearch() ? SearchConstants.STEREO_SPECIFIC : SearchConstants.STEREO_IGNORE);
                }
                // Applied after the search attributes, so the string's settings win where both set
                // the same thing.
                if (options.getSearchOptionsString() != null) {
                    mso.setOptions(options.getSearchOptionsString());
                }
                searchOptions = mso;
                searchOptionsKey = key;
                searchers = null;
            }
        }
        return searchOptions;
    }

    /**
     * Collects the atoms that transform mode changes or creates.
     */
    public void setChangedAtomSet(HashSet<MolAtom> changedAtomSet) {
        this.changedAtomSet = changedAtomSet;
    }

    /**
     * The number of products (reactants in reverse mode).
     */
    public int getProductCount() {
        return productTemplates().length;
    }

    /**
     * The searchers of the reactant templates, with the templates set as queries.
     */
    public SimpleSearcher[] getReactantSearchers() {
        // Called before the null check, so that changed reactor options first clear the searchers
        // and they are then built with the new search options.
        MolSearchOptions mso = getSearchOptions();
        if (searchers == null) {
            Molecule[] templates = reactantTemplates();
            searchers = new SimpleSearcher[templates.length];
            for (int i = 0; i < templates.length; i++) {
                searchers[i] = createSearcher(mso);
                searchers[i].setQuery(templates[i]);
            }
        }
        return searchers;
    }

    /**
     * Creates the searcher of a reactant template. It aromatizes query and target, so that a
     * template matches Kekule and aromatic forms alike.
     */
    protected SimpleSearcher createSearcher(MolSearchOptions options) {
        return SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL, options);
    }

    public void setReactant(Molecule mol) throws ReactionException {
        setReactants(new Molecule[] {mol});
    }

    @Override
    public void setReactants(Molecule[] reactants) throws ReactionException {
        // One reactant per reactant template (per product template in reverse mode).
        if (reactants.length != reactantTemplates().length) {
            throw new ReactionException("Number of reactants should be " + reactantTemplates().length + " instead of "
                    + reactants.length + ".");
        }
        // The array is kept, not copied; in transform mode its first molecule is changed in place.
        this.reactants = reactants;
        restart();
    }

    /**
     * Starts the results of the current reactants again.
     */
    public void restart() {
        results = null;
        reactionMap = null;
    }

    @Override
    public Map<MolAtom, AtomIdentifier> getReactionMap() {
        return reactionMap;
    }

    @Override
    public Molecule[] react() throws ReactionException {
        if (reactants == null) {
            return null;
        }
        // All results are computed on the first call after restart(); later calls only take the
        // next one.
        if (results == null) {
            results = new ArrayDeque<Result>();
            if (transform) {
                Result r = transformInPlace();
                if (r != null) {
                    results.add(r);
                }
            } else {
                results.addAll(computeResults());
            }
        }
        // Returns null once exhausted, and keeps doing so until restart() or new reactants.
        Result r = results.poll();
        if (r == null) {
            return null;
        }
        // The reaction map always belongs to the result returned last.
        reactionMap = r.map;
        // Transform mode returns the changed reactant itself: no product selection, no minor tag.
        if (transform) {
            return r.products;
        }
        Molecule[] out;
        if (options.getResultType() == Reactor.REACTION_OUTPUT) {
            out = new Molecule[] {r.reaction};
        } else {
            out = selectProducts(r.products);
        }
        if (r.minor) {
            for (Molecule m : out) {
                m.setProperty(Reactor.MINOR_PRODUCT_TAG, "true");
            }
        }
        return out;
    }

    private Molecule[] selectProducts(Molecule[] products) {
        // Indexes outside the product range are skipped and repeated ones repeat the product; for
        // {1, 1, 5} with two products the result is products[1] twice.
        int[] inds = options.getProductIndexes();
        if (inds == null) {
            return products;
        }
        List<Molecule> sel = new ArrayList<Molecule>();
        for (int i : inds) {
            if (i >= 0 && i < products.length) {
                sel.add(products[i]);
            }
        }
        return sel.toArray(new Molecule[sel.size()]);
    }

    // ----- templates -----

    private Molecule[] reactantTemplates() {
        // Reverse mode swaps the roles of the two sides.
        return options.isReverse() ? reaction.getProducts() : reaction.getReactants();
    }

    private Molecule[] productTemplates() {
        return options.isReverse() ? reaction.getReactants() : reaction.getProducts();
    }

    private static boolean hasHydrogen(Molecule[] mols) {
        // A hydrogen in any template means the targets need explicit hydrogens for the templates
        // to match them.
        for (Molecule m : mols) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (m.getAtom(i).getAtno() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    // ----- hits -----

    private List<int[]> findHits(int i, Molecule target, boolean first) throws ReactionException {
        SimpleSearcher s = getReactantSearchers()[i];
        List<int[]> hits = new ArrayList<int[]>();
        try {
            // The query is set again on every search, so the searcher always uses the current
            // template.
            s.setQuery(reactantTemplates()[i]);
            s.setTarget(target);
            SearchHit h;
            while ((h = s.findNextHit()) != null) {
                // Each hit is copied, so the stored arrays do not depend on the array the searcher
                // hands out.
                hits.add(h.getSingleHit().clone());
                // With first set, at most one hit is kept per template.
                if (first) {
                    break;
                }
            }
        } catch (SearchException e) {
            throw new ReactionException(e);
        }
        return hits;
    }

    // ----- normal mode -----

    private List<Result> computeResults() throws ReactionException {
        Molecule[] rt = reactantTemplates();
        boolean explicitH = hasHydrogen(rt);
        int n = rt.length;
        Molecule[] targets = new Molecule[n];
        int[] origCounts = new int[n];
        List<List<int[]>> hits = new ArrayList<List<int[]>>();
        for (int i = 0; i < n; i++) {
            // Searches and changes work on copies; the caller's reactants stay unchanged.
            targets[i] = reactants[i].clone();
            // Counted before hydrogens are added, so atom indexes from this count up are the added
            // hydrogens.
            origCounts[i] = targets[i].getAtomCount();
            if (explicitH) {
                targets[i].hydrogenize(true);
            }
            List<int[]> h = findHits(i, targets[i], options.isSingle());
            // A template without a hit means the reaction gives no result at all.
            if (h.isEmpty()) {
                return Collections.emptyList();
            }
            hits.add(h);
        }
        ChemJEP reactivity = null;
        // Compiled once for all combinations; the IGNORE_REACTIVITY bit skips it.
        if (reaction.getReactivityRule() != null && (options.getIgnoreRules() & Reactor.IGNORE_REACTIVITY) == 0) {
            reactivity = compileRule(reaction.getReactivityRule());
        }
        List<Result> accepted = new ArrayList<Result>();
        Set<EqualableMoleculeArray> seen = new HashSet<EqualableMoleculeArray>();
        // Walks every combination of hits, one per template: with 3 and 2 hits that is 6
        // combinations.
        int[] cursor = new int[n];
        while (cursor != null) {
            int[][] combo = new int[n][];
            for (int i = 0; i < n; i++) {
                combo[i] = hits.get(i).get(cursor[i]);
            }
            Result r = build(targets, origCounts, combo, explicitH);
            // Short-circuit order matters: a result failing the reactivity rule never enters the
            // duplicate set.
            if (r != null && (reactivity == null || evaluateBoolean(reactivity, r.reaction))
                    && isNew(r, seen)) {
                accepted.add(r);
            }
            cursor = nextCursor(cursor, hits);
        }
        // Selectivity works on the results left after reactivity and duplicate filtering.
        if (reaction.getSelectivityRule() != null && (options.getIgnoreRules() & Reactor.IGNORE_SELECTIVITY) == 0) {
            accepted = select(accepted);
        }
        // Only after the rules, because finish() clears the atom maps and rebuilds the reaction
        // the rules read.
        for (Result r : accepted) {
            finish(r);
        }
        return accepted;
    }

    /**
     * Steps the cursor in place with the last index changing fastest; for hit counts {2, 3}:
     * [0,0], [0,1], [0,2], [1,0]. Returns null after the last combination.
     */
    private static int[] nextCursor(int[] cursor, List<List<int[]>> hits) {
        for (int i = cursor.length - 1; i >= 0; i--) {
            if (++cursor[i] < hits.get(i).size()) {
                return cursor;
            }
            cursor[i] = 0;
        }
        return null;
    }

    private boolean isNew(Result r, Set<EqualableMoleculeArray> seen) {
        int method = options.getDuplicateFilteringMethod();
        if (method == Reactor.NO_DUPLICATE_FILTERING) {
            return true;
        }
        // A product array equal to one seen before is a duplicate; the flag decides whether
        // product order counts.
        return seen.add(new EqualableMoleculeArray(r.products,
                method == Reactor.ORDER_SENSITIVE_DUPLICATE_FILTERING));
    }

    /**
     * Builds the result of one hit combination: the reactant copies are fused, transformed, and
     * split into the products.
     */
    private Result build(Molecule[] targets, int[] origCounts, int[][] combo, boolean explicitH) {
        int n = targets.length;
        Molecule work = new Molecule();
        Map<MolAtom, AtomIdentifier> origin = new IdentityHashMap<MolAtom, AtomIdentifier>();
        MolAtom[][] tw = new MolAtom[n][];
        for (int i = 0; i < n; i++) {
            // Cloned for every combination, since apply() changes the atoms of the copy.
            Molecule c = targets[i].clone();
            MolAtom[] atoms = c.getAtomArray();
            for (int k = 0; k < atoms.length; k++) {
                // Original atoms keep their index; added hydrogens get negative ones: with 10
                // original atoms, index 10 gives -1 and 11 gives -2.
                origin.put(atoms[k], new AtomIdentifier(i, k < origCounts[i] ? k : origCounts[i] - k - 1));
                // Cleared so that the only maps on product atoms are the template maps set below.
                atoms[k].setAtomMap(0);
            }
            tw[i] = new MolAtom[combo[i].length];
            for (int q = 0; q < combo[i].length; q++) {
                // A negative hit entry leaves the template atom unmatched.
                tw[i][q] = combo[i][q] >= 0 ? atoms[combo[i][q]] : null;
            }
            // All reactants go into one molecule so that bonds between them can be made.
            work.fuse(c);
        }
        // atoms of the same target atom set in two hits would make an inconsistent result
        Set<MolAtom> used = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
        for (MolAtom[] row : tw) {
            for (MolAtom a : row) {
                if (a != null && !used.add(a)) {
                    return null;
                }
            }
        }
        Set<MolAtom> center = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
        MolAtom[][] pw = apply(work, tw, center);

        // the products: the connected parts holding the atoms of each product template
        Molecule[] pt = productTemplates();
        Molecule[] products = new Molecule[pt.length];
        Map<MolAtom, AtomIdentifier> map = new IdentityHashMap<MolAtom, AtomIdentifier>();
        Map<MolAtom, Integer> templateMaps = new IdentityHashMap<MolAtom, Integer>();
        Set<MolAtom> taken = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
        for (int j = 0; j < pt.length; j++) {
            for (int p = 0; p < pw[j].length; p++) {
                // Product template schema map of each work atom, for the atom map and identifiers
                // below.
                templateMaps.put(pw[j][p], pt[j].getAtom(p).getAtomMap());
            }
            List<Integer> idx = new ArrayList<Integer>();
            Deque<MolAtom> queue = new ArrayDeque<MolAtom>();
            for (MolAtom a : pw[j]) {
                // An atom goes only to the first product whose template holds it.
                if (a != null && work.contains(a) && taken.add(a)) {
                    queue.add(a);
                }
            }
            // Breadth-first over bonds: the product is the whole connected part, not only the
            // matched atoms.
            while (!queue.isEmpty()) {
                MolAtom a = queue.poll();
                idx.add(work.indexOf(a));
                for (int k = 0; k < a.getLigandCount(); k++) {
                    MolAtom b = a.getLigand(k);
                    if (taken.add(b)) {
                        queue.add(b);
                    }
                }
            }
            // Sorted so the product keeps the atom order of the working molecule.
            Collections.sort(idx);
            int[] iatoms = new int[idx.size()];
            for (int k = 0; k < iatoms.length; k++) {
                iatoms[k] = idx.get(k);
            }
            Molecule prod = new Molecule();
            work.clonecopy(iatoms, prod);
            // Product atom k is the copy of work atom iatoms[k].
            for (int k = 0; k < iatoms.length; k++) {
                MolAtom w = work.getAtom(iatoms[k]);
                MolAtom a = prod.getAtom(k);
                AtomIdentifier o = origin.get(w);
                Integer m = templateMaps.get(w);
                // Created atoms have no origin and get (-1, -1).
                AtomIdentifier id = o != null ? new AtomIdentifier(o.getMoleculeIndex(), o.getAtomIndex())
                        : new AtomIdentifier(-1, -1);
                id.setReactionSchemaMap(m != null ? m : 0);
                map.put(a, id);
                // Atom maps on product atoms are for the rules only; finish() clears them again.
                if (m != null && m > 0) {
                    a.setAtomMap(m);
                }
            }
            if (explicitH) {
                // the hydrogens made explicit for the search become implicit again
                for (int k = prod.getAtomCount() - 1; k >= 0; k--) {
                    MolAtom a = prod.getAtom(k);
                    AtomIdentifier id = map.get(a);
                    if (a.getAtno() == 1 && id != null && id.isExplicitizedHydrogen()) {
                        map.remove(a);
                        prod.removeAtom(a);
                    }
                }
            }
            prod.valenceCheck();
            products[j] = prod;
        }

        // the mapped reaction, for the rules
        RxnMolecule rxn = new RxnMolecule();
        Molecule[] rt = reactantTemplates();
        for (int i = 0; i < n; i++) {
            Molecule r = reactants[i].clone();
            for (int q = 0; q < combo[i].length; q++) {
                int k = combo[i][q];
                // Only original atoms; the uncloned reactants have no added hydrogens.
                if (k >= 0 && k < origCounts[i]) {
                    r.getAtom(k).setAtomMap(rt[i].getAtom(q).getAtomMap());
                }
            }
            rxn.addComponent(r, RxnMolecule.REACTANTS);
        }
        for (Molecule p : products) {
            // Copies, so the reaction for the rules shares no atoms with the products.
            rxn.addComponent(p.clone(), RxnMolecule.PRODUCTS);
        }
        Result res = new Result();
        res.products = products;
        res.reaction = rxn;
        res.map = map;
        return res;
    }

    /**
     * Clears the schema map numbers, builds the output reaction (reactant copies and the
     * products themselves, so that the reaction map holds its product atoms) and sets the
     * identifier properties of a result.
     */
    private void finish(Result r) {
        for (Molecule p : r.products) {
            for (int i = 0; i < p.getAtomCount(); i++) {
                p.getAtom(i).setAtomMap(0);
            }
        }
        if (options.getResultType() == Reactor.REACTION_OUTPUT) {
            r.reaction = new RxnMolecule();
            for (Molecule m : reactants) {
                Molecule c = m.clone();
                for (int i = 0; i < c.getAtomCount(); i++) {
                    c.getAtom(i).setAtomMap(0);
                }
                r.reaction.addComponent(c, RxnMolecule.REACTANTS);
            }
            for (Molecule p : r.products) {
                r.reaction.addComponent(p, RxnMolecule.PRODUCTS);
            }
        }
        ReactionUtil.setResultProperties(r.products, r.reaction, reactants, reaction, options);
    }

    // ----- the transformation -----

    /**
     * Changes the working molecule at one hit.
     *
     * @param work the molecule holding the matched atoms
     * @param tw the atoms of work matched by each reactant template atom
     * @param center collects the atoms whose bonds or properties change
     * @return the atoms of work standing for each product template atom
     */
    private MolAtom[][] apply(Molecule work, MolAtom[][] tw, Set<MolAtom> center) {
        Molecule[] rt = reactantTemplates();
        Molecule[] pt = productTemplates();
        // Schema map number to the position of a matched reactant template atom; with a map number
        // used twice, the last one wins.
        Map<Integer, int[]> rpos = new HashMap<Integer, int[]>();
        for (int i = 0; i < rt.length; i++) {
            for (int q = 0; q < rt[i].getAtomCount(); q++) {
                int m = rt[i].getAtom(q).getAtomMap();
                if (m > 0 && tw[i][q] != null) {
                    rpos.put(m, new int[] {i, q});
                }
            }
        }
        MolAtom[][] pw = new MolAtom[pt.length][];
        Map<MolAtom, int[]> ppos = new IdentityHashMap<MolAtom, int[]>();
        for (int j = 0; j < pt.length; j++) {
            pw[j] = new MolAtom[pt[j].getAtomCount()];
            for (int p = 0; p < pw[j].length; p++) {
                MolAtom pa = pt[j].getAtom(p);
                // A mapped product atom reuses its matched work atom, so the atom keeps its other
                // bonds; otherwise a new atom is made.
                int[] r = pa.getAtomMap() > 0 ? rpos.get(pa.getAtomMap()) : null;
                MolAtom w;
                if (r != null) {
                    w = tw[r[0]][r[1]];
                    changeAtom(w, rt[r[0]].getAtom(r[1]), pa, center);
                } else {
                    w = newAtom(pa);
                    work.add(w);
                    center.add(w);
                }
                pw[j][p] = w;
                // Which product template atom each work atom stands for; reactant atoms missing
                // here leave.
                ppos.put(w, new int[] {j, p});
            }
        }
        // bonds of the reactant templates: kept, changed or broken
        for (int i = 0; i < rt.length; i++) {
            for (int b = 0; b < rt[i].getBondCount(); b++) {
                MolBond rb = rt[i].getBond(b);
                MolAtom w1 = tw[i][rt[i].indexOf(rb.getAtom1())];
                MolAtom w2 = tw[i][rt[i].indexOf(rb.getAtom2())];
                // Skipped unless the template bond joins two matched atoms that are bonded in the
                // working molecule.
                if (w1 == null || w2 == null || w1.getBondTo(w2) == null) {
                    continue;
                }
                int[] p1 = ppos.get(w1);
                int[] p2 = ppos.get(w2);
                if (p1 == null || p2 == null) {
                    continue; // an atom leaves, its bonds go with it
                }
                MolBond wb = w1.getBondTo(w2);
                // A bond whose atoms fall into different product templates is broken.
                MolBond pb = p1[0] == p2[0] ? pt[p1[0]].getAtom(p1[1]).getBondTo(pt[p2[0]].getAtom(p2[1])) : null;
                if (pb == null) {
                    work.removeBond(wb);
                    center.add(w1);
                    center.add(w2);
                } else if (pb.getType() != rb.getType()) {
                    wb.setType(concreteType(pb));
                    center.add(w1);
                    center.add(w2);
                }
            }
        }
        // bonds of the product templates that are not there yet
        for (int j = 0; j < pt.length; j++) {
            for (int b = 0; b < pt[j].getBondCount(); b++) {
                MolBond pb = pt[j].getBond(b);
                MolAtom w1 = pw[j][pt[j].indexOf(pb.getAtom1())];
                MolAtom w2 = pw[j][pt[j].indexOf(pb.getAtom2())];
                // Only bonds not yet present are made, such as those to new atoms.
                if (w1.getBondTo(w2) == null) {
                    work.add(new MolBond(w1, w2, concreteType(pb)));
                    center.add(w1);
                    center.add(w2);
                }
            }
        }
        // reactant template atoms without a product counterpart leave
        for (int i = 0; i < rt.length; i++) {
            // Neighbours are recorded before removal, since removing the atom drops its bonds.
            for (MolAtom w : tw[i]) {
                if (w != null && !ppos.containsKey(w) && work.contains(w)) {
                    for (int k = 0; k < w.getLigandCount(); k++) {
                        center.add(w.getLigand(k));
                    }
                    // Taken out of the center so the removed atom gets no valence check.
                    center.remove(w);
                    work.removeAtom(w);
                }
            }
        }
        // Checked once all bonds and atoms have changed, so intermediate states are never checked.
        for (MolAtom a : center) {
            a.valenceCheck();
        }
        return pw;
    }

    private static boolean isElement(MolAtom a) {
        // Query atoms such as atom lists, and atoms with atomic number 0, are not elements.
        return a.getAtno() > 0 && a.getAtno() < MolAtom.LIST;
    }

    private static void changeAtom(MolAtom w, MolAtom r, MolAtom p, Set<MolAtom> center) {
        boolean changed = false;
        // A query product atom keeps the matched element.
        if (p.getAtno() != r.getAtno() && isElement(p)) {
            w.setAtno(p.getAtno());
            changed = true;
        }
        if (p.getCharge() != r.getCharge()) {
            w.setCharge(p.getCharge());
            changed = true;
        }
        if (p.getRadical() != r.getRadical()) {
            w.setRadical(p.getRadical());
            changed = true;
        }
        if (p.getMassno() != r.getMassno()) {
            w.setMassno(p.getMassno());
            changed = true;
        }
        if (changed) {
            center.add(w);
        }
    }

    private static MolAtom newAtom(MolAtom template) {
        // A new atom from a query template becomes carbon.
        MolAtom a = new MolAtom(isElement(template) ? template.getAtno() : 6);
        a.setCharge(template.getCharge());
        a.setRadical(template.getRadical());
        a.setMassno(template.getMassno());
        return a;
    }

    /**
     * The bond type to create for a product template bond; query bond types become single bonds.
     */
    private static int concreteType(MolBond b) {
        int t = b.getType();
        // Types 1 to 4 are kept; any other, such as a query bond type, becomes 1.
        return t >= 1 && t <= 4 ? t : 1;
    }

    // ----- transform mode -----

    private Result transformInPlace() throws ReactionException {
        // Not cloned: transform mode changes the caller's molecule.
        Molecule mol = reactants[0];
        int origCount = mol.getAtomCount();
        if (hasHydrogen(reactantTemplates())) {
            mol.hydrogenize(true);
        }
        // The atoms from the first count up are the hydrogens just added; they are removed again
        // below.
        List<MolAtom> addedH = new ArrayList<MolAtom>();
        for (int k = origCount; k < mol.getAtomCount(); k++) {
            addedH.add(mol.getAtom(k));
        }
        List<int[]> hits = findHits(0, mol, false);
        Set<MolAtom> used = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
        List<MolAtom[]> chosen = new ArrayList<MolAtom[]>();
        // Greedy in hit order: a hit sharing an atom with an earlier chosen one is skipped.
        for (int[] hit : hits) {
            MolAtom[] atoms = new MolAtom[hit.length];
            boolean free = true;
            for (int q = 0; q < hit.length; q++) {
                atoms[q] = hit[q] >= 0 ? mol.getAtom(hit[q]) : null;
                free &= atoms[q] == null || !used.contains(atoms[q]);
            }
            if (free) {
                for (MolAtom a : atoms) {
                    if (a != null) {
                        used.add(a);
                    }
                }
                chosen.add(atoms);
            }
        }
        Set<MolAtom> center = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
        for (MolAtom[] atoms : chosen) {
            // All chosen hits change the same molecule; the center collects the atoms changed by
            // every hit.
            apply(mol, new MolAtom[][] {atoms}, center);
        }
        for (MolAtom h : addedH) {
            // Some added hydrogens may already have left as leaving atoms.
            if (mol.contains(h)) {
                mol.removeAtom(h);
            }
        }
        // Checked after the cleanup, so the added hydrogens are removed even when no hit applied.
        if (chosen.isEmpty()) {
            return null;
        }
        if (changedAtomSet != null) {
            for (MolAtom a : center) {
                // Atoms removed later are not reported.
                if (mol.contains(a)) {
                    changedAtomSet.add(a);
                }
            }
        }
        Result r = new Result();
        r.products = new Molecule[] {mol};
        // Transform mode gives an empty reaction map.
        r.map = new IdentityHashMap<MolAtom, AtomIdentifier>();
        return r;
    }

    // ----- rules -----

    private static ChemJEP compileRule(String rule) throws ReactionException {
        ChemJEP jep;
        try {
            jep = new Evaluator().compile(rule, ReactionContext.class);
        } catch (Exception | LinkageError e) {
            throw new ReactionException("The reaction rule \"" + rule + "\" could not be compiled by Chemical Terms: "
                    + e.getMessage(), e);
        }
        // A null compiled rule is taken to mean Chemical Terms is not available.
        if (jep == null) {
            throw new ReactionException("The reaction rule \"" + rule
                    + "\" needs Chemical Terms (beldetia.jep.Evaluator), which is not in this build.");
        }
        return jep;
    }

    private static boolean evaluateBoolean(ChemJEP jep, RxnMolecule rxn) throws ReactionException {
        try {
            return jep.evaluate_boolean(new ReactionContext(rxn));
        } catch (Exception e) {
            throw new ReactionException("Reactivity rule evaluation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Keeps the results with the highest value of each selectivity rule (within its tolerance);
     * the others become minor products, returned only if minor products are asked for.
     */
    private List<Result> select(List<Result> results) throws ReactionException {
        String[] rules = reaction.getSelectivityRules();
        List<Result> major = results;
        // Each rule narrows the results left by the rules before it; evaluation stops once one
        // result is left.
        for (int k = 0; k < rules.length && major.size() > 1; k++) {
            ChemJEP jep = compileRule(rules[k]);
            // With IGNORE_TOLERANCE the default tolerance replaces the reaction's own.
            double tol = (options.getIgnoreRules() & Reactor.IGNORE_TOLERANCE) != 0 ? Reactor.DEF_TOLERANCE
                    : reaction.getTolerance(k);
            double[] values = new double[major.size()];
            double max = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < values.length; i++) {
                try {
                    values[i] = jep.evaluate_double(new ReactionContext(major.get(i).reaction));
                } catch (Exception e) {
                    throw new ReactionException("Selectivity rule evaluation failed: " + e.getMessage(), e);
                }
                max = Math.max(max, values[i]);
            }
            List<Result> kept = new ArrayList<Result>();
            for (int i = 0; i < values.length; i++) {
                // With values {3.0, 2.8, 1.0} and tolerance 0.5, results at or above 2.5 are kept:
                // the first two.
                if (values[i] >= max - tol) {
                    kept.add(major.get(i));
                }
            }
            major = kept;
        }
        if (!options.isGenerateMinorProducts()) {
            return major;
        }
        List<Result> all = new ArrayList<Result>(major);
        for (Result r : results) {
            // Result has no equals(), so this compares identity; minor results follow the major
            // ones in their original order.
            if (!major.contains(r)) {
                r.minor = true;
                all.add(r);
            }
        }
        return all;
    }
}
