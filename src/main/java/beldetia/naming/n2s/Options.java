/*
 * Holds the public, directly read settings of a name-to-structure conversion: switches, tri-state
 * values, dictionary and service paths, ambiguity settings and property filters. Field
 * initializers run before either constructor body, so the public constructor overrides only the
 * six values it takes and every other field keeps its default.
 */
package beldetia.naming.n2s;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Options implements Cloneable {
    public static enum OnOffDefault {On, Off, Default;
        /**
         * Only On or Off come out of this; Default has to be assigned directly.
         */
        public static OnOffDefault create(boolean value) {
            return value ? On : Off;
        }
    }

    public boolean ocrCorrection;

    public boolean dataMining;

    public Boolean systematic;

    /**
     * Package-private; leaves systematic null, convertIons and useRGroupAttachments false, and
     * uses an ambiguity level of 5.
     */
    Options() {
        ambiguitySettings = new Ambiguity.Settings(5);
    }

    public Options(Boolean systematic, boolean ocrCorrection, boolean dataMining, int ambiguous, boolean convertIons,
            boolean useRGroupAttachments) {
        this.systematic = systematic;
        this.ocrCorrection = ocrCorrection;
        this.dataMining = dataMining;
        this.convertIons = convertIons;
        this.ambiguitySettings = new Ambiguity.Settings(ambiguous);
        this.useRGroupAttachments = useRGroupAttachments;
    }

    public OnOffDefault opsin = OnOffDefault.Off;

    public boolean common = true;

    public boolean candidate = false;

    public boolean identify = false;

    public OnOffDefault convertElements = OnOffDefault.On;

    public boolean convertIons;
    public boolean convertExplicitIons = true;
    public boolean convertGroups = true;
    public boolean specificOnly = false;
    public Ambiguity.Settings ambiguitySettings;
    public boolean useRGroupAttachments;
    public boolean expectGroup;

    public static class Filter {
        public Filter(String property, Pattern regex) {
            this.property = property;
            this.regex = regex;
        }

        String property;
        Pattern regex;
    }
    public boolean casNames = true;
    public boolean casNumbers = true;
    public boolean valenceCheck = true;
    public String userDictPath;
    public String webservice;
    public boolean detectFormulas = false;
    public String termDictionary;
    public String excludeList;
    public boolean displayEnglish = false;
    public boolean exemplified = false;
    public List<Filter> filters = new ArrayList<Filter>(2);

    /**
     * super.clone copies each field, so the clone shares the filters list and the
     * Ambiguity.Settings object with the original; a filter added to one shows in both.
     */
    @Override
    public Options clone() {
        try {
            return (Options) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException("Cannot happen, implements Cloneable", ex);
        }
    }

    /**
     * Swaps in a new object rather than changing the shared one, so a clone taken earlier keeps
     * its own settings.
     */
    public void setAmbiguous(int ambiguous) {
        ambiguitySettings = new Ambiguity.Settings(ambiguous);
    }
}
