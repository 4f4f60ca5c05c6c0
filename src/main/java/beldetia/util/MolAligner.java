package beldetia.util;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.alignment.AlignRigidEasy;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.HitAlignment2D;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Class to align molecules on pattern.
 * 
 */
public class MolAligner {

    private Molecule patternMol; /* Pattern molecule */
    private Molecule targetMol; /* Molecule to align on pattern */
    private HitAlignment2D[] align2D; /* Aligners for 2D */
    private AlignRigidEasy[] align3D; /* Aligners for 3D */
    private int fragCount; /* Number of fragments in target molecule */
    private double error; /* Error of alignment */
    private boolean isPattern3D = false; /* True if the pattern molecule is 3D */
    private boolean isTarget3D = false; /* True if the target molecule is 3D */
    /* Sgroup states */
    private int sgCount; /* Number of Sgroups */
    private int[] sgStates; /* States of Sgroups */

    /* Fragment data */
    int[] fragId; /* Fragment id for each atom */
    boolean[] fragRot; /* Element is true if the fragment is to be rotated
     * (has an atom in the hit list ) */
    HashMap<MoleculeGraph, Integer> fragMin; /* The parent of the fragment and
     * the minimum index of the fragment is associated */
    MoleculeGraph[] fragParents; /* Parent of the atoms */

    /**
     * Constructs an uninitialized molecule aligner. Must use {@link 
     * #setPatternMolecule} and {@link #setTargetMolecule} to set molecules.
     */
    public MolAligner() {
    }

    /**
     * Constructs a molecule aligner and sets the pattern and target molecules.
     * @param patternMolecule to set
     * @param targetMolecule to set
     */
    public MolAligner(Molecule patternMolecule, Molecule targetMolecule) {
        // The pattern must be set before the target: both are cleaned independently, and the order
        // only matters for which object is mutated first.
        setPatternMolecule(patternMolecule);
        setTargetMolecule(targetMolecule);
    }

    /**
     * Sets the pattern molecule. Pattern holds the molecular fragment which is
     * hit in the target molecule. During alignment target is aligned on this
     * pattern. Molecule is cleaned in 2D if it has no coordinates.
     * See {@link beldetia.calculations.clean.Cleaner Cleaner}.
     * @param mol Molecule to set
     */
    public void setPatternMolecule(Molecule mol) {
        patternMol = mol;
        isPattern3D = initMol(mol);
    }

    /**
     * Sets the target molecule. Target molecule holds the hit molecular 
     * fragment of a pattern. During alignment target is aligned on this
     * pattern. Sgroups of the target are expanded until {@link #align()}
     * restores them. Molecule is cleaned in 2D if it has no coordinates.
     * See {@link beldetia.calculations.clean.Cleaner Cleaner}.
     * @param mol Molecule to set
     */
    public void setTargetMolecule(Molecule mol) {
        targetMol = mol;
        saveSgStates();
        isTarget3D = initMol(mol);
        // The fragment count is taken after the Sgroups were expanded and the molecule was
        // cleaned, so it counts the expanded form that the hit indices refer to.
        fragCount = mol.getFragCount(1);
    }

    /* Save Sgroup states of target molecule and convert to expanded forms. */
    private final void saveSgStates() {
        // Sgroup states must be saved before expandSgroups runs; otherwise the stored states would
        // all be the expanded ones and align() could not put the originals back.
        sgCount = targetMol.getSgroupCount();
        sgStates = new int[sgCount];
        for (int sgIndex = 0; sgIndex < sgCount; sgIndex++) {
            // States are stored by Sgroup index, so restoreSgStates relies on the Sgroup list
            // keeping the same order and count between setTargetMolecule and align().
            sgStates[sgIndex] = targetMol.getSgroup(sgIndex).getXState();
        }
        /* Expand all Sgroups */
        targetMol.expandSgroups();
    }

    /* Restore Sgroup states of target molecule */
    private final void restoreSgStates() {
        for (int sgIndex = 0; sgIndex < sgCount; sgIndex++) {
            Sgroup sg = targetMol.getSgroup(sgIndex);
            /* State 3 is restored by passing through state 2 first */
            if (sgStates[sgIndex] == 3) {
                // Passing through state 2 first means that setting state 3 always starts from
                // state 2, whatever state the Sgroup was left in.
                sg.setXState(2);
            }
            sg.setXState(sgStates[sgIndex]);
        }
    }

