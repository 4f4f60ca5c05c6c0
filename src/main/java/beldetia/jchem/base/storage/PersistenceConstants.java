/*
 * Holds the default standardizer settings: an XML configuration with an aromatize action and an
 * explicit-hydrogen removal action, plus a ready-built configuration object taken from
 * StandardizerUtil.
 */
package beldetia.jchem.base.storage;

import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.util.standardizer.StandardizerUtil;

/**
 * Fields of an interface are implicitly public, static and final, so implementing classes can use
 * them unqualified.
 */
public interface PersistenceConstants {

    public static final String DEFAULT_STANDARDIZER_CONFIG_XML =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<StandardizerConfiguration Version =\"1.0\">\n" +
            "\t<Actions>\n" +
            "\t\t<Aromatize ID=\"aromatize\" Type=\"general\"/>\n" +
            "\t\t<RemoveExplicitH ID=\"removeexplicith\"/>\n" +
            "\t</Actions>\n" +
            "</StandardizerConfiguration>";

    // see util.standardizer.StandardizerUtil.DEFAULT_STANDARDIZER_CONFIG
    public final static StandardizerConfiguration DEFAULT_STANDARDIZER_CONFIG = StandardizerUtil.DEFAULT_STANDARDIZER_CONFIG;

}
