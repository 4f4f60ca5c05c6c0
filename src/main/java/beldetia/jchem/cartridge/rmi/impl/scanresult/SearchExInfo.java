/*
 * Holds two screening counts from a search and keeps instances in a static map keyed by search id,
 * so one caller can store them with cache and a later caller can take them out once with remove.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SearchExInfo {

    /**
     * Static and shared by all threads; caching the same id again replaces the earlier entry, and
     * remove returns null for an id that was never cached.
     */
    private static final ConcurrentMap<Long, SearchExInfo> map =
            new ConcurrentHashMap<Long, SearchExInfo>();

    private int screenedCountUnique;

    private int screenedCountTotal;

    public SearchExInfo(int screenedCountUnique,
            int screenedCountTotal)
            throws IOException {

        this.screenedCountUnique = screenedCountUnique;
        this.screenedCountTotal = screenedCountTotal;

    }

    public String getDescription() throws Exception {
        return "Extra search information";
    }

    public Long getMemoryUsage() throws Exception {
        // Always reports zero memory use, whatever the counts are.
        return 0L;
    }

    public int getScreenedCountUnique() {
        return screenedCountUnique;
    }

    public int getScreenedCountTotal() {
        return screenedCountTotal;
    }

    public static final SearchExInfo remove(Long searchId) {

        return map.remove(searchId);

    }

    public static final void cache(Long searchId, SearchExInfo searchExInfo) {

        map.put(searchId, searchExInfo);

    }

}
