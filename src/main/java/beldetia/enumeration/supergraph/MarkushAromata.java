package beldetia.enumeration.supergraph;

import beldetia.enumeration.AromUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Aromatizes Markush structures part by part (the root and each R-group member) and reports the
 * ambiguous rings: the smallest rings of the root with an R-atom or another Markush atom (atom
 * list, pseudo atom) in them, whose aromaticity depends on the expansion. The atoms of the k-th
 * ambiguous ring get the marker {@link AromUtil#createAmbigAromRingMarker(int) k}.
 */
public class MarkushAromata {

    /**
     * Aromatizes the molecule in place.
     *
     * @return the atom indexes of the ambiguous rings
     */
    public int[][] aromatize(Molecule mol) {
        // Overloads are chosen by static type, so an RgMolecule passed as a Molecule is redirected
        // here.
        if (mol instanceof RgMolecule) {
            return aromatize((RgMolecule) mol);
        }
        mol.aromatize();
        return ambiguousRings(mol);
    }

    public int[][] aromatize(RgMolecule mol) {
        Molecule root = mol.getRoot();
        // Each part is aromatized on its own. Only the root's rings are searched for ambiguity.
        root.aromatize();
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            for (int j = 0; j < mol.getRgroupMemberCount(i); j++) {
                mol.getRgroupMember(i, j).aromatize();
            }
        }
        return ambiguousRings(root);
    }

    private static int[][] ambiguousRings(Molecule mol) {
        List<int[]> result = new ArrayList<>();
        for (int[] ring : mol.getSSSR()) {
            for (int a : ring) {
                int z = mol.getAtom(a).getAtno();
                if (z == MolAtom.RGROUP || z == MolAtom.LIST || z == MolAtom.NOTLIST || z == MolAtom.PSEUDO) {
                    // The marker index is the ring's position in the result, e.g. the third
                    // ambiguous ring gets marker 2.
                    String marker = AromUtil.createAmbigAromRingMarker(result.size());
                    for (int r : ring) {
                        AromUtil.addAmbigAromRingMarker(mol.getAtom(r), marker);
                    }
                    // Cloned, so changing a returned array leaves the ring array it came from
                    // alone.
                    result.add(ring.clone());
                    // Stops at the first Markush atom, so a ring is marked and recorded only once.
                    break;
                }
            }
        }
        return result.toArray(new int[0][]);
    }
}
