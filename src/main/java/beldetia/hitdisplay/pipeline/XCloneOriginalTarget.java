package beldetia.hitdisplay.pipeline;

/**
 * Puts a fresh copy of the original target in the fragment, so the hit is shown on the target
 * as given (and colourings of earlier hits are not carried over).
 */
public class XCloneOriginalTarget extends AbstractPipelineTransformatorElement {

    @Override
    protected HitFragment process(HitFragment f) {
        // Without an original target the fragment keeps its current target.
        if (f.getOriginalTarget() != null) {
            f.setTarget(f.getOriginalTarget().cloneMoleculeWithDocument());
        }
        return f;
    }
}
