package beldetia.naming.n2s;

import beldetia.license.LicenseHandler;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The name to structure engine: its options and conversion state (both kept per thread, so
 * documents converted side by side do not disturb each other), its licence check and the chain
 * of name converters.
 */
public class N2S {

    /** What the conversion of the current name found out on the way. */
    public static class State {
        /** The name was read with an allowed ambiguity. */
        public boolean ambiguous;
        /** The name was found in the built-in dictionary of common names. */
        public boolean common;
        /** The name was found in a user dictionary. */
        public boolean custom;
        /** The name was converted by the systematic name parser. */
        public boolean systematic;
        /** The name describes a generic (Markush) structure. */
        public boolean generic;
        /** The name carries a "rel-" (relative stereo) prefix. */
        public boolean rel;
        /** Language of a non-English name ("zh", "ja"), null for English. */
        public String language;
    }

    /**
     * Each thread gets default options and state on first use. A pooled thread keeps the options
     * of its earlier tasks until they are set again.
     */
    private static final ThreadLocal<Options> options = ThreadLocal.withInitial(Options::new);
    private static final ThreadLocal<State> state = ThreadLocal.withInitial(State::new);

    private N2S() {
    }

    /** The options of the current thread (changes to the returned object take effect). */
    public static Options getOptions() {
        return options.get();
    }

    /** Sets the options of the current thread. */
    public static void setOptions(Options o) {
        options.set(o);
    }

    /** The state of the name being converted in the current thread. */
    public static State getState() {
        return state.get();
    }

    /** Whether the name being converted is not English. */
    public static boolean isForeignName() {
        // True only once the language of the current name was recorded in this thread's State.
        return getState().language != null;
    }

    /**
     * Checks the licence of name import.
     * @param language null for English names, "zh" or "ja" for Chinese and Japanese names
     * @throws beldetia.license.LicenseException if the product is not licensed
     */
    public static void checkLicense(String language) {
        LicenseHandler.getInstance().checkLicense(getProductName(language));
    }

    static String getProductName(String language) {
        // Any other code falls back to the English product licence.
        if ("zh".equals(language)) {
            return "Chinese Name to Structure";
        }
        if ("ja".equals(language)) {
            return "Japanese Name to Structure";
        }
        return "Name to Structure";
    }

    /**
     * The name converters in the order they are asked, following the current options; with
     * "candidates" on, a name that no converter knows but that looks systematic gives an empty
     * structure carrying the name.
     */
    public static List<NameConverter> getConverters() {
        Options o = getOptions();
        // The chain is built again on every call, so option changes apply from the next name.
        // Since the first structure wins, the user dictionary overrides the built-in one, and
        // lookups come before the systematic parser.
        List<NameConverter> res = new ArrayList<>(6);
        res.add(o.userDictPath != null ? Dictionary.getUserDict(o.userDictPath) : Dictionary.getUserDict());
        res.add(Dictionary.getTraditionalDict());
        res.add(new CASNumberConverter());
        res.add(new PeptideConverter());
        // update() must run before getInstance() so the web service of the current options is
        // added or dropped. The instance is static, so this also affects other threads.
        WebserviceNameConverter.update();
        if (WebserviceNameConverter.getInstance() != null) {
            res.add(WebserviceNameConverter.getInstance());
        }
        res.add(SystematicConverter.getInstance());
        if (o.candidate) {
            // The candidate converter is last because it only applies when no other converter gave
            // a structure.
            res.add(CandidateConverter.instance);
        }
        return res;
    }

    /**
     * Converts a name with the converter chain: the name is standardized first (typography,
     * case, qualifiers), then the converters are asked in turn; the first structure wins.
     * @return the structure, or null if no converter knows the name
     * @throws NameFormatException if a converter recognized the name but could not convert it
     */
    public static Molecule convert(String name) throws NameFormatException {
        // A fresh State for each name, so flags of the previous name do not carry over.
        state.set(new State());
        String std = Standardize.get(name);
        NameFormatException failure = null;
        for (NameConverter cv : getConverters()) {
            try {
                Molecule m = cv.convert(std);
                if (m != null) {
                    return m;
                }
            } catch (NameFormatException.FilteredCase ex) {
                throw ex;
            } catch (NameFormatException ex) {
                // Other failures do not stop the chain. Only the last one is thrown, and only if
                // no converter succeeds.
                failure = ex;
            }
        }
        if (failure != null) {
            throw failure;
        }
        return null;
    }
}
