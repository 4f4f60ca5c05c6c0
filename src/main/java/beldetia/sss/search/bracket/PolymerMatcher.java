package beldetia.sss.search.bracket;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.ArrayList;
import java.util.List;

/**
 * The general representation of polymers used for screening: the star atoms that close the
 * crossing bonds of repeating units are removed, so only the repeating unit's own atoms (which
 * every chain length contains) remain. Structures without repeating units are returned as they
 * are.
 */
public final class PolymerMatcher {

    private PolymerMatcher() {
    }

    public static Molecule getGeneralRepresentation(Molecule mol) {
        boolean polymer = false;
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            SgroupType t = mol.getSgroup(i).getSgroupType();
            // Either an SRU or a copolymer group makes the structure a polymer.
            polymer |= t == SgroupType.SRU || t == SgroupType.COPOLYMER;
        }
        if (!polymer) {
            // Non-polymers are returned as the same instance, not as a copy.
            return mol;
        }
        // Stars are collected from the clone's own groups, so removing them affects only the
        // clone.
        Molecule m = mol.clone();
        List<MolAtom> stars = new ArrayList<>();
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            SgroupType t = sg.getSgroupType();
            if (t != SgroupType.SRU && t != SgroupType.COPOLYMER) {
                continue;
            }
            for (int j = 0; j < sg.getAtomCount(); j++) {
                MolAtom a = sg.getAtom(j);
                for (int k = 0; k < a.getBondCount(); k++) {
                    MolBond b = a.getBond(k);
                    MolAtom o = b.getOtherAtom(a);
                    // Only stars outside the unit are crossing-bond ends. The list check keeps a
                    // star reached from two units from being added twice.
                    if (o.getAtno() == MolAtom.STAR && !sg.contains(o) && !stars.contains(o)) {
                        stars.add(o);
                    }
                }
            }
        }
        // Removal comes after collection so the bond loops above are not disturbed.
        for (MolAtom star : stars) {
            m.removeAtom(star);
        }
        return m;
    }
}
