package com.beldetia.chart.dataset;

/**
 * Class represents the X and Y range of the same area.
 *
 * @param <T> the type of the coordinates
 */
public class Area<T extends Comparable<T>> {

    private Interval<T> domain;
    private Interval<T> range;

    /**
     * Default constructor
     */
    public Area() {
    }

    /**
     * Constructor, domain and range are set by the parameters.
     * @param domain X range of the area
     * @param range Y range of the area
     */
    public Area(Interval<T> domain, Interval<T> range) {
        this();
        this.domain = domain;
        this.range = range;
    }

    /**
     * X range of the area
     * @return X range
     */
    public Interval<T> getDomain() {
        return domain;
    }

    /**
     * Y range of the area
     * @return Y range
     */
    public Interval<T> getRange() {
        return range;
    }

    public void setDomain(Interval<T> domain) {
        this.domain = domain;
    }

    public void setRange(Interval<T> range) {
        this.range = range;
    }

    /**
     * Tells if the coordinate is covered by the area.
     * @param x X coordinate
     * @param y Y coordinate
     * @return true if the point is covered by the area, false otherwise
     */
    public boolean contains(T x, T y) {
        // An area with either interval unset contains nothing.
        return domain != null && range != null && domain.contains(x) && range.contains(y);
    }

    /**
     * Tells if given area is covered by the current area.
     * @param area a given area
     * @return true if the given area is covered by the current area, false otherwise
     */
    public boolean contains(Area<T> area) {
        // The given area's intervals are passed as they are, without checking them for null.
        return domain != null && range != null
                && domain.contains(area.getDomain())
                && range.contains(area.getRange());
    }

    /**
     * Tells if given area has common part with the current area.
     * @param area a given area
     * @return true if the areas has common part, false otherwise
     */
    public boolean intersects(Area<T> area) {
        // Both areas must have both intervals set before the intervals are compared.
        return this.isValid() && area != null && area.isValid()
                && domain.intersects(area.getDomain())
                && range.intersects(area.getRange());
    }

    /**
     * True when both domain and range are set, false otherwise
     * @return true - iff both domain and range are set
     */
    public boolean isValid() {
        return domain != null && range != null;
    }

    /**
     * Text representation of the interval
     * @return domain and range in text form
     */
    @Override
    public String toString() {
        return "[X:" + domain + ";Y:" + range + "]";
    }

    public Area<T> getIntersection(Area<T> area) {
        if (this.intersects(area)) {
            return new Area<T>(this.getDomain().getIntersection(area.getDomain()),
                    this.getRange().getIntersection(area.getRange()));
        }
        // Null, not an empty area, means the two areas do not overlap or one is incomplete.
        return null;
    }
}
