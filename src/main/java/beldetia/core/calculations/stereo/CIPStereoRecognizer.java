package beldetia.core.calculations.stereo;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Gives the CIP stereo descriptors (R/S, E/Z, M/P labels) of a molecule, of chosen kinds.
 */
public final class CIPStereoRecognizer {

    private CIPStereoRecognizer() {
    }

    /**
     * @param mol the molecule; it is not changed
     * @param types the kinds of descriptors wanted
     * @return the IUPAC descriptors of those kinds
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(Molecule mol, EnumSet<CIPType> types) {
        // The result is a new list the caller owns; an empty types set gives an empty list.
        List<CIPStereoDescriptorIface> result = new ArrayList<>();
        // All descriptors are computed on every call and filtered afterwards, so asking for one
        // kind costs as much as asking for all.
        for (CIPStereoDescriptorIface d : CIPStereoCalculator.calculateCIPStereoDescriptors(mol)) {
            if (types.contains(d.getType())) {
                result.add(d);
            }
        }
        return result;
    }
}
