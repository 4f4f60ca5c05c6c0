package beldetia.jchem;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.options.annotations.Option;
import beldetia.sss.search.options.discovery.SearchOptionDescription;
import beldetia.sss.search.options.discovery.SearchOptionDescriptionCollector;
import beldetia.standardizer.Standardizer;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.io.File;

/**
 * Common part of the structure search command lines (jcsearch): reads the options that set the
 * search itself, that is the search type ({@code -t:}), the search options given as
 * {@code --name:value}, the standardization ({@code -S}, {@code --standardize}, {@code -d}) and
 * error handling ({@code -g}), and holds what they set. The subclass keeps the search options
 * object and reads the rest of the command line.
 */
public abstract class SearchBase {

    /** Line separator of the help texts. */
    public static final String LINE_SEP = System.getProperty("line.separator");

    /** Search type code of counting the hits ({@code -t:c}); the search is a substructure search. */
    public static final int COUNT = 100;

    /** Default dissimilarity threshold of similarity search. */
    public static final float DEFAULT_DISSIMILARITY_THRESHOLD = 0.5f;

    /** Help of the absolute stereo option of database searches. */
    public static final String absoluteStereoDBIncludedHelp =
"--DBAbsoluteStereo:t/c/a     absolute stereo of database table entries without" + LINE_SEP +
"                             a chiral flag." + LINE_SEP +
"      Values:" + LINE_SEP +
"        t   Default: as the table settings say." + LINE_SEP +
"        c   as the chiral flag of each structure says." + LINE_SEP +
"        a   every structure is taken as absolute.";

    /** Help of the search options given as {@code --name:value}. */
    public static final String searchOptionsHelp = createSearchOptionsHelp();

    /** Search type: a SearchConstants search type, or {@link #COUNT}. */
    protected int searchType = SearchConstants.SUBSTRUCTURE;
    /** Whether the search type was given on the command line. */
    protected boolean searchTypeSet = false;
    /** Largest dissimilarity of a similarity hit ({@code -t:i:<threshold>}). */
    protected float dissimilarityThreshold = DEFAULT_DISSIMILARITY_THRESHOLD;
    /** Whether to go on with the next molecule after an error ({@code -g}). */
    protected boolean ignoreError = false;
    /** Standardizer of the targets (and queries), null for the default aromatization. */
    protected Standardizer targetStandardizer = null;

    /** Options handled by the subclass although written like search options. */
    private static final String[] OWN_OPTIONS = {
        "maxResults", "optimizeQueries", "DBAbsoluteStereo", "markushScreening", "haltOnError",
        "expression", "filterQuery", "config", "standardize", "and", "or", "allHits"
    };

    /**
     * Returns the search options of the search run by the subclass.
     */
    protected abstract MolSearchOptions getSearchOptions();

    /**
     * Replaces the search options of the search run by the subclass.
     */
    protected abstract void setSearchOptions(MolSearchOptions options);

