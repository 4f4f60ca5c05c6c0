package beldetia.jchem.cartridge.util.hitfinder;

/**
 * One row of a scan: its cd_id, the row id returned for a hit, and the target to examine.
 */
public class HitFinderInput<T> {
    public final int cdId;
    public final byte[] rowid;
    public final T target;

    public HitFinderInput(int cdId, byte[] rowid, T target) {
        this.cdId = cdId;
        // The array is stored as given, so it must not be changed after construction.
        this.rowid = rowid;
        this.target = target;
    }
}
