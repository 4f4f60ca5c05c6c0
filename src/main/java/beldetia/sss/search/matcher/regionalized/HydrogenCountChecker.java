package beldetia.sss.search.matcher.regionalized;

import beldetia.sss.search.matcher.BondPair;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class checks if the hydrogen count on the target/evolving generic
 * tautomer structure matches with the query structure if the query structure
 * contains explicit hydrogen counts or H count properties.
 * 
 * @see RegionMatcher
 */
public class HydrogenCountChecker implements GenericTautomerSearchChecker {

    /**
     * Exception class for the {@link HydrogenCountChecker}
     */
    public static class HydrogenCountException extends GenericTautomerSearchCheckerException {

        private static final long serialVersionUID = -7279881863060350510L;

        public HydrogenCountException(String message) {
        }

    }

    private Molecule queryKekuleOrigMol;
    private EvolvingGenericTautomer targetEvolvingGenericTautomer;

    private Map<MolAtom, Integer> queryAtomsWithExplicitHydrogens;
    private Map<MolAtom, Integer> queryAtomsWithHCountProperty;
    private Molecule targetKekuleOrigMol;

    public HydrogenCountChecker(Molecule queryKekuleOrigMol, EvolvingGenericTautomer targetEvolvingGenericTautomer,
            Molecule targetKekuleOrigMol) {
        this.queryKekuleOrigMol = queryKekuleOrigMol;
        this.targetEvolvingGenericTautomer = targetEvolvingGenericTautomer;
        this.targetKekuleOrigMol = targetKekuleOrigMol;

        queryAtomsWithExplicitHydrogens = getQueryAtomsWithExplicitH();
        queryAtomsWithHCountProperty = getQueryAtomsWithHCount();
    }

    private Map<MolAtom, Integer> getQueryAtomsWithExplicitH() {
        Map<MolAtom, Integer> queryAtomsToCheck = new HashMap<MolAtom, Integer>();
        for (MolAtom atom : queryKekuleOrigMol.getAtomArray()) {
            int explicitHcount = atom.getExplicitHcount();
            // Only positive counts are kept; zero explicit hydrogens imposes no lower bound.
            if (explicitHcount > 0) {
                queryAtomsToCheck.put(atom, explicitHcount);
            }
        }
        return queryAtomsToCheck;
    }

    private Map<MolAtom, Integer> getQueryAtomsWithHCount() {
        Map<MolAtom, Integer> queryAtomsToCheck = new HashMap<MolAtom, Integer>();
        for (MolAtom atom : queryKekuleOrigMol.getAtomArray()) {
            int hProp = atom.getQPropAsInt("H");
            // -1 is read as no H property on the atom.
            if (hProp != -1) {
                queryAtomsToCheck.put(atom, hProp);
            }
        }
        return queryAtomsToCheck;
    }

    @Override
    public boolean addMatch(BondPair bondPair) {
        // With nothing to check, every bond pair is accepted without looking at atoms.
        if (queryAtomsWithExplicitHydrogens.isEmpty() && queryAtomsWithHCountProperty.isEmpty()) {
            // the queryAtoms don't have any hydrogens marked on them, then
            // there's no need to check anything
            return true;
        }

        List<int[]> atomPairs = Lists.newArrayList(new int[] { bondPair.qAtom1Idx, bondPair.tAtom1Idx }, new int[] {
                bondPair.qAtom2Idx, bondPair.tAtom2Idx });
        for (int[] matchingPair : atomPairs) {
            int targetAtomIdx = matchingPair[1];
            int queryAtomIdx = matchingPair[0];
            MolAtom queryAtom = queryKekuleOrigMol.getAtom(queryAtomIdx);
            MolAtom targetAtom = targetEvolvingGenericTautomer.getAtom(targetAtomIdx);
            // Target indexes are shared between the evolving tautomer and the kekule molecule, so
            // one index picks the same atom in both.
            MolAtom targetKekuleAtom = targetKekuleOrigMol.getAtom(targetAtomIdx);
            if (queryAtomsWithExplicitHydrogens.containsKey(queryAtom)) {
                int queryAtomExplicitHCount = queryAtomsWithExplicitHydrogens.get(queryAtom);
                int estimatedHCount = getEstimatedHCount(targetAtom, targetKekuleAtom);

                // An explicit hydrogen count is a lower bound, so the target may carry more.
                if (queryAtomExplicitHCount > estimatedHCount) {
                    return false;
                }
            }
            if (queryAtomsWithHCountProperty.containsKey(queryAtom)) {
                int queryAtomHCountProp = queryAtomsWithHCountProperty.get(queryAtom);
                int estimatedHCount = getEstimatedHCount(targetAtom, targetKekuleAtom);
                // The H property must equal the estimate exactly.
                if (queryAtomHCountProp != estimatedHCount) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Estimates the hydrogen count of the atom in the target structure, where
     * some bonds represent generic bonds.
     */
    private int getEstimatedHCount(MolAtom targetAtom, MolAtom targetKekuleAtom) {
        // Starts from the kekule valence and subtracts the bond order from each non-hydrogen
        // neighbour. Example: valence 4 with one double and one aromatic bond gives 4 - 2 - 1 = 1.
        int estimatedValence = targetKekuleAtom.getValence();
        int estimatedHCount = estimatedValence;
        for (MolBond bond : targetAtom.getBondArray()) {
            if (bond.getOtherAtom(targetAtom).getAtno() == 1) {
                continue; // bonds to hydrogens are not counted
            }
            if (bond.getBondType().isQueryBond()) {
                // a query bond is counted as a single bond
                estimatedHCount -= 1;
            } else if (bond.getBondType() == BondType.AROMATIC) {
                // an aromatic bond is counted as a single bond
                estimatedHCount -= 1;
            } else {
                estimatedHCount -= bond.getType();
            }
        }
        return estimatedHCount;
    }

}
