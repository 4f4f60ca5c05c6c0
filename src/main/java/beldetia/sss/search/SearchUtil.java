package beldetia.sss.search;

import beldetia.license.LicenseException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.model.ChemicalStructure;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the structure search.
 */
public final class SearchUtil {

    private static final Logger LOGGER = Logger.getLogger(SearchUtil.class.getName());

    /** The enumeration features of a search with default options: R-group enumeration. */
    public static final int DEFAULT_ENUMERATION = 8;

    /** Enumeration feature bits (see {@link beldetia.enumeration.SearchEnumerator}). */
    private static final int ENUM_TAUTOMERS = 2;
    private static final int ENUM_VAGUE_BONDS = 0x100;
    private static final int ENUM_OPTIMIZED = 0x4000;

    private SearchUtil() {
    }

    public static void checkNotNullQuery(Molecule query) {
        if (query == null) {
            throw new IllegalArgumentException("Query is null");
        }
    }

    public static void checkNotNullQuery(ChemicalStructure query) {
        if (query == null || query.asMolecule() == null) {
            throw new IllegalArgumentException("Query is null");
        }
    }

    public static void checkNotNullTarget(Molecule target) {
        if (target == null) {
            throw new IllegalArgumentException("Target is null");
        }
    }

    public static void checkNotNullTarget(ChemicalStructure target) {
        if (target == null || target.asMolecule() == null) {
            throw new IllegalArgumentException("Target is null");
        }
    }

    /**
     * Runs a search call. Search and licence exceptions, unsupported queries and invalid
     * arguments pass through; any other runtime error is wrapped in a {@link SearchException}
     * that names the query and the target.
     */
    public static <T> T invokeSearchWithExceptionWrapping(Callable<T> search, ChemicalStructure query,
            ChemicalStructure target, SearchSettings settings) throws SearchException {
        try {
            return search.call();
        } catch (SearchException | LicenseException | UnsupportedQueryException | IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            // The message names the query, the target and the options when they are set. A missing
            // structure shows as "null".
            String msg = "Error during search: " + e + " (query: " + describe(query) + ", target: " + describe(target)
                    + (settings != null && settings.searchOptions != null ? ", options: " + settings.searchOptions.toString() : "") + ")";
            // This is logged only at FINE because the wrapped exception is thrown on to the
            // caller.
            LOGGER.log(Level.FINE, msg, e);
            throw new SearchException(msg, e);
        }
    }