    /**
     * Reads the search-level options. Those consumed here ({@code -t:} and the search options)
     * are replaced by null in the returned copy; {@code -g}, {@code -d}, {@code -S} and
     * {@code --standardize} are read and left in place for the subclass to skip.
     * @param args the command-line arguments
     * @return a copy of the arguments without those consumed here
     * @throws Exception if an option value is wrong
     */
    public String[] setParameters(String[] args) throws Exception {
        // The caller's array is left as is. Consumed entries become null, so the subclass has to
        // skip nulls.
        String[] rest = args.clone();
        String standardizerConfig = null;
        boolean daylight = false;
        for (int i = 0; i < rest.length; i++) {
            String s = rest[i];
            // Nulls (already consumed), non-option words and a lone "-" are passed over.
            if (s == null || s.length() < 2 || s.charAt(0) != '-') {
                continue;
            }
            if (s.startsWith("--")) {
                if (s.equals("--standardize") || s.equals("--ignore-error")) {
                    if (s.equals("--ignore-error")) {
                        ignoreError = true;
                        // Only --ignore-error is consumed here. --standardize and its value stay,
                        // and ++i keeps the value from being read as an option.
                        rest[i] = null;
                    } else if (i + 1 < rest.length) {
                        standardizerConfig = rest[++i];
                    }
                } else if (setSearchOption(s.substring(2))) {
                    rest[i] = null;
                }
            } else if (s.startsWith("-t")) {
                // When the type is in the next argument, as in "-t" "i:0.7", initSearchType nulls
                // that argument too.
                initSearchType(rest, i, 1);
                rest[i] = null;
            } else if (s.equals("-S")) {
                if (i + 1 < rest.length) {
                    standardizerConfig = rest[++i];
                }
            } else if (s.equals("-q") || s.equals("-o") || s.equals("-f") || s.equals("-s")
                    || s.equals("-e") || s.equals("-c") || s.equals("-F")) {
                // Skipping the value keeps a value that starts with '-' from being read as flags
                // such as g or d.
                i++; // the parameter of the subclass's option
            } else {
                // a group of one-letter flags, e.g. "-vg"
                for (int j = 1; j < s.length(); j++) {
                    // Scanning stops at the first character that is neither a letter nor a digit.
                    // For example, "-g:x" reads only g. Other letters and digits are ignored here.
                    char c = s.charAt(j);
                    if (c == 'g') {
                        ignoreError = true;
                    } else if (c == 'd') {
                        daylight = true;
                    } else if (!Character.isLetterOrDigit(c)) {
                        break;
                    }
                }
            }
        }
        // -d takes precedence over -S and --standardize when both are given.
        if (daylight) {
            targetStandardizer = new Standardizer("aromatize:type=general");
        } else if (standardizerConfig != null) {
            File f = new File(standardizerConfig);
            // If a file with that name exists it is read as the configuration; otherwise the
            // string itself is the configuration.
            targetStandardizer = f.isFile() ? new Standardizer(f) : new Standardizer(standardizerConfig);
        }
        return rest;
    }

    /**
     * Reads the search type of a {@code -t:<type>} argument: {@code s} substructure, {@code f}
     * full, {@code ff} full fragment, {@code d} duplicate, {@code i[:threshold]} similarity,
     * {@code u} superstructure, {@code c} counting the substructure hits.
     * @param args the arguments
     * @param i the index of the argument
     * @param j the index of the 't' in it
     * @return the index of the last character read
     * @throws IllegalArgumentException if the type is unknown
     */
    public int initSearchType(String[] args, int i, int j) {
        String s = args[i];
        String type;
        // "-t:i" or "-t=i" holds the type after the separator. For example, "-t:i:0.7" gives
        // "i:0.7".
        if (j + 1 < s.length() && (s.charAt(j + 1) == ':' || s.charAt(j + 1) == '=')) {
            type = s.substring(j + 2);
        } else if (j + 1 == s.length() && i + 1 < args.length && args[i + 1] != null) {
            // A bare "-t" takes the next argument, drops one leading colon from it and consumes
            // it.
            type = args[i + 1].startsWith(":") ? args[i + 1].substring(1) : args[i + 1];
            args[i + 1] = null;
        } else {
            throw new IllegalArgumentException("error: search type not specified: " + s);
        }
        String threshold = null;
        // The threshold is whatever follows the first colon: "i:0.7" gives type "i" and threshold
        // "0.7". Types other than i ignore it.
        int colon = type.indexOf(':');
        if (colon >= 0) {
            threshold = type.substring(colon + 1);
            type = type.substring(0, colon);
        }
        int optionType;
        switch (type) {
            case "s":
                searchType = optionType = SearchConstants.SUBSTRUCTURE;
                break;
            case "f":
                searchType = optionType = SearchConstants.FULL;
                break;
            case "ff":
                searchType = optionType = SearchConstants.FULL_FRAGMENT;
                break;
            case "d":
                searchType = optionType = SearchConstants.DUPLICATE;
                break;
            case "u":
                searchType = optionType = SearchConstants.SUPERSTRUCTURE;
                break;
            case "i":
                searchType = optionType = SearchConstants.SIMILARITY;
                if (threshold != null && !threshold.isEmpty()) {
                    // A non-numeric threshold throws NumberFormatException. The allowed range is 0
                    // to 1, both ends included.
                    dissimilarityThreshold = Float.parseFloat(threshold);
                    if (dissimilarityThreshold < 0 || dissimilarityThreshold > 1) {
                        throw new IllegalArgumentException(
                                "error: dissimilarity threshold must be between 0 and 1: " + threshold);
                    }
                }
                break;
            case "c":
                // COUNT is not a search type of the search options: the options run a substructure
                // search, and only searchType marks counting.
                searchType = COUNT;
                optionType = SearchConstants.SUBSTRUCTURE;
                break;
            default:
                throw new IllegalArgumentException("error: unknown search type: " + s);
        }
        searchTypeSet = true;
        // The options are fetched, changed and handed back, so the change takes effect through
        // setSearchOptions whatever getSearchOptions returns.
        MolSearchOptions options = getSearchOptions();
        options.setSearchType(optionType);
        setSearchOptions(options);
        // The result is the last index of args[i], even when the type came from the next argument.
        return s.length() - 1;
    }

