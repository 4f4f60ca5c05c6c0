package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.common.util.Pair;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.google.common.primitives.Ints;

import java.util.Arrays;

/**
 * Computes parity, atom stereo and stereo group data for each search-data atom of a query or
 * target molecule.
 */
public class ChiralityInitializer {

    private final ReadOnlySearchData searchData;

    private final Molecule molecule;

    private final MolSearchOptions searchOptions;

    private final boolean isQuery;

    /**
     * For a query, forces the stereo arrays to be allocated even when the query has no atom
     * stereo, so target chirality can still be checked.
     */
    private final boolean targetChiralInitNeeded;

    /**
     * The stereo group type of each atom, indexed by the molecule's atom index.
     * Filled on demand for atoms with more than two bonds; -1 until then.
     */
    //TODO it might be better to use the actual CHIRALITY_* flags in the atom object directly
    int[] atomsStereoGroupType;

    /**
     * The stereo group number of each atom, indexed by the molecule's atom index.
     * Filled on demand for atoms with more than two bonds; -1 until then.
     */
    int[] atomsStereoGroupNumber;



    /**
     * <p>Represents what else is in the same stereo group (if anything).</p>
     * <p>For a chiral atom in a non-absolute stereo group, the index of the first chiral atom
     * (in the order of the chiral atom list) that belongs to the same group, if that is another atom;
     * -1 otherwise.</p>
     */
    int[] prevIndexInStereoGroup;

    /**
     * Tracks the flip state of the atom.
     * Initial value is the parity value of the atom.
     */
    int[] parity;

    public static class InitResult {
        private final int[] parity;
        private final int[] prevIndexInStereoGroup;
        private final IntVector chiralAtoms;
        private final IntVector chiralAtomWaitsFor;
        private final int[] globalParity;
        private final int[] atomStereo;
        private final boolean hasAtomStereo;
        private final int[] stereoGroupType;
        private final int[] stereoGroupNumber;
        private final boolean hasSpecificAtomStereo;

        public InitResult(int[] parity, int[] prevIndexInStereoGroup, IntVector chiralAtoms,
                IntVector chiralAtomWaitsFor, int[] globalParity, int[] atomStereo, boolean hasAtomStereo,
                int[] stereoGroupType, int[] stereoGroupNumber, boolean hasSpecificAtomStereo) {
            this.parity = parity;
            this.prevIndexInStereoGroup = prevIndexInStereoGroup;
            this.chiralAtoms = chiralAtoms;
            this.chiralAtomWaitsFor = chiralAtomWaitsFor;
            this.globalParity = globalParity;
            this.atomStereo = atomStereo;
            this.hasAtomStereo = hasAtomStereo;
            this.stereoGroupType = stereoGroupType;
            this.stereoGroupNumber = stereoGroupNumber;
            this.hasSpecificAtomStereo = hasSpecificAtomStereo;
        }

        /**
         * Tracks the flip state of the atom.
         * Initial value is the parity value of the atom.
         */
        public int[] getParity() {
            return parity;
        }

        /**
         * <p>Represents what else is in the same stereo group (if anything).</p>
         * <p>For a chiral atom in a non-absolute stereo group, the index of the first chiral atom
         * (in the order of the chiral atom list) that belongs to the same group, if that is another atom;
         * -1 otherwise.</p>
         */
        public int[] getPrevIndexInStereoGroup() {
            return prevIndexInStereoGroup;
        }

        public IntVector getChiralAtoms() {
            return chiralAtoms;
        }

        public IntVector getChiralAtomWaitsFor() {
            return chiralAtomWaitsFor;
        }

        public int[] getGlobalParity() {
            return globalParity;
        }

        public int[] getAtomStereo() {
            return atomStereo;
        }

        public boolean hasAtomStereo() {
            return hasAtomStereo;
        }

        public int[] getStereoGroupType() {
            return stereoGroupType;
        }

        public int[] getStereoGroupNumber() {
            return stereoGroupNumber;
        }

        public boolean hasSpecificAtomStereo() {
            return hasSpecificAtomStereo;
        }
    }

    public ChiralityInitializer(ReadOnlySearchData searchData, MolSearchOptions localSearchOptions,
            boolean isQuery, boolean isChiralityNeeded) {
        this.searchData = searchData;
        this.molecule = searchData.getMolecule();
        this.searchOptions = localSearchOptions;
        this.isQuery = isQuery;
        this.targetChiralInitNeeded = isChiralityNeeded;
    }