    public static <T> T invokeSearchWithExceptionWrapping(Callable<T> search, MolStack query, MolStack target,
            SearchSettings settings) throws SearchException {
        // A stack is described through its search input layer. A null stack becomes a null
        // structure.
        return invokeSearchWithExceptionWrapping(search,
                query == null ? null : query.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT),
                target == null ? null : target.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT), settings);
    }

    private static String describe(ChemicalStructure s) {
        if (s == null) {
            return "null";
        }
        try {
            // Not every molecule can be written as SMARTS, so the formula is the fallback.
            return s.asMolecule().toFormat("smarts");
        } catch (RuntimeException e) {
            return s.asMolecule().getFormula();
        }
    }

    /** Returns true if string queries are read as SMARTS under these options (not for duplicate search). */
    public static boolean isSmartsQuery(SearchOptions options) {
        return options.getSearchType() != SearchConstants.DUPLICATE;
    }

    /**
     * Returns true if a string query is read as SMARTS: not in duplicate search, and not when
     * the searched collection holds query structures (they are searched as SMILES).
     */
    public static boolean isSmartsQuery(SearchOptions options, boolean queryCollection) {
        return !queryCollection && isSmartsQuery(options);
    }

    /** Returns true if the query has no atoms (an R-group query counts its root). */
    public static boolean isEmptyQuery(Molecule query) {
        if (query == null) {
            return true;
        }
        // An R-group query whose root has no atoms counts as empty, even if its R-groups have
        // members.
        Molecule m = query instanceof RgMolecule ? ((RgMolecule) query).getRoot() : query;
        return m.getAtomCount() == 0;
    }

    /** Returns true if the molecule has an R-atom (R#) whose R-group is not defined. */
    public static boolean hasUndefinedRAtom(Molecule mol) {
        Molecule root = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        for (int i = 0; i < root.getAtomCount(); i++) {
            MolAtom a = root.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP) {
                // An R-atom in a molecule that is not an RgMolecule always counts as undefined.
                if (!(mol instanceof RgMolecule) || !isRgroupDefined((RgMolecule) mol, a.getRgroup())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isRgroupDefined(RgMolecule mol, int rgroupId) {
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            // A group id that is declared but has no members counts as undefined.
            if (mol.getRgroupId(i) == rgroupId && mol.getRgroupMemberCount(i) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The query enumeration features for the options: tautomers when asked, vague bonds from
     * level 2 unless bonds are matched exactly. Query atoms and bonds are matched by the search
     * itself, so they need no enumeration; exact query atom matching turns tautomer enumeration
     * off (an enumerated tautomer would no longer match the drawn atoms exactly).
     */
    public static int getEnumerationOption(boolean exactQueryAtomMatching, boolean exactBondMatching,
            boolean tautomerEnumeration, int vagueBondLevel) {
        int features = 0;
        // Exact query atom matching overrides the tautomer request.
        if (tautomerEnumeration && !exactQueryAtomMatching) {
            features |= ENUM_TAUTOMERS;
        }
        // Example: tautomers asked, no exact matching, level 2 gives 0x102; with optimizeQueries
        // it gives 0x4102.
        if (vagueBondLevel >= 2 && !exactBondMatching) {
            features |= ENUM_VAGUE_BONDS;
        }
        return features;
    }

    /** As above; optimized queries add the optimization feature. */
    public static int getEnumerationOption(boolean exactQueryAtomMatching, boolean exactBondMatching,
            boolean tautomerEnumeration, int vagueBondLevel, boolean optimizeQueries) {
        int f = getEnumerationOption(exactQueryAtomMatching, exactBondMatching, tautomerEnumeration, vagueBondLevel);
        return optimizeQueries ? f | ENUM_OPTIMIZED : f;
    }

    /**
     * The stereo code of an atom for matching: the parity (1 odd, 2 even) when the atom has one,
     * with the enhanced stereo group type in the higher bits, 0 for no stereo.
     */
    public static int getAtomStereo(MolAtom atom, int parity) {
        // Any parity other than 1 or 2 gives 0, whatever the stereo group.
        if (parity != 1 && parity != 2) {
            return 0;
        }
        // Example: parity 1, group type 2, group number 3 gives 1 | 0x20 | 0x300 = 0x321.
        return parity | (atom.getStereoGroupType() << 4) | (atom.getStereoGroupNumber() << 8);
    }

    /**
     * The part of a query every hit must contain: its largest fragment (the root of an R-group
     * query). The molecule given is left as it is.
     */
    public static Molecule getMustFragment(Molecule mol) {
        Molecule m = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        // Fragments are cut from a clone, so the input keeps its atoms. The returned fragment
        // belongs to the clone, except when there are no fragments and the root itself comes back.
        // On a tie the first fragment wins.
        Molecule[] frags = m.cloneMolecule().convertToFrags();
        Molecule best = m;
        int bestSize = -1;
        for (Molecule f : frags) {
            if (f.getAtomCount() > bestSize) {
                bestSize = f.getAtomCount();
                best = f;
            }
        }
        return best;
    }

    /** The header line of the hits of a query in a hit report. */
    public static String getHitReportHeader(int hitCount, int queryIndex) {
        // Examples: (1, 0) gives "1 hit of query 1:", and (0, -1) gives "No hits" with no colon.
        String q = queryIndex >= 0 ? " of query " + (queryIndex + 1) : "";
        return hitCount == 0 ? "No hits" + q : hitCount + (hitCount == 1 ? " hit" : " hits") + q + ":";
    }

    /**
     * Writes a hit as "index: (q1->t1, q2->t2, ...)" with the symbols of the hit report for
     * special entries: E for an R-atom matching nothing, H for an implicit hydrogen, - for
     * unmapped atoms.
     */
    public static void printSearchHit(StringBuilder sb, SearchHit hit, int index) {
        sb.append(index + 1).append(": (");
        int[][] groups = hit.getGroupHit();
        for (int i = 0; i < groups.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(i + 1).append("->");
            int[] g = groups[i];
            if (g == null || g.length == 0) {
                sb.append("E");
                continue;
            }
            if (g.length > 1) {
                sb.append('[');
            }
            for (int j = 0; j < g.length; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                int t = g[j];
                if (t >= 0) {
                    // Target indexes are printed one-based.
                    sb.append(t + 1);
                } else if (t == -1) {
                    sb.append('-');
                } else {
                    // A negative value below -1 is an implicit hydrogen of target atom -t, so -4
                    // prints H5. Integer.MIN_VALUE stands for atom 0, because -0 cannot be told
                    // apart from 0.
                    sb.append("H").append(t == Integer.MIN_VALUE ? 1 : 1 - t);
                }
            }
            if (g.length > 1) {
                sb.append(']');
            }
        }
        sb.append(')');
    }

    /**
     * Maps the atoms of a reaction whose components are not all mapped: each unmapped product
     * atom gets a new map number shared with the unmapped reactant atom of the same element that
     * has the most neighbours of the same elements.
     */
    public static void calculateReactionMapping(RxnMolecule rxn) {
        // New numbers start above the largest map number on either side, so existing pairs are
        // never reused. For example, maps up to 7 make the first new one 8. Agents are not looked
        // at.
        int next = 1;
        for (Molecule[] side : new Molecule[][] {rxn.getReactants(), rxn.getProducts()}) {
            for (Molecule m : side) {
                for (int i = 0; i < m.getAtomCount(); i++) {
                    next = Math.max(next, m.getAtom(i).getAtomMap() + 1);
                }
            }
        }
        // This is an identity set, so each reactant atom pairs with at most one product atom
        // whatever MolAtom equality says.
        java.util.Set<MolAtom> taken = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Molecule p : rxn.getProducts()) {
            for (int i = 0; i < p.getAtomCount(); i++) {
                MolAtom pa = p.getAtom(i);
                // Hydrogens and product atoms that are already mapped are skipped.
                if (pa.getAtomMap() != 0 || pa.getAtno() == 1) {
                    continue;
                }
                MolAtom best = null;
                int bestScore = -1;
                for (Molecule r : rxn.getReactants()) {
                    for (int j = 0; j < r.getAtomCount(); j++) {
                        MolAtom ra = r.getAtom(j);
                        if (ra.getAtomMap() != 0 || ra.getAtno() != pa.getAtno() || taken.contains(ra)) {
                            continue;
                        }
                        int score = commonNeighbourElements(pa, ra);
                        // The comparison is strict, so on a tie the first reactant atom in
                        // component order wins. Because bestScore starts at -1, a free atom of the
                        // same element is taken even with score 0.
                        if (score > bestScore) {
                            bestScore = score;
                            best = ra;
                        }
                    }
                }
                // With no free reactant atom of that element, the product atom stays unmapped (0).
                if (best != null) {
                    taken.add(best);
                    best.setAtomMap(next);
                    pa.setAtomMap(next);
                    next++;
                }
            }
        }
    }

    /** Maps a reaction given as a molecule; other molecules are left as they are. */
    public static void calculateReactionMapping(Molecule mol) {
        if (mol instanceof RxnMolecule) {
            calculateReactionMapping((RxnMolecule) mol);
        }
    }

    private static int commonNeighbourElements(MolAtom a, MolAtom b) {
        // Slots are indexed by atno & 0xff. Each neighbour of a is used up by at most one
        // neighbour of b. For example, C,C,O against C,O,O gives 2.
        int[] count = new int[256];
        for (int i = 0; i < a.getLigandCount(); i++) {
            count[a.getLigand(i).getAtno() & 0xff]++;
        }
        int common = 0;
        for (int i = 0; i < b.getLigandCount(); i++) {
            if (count[b.getLigand(i).getAtno() & 0xff]-- > 0) {
                common++;
            }
        }
        return common;
    }
}
