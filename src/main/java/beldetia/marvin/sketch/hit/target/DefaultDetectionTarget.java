package beldetia.marvin.sketch.hit.target;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.DetectionTarget;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.struc.MDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Detection target over a document drawn with the given transformations.
 */
public class DefaultDetectionTarget extends DetectionTarget {
    /**
     * Null is allowed here and makes the target offer no hitable objects.
     */
    private final MDocument doc;
    private final MolPainterTransformations transformations;

    public DefaultDetectionTarget(MDocument doc, MolPainterTransformations transformations) {
        this.doc = doc;
        this.transformations = transformations;
    }

    @Override
    public Collection<Hitable> getHitableObjects() {
        List<Hitable> result = new ArrayList<Hitable>();
        // A missing document gives an empty, modifiable list rather than null.
        if (doc == null) {
            return result;
        }
        // Results keep collector order, and nothing is removed when two collectors return the same
        // object.
        for (TargetCollector c : getCollectors()) {
            result.addAll(c.collectTargets(doc, transformations));
        }
        return result;
    }
}