    /**
     * Sets a search option from "name:value" or "name=value".
     * @return false if it is no search option, or one the subclass reads itself
     */
    private boolean setSearchOption(String item) {
        int sep = item.indexOf(':');
        int eq = item.indexOf('=');
        // The earlier of ':' and '=' separates name and value. For example, "a=b:c" gives name "a"
        // and value "b:c".
        if (sep < 0 || (eq >= 0 && eq < sep)) {
            sep = eq;
        }
        String name = sep < 0 ? item : item.substring(0, sep);
        for (String own : OWN_OPTIONS) {
            // Own option names are matched case-insensitively and left for the subclass.
            if (own.equalsIgnoreCase(name)) {
                return false;
            }
        }
        // An item without a value, and any hit colouring or alignment option, is not taken as a
        // search option.
        if (sep < 0 || HitColoringAndAlignmentOptions.isAcceptedOptionName(item)
                || HitColoringAndAlignmentOptions.isAcceptedOptionName(name)) {
            return false;
        }
        if (!isSearchOptionName(name)) {
            return false;
        }
        MolSearchOptions options = getSearchOptions();
        // A search option named exactly "t" is routed through initSearchType, so "--t:i" works
        // like "-t:i".
        if (name.equals("t")) {
            initSearchType(new String[] {"-t:" + item.substring(sep + 1)}, 0, 1);
            return true;
        }
        options.setOption(name, item.substring(sep + 1));
        setSearchOptions(options);
        return true;
    }

    private static boolean isSearchOptionName(String name) {
        for (SearchOptionDescription d : SearchOptionDescriptionCollector.getOptionDescriptions(MolSearchOptions.class)) {
            if (d.getOptionAnnotation().name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static String createSearchOptionsHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("--<search option>:<value>     a search option, e.g. --stereoSearchType:i").append(LINE_SEP);
        sb.append("      Search options:");
        // col starts past the limit, so the first name opens a new indented line.
        int col = 100;
        for (SearchOptionDescription d : SearchOptionDescriptionCollector.getOptionDescriptions(MolSearchOptions.class)) {
            Option o = d.getOptionAnnotation();
            // Deprecated options and "t", which is given as -t, are not listed.
            if (o.deprecated() || o.name().equals("t")) {
                continue;
            }
            // A name that would run past column 72 starts a new line indented by 8.
            if (col + o.name().length() > 72) {
                sb.append(LINE_SEP).append("        ");
                col = 8;
            } else {
                sb.append(' ');
                col++;
            }
            sb.append(o.name());
            col += o.name().length();
        }
        return sb.toString();
    }
}