    /* Initialize molecule. Molecule is cleaned in 2D if it has no
     * coordinates. Returns true if molecule has 3D coordinates.
     */
    private final boolean initMol(Molecule mol) {
        // A dimension of 0 means no coordinates. Such a molecule is cleaned in 2D, so afterwards
        // it always counts as 2D and never forces the 3D path.
        if (mol.getDim() == 0) {
            Cleaner.clean(mol, 2, null);
        }
        int dim = mol.getDim();
        if (dim <= 2) {
            return false;
        } else if (dim == 3) {
            return true;
        } else {
            // Dimensions other than 0, 2 and 3 are rejected here, so the 2D and 3D paths only ever
            // see those cases.
            throw new IllegalStateException(
                    "Molecule dimension is greater than 3!");
        }
    }

    /**
     * Returns the alignment error: the sum of the RMSD values of the aligned
     * target fragments, or a huge value if a 2D alignment failed.
     * @return RMSD of atom coordinates
     */
    public double getError() {
        return error;
    }

    /**
     * Calculates the rms deviation of hit atom coordinates.
     * The transformation of the target molecule is inferred from the
     * coordinates of the hit atoms on pattern molecule; the target is
     * rotated only by {@link #align()}.
     * 
     * @param hit Indexed by pattern atom index:
     *            hit[i] is the index of the target atom matching
     *            pattern atom i, negative if there is no match
     */
    public void calculate(int[] hit) {
        // The error is reset on every call, because both calculate2D and calculate3D only add to
        // it.
        error = 0;
        /* Aligning molecules */
        if (is3D()) {
            calculate3D(hit);
        } else {
            calculate2D(hit);
        }
    }

    /* Align target molecule on pattern molecule in 2D*/
    private final void calculate2D(int[] hit) {
        align2D = new HitAlignment2D[fragCount];
        // The fragment data is rebuilt from the hit each time, so fragRot marks only the fragments
        // that contain a hit atom. Fragments without hits get no aligner and stay where they are.
        initFragData(hit);
        /* Aligning fragments */
        for (int fragIndex = 0; fragIndex < fragRot.length; fragIndex++) {
            // fragRot has fragCount entries, but fragId numbers fragments by distinct parent
            // graph. Both must agree, or fragRot[fragId[...]] can go out of range.
            if (fragRot[fragIndex]) {
                align2D[fragIndex] = new HitAlignment2D(patternMol);
                // Create hit array for fragment
                ArrayList<int[]> atomMapList = new ArrayList<int[]>();
                int fragRep = transformFragHit(fragIndex, hit, atomMapList);
                align2D[fragIndex].setMoleculeToRotate((Molecule)
                        targetMol.getAtom(fragRep).getParent());
                try {
                    align2D[fragIndex].align(atomMapList.toArray(new int[0][0]));
                } catch (AlignmentException ex) {
                    // After a failed alignment the rmsd of the failed aligner is still added to
                    // MAX_VALUE, so the result stays huge (a finite value may round back to
                    // MAX_VALUE, and infinity may also result).
                    error = Double.MAX_VALUE;
                }
                error += align2D[fragIndex].rmsd();
            }
        }
    }

    /* Align target molecule on pattern molecule in 3D */
    private final void calculate3D(int[] hit) {
        align3D = new AlignRigidEasy[fragCount];
        initFragData(hit);
        /* Aligning fragments */
        for (int fragIndex = 0; fragIndex < fragRot.length; fragIndex++) {
            if (fragRot[fragIndex]) {
                align3D[fragIndex] = new AlignRigidEasy();
                align3D[fragIndex].setReference(patternMol);
                // Create hit array for fragment
                ArrayList<int[]> atomMapList = new ArrayList<int[]>();
                int fragRep = transformFragHit(fragIndex, hit, atomMapList);
                align3D[fragIndex].setRotatable((Molecule)
                        targetMol.getAtom(fragRep).getParent());
                // Unlike the 2D path, an exception thrown by the 3D aligner is not caught here; it
                // propagates out of calculate().
                align3D[fragIndex].align(atomMapList.toArray(new int[0][0]));
                error += align3D[fragIndex].rmsd();
            }
        }
    }

