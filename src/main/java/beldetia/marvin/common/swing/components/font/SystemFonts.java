package beldetia.marvin.common.swing.components.font;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The font families installed on this system, and the family used when a style asks for one that is not
 * installed.
 */
public enum SystemFonts {

    /** The logical sans serif family, present on every Java platform. */
    DEFAULT_FALLBACK_FONT(Font.SANS_SERIF);

    /**
     * Filled once by getSystemFonts, which is the only access and holds the class lock.
     */
    private static Set<String> families;

    private final String family;

    SystemFonts(String family) {
        this.family = family;
    }

    public String getFamily() {
        return family;
    }

    /** The installed font family names (read once). */
    public static synchronized Set<String> getSystemFonts() {
        if (families == null) {
            Set<String> s = new LinkedHashSet<>(Arrays.asList(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
            // The set always holds the fallback family. If it is already installed, the set keeps
            // one entry in the system's order.
            s.add(DEFAULT_FALLBACK_FONT.getFamily());
            // Unmodifiable because every caller shares this one cached set.
            families = Collections.unmodifiableSet(s);
        }
        return families;
    }
}
