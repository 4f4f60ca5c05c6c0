package com.beldetia.markush.backport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;
import beldetia.struc.sgroup.MulticenterSgroup;

import com.beldetia.search.util.MolBreadthFirstSearch;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Transforms fragments so that only the preserved atoms remain. <br/>
 * Transformations applied: <br/>
 * <ul> <li>transforms multicenter sgroups to an "aromatic ring like shape" with pseudo atom central atoms</li>
 *      <li>ungroups all Sgroups</li>
 *      <li>replaces each connected component of non-preserved atoms with a pseudo atom</li>
 *      <li>introduces temporary pseudo atoms to attach those neighbor atoms which can not be attached directly
 *          to the pseudo atom</li>
 * </ul>
 * <p>
 * The temporary pseudo atoms of a transformed fragment can be removed again by calling
 * <code>cleanUp(Molecule)</code>.
 */
final class FragmentContractor {
    /**
     * Property key that marks temporary pseudo atoms, so that cleanUp can find them again.
     */
    private static final String PROP_TEMPORARY_ATOM = "temp_atom";

    private FragmentContractor() {
    }

    /**
     * Transforms a copy of a fragment so that all Sgroups are ungrouped and every connected component of non-preserved atoms is
     * replaced by a single pseudo atom. Multicenter Sgroups are transformed first (see <code>transformMulticenterSGroups</code>). <br>
     * A bond of a preserved atom to a removed component is copied to the pseudo atom of that component. If the preserved atom is
     * already bonded to that pseudo atom, or it is bridged to an R-atom attached to that pseudo atom, a temporary pseudo atom is
     * added instead; it is linked to the pseudo atom with a single bond and flagged by the PROP_TEMPORARY_ATOM property. <br>
     *
     * @param fragment           the fragment to transform
     * @param preservedRGroupIds the R-group ids whose R-atoms are kept
     * @param pseudoAtomAlias    the alias of the pseudo atoms introduced to the resulting molecule
     * @param bridgeIds          the R-group bridges to consider
     * @return the transformed fragment
     * @throws NullPointerException     if <code>fragment</code> is <code>null</code>
     *
     * @see #cleanUp(beldetia.struc.Molecule)
     */
    public static Molecule contract(Molecule fragment, Set<Integer> preservedRGroupIds, String pseudoAtomAlias,
            Collection<RgroupBridgeId> bridgeIds) {
        // The caller's fragment is never modified; all the steps work on this clone.
        Molecule resultMol = fragment.clone();
        // This must run before ungroupSgroups, because it needs the multicenter Sgroups and their
        // central atoms.
        transformMulticenterSGroups(resultMol);

        resultMol.ungroupSgroups();

        Set<MolAtom> preservedAtoms = collectPreservedAtoms(preservedRGroupIds, resultMol);

        // Only non-preserved atoms get an entry in this map, so the lookup on otherAtom below
        // always finds one.
        Map<MolAtom, Integer> componentMap = new HashMap<MolAtom, Integer>(); // maps ATOMs to component IDs
        int componentCount = findComponents(resultMol, preservedAtoms, componentMap);

        // Taken before the pseudo atoms are added, so that the removal loop at the end deletes the
        // originals but keeps the new pseudo atoms.
        MolAtom[] origAtoms = resultMol.getAtomArray(); // atoms before introducing pseudo atoms

        // Introducing pseudo atoms; assign pseudo atom to each component
        MolAtom[] pseudoAtoms = new MolAtom[componentCount];
        for (int c = 0; c < componentCount; c++) {
            pseudoAtoms[c] = createPseudoAtom(resultMol, pseudoAtomAlias);
        }

        // Attach to pseudo atoms, or temporary pseudo atoms if needed
        for (MolAtom preservedAtom : preservedAtoms) {
            // This is a snapshot of the bonds. The bonds cloned to pseudo atoms below do not show
            // up in it.
            for (MolBond origBond : preservedAtom.getBondArray()) {
                MolAtom otherAtom = origBond.getOtherAtom(preservedAtom);
                if (!preservedAtoms.contains(otherAtom)) {
                    int compIndex = componentMap.get(otherAtom);
                    MolAtom pseudoAtom = pseudoAtoms[compIndex];
                    // A second bond to the same pseudo atom would make parallel bonds, so the bond
                    // is routed through a temporary atom instead.
                    boolean parallelBonds = preservedAtom.getBondTo(pseudoAtom) != null;
                    boolean bridgedRAtoms = checkBridgedRAtoms(preservedAtom, pseudoAtom, bridgeIds);
                    if (parallelBonds || bridgedRAtoms) {
                        MolAtom tmpAtom = createTemporaryPseudoAtom(resultMol, pseudoAtom);
                        resultMol.add(origBond.cloneBond(preservedAtom, tmpAtom));
                    } else {
                        resultMol.add(origBond.cloneBond(preservedAtom, pseudoAtom));
                    }
                }
            }
        }

        // Remove all non-preserved atoms
        for (MolAtom atom : origAtoms) {
            if (!preservedAtoms.contains(atom)) {
                resultMol.removeAtom(atom);
            }
        }
        return resultMol;
    }

