package com.beldetia.alchemist.framework.features.profile;

import java.awt.Component;

import javax.swing.ListCellRenderer;

/**
 * Profile editor designed to be used with application framework support profiles. 
 * @param <T> the profile class that can be handled by this editor.
 */
public interface ProfileEditor<T> {
	/** gets the editor component
	 * @param profile profile to be edited
	 * @return the editor component
	 */
	Component getEditorComponent(T profile);
	/**
	 * @return the list cell renderer for drawing one profile in the list
	 */
	ListCellRenderer getCellRenderer();
	/**
	 * @param name name of the new profile
	 * @return new profile
	 */
	T createProfile(String name);
	/**
	 * @param profile profile to be deleted
	 * @return <code>true</code> if deletion is ok
	 */
	boolean deleteProfile(T profile);
	/**
	 * @param profile profile to be deleted
	 * @return <code>true</code> if deletion can be executed
	 */
	boolean canDeleteProfile(T profile);

	/**
	 * @param profile profile to be saved
	 * @return <code>true</code> if save is possible
	 */
	boolean canSaveProfile(T profile);

	/**
	 * @param profile profile to be saved
	 * @return <code>true</code> if save is successful
	 */
	boolean saveProfile(T profile);

	/**
	 * @param profile profile to be checked
	 * @return <code>true</code> if the given profile is default
	 */
	boolean isDefaultProfile(T profile);

	/**
	 * @param profile profile to be set as default
	 */
	void setDefaultProfile(T profile);
}