    public InitResult init() throws SearchException {
        final int atomLength = molecule.getAtomCount();
        final int searchDataAtomCount = searchData.getAtomCount();
        int[] atomStereo = ArrayTools.createArray(searchDataAtomCount, 0);
        boolean hasAtomStereo = false;
        boolean hasSpecificAtomStereo = false;
        int[] stereoGroupType = null;
        int[] stereoGroupNumber = null;

        // -2 marks skipped atoms; this array is indexed by molecule atom, unlike the
        // per-search-data arrays.
        final int[] globalParity = ArrayTools.createArray(atomLength, -2);

        this.atomsStereoGroupType = ArrayTools.createArray(atomLength, -1);
        this.atomsStereoGroupNumber = ArrayTools.createArray(atomLength, -1);

        this.parity = ArrayTools.createArray(searchDataAtomCount, 0);

        prevIndexInStereoGroup = null;

        IntVector chiralAtoms = null;
        IntVector chiralAtomWaitsFor = null;

        // nextIndex counts only the atoms that are not skipped, so it maps molecule atoms to
        // search-data indices.
        int nextIndex = 0;
        for (int i = 0; i < atomLength; i++) {
            if (StructureSearchUtils.skipAtom(searchData, i)) {
                continue;
            }
            globalParity[i] = molecule.getParity(searchData.getRearrangedToInnerMap(i));
            int newParity = StructureSearchUtils.getTetrahedralParity(molecule, i, searchOptions);
            this.parity[nextIndex] = newParity;
            // This must run after parity[nextIndex] is set, since the correction reads and
            // overwrites it.
            correctSingleAtomEnh(nextIndex, i);
            atomStereo[nextIndex] = SearchUtil.getAtomStereo(molecule.getAtom(i), this.parity[nextIndex]);
            if (atomStereo[nextIndex] != 0) {
                if (!hasAtomStereo) {
                    hasAtomStereo = true;
                    stereoGroupType = ArrayTools.createArray(searchDataAtomCount, 0);
                    stereoGroupNumber = ArrayTools.createArray(searchDataAtomCount, -1);
                    this.prevIndexInStereoGroup = ArrayTools.createArray(searchDataAtomCount, -1);
                }
                // Parity bit 4 marks non-specific stereo; any atom without it makes the result
                // specific.
                if ((newParity & 4) == 0) {
                    hasSpecificAtomStereo = true;
                }
                Pair<Integer, Integer> groupTypeAndGroupNumber =
                        StructureSearchUtils.getGroupTypeAndGroupNumber(molecule, i, searchOptions, isQuery);
                stereoGroupType[nextIndex] = groupTypeAndGroupNumber.left();
                stereoGroupNumber[nextIndex] = groupTypeAndGroupNumber.right();
            }
            nextIndex++;
        }

        if (isQuery) {
            if (targetChiralInitNeeded && !hasAtomStereo) {
                hasAtomStereo = true;
                stereoGroupType = ArrayTools.createArray(searchDataAtomCount, 0);
                stereoGroupNumber = ArrayTools.createArray(searchDataAtomCount, -1);
                this.prevIndexInStereoGroup = ArrayTools.createArray(searchDataAtomCount, -1);
            }
            if (hasAtomStereo) {
                chiralAtoms = new IntVector(searchDataAtomCount);
                chiralAtomWaitsFor = new IntVector(searchDataAtomCount);

                //collect atoms with stereo
                for (int atomInd = 0; atomInd < searchDataAtomCount; atomInd++){
                    if (atomStereo[atomInd] != 0) {

                        // An atom can be checked only once it and all its neighbors are mapped.
                        // The highest of those indices is kept sorted, so chiralAtoms stays
                        // ordered by when each atom becomes checkable.
                        int max = java.lang.Math.max(atomInd, Ints.max(searchData.getNeighbors(atomInd)));
                        int insertionPoint = StructureSearchUtils.getInsertionPoint(Arrays.binarySearch(chiralAtomWaitsFor.toArray(), max));

                        chiralAtoms.add(insertionPoint, atomInd);
                        chiralAtomWaitsFor.add(insertionPoint, max);
                    }
                }

                //get atoms in same stereoGroup from a smaller index
                if (hasAtomStereo) {
                    //skip first atom
                    for (int i = 1; i < chiralAtoms.size(); i++) {
                        int chAtom = chiralAtoms.get(i);
                        int stGT = stereoGroupType[chAtom];
                        // Group types 0 and 1 are not linked to other atoms; only the other group
                        // types get a predecessor.
                        if (stGT != 0 && stGT != 1) {
                            //search the same group atom with smaller index
                            int otherChIdx = 0;
                            int otherChAtom = chiralAtoms.get(otherChIdx);

                            // This always ends, because the search reaches chAtom itself at the
                            // latest.
                            while (stereoGroupType[otherChAtom] != stereoGroupType[chAtom] ||
                                    stereoGroupNumber[otherChAtom] != stereoGroupNumber[chAtom]) {
                                otherChAtom = chiralAtoms.get(++otherChIdx);
                            }
                            // If the first member found is the atom itself, the entry stays -1.
                            if (otherChAtom != chAtom) {
                                //if other than the atom itself
                                this.prevIndexInStereoGroup[chAtom] = otherChAtom;
                            }
                        }
                    }
                }
            }
        }

        return new InitResult(parity, prevIndexInStereoGroup, chiralAtoms, chiralAtomWaitsFor, globalParity,
                atomStereo, hasAtomStereo, stereoGroupType, stereoGroupNumber, hasSpecificAtomStereo);
    }

