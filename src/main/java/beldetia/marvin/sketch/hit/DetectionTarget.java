package beldetia.marvin.sketch.hit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The objects a hit test runs over: the targets of the added collectors, in the order the
 * collectors were added.
 */
public abstract class DetectionTarget {
    /**
     * The order of addition decides the order of the collected targets.
     */
    private final List<TargetCollector> collectors = new ArrayList<TargetCollector>();

    public void addCollector(TargetCollector collector) {
        collectors.add(collector);
    }

    /**
     * The list itself is returned rather than a copy, so subclasses see later additions.
     */
    protected List<TargetCollector> getCollectors() {
        return collectors;
    }

    /** The targets of every collector, collected now. */
    public abstract Collection<Hitable> getHitableObjects();
}
