package com.beldetia.chart.dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A difference set represents a closed region between two data sets on an
 * interval where one of them is larger than the other.
 *
 * The difference set contains the values of the first data set on the
 * interval, plus the values of the second data set on the same interval in
 * reverse order, closed by the first point of the first data set. Its type
 * tells which of the two data sets is larger.
 *
 */
public final class DifferenceSet {

    public enum Type {

        FIRST_LARGER,
        SECOND_LARGER,
        EQUALS
    }
    /**
     * New instances default to FIRST_LARGER until createDifferenceDataSet sets the real type.
     */
    private Type type = Type.FIRST_LARGER;
    /**
     * The points of the difference set.
     */
    private DataSet<Double> set = new DefaultDataSet<Double>();

    /**
    * Constructor private to avoid unneeded instance creation.
    */
    private DifferenceSet() {
        super();
    }

    /**
     * @return the type of the data set.
     */
    public Type getType() {
        return type;
    }

    /**
     * @param type the type of the data set.
     */
    public void setType(final Type type) {
        this.type = type;
    }

    /**
     * @return the points of the difference set.
     */

    public DataSet<Double> getSet() {
        return set;
    }

    /**
     * @param set the points of the difference set.
     */
    public void setSet(final DataSet<Double> set) {
        this.set = set;
    }

    /**
     * Creates an empty data set of this data set type.
     *
     * @return a data set instance.
     */
    public static DataSet<DifferenceSet> createEmptySet() {
        return new DefaultDataSet<DifferenceSet>();
    }

    /**
     * Creates a data set of difference sets from the specified two data sets
     * on the specified domain. A new difference set starts wherever the
     * relation of the two data sets changes.
     *
     * @param set1 the first data set. Cannot be <code>null</code>.
     * @param set2 the second data set. Cannot be <code>null</code>.
     * @param domain the domain on which the difference is calculated.
     * @param renderingProperties the rendering properties of the data
     * set.
     * @return the data set of the difference sets.
     */

    public static DataSet<DifferenceSet> createDifferenceDataSet(
            final DataSet<?> set1, final DataSet<?> set2,
            final Interval<Double> domain,
            final Map<String, Object> renderingProperties) {
        final DefaultDataSet<DifferenceSet> result = new
                DefaultDataSet<DifferenceSet>();
        result.setRenderingProperties(renderingProperties);
        result.setValueType(DataSet.ValueType.DIFFERENCE);

        // Each index list holds first1, first2, last1, last2, so the shape is set1 forward and
        // then set2 backward.
        for
                (final List<Integer> indexes : getMatchingPoints(set1, set2,
                domain)) {
            final DifferenceSet set = new DifferenceSet();
            // After the loops, value2 holds set2's value at index 1, the set2 point closest to the
            // region's start.
            double value1 = 0.0, value2 = 0.0;
                    // get set1 branch
            for (int i = indexes.get(0); i <= indexes.get(2); i++) {
                final DataSetEntry<?> entry =
                        set1.get(i);
                value1 = entry.getValue();
                set.getSet().add(new DataSetEntry<Double>(entry.getLocation(),
                        value1, value1));
            }
                    // add set2 branch
            for (int i = indexes.get(3); i >= indexes.get(1); i--) {
                final DataSetEntry<?> entry = set2.get(i);
                value2 = entry.getValue();
                set.getSet().add(new DataSetEntry<Double>(entry.getLocation(),
                        value2, value2));
            }
            // add the first point to close the shape
            final DataSetEntry<?> firstEntry =
                    set1.get(indexes.get(0));
            value1 = firstEntry.getValue();
            set.getSet().add(new DataSetEntry<Double>(firstEntry.getLocation(),
                    value1, value1));
            // The type compares only the start points of the two branches; a tie is labelled
            // SECOND_LARGER and never EQUALS.
            set.setType(value1 > value2 ? Type.FIRST_LARGER
                    : Type.SECOND_LARGER);
            result.add(new DataSetEntry<DifferenceSet>(firstEntry.getLocation(),
                    firstEntry.getValue(), set));
        }
        return result;
    }

