/*
 * Handles saving, deleting and the default profile for an editor by delegating to the
 * ProfileSupport that a subclass supplies, identified by the name the subclass derives from each
 * profile. saveProfile and deleteProfile first check that a support exists and that canSaveProfile
 * or canDeleteProfile allows the action. isDefaultProfile and setDefaultProfile call the support
 * without that null check.
 */
package com.beldetia.alchemist.framework.features.profile;

public abstract class AbstractProfileEditor<T> implements ProfileEditor<T> {

    @Override
    public boolean saveProfile(final T profile) {
        if (getProfileSupport() != null && canSaveProfile(profile)) {
            getProfileSupport().addProfile(getProfileName(profile), profile);
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteProfile(final T profile) {
        if (getProfileSupport() != null && canDeleteProfile(profile)) {
            return getProfileSupport().deleteProfile(profile);
        }
        return false;
    }

    @Override
    public boolean isDefaultProfile(final T profile) {
        if (profile != null) {
            final String name = getProfileName(profile);
            if (name != null) {
                // Compares by name, so a null profile or a null name is never the default.
                return name.equals(getProfileSupport().getDefaultProfileName());
            }
        }
        return false;
    }

    @Override
    public void setDefaultProfile(final T profile) {
        getProfileSupport().setDefaultProfileName(getProfileName(profile));
    }

    protected abstract String getProfileName(T profile);

    protected abstract ProfileSupport getProfileSupport();
}
