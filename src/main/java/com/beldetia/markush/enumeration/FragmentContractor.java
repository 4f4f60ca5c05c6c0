package com.beldetia.markush.enumeration;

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

final class FragmentContractor {

    private static final String PROP_TEMPORARY_ATOM = "temp_atom";

    private FragmentContractor() {
    }

    /**
     * Contracts a copy of a Markush fragment: every connected part of
     * non-preserved atoms is replaced by a single pseudo atom.
     *
     * @param fragment the fragment to contract; it is not modified.
     *
     * @param preservedRGroupIds preserved R-atoms determined by the scaffold
     * decomposition.
     *
     * @param pseudoAtomAlias the alias given to the created pseudo atoms.
     *
     * @param bridgeIds the list of relevant ring bridge R-group ID's, in case
     * of multiple components, potential conflicts
     * must be detected and resolved by using
     * temporary pseudo atoms.
     *
     * @return the contraction product.
     *
     */
    public static Molecule contract(final Molecule fragment,
            Set<Integer> preservedRGroupIds,
            String pseudoAtomAlias,
            Collection<RgroupBridgeId> bridgeIds) {

        // All edits are made on the clone, so the caller's fragment stays unchanged.
        final Molecule resultMol = fragment.clone();

        // * Transform multicenter s-groups, if any.
        transformMulticenterSGroups(resultMol);
        // * Remove s-groups:
        resultMol.ungroupSgroups();

        // (Root) parts attached to the scaffold.
        final Set<MolAtom> preservedAtoms = collectPreservedAtoms(preservedRGroupIds,
                resultMol);

        // Upon removal, unconnected parts are contracted into single pseudo
        // atoms.
        final Map<MolAtom, Integer> componentMap = new HashMap<MolAtom, Integer>();
        // Unconnected components
        final int componentCount = findComponents(resultMol,
                preservedAtoms,
                componentMap);

        // This is captured before pseudo atoms are added, so the removal loop below only deletes
        // original atoms and keeps the new pseudo atoms.
        final MolAtom[] origAtoms = resultMol.getAtomArray();
        // Pseudo atoms representing the contracted parts are built,
        // one per component.
        final MolAtom[] pseudoAtoms = new MolAtom[componentCount];
        for (int c = 0; c < componentCount; c++) {
            // Index c matches the component index stored in componentMap by findComponents.
            pseudoAtoms[c] = createPseudoAtom(resultMol, pseudoAtomAlias);
        }
        // All bonds (edges) connecting preserved atoms to another, removable
        // atoms
        // are redirected to the related pseudoAtom.
        for (MolAtom preservedAtom : preservedAtoms) {

            // Every removable neighbour belongs to some component, because findComponents starts a
            // search from each non-preserved atom.
            for (MolBond origBond : preservedAtom.getBondArray()) {
                MolAtom otherAtom = origBond.getOtherAtom(preservedAtom);

                if (!preservedAtoms.contains(otherAtom)) {
                    int compIndex = componentMap.get(otherAtom);
                    MolAtom pseudoAtom = pseudoAtoms[compIndex];
                    // Parallel bonds
                    boolean parallelBonds = preservedAtom.getBondTo(pseudoAtom) != null;
                    // Bridged R atoms require a intermediate pseudo atom.
                    boolean bridgedRAtoms = checkBridgedRAtoms(preservedAtom,
                            pseudoAtom,
                            bridgeIds);

                    // A second bond to the same pseudo atom, or a bond to a pseudo atom already
                    // holding a bridged partner, is routed through a separate temporary atom so
                    // the two connections stay distinguishable; cleanUp can merge them later.
                    if (!parallelBonds && !bridgedRAtoms) {
                        // As it is.
                        resultMol.add(origBond.cloneBond(preservedAtom, pseudoAtom));
                    } else {
                        MolAtom tmpAtom = createTemporaryPseudoAtom(resultMol, pseudoAtom);
                        resultMol.add(origBond.cloneBond(preservedAtom, tmpAtom));
                    }
                }
            }
        }

        // Removing atoms also removes their bonds, including the original bonds that were cloned
        // onto pseudo atoms above.
        for (MolAtom atom : origAtoms) {
            // All removable atoms are removed along with bonds.
            if (!preservedAtoms.contains(atom)) {
                resultMol.removeAtom(atom);
            }
        }

        return resultMol;
    }

