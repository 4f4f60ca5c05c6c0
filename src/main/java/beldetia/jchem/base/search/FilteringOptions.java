package beldetia.jchem.base.search;

import beldetia.sss.SearchConstants;

/**
 * This class contains the filtering options of the search.
 *
 */
public class FilteringOptions implements SearchConstants {

    /**
     * The default filtering options, hash equality screening is turned off.
     */
    public static final FilteringOptions DEFAULT_FILTERING_OPTIONS = new FilteringOptions(HashScreeningMode.OFF);

    /**
     * this variable defines which hash filtering has to be done for each hit
     */
    private final HashScreeningMode hashScreeningMode;

    /**
     * The two persisted hash modes report inDB true; OFF reports false, meaning no hash equality
     * screening is done in the database.
     */
    public enum HashScreeningMode {
        PERSIST_STD_HASH_EQUALITY(true),
        PERSIST_TAU_HASH_EQUALITY(true),

        // hash equality screening is not done in the database.

        OFF(false);

        public boolean inDB;

        private HashScreeningMode(boolean inDB) {
            this.inDB = inDB;
        }

        public boolean isDoneInDB() {
            return inDB;
        }
    }

    public FilteringOptions(HashScreeningMode hashScreeningMode) {
        // A null mode is refused at once, so isHashScreeningDoneInDB never meets a null mode.
        if (hashScreeningMode == null) {
            throw new RuntimeException("hashScreeningMode is unset");
        }
        this.hashScreeningMode = hashScreeningMode;
    }

    /**
     * Returns a value indicating where to screen by hash equality
     *
     * @return a value indicating where to screen by hash equality
     */
    public HashScreeningMode getHashScreeningMode() {
        return hashScreeningMode;
    }

    /**
     * Returns whether hash equality filtering done in database or not.
     *
     * @return whether hash equality filtering done in database or not.
     */
    public boolean isHashScreeningDoneInDB() {
        return hashScreeningMode.isDoneInDB();
    }
}
