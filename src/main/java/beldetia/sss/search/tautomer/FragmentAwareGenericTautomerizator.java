/*
 * Builds a generic tautomer of a molecule one fragment at a time and keeps atom index maps between
 * the result and the input. A plain molecule is split into fragments; a reaction is split into its
 * reactant, product and agent groups. For each group, the constructor maps fragment atoms to input
 * atoms and tautomerizes each fragment through TautomerUtil.GenericTautomerizer. It then composes
 * that tautomerizer's backward map with the fragment map and appends the result to one backward
 * map. The forward map is computed last as its inverse. Everything happens in the constructor; the
 * getters only return the stored results.
 */
package beldetia.sss.search.tautomer;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * Given a molecule, transforms it to its generic tautomer, and fragment wise.
 *
 */
public class FragmentAwareGenericTautomerizator {

    /**
     * the original molecule split into fragments
     */
    private MoleculeGraph[][] fragMols; //these are mutable fragments of a molecule
    /**
     * For the group being processed: per fragment, fragment atom index to input atom index; it is
     * rebuilt for each group in the loop.
     */
    private int[][] workingBwdMap;
    /**
     * backwardMap goes from result atom index to input atom index, and forwardMap goes from input
     * atom index to result atom index, or -1 when an input atom has no result atom.
     */
    private int[] backwardMap;
    private int[] forwardMap;

    /**
     * the tautomer produced by the partitioned method
     */
    private Molecule resultMol;
    private final int pathLength;

    /**
     * Creates a Fragment Aware Generic Tautomerizator
     */
    public FragmentAwareGenericTautomerizator(Molecule mol, int fragmentationType, int pathLength) {
        // Both maps start sized to the input atom count, and the backward map is trimmed to the
        // filled length afterwards. This assumes tautomerization never adds
        // atoms, because fuseWorkingBackwardMap would overflow the array.
        int atomCount = mol.getAtomArray().length;
        this.backwardMap = new int[atomCount];
        this.forwardMap = new int[atomCount];
        this.pathLength = pathLength;
        boolean isReaction = false;
        if (mol instanceof RxnMolecule) {
            isReaction = true;
            RxnMolecule rxnm = (RxnMolecule) mol;
            fragMols = new MoleculeGraph[3][];
            fragMols[0] = rxnm.getReactants();
            fragMols[1] = rxnm.getProducts();
            fragMols[2] = rxnm.getAgents();
            // The reaction result starts as an emptied clone, and the tautomerized fragments are
            // added to it as components below.
            resultMol = rxnm.clone();
            resultMol.removeAll();
        } else {
            fragMols = new MoleculeGraph[1][];
            fragMols[0] = mol.findFrags(SelectionMolecule.class, fragmentationType);
            // Copies the fragments into an array whose runtime component type is MoleculeGraph.
            MoleculeGraph[] f1 = new MoleculeGraph[fragMols[0].length];
            System.arraycopy(fragMols[0], 0, f1, 0, fragMols[0].length);
            fragMols[0] = f1;
        }
        int backwardMapActualLength = 0;
        for (int i = 0; i < fragMols.length; i++) {
            workingBwdMap = calculateInitialBwdMap(mol, fragMols[i]);
            // After this call each entry of workingBwdMap indexes the tautomer fragment's atoms
            // instead of the original fragment's atoms.
            fragMols[i] = calculateTautomersAndModifyBwdMap(fragMols[i], workingBwdMap);
            if (isReaction) {
                int compType = getComponentType(i);
                // The component type is the group index, so reactants go in as 0, products as 1
                // and agents as 2.
                for (int j = 0; j < fragMols[i].length; j++) {
                    ((RxnMolecule) resultMol).addComponent(convertToMolecule(fragMols[i][j]), compType);
                }
            } else {
                // A plain molecule has only one group, so this assignment runs once.
                resultMol = getFusedParts(fragMols[i]);
            }
            // The fragment maps are appended in the same order the fragments were fused or added,
            // at the running offset.
            backwardMapActualLength = fuseWorkingBackwardMap(backwardMap, workingBwdMap, backwardMapActualLength);
        }
        // Drops the unused tail of the array, which was sized by the input atom count.
        backwardMap = Arrays.copyOf(backwardMap, backwardMapActualLength);
        forwardMap = calculateFwdMap();
    }

