/*
 * Builds a pull chain that turns one query and target pair into displayable hit fragments. A
 * source holding a single fragment feeds query enumeration, substructure search, rearrangement,
 * target cloning, coloring, optional removal of unused definitions and property clearing. The
 * result is wrapped so that at most maxHitCount hits are served. Each attach wraps the stage
 * before it, so the order of the statements is the order in which data flows.
 */
package beldetia.hitdisplay.pipeline;

import beldetia.hitdisplay.AbstractHitDisplayTool;
import beldetia.hitdisplay.AlignmentMode;
import beldetia.sss.search.MolSearchOptions;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

public class HDTPipelineFactory {

    public static AbstractHitDisplayTool createX( MolSearchOptions searchOptions, HitColoringAndAlignmentOptions hitOptions,
                                                  AlignmentMode alignmentMode, Standardizer standardizer,
                                                  Molecule query, Molecule target, int maxHitCount ) {
        // The target is cloned first because later stages, such as the query enumerator,
        // standardize the fragment's target in place.
        HitFragment hitFragment = new HitFragment( query , target.cloneMoleculeWithDocument() );
        hitFragment.setDisplayOptions( hitOptions );
        hitFragment.setOriginalTarget();
        AbstractPipeLineElement<HitFragment> pipeline = new PipeLineSource<HitFragment>( hitFragment );
        pipeline = new XQueryEnumerator( searchOptions , standardizer ).attach( pipeline );
        pipeline = new XMolSearcher( searchOptions ).attach( pipeline );
        pipeline = new XReArranger().attach( pipeline );
        pipeline = new XCloneOriginalTarget().attach( pipeline );
        pipeline = new HitDisplayColoringPipe().attach( pipeline );
        if ( hitOptions.isRemoveUnusedDefitions() ) {
            // This stage reads the search hit set by the searcher stage, so it has to stay after
            // it.
            pipeline = new XRemoveUnusedDef().attach( pipeline );
        }
        pipeline = new XClearProperties().attach( pipeline );
        return new WrapHDTPipe( pipeline , maxHitCount );
    }
}
