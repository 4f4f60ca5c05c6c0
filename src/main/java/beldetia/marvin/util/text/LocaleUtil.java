package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads resource bundles in the user's language when the program supports it.
 */
public class LocaleUtil {

    /**
     * Loads a resource bundle for the default locale if that locale's language is among the
     * supported ones, otherwise the base bundle.
     * @param name the bundle's base name
     * @param locales the supported language codes separated by commas or spaces (e.g. "en,de"),
     *                or null to use the default locale
     * @return the bundle, or null if there is none with that name
     */
    public static ResourceBundle getResourceBundle(String name, String locales) {
        Locale locale = Locale.getDefault();
        // Locale.ROOT when the default language is not listed, so the base bundle is loaded
        // instead of one in an unsupported language.
        if (locales != null && !isListed(locale.getLanguage(), locales)) {
            locale = Locale.ROOT;
        }
        try {
            return ResourceBundle.getBundle(name, locale);
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    private static boolean isListed(String language, String locales) {
        // Codes are split on commas and whitespace and compared ignoring case, so "EN, de" matches
        // "en".
        for (String l : locales.split("[,\\s]+")) {
            if (l.equalsIgnoreCase(language)) {
                return true;
            }
        }
        return false;
    }
}
