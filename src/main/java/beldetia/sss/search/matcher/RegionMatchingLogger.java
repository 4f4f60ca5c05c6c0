package beldetia.sss.search.matcher;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jgrapht.Graph;

/**
 * This class implements a log system that records the changes of a
 * {@link RegionMatcher} and can rollback them in a LIFO fashion.
 */
public class RegionMatchingLogger {

    /**
     * An interface encapsulating a change in a {@link RegionMatchingLogger}
     */
    public interface RevertibleRegionMatchingChange {
        public void revert();
    }

    /**
     * Changes are kept in insertion order, and revert walks them from newest to oldest.
     */
    private List<RevertibleRegionMatchingChange> changeList = new ArrayList<RevertibleRegionMatchingChange>();

    public static <V, E> RevertibleRegionMatchingChange createEdgeAdditionChange(final Graph<V, E> graph, final E e) {
        return new RevertibleRegionMatchingChange() {
            @Override
            public void revert() {
                graph.removeEdge(e);
            }
        };
    }

    public static <V, E> RevertibleRegionMatchingChange createEdgeRemovalChange(final Graph<V, E> graph, final E e,
            final V edgeSource, final V edgeTarget) {
        return new RevertibleRegionMatchingChange() {
            @Override
            public void revert() {
                // Readds any endpoint removed after the edge, since addEdge needs both vertices in
                // the graph.
                for (V v : Lists.newArrayList(edgeSource, edgeTarget)) {
                    if (!graph.containsVertex(v)) {
                        graph.addVertex(v);
                    }
                }
                graph.addEdge(edgeSource, edgeTarget, e);
            }
        };
    }

    /**
     * Rolls back the changes in a stack fashion.
     */
    public void revert() {
        // Starts the iterator at the end so each change is undone before those recorded earlier;
        // later changes may depend on earlier state. The list is not cleared, so calling revert
        // twice replays the same changes again.
        ListIterator<RevertibleRegionMatchingChange> it = this.changeList.listIterator(this.changeList.size());
        while (it.hasPrevious()) {
            it.previous().revert();
        }
    }

    /**
     * Adds a change to the change list
     * 
     * @param t the change to record
     */
    public void addChange(RevertibleRegionMatchingChange t) {
        this.changeList.add(t);
    }

}
