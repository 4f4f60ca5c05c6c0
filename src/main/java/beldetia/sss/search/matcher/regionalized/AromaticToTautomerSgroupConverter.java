package beldetia.sss.search.matcher.regionalized;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class converting the actual aromatic regions of the target molecule to
 * tautomer regions on the generic tautomer of the target in such a way that
 * each aromatic bond is marked a single time. The tautomer regions are derived
 * from the current Kekulé structure of the target molecule.
 */
public class AromaticToTautomerSgroupConverter {

    /**
     * Membership is tested on generic tautomer atoms, so callers must map kekule atoms first.
     */
    private static boolean isInTautomerSgroup(Set<MolAtom> allRegionAtoms, MolAtom atom) {
        return allRegionAtoms.contains(atom);
    }

    private static void addAromaticRegionToSgroup(MolAtom atom, DataSgroup newSg, Molecule genericTautomer,
            Molecule kekuleOrigMol, Set<MolAtom> allRegionAtoms) {
        List<MolAtom> toProcess = Lists.newArrayList(atom);
        // The seed is claimed before the loop so that ligands pointing back to it are not queued
        // again.
        allRegionAtoms.add(getAtomInGenericTautomer(genericTautomer, kekuleOrigMol, atom));
        // we implement a breadth-first search

        while (!toProcess.isEmpty()) {
            // Removing from the head gives first-in first-out order, which is the breadth-first
            // traversal; each atom is added to the Sgroup once.
            MolAtom currentAtom = toProcess.remove(0);
            newSg.add(getAtomInGenericTautomer(genericTautomer, kekuleOrigMol, currentAtom));
            for (MolAtom ligand : currentAtom.getLigands()) {
                MolAtom ligandInGenTautomer = getAtomInGenericTautomer(genericTautomer, kekuleOrigMol, ligand);
                // An atom is claimed the moment it is queued, which keeps it from joining a second
                // region and keeps each aromatic bond in exactly one Sgroup.
                if (ligand.hasAromaticBond() && !allRegionAtoms.contains(ligandInGenTautomer)) {
                    // if this atom has an aromatic bond and not part of an
                    // existing tautomer Sgroup:
                    allRegionAtoms.add(ligandInGenTautomer);
                    toProcess.add(ligand);
                }
            }
        }
    }

    private static MolAtom getAtomInGenericTautomer(Molecule genericTautomer, Molecule kekuleOrigMol,
            MolAtom currentAtom) {
        // Relies on both molecules sharing atom indexes; indexOf on the kekule molecule picks the
        // same position in the generic tautomer.
        return genericTautomer.getAtom(kekuleOrigMol.indexOf(currentAtom));
    }

    /**
     * Function converting the actual aromatic regions of the target molecule to
     * tautomer regions. This function produces the areas, so the coding of the
     * corresponding molecule is done separately.
     */
    static void addAromaticRegionsAsTautomerSgroups(Collection<Sgroup> tautomerSgroups, Molecule genericTautomer,
            Molecule kekuleOrigMol) {

        // Atoms already in existing tautomer Sgroups are excluded, so a new region never overlaps
        // them.
        Set<MolAtom> allRegionAtoms = getAllRegionAtoms(tautomerSgroups);
        for (MolAtom atom : kekuleOrigMol.getAtomArray()) {

            // Each unclaimed aromatic atom starts a new region; its traversal claims the rest of
            // its connected aromatic atoms.
            if (atom.hasAromaticBond()
                    && !isInTautomerSgroup(allRegionAtoms, getAtomInGenericTautomer(genericTautomer, kekuleOrigMol, atom))) {

                DataSgroup newSg = new DataSgroup(genericTautomer);
                newSg.setFieldName("BEC");

                addAromaticRegionToSgroup(atom, newSg, genericTautomer, kekuleOrigMol, allRegionAtoms);

                newSg.setData("e0D0T0");
                tautomerSgroups.add(newSg);
            }
        }
    }

    /**
     * Collects atoms of all given Sgroups; duplicates across groups collapse in the set.
     */
    private static Set<MolAtom> getAllRegionAtoms(Collection<Sgroup> tautomerSgroups) {
        Set<MolAtom> allRegionAtoms = new HashSet<MolAtom>();

        for (Sgroup sg : tautomerSgroups) {
            allRegionAtoms.addAll(Lists.newArrayList(sg.getAtomArray()));
        }

        return allRegionAtoms;
    }

}
