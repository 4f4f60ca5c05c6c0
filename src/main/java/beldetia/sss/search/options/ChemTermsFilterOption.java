package beldetia.sss.search.options;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

/**
 * The Chemical Terms filter of a search: the expression, its configuration file and whether
 * evaluation errors are ignored. Immutable; {@link #NULL} means no filter.
 */
public final class ChemTermsFilterOption implements Serializable {

    private static final long serialVersionUID = 1L;

    /** No filtering. */
    public static final ChemTermsFilterOption NULL = new ChemTermsFilterOption(null, null, false);

    private final String chemTermsFilter;
    private final File chemTermsFilterConfig;
    private final boolean ignoreCTExceptions;

    private ChemTermsFilterOption(String chemTermsFilter, File chemTermsFilterConfig, boolean ignoreCTExceptions) {
        this.chemTermsFilter = chemTermsFilter;
        this.chemTermsFilterConfig = chemTermsFilterConfig;
        this.ignoreCTExceptions = ignoreCTExceptions;
    }

    /** Returns a builder that starts from the values of the given option. */
    public static Builder copyOf(ChemTermsFilterOption option) {
        // The option must not be null.
        Builder b = new Builder();
        b.chemTermsFilter = option.chemTermsFilter;
        b.chemTermsFilterConfig = option.chemTermsFilterConfig;
        b.ignoreCTExceptions = option.ignoreCTExceptions;
        return b;
    }

    public static Builder builder() {
        // The builder starts with a null expression, a null config and false.
        return copyOf(NULL);
    }

    public String getChemTermsFilter() {
        return chemTermsFilter;
    }

    public File getChemTermsFilterConfig() {
        return chemTermsFilterConfig;
    }

    public boolean isIgnoreCTExceptions() {
        return ignoreCTExceptions;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChemTermsFilterOption)) {
            return false;
        }
        ChemTermsFilterOption other = (ChemTermsFilterOption) o;
        // File equality compares path names, not files on disk. The same file reached by two
        // different paths does not compare equal.
        return Objects.equals(chemTermsFilter, other.chemTermsFilter)
                && Objects.equals(chemTermsFilterConfig, other.chemTermsFilterConfig)
                && ignoreCTExceptions == other.ignoreCTExceptions;
    }

    @Override
    public int hashCode() {
        return Objects.hash(chemTermsFilter, chemTermsFilterConfig, ignoreCTExceptions);
    }

    /** Builds a {@link ChemTermsFilterOption}; an empty expression and no config build NULL. */
    public static final class Builder {
        private String chemTermsFilter;
        private File chemTermsFilterConfig;
        private boolean ignoreCTExceptions;

        public Builder chemTermsFilter(String filter) {
            chemTermsFilter = filter;
            return this;
        }

        public Builder chemTermsFilterConfig(File config) {
            chemTermsFilterConfig = config;
            return this;
        }

        public Builder ignoreCTExceptions(boolean ignore) {
            ignoreCTExceptions = ignore;
            return this;
        }

        public ChemTermsFilterOption build() {
            // An empty expression counts as none only here. If a config or the ignore flag is set,
            // "" is kept and differs from null in equals.
            if ((chemTermsFilter == null || chemTermsFilter.isEmpty()) && chemTermsFilterConfig == null && !ignoreCTExceptions) {
                return NULL;
            }
            return new ChemTermsFilterOption(chemTermsFilter, chemTermsFilterConfig, ignoreCTExceptions);
        }
    }
}