    private final Molecule convertToMolecule(MoleculeGraph graph) {
        Molecule m = new Molecule();
        m.fuse(graph);
        return m;
    }

    /**
     * Accepts only group indices 0 to 2 and returns them unchanged; any other value throws
     * InvalidParameterException.
     */
    private int getComponentType(int i) {
        switch (i) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                throw new InvalidParameterException("Parameter must be between 0 and 2.");
        }
    }

    private int[][] calculateInitialBwdMap(Molecule mol, MoleculeGraph[] fragMols) {
        int[][] initialBwdMap = new int[fragMols.length][];
        for (int fragIndex = 0; fragIndex < fragMols.length; fragIndex++) {
            initialBwdMap[fragIndex] = calculateFragmentBwdMap(mol, fragMols[fragIndex]);
        }
        return initialBwdMap;
    }

    private int[] calculateFragmentBwdMap(Molecule mol, MoleculeGraph fragment) {
        int fragLength = fragment.getAtomArray().length;
        int[] fragMap = new int[fragLength];
        for (int i = 0; i < fragLength; i++) {
            fragMap[i] = mol.indexOf(fragment.getAtom(i));
        }
        return fragMap;
    }

    private MoleculeGraph[] calculateTautomersAndModifyBwdMap(MoleculeGraph[] fragMols, int[][] workingBwdMap) {
        MoleculeGraph[] tautFrags = new MoleculeGraph[fragMols.length];
        for (int fragIndex = 0; fragIndex < fragMols.length; fragIndex++) {
            Molecule f = new Molecule();
            f.fuse(fragMols[fragIndex]);
            TautomerUtil.GenericTautomerizer gt = new TautomerUtil.GenericTautomerizer(f, this.pathLength);
            tautFrags[fragIndex] = gt.getTautomer();
            workingBwdMap[fragIndex] = modifyBwdMap(workingBwdMap[fragIndex], gt.getBwdMap());
        }
        return tautFrags;
    }

    /**
     * Composes the two maps: with workMap {5, 7, 9} and modifierMap {2, 0, 1}, the result is {9,
     * 5, 7}. A null modifierMap, which the tautomerizer returns when it produced no tautomer,
     * keeps workMap unchanged.
     */
    private int[] modifyBwdMap(int[] workMap, int[] modifierMap) {
        if (modifierMap == null) {
            return workMap;
        }
        int[] newMap = new int[modifierMap.length];
        for (int i = 0; i < modifierMap.length; i++) {
            newMap[i] = workMap[modifierMap[i]];
        }
        return newMap;
    }

    private Molecule getFusedParts(MoleculeGraph[] fragMols) {
        Molecule fusedMol = new Molecule();
        for (int i = 0; i < fragMols.length; i++) {
            MoleculeGraph frag = fragMols[i];
            fusedMol.fuse(frag);
        }
        return fusedMol;
    }

    /**
     * Copies each fragment map into backwardMap after the entries already filled and returns the
     * new filled length, for example 3 + 4 + 2 = 9.
     */
    private int fuseWorkingBackwardMap(int[] backwardMap, int[][] workingBwdMap, int initialFilledLength) {
        int totalLength = initialFilledLength;
        for (int i = 0; i < workingBwdMap.length; i++) {
            addBwdMapPart(backwardMap, workingBwdMap[i], totalLength);
            totalLength += workingBwdMap[i].length;
        }
        return totalLength;
    }

    private void addBwdMapPart(int[] backwardMap, int[] workingBwdMap, int filledTillNow) {
        java.lang.System.arraycopy(workingBwdMap, 0, backwardMap, filledTillNow, workingBwdMap.length);

    }

    /**
     * Inverts backwardMap: for 3 input atoms and backwardMap {2, 0}, the result is {1, -1, 0}. If
     * two result atoms map to one input atom, the later one wins.
     */
    private int[] calculateFwdMap() {
        int[] fwdMap = new int[this.forwardMap.length];
        Arrays.fill(fwdMap, -1);
        for (int i = 0; i < backwardMap.length; i++) {
            fwdMap[backwardMap[i]] = i;
        }
        return fwdMap;

    }

    public Molecule getTautomer() {
        return resultMol;
    }

    public int[] getFwdMap() {
        return forwardMap;
    }

    public int[] getBwdMap() {
        return backwardMap;
    }

   
}
