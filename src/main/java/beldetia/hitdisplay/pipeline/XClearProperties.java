package beldetia.hitdisplay.pipeline;

import beldetia.enumeration.supergraph.Supergraph;

/**
 * Removes the search's own markers from the atoms of the target shown.
 */
public class XClearProperties extends AbstractPipelineTransformatorElement {

    @Override
    protected HitFragment process(HitFragment f) {
        // A fragment with no target passes through unchanged; the markers are cleared on the
        // target itself.
        if (f.getTarget() != null) {
            Supergraph.clearMarkers(f.getTarget());
        }
        return f;
    }
}