    /**
     * Checks whether the pseudo atom is already connected to an R-atom that
     * is in a bridge relation with the given R-atom.
     *
     * @param rAtom the preserved atom to connect.
     *
     * @param pseudoAtom the potential connection point.
     *
     * @param bridgeIds the list of relevant ring bridge R-group ID's.
     *
     * @return <b>true</b>, if the pseudo atom has a neighbor R-atom bridged
     * with the given R-atom.
     *
     */
    private static boolean checkBridgedRAtoms(MolAtom rAtom,
            MolAtom pseudoAtom,
            Collection<RgroupBridgeId> bridgeIds) {
        // Bridge relations are matched by R-group id, so every atom with the same id shares the
        // same partners.
        final int rgId = rAtom.getRgroup();

        for (RgroupBridgeId bridgeId : bridgeIds) {
            // Check bridge relations according to the R-Group's id.
            if (bridgeId.getRgroupId1() == rgId || bridgeId.getRgroupId2() == rgId) {
                // Picks the partner id on the opposite side of the bridge from rgId.
                int otherRgId = bridgeId.getRgroupId1() == rgId
                        ? bridgeId.getRgroupId2()
                        : bridgeId.getRgroupId1();

                // Search the neighbors of the pseudo atom for the bridged
                // R-atom.
                for (MolAtom neighbor : pseudoAtom.getLigands()) {

                    if (neighbor.getAtno() == MolAtom.RGROUP
                            && neighbor.getRgroup() == otherRgId) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Creates a temporary pseudo atom bonded to the given pseudo atom and
     * marked with the temporary atom property.
     *
     * @param mol the container structure.
     *
     * @param origPseudoAtom the pseudo atom whose alias is copied.
     *
     * @return the newly created temporary pseudo atom.
     *
     */
    private static MolAtom createTemporaryPseudoAtom(Molecule mol,
            MolAtom origPseudoAtom) {

        // The temporary atom copies the alias of its pseudo atom, so after contraction both look
        // alike apart from the property.
        final MolAtom tmpAtom = createPseudoAtom(mol, origPseudoAtom.getAliasstr());

        // Only the presence of this key marks the atom as temporary; its value is not used.
        tmpAtom.putProperty(PROP_TEMPORARY_ATOM, "");

        // Single bond linking the temporary atom to the original pseudo atom.
        final MolBond tmpBond = new MolBond(origPseudoAtom,
                tmpAtom,
                1);

        mol.add(tmpBond);

        return tmpAtom;
    }

    /**
     * Removes temporary pseudo atoms having two bonds, reconnecting their
     * neighbors where needed.
     *
     * @param mol container of temporary pseudo atoms.
     *
     * @return true, if any temporary pseudo atom was removed.
     *
     */
    public static boolean cleanUp(Molecule mol) {
        boolean modified = false;
        // Only atoms with exactly two bonds are handled: the link to their pseudo atom and one
        // outside bond.
        for (MolAtom atom : mol.getAtomArray()) {
            if (atom.getAtno() == MolAtom.PSEUDO
                    && atom.containsPropertyKey(PROP_TEMPORARY_ATOM)
                    && atom.getBondCount() == 2) {
                MolAtom pseudoAtom = atom.getLigand(0);
                MolAtom otherAtom = atom.getLigand(1);

                // Connect the neighbors directly unless already bonded.
                if (otherAtom != pseudoAtom
                        && otherAtom.getBondTo(pseudoAtom) == null) {
                    MolBond otherBond = atom.getBond(1);
                    // The clone keeps the outside bond's properties and moves it to link the two
                    // neighbours directly.
                    mol.add(otherBond.cloneBond(pseudoAtom, otherAtom));
                }

                mol.removeAtom(atom);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Collects the connected components of the non-preserved atoms.
     * Connected atoms will be mapped to same components.
     *
     * @param resultMol mol to process
     *
     * @param preservedAtoms atoms won't be traversed
     *
     * @param componentMap map receiving the component index of each atom
     *
     * @return number of mapped components
     *
     */
    private static int findComponents(Molecule resultMol,
            Set<MolAtom> preservedAtoms,
            Map<MolAtom, Integer> componentMap) {
        MolBreadthFirstSearch bfs = new MolBreadthFirstSearch(resultMol);
        for (MolAtom preservedAtom : preservedAtoms) {
            // Preserved atoms are excluded, so each search stays inside one connected part of
            // removable atoms.
            bfs.exclude(preservedAtom);
        }

        final MolAtom[] origAtoms = resultMol.getAtomArray();
        int componentCount = 0;
        for (MolAtom atom : origAtoms) {
            // Run BFS from not preserved atoms:
            if (!preservedAtoms.contains(atom) && !componentMap.containsKey(atom)) {
                bfs.run(atom);

                // Every reached atom gets the current index; indices run from 0 to componentCount
                // - 1.
                for (MolAtom a : origAtoms) {
                    if (bfs.isReached(a)) {
                        componentMap.put(a, componentCount);
                    }
                }

                componentCount++;
            }
        }
        return componentCount;
    }

    /**
     * Collect marked (preserved) atoms in fragment.
     *
     * @param preservedRGroupIds preserved Rgroup ids
     *
     * @param resultMol fragment
     *
     * @return preserved atoms
     *
     */
    private static Set<MolAtom> collectPreservedAtoms(Set<Integer> preservedRGroupIds,
            Molecule resultMol) {
        final Set<MolAtom> preservedAtoms = new HashSet<MolAtom>();
        for (MolAtom atom : resultMol.getAtomArray()) {
            // Because && binds tighter than ||, atoms with atno 138 are always preserved, and
            // atoms with atno 134 only when their R-group id is in preservedRGroupIds.
            if (atom.getAtno() == MolAtom.RGROUP_ATTACHMENT
                    || atom.getAtno() == MolAtom.RGROUP
                    && preservedRGroupIds.contains(atom.getRgroup())) {
                preservedAtoms.add(atom);
            }
        }
        return preservedAtoms;
    }

    /**
     * Transform multicenter sgroup to series of bonds and atoms.
     *
     * @param mol mol to work on
     *
     */
    private static void transformMulticenterSGroups(Molecule mol) {
        // The s-groups stay in place; they are removed later by ungroupSgroups in contract.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup sg = (MulticenterSgroup) mol.getSgroup(i);
                MolAtom centralAtom = sg.getCentralAtom();

                // Only a central atom with exactly one bond is rewritten; other multicenter
                // s-groups are left as they are.
                if (centralAtom != null && centralAtom.getBondCount() == 1) {
                    // Central atom is the actual placeholder atom.
                    MolBond bond = centralAtom.getBond(0);
                    MolAtom otherAtom = bond.getOtherAtom(centralAtom);

                    // Creates new central atom as a pseudo atom.
                    MolAtom newCentralAtom = createPseudoAtom(mol, "");
                    // The new central atom takes over the outside bond and gets a bond of the same
                    // kind to every other member atom.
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

    /**
     * Creates common pseudo atom.
     *
     * @param mol the container
     *
     * @param alias the alias of the new pseudo atom
     *
     * @return the resulting pseudo atom.
     *
     */
    private static MolAtom createPseudoAtom(final Molecule mol, final String alias) {
        MolAtom newPseudo = new MolAtom(MolAtom.PSEUDO);

        newPseudo.setAliasstr(alias);
        mol.add(newPseudo);

        return newPseudo;
    }

}
