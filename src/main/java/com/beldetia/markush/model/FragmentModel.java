package com.beldetia.markush.model;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import java.util.Collection;
import java.util.List;

/**
 * Data model for storing Markush scaffold and fragments. The scaffold can be an
 * arbitrary large molecule. Reaction sites of fragments are represented by
 * R-group IDs, while bridges are represented by {@link RgroupBridgeId}s.
 */
public interface FragmentModel extends Iterable<Molecule> {

	/**
	 * Special value used as "R-group ID" for the scaffold.
	 */
	int SCAFFOLD_ID = -1;

	/**
	 * Copies all data from the given model to this object.
	 *
	 * @param fragModel to copy from.
	 */
	void set(FragmentModel fragModel);

	/**
	 * Sets the whole Markush structure cloning all of its molecules.
	 *
	 * @param molecule Markush structure defined as a Molecule
	 */
	void setMarkush(Molecule molecule);

	/**
	 * Sets the whole Markush structure by the given R-group molecule. The given
	 * molecule is cloned only if {@code clone} is true.
	 *
	 * @param molecule Markush structure defined as a Molecule
	 * @param clone Whether to clone the molecules
	 * @see #setScaffold(Molecule)
	 * @see #setFragments(int, java.util.Collection)
	 */
	void setMarkush(Molecule molecule, boolean clone);

	/**
	 * Returns the R-group molecule containing all scaffold and fragment
	 * molecules. The molecules are cloned.
	 *
	 * @return the R-group molecule, never null.
	 */
	RgMolecule getMarkush();

	/**
	 * Returns the R-group molecule containing all scaffold and fragment molecules.
	 * Unlike the {@link #getMarkush()} method, this method does not clone the
	 * scaffold and the fragment molecules. The returned molecule and all attached
	 * atoms and bonds should be treated as read-only as it may refer to the
	 * molecules of the current model.
	 *
	 * @return the R-group molecule, never null.
	 */
	RgMolecule convertToMarkush();

	/**
	 * Returns the scaffold molecule.
	 *
	 * @return the scaffold molecule, never null.
	 */
	Molecule getScaffold();

	/**
	 * Sets the scaffold molecule to the given one cloning it.
	 *
	 * @param molecule new scaffold molecule.
	 */
	void setScaffold(Molecule molecule);

	/**
	 * Sets the scaffold molecule to the given one. The given molecule is cloned only
	 * if {@code clone} is true.
	 *
	 * @param molecule new scaffold molecule.
	 * @param clone Whether to clone the molecule
	 */
	void setScaffold(Molecule molecule, boolean clone);

	/**
	 * Returns the number of different R-groups in the model.
	 *
	 * @return number of R-groups.
	 */
	int getRGroupCount();

	/**
	 * Returns a collection of all R-group IDs in the model.
	 *
	 * @return a collection containing all R-group IDs.
	 */
	Collection<Integer> getRGroupIds();

	/**
	 * Returns a list of all R-group IDs in the model. The IDs are
	 * sorted in ascending order.
	 *
	 * @return the sorted list of R-group IDs
	 */
	List<Integer> getRGroupIdList();

	/**
	 * Whether the model contains the given R-group ID.
	 *
	 * @param rGroupId R-group ID to look for
	 * @return true if the R-group ID exists in the model
	 */
	boolean containsRGroup(int rGroupId);

	/**
	 * Returns the number of fragments in the given R-group.
	 *
	 * @param rGroupId R-group ID
	 * @return the number of fragments, or 0 if the R-group does not exist in the
	 * model
	 */
	int getFragmentCount(int rGroupId);

	/**
	 * Returns the unmodifiable list of fragments in the given R-group.
	 *
	 * @param rGroupId R-group ID
	 * @return the unmodifiable list of fragments, or an empty collection if the
	 * R-group does not exist in the model
	 */
	List<Molecule> getFragments(int rGroupId);

	/**
	 * Adds a clone of the given fragment to the R-group.
	 *
	 * @param rGroupId R-group ID
	 * @param fragment Markush fragment to add
	 */
	void addFragment(int rGroupId, Molecule fragment);

	/**
	 * Adds the given fragment to the R-group. If {@code clone} is true, then a clone
	 * of the molecule is added.
	 *
	 * @param rGroupId R-group ID
	 * @param fragment Markush fragment to add
	 * @param clone Whether to clone the molecule
	 */
	void addFragment(int rGroupId, Molecule fragment, boolean clone);

