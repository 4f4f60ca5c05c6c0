/*
 * Holds the database-side part of a search profile, a profile id and eight long marks, as public
 * fields set directly. SearchProfile keeps one of these beside a ComputeSearchProfile, and
 * JCartProfiler.stopSearchProfiling takes one as its argument.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.profiling;

import java.io.Serializable;

public class OraSearchProfile implements Serializable {
    public long profileId;
    public long startTime;
    public long sentFromOracle;
    public long receivedByOracle;
    public long startCdid2Rowid;
    public long endCdid2Rowid;
    public long startFetch;
    public long endFetch;
    public long endTime;

    @Override
    public String toString() {
        return "OraSearchProfile [profileId=" + this.profileId + ", startTime=" + this.startTime + ", sentFromOracle=" + this.sentFromOracle + ", receivedByOracle=" + this.receivedByOracle + ", startCdid2Rowid=" + this.startCdid2Rowid + ", endCdid2Rowid=" + this.endCdid2Rowid + ", startFetch=" + this.startFetch + ", endFetch=" + this.endFetch + ", endTime=" + this.endTime + "]";
    }
}
