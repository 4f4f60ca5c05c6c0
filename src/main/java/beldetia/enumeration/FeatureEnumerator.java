package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumerates the atom-level Markush features of the structures another enumerator gives: each
 * list atom becomes each of its elements in turn, and the bonds of a position variation (bonds to
 * the central atom of a multicenter S-group) go to each atom of the group in turn.
 */
final class FeatureEnumerator extends MolEnumerator {

    /**
     * Feature bit of atom lists (among the Markush feature bits 0x1839 that SearchEnumerator
     * routes to the Markush enumerators; link nodes and repeating units are 1 and 4096).
     */
    static final int ATOM_LISTS = 16;
    /** Feature bit of position variation (multicenter) bonds. */
    static final int POSITION_VARIATION = 2048;
    /** Bond type of coordinate bonds, which a position variation does not move. */
    private static final int COORDINATE = 9;

    private MolEnumerator source;
    private final int features;
    private List<Molecule> pending = new ArrayList<>();

    FeatureEnumerator(MolEnumerator source, int features) {
        this.source = source;
        this.features = features;
    }

    /** Whether the molecule has a feature of the mask to enumerate. */
    static boolean hasFeature(Molecule m, int features) {
        return ((features & ATOM_LISTS) != 0 && findListAtom(m) >= 0)
                || ((features & POSITION_VARIATION) != 0 && findPositionVariation(m) >= 0);
    }

    /** The number of structures the features of the molecule give (1 without features). */
    static BigInteger countVariants(Molecule m) {
        BigInteger n = BigInteger.ONE;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == MolAtom.LIST && a.getList() != null) {
                n = n.multiply(BigInteger.valueOf(a.getList().length));
            }
        }
        for (int i = 0; i < m.getSgroupCount(); i++) {
            if (isPositionVariation(m, m.getSgroup(i))) {
                n = n.multiply(BigInteger.valueOf(m.getSgroup(i).getAtomCount()));
            }
        }
        return n;
    }

    private static int findListAtom(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == MolAtom.LIST && a.getList() != null && a.getList().length > 0) {
                return i;
            }
        }
        return -1;
    }

    private static int findPositionVariation(Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); i++) {
            if (isPositionVariation(m, m.getSgroup(i))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isPositionVariation(Molecule m, Sgroup sg) {
        if (!(sg instanceof MulticenterSgroup) || sg.getAtomCount() == 0) {
            return false;
        }
        MolAtom c = ((MulticenterSgroup) sg).getCentralAtom();
        return c != null && m.indexOf(c) >= 0 && ((MulticenterSgroup) sg).hasNonCoordinateBond();
    }

    @Override
    public boolean hasMoreElements() {
        fill();
        return !pending.isEmpty();
    }

    @Override
    public Molecule nextElement() {
        fill();
        if (pending.isEmpty()) {
            throw new NoSuchElementException();
        }
        return pending.remove(0);
    }

    /** Expands the first pending structure (taking the next one from the source if none). */
    private void fill() {
        while (true) {
            if (pending.isEmpty()) {
                if (!source.hasMoreElements()) {
                    return;
                }
                pending.add(source.nextElement());
            }
            Molecule m = pending.get(0);
            List<Molecule> expanded = expand(m);
            if (expanded == null) {
                return;
            }
            pending.remove(0);
            pending.addAll(0, expanded);
        }
    }

    /** The structures of the first feature of the molecule, or null if it has none. */
    private List<Molecule> expand(Molecule m) {
        List<Molecule> result = new ArrayList<>();
        int li = (features & ATOM_LISTS) != 0 ? findListAtom(m) : -1;
        if (li >= 0) {
            for (int atno : m.getAtom(li).getList()) {
                Molecule c = m.clone();
                MolAtom a = c.getAtom(li);
                a.setList(null);
                a.setAtno(atno);
                c.valenceCheck();
                result.add(c);
            }
            return result;
        }
        int si = (features & POSITION_VARIATION) != 0 ? findPositionVariation(m) : -1;
        if (si < 0) {
            return null;
        }
        MulticenterSgroup sg = (MulticenterSgroup) m.getSgroup(si);
        int center = m.indexOf(sg.getCentralAtom());
        for (int k = 0; k < sg.getAtomCount(); k++) {
            int target = m.indexOf(sg.getAtom(k));
            Molecule c = m.clone();
            MolAtom cc = c.getAtom(center);
            MolAtom t = c.getAtom(target);
            for (int j = 0; j < cc.getBondCount(); j++) {
                MolBond b = cc.getBond(j);
                if (b.getType() != COORDINATE) {
                    c.add(new MolBond(b.getOtherAtom(cc), t, b.getFlags()));
                }
            }
            c.ungroupSgroup(c.getSgroup(si));
            c.removeAtom(cc);
            c.valenceCheck();
            result.add(c);
        }
        return result;
    }

    @Override
    public void setLicenseEnvironment(String env) {
        super.setLicenseEnvironment(env);
        if (source != null) {
            source.setLicenseEnvironment(env);
        }
    }

    @Override
    public FeatureEnumerator clone() {
        FeatureEnumerator e = (FeatureEnumerator) super.clone();
        e.source = source.clone();
        e.pending = new ArrayList<>();
        for (Molecule m : pending) {
            e.pending.add(m.clone());
        }
        return e;
    }
}
