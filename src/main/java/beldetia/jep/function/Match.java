/*
 * Runs a structure search of a query against a target molecule and pushes a result chosen by type:
 * TRUE or FALSE for types 0 and 3, a count for types 1 and 2. Arguments are a query (a Molecule,
 * or a String loaded through ConfigTools), an optional target Molecule or atom, an optional target
 * atom index and optional atom-map numbers that pick the query atoms to pin. What the arguments
 * leave open comes from callbacks ("mol", "atom", "query", fingerprints). A query read from a
 * String is kept in qstr, query and qindices and reused on later calls, while a Molecule query is
 * read again each call. Results can be cached on the target as a property object that stays valid
 * while the target's grinvCC is unchanged, and a fingerprint check can answer before any search
 * runs.
 */
package beldetia.jep.function;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.IntVector;
import beldetia.jep.MatchFunction;
import beldetia.jep.Standardizer;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;
import beldetia.util.SearchAttributes;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;
import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.TransformationException;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.transformers.Aromatizer;
import com.beldetia.search.transformation.util.ArrayBasedAtomIndexMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Match extends MatchFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Cached result for one target and index; a single int serves as both the match flag and the
     * count, with 0 meaning no match or zero hits.
     */
    static class Data extends MoleculeData {
        private int result = 0;

        public Data(long grinvCC) {
            super(grinvCC);
        }

        public void setMatched(boolean matched) {
            result = 1;
        }

        public boolean isMatched() {
            return result > 0;
        }

        public void setCount(int count) {
            result = count;
        }

        public int getCount() {
            return result;
        }
    }

    /**
     * searcher is replaced by createSearcher on every search, and its string form is part of the
     * cache key; a non-null qstr means a String query has been loaded and must not be read again.
     */
    private SimpleSearcher searcher = null;
    private String qstr = null;
    private Molecule query = null;
    private int[] qindices = null;
    private int[] qfingerprint = null;

    public Match() {
        super(null, 0, null);
    }

    public Match(int type, SearchAttributes attributes) {
        super(null, type, attributes);
    }

    @Override
    public void run(Stack s) throws ParseException {
        Molecule target = null;
        int index = -1;
        beldetia.struc.MolAtom atom = null;

        // t counts Molecule and String arguments; exactly two means one of them is the target.
        // Null arguments are dropped, and list ends up in reverse argument order.
        int t = 0;
        ArrayList<Object> list =
            new ArrayList<Object>(curNumberOfParameters);
        for (int i = curNumberOfParameters - 1; i >= 0 ; i--) {
            Object p = s.pop();
            if ( p instanceof Molecule || p instanceof String ) {
                t++;
            }

            if ( p != null ) {
                list.add(p);
            }
        }

        // Walking list from its end visits the arguments in their original order. For match(5,
        // "q"), 5 comes before any query and becomes the target atom index, while numbers after
        // the query stay in list as atom-map numbers; with two Molecule arguments the first is the
        // target.
        boolean qset = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            Object p = list.get(i);
            if ( p instanceof Number ) {
                if ( !qset && index == -1 ) {
                    index = getInt(p);
                    list.remove(i);
                }
            } else if ( p instanceof Molecule ) {
                if ( t == 2 && target == null ) {
                    target = (Molecule)p;
                    list.remove(i);
                } else {
                    qset = true;
                }
            } else if ( p instanceof beldetia.struc.MolAtom ) {
                atom = (beldetia.struc.MolAtom)p;
                list.remove(i);
            } else if ( p instanceof String ) {
                qset = true;
            }
        }

        // Only when no String query is remembered is the query read again from what is left in
        // list.
        if ( qstr == null ) {
            query = null;
            if ( !list.isEmpty() ) {
                setQueryData(list);
            }
        }

        // A MolAtom argument wins: its parent becomes the target if none was given, and its
        // position in the target becomes the index, replacing any numeric index.
        if ( atom == null ) {
            if ( target == null ) {
                target = (Molecule)callback("mol", null);
            }
            if ( index == -1 ) {
                Object p = callback("atom", null);
                if ( p != null ) {
                    index = getInt(p);
                }
            }
        } else {
            if ( target == null ) {
                target = (Molecule)atom.getParent();
            }
            index = target.indexOf(atom);
        }

        // A query from the callback uses all of its atoms as candidates, reduced to one per
        // distinct grinv value.
        if ( query == null ) {
            query = (Molecule)callback("query", null);
            if ( query != null ) {
                qindices = removeRepetitions(allAtomIndices(query), query);
            }
        }

        Data data = null;
        // The cache key includes the index, so each pinned atom keeps its own result; a stale
        // entry, whose grinvCC differs from the target's, is replaced by a fresh Data before
        // searching.
        if ( isCached() && target != null ) {
            String mid = getMID(index);
            data = (Data)target.getPropertyObject(mid);
            long grinvCC = target.getGrinvCC();
            if ( data != null && data.getGrinvCC() == grinvCC ) {
                switch ( type ) {
                    case 0:
                    case 3:
                        s.push(data.isMatched() ? TRUE : FALSE);
                        break;
                    case 1:
                    case 2:
                        s.push(new Double(data.getCount()));
                        break;
                    default: {}
                }
                return;
            } else {
                data = new Data(grinvCC);
                // The fresh Data is stored now and filled in below; for types 0 and 3 it is set
                // only on a hit, so its initial 0 is read as no match.
                target.setPropertyObject(mid, data);
            }
        }

        // A String query's fingerprint is made once by fingerprintGenerator and kept; any other
        // query asks the callback on every call.
        int[] tfingerprint = (int[])callback("fingerprint", target);
        if ( tfingerprint != null ) {
            if ( qstr != null ) {
                if ( qfingerprint == null && fingerprintGenerator != null ) {
                    qfingerprint = fingerprintGenerator.getFingerprint(query);
                }
            } else {
                qfingerprint = (int[])callback("qfingerprint", query);
            }

            if ( qfingerprint != null ) {
                // A query bit missing from the target means no hit is possible: FALSE is pushed
                // for type 0 and 0.0 for any other type; with both fingerprints but no query or
                // target the answer is UNDECIDED.
                if ( !fingerprintContains(tfingerprint, qfingerprint) ) {
                    s.push(type == 0 ? FALSE : new Double(0));
                    return;
                } else if ( query == null || target == null ) {
                    s.push(UNDECIDED);
                    return;
                }

            }
        }

        if ( searcher == null ) {
            if ( query == null ) {
                throw new ParseException("No query specified for match function.");
            }
        } else if ( qstr == null && query == null ) {
            throw new ParseException("No query specified for match function.");
        }

        if ( target == null ) {
            throw new ParseException("No target specified for match function.");
        }

        int count = 0;
        try {
            // With a target atom index, each candidate query atom is pinned to that atom in a
            // fresh searcher. For qindices {0, 2} and index 4, query atom 0 is tried on target
            // atom 4, then query atom 2; types 0 and 3 stop at the first hit, type 1 adds the hits
            // of every pinning, and type 2 stops once any hit gives a count of 1.
            if ( index != -1 ) {
                for (int i = 0; i < qindices.length; i++) {
                    searcher = createSearcher(target);
                    searcher.addMatch(qindices[i], index);
                    switch ( type ) {
                        case 0:
                        case 3:
                            if ( searcher.findNextHit() != null ) {
                                if ( data != null ) {
                                    data.setMatched(true);
                                }
                                s.push(TRUE);
                                return;
                            }
                            break;
                        case 1:
                            count += getMatchCount(searcher);
                            break;
                        case 2:
                            if ( searcher.findNextHit() != null ) {
                                count = 1;
                            }
                            break;
                        default: {}
                    }
                    if ( type == 2 && count > 0 ) {
                        break;
                    }
                }
            } else {
                searcher = createSearcher(target);
                switch ( type ) {
                    case 0:
                    case 3:
                        if ( searcher.findNextHit() != null ) {
                            if ( data != null ) {
                                data.setMatched(true);
                            }
                            s.push(TRUE);
                            return;
                        }
                        break;
                    case 1:
                        count += getMatchCount(searcher);
                        break;
                    case 2:
                        // each hit extends the query by another copy of itself
                        Molecule q = null;
                        // Count n means n copies of the query fit at once: after the first hit the
                        // search goes on with two fused copies, after the second with three, until
                        // no hit is found; the original query is then set back.
                        while (searcher.findNextHit() != null) {
                            count++;
                            if ( q == null ) {
                                q = query.cloneMolecule();
                            }
                            q.fuse(query.cloneMolecule());
                            searcher.setQuery(q);
                        }
                        searcher.setQuery(query);
                        break;
                    default: {}
                }
            }
        } catch (SearchException e) {
            throw new ParseException(e);
        }

        // Types 0 and 3 get here only when no hit was found; for types 1 and 2 the count is also
        // written to the cache entry.
        switch ( type ) {
            case 0:
            case 3:
                s.push(FALSE);
                break;
            case 1:
            case 2:
                if ( data != null ) {
                    data.setCount(count);
                }
                s.push(new Double(count));
                break;
            default: {}
        }
    }

    /**
     * Uses up the searcher, counting every hit it returns.
     */
    private int getMatchCount(SimpleSearcher searcher) throws SearchException {
        int count = 0;
        while (searcher.findNextHit() != null) {
            count++;
        }
        return count;
    }

    /**
     * query must already be set. When query.getAtomCount(1) is positive, a clone of the target has
     * its implicit hydrogens made explicit and is searched instead of the target.
     */
    private SimpleSearcher createSearcher(Molecule target) {
        SimpleSearcher searcher = SimpleSearcherFactory.createSearcher(createSearcherTransformer(), getSearchOptions());
        searcher.setQuery(query);
        
        if (query.getAtomCount(1) > 0) {
            Molecule hydrogenizedTargetMol = target.clone();
            Hydrogenize.convertImplicitHToExplicit(hydrogenizedTargetMol);
            searcher.setTarget(hydrogenizedTargetMol);
        } else {
            searcher.setTarget(target);
        }
        return searcher;
    }

    /**
     * Without a standardizer both molecules go through Aromatizer.GENERAL; otherwise the
     * standardizer prepares them.
     */
    private Transformer createSearcherTransformer() {
        if (standardizer == null) {
            return Aromatizer.GENERAL;
        }
        return new StandardizerTransformer(standardizer);
    }

    /**
     * list is in reverse argument order, so scanning from its end finds the first Molecule or
     * String argument as the query; a String is remembered in qstr and loaded with dir. The
     * entries that remain are atom-map numbers: for arguments (..., 1, 2), query atoms with map 1
     * or 2 become candidates, gathered from the highest atom index down. If none match or no maps
     * are given, all atoms are used, then one atom per grinv value is kept.
     */
    private void setQueryData(List<Object> list) throws ParseException {
        int size = list.size();
        if ( size == 0 ) {
            return;
        }

        try {
            for (int i = size - 1; i >= 0; i--) {
                Object q = list.get(i);
                if ( q instanceof Molecule ) {
                    query = (Molecule)q;
                    list.remove(i);
                    break;
                } else if ( q instanceof String ) {
                    qstr = (String)q;
                    query = ConfigTools.getQueryMolecule((String)q, null, dir);
                    list.remove(i);
                    break;
                }
            }

            if ( query == null ) {
                return;
            }

            --size;
            int[] qmaps = null;
            qindices = null;
            if ( size > 0 ) {
                qmaps = new int[size];
                for (int j = 0; j < size; j++) {
                    qmaps[j] = getInt(list.get(j));
                }

                IntVector qatoms = new IntVector(size);
                for (int j = query.getAtomCount() - 1; j >= 0; j--) {
                    if ( isQueryAtom(query.getAtom(j), qmaps) ) {
                        qatoms.add(j);
                    }
                }
                if ( !qatoms.isEmpty() ) {
                    qindices = qatoms.toArray();
                }

            }

            if ( qindices == null ) {
                qindices = allAtomIndices(query);
            }

            qindices = removeRepetitions(qindices, query);
        } catch (IOException e) {
            throw new ParseException(e);
        }
    }

    /**
     * Without attributes the search is a plain substructure search. The exact-atom flag sets
     * radical, charge and isotope matching to 1, or to 0 when not exact, and also turns on exact
     * query-atom matching. The exact-stereo flag then forces STEREO_EXACT; otherwise any
     * STEREO_EXACT is lowered to STEREO_SPECIFIC and other modes are kept.
     */
    private MolSearchOptions getSearchOptions() {
        if (attributes != null) {
            MolSearchOptions mso = new MolSearchOptions(attributes.isSubgraphSearch() ? SearchConstants.SUBSTRUCTURE : SearchConstants.FULL);
            mso.setStereoSearchType(attributes.isStereoSearch() ? SearchConstants.STEREO_SPECIFIC : SearchConstants.STEREO_IGNORE);
            mso.setDoubleBondStereoMatchingMode(attributes.getDoubleBondStereoMatchingMode());
            boolean exact = attributes.isExactAtomMatching();
            if (exact) {
                mso.setRadicalMatching(1);
                mso.setChargeMatching(1);
                mso.setIsotopeMatching(1);
            } else {
                mso.setRadicalMatching(0);
                mso.setChargeMatching(0);
                mso.setIsotopeMatching(0);
            }

            //Use the exact atom matching attribute for using advanced query atom
            //search features.
            mso.setExactQueryAtomMatching(exact);

            mso.setStereoSearchType(attributes.isExactStereoMatching()
                ? SearchConstants.STEREO_EXACT
                : (mso.getStereoSearchType() == SearchConstants.STEREO_EXACT ? SearchConstants.STEREO_SPECIFIC : mso.getStereoSearchType()));
            return mso;
        }
        return new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
    }

    /** The indices of all query atoms, 0 to the atom count less one. */
    private static int[] allAtomIndices(Molecule query) {
        int[] qindices = new int[query.getAtomCount()];
        for (int i = 0; i < qindices.length; i++) {
            qindices[i] = i;
        }
        return qindices;
    }

    /**
     * Keeps the first of the indices that share a grinv value; for indices {0, 1, 2} with grinv
     * values {5, 5, 7} the result is {0, 2}. Arrays of length 0 or 1 are returned as they are.
     */
    private static int[] removeRepetitions(int[] qindices, Molecule query) {
        if ( qindices.length <= 1 ) {
            return qindices;
        }

        int[] grinv = new int[query.getAtomCount()];
        query.getGrinv(grinv);
        IntVector v = new IntVector(qindices.length);
        v.add(qindices[0]);
        for (int i = 1; i < qindices.length; i++) {
            if ( !isRepeatedGrinv(i, qindices, grinv) ) {
                v.add(qindices[i]);
            }
        }
        return v.toArray();
    }

    /**
     * Tells whether any index before position t has the same grinv value as the one at t.
     */
    private static boolean isRepeatedGrinv(int t, int[] qindices, int[] grinv) {
        int gi = grinv[qindices[t]];
        for (int i = t - 1; i >= 0; i--) {
            if ( grinv[qindices[i]] == gi ) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null qmaps lets every atom through; otherwise the atom's map number must appear in qmaps.
     */
    private static boolean isQueryAtom(beldetia.struc.MolAtom atom, int[] qmaps) {
        if ( qmaps == null ) {
            return true;
        }

        int map = atom.getAtomMap();
        for (int i = 0; i < qmaps.length; i++) {
            if ( map == qmaps[i] ) {
                return true;
            }
        }
        return false;
    }

    /**
     * The key combines the searcher's string form with the target atom index, so each index caches
     * its own result.
     */
    private String getMID(int index) {
        return "JEP_MATCH("+searcher+","+index+")";
    }

    /**
     * Word by word, every bit set in the query must also be set in the target: a query word 0b0101
     * is contained in 0b0111 but not in 0b0110.
     */
    private boolean fingerprintContains(int[] target, int[] query) {
        for (int i = 0; i < target.length; i++) {
            if ( (query[i] & target[i]) != query[i] ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Standardizes the molecule in place and returns the old-to-new and new-to-old atom index maps
     * the standardizer reports; any failure becomes TransformationException.
     */
    private static class StandardizerTransformer implements Transformer {

        private Standardizer standardizer;

        public StandardizerTransformer(Standardizer standardizer) {
            this.standardizer = standardizer;
        }

        @Override
        public AtomIndexMapper transform(final Molecule mol) throws TransformationException {
            try {
                standardizer.standardize(mol);
                return new ArrayBasedAtomIndexMapper(standardizer.getOldToNew(), standardizer.getNewToOld());
            } catch (Exception e) {
                throw new TransformationException(e);
            }
        }
    }
}
