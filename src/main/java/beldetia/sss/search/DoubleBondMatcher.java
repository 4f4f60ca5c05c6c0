package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Cis/trans matching of double bonds. When a query double bond (outside rings) with a given
 * cis/trans configuration and one neighbour on each end is mapped onto a target double bond, the
 * target bond must have the same configuration for the mapped neighbours; a target bond without
 * configuration does not match (in exact stereo search a query bond without configuration needs
 * one without configuration in the target too).
 */
public class DoubleBondMatcher implements MoleculeMatcher {

    /**
     * Only these two bits of the getStereo2 result are kept; all other bits are masked off.
     */
    private static final int CIS = 0x40;
    private static final int TRANS = 0x80;

    private ReadOnlySearchData query;
    private ReadOnlySearchData target;
    private MolSearchOptions options;

    @Override
    public void setQuery(ReadOnlySearchData querySearchData, MolStack queryMolStack) {
        query = querySearchData;
    }

    @Override
    public void setTarget(ReadOnlySearchData targetSearchData, MolStack targetMolStack) {
        target = targetSearchData;
    }

    @Override
    public void setSearchOptions(MolSearchOptions searchOptions) {
        options = searchOptions;
    }

    @Override
    public void compareAllAtoms(SearchMap map) {
    }

    /**
     * Checks the query double bonds whose four reference atoms are all mapped with the atom just
     * mapped (depth - 1) among them.
     */
    @Override
    public boolean refine(int depth, SearchMap map, int[] hit) {
        // The query atom mapped at this depth. Each bond is checked once, at the depth where the
        // last of its reference atoms is mapped.
        int last = depth - 1;
        // At depth 0 nothing is mapped, so nothing can be rejected.
        if (last < 0) {
            return false;
        }
        Molecule qm = query.getMolecule();
        Molecule tm = target.getMolecule();
        for (int a = 0; a < depth; a++) {
            for (int b : query.getNeighbors(a)) {
                // Each bond is visited once, from its higher end, and only if both ends are
                // already mapped.
                if (b >= a || b >= depth) {
                    continue;
                }
                MolBond qb = query.getBond(a, b);
                // ring double bonds (cis by construction in small rings) carry no cis/trans stereo here
                if (qb.getType() != MolBond.DOUBLE || qm.isRingBond(qm.indexOf(qb))) {
                    continue;
                }
                // Takes the first mapped neighbour other than the bond partner. When one end has
                // two mapped neighbours, only that first one is used.
                int x = mappedNeighbour(a, b, depth);
                int y = mappedNeighbour(b, a, depth);
                // Checks only when the highest of the four atoms is the one just mapped, so a bond
                // is not checked again at later depths.
                if (x < 0 || y < 0 || Math.max(Math.max(a, b), Math.max(x, y)) != last) {
                    continue;
                }
                int qs = stereo(qm, query, x, a, b, y);
                MolAtom ta = target.getAtom(hit[a]);
                MolAtom tb = target.getAtom(hit[b]);
                MolBond tBond = ta.getBondTo(tb);
                // a target bond that is not a plain double bond (aromatic, query bond) has no
                // cis/trans configuration to compare
                if (tBond == null || tBond.getType() != MolBond.DOUBLE) {
                    continue;
                }
                int ts = stereo(tm, target, hit[x], hit[a], hit[b], hit[y]);
                boolean ok;
                // A configured query bond needs the same single bit on the target. An unconfigured
                // one passes, except in exact stereo search, where the target must be unconfigured
                // too. Without options it always passes.
                if (qs == CIS || qs == TRANS) {
                    ok = qs == ts;
                } else {
                    ok = options == null || options.getStereoSearchType() != SearchConstants.STEREO_EXACT || (ts != CIS && ts != TRANS);
                }
                if (!ok) {
                    // On a mismatch, the pairing of the last query atom with its target atom is
                    // cleared before true is returned. False means no bond was rejected.
                    map.clearMap(last, hit[last]);
                    return true;
                }
            }
        }
        return false;
    }

    private int mappedNeighbour(int atom, int other, int depth) {
        for (int n : query.getNeighbors(atom)) {
            if (n != other && n < depth) {
                return n;
            }
        }
        return -1;
    }

    /**
     * The result is CIS, TRANS, both bits or 0. Only a single exact bit counts as a configuration
     * in refine.
     */
    private static int stereo(Molecule mol, ReadOnlySearchData data, int x, int a, int b, int y) {
        return mol.getStereo2(data.getInnerToRearrangedMap(x), data.getInnerToRearrangedMap(a),
                data.getInnerToRearrangedMap(b), data.getInnerToRearrangedMap(y)) & (CIS | TRANS);
    }

    @Override
    public boolean isSpecialQueryH(int atomIndex, MolStack molStack) {
        return false;
    }

    @Override
    public boolean isSpecialTargetH(int atomIndex, MolStack molStack) {
        return false;
    }
}
