package beldetia.jchem.cartridge.adapters;

import beldetia.sss.search.MolSearchOptions;
import beldetia.util.CxOptions;

import com.google.common.base.Preconditions;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * It is needed to ignore search options that could be passed
 * to the cartridge but are not supported by MolSearch.
 */
public class MolSearchOptionsAdapter extends MolSearchOptions {

    private static final long serialVersionUID = 2192532517545535506L;

    private static Logger logger = Logger.getLogger(MolSearchOptionsAdapter.class.getName());

    private boolean tdf;

    /**
     * Starts from search type 2 and lets the option string override it.
     */
    public MolSearchOptionsAdapter(String options) {
        super(2);
        setOptions(options);
    }

    public MolSearchOptionsAdapter(int searchType) {
        super(searchType);
    }

    /**
     * Sets an option, by option name and value.
     * Valid option names are among those that can be set by MolSearchOptions, but
     * the absoluteStereo option is converted to the query and target absolute
     * stereo settings, tdf is stored here, and several cartridge specific
     * options are ignored.
     *
     * @param name
     *            name of option to set
     * @param value
     *            value to set the option to
     * @throws NullPointerException
     *             if the name or the value is null
     * @throws IllegalArgumentException
     *             if the option name is not valid (misspelled)
     * @throws NumberFormatException
     *             if a numeric option is given an invalid value
     */
    @Override
    public void setOption(String name, String value) {
        // Unlike the JChemSearch adapter, a null value fails here instead of being ignored.
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(value);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("optionsName=" + name + ", value=" + value);
        }
        if (name.equalsIgnoreCase("absoluteStereo")) {
            // Only "c" and "a" are recognised, in any case; any other value changes neither stereo
            // setting.
            String lowerCaseValue = value.toLowerCase();
            // One absoluteStereo option drives both the query and the target setting so they
            // always agree.
            if ("c".equals(lowerCaseValue)) {
                setQueryAbsoluteStereo(false);
                setTargetAbsoluteStereo(false);
            } else if ("a".equals(lowerCaseValue)) {
                setQueryAbsoluteStereo(true);
                setTargetAbsoluteStereo(true);
            }
        } else if (name.equalsIgnoreCase("threadCnt")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("usrOpId")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("haltOnError")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("markushScreening")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("markushFPScreening")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("descriptorName")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("earlyResults")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("requireCommit")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("ignoreMixtureBrackets")) {
            // Mixture brackets are ignored by disabling S-group mixture matching, hence the
            // negation; the default is false.
            boolean b = CxOptions.getBooleanValue(name, value, false);
            setMixSgroupMatching(!b);
        } else if (name.equalsIgnoreCase("tdf")) {
            // Stored only here; read back through isTdf.
            tdf = CxOptions.getBooleanValue(name, value, false);
        } else if (name.equalsIgnoreCase("indexCost")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("funcCost")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("resultTimeout")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("ctFilter")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("filterQuery")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("simThreshold")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("dissimilarityThreshold")) {
            //ignore and do not throw exception
        } else if (name.equalsIgnoreCase("screenConfig")) {
            //ignore and do not throw exception
        } else {
            super.setOption(name, value);
        }
    }

    public boolean isTdf() {
        return tdf;
    }

}
