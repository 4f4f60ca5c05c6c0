/*
 * Compares the allene/axial and bicyclo stereo records of two molecules through one numeric
 * summary per molecule. For each molecule it builds substructure search options with cumulene/ring
 * cis-trans, axial and syn-anti stereo all switched on. It collects the allene/axial records and
 * adds the bicyclo records into the same array. It then sums, for each record, a power of ten for
 * the record type plus a small code for the value. A value outside the three recognised groups
 * throws IllegalArgumentException, and the exception propagates out of check.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.BicycloStereoValue;
import beldetia.sss.search.HigherOrderStereoData;
import beldetia.sss.search.HigherOrderStereoRecord;
import beldetia.sss.search.HigherOrderStereoType;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoValue;
import beldetia.struc.Molecule;

import java.util.List;

class HigherOrderStereoChecker implements PersistencyChecker {

    private static final int UNKNOWN_HASH = 9;
    private static final int WIGGLY_HASH = 7;
    private static final int SPECIFIC_VALUE_HASH = 2;

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return getHigherOrderStereoCounts(incoming) == getHigherOrderStereoCounts(persistedCandidate);
    }

    // For lookup Molecules we use CIP to evaluate the stereo
    private long getHigherOrderStereoCounts(Molecule mol) {
        long count = 0;
        SearchOptions searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
        searchOptions.setIgnoreCumuleneOrRingCisTransStereo(false);
        searchOptions.setIgnoreAxialStereo(false);
        searchOptions.setIgnoreSynAntiStereo(false);
        List<HigherOrderStereoRecord>[] stereoIndexes = HigherOrderStereoData.calculateAlleneAxialRecords(mol, searchOptions);
        // This call fills the array returned by the previous line, so it must run after
        // calculateAlleneAxialRecords.
        HigherOrderStereoData.calculateBicycloRecords(mol, searchOptions, stereoIndexes);

        for (List<HigherOrderStereoRecord> stereoRecords : stereoIndexes) {
            for (HigherOrderStereoRecord record : stereoRecords) {
                // The right side is a double because of Math.pow, and the compound assignment
                // narrows it to long. For example, a record with type index 2 and value CIS adds
                // 100+2=102.
                count += getHashOfType(record.getType()) + getHashOfValue(record.getValue());
            }
        }
        return count;
    }

    /**
     * Index 0 gives 1 and index 3 gives 1000, so records of different types add to different
     * decimal positions.
     */
    double getHashOfType(HigherOrderStereoType recordType) {
        return Math.pow(10, recordType.getIndex());
    }

    /**
     * Returns 2 for a definite value, 7 for a wiggly or either-bridge value and 9 for an unknown
     * value.
     */
    private int getHashOfValue(CIPValue cipValue) {
        if (cipValue == BicycloStereoValue.TOWARDS_HIGHER_BRIDGE
                || cipValue == BicycloStereoValue.TOWARDS_LOWER_BRIDGE
                || cipValue == AtropStereoValue.EVEN
                || cipValue == AtropStereoValue.ODD
                || cipValue == AxialStereoValue.EVEN
                || cipValue == AxialStereoValue.ODD
                || cipValue == CisTransStereoValue.CIS
                || cipValue == CisTransStereoValue.TRANS) {
            return SPECIFIC_VALUE_HASH;
        }

        if (cipValue == BicycloStereoValue.TOWARDS_EITHER_BRIDGE
                || cipValue == AtropStereoValue.WIGGLY
                || cipValue == AxialStereoValue.WIGGLY
                || cipValue == CisTransStereoValue.WIGGLY) {
            return WIGGLY_HASH;
        }

        if (cipValue == AtropStereoValue.UNKNOWN
                || cipValue == AxialStereoValue.UNKNOWN
                || cipValue == CisTransStereoValue.UNKNOWN) {
            return UNKNOWN_HASH;
        }
        // Any value kind not listed above ends here, and the exception makes check fail for the
        // whole molecule pair.
        throw new IllegalArgumentException("Illegal cipvalue: " + cipValue);
    }

}
