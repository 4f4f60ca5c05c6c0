package beldetia.sss.search;

import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStack.LayerName;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The enhanced stereo groups of a search structure, read from the atoms of its transformed
 * layer. Stereo centres without a group are absolute when the structure counts as absolute
 * (chiral flag or the absolute stereo option), otherwise they form one AND group; atoms that
 * are not stereo centres, or lie outside the checked region, have no group. In enantiomer
 * search every group is treated as AND.
 */
public class EnhancedStereoDataContainer extends EnhancedStereoGetter {

    /**
     * Shared by every atom without a group, and returned for out-of-range indexes.
     */
    private static final EnhancedStereoGroup NONE = new EnhancedStereoGroup(EnhancedStereoGroup.Type.NONE, 0);

    private final EnhancedStereoGroup[] groups;
    private final Map<EnhancedStereoGroup, List<Integer>> members = new HashMap<>();

    public EnhancedStereoDataContainer(MolStack molStack, boolean[] checked, boolean[] isStereoCenter,
            boolean enantiomerSearch, boolean absStereoOption) {
        // One entry per inner atom. Every entry is set in the loop, so none stays null.
        int n = molStack.getMolSize(LayerName.SEARCH_INTERNAL);
        groups = new EnhancedStereoGroup[n];
        MolStackMapper mapper = molStack.getMapper(LayerName.SEARCH_INTERNAL, LayerName.TRANSFORMED);
        Molecule mol = molStack.getMol(LayerName.TRANSFORMED).asMolecule();
        // Either the option or the structure's own flag makes ungrouped centres absolute.
        boolean abs = absStereoOption || mol.isAbsStereo();
        for (int i = 0; i < n; i++) {
            int m = mapper.getIndex(i);
            // An unmapped atom, an unchecked atom, or any atom when no centre array is given, gets
            // NONE and is kept out of members. A null checked array means every atom is checked.
            if (m < 0 || (checked != null && !checked[i]) || isStereoCenter == null || !isStereoCenter[i]) {
                groups[i] = NONE;
                continue;
            }
            EnhancedStereoGroup g = groupOf(mol.getAtom(m), abs);
            // Every grouped centre becomes AND, keeping its number but at least 1. ABS (number 0)
            // and the ungrouped AND 0 both become AND1.
            if (enantiomerSearch && g.getType() != EnhancedStereoGroup.Type.NONE) {
                g = new EnhancedStereoGroup(EnhancedStereoGroup.Type.AND, Math.max(1, g.getNumber()));
            }
            groups[i] = g;
            // Groups are keys by type and number, so all atoms with an equal group share one list.
            members.computeIfAbsent(g, k -> new ArrayList<>()).add(i);
        }
    }

    private static EnhancedStereoGroup groupOf(MolAtom a, boolean abs) {
        EnhancedStereoGroup.Type t = EnhancedStereoGroup.Type.fromAtomValue(a.getStereoGroupType());
        if (t == EnhancedStereoGroup.Type.NONE) {
            return abs ? new EnhancedStereoGroup(EnhancedStereoGroup.Type.ABS, 0)
                    : new EnhancedStereoGroup(EnhancedStereoGroup.Type.AND, 0);
        }
        return new EnhancedStereoGroup(t, a.getStereoGroupNumber());
    }

    /**
     * Returns true if a checked atom of the structure belongs to an OR or AND group (or would, for
     * a structure that is not absolute, or in enantiomer search).
     */
    public static boolean hasEnhancedStereoLabel(MolStack molStack, boolean[] checked, boolean enantiomerSearch, boolean absStereoOption) {
        int n = molStack.getMolSize(LayerName.SEARCH_INTERNAL);
        MolStackMapper mapper = molStack.getMapper(LayerName.SEARCH_INTERNAL, LayerName.TRANSFORMED);
        Molecule mol = molStack.getMol(LayerName.TRANSFORMED).asMolecule();
        boolean abs = absStereoOption || mol.isAbsStereo();
        for (int i = 0; i < n; i++) {
            int m = mapper.getIndex(i);
            if (m < 0 || (checked != null && !checked[i])) {
                continue;
            }
            // Values 2 and 3 are OR and AND. Unlike the constructor, this reads centres from local
            // parity 1 or 2: an ungrouped centre (0) counts when the structure is not absolute,
            // and any centre counts in enantiomer search.
            int t = mol.getAtom(m).getStereoGroupType();
            int p = mol.getLocalParity(m);
            boolean center = p == 1 || p == 2;
            if (t == 2 || t == 3 || (center && (enantiomerSearch || (!abs && t == 0)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public EnhancedStereoGroup getStereoGroup(int innerIndex) {
        // Out-of-range indexes, negative ones included, get NONE instead of throwing.
        return innerIndex >= 0 && innerIndex < groups.length ? groups[innerIndex] : NONE;
    }

    @Override
    public int[] getStereoGroupMembers(EnhancedStereoGroup group) {
        List<Integer> l = members.get(group);
        if (l == null) {
            // A group without members gives an empty array. Every call returns a new array.
            return new int[0];
        }
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = l.get(i);
        }
        return r;
    }
}
