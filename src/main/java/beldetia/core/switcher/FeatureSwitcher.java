package beldetia.core.switcher;

/**
 * Switches of features whose old and new behaviour both exist. Each switch is read once from a
 * system property when the class loads and may be changed by applications afterwards.
 */
public final class FeatureSwitcher {

    /**
     * Whether monomer S-groups end at leaving group atoms ({@code LeavingGroupAtom}) rather than
     * at plain terminal atoms. System property {@code beldetia.feature.leavingGroups}, default
     * true.
     */
    public static boolean isLeavingGroupAllowed =
            Boolean.parseBoolean(System.getProperty("beldetia.feature.leavingGroups", "true"));

    /**
     * Only static switches, so no instances.
     */
    private FeatureSwitcher() {
    }
}
