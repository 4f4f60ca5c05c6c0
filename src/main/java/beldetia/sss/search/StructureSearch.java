package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.matcher.BondMatcher;
import beldetia.sss.search.matcher.BondMatcherFactory;
import beldetia.sss.search.matcher.BondPair;
import beldetia.sss.search.matcher.StructureCarrier;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStack.LayerName;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.options.semantics.SearchSemantics;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The atom-by-atom search of a query in a target (substructure, full, full fragment and
 * duplicate search). Query atoms are mapped one by one in a breadth-first order; each query
 * atom has a row of target candidates in a {@link SearchMap}, first narrowed by the atom
 * comparison and the matchers, then while mapping by the bonds to the atoms mapped before and
 * by the matchers' {@link MoleculeMatcher#refine refine}. Plain hydrogens are not mapped as
 * atoms: a query hydrogen requires a hydrogen (explicit or implicit) on the target atom its
 * neighbour matches.
 */
public class StructureSearch extends ExtendedSearcherBase {

    /**
     * Factories persist across searches; the matchers made from them are rebuilt in every prepare.
     */
    private final List<BondMatcherFactory> bondMatcherFactories = new ArrayList<>();
    private final List<BondMatcher> bondMatchers = new ArrayList<>();

    private Molecule qMol;
    private Molecule tMol;
    private ReadOnlySearchData qData;
    private ReadOnlySearchData tData;
    /** Explicit plain hydrogens of each inner query atom. */
    private int[] qExplicitH;
    /** Plain hydrogen atoms of the target by target molecule index. */
    private List<List<Integer>> tPlainH;
    /**
     * The excluded flags are indexed by molecule atom index.
     */
    private boolean[] tExcluded;
    private boolean[] qExcluded;
    /**
     * The fragment id is stored per target molecule atom index and used only by the full fragment
     * check.
     */
    private int[] tFragIds;

    private int nq;
    private int nt;
    /**
     * assign[q] is the inner target index of inner query atom q; it is valid only for q < depth.
     */
    private int[] assign;
    private boolean[] used;
    /**
     * cursor[q] is the last candidate tried for q, and -1 before the first one.
     */
    private int[] cursor;
    /**
     * maps[d] is the candidate map with the query atoms below d fixed. Arrays are reused between
     * levels.
     */
    private SearchMap[] maps;
    private int depth;
    /**
     * Every setter clears this flag so that the next search rebuilds everything.
     */
    private boolean prepared;
    private boolean exhausted;

    /**
     * Adds a factory of bond matchers (used in tautomer matching): each mapped bond pair must
     * be accepted by the matcher the factory makes for the query and the target.
     */
    public void addBondMatcherFactory(BondMatcherFactory factory) {
        bondMatcherFactories.add(factory);
        prepared = false;
    }

    @Override
    public void setQueryMolStack(MolStack molStack) {
        super.setQueryMolStack(molStack);
        prepared = false;
    }

    @Override
    public void setTargetMolStack(MolStack molStack) {
        super.setTargetMolStack(molStack);
        prepared = false;
    }

    @Override
    public void setSearchOptions(MolSearchOptions options) {
        super.setSearchOptions(options);
        prepared = false;
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        // A first hit always restarts the enumeration. prepare only rebuilds after a change.
        stopped = false;
        prepare();
        start();
        return next();
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        // Without a prepared search, or after a setter call, this behaves as findFirstHit.
        if (!prepared) {
            return findFirstHit();
        }
        return next();
    }

    // ------------------------------------------------------------------ preparation

    private int searchType() {
        int st = searchOptions.getSearchType();
        // Type 0 and superstructure run as substructure search here.
        return st == 0 || st == SearchConstants.SUPERSTRUCTURE ? SearchConstants.SUBSTRUCTURE : st;
    }

    private boolean isFullType() {
        int st = searchType();
        return st == SearchConstants.FULL || st == SearchConstants.DUPLICATE || st == SearchConstants.FULL_FRAGMENT;
    }