    // Fill atomMapList with the hit pairs of the current fragment and
    // return a representant atom of the fragment
    private final int transformFragHit(int fragIndex, int[] hit,
            ArrayList<int[]> atomMapList) {
        // fragHit keeps the pattern indexing of hit, so index i still means pattern atom i, and
        // entries are converted to fragment-local target indices.
        int[] fragHit = new int[hit.length];
        Arrays.fill(fragHit, -1);
        int fragRep = 0;
        for (int hitIndex = 0; hitIndex < hit.length; hitIndex++) {
            // Hit values outside the target atom range are skipped, along with negative values
            // meaning no match.
            if (hit[hitIndex] >= 0 && hit[hitIndex] < fragId.length) {
                if (fragId[hit[hitIndex]] == fragIndex) {
                    /* Atom is in this fragment.
                     * -> Shift hit by the minimum index in the fragment */
                    fragHit[hitIndex] = hit[hitIndex] -
                            fragMin.get(fragParents[hit[hitIndex]]);
                    // The last hit atom in this fragment becomes the representative. It is only
                    // used to find the parent molecule that gets rotated.
                    fragRep = hit[hitIndex];
                } else {
                    /* Atom not in this fragment */
                    fragHit[hitIndex] = -1;
                }
            }
        }
        for (int atomIndex = 0; atomIndex < fragHit.length; atomIndex++) {
            if (fragHit[atomIndex] >= 0) {
                // Each pair is {pattern atom, fragment-local target atom}, in ascending order of
                // pattern index.
                atomMapList.add(new int[] {atomIndex, fragHit[atomIndex]});
            }
        }
        return fragRep;
    }

    /*
     * Calculate fragment data:
     * fragId - fragment id for each atom 
     * fragRot - fragment id is to be rotated
     * fragParents - fragment parents are set for each atom
     * fragMin - minimum index of fragments
     */
    private final void initFragData(int[] hit) {
        int atomCount = targetMol.getAtomCount();
        fragId = new int[atomCount];
        // fCount starts at -1 so that the first new parent gets fragment id 0. Ids rise in the
        // order in which the parents are first met while scanning the atoms.
        int fCount = -1;
        fragRot = new boolean[fragCount];
        fragParents = new MoleculeGraph[atomCount];
        fragMin = new HashMap<MoleculeGraph, Integer>();
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            fragParents[atomIndex] = targetMol.getAtom(atomIndex).getParent();
            if (!fragMin.containsKey(fragParents[atomIndex])) {
                // The first index seen for a parent is its minimum, because atoms are scanned in
                // ascending order.
                fragMin.put(fragParents[atomIndex], atomIndex);
                fCount++;
            }
            fragId[atomIndex] = fCount;
        }
        for (int hitIndex = 0; hitIndex < hit.length; hitIndex++) {
            if (hit[hitIndex] >= 0 && hit[hitIndex] < fragId.length) {
                // Setting the same fragment twice is harmless; duplicate hits only set the flag
                // again.
                fragRot[fragId[hit[hitIndex]]] = true;
            }
        }
    }

    /**
     * Aligns target molecule on pattern molecule. Can be used if {@link 
     * #calculate} was called before. Else use {@link #align(int[]) align 
     * method} and align pattern and hit target molecules.
     */
    public void align() {
        // Without a previous calculate(), the aligner arrays are null and this throws
        // NullPointerException.
        if (is3D()) {
            /* Rotate target molecule */
            for (int fragIndex = 0; fragIndex < fragCount; fragIndex++) {
                if (align3D[fragIndex] != null) {
                    align3D[fragIndex].getRotatedMolecule();
                }
            }
        } else {
            for (int fragIndex = 0; fragIndex < fragCount; fragIndex++) {
                if (align2D[fragIndex] != null) {
                    align2D[fragIndex].getRotatedMoleculeAndFlipBonds();
                }
            }
        }
        // Sgroups are restored only after rotation, so the rotation works on the expanded
        // coordinates that the hit indices refer to.
        restoreSgStates();
        // Separate components are rearranged after alignment, so the aligned fragments are placed
        // relative to one another.
        CleanUtil.arrangeComponents(targetMol);
    }

    /* Returns true if at least one of target and pattern molecules
     * is 3D.
     */
    private final boolean is3D() {
        return isPattern3D || isTarget3D;
    }

    /**
     * Aligns target molecule on pattern molecule and calculates the RMSD.
     * 
     * @param hit Indexed by pattern atom index:
     *            hit[i] is the index of the target atom matching
     *            pattern atom i, negative if there is no match
     * @see #align()
     * @see #calculate(int[])
     */
    public void align(int[] hit) {
        calculate(hit);
        align();
    }
}
