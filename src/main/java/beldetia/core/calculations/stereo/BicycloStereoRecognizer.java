package beldetia.core.calculations.stereo;

import beldetia.struc.BicycloStereoDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the bicyclo stereo descriptors of a bridgehead atom, one per connection atom.
 */
public final class BicycloStereoRecognizer {

    /**
     * Not instantiable; only static helpers.
     */
    private BicycloStereoRecognizer() {
    }

    /**
     * Adds a descriptor to the bicyclo stereo value of an atom, replacing a descriptor of the same
     * connection atom.
     * @param d the new descriptor
     * @param current the atom's value: null, one descriptor or a list of descriptors
     * @return the new value: the descriptor alone, or a list of descriptors
     */
    @SuppressWarnings("unchecked")
    public static Object addStereoDescriptor(BicycloStereoDescriptor d, Object current) {
        List<BicycloStereoDescriptor> list = new ArrayList<>();
        if (current instanceof BicycloStereoDescriptor) {
            list.add((BicycloStereoDescriptor) current);
        } else if (current instanceof List) {
            list.addAll((List<BicycloStereoDescriptor>) current);
        }
        // Connection atoms are compared by reference, so a descriptor with an equal but distinct
        // atom object is kept beside the new one.
        list.removeIf(o -> o.getConnectionAtom() == d.getConnectionAtom());
        // With nothing left, the value collapses to the bare descriptor rather than a one-element
        // list, e.g. null, or a lone descriptor of the same connection atom, both give d.
        if (list.isEmpty()) {
            return d;
        }
        list.add(d);
        return list;
    }
}