    private void prepare() throws SearchException {
        if (prepared) {
            return;
        }
        qMol = queryMolStack.getMol(LayerName.SEARCHER_ORIG_INPUT).asMolecule();
        tMol = targetMolStack.getMol(LayerName.SEARCHER_ORIG_INPUT).asMolecule();
        // Exclusions must be known before the search order and the hydrogen counts are built.
        qExcluded = excluded(queryMolStack, qMol.getAtomCount());
        tExcluded = excluded(targetMolStack, tMol.getAtomCount());

        int[] qOrder = searchOrder(qMol, qExcluded, true);
        qData = new ReadOnlySearchData(qMol, qOrder);
        qExplicitH = new int[qOrder.length];
        for (int i = 0; i < qOrder.length; i++) {
            MolAtom a = qMol.getAtom(qOrder[i]);
            for (int j = 0; j < a.getLigandCount(); j++) {
                int li = qMol.indexOf(a.getLigand(j));
                // This counts explicit plain hydrogens left out of the order and not excluded. For
                // example, a query atom with two drawn H gets 2.
                if (qData.getRearrangedToInnerMap(li) < 0 && !qExcluded[li] && StructureSearchUtils.isPlainH(a.getLigand(j))) {
                    qExplicitH[i]++;
                }
            }
        }
        int[] tOrder = searchOrder(tMol, tExcluded, false);
        tData = new ReadOnlySearchData(tMol, tOrder);
        tPlainH = new ArrayList<>();
        for (int i = 0; i < tMol.getAtomCount(); i++) {
            tPlainH.add(new ArrayList<>());
        }
        for (int i = 0; i < tMol.getAtomCount(); i++) {
            MolAtom a = tMol.getAtom(i);
            // Only singly bonded plain hydrogens outside the order are listed, under the molecule
            // index of their neighbour.
            if (tData.getRearrangedToInnerMap(i) < 0 && !tExcluded[i] && StructureSearchUtils.isPlainH(a) && a.getBondCount() == 1) {
                tPlainH.get(tMol.indexOf(a.getLigand(0))).add(i);
            }
        }
        tFragIds = tMol.getFragIds(0);

        // The internal layer replaces any earlier one, so a repeated prepare does not stack
        // layers.
        addInternalLayer(queryMolStack, qMol.getAtomCount(), qOrder);
        addInternalLayer(targetMolStack, tMol.getAtomCount(), tOrder);

        for (MolComparator c : searchOptions.getUserComparators()) {
            c.setQuery(qMol);
            c.setTarget(tMol);
        }
        for (MoleculeMatcher m : matchers) {
            m.setSearchOptions(searchOptions);
            m.setQuery(qData, queryMolStack);
            m.setTarget(tData, targetMolStack);
        }
        // Bond matchers get the original input and the transformed layer of each side.
        bondMatchers.clear();
        StructureCarrier qc = new StructureCarrier(queryMolStack.getMol(LayerName.SEARCHER_ORIG_INPUT), queryMolStack.getMol(LayerName.TRANSFORMED));
        StructureCarrier tc = new StructureCarrier(targetMolStack.getMol(LayerName.SEARCHER_ORIG_INPUT), targetMolStack.getMol(LayerName.TRANSFORMED));
        for (BondMatcherFactory f : bondMatcherFactories) {
            bondMatchers.add(f.create(qc, tc));
        }
        // nq and nt count only the atoms in the search order.
        nq = qOrder.length;
        nt = tOrder.length;
        prepared = true;
    }

    private static void addInternalLayer(MolStack ms, int size, int[] innerToMol) {
        ms.deleteLayers(LayerName.SEARCH_INTERNAL);
        int[] molToInner = new int[size];
        Arrays.fill(molToInner, -1);
        for (int i = 0; i < innerToMol.length; i++) {
            // Example: size 5 and order {3,0,4} give {1,-1,-1,0,2}; -1 marks atoms left out.
            molToInner[innerToMol[i]] = i;
        }
        ms.addChemicalStructureLayer(LayerName.SEARCH_INTERNAL, null, molToInner, innerToMol.clone());
    }

