/*
 * Aligns a 3D moving molecule onto a fixed 3D reference by trying each atom mapping from the MCS
 * of the two molecules and keeping the superposition with the lowest RMSD. The constructor takes
 * the reference from the given AlignRigidEasy and checks it. align sets the moving molecule on
 * that same aligner. For each MCS result it converts the mapping to index pairs, aligns, and reads
 * the RMSD and the rotated and fused molecules.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

class MCSAlignmentImpl implements MCSAlignment {
    private static final int DEFAULT_MAX_COUNT = 10;
    private final Molecule reference;
    private final AlignRigidEasy alignment;
    MCSAlignmentImpl(AlignRigidEasy align) {
        reference = align.getReference();
        Preconditions.checkNotNull(reference, "Reference molecule should not be null.");
        Preconditions.checkArgument(reference.getDim() == 3, "Input reference molecule should be in 3D.");
        alignment = align;
    }

    public Molecule getReferenceMolecule() {
        return reference;
    }

    public MCSAlignmentResult align(Molecule mol) {
        Preconditions.checkArgument(mol.getDim() == 3, "Input rotatable molecule should be in 3D.");
        alignment.setRotatable(mol);     
        // Starting at positive infinity lets the first finite RMSD win; result stays null when MCS
        // yields no mapping.
        double bestRmsd = Double.POSITIVE_INFINITY;        
        MCSAlignmentResult result = null;
        Iterable<MCSResult> mcsResults = new MCS(reference, mol, DEFAULT_MAX_COUNT).create();        
        for(MCSResult mcs : mcsResults) {
            final int[]  map = mcs.getAtomMapping();
            alignment.align(mapToIndex(map));
            // The strict comparison keeps the earliest mapping on ties. The rotated and fused
            // molecules are captured here, before the next mapping is aligned.
            if(alignment.rmsd() < bestRmsd) {
                bestRmsd = alignment.rmsd();
                result = new MCSAlignmentResultImpl(
                        alignment.rmsd(), alignment.getRotatedMolecule(), map,
                        alignment.getReferenceAndRotatedFused());
            }                
        }    
        return result;
    }
    
    /**
     * Builds pairs {i, map[i]} and skips negative entries, which mark unmapped atoms; e.g. map {2,
     * -1, 0} gives {{0, 2}, {2, 0}}.
     */
    private static int[][] mapToIndex(int[] map) {
        final List<int[]> index = new ArrayList<int[]>();
        for(int i = 0; i < map.length; i++) {
            if(map[i] > -1) {
                index.add(new int[]{i, map[i]});
            }
        }        
        final int[][] indexArray = new int[index.size()][];
        for(int i = 0; i < indexArray.length; i++) {
            indexArray[i] = index.get(i);
        }        
        return index.toArray(new int[index.size()][]);
    }
}
