package beldetia.reaction;

import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A molecule array compared by structure: two arrays are equal if their molecules are the same
 * structures ({@link EqualableMolecule}), in the same order or, if the array is order
 * insensitive, in any order. Used for filtering duplicate product sets.
 */
public class EqualableMoleculeArray implements Serializable {

    private static final long serialVersionUID = 1L;

    private final EqualableMolecule[] mols;
    private final boolean orderSensitive;
    private int hashcode = 0;

    /**
     * An order sensitive array.
     */
    public EqualableMoleculeArray(Molecule[] mols) {
        this(mols, true);
    }

    public EqualableMoleculeArray(Molecule[] mols, boolean orderSensitive) {
        // Each molecule is wrapped once here, so equals and hashCode work on the wrappers.
        this.mols = new EqualableMolecule[mols.length];
        for (int i = 0; i < mols.length; i++) {
            this.mols[i] = new EqualableMolecule(mols[i]);
        }
        this.orderSensitive = orderSensitive;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EqualableMoleculeArray)) {
            return false;
        }
        EqualableMoleculeArray other = (EqualableMoleculeArray) o;
        // Arrays with different order sensitivity are never equal, even when they hold the same
        // molecules.
        if (other.mols.length != mols.length || other.orderSensitive != orderSensitive) {
            return false;
        }
        if (orderSensitive) {
            return Arrays.equals(mols, other.mols);
        }
        // The copy leaves other.mols untouched. Duplicates must match in number: {A, A} does not
        // equal {A, B}.
        List<EqualableMolecule> rest = new ArrayList<EqualableMolecule>(Arrays.asList(other.mols));
        for (EqualableMolecule m : mols) {
            // List.remove uses equals, so each molecule takes one equal partner
            if (!rest.remove(m)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // 0 marks "not computed yet". A hash that comes out as 0 is recomputed on each call, with
        // the same result.
        if (hashcode == 0) {
            int h = 1;
            for (EqualableMolecule m : mols) {
                // An unordered array sums the hashes, so every permutation hashes alike, as equals
                // requires. For example, with hashes 3 and 5: the ordered hash is 31*(31+3)+5 =
                // 1059, while the reversed order gives 1119; the unordered hash is 1+3+5 = 9
                // either way.
                h = orderSensitive ? 31 * h + m.hashCode() : h + m.hashCode();
            }
            hashcode = h;
        }
        return hashcode;
    }

    @Override
    public String toString() {
        return Arrays.toString(mols);
    }
}
