package beldetia.util.standardizer;

import beldetia.standardizer.Standardizer;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.RemoveExplicitHydrogensAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;
import beldetia.util.MolSearchStandardizerUtil;

import com.beldetia.search.AromatizationMethod;

import java.util.List;

public class StandardizerUtil {

    /**
     * Aromatizes in general mode and then removes explicit hydrogens.
     */
    public static final String DEFAULT_STANDARDIZER_CONFIG_XML = 
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<StandardizerConfiguration Version =\"1.0\">\n" +
            "\t<Actions>\n" +
            "\t\t<Aromatize ID=\"aromatize\" Type=\"general\"/>\n" +
            "\t\t<RemoveExplicitH ID=\"removeexplicith\"/>\n" +
            "\t</Actions>\n" +
            "</StandardizerConfiguration>";
     
    /**
     * Parsed once when the class is loaded.
     */
    public static final StandardizerConfiguration DEFAULT_STANDARDIZER_CONFIG = 
            beldetia.standardizer.StandardizerUtil.initializeReader(DEFAULT_STANDARDIZER_CONFIG_XML).getConfiguration();

    /**
     * Creates query {@link StandardizerConfiguration} from the supplied one.
     * A query standardizer configuration differs from {@code configuration}
     * in that it contains no RemoveExplicitHydrogensAction, so explicit
     * hydrogens of the query molecule are kept.
     * 
     * @param configuration target standardizer configuration, must not be {@code null}
     * @return new StandardizerConfiguration object containing the necessary actions
     *         for query standardization
     */
    public static StandardizerConfiguration 
            createQueryStandardizerConfiguration(final StandardizerConfiguration configuration) {
        // Works on a clone so the caller's configuration keeps its hydrogen-removal action.
        StandardizerConfiguration queryStandardizerConfiguration = null;
        try {
            queryStandardizerConfiguration = configuration.clone();
        } catch (CloneNotSupportedException ex) { // impossible
            assert(false);
            throw new IllegalArgumentException("StandardizerConfiguration.clone() not supported", ex);
        }
        // keep explicit hydrogens of the query
        
        final List <StandardizerAction> actions = queryStandardizerConfiguration.getActions();
        // The size is read once while actions are removed; this is correct only if getActions
        // returns a separate list rather than a live view.
        for (int i = 0, size = actions.size(); i < size; ++i) {
            final StandardizerAction action = actions.get(i);
            if (action instanceof RemoveExplicitHydrogensAction) {
                queryStandardizerConfiguration.removeAction(action);
            }
        }
        return queryStandardizerConfiguration;
    }

    /**
     * Creates query {@link Standardizer} from the supplied one.
     * A query standardizer differs from {@code targetStandardizer}
     * in that it contains no RemoveExplicitHydrogensAction, so explicit
     * hydrogens of the query molecule are kept.
     * 
     * @param targetStandardizer target standardizer, must not be {@code null}
     * @return new standardizer object containing the necessary actions
     *         for query standardization
     */
    public static Standardizer createQueryStandardizer(final Standardizer targetStandardizer) {
        return new Standardizer(StandardizerUtil.createQueryStandardizerConfiguration(targetStandardizer.getConfiguration()));
    }
    
    /**
     * Throws with the configuration's error message when it is not valid; a null standardizer is
     * not allowed.
     */
    public static void checkStandardizer(final Standardizer standardizer) throws IllegalArgumentException {
        if (!standardizer.getConfiguration().isValid()) {
            throw new IllegalArgumentException(StandardizerConfiguration.createErrorMessage(standardizer.getConfiguration()));
        }
    }

    /**
     * Returns the aromatization method used with the given standardizer.
     * 
     * @param standardizer target standardizer
     * @return AromatizationMethod of the given standardizer
     */
    public static AromatizationMethod getAromatizationMethod(final Standardizer standardizer) {
        return MolSearchStandardizerUtil.getAromatizationMethod(standardizer);
    }

    /**
     * Returns the JEP (non-reaction) {@link beldetia.jep.Standardizer} wrapper for 
     * the {@link beldetia.standardizer.Standardizer}.
     *
     * @param std target standardizer
     * @return {@link beldetia.jep.Standardizer} object wrapping the {@code std}
     */
    public static beldetia.jep.Standardizer getJEPWrapper(final Standardizer std) {
        // Standardizes the molecule in place and returns that same object; the atom index maps
        // come from the wrapped standardizer's last run.
        return new beldetia.jep.Standardizer() {
            @Override
            public Molecule standardize (final Molecule mol) {
                std.standardize(mol);
                return mol;
            }

            @Override
            public int[] getNewToOld() {
                return std.getNewToOld();
            }

            @Override
            public int[] getOldToNew() {
                return std.getOldToNew();
            }
        };
    }
    
}
