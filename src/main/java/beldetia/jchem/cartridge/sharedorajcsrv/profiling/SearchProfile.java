/*
 * Pairs the database-side and compute-side profiles under one id; both parts are created eagerly,
 * so they are non-null until reassigned, and toString nests their own output.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.profiling;

import java.io.Serializable;

public class SearchProfile implements Serializable {
    public long profileId;
    public OraSearchProfile oraSearchProfile = new OraSearchProfile();
    public ComputeSearchProfile computeSearchProfile = new ComputeSearchProfile();

    @Override
    public String toString() {
        return "SearchProfile [profileId=" + this.profileId + ", oraSearchProfile=" + this.oraSearchProfile + ", computeSearchProfile=" + this.computeSearchProfile + "]";
    }
}
