package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;

import java.util.Collection;

/**
 * Gathers the hit targets of one kind (atoms, bonds, S-groups ...) of a document.
 */
public interface TargetCollector {
    /**
     * Called at hit-test time. The transformations place the targets on screen, where
     * Hitable.contains tests points.
     */
    Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations transformations);
}
