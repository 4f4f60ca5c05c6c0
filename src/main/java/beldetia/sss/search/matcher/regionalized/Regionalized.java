/*
 * Maps the bonds of a molecule to regions for region-based matching. The constructor first gets a
 * Kekulé form of the original molecule. It then turns each tautomer Sgroup of the generic tautomer
 * into a RegionRepresentative, and all of them share one bond-index-to-region map. A bond outside
 * every region gets an AuxilaryRegion on first lookup, built from its corrected Kekulé bond type
 * and cached in that same map. buildMatcher pairs a query and a target instance into a
 * RegionMatcher.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.BondType;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Regionalized {

    /**
     * Keyed by bond index. The same map goes to every RegionRepresentative built in the
     * constructor and is extended lazily by getRegionForBond.
     */
    Map<Integer, IRegion> /* query */bondIdToRepresentative = new HashMap<Integer, IRegion>();
    RegionRepresentative[] regions;
    Molecule kekuleOrigMol;

    Molecule genericTautomer;

    /**
     * Unordered atom pair. Equality and hash use only the sorted end atoms, so two bonds joining
     * the same atoms compare equal, and bIdx has no effect on set membership.
     */
    public static final class BondEndPoints {
        public final int smaller;
        public final int larger;
        public int bIdx;

        BondEndPoints(int atom1, int atom2, int bIdx) {
            this.bIdx = bIdx;
            this.smaller = (atom1 < atom2) ? atom1 : atom2;
            this.larger = (atom1 > atom2) ? atom1 : atom2;
        }

        public int hashCode() {
            // Example: atoms 3 and 7 hash to (3 << 16) + 7 = 196615.
            return (smaller << 16) + larger;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof BondEndPoints)) {
                return false;
            }
            BondEndPoints other = (BondEndPoints)obj;
            return other.smaller == smaller && other.larger == larger;
        }

        public String toString() {
            return String.format("%d - %d (%d)", smaller, larger, bIdx);
        }
    }

    public Regionalized(Molecule genericTautomer, Molecule originalMol) {
        this.genericTautomer = genericTautomer;
        // dearomatize is applied either to the molecule stored under PRE_AAENUM or to a clone,
        // never to originalMol directly. Without aromatic bonds, originalMol is used as it is.
        if (hasAromaticBonds(originalMol)) {
            Object preAAENUM = originalMol.getPropertyObject("PRE_AAENUM");
            if (preAAENUM instanceof Molecule) {
                kekuleOrigMol = (Molecule)preAAENUM;
            } else {
                kekuleOrigMol = originalMol.clone();
            }
            kekuleOrigMol.dearomatize();
        } else {
            kekuleOrigMol = originalMol;
        }

        Collection<Sgroup> tautomerSgroups = TautomerUtil
            .getTautomerSgroups(genericTautomer);
        // aromatic bonds left after dearomatization become extra tautomer regions
        if (hasAromaticBonds(kekuleOrigMol)) {
            AromaticToTautomerSgroupConverter.addAromaticRegionsAsTautomerSgroups(
                tautomerSgroups, genericTautomer, kekuleOrigMol);
        }

        // Entry i is built from the i-th Sgroup in the collection's iteration order, and i is also
        // passed to it.
        regions = new RegionRepresentative[tautomerSgroups.size()];
        int i = 0;
        for (Sgroup sg : tautomerSgroups) {
            regions[i] = new RegionRepresentative(sg, kekuleOrigMol, i,
                bondIdToRepresentative);
            i++;
        }

    }

    private boolean hasAromaticBonds(Molecule originalMol) {
        for (MolBond bond : originalMol.getBondArray()) {
            if (bond.getBondType() == BondType.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("regionCnt: ");
        sb.append(regions.length);
        sb.append("\n");
        for (IRegion r : regions) {
            sb.append(r.toString());
        }
        return sb.toString();
    }

    public static RegionMatcher buildMatcher(Regionalized rq, Regionalized rt) {
        return new RegionMatcher(rq, rt);
    }

    public IRegion getRegionForBond(int qBondIdx) {
        return getRegionForBond(qBondIdx, false);
    }

    public IRegion getRegionForBond(int qBondIdx,
            boolean isOriginalBondAromatic) {
        // The first call for a bond fixes its cached region, so a later call with a different
        // isOriginalBondAromatic returns that same region.
        IRegion region = bondIdToRepresentative.get(qBondIdx);
        if (region == null) {
            BondType bondType = kekuleOrigMol.getBond(qBondIdx).getBondType();
            bondType = correctQueryBondType(isOriginalBondAromatic, bondType);
            region = AuxilaryRegion.of(bondType);
            bondIdToRepresentative.put(qBondIdx, region);
        }
        return region;
    }

    /**
     * Example: a non-aromatic SINGLE_OR_AROMATIC bond becomes SINGLE. When the original bond is
     * aromatic, any type whose isQueryBond is true becomes AROMATIC. Other types pass through
     * unchanged.
     */
    BondType correctQueryBondType(boolean isOriginalBondAromatic,
            BondType bondType) {
        if (!isOriginalBondAromatic
                && bondType == BondType.SINGLE_OR_AROMATIC) {
            bondType = BondType.SINGLE;
        }
        if (!isOriginalBondAromatic
                && bondType == BondType.DOUBLE_OR_AROMATIC) {
            bondType = BondType.DOUBLE;
        }
        // any query bond type becomes aromatic if the original bond is aromatic
        if (isOriginalBondAromatic && bondType.isQueryBond()) {
            bondType = BondType.AROMATIC;
        }
        return bondType;
    }
}
