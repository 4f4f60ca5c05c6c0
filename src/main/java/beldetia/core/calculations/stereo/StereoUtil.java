package beldetia.core.calculations.stereo;

import beldetia.core.calculations.Parity;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Stereo helpers.
 */
public final class StereoUtil {

    private StereoUtil() {
    }

    /**
     * @return the indexes of the atoms that may be tetrahedral stereo centers by constitution
     *         (see {@link Parity#chiralAtoms}), in increasing order
     */
    public static int[] getPossibleAtomCenteredStereoAtoms(Molecule mol) {
        boolean[] c = Parity.chiralAtoms(mol);
        // Sized for the case where every atom qualifies, then trimmed.
        int[] idx = new int[c.length];
        int n = 0;
        for (int i = 0; i < c.length; i++) {
            if (c[i]) {
                idx[n++] = i;
            }
        }
        // Keeps only the n indexes found, e.g. flags {false, true, true} give {1, 2}.
        return Arrays.copyOf(idx, n);
    }
}
