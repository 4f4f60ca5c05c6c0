/*
 * Holds what one filtered search learned from its filter query: whether the filter is ready,
 * molecule id vectors and row id arrays in plain and sorted form, whether results keep the query's
 * own ordering, and a query time. The filtered search makes one per call, initialises it once,
 * then reads the sorted vectors to narrow the core search.
 */
package beldetia.jchem.db;

import beldetia.common.util.IntVector;

/** This is a container class to store the output
 * of filtering.
 *
 */
public class FilteringResults {

    /**
     * Once true, filter initialisation returns at once; it is set true directly when the filter
     * query is null or empty.
     */
    private boolean isFilterInitialized = false;
    private IntVector filterVector = null;
    /**
     * Null means no id restriction; a non-null empty vector, alone or after intersection with the
     * caller's id list, makes the filtered search skip the core search.
     */
    private IntVector sortedFilterVector = null;
    private byte[][] filterVectorRowId = null;
    private byte[][] sortedFilterVectorRowId = null;
    /**
     * Stays false in asynchronous progressive run mode; otherwise it records whether the filter
     * SQL contains ORDER BY.
     */
    private boolean orderByFilterQuery = false;
    private long filterQueryTime = 0;

    public boolean isFilterInitialized() {
        return isFilterInitialized;
    }

    public void setFilterInitialized(boolean isFilterInitialized) {
        this.isFilterInitialized = isFilterInitialized;
    }

    public IntVector getFilterVector() {
        return filterVector;
    }

    public void setFilterVector(IntVector filterVector) {
        this.filterVector = filterVector;
    }

    public IntVector getSortedFilterVector() {
        return sortedFilterVector;
    }

    public void setSortedFilterVector(IntVector sortedFilterVector) {
        this.sortedFilterVector = sortedFilterVector;
    }

    public byte[][] getFilterVectorRowId() {
        return filterVectorRowId;
    }

    public void setFilterVectorRowId(byte[][] filterVectorRowId) {
        this.filterVectorRowId = filterVectorRowId;
    }

    public byte[][] getSortedFilterVectorRowId() {
        return sortedFilterVectorRowId;
    }

    public void setSortedFilterVectorRowId(byte[][] sortedFilterVectorRowId) {
        this.sortedFilterVectorRowId = sortedFilterVectorRowId;
    }

    public boolean isOrderByFilterQuery() {
        return orderByFilterQuery;
    }

    public void setOrderByFilterQuery(boolean orderByFilterQuery) {
        this.orderByFilterQuery = orderByFilterQuery;
    }

    public long getFilterQueryTime() {
        return filterQueryTime;
    }

    public void setFilterQueryTime(long filterQueryTime) {
        this.filterQueryTime = filterQueryTime;
    }
}
