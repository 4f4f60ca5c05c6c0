/*
 * Decides whether a query atom's type can match a target atom's type, reading atomic numbers, atom
 * lists, R-group numbers and query strings from the two search data sets. With exact query atom
 * matching, the two atoms must agree in each of these. Otherwise the special query codes (list,
 * NOT list, Q, A, *, R#) are interpreted against the target's atomic number and the search options
 * and semantics, and ordinary elements must simply be equal.
 */
package beldetia.sss.search;

import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.options.semantics.SearchSemantics;

import com.google.common.base.Objects;

import java.util.Set;

class AtomTypeComparator {
    private final ReadOnlySearchData localQuerySearchData;
    private final ReadOnlySearchData localTargetSarchData;
    private final MolSearchOptions localSearchOptionsAlgOnly;
    private final SearchSemantics localSemanticsAlgOnly;

    AtomTypeComparator(ReadOnlySearchData localQuerySearchData,
            ReadOnlySearchData localTargetSarchData,
            MolSearchOptions localSearchOptionsAlgOnly,
            SearchSemantics localSemanticsAlgOnly) {
        this.localQuerySearchData = localQuerySearchData;
        this.localTargetSarchData = localTargetSarchData;
        this.localSearchOptionsAlgOnly = localSearchOptionsAlgOnly;
        this.localSemanticsAlgOnly = localSemanticsAlgOnly;
    }

    boolean compareAtomTypes(final int queryAtom, final int targetAtom) throws SearchException {
        final int queryAtno = localQuerySearchData.getAtno(queryAtom);
        final int targetAtno = localTargetSarchData.getAtno(targetAtom);

        // In exact mode, two lists match only as equal sets, two R# atoms only with the same
        // R-group number, and the query strings must be equal, with two nulls counting as equal.
        if (localSearchOptionsAlgOnly.isExactQueryAtomMatching()) {
            // QUERY_ATOM_EXACT
            if (queryAtno != targetAtno) {
                return false;
            }

            // ~ ATOM NUMBER is the same
            switch (queryAtno) {
                case 128: // list
                case 129: // not list
                    final Set<Integer> queryAtomList = localQuerySearchData.getAtomList(queryAtom);
                    final Set<Integer> targetAtomList = localTargetSarchData.getAtomList(targetAtom);
                    if (!queryAtomList.equals(targetAtomList)) {
                        return false;
                    }
                    break;
                case 134: // R#
                    if (StructureSearchUtils.getInnerToRearrangedAtom(localQuerySearchData, queryAtom).getRgroup()
                            != StructureSearchUtils.getInnerToRearrangedAtom(localTargetSarchData, targetAtom)
                            .getRgroup()) {
                        return false;
                    }
                    break;
                default:
                    break;
            }

            final String qs = localQuerySearchData.getQueryString(queryAtom);
            final String ts = localTargetSarchData.getQueryString(targetAtom);
            return Objects.equal(qs, ts);

        } else {
            // !QUERY_ATOM_EXACT
            switch (queryAtno) {
                case 128: // list
                    final Set<Integer> atomList = localQuerySearchData.getAtomList(queryAtom);
                    if (!atomList.contains(targetAtno)) {
                        return false;
                    }
                    return true;

                case 129: // not list
                    final Set<Integer> atomList2 = localQuerySearchData.getAtomList(queryAtom);
                    if (atomList2.contains(targetAtno)) {
                        return false;
                    }
                    // Even when the target's element is not excluded, a plain hydrogen target
                    // still depends on canMatchToH for this query atom.
                    if (StructureSearchUtils.isPlainH(localTargetSarchData, targetAtom)
                            && !StructureSearchUtils.canMatchToH(localQuerySearchData, localTargetSarchData, queryAtom, localSemanticsAlgOnly)) {
                        return false;
                    }
                    return true;

                // Q falls through to the A rules after rejecting C and H, so with exact pseudo
                // matching for A, a Q query matches only an A target (131), and its hydrogen
                // branch is never reached.
                case 132: // Q: neither C nor H
                    if (targetAtno == 6 || targetAtno == 1) {
                        return false;
                    }
                    // fall through
                case 131: // [A]
                    if (StructureSearchUtils.isExactPseudoMatchingNeeded(localSearchOptionsAlgOnly, "A")) {
                        return targetAtno == 131;
                    } else {
                        // A plain hydrogen target follows canMatchToH; any other hydrogen is
                        // rejected only when the semantics let any-atom queries match special
                        // hydrogens and the query's SMARTS has no hydrogen reference.
                        if (targetAtno == 1) {
                            if (StructureSearchUtils.isPlainH(localTargetSarchData, targetAtom)) {
                                return StructureSearchUtils.canMatchToH(localQuerySearchData,
                                        localTargetSarchData, queryAtom, localSemanticsAlgOnly);
                            }

                            if (localSemanticsAlgOnly.canAnyMatchToSpecialH()
                                    && !StructureSearchUtils.hasHReferenceInSMARTS(localQuerySearchData,
                                            queryAtom,
                                            localQuerySearchData.getSmartsAtomTrees(),
                                            StructureSearchUtils.getCombinedInitializationIndicator(localQuerySearchData).isAllHydrogensNeeded)) {
                                return false;
                            }
                        }
                        return true;
                    }

                case 133: // *
                    // ~ If atom number is exact, return the equality
                    final String starMatch = localSearchOptionsAlgOnly.getExactSpecialAtomMatching();
                    // When the exact special atom setting names *, a star query matches only a
                    // star target; otherwise it matches any target.
                    if (starMatch != null && starMatch.contains("*")) {
                        return targetAtno == 133;
                    }
                    return true;

                case 134: // R#
                    // Setting 1 restricts R# to R# targets; every other value lets R# match any
                    // target.
                    switch (localSearchOptionsAlgOnly.getUndefinedRAtom()) {
                        case 1: // R# matches only R#
                            if (targetAtno != 134) {
                                return false;
                            }
                            break;
                        default:
                            break;
                    }
                    return true;

                // Codes 136 and 138 accept every target here.
                case 136:
                    return true;
                case 138:
                    return true;
                default:
                    // Ordinary elements need identical atomic numbers, e.g. query 7 against target
                    // 8 fails.
                    if (queryAtno != targetAtno) {
                        return false;
                    }
            }
        }
        return true;
    }
}