    /**
     * Corrects the atom's parity if needed: when the correction applies to the atom's parity
     * and the atom has no other members of the stereo group it belongs to,
     * its parity is set to 2.
     *
     * @param matomInd index of the atom in the search data
     * @param atInd index of the atom in the molecule
     * @throws SearchException
     */
    private void correctSingleAtomEnh(int matomInd, int atInd) throws SearchException {
        if (!isEnhancedCorrectionNeeded(atInd, parity[matomInd])){
            return;
        }
        // The group arrays are filled lazily on the first correction; entry 0 still being -1 is
        // used as the "not filled" marker.
        if (atomsStereoGroupType[0] == -1) {
            for (int i = 0; i < molecule.getAtomCount(); i++) {
                MolAtom atom = molecule.getAtom(i);
                if (atom.getBondCount() > 2){
                    atomsStereoGroupNumber[i] = atom.getStereoGroupNumber();
                    atomsStereoGroupType[i] = atom.getStereoGroupType();
                }
            }
        }
        // Type 0 means the atom is in no stereo group, so no correction is applied.
        if (atomsStereoGroupType[atInd] == 0) {
            return;
        }
        if (!isThereAnAotherAtomInTheSameGroup(atInd)) {
            parity[matomInd] = 2;
        }
    }

    /**
     * With stereo model 2 the correction is needed for parity 3; otherwise for parities other than
     * 1 and 2 on atoms with parity type 1.
     */
    private boolean isEnhancedCorrectionNeeded(int atInd, int atomParity) {
        if (searchOptions.getStereoModel() == SearchConstants.STEREO_MODEL_LOCAL) {
            return atomParity == 3;
        }
        return atomParity != 1 && atomParity != 2 && molecule.getParityType(atInd) == 1;
    }

    /**
     * Checks if there is a stereogroup member with the same stereogroup number and type.
     *
     * @param origAtomIndex the index of the atom, which is being examined to have other stereogroup members
     * @return true if there is a stereogroup member
     *         <br> false otherwise
     * @throws SearchException
     */
    private boolean isThereAnAotherAtomInTheSameGroup(int origAtomIndex) throws SearchException {
        // Both arrays are created with the molecule's atom count, so this only trips if they are
        // replaced.
        if (atomsStereoGroupNumber.length != atomsStereoGroupType.length) {
            throw new SearchException("Array length mismatch: " + atomsStereoGroupNumber.length + " !=" + atomsStereoGroupType.length);
        }
        final int origGroupNumber = atomsStereoGroupNumber[origAtomIndex];
        final int origGroupType = atomsStereoGroupType[origAtomIndex];
        // This is a linear scan over all atoms; atoms with two or fewer bonds keep -1 and can
        // match one another.
        for (int i = 0; i < atomsStereoGroupNumber.length; i++) {
            if (i != origAtomIndex && atomsStereoGroupNumber[i] == origGroupNumber && atomsStereoGroupType[i] == origGroupType) {
                return true;
            }
        }
        return false;
    }
}
