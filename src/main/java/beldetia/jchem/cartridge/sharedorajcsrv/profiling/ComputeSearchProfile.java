/*
 * Holds one search's compute-side profile as public mutable fields that callers set directly, with
 * no checks: a profile id, table name and size, operation type, query, a series of long time marks
 * and two counts. It is Serializable so it can travel inside a SearchProfile, and toString prints
 * every field as name=value.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.profiling;

import beldetia.jchem.base.persist.impl.InputData;

import java.io.Serializable;

public class ComputeSearchProfile implements Serializable {
    public long profileId;
    public String tableName;
    public int tableSize;
    public String opType;
    /**
     * Java serialization of this object also serializes queryStructure when it is non-null, so
     * InputData must itself be serializable or writing the profile fails.
     */
    public InputData queryStructure;
    public String queryParams;
    public long receivedFromOracle;
    public long startSearch;
    public long endSearch;
    public long screeningTime;
    public int screenedCount;
    public int hitCount;
    public long sentToOracle;

    @Override
    public String toString() {
        // String concatenation prints a null field as the text null rather than throwing.
        return "ComputeSearchProfile [profileId=" + this.profileId + ", tableName=" + this.tableName + ", tableSize=" + this.tableSize + ", opType=" + this.opType + ", queryStructure=" + this.queryStructure + ", queryParams=" + this.queryParams + ", receivedFromOracle=" + this.receivedFromOracle + ", startSearch=" + this.startSearch + ", endSearch=" + this.endSearch + ", screeningTime=" + this.screeningTime + ", screenedCount=" + this.screenedCount + ", hitCount=" + this.hitCount + ", sentToOracle=" + this.sentToOracle + "]";
    }
}