    /**
     * The representation of the matching points of a data sets. The indexes are
     * always ascending, because these are the indexes of those points of two data sets
     * which provide these points, and always in the following order:<ol>
     * <li>first point of the first data set.</li>
     * <li>first point of the second data set.</li>
     * <li>last point of the first data set.</li>
     * <li>last point of the second data set.</li></ol>
     * So the branches of the points can be assembled clearly: the first branch
     * contains the [0, 2] points, the second [1, 3].
     *
     * @param set1 the first data set, cannot be <code>null</code>.
     * @param set2 the second data set, cannot be <code>null</code>.
     * @param domain the domain on which the points are searched.
     * @return a data structure collecting the matching points of the two data sets,
     * where the results are represented as indexes of the points on the domain.
     */
    private static List<List<Integer>> getMatchingPoints(
            final DataSet<?> set1,
            final DataSet<?> set2,
            final Interval<Double> domain) {
        // The first two scans find each set's first entry inside the domain; if none exists the
        // index equals the size and no region is returned.
        List<List<Integer>> result = null;
        int index1 = 0;
        int index2 = 0;
        for (; index1 < set1.size(); index1++) {
            if (domain.contains(set1.get(index1).getLocation())) {
                break;
            }
        }
        for (; index2 < set2.size(); index2++) {
            if (domain.contains(set2.get(index2).getLocation())) {
                break;
            }
        }
        result = new ArrayList<List<Integer>>();
        if (index1 == set1.size() || index2 == set2.size()) {
            return result;
        }
        result.add(new ArrayList<Integer>());
        result.get(result.size() - 1).add(index1);
        result.get(result.size() - 1).add(index2);
        // loop to the last point of any of the data sets
        // break when either point leaves the domain
        while (index1
                < set1.size() - 1
                && index2
                < set2.size() - 1
                && domain.contains(set1.get(index1).getLocation())
                && domain.contains(set2.get(index2).getLocation())) {
            // The two sets advance together and are realigned so that neither lags behind the
            // other's location before the relation is compared.
            final Type lastType =
                    getType(set1.get(index1).getValue(),
                    set2.get(index2).getValue());
            index1++;
            index2++;

            if (set1.get(index1).getLocation()
                    < set2.get(index2).getLocation()) {
                final double location = set2.get(index2).getLocation();
                for (;
                        index1 < set1.size() - 1
                        && location > set1.get(index1).getLocation();
                        index1++) {
                    // advance set1 to the location of the set2 entry
                }
            } else if (set1.get(index1).getLocation()
                    > set2.get(index2).getLocation()) {
                final double location = set1.get(index1).getLocation();
                for (;
                        index2 < set2.size() - 1
                        && location > set2.get(index2).getLocation();
                        index2++) {
                    // advance set2 to the location of the set1 entry
                }

            }
            final Type newType =
                    getType(set1.get(index1).getValue(),
                    set2.get(index2).getValue());
            // A change of relation closes the open region at the crossing point; an EQUALS
            // crossing starts no new region, so the next region begins at the next non-equal
            // change.
            if (!lastType.equals(newType)) {
                // The size check avoids adding a second end pair to a region that was already
                // closed by an EQUALS crossing.
                if (!result.isEmpty()
                        && result.get(result.size() - 1).size()
                        < 4) {
                    result.get(result.size() - 1).add(index1);
                    result.get(result.size() - 1).add(index2);
                }
                if (newType != Type.EQUALS) {
                    result.add(new ArrayList<Integer>());
                    result.get(result.size() - 1).add(index1);
                    result.get(result.size() - 1).add(index2);
                }
            }
        }
        // The final pair ends whichever list is still open; if the last list already holds four
        // indexes, it grows to six and only its first four are read.
        result.get(result.size() - 1).add(index1);
        result.get(result.size() - 1).add(index2);
        return result;

    }

    /**
     * Returns the type of the value pair.
     *
     * @param value1 the first value.
     * @param value2 the second value.
     * @return the relation of the two values.
     */
    private static Type getType(final double value1, final double value2) {
        if (value1 > value2) {
            return Type.FIRST_LARGER;
        } else if (value1 < value2) {
            return Type.SECOND_LARGER;
        } else {
            return Type.EQUALS;
        }
    }
}
