package com.beldetia.chart.dataset;

/**
 * Basic representation of an interval of quantities.
 *
 */
public class Interval<E extends Comparable<E>> {
    private E min;
    private E max;

    /**
     * Constructs an instance of <code>Interval</code>.
     */
    public Interval() {
    }

    /**
     * Constructs an instance of <code>Interval</code>.
     * @param min the minimal value of the interval;
     *        can be higher than the maximal, the values will be swapped automatically
     * @param max the maximal value of the interval;
     *        can be lower than the minimal, the values will be swapped automatically
     */
    public Interval(E min, E max) {
        // Swaps reversed bounds so min is never above max; null bounds throw here.
        if (min.compareTo(max) <= 0) {
            this.min = min;
            this.max = max;
        } else {
            this.min = max;
            this.max = min;
        }
    }

    /**
     * Gets whether the given interval contains the value or not.
     * @param target the given value
     * @return 'true' if the interval contains the value; 'false if is doesn't, or is invalid
     */
    public boolean contains(E target) {
        // Both ends are inclusive; an interval missing either bound contains nothing.
        return (isValid() && min.compareTo(target) <= 0 && target.compareTo(max) <= 0);
    }

    /**
     * Gets whether this interval intersects with the given interval.
     * @param other the given interval
     * @return 'true' if the intervals intersect; 'false' if they don't, or either is invalid
     */
    public boolean intersects(Interval<E> other) {
        boolean result = false;

        if (other != null && other.isValid() && isValid()) {
            // True when the other starts inside this one, or this one starts inside the other;
            // touching ends count as overlap.
            if (other.min.compareTo(max) <= 0 && min.compareTo(other.min) <= 0) {
                result = true;
            }
            if (min.compareTo(other.max) <= 0 && other.min.compareTo(min) <= 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "[" + min + ", " + max + "]";
    }

    /**
     * Sets the minimal value of the interval. It cannot be higher than
     * the current maximal value.
     * @param min the new minimal value
     * @throws IllegalArgumentException in case if the minimal value is higher than the maximum
     */
    public void setMin(E min) throws IllegalArgumentException {
        if (max != null)
            if (min.compareTo(max) > 0)
                throw new IllegalArgumentException(
                        String.format("Minimal value(%s) of the interval " + "cannot be higher than the maximal(%s)!", min, max));
        this.min = min;
    }

    /**
     * Sets the maximal value of the interval. It cannot be lower than
     * the current minimal value.
     * @param max the new maximal value
     * @throws IllegalArgumentException in case if the minimal value is higher than the maximum
     */
    public void setMax(E max) throws IllegalArgumentException {
        if (min != null)
            if (min.compareTo(max) > 0)
                throw new IllegalArgumentException(
                        String.format("Minimal value(%s) of the interval " + "cannot be higher than the maximal(%s)!", min, max));
        this.max = max;
    }

    @Override
    public boolean equals(Object other) {
        // Unequal unless both intervals have both bounds set.
        boolean result = false;
        if (other instanceof Interval) {
            if (isValid()) {
                Interval<?> interval = (Interval<?>) other;
                if (interval.isValid())
                    result = interval.min.equals(min) && interval.max.equals(max);
                else
                    result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Constant hash stays consistent with equals, at the cost of every interval sharing one
        // bucket.
        return 0;
    }

    /**
     * Gets the minimal value of the interval.
     * @return the minimal value
     */
    public E getMin() {
        return min;
    }

    /**
     * Gets the maximal value of the interval.
     * @return the maximal value
     */
    public E getMax() {
        return max;
    }

    /**
     * Updates the current interval to span over the given interval.
     * @param other the given interval
     */
    public void append(Interval<E> other) {
        // Only widens, and does nothing when either side lacks a bound.
        if (isValid() && other.isValid()) {
            if (other.min.compareTo(min) <= 0)
                setMin(other.min);
            if (other.max.compareTo(max) > 0)
                setMax(other.max);
        }
    }

    /**
     * Gets whether this interval contains the given interval.
     * @param other the given interval
     * @return 'true' if the interval contains the given interval; 'false' otherwise
     */
    public boolean contains(Interval<E> other) {
        return contains(other.getMin()) && contains(other.getMax());
    }

    private boolean isValid() {
        return max!=null && min!=null;
    }

    /**
     * Gets a new interval representing the intersection of this interval with the given interval.
     * @param other the other interval
     * @return the intersection interval
     */
    public Interval<E> getIntersection(Interval<E> other) {
        // A null argument yields a copy of this interval's bounds.
        if (other==null)
            return new Interval<E>(this.getMin(), this.getMax());
        if (!intersects(other))
            return null;
        Interval<E> result = new Interval<E>();
        // Larger of the mins and smaller of the maxes; the max check passes because intersects
        // confirmed the overlap.
        result.setMin(other.getMin().compareTo(getMin()) < 0 ? getMin() : other.getMin());
        result.setMax(other.getMax().compareTo(getMax()) > 0 ? getMax() : other.getMax());
        return result;
    }
}
