package beldetia.checkers;

import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds tetrahedral stereo centers by their state: chiral centers (R/S) and pseudo-asymmetric
 * centers (r/s) whose configuration is not given, and chiral centers whose configuration is only
 * relative (in an OR or AND enhanced stereo group).
 */
public final class StereoCheckUtility {

    private StereoCheckUtility() {
    }

    /** Chiral (R/S) centers whose configuration is not defined. */
    public static List<MolAtom> getUndefinedRSChiralCenters(Molecule molecule) {
        List<MolAtom> list = new ArrayList<>();
        for (int i : StereoUtil.getPossibleAtomCenteredStereoAtoms(molecule)) {
            if (!isDefined(molecule, i)) {
                list.add(molecule.getAtom(i));
            }
        }
        return list;
    }

    /**
     * Chiral (R/S) centers with a configuration that is not absolute: members of an OR or AND
     * enhanced stereo group.
     */
    public static List<MolAtom> getNotAbsoluteRSChiralCenters(Molecule molecule) {
        List<MolAtom> list = new ArrayList<>();
        for (int i : StereoUtil.getPossibleAtomCenteredStereoAtoms(molecule)) {
            MolAtom atom = molecule.getAtom(i);
            int group = atom.getStereoGroupType();
            // Group 0 means the atom is in no enhanced stereo group; ABS groups are absolute and
            // not reported.
            if (isDefined(molecule, i) && group != 0 && group != AtomPropertyType.EnhancedStereo.ABS) {
                list.add(atom);
            }
        }
        return list;
    }

    /**
     * Pseudo-asymmetric (r/s) centers whose configuration is not defined: sp3 atoms of single bonds
     * with exactly two constitutionally equal ligands, which are themselves chiral centers.
     */
    public static List<MolAtom> getUndefinedrsChiralCenters(Molecule molecule) {
        List<MolAtom> list = new ArrayList<>();
        int n = molecule.getAtomCount();
        int[] grinv = new int[n];
        // Atoms with equal grinv values are treated as constitutionally equal ligands below.
        molecule.getGrinv(grinv);
        boolean[] chiral = new boolean[n];
        for (int i : StereoUtil.getPossibleAtomCenteredStereoAtoms(molecule)) {
            // Atoms found as R/S candidates are excluded from the r/s search.
            chiral[i] = true;
        }
        for (int i = 0; i < n; i++) {
            MolAtom atom = molecule.getAtom(i);
            if (!chiral[i] && isPseudoAsymmetric(molecule, atom, grinv, chiral) && !isDefined(molecule, i)) {
                list.add(atom);
            }
        }
        return list;
    }

    private static boolean isPseudoAsymmetric(Molecule mol, MolAtom atom, int[] grinv, boolean[] chiral) {
        int ligands = atom.getBondCount();
        // A negative implicit H count is taken as 0.
        int h = Math.max(0, atom.getImplicitHcount());
        // Four ligands in all: either four explicit bonds, or three explicit bonds plus one
        // implicit H.
        if (StructureCheckerUtility.isSpecialAtom(atom) || ligands < 3 || ligands + h != 4 || h > 1) {
            return false;
        }
        int pairs = 0;
        boolean pairChiral = false;
        for (int k = 0; k < ligands; k++) {
            MolBond b = atom.getBond(k);
            // Any bond that is not single rules the atom out.
            if (b.getType() != 1) {
                return false;
            }
            int ik = mol.indexOf(b.getOtherAtom(atom));
            for (int l = k + 1; l < ligands; l++) {
                int il = mol.indexOf(atom.getBond(l).getOtherAtom(atom));
                // Every ligand pair is compared, so three equal ligands give 3 pairs and two equal
                // pairs give 2; both are rejected.
                if (grinv[ik] == grinv[il]) {
                    pairs++;
                    pairChiral = chiral[ik] && chiral[il];
                }
            }
        }
        // With exactly one pair, pairChiral belongs to that pair.
        return pairs == 1 && pairChiral;
    }

    /** Whether atom i has a configuration: an odd or even parity. */
    private static boolean isDefined(Molecule molecule, int i) {
        int parity = molecule.getParity(i);
        // Every other parity value counts as undefined.
        return parity == StereoConstants.PARITY_ODD || parity == StereoConstants.PARITY_EVEN;
    }
}
