/*
 * For R-group targets, removes the R-group members whose atoms take no part in the search hit,
 * then rearranges the remaining components. The target is changed in place and the same fragment
 * is returned. Targets that are not RgMolecule instances are left as they are.
 */
package beldetia.hitdisplay.pipeline;

import beldetia.marvin.util.CleanUtil;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.HashMap;
import java.util.HashSet;

public class XRemoveUnusedDef extends AbstractPipelineTransformatorElement {

    @Override
    protected HitFragment process( HitFragment e ) {
        removeUnusedDefinitions( e.getTarget(), e.getSearchHit() );
        return e;
    }

    private void removeUnusedDefinitions( Molecule mol, SearchHit hit ) {
        if ( mol instanceof RgMolecule ) {
            RgMolecule rgmol = (RgMolecule) mol;

            // Collects every atom index found in any row of the group hit. For example,
            // {{0,1},{4}} gives {0,1,4}.
            HashSet<Integer> hitIndices = new HashSet<Integer>();

            int[][] groupHit = hit.getGroupHit();
            for ( int[] line : groupHit ) {
                for ( int index : line ) {
                    hitIndices.add( index );
                }
            }

            MolAtom[] atomsInOrig = rgmol.getAtomArray();
            // Maps each atom object to its position in the whole R-group molecule, the position
            // space used by the hit indices.
            HashMap<MolAtom, Integer> atomIndexesInOrig = new HashMap<MolAtom, Integer>( atomsInOrig.length * 2 );
            for ( int atomIndex = 0; atomIndex < atomsInOrig.length; atomIndex++ ) {
                atomIndexesInOrig.put( atomsInOrig[ atomIndex ], atomIndex );
            }

            // R-groups and their members are walked backwards, so removing a member does not shift
            // the indices of the ones still to be visited.
            for ( int rgIndex = rgmol.getRgroupCount() - 1; rgIndex >= 0; rgIndex-- ) {
                for ( int rmIndex = rgmol.getRgroupMemberCount( rgIndex ) - 1; rmIndex >= 0; rmIndex-- ) {
                    Molecule rmmol = rgmol.getRgroupMember( rgIndex, rmIndex );

                    // decide, if needed
                    boolean unused = true;
                    MolAtom[] atomsInRDef = rmmol.getAtomArray();
                    for ( int atomIndex = 0; atomIndex < atomsInRDef.length; atomIndex++ ) {
                        // An atom that is missing from the map yields null, which the set never
                        // contains, so that atom does not count as used.
                        if ( hitIndices.contains( atomIndexesInOrig.get( atomsInRDef[ atomIndex ] ) ) ) {
                            unused = false;
                        }
                    }

                    if ( unused ) {
                        // All atoms but the first are removed from the member itself, and then the
                        // first is removed through the R-group molecule.
                        for ( int atomIndex = rmmol.getAtomCount() - 1; atomIndex > 0; atomIndex-- ) {
                            rmmol.removeAtom( atomIndex );
                        }
                        rgmol.removeAtom( rmmol.getAtom( 0 ) );
                    }
                }
            }

            // rearrange the remaining components
            CleanUtil.arrangeComponents( mol );

        }
    }
}
