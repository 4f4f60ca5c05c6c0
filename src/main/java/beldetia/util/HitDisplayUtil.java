package beldetia.util;

import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.Set;

/**
 * Colours the hit of a search on the target: the matched atoms and the bonds between them get
 * the hit colour (atoms matched by homology groups of the query the homology colour), the other
 * atoms and bonds the non-hit colour (the 3D non-hit colour for 3D structures). Colouring uses
 * the atom and bond sets of the target's document: atoms in set 1 (hit), 2 (homology hit) or 0
 * (non-hit); bonds in set 0 (hit) or 1 (non-hit), as the similarity display expects.
 */
public final class HitDisplayUtil {

    private static final int NON_HIT_SET = 0;
    private static final int HIT_SET = 1;
    private static final int HOMOLOGY_SET = 2;
    private static final int HIT_BOND_SET = 0;
    private static final int NON_HIT_BOND_SET = 1;

    private HitDisplayUtil() {
    }

    /**
     * Colours the hit on the target (in place) if colouring is switched on.
     *
     * @param query the query of the hit
     * @param target the target to colour
     * @param hit the target atom index of each query atom (negative: not a target atom); further
     *        entries beyond the query atoms are target atoms of group hits
     * @param options colours and the colouring switch
     * @return the target
     */
    public static Molecule colorHit(Molecule query, Molecule target, int[] hit, HitColoringAndAlignmentOptions options) {
        // options is read only after these checks, so a null target or hit returns before options
        // is touched.
        if (target == null || hit == null || !options.coloring) {
            return target;
        }
        Set<Integer> hitAtoms = new HashSet<>();
        Set<Integer> homologyAtoms = new HashSet<>();
        // Entries past the query's atoms are atoms of group hits. They are coloured as hits but
        // never as homology hits.
        for (int q = 0; q < hit.length; q++) {
            int t = hit[q];
            // Target indexes that are negative or out of range are skipped rather than failing.
            if (t < 0 || t >= target.getAtomCount()) {
                continue;
            }
            hitAtoms.add(t);
            if (q < query.getAtomCount()) {
                MolAtom qa = query.getAtom(q);
                if (qa.isPseudo() && HomologyUtil.isHomology(qa.getAliasstr())) {
                    homologyAtoms.add(t);
                }
            }
        }
        MDocument doc = target.getDocument();
        if (doc == null) {
            // A target without a document gets a new one, because the set colours are held on the
            // document.
            doc = new MDocument(target);
        }
        // Non-hit bonds share this colour with non-hit atoms, so 3D structures use the 3D non-hit
        // colour for both.
        java.awt.Color nonHit = target.getDim() == 3 ? options.nonHitColor3D : options.nonHitColor;
        doc.setAtomSetRGB(NON_HIT_SET, nonHit.getRGB());
        doc.setAtomSetColorMode(NON_HIT_SET, 1);
        doc.setAtomSetRGB(HIT_SET, options.hitColor.getRGB());
        doc.setAtomSetColorMode(HIT_SET, 1);
        doc.setAtomSetRGB(HOMOLOGY_SET, options.hitHomologyColor.getRGB());
        doc.setAtomSetColorMode(HOMOLOGY_SET, 1);
        doc.setBondSetRGB(HIT_BOND_SET, options.hitColor.getRGB());
        doc.setBondSetColorMode(HIT_BOND_SET, 1);
        doc.setBondSetRGB(NON_HIT_BOND_SET, nonHit.getRGB());
        doc.setBondSetColorMode(NON_HIT_BOND_SET, 1);
        for (int i = 0; i < target.getAtomCount(); i++) {
            // Homology is checked first: a homology atom is also in hitAtoms, and it must get the
            // homology set.
            int set = homologyAtoms.contains(i) ? HOMOLOGY_SET : hitAtoms.contains(i) ? HIT_SET : NON_HIT_SET;
            target.getAtom(i).setSetSeq(set);
        }
        for (int i = 0; i < target.getBondCount(); i++) {
            MolBond b = target.getBond(i);
            int a1 = target.indexOf(b.getAtom1());
            int a2 = target.indexOf(b.getAtom2());
            // A bond counts as a hit whenever both of its ends are hit atoms.
            b.setSetSeq(hitAtoms.contains(a1) && hitAtoms.contains(a2) ? HIT_BOND_SET : NON_HIT_BOND_SET);
        }
        return target;
    }
}
