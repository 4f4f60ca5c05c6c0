package beldetia.core.util.differ;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Compares molecules: everything {@link MoleculeGraphDiffer} compares, plus comment, input
 * format and S-groups (count, each S-group with the S-group differ, and their parent-child
 * graph). S-groups of chosen types can be left out of the comparison.
 */
public class MoleculeDiffer extends MoleculeGraphDiffer {

    private boolean comment;
    private boolean inputFormat;
    private boolean sgroupCount;
    private boolean sgroupGraph;
    private boolean sgroups;
    /**
     * These are types whose S-groups are left out of both lists. Adding a type twice has no
     * effect.
     */
    private final Set<Integer> ignoredSgroupTypes = new HashSet<>();

    public void ignoreComment(boolean b) {
        comment = b;
    }

    public void ignoreInputFormat(boolean b) {
        inputFormat = b;
    }

    public void ignoreSgroupCount(boolean b) {
        sgroupCount = b;
    }

    /** Switches off the parent-child relations of the S-groups. */
    public void ignoreSgroupGraph(boolean b) {
        sgroupGraph = b;
    }

    public void ignoreSgroups(boolean b) {
        sgroups = b;
    }

    /** Leaves the S-groups of one type ({@link Sgroup#getType()}) out of the comparison, or takes them back. */
    public void ignoreSgroups(int type, boolean b) {
        if (b) {
            ignoredSgroupTypes.add(type);
        } else {
            ignoredSgroupTypes.remove(type);
        }
    }

    /** Leaves superatom S-groups (abbreviations) out of the comparison, or takes them back. */
    public void ignoreSuperatom(boolean b) {
        ignoreSgroups(Sgroup.ST_SUPERATOM, b);
    }

    @Override
    protected boolean isMoleculeDataEqual(MoleculeGraph g1, MoleculeGraph g2, StructureDiffer context) {
        if (!super.isMoleculeDataEqual(g1, g2, context)) {
            return false;
        }
        // Graphs that are not molecules are compared only on what the base class checks.
        if (!(g1 instanceof Molecule) || !(g2 instanceof Molecule)) {
            return true;
        }
        Molecule m1 = (Molecule) g1;
        Molecule m2 = (Molecule) g2;
        // This count includes S-groups of ignored types. Ignoring a type therefore still fails on
        // different numbers of that type, unless the count switch is also set.
        if (!comment && !Objects.equals(m1.getComment(), m2.getComment())
                || !inputFormat && !Objects.equals(m1.getInputFormat(), m2.getInputFormat())
                || !sgroupCount && m1.getSgroupCount() != m2.getSgroupCount()) {
            return false;
        }
        if (sgroups) {
            return true;
        }
        // The filtered lists keep molecule order and are compared position by position. The same
        // S-groups in another order differ.
        List<Sgroup> s1 = compared(m1);
        List<Sgroup> s2 = compared(m2);
        if (s1.size() != s2.size()) {
            return false;
        }
        for (int i = 0; i < s1.size(); i++) {
            // A parent is compared by its position in the filtered list. A null parent, or a
            // parent of an ignored type, gives -1, so both count as having no parent.
            if (!context.getSgroupDiffer().isEqual(s1.get(i), s2.get(i))
                    || !sgroupGraph && s1.indexOf(s1.get(i).getParentSgroup()) != s2.indexOf(s2.get(i).getParentSgroup())) {
                return false;
            }
        }
        return true;
    }

    private List<Sgroup> compared(Molecule m) {
        List<Sgroup> l = new ArrayList<>();
        for (int i = 0; i < m.getSgroupCount(); i++) {
            if (!ignoredSgroupTypes.contains(m.getSgroup(i).getType())) {
                l.add(m.getSgroup(i));
            }
        }
        return l;
    }
}
