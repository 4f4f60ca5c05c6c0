package beldetia.sss.search.rg;

import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * A member of an R-group definition prepared for searching. Its search molecule is the member
 * followed by one "any" atom per attachment point (the outer atom, standing for the atom the
 * R-atom is bonded to), joined to the attachment atom by an "any" bond. A hit of the search
 * molecule is kept whole (extended hit) and restricted to the member's own atoms (base hit).
 */
public class RgMember {

    private final Molecule searchMolecule;
    private final int memberAtomCount;
    private final int[] innerAtoms = {-1, -1};
    private final int[] outerAtoms = {-1, -1};
    private final List<SearchHit> baseHits = new ArrayList<>();
    private final List<SearchHit> extendedHits = new ArrayList<>();
    private List<Hashtable<String, Boolean>> stereoList = new ArrayList<>();

    /**
     * @param member the member molecule; its attachment atoms carry attachment flags
     *        ({@link MolAtom#getAttach()}: 1 first, 2 second, 3 both) or are bonded to attachment
     *        point atoms ({@link MolAtom#RGROUP_ATTACHMENT}) of order 1 or 2
     */
    public RgMember(Molecule member) {
        searchMolecule = member.clone();
        // Attachment-point atoms are collected first and removed afterwards, so removing them does
        // not shift the index loop above.
        List<MolAtom> apAtoms = new ArrayList<>();
        for (int i = 0; i < searchMolecule.getAtomCount(); i++) {
            MolAtom a = searchMolecule.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
                apAtoms.add(a);
            }
        }
        for (MolAtom ap : apAtoms) {
            int order = ap.getRgroupAttachmentPointOrder();
            // The neighbour is read before removal, because the inner atom can no longer be
            // reached from the attachment-point atom once it is removed. Only an attachment-point
            // atom with exactly one bond gives an inner atom.
            MolAtom inner = ap.getBondCount() == 1 ? ap.getLigand(0) : null;
            searchMolecule.removeAtom(ap);
            if (inner != null && order >= 1 && order <= 2) {
                // The index is taken after removal, so it is the inner atom's position in the
                // member without its attachment-point atoms.
                innerAtoms[order - 1] = searchMolecule.indexOf(inner);
            }
        }
        for (int i = 0; i < searchMolecule.getAtomCount(); i++) {
            int attach = searchMolecule.getAtom(i).getAttach();
            for (int k = 0; k < 2; k++) {
                // Bit 0 of the attach flag is the first point and bit 1 the second, so flag 3 sets
                // both. An inner atom found from an attachment-point atom wins over a flag. Among
                // flagged atoms, the lowest index wins.
                if ((attach & (1 << k)) != 0 && innerAtoms[k] < 0) {
                    innerAtoms[k] = i;
                }
            }
        }
        // This is counted before the outer atoms are added, so every index below it is a member
        // atom. addSearchHit cuts hits to this length.
        memberAtomCount = searchMolecule.getAtomCount();
        for (int k = 0; k < 2; k++) {
            if (innerAtoms[k] >= 0) {
                MolAtom inner = searchMolecule.getAtom(innerAtoms[k]);
                // Placing the outer atom 1.54 along x only gives it coordinates; matching uses the
                // ANY atom and bond types.
                MolAtom outer = new MolAtom(MolAtom.ANY, inner.getX() + 1.54, inner.getY(), inner.getZ());
                searchMolecule.add(outer);
                searchMolecule.add(new MolBond(inner, outer, MolBond.ANY));
                // Outer atoms get indexes of at least memberAtomCount, with the first point's
                // outer atom before the second's.
                outerAtoms[k] = searchMolecule.indexOf(outer);
            }
        }
    }

    /** The molecule searched in the target: the member with its outer atoms. */
    public Molecule getSearchMolecule() {
        return searchMolecule;
    }

    /** Per attachment point (0 first, 1 second): the member atom bonded to the R-atom, -1 if none. */
    public int[] getAttachmentInnerAtomIndexes() {
        // The internal array is returned, so a caller's writes change this member.
        return innerAtoms;
    }

    /** Per attachment point: the outer atom of the search molecule, -1 if none. */
    public int[] getAttachmentOuterAtomIndexes() {
        return outerAtoms;
    }

    /** Adds a hit of the search molecule. */
    public void addSearchHit(SearchHit hit) {
        extendedHits.add(hit);
        // The base hit keeps only entries 0 to memberAtomCount - 1 of the group hit, which drops
        // the outer atoms' entries.
        baseHits.add(new SearchHit(Arrays.copyOf(hit.getGroupHit(), memberAtomCount)));
    }

    public void clearSearchHits() {
        baseHits.clear();
        extendedHits.clear();
        // A fresh list is assigned rather than cleared, because the current one may be a list
        // handed in through setStereoList.
        stereoList = new ArrayList<>();
    }

    public List<SearchHit> getBaseSearchHits() {
        return baseHits;
    }

    public List<SearchHit> getExtendedSearchHits() {
        return extendedHits;
    }

    /** The base hits as single hits, in the order they were added. */
    public int[][] getSingleBaseHits() {
        int[][] r = new int[baseHits.size()][];
        for (int i = 0; i < r.length; i++) {
            r[i] = baseHits.get(i).getSingleHit();
        }
        return r;
    }

    /** Per hit: the stereo matching directions (enhanced stereo group results) of the hit. */
    public List<Hashtable<String, Boolean>> getStereoList() {
        return stereoList;
    }

    public void setStereoList(List<Hashtable<String, Boolean>> stereoList) {
        this.stereoList = stereoList;
    }
}
