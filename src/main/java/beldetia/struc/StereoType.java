package beldetia.struc;

/**
 * Wedge (stereo 1) types of a bond, as flag values of {@link StereoConstants}.
 */
public final class StereoType {
    public static final int UP = StereoConstants.UP;
    public static final int DOWN = StereoConstants.DOWN;
    /**
     * WIGGLY is another name for the WAVY flag and has the same value.
     */
    public static final int WIGGLY = StereoConstants.WAVY;

    private StereoType() {
    }
}
