package beldetia.struc;

/**
 * Identifies an R-group that bridges two other R-groups by the ids of those two R-groups. The
 * order of the two ids does not matter for equality.
 */
public class RgroupBridgeId {

    private final int rgroupId1;
    private final int rgroupId2;

    public RgroupBridgeId(int rgroupId1, int rgroupId2) {
        this.rgroupId1 = rgroupId1;
        this.rgroupId2 = rgroupId2;
    }

    public int getRgroupId1() {
        return rgroupId1;
    }

    public int getRgroupId2() {
        return rgroupId2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RgroupBridgeId)) {
            return false;
        }
        RgroupBridgeId b = (RgroupBridgeId) o;
        return (rgroupId1 == b.rgroupId1 && rgroupId2 == b.rgroupId2)
                || (rgroupId1 == b.rgroupId2 && rgroupId2 == b.rgroupId1);
    }

    @Override
    public int hashCode() {
        return Math.min(rgroupId1, rgroupId2) * 31 + Math.max(rgroupId1, rgroupId2);
    }

    @Override
    public String toString() {
        return "R" + rgroupId1 + "-R" + rgroupId2;
    }
}