    /**
     * True when an R-atom attached to the pseudo atom belongs to the other R-group of a bridge
     * that involves rAtom's R-group. Atomic number 134 is the one collectPreservedAtoms tests for
     * R-atoms.
     */
    private static boolean checkBridgedRAtoms(MolAtom rAtom, MolAtom pseudoAtom, Collection<RgroupBridgeId> bridgeIds) {
        int rgId = rAtom.getRgroup();
        for (RgroupBridgeId bridgeId : bridgeIds) {

            if (bridgeId.getRgroupId1() == rgId || bridgeId.getRgroupId2() == rgId) {
                int otherRgId = bridgeId.getRgroupId1() == rgId ? bridgeId.getRgroupId2() : bridgeId.getRgroupId1();
                for (MolAtom neighbor : pseudoAtom.getLigands()) {
                    if (neighbor.getAtno() == MolAtom.RGROUP) {
                        if (neighbor.getRgroup() == otherRgId) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private static MolAtom createTemporaryPseudoAtom(Molecule molecule, MolAtom origPseudoAtom) {
        // The temporary atom copies the alias of its pseudo atom. The bond back to the pseudo atom
        // is added first, so it is ligand 0 when cleanUp runs.
        MolAtom tmpAtom = createPseudoAtom(molecule, origPseudoAtom.getAliasstr());
        tmpAtom.putProperty(PROP_TEMPORARY_ATOM, "");
        MolBond tmpBond = new MolBond(origPseudoAtom, tmpAtom, MolBond.SINGLE);
        molecule.add(tmpBond);
        return tmpAtom;
    }

    /**
     * Removes the temporary pseudo atoms introduced by <code>contract</code>. <br>
     * Depends on implementation details of <code>contract</code>, NOT a general molecule transformation utility. <br>
     * <ol> <li> foreach pseudo atom flagged by PROP_TEMPORARY_ATOM having two bonds
     *     <li>   take its first neighbor as pseudo_atom and its second neighbor as real
     *     <li>   if real differs from pseudo_atom and there is no bond between them
     *     <li>       copy the real-tmp_atom bond to real-pseudo_atom
     *     <li>   remove tmp_atom
     * </ol>
     *
     * @param molecule the molecule to restore
     * @return <code>true</code> if the molecule was modified
     * @throws NullPointerException if <code>molecule</code> is <code>null</code>
     *
     * @see #contract(Molecule, Set, String, Collection)
     */
    public static boolean cleanUp(Molecule molecule) {
        boolean modified = false;

        // Iterates over a snapshot of the atoms, so removing atoms during the loop is allowed.
        // Atomic number 136 is the one createPseudoAtom uses.
        for (MolAtom atom : molecule.getAtomArray()) {
            if (atom.getAtno() == MolAtom.PSEUDO) {
                if (atom.containsPropertyKey(PROP_TEMPORARY_ATOM) && atom.getBondCount() == 2) {
                    MolAtom pseudoAtom = atom.getLigand(0);
                    MolAtom otherAtom = atom.getLigand(1);
                    // If the real atom already has a bond to the pseudo atom, the temporary atom
                    // is only removed and its bond is dropped.
                    if (otherAtom != pseudoAtom && otherAtom.getBondTo(pseudoAtom) == null) {
                        MolBond otherBond = atom.getBond(1);
                        molecule.add(otherBond.cloneBond(pseudoAtom, otherAtom));
                    }
                    molecule.removeAtom(atom);
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * Finds the connected components of the non-preserved atoms. Each non-preserved atom is marked with a component ID in
     * <code>componentMap</code>; the number of components is returned, which is the same as the number of new pseudo atoms to be
     * added to the <code>resultMol</code> after this call. <br>
     * A breadth first search excluding the preserved atoms is started from each non-preserved atom not yet marked, and every atom
     * it reaches is assigned to a new component.
     */
    private static int findComponents(Molecule resultMol, Set<MolAtom> preservedAtoms, Map<MolAtom, Integer> componentMap) {
        // Preserved atoms are excluded, so each search stays inside a single component of
        // non-preserved atoms.
        MolBreadthFirstSearch bfs = new MolBreadthFirstSearch(resultMol);
        for (MolAtom preservedAtom : preservedAtoms) {
            bfs.exclude(preservedAtom);
        }

        MolAtom[] origAtoms = resultMol.getAtomArray();
        int componentCount = 0;
        for (MolAtom atom : origAtoms) {
            if (!preservedAtoms.contains(atom)) {
                if (!componentMap.containsKey(atom)) { // atom is not marked as visited
                    bfs.run(atom);
                    // Marks every atom reached by the latest search. This assumes each run reaches
                    // only atoms of the current component.
                    for (MolAtom a : origAtoms) {
                        if (bfs.isReached(a)) {
                            componentMap.put(a, componentCount);
                        }
                    }
                    componentCount++;
                }
            }
        }
        return componentCount;
    }

    private static Set<MolAtom> collectPreservedAtoms(Set<Integer> preservedRGroupIds, Molecule resultMol) {
        Set<MolAtom> preservedAtoms = new HashSet<MolAtom>();
        for (MolAtom atom : resultMol.getAtomArray()) {
            // Atoms with atomic number 138 are always kept. Atoms with 134 are kept only when
            // their R-group id is in the preserved set.
            if (atom.getAtno() == MolAtom.RGROUP_ATTACHMENT || (atom.getAtno() == MolAtom.RGROUP && preservedRGroupIds.contains(atom.getRgroup()))) {
                preservedAtoms.add(atom);
            }
        }
        return preservedAtoms;
    }

    /**
     * Transforms the multicenter Sgroups of <tt>mol</tt> in place to an "aromatic ring like" shape, for each multicenter Sgroup
     * whose central atom has exactly one bond:
     * <ul> <li>A newly created pseudo atom is attached to the neighbor atom of the central atom
     *     <li>The new pseudo atom is then bonded to all other atoms of the Sgroup with a new bond (identical with the central
     *         atom's bond)
     * </ul>
     *
     * @param mol the molecule to transform
     */
    private static void transformMulticenterSGroups(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup sg = (MulticenterSgroup) mol.getSgroup(i);
                MolAtom centralAtom = sg.getCentralAtom();
                // The central atom and its original bond stay in place. The new pseudo atom gets
                // copies of that bond, and the central atom is later removed as a non-preserved
                // atom.
                if (centralAtom != null && centralAtom.getBondCount() == 1) { // transform only if central atom has exactly one bond
                    MolBond bond = centralAtom.getBond(0);
                    MolAtom otherAtom = bond.getOtherAtom(centralAtom);
                    MolAtom newCentralAtom = createPseudoAtom(mol, "");
                    mol.add(bond.cloneBond(newCentralAtom, otherAtom));
                    for (MolAtom atom : sg.getAtomArray()) {
                        if (atom != centralAtom) {
                            mol.add(bond.cloneBond(newCentralAtom, atom));
                        }
                    }
                }
            }
        }
    }

    private static MolAtom createPseudoAtom(Molecule mol, String alias) {
        MolAtom newPseudo = new MolAtom(MolAtom.PSEUDO);
        newPseudo.setAliasstr(alias);
        mol.add(newPseudo);
        return newPseudo;
    }
}