	/**
	 * Adds a clone of all given fragments to the R-group.
	 *
	 * @param rGroupId R-group ID
	 * @param fragments Markush fragments to add
	 */
	void addFragments(int rGroupId, Collection<Molecule> fragments);

	/**
	 * Adds all given fragments to the R-group. If {@code clone} is true, then clones
	 * of the molecules are added.
	 *
	 * @param rGroupId R-group ID
	 * @param fragments Markush fragments to add
	 * @param clone Whether to clone the fragments
	 */
	void addFragments(int rGroupId, Collection<Molecule> fragments, boolean clone);

	/**
	 * Sets the content of the given R-group to a clone of the given fragments.
	 *
	 * @param rGroupId R-group ID
	 * @param fragments Markush fragments to add
	 */
	void setFragments(int rGroupId, Collection<Molecule> fragments);

	/**
	 * Sets the content of the given R-group to the given fragments. The given
	 * molecules are cloned only if {@code clone} is true.
	 *
	 * @param rGroupId R-group ID
	 * @param fragments Markush fragments to add
	 * @param clone Whether to clone the molecules
	 */
	void setFragments(int rGroupId, Collection<Molecule> fragments, boolean clone);

	/**
	 * Removes the fragment from the given index in the specific R-group. The ordering
	 * of fragments in the array returned by {@link #getFragments} for the given
	 * R-group ID is not affected.
	 *
	 * @param rGroupId R-group ID
	 * @param index position of the fragment to remove
	 */
	void removeFragment(int rGroupId, int index);

	/**
	 * Removes one ore more fragments from the specific R-group. The ordering of
	 * fragments in the array returned by {@link #getFragments} for the given R-group
	 * ID is not affected.
	 *
	 * @param rGroupId R-group ID
	 * @param indexes array of positions to remove
	 * @throws IndexOutOfBoundsException if any index is outside the current range
	 */
	void removeFragments(int rGroupId, int... indexes);

	/**
	 * Removes the whole R-group together with all fragments.
	 *
	 * @param rGroupId R-group ID to remove
	 */
	void removeRGroup(int rGroupId);

	/**
	 * Returns the number of R-group bridges in the model.
	 *
	 * @return number of R-group bridges
	 */
	int getBridgeCount();

	/**
	 * Returns a collection of all R-group bridge IDs in the model.
	 *
	 * @return a collection containing all R-group bridge IDs.
	 */
	Collection<RgroupBridgeId> getBridgeIds();

	/**
	 * Whether R-Group bridge bridge is modeled as a fragment model.
	 *
	 * @param rGroupId to test
	 * @return true if there is a RgroupBridgeId defined for the R-Group
	 */
	boolean isBridge(int rGroupId);

	/**
	 * Returns the RgroupBridgeId of an R-Group bridge.
	 *
	 * @param rGroupId R-Group ID of a bridge
	 * @return corresponding R-Group Bridge ID of {@code rGroupId} or {@code null}
	 * if the given R-group is a regular R-group
	 */
	RgroupBridgeId getBridgeId(int rGroupId);

	/**
	 * Tells if a RgroupBridgeId exists in the model.
	 *
	 * @param bridgeId bridge identifier
	 * @return true if there is a corresponding R-group ID defined for the
	 * given bridge
	 */
	boolean containsBridge(RgroupBridgeId bridgeId);

	/**
	 * Gets corresponding R-Group Bridge ID for a R-Group bridge id
	 *
	 * @param bridgeId bridge identifier
	 * @return R-Group ID corresponding to {@code bridgeId}
	 */
	Integer getRGroupId(RgroupBridgeId bridgeId);

	/**
	 * Assigns a new R-Group Bridge ID for a bridge id which was never defined before.
	 *
	 * @param bridgeId bridge identifier
	 * @return the R-group ID of the new R-Group Bridge
	 */
	int createBridge(RgroupBridgeId bridgeId);

	/**
	 * Removes a R-Group bridge and removes all fragment models that were defined
	 * for it.
	 *
	 * @param bridgeId to remove
	 */
	void removeBridge(RgroupBridgeId bridgeId);

	/**
	 * Gets a display name for the given R-group.
	 *
	 * @param rGroupId R-group ID to name
	 * @return display name of the R-group
	 */
	String getDisplayName(int rGroupId);
}
