package beldetia.calculations.cip.recognizer;

import beldetia.struc.AtropStereoIUPACDescriptor;
import beldetia.struc.AxialStereoIUPACDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CisTransStereoIUPACDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers of the CIP calculation.
 */
public final class CIPStereoUtil {

    private CIPStereoUtil() {
    }

    /**
     * Maps descriptors calculated on a copy of a molecule whose contracted S-groups were expanded
     * back to the atom indexes of the molecule. Atoms are matched by element and coordinates,
     * which the expansion keeps for the atoms outside the groups; descriptors that touch an atom
     * hidden in a contracted group are dropped. Nothing changes when the molecule has no
     * contracted S-group.
     * @param mol the molecule
     * @param expanded the expanded copy the descriptors refer to
     * @param descriptors the descriptors, changed in place
     */
    public static void handleDescriptorsInContractedSgroups(MoleculeGraph mol, MoleculeGraph expanded,
            Set<CIPStereoDescriptorIface> descriptors) {
        // Only a Molecule with a contracted S-group needs remapping.
        if (!(mol instanceof Molecule) || !((Molecule) mol).hasContractedSgroup()) {
            return;
        }
        Map<String, Integer> byKey = new HashMap<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // If two atoms share a key (same element at the same coordinates), the higher index
            // wins.
            byKey.put(key(mol.getAtom(i)), i);
        }
        int[] map = new int[expanded.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            Integer m = byKey.get(key(expanded.getAtom(i)));
            // -1 marks an atom with no counterpart, one hidden in a contracted group.
            map[i] = m == null ? -1 : m;
        }
        List<CIPStereoDescriptorIface> mapped = new ArrayList<>();
        for (CIPStereoDescriptorIface d : descriptors) {
            CIPStereoDescriptorIface m = remap(d, map);
            if (m != null) {
                mapped.add(m);
            }
        }
        // Results are collected in a list first, so the set is not changed while it is iterated.
        // The caller's set is then refilled in place.
        descriptors.clear();
        descriptors.addAll(mapped);
    }

    private static String key(MolAtom a) {
        return a.getAtno() + ":" + a.getX() + ":" + a.getY() + ":" + a.getZ();
    }

    private static CIPStereoDescriptorIface remap(CIPStereoDescriptorIface d, int[] map) {
        StereoActivePart[] parts = d.getStereoActiveParts();
        StereoActivePart[] p = new StereoActivePart[parts.length];
        for (int k = 0; k < parts.length; k++) {
            p[k] = remap(parts[k], map);
            if (p[k] == null) {
                return null;
            }
        }
        switch (d.getType()) {
            case TETRAHEDRAL: {
                TetrahedralStereoIUPACDescriptor t = (TetrahedralStereoIUPACDescriptor) d;
                int h = t.getExplicitHydrogenIndex();
                return new TetrahedralStereoIUPACDescriptor(t.getStereoValue(), p[0],
                        h >= 0 && h < map.length ? map[h] : -1);
            }
            case CISTRANS:
                return new CisTransStereoIUPACDescriptor(((CisTransStereoIUPACDescriptor) d).getStereoValue(), p[0], p[1]);
            case AXIAL: {
                AxialStereoIUPACDescriptor a = (AxialStereoIUPACDescriptor) d;
                int c = a.getCentralAtomIndex();
                // An axial descriptor is dropped if its central atom does not map.
                if (c < 0 || c >= map.length || map[c] < 0) {
                    return null;
                }
                return new AxialStereoIUPACDescriptor(a.getStereoValue(), map[c], p[0], p[1]);
            }
            // Any other type is treated as atropisomeric.
            default:
                return new AtropStereoIUPACDescriptor(((AtropStereoIUPACDescriptor) d).getStereoValue(), p[0], p[1]);
        }
    }

    /** Atoms at or above the copy's atom count (implicit hydrogens) are kept as they are. */
    private static StereoActivePart remap(StereoActivePart part, int[] map) {
        int a = part.getStereoActiveAtom();
        // The active atom must map. One at or above the copy's atom count drops the descriptor.
        if (a >= map.length || map[a] < 0) {
            return null;
        }
        // The ligands are cloned so the original part's array is not changed.
        int[] l = part.getLigands().clone();
        for (int k = 0; k < l.length; k++) {
            // Ligand indexes from the copy's atom count up (hydrogens) are kept unchanged.
            if (l[k] < map.length) {
                if (map[l[k]] < 0) {
                    return null;
                }
                l[k] = map[l[k]];
            }
        }
        return new StereoActivePart(map[a], l);
    }
}