    private static boolean[] excluded(MolStack ms, int size) {
        boolean[] ex = new boolean[size];
        // The list holds base input indexes. Indexes that map outside the searcher input are
        // dropped.
        int[] list = (int[]) ms.getJunk(MolStack.HauledLabel.EXCLUDE_LIST);
        if (list != null) {
            MolStackMapper mapper = ms.getMapper(LayerName.BASEMOLSEARCH_INPUT, LayerName.SEARCHER_ORIG_INPUT);
            for (int i : list) {
                int m = mapper.getIndex(i);
                if (m >= 0 && m < size) {
                    ex[m] = true;
                }
            }
        }
        return ex;
    }

    /** Returns true if the atom is a hydrogen counted on its neighbour instead of mapped. */
    private boolean isCountedH(Molecule mol, int i, boolean query) {
        MolAtom a = mol.getAtom(i);
        // Only a plain hydrogen with one bond can be counted. One that a matcher calls special
        // stays a mapped atom.
        if (!StructureSearchUtils.isPlainH(a) || a.getBondCount() != 1) {
            return false;
        }
        MolStack ms = query ? queryMolStack : targetMolStack;
        for (MoleculeMatcher m : matchers) {
            if (query ? m.isSpecialQueryH(i, ms) : m.isSpecialTargetH(i, ms)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Breadth-first order of the atoms taking part; each component starts at its most
     * connected hetero atom (rare atoms first make the search fail early).
     */
    private int[] searchOrder(Molecule mol, boolean[] excluded, boolean query) {
        int n = mol.getAtomCount();
        boolean[] take = new boolean[n];
        for (int i = 0; i < n; i++) {
            take[i] = !excluded[i] && !isCountedH(mol, i, query);
        }
        boolean[] seen = new boolean[n];
        int[] order = new int[n];
        int k = 0;
        // There is one pass per connected part of the taken atoms. Left-out atoms do not link
        // parts.
        while (true) {
            int start = -1;
            int best = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                if (take[i] && !seen[i]) {
                    MolAtom a = mol.getAtom(i);
                    // Example: an N with 3 bonds scores 103 and beats a C with 4 bonds (4). Ties
                    // go to the lower index.
                    int score = (a.getAtno() != 6 && a.getAtno() != 1 && a.getAtno() < 128 ? 100 : 0) + a.getBondCount();
                    if (score > best) {
                        best = score;
                        start = i;
                    }
                }
            }
            if (start < 0) {
                break;
            }
            Deque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            seen[start] = true;
            while (!queue.isEmpty()) {
                int i = queue.poll();
                order[k++] = i;
                MolAtom a = mol.getAtom(i);
                for (int j = 0; j < a.getLigandCount(); j++) {
                    int li = mol.indexOf(a.getLigand(j));
                    if (take[li] && !seen[li]) {
                        seen[li] = true;
                        queue.add(li);
                    }
                }
            }
        }
        return Arrays.copyOf(order, k);
    }

    // ------------------------------------------------------------------ enumeration

    private void start() throws SearchException {
        assign = new int[nq];
        used = new boolean[nt];
        // There are nq + 1 slots, so maps[nq] can hold the map of a complete mapping.
        cursor = new int[nq + 1];
        maps = new SearchMap[nq + 1];
        exhausted = false;
        depth = 0;
        cursor[0] = -1;
        // Full and duplicate search need equal atom counts; full fragment search does not.
        if (isFullType() && !fullSizesAgree()) {
            exhausted = true;
            return;
        }
        SearchMap map = new SearchMap(nq, nt);
        AtomTypeComparator typeComparator = new AtomTypeComparator(qData, tData, searchOptions, semantics());
        for (int q = 0; q < nq; q++) {
            for (int t = 0; t < nt; t++) {
                if (compareAtoms(typeComparator, q, t)) {
                    map.setMap(q, t);
                }
            }
        }
        for (MoleculeMatcher m : matchers) {
            m.compareAllAtoms(map);
        }
        // A query atom with no candidates means there is no hit, without enumerating.
        for (int q = 0; q < nq; q++) {
            if (map.isEmptyRow(q)) {
                exhausted = true;
                return;
            }
        }
        maps[0] = map;
        // An empty query never yields a hit.
        if (nq == 0) {
            exhausted = true;
        }
    }

    private SearchSemantics semantics() {
        return searchSemanticsFactory.getSemantics(queryMolStack.getMol(LayerName.SEARCHER_ORIG_INPUT));
    }

    private boolean fullSizesAgree() {
        return searchType() != SearchConstants.FULL && searchType() != SearchConstants.DUPLICATE || nq == nt;
    }

    private SearchHit next() throws SearchException {
        if (exhausted) {
            return null;
        }
        while (true) {
            // Once time runs out, the search stays exhausted.
            if (!checkTime()) {
                exhausted = true;
                return null;
            }
            // After a returned hit, the last atom is released so that the search resumes with its
            // next candidate.
            if (depth == nq) {
                depth--;
                used[assign[depth]] = false;
            }
            if (depth < 0) {
                exhausted = true;
                return null;
            }
            int t = nextCandidate(depth, cursor[depth] + 1);
            if (t < 0) {
                if (depth == 0) {
                    exhausted = true;
                    return null;
                }
                depth--;
                used[assign[depth]] = false;
                continue;
            }
            // The cursor moves before the bond matcher check, so a rejected candidate is not tried
            // again.
            cursor[depth] = t;
            if (!bondMatchersAgree(depth, t)) {
                continue;
            }
            assign[depth] = t;
            used[t] = true;
            // The map of the next level is reused when it exists and is always overwritten from
            // the current level.
            SearchMap m = maps[depth + 1] == null ? new SearchMap(maps[depth]) : maps[depth + 1];
            m.copyFrom(maps[depth]);
            m.clearColumnExcept(depth, t);
            maps[depth + 1] = m;
            // When refine fails, the target atom is released and the next candidate is tried.
            if (!refine(depth + 1, m)) {
                used[t] = false;
                continue;
            }
            depth++;
            if (depth < nq) {
                // A new level scans its candidates from target 0.
                cursor[depth] = -1;
                continue;
            }
            // A complete mapping can still fail the final checks; the loop then backtracks.
            SearchHit hit = completeHit();
            if (hit != null) {
                return hit;
            }
        }
    }

    private int nextCandidate(int q, int from) {
        SearchMap map = maps[q];
        for (int t = from; t < nt; t++) {
            if (map.getMap(q, t) && !used[t] && bondsAgree(q, t)) {
                return t;
            }
        }
        return -1;
    }

    /** Asks the bond matchers about the bonds of query atom q to the atoms mapped before it. */
    private boolean bondMatchersAgree(int q, int t) {
        if (bondMatchers.isEmpty()) {
            return true;
        }
        for (BondMatcher bm : bondMatchers) {
            // This is called before each check of q, also when backtracking returns to q.
            bm.stepBack(q);
        }
        MolAtom ta = tData.getAtom(t);
        for (int qn : qData.getNeighbors(q)) {
            // Only neighbours earlier in the order are mapped, so only those bonds can be checked.
            if (qn >= q) {
                continue;
            }
            MolBond qb = qData.getBond(q, qn);
            MolBond tb = ta.getBondTo(tData.getAtom(assign[qn]));
            BondPair pair = new BondPair(qMol.indexOf(qb), qData.getInnerToRearrangedMap(q), qData.getInnerToRearrangedMap(qn),
                    tMol.indexOf(tb), tData.getInnerToRearrangedMap(t), tData.getInnerToRearrangedMap(assign[qn]));
            for (BondMatcher bm : bondMatchers) {
                if (!bm.match(pair, q + 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean refine(int d, SearchMap map) {
        for (MoleculeMatcher m : matchers) {
            // The matchers run first. Every assigned atom must then keep its target, and every
            // later row must keep a candidate.
            m.refine(d, map, assign);
        }
        for (int q = 0; q < d; q++) {
            if (!map.getMap(q, assign[q])) {
                return false;
            }
        }
        for (int q = d; q < nq; q++) {
            if (map.isEmptyRow(q)) {
                return false;
            }
        }
        return true;
    }

    /** Checks the bonds of query atom q to the query atoms mapped before it. */
    private boolean bondsAgree(int q, int t) {
        // Full types need an induced match: no extra target bond between mapped atoms.
        boolean induced = isFullType();
        MolAtom ta = tData.getAtom(t);
        for (int qn : qData.getNeighbors(q)) {
            if (qn >= q) {
                continue;
            }
            MolBond tb = ta.getBondTo(tData.getAtom(assign[qn]));
            if (tb == null || !compareBonds(qData.getBond(q, qn), tb)) {
                return false;
            }
        }
        if (induced) {
            for (int tn : tData.getNeighbors(t)) {
                if (used[tn]) {
                    // Only atoms mapped before q are looked at; a target bond to one of them needs
                    // the same query bond.
                    int qn = indexOfAssigned(tn, q);
                    if (qn >= 0 && qData.getBond(q, qn) == null) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private int indexOfAssigned(int t, int below) {
        for (int q = 0; q < below; q++) {
            if (assign[q] == t) {
                return q;
            }
        }
        return -1;
    }

    /** Final checks of a complete mapping; returns the hit or null. */
    private SearchHit completeHit() {
        int st = searchType();
        if (st == SearchConstants.FULL || st == SearchConstants.DUPLICATE) {
            for (int t = 0; t < nt; t++) {
                if (!used[t]) {
                    return null;
                }
            }
        } else if (st == SearchConstants.FULL_FRAGMENT) {
            // In full fragment search, an unmapped target atom may not share a fragment with any
            // mapped one, so only whole fragments are matched.
            for (int t = 0; t < nt; t++) {
                if (!used[t]) {
                    int frag = tFragIds[tData.getInnerToRearrangedMap(t)];
                    for (int q = 0; q < nq; q++) {
                        if (tFragIds[tData.getInnerToRearrangedMap(assign[q])] == frag) {
                            return null;
                        }
                    }
                }
            }
        }
        int[] hit = buildHit();
        if (hit == null) {
            return null;
        }
        // User comparators see the full hit last, after the hydrogens are filled in.
        for (MolComparator c : searchOptions.getUserComparators()) {
            if (!c.compareHit(hit)) {
                return null;
            }
        }
        return postProcessHit(hit);
    }

    /**
     * Turns a complete mapping (query molecule index to target molecule index) into a hit;
     * subclasses may extend it or reject it by returning null.
     */
    protected SearchHit postProcessHit(int[] hit) {
        return new SearchHit(hit);
    }

    /**
     * The substituent a query atom matches: the target atoms reachable from its matched atom
     * {@code tStart} without passing through other matched atoms (including {@code tStart};
     * plain hydrogens are left out). Returns null if the substituent also touches matched atoms
     * other than the images of the query atom's neighbours, i.e. it is not a pendant group.
     */
    protected int[] growGroup(int[] hit, int queryAtom) {
        Molecule q = qMol;
        Molecule t = tMol;
        int tStart = hit[queryAtom];
        boolean[] matched = new boolean[t.getAtomCount()];
        for (int v : hit) {
            if (v >= 0) {
                matched[v] = true;
            }
        }
        java.util.Set<Integer> allowed = new java.util.HashSet<>();
        MolAtom qa = q.getAtom(queryAtom);
        for (int j = 0; j < qa.getLigandCount(); j++) {
            // Query neighbours without a target atom are skipped.
            int n = hit[q.indexOf(qa.getLigand(j))];
            if (n >= 0) {
                allowed.add(n);
            }
        }
        List<Integer> group = new ArrayList<>();
        boolean[] seen = new boolean[t.getAtomCount()];
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(tStart);
        seen[tStart] = true;
        while (!queue.isEmpty()) {
            int i = queue.poll();
            group.add(i);
            MolAtom a = t.getAtom(i);
            for (int j = 0; j < a.getLigandCount(); j++) {
                MolAtom l = a.getLigand(j);
                int li = t.indexOf(l);
                if (seen[li] || StructureSearchUtils.isPlainH(l)) {
                    continue;
                }
                if (matched[li]) {
                    // Only tStart may touch matched atoms, and only the images of the query atom's
                    // neighbours. A matched atom reached deeper means the group closes back into
                    // the match.
                    if (i != tStart || !allowed.contains(li)) {
                        return null;
                    }
                    continue;
                }
                seen[li] = true;
                queue.add(li);
            }
        }
        int[] r = new int[group.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = group.get(i);
        }
        return r;
    }

    /** The query molecule searched (the searcher input layer). */
    protected Molecule getQueryMolecule() {
        return qMol;
    }

    /** The target molecule searched (the searcher input layer). */
    protected Molecule getTargetMolecule() {
        return tMol;
    }

    /** The hit in molecule indexes; query hydrogens get explicit target hydrogens first. */
    private int[] buildHit() {
        int[] hit = new int[qMol.getAtomCount()];
        // Atoms left out of the search, and excluded ones, keep -1.
        Arrays.fill(hit, -1);
        for (int q = 0; q < nq; q++) {
            hit[qData.getInnerToRearrangedMap(q)] = tData.getInnerToRearrangedMap(assign[q]);
        }
        for (int q = 0; q < nq; q++) {
            MolAtom qa = qData.getAtom(q);
            int tIndex = tData.getInnerToRearrangedMap(assign[q]);
            List<Integer> explicit = tPlainH.get(tIndex);
            int used = 0;
            for (int j = 0; j < qa.getLigandCount(); j++) {
                int li = qMol.indexOf(qa.getLigand(j));
                // Only hydrogens left out of the order and not excluded are filled in here.
                if (qData.getRearrangedToInnerMap(li) >= 0 || qExcluded[li]) {
                    continue;
                }
                // Explicit target hydrogens are used first, in list order; the rest count as
                // implicit.
                if (used < explicit.size()) {
                    hit[li] = explicit.get(used);
                } else {
                    // An implicit hydrogen is stored as minus the target molecule index, with
                    // Integer.MIN_VALUE for index 0.
                    hit[li] = tIndex == 0 ? Integer.MIN_VALUE : -tIndex;
                }
                used++;
            }
        }
        return hit;
    }

    // ------------------------------------------------------------------ atom and bond rules

    private int targetHCount(int t) {
        MolAtom a = tData.getAtom(t);
        // This counts implicit hydrogens plus the explicit plain ones listed on the atom.
        return a.getImplicitHcount() + tPlainH.get(tData.getInnerToRearrangedMap(t)).size();
    }

    private boolean compareAtoms(AtomTypeComparator typeComparator, int q, int t) throws SearchException {
        if (!typeComparator.compareAtomTypes(q, t)) {
            return false;
        }
        MolAtom qa = qData.getAtom(q);
        MolAtom ta = tData.getAtom(t);
        // Duplicate search makes charge, isotope and radical exact.
        boolean duplicate = searchType() == SearchConstants.DUPLICATE;
        if (!matchValue(searchOptions.getChargeMatching(), duplicate, qa.getCharge(), ta.getCharge())
                || !matchValue(searchOptions.getIsotopeMatching(), duplicate, qa.getMassno(), ta.getMassno())
                || !matchValue(searchOptions.getRadicalMatching(), duplicate, qa.getRadical(), ta.getRadical())) {
            return false;
        }
        int tH = targetHCount(t);
        // A real atom has an element number from 1 to 118, no query string and no query
        // properties.
        boolean realAtom = qa.getAtno() > 0 && qa.getAtno() < 119 && qa.getQueryString() == null && !qa.hasQProps();
        // Duplicate search needs the exact hydrogen total. Otherwise the target needs at least the
        // query's explicit hydrogens. For example, two drawn H match CH3 but not CH.
        if (duplicate && realAtom) {
            if (qa.getImplicitHcount() + qExplicitH[q] != tH) {
                return false;
            }
        } else if (tH < qExplicitH[q]) {
            return false;
        }
        if (!matchQueryProperties(qa, t, tH)) {
            return false;
        }
        // Full types need equal neighbour counts in the search data.
        if (isFullType() && qData.getNeighbors(q).length != tData.getNeighbors(t).length) {
            return false;
        }
        for (MolComparator c : searchOptions.getUserComparators()) {
            if (!c.compareAtoms(qData.getInnerToRearrangedMap(q), tData.getInnerToRearrangedMap(t))) {
                return false;
            }
        }
        return true;
    }

    /** Matching mode: 0 default (a set query value must match), 1 ignore, 2 exact. */
    private static boolean matchValue(int mode, boolean duplicate, int q, int t) {
        // Examples: in mode 0 a query charge of 0 matches +1, but +1 matches only +1; mode 2 needs
        // equal values.
        if (mode == 1 && !duplicate) {
            return true;
        }
        if (mode == 2 || duplicate) {
            return q == t;
        }
        return q == 0 || q == t;
    }

    /**
     * The query aromaticity (1 aromatic, 2 aliphatic) and the query properties of an atom: H total
     * H, D connections, R ring membership, a/A aromaticity.
     */
    private boolean matchQueryProperties(MolAtom qa, int t, int tH) {
        MolAtom ta = tData.getAtom(t);
        int qArom = qa.getQueryAromaticity();
        // Values other than 1 and 2 set no aromaticity rule.
        if ((qArom == 1 || qArom == 2) && ta.hasAromaticBond() != (qArom == 1)) {
            return false;
        }
        if (!qa.hasQProps()) {
            return true;
        }
        int tIndex = tData.getInnerToRearrangedMap(t);
        for (String key : qa.getQPropNameSet()) {
            int v = qa.getQPropAsInt(key);
            switch (key) {
                case "H":
                    if (tH != v) {
                        return false;
                    }
                    break;
                case "D":
                    if (ta.getBondCount() != v) {
                        return false;
                    }
                    break;
                case "X":
                    // Explicit hydrogens are counted through the bonds and implicit ones are
                    // added.
                    if (ta.getBondCount() + ta.getImplicitHcount() != v) {
                        return false;
                    }
                    break;
                case "R":
                    // 0 means not in a ring and any other value means in a ring. Ring size is not
                    // checked.
                    if ((v == 0) == tMol.isRingAtom(tIndex)) {
                        return false;
                    }
                    break;
                case "a":
                    if (!ta.hasAromaticBond()) {
                        return false;
                    }
                    break;
                case "A":
                    if (ta.hasAromaticBond()) {
                        return false;
                    }
                    break;
                // Other property names are ignored.
                default:
                    break;
            }
        }
        return true;
    }

    private boolean compareBonds(MolBond qb, MolBond tb) {
        if (!compareBondTypes(qb, tb)) {
            return false;
        }
        for (MolComparator c : searchOptions.getUserComparators()) {
            if (!c.compareBonds(qMol.indexOf(qb), tMol.indexOf(tb))) {
                return false;
            }
        }
        return true;
    }

    private boolean compareBondTypes(MolBond qb, MolBond tb) {
        int qt = qb.getType();
        int tt = tb.getType();
        // Exact or duplicate matching skips the topology and vague bond rules.
        if (searchType() == SearchConstants.DUPLICATE || searchOptions.isExactBondMatching()) {
            return qt == tt;
        }
        int topology = qb.getFlags() & MolBond.TOPOLOGY_MASK;
        // The ring or chain topology of the query bond must agree with the target bond.
        if (topology != 0) {
            boolean ring = tMol.isRingBond(tMol.indexOf(tb));
            if ((topology == MolBond.TOPOLOGY_RING) != ring) {
                return false;
            }
        }
        int vague = searchOptions.getVagueBondLevel();
        // Level 3 and above accepts any bond once topology agrees. Levels 1 and 2 let single,
        // double and aromatic bonds match each other.
        if (vague >= 3) {
            return true;
        }
        if (vague >= 1 && isOrderBond(qt) && isOrderBond(tt)) {
            return true;
        }
        switch (qt) {
            case MolBond.ANY:
                return true;
            case MolBond.SINGLE_OR_DOUBLE:
                return tt == MolBond.SINGLE || tt == MolBond.DOUBLE;
            case MolBond.SINGLE_OR_AROMATIC:
                return tt == MolBond.SINGLE || tt == MolBond.AROMATIC;
            case MolBond.DOUBLE_OR_AROMATIC:
                return tt == MolBond.DOUBLE || tt == MolBond.AROMATIC;
            case MolBond.CONJUGATED:
                return tt == MolBond.SINGLE || tt == MolBond.DOUBLE || tt == MolBond.AROMATIC;
            case MolBond.COORDINATE:
                // A coordinate query bond also matches a single bond.
                return tt == MolBond.COORDINATE || tt == MolBond.SINGLE;
            default:
                return qt == tt;
        }
    }

    private static boolean isOrderBond(int type) {
        return type == MolBond.SINGLE || type == MolBond.DOUBLE || type == MolBond.AROMATIC;
    }
}
