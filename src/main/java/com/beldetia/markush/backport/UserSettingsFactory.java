/*
 * Builds a UserSettings that stores the given menu-customization and shortcut locations as
 * properties and hides atom properties.
 */
package com.beldetia.markush.backport;

import beldetia.marvin.common.UserSettings;

class UserSettingsFactory {

    public static UserSettings newInstance(final String customizationUrl, final String shortcutsUrl){
        final UserSettings settings = new UserSettings();
        settings.setProperty("menuconfig", customizationUrl);
        settings.setProperty("shortcuts", shortcutsUrl);
        settings.setAtomPropertiesVisible(false);
        return settings;
    }
}
