package beldetia.jchem.cartridge.adapters;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.CxOptions;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends JChemSearchOptions with cartridge specific options and
 * ignores search options that could be passed to the cartridge
 * but are not supported by JChemSearch.
 */
public class JChemSearchOptionsAdapter extends JChemSearchOptions {

    private static final long serialVersionUID = -2282590922896890313L;

    private static final Logger logger = Logger.getLogger(JChemSearchOptionsAdapter.class.getName());

    private boolean requireCommit;

    private String earlyResults;

    {
        // Commit is required unless a requireCommit option says otherwise.
        requireCommit = true;
    }

    public JChemSearchOptionsAdapter(int searchType) {
        super(searchType);
    }

    /**
     * Starts from search type 2 and lets the option string override it.
     */
    public JChemSearchOptionsAdapter(String options) {
        super(2);
        setOptions(options);
    }

    /**
     * Sets an option, by option name and value.
     * Valid option names are those accepted by {@link JChemSearchOptions}, plus
     * some cartridge specific options that are either handled here or ignored.
     * A null value is ignored.
     * @param name
     *            name of option to set (case insensitive)
     * @param value
     *            value to set the option to
     * @throws IllegalArgumentException
     *             if the option name is null or not valid (misspelled)
     * @throws NumberFormatException
     *             if a numeric option is given an invalid value
     */
    @Override
    public void setOption(String name, String value) {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("name=" + name + ", value=" + value);
        }
        if (name == null) {
            throw new IllegalArgumentException("optionName must not be null");
        }
        // A null value leaves every option, cartridge specific or not, at its current setting.
        if (value == null) {
            return;
        }
        // Accepted without effect so that cartridge options do not reach the superclass and fail
        // as unknown names.
        if (name.equalsIgnoreCase("threadCnt")) {
            // ignored
        } else if (name.equalsIgnoreCase("earlyResults")) {
            earlyResults = value;
        } else if (name.equalsIgnoreCase("requireCommit")) {
            requireCommit = CxOptions.getBooleanValue("requireCommit", value, true);
        } else if (name.equalsIgnoreCase("usrOpId")) {
            // ignored
        } else if (name.equalsIgnoreCase("indexCost")) {
            // ignored
        } else if (name.equalsIgnoreCase("funcCost")) {
            // ignored
        } else if (name.equalsIgnoreCase("ignoreMixtureBrackets")) {
            // Ignoring mixture brackets means turning S-group mixture matching off, so the parsed
            // flag is negated; the default is false.
            boolean b = CxOptions.getBooleanValue(name, value, false);
            setMixSgroupMatching(!b);
        } else if (name.equalsIgnoreCase("screenConfig")) {
            setDescriptorConfig(value);
        } else if (name.equalsIgnoreCase("ctFilter")) {
            setChemTermsFilter(value);
        } else if (name.equalsIgnoreCase("filterQuery")) {
            setFilterQuery(value);
        } else if (name.equalsIgnoreCase("simThreshold")) {
            // The cartridge takes a similarity, the search a dissimilarity, so 0.8 becomes 0.2; a
            // non-numeric value throws NumberFormatException.
            setDissimilarityThreshold(1 - Float.parseFloat(value));
        } else if (name.equalsIgnoreCase("resultTimeout")) {
            // ignored
        } else {
            super.setOption(name, value);
        }
    }

    public boolean isRequireCommit() {
        return requireCommit;
    }

    public String getEarlyResults() {
        return earlyResults;
    }

}
