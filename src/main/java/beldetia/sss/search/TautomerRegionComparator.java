package beldetia.sss.search;

import beldetia.struc.MolAtom;

/**
 * Used in full generic tautomer search: hydrogens can move inside a tautomer region, so the
 * hydrogen isotopes of a region are compared as a whole. With exact isotope matching (2) the
 * number of heavy hydrogen atoms (D, T) on the matched atoms of the query must equal that of the
 * target; with other modes any distribution is accepted.
 */
public class TautomerRegionComparator extends MolComparator {

    private final int isotopeMatching;

    public TautomerRegionComparator(int isotopeMatching) {
        this.isotopeMatching = isotopeMatching;
    }

    @Override
    public boolean compareHit(int[] hit) {
        // Modes other than exact isotope matching accept every hit.
        if (isotopeMatching != 2) {
            return true;
        }
        int q = 0;
        int t = 0;
        for (int i = 0; i < hit.length; i++) {
            // Negative entries are unmatched query atoms and are left out on both sides.
            if (hit[i] >= 0) {
                q += heavyH(query.getAtom(i));
                t += heavyH(target.getAtom(hit[i]));
            }
        }
        // Only the totals are compared, so a heavy hydrogen may sit on a different matched atom in
        // the target.
        return q == t;
    }

    private static int heavyH(MolAtom a) {
        int n = 0;
        for (int i = 0; i < a.getLigandCount(); i++) {
            MolAtom l = a.getLigand(i);
            // Mass number 0 (natural) and 1 do not count as heavy.
            if (l.getAtno() == 1 && l.getMassno() > 1) {
                n++;
            }
        }
        return n;
    }
}
