package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistProfile;

/**
 * An editor keeping settings (e.g. display options, recently used values) in
 * the Alchemist profile between sessions.
 */
public interface AlchemistProfileSupport {

    /**
     * @param profile the profile to read the settings from
     */
    void loadFromProfile(AlchemistProfile profile);

    /**
     * @param profile the profile to store the settings in
     */
    void saveToProfile(AlchemistProfile profile);
}
