/*
 * Finds a maximum common substructure between the standardized query and target. It cuts the
 * original query down to the part covered by that substructure and builds maps from each matched
 * position back to the original query and target atoms. calculateHit must run before the rest of
 * run, because it fills the result field that run reads the bond mapping from.
 */
package beldetia.hitdisplay.similarity;

import beldetia.core.util.BondTable;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;

/**
 * This class takes two molecules as input and calculates the Maximum Common Substructure hit on them.
 * Then it extracts the MCS from the query representation.
 */
class McsMatchCalculator extends SimilarityMatchCalculator {
    /**
     * Holds the last search result; it is set by calculateHit and read by run.
     */
    private McsSearchResult result;

    public McsMatchCalculator( SimilarityStandardizer qs, SimilarityStandardizer ts ) {
        super( qs, ts );
    }

    @Override
    Match run() {
        int[] hit = calculateHit();
        int[] hitMap = hit;
        int[] bondMapping = result.getBondMapping();

        // getting the MCS from the query
        Molecule mcs = querySource.getOrigMol().cloneMoleculeWithDocument();
        // The clone of the original query keeps only the bonds and atoms that map through the
        // standardizer onto the matched part.
        removeNonMcsBondsAtoms( mcs, querySource.getStandardMol(), querySource.getMapOldNew(), bondMapping, hit );

        // creating hit tables which is in query-mcs and target-mcs relation, instead of query-target
        int[] matchToQueryMap = new int[ mcs.getAtomCount() ];
        int[] matchToTargetMap = new int[ mcs.getAtomCount() ];
        int mcsId = 0;
        int[] queryNewToOldMap = querySource.getMapNewOld();
        int[] targetNewToOldMap = targetSource.getMapNewOld();
        // Each matched standardized query atom, taken in index order, gets the next match
        // position. For example, with hit {2,-1,0}, query new-to-old {1,0,2} and target new-to-old
        // {5,6,7}, position 0 maps to query 1 and target 7, and position 1 maps to query 2 and
        // target 5.
        for ( int i = 0; i < hit.length; i++ ) {
            if ( hit[ i ] >= 0 ) {
                matchToQueryMap[ mcsId ] = queryNewToOldMap[ i ];
                matchToTargetMap[ mcsId ] = targetNewToOldMap[ hit[ i ] ];
                mcsId++;
            }
        }

        // The cut-down clone serves as the substructure for both sides, and hitMap stays in
        // standardized indices.
        return new Match( querySource.getOrigMol(), targetSource.getOrigMol(), mcs, mcs, hitMap, matchToQueryMap, matchToTargetMap );
    }

    private void removeNonMcsBondsAtoms( Molecule mcs, MoleculeGraph standardizedQueryMol, int[] standardizerQueryMapOldNew, int[] bondMapping, int[] atomMapping ) {
        BondTable bondTable = standardizedQueryMol.getBondTable();

        // Bonds are walked backwards so that removing one does not shift the indices still to be
        // checked. Atoms are not yet removed, so the end-atom positions still index the old-to-new
        // map.
        for ( int bondIdx = mcs.getBondCount() - 1; bondIdx >= 0; bondIdx-- ) {
            MolBond bondOrig = mcs.getBond( bondIdx );
            int atom1 = mcs.indexOf( bondOrig.getAtom1() );
            atom1 = standardizerQueryMapOldNew[ atom1 ];
            int atom2 = mcs.indexOf( bondOrig.getAtom2() );
            atom2 = standardizerQueryMapOldNew[ atom2 ];

            // A negative map value means the standardizer dropped that end atom, so the bond
            // cannot be part of the match.
            if ( ( atom2 >= 0 && atom1 >= 0 ) == false ) {
                mcs.removeBond( bondIdx );
            } else {
                // A bond missing from the standardized query, or left unmapped by the search, is
                // dropped as well.
                int bondIdxStandardized = bondTable.getBondIndex( atom1, atom2 );
                if ( bondIdxStandardized < 0 ) {
                    mcs.removeBond( bondIdx );
                } else if ( bondMapping[ bondIdxStandardized ] < 0 ) {
                    mcs.removeBond( bondIdx );
                }
            }
        }

        // This runs in reverse, so each remaining atomIndex still addresses the original position
        // in the old-to-new map. Atoms dropped by the standardizer or unmapped in the search are
        // removed.
        for ( int atomIndex = mcs.getAtomCount() - 1; atomIndex >= 0; atomIndex-- ) {
            if ( standardizerQueryMapOldNew[ atomIndex ] < 0 || atomMapping[ standardizerQueryMapOldNew[ atomIndex ] ] < 0 ) {
                mcs.removeAtom( atomIndex );
            }
        }
    }

    @Override
    int[] calculateHit() {
        // Atom and bond types must match, while charge, isotope, radical and atom map are ignored.
        // Connected mode is off and the minimum fragment size is 2. Only the first result is used.
        McsSearchOptions mcsOpts = new McsSearchOptions.Builder()
                .atomTypeMatching( true )
                .bondTypeMatching( true )
                .chargeMatching( false )
                .isotopeMatching( false )
                .radicalMatching( false )
                .atomMapMatching( false )
                .exactQueryAtomMatching( true )
                .exactQueryBondMatching( true )
                .connectedMode( false )
                .minFragmentSize( 2 )
                .build();
        MaxCommonSubstructure searcher = MaxCommonSubstructure.newInstance( mcsOpts );
        searcher.setMolecules( querySource.getStandardMol(), targetSource.getStandardMol() );
        result = searcher.nextResult();
        return result.getAtomMapping();
    }

}
