package com.beldetia.markush.backport;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Structure storing the scaffold and the fragments belonging to an {@link
 * RgMolecule}.
 * 
 */
interface FragmentModel {
    
	/**
	 * Sets a new {@link RgMolecule}. If the model contains data, this operation
	 * should throw an exception.
	 * @param rgmol the new molecule to be stored in the model
	 */
	void setMarkushMolecule(Molecule rgmol);

	/**
	 * Returns an RgMolecule created from the contents of the {@link 
	 * FragmentModel}. Note that the result is a cloned reference, therefore 
	 * subsequent changes to the model won't affect it.
	 * @return returns an RgMolecule created from the contents of the {@link 
	 * FragmentModel}
	 */
	RgMolecule getMarkushMolecule();
	
	/**
	 * Sets a new scaffold.
	 * @param scaffold the scaffold to set
	 */
	void setScaffold(Molecule scaffold);
	
	/**
	 * Returns a reference to the scaffold stored in this model.
	 * @return a reference to the scaffold stored in this model
	 */
	Molecule getScaffold();

	/**
	 * The number of R-groups, not fragments. Get the IDs themselves from the ID set or list rather
	 * than assuming they run 0..count-1.
	 */
	int getRGroupCount();
	
	/**
	 * The same R-group IDs as a set, for membership tests. A Set promises no iteration order.
	 */
	Set<Integer> getRGroupIdSet();

	/**
	 * The same R-group IDs as a List, for callers that need an indexed, ordered sequence.
	 */
	List<Integer> getRGroupIdList();
	/**
	 * Returns the number of fragments belonging to the specified {@code rgId}.
	 * @param rgId the R-group ID
	 * @return the number of fragments belonging to {@code rgId} or 0 if no
	 *         fragments belonging to that R-group exist or that R-group doesn't 
	 *         exist at all 
	 */
	int getFragmentCount(int rgId);

	/**
	 * Returns the fragments belonging to R-group {@code rgId} (R1, R2, etc).
	 * Modifiers should use the methods of {@code FragmentModel} for 
	 * adding/removing fragments and not the <strong>returned {@code
	 * List}</strong>.<br/> 
	 * The returned {@code List} contains references to the stored {@link 
	 * Molecule} objects. 
	 * @param rgId the specified R-group ID
	 * @return the fragments belonging to R-group {@code rgId}
	 * @see #addFragment(int, Molecule)
	 * @see #addFragments(int, List)
	 * @see #removeFragment(int, int)
	 * @see #removeFragments(int, int[])
	 */
	List<Molecule> getFragments(int rgId);
	
	/**
	 * Adds a {@link Molecule} to R-group {@code rgId}. If the model currently 
	 * contains data for {@code rgId}, the new molecule will be added to the
	 * existing list.
	 * @param rgId the specified R-group ID
	 * @param fragment the fragment to add
	 * @see #addFragments(int, List)
	 * @see #removeFragment(int, int)
	 * @see #removeFragments(int, int[])
	 * @see #getFragments(int)
	 * @see #getFragmentCount(int)
	 */
	void addFragment(int rgId, Molecule fragment);
	
	/**
	 * Adds/appends a list of molecules to R-group {@code rgId}.
	 * @param rgId the specified R-group ID
	 * @param fragments the list of molecules to add
	 * @see #addFragment(int, Molecule)
	 * @see #removeFragment(int, int)
	 * @see #removeFragments(int, int[])
	 * @see #getFragments(int)
	 * @see #getFragmentCount(int)
	 */
	void addFragments(int rgId, List<Molecule> fragments);
	
	/**
	 * Sets the specified fragment in R-group {@code rgId} to the specified 
	 * Molecule. 
	 * @param rgId the specified R-group ID
	 * @param index index of the fragment to set, starting from zero
	 * @param fragment the new fragment to set to replace the previous one at 
	 * position {@code index}
	 * @see #addFragment(int, Molecule)
	 * @see #addFragments(int, List)
	 * @see #removeFragment(int, int)
	 * @see #removeFragments(int, int[])
     * @see #getFragments(int)
     * @see #getFragmentCount(int)
	 */
	void setFragment(int rgId, int index, Molecule fragment);

	/**
	 * Removes all fragments belonging to R-group {@code rgId}
	 * @param rgId the specified R-group ID
	 * @see #addFragment(int, Molecule)
	 * @see #addFragments(int, List)
	 * @see #removeFragment(int, int)
	 * @see #removeFragments(int, int[])
	 * @see #getFragments(int)
	 * @see #getFragmentCount(int)
	 */
	void removeFragments(int rgId);
	
	/**
	 * Removes a {@link Molecule} from R-group {@code rgId} at position {@code
	 * index}.
	 * @param rgId the specified R-group ID
	 * @param index zero-based index of the fragment to remove
	 * @see #addFragment(int, Molecule)
	 * @see #addFragments(int, List)
	 * @see #removeFragments(int, int[])
	 * @see #getFragments(int)
	 * @see #getFragmentCount(int)
	 */
	void removeFragment(int rgId, int index);
	
	/**
	 * Removes the molecules from R-group {@code rgId} at position specified by
	 * {@code indexes}.
	 * @param rgId the specified R-group ID
	 * @param indexes array of indexes in increasing order
	 * @see #addFragment(int, Molecule)
	 * @see #addFragments(int, List)
	 * @see #removeFragment(int, int)
	 * @see #getFragments(int)
	 * @see #getFragmentCount(int)
	 */
	void removeFragments(int rgId, int[] indexes);
	
	/**
	 * Removes the R-group with the specified {@code rgId}. After successful
	 * execution of the method, the model won't contain the R-group; and all
	 * fragments belonging to it won't either.
	 * @param rgId the specified R-group ID
	 * @see #addFragment(int, Molecule)
	 * @see #addFragments(int, List)
	 * @see #removeFragment(int, int)
	 * @see #removeFragments(int, int[])
	 * @see #getFragments(int)
	 * @see #getFragmentCount(int)
	 */
	void removeRGroup(int rgId);
	
	/**
	 * Returns the bridges added to the model
	 * @return the bridges added to the model
	 * @see #createBridge(RgroupBridgeId)
	 */
	Collection<RgroupBridgeId> getBridgeIds();
	
	/**
	 * Returns whether {@code rgId} identifies a bridge
	 * @param rgId the R-group ID
	 * @return {@code true} if {@code rgId} identifies a bridge; {@code false}
	 * otherwise
	 * @see #getBridgeId(int)
	 */
	boolean isBridge(int rgId);
	
	/**
	 * Returns the {@link RgroupBridgeId} that is associated with {@code rgId} 
	 * or {@code null}, if the specified {@code rgId} is not part of a bridge or
	 * it does not exist at all
	 * @param rgId the R-group ID
	 * @return the {@link RgroupBridgeId} that is associated with {@code rgId} 
	 * or {@code null}
	 * @see #isBridge(int)
	 */
	RgroupBridgeId getBridgeId(int rgId);
	
	/**
	 * Returns whether the model contains the specified {@code bridge}, that is
	 * only returns {@code true} if this specific {@code bridge} is included in
	 * the bridges of this model. To check whether this instance is part of
	 * another model's bridge use in the following way:
	 * <pre><code>
	 * FragmentModel model = ...;
	 * RgroupBridgeId bridgeId = ...;
	 * if (model.containsBridge(bridgeId)) {	// this is not enough
	 * 	...
	 * }
	 * if (model.containsBridge(model.getBridgeId(bridgeId.getRgid1()))) {
	 * 	...
	 * }
	 * </code></pre>
	 * @param bridge the bridge to check
	 * @return {@code true} if the model contains {@code bridge}; {@code false}
	 * otherwise
	 */
	boolean containsBridge(RgroupBridgeId bridge);
	
	/**
	 * Obtains the R-group ID of the R-group bridge id if {@code bridge} is
	 * associated with the model and it was used to create a bridge between two
	 * positive R-group IDs.
	 * @param bridge
	 * @return the R-group ID the specified R-group bridge associates
	 * @throws IllegalArgumentException if {@code bridge} is not associated with
	 * this fragment model
	 */
	Integer getRGroupId(RgroupBridgeId bridge);
	
	/**
	 * Creates a bridge identified by {@code bridge}. Before the bridge is
	 * created a new R-group is made whose ID is used for creating and storing
	 * the new R-group bridge.
	 * @param bridge
	 * @return the R-group ID of the newly created R-group which is part of the
	 * specified R-group bridge
	 * @see #containsBridge(RgroupBridgeId)
	 * @see #getBridgeIds()
	 * @see #isBridge(int)
	 */
	int createBridge(RgroupBridgeId bridge);
	
	/**
	 * Returns a human readable string describing the specified R-group. The
	 * returned string contains the R-atom label if only one R-atom is in the
	 * R-group; it returns a generic string saying "bridge R{rid1,rid2}" in
	 * case {@code rgId} belongs to a bridge; "R{rgId}" if {@code rgId} doesn't
	 * belong to a bridge or there are several R-atoms in the R-group; "R0" if
	 * {@code rgId == 0}.
	 * @param rgId the specified R-group ID
	 * @return a human readable string describing the specified R-group
	 */
	String getDisplayName(int rgId);
}
