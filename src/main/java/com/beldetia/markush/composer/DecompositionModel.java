/*
 * Cuts a molecule along a core hit into its substituent fragments. It works on a clone: each bond
 * from a core atom to an outside atom becomes an R-group attachment point tagged with that core
 * atom's index, the core atoms are removed, and the rest is split into connected pieces. Each
 * piece then becomes a DecompositionFragment. Its attachments are ordered by core index, numbered
 * from 1, and checked for repeats.
 */
package com.beldetia.markush.composer;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.markush.util.MoleculeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class DecompositionModel {

    private static final String ATTACHMENT_PROP = "attachment";

    private final List<DecompositionFragment> fragments;

    DecompositionModel(Molecule targetMol, int[] coreHit) {
        this.fragments = new ArrayList<DecompositionFragment>();
        List<Molecule> fragmentMols = getFragmentMolecules(targetMol, coreHit);
        for (Molecule mol : fragmentMols) {
            fragments.add(createDecompositionFragmentFromMol(mol));
        }
    }

    List<DecompositionFragment> getFragments() {
        return fragments;
    }

    private static List<Molecule> getFragmentMolecules(Molecule targetMol, int[] coreHit) {
        // The atoms are edited on a clone, so the caller's molecule keeps its core atoms.
        Molecule target = targetMol.clone();
        int[] reverseHitMap = ComposerUtils.calculateReverseHitMap(coreHit, target.getAtomCount());
        for (int i : coreHit) {
            MolAtom coreAtom = target.getAtom(i);
            for (int k = 0; k < coreAtom.getBondCount(); k++) {
                MolAtom otherAtom = coreAtom.getLigand(k);
                int atomIdx = target.indexOf(otherAtom);
                // Only bonds that leave the core are cut; bonds between two matched atoms stay
                // inside the removed core.
                if (reverseHitMap[atomIdx] < 0) {
                    MolBond oldBond = coreAtom.getBond(k);
                    MolAtom attachmentPoint = otherAtom.addRgroupAttachmentPoint(1, oldBond.getType());
                    // The tag is the core atom index, not the molecule index, which is what the
                    // R-atom check in DecompositionAssignment compares against.
                    attachmentPoint.putProperty(ATTACHMENT_PROP, reverseHitMap[i]);
                }
            }
        }

        // Atoms are removed from the highest index down, so the indices still to be removed keep
        // pointing at the right atoms.
        for (int i = reverseHitMap.length - 1; i >= 0; i--) { // Remove core
            if (reverseHitMap[i] >= 0) {
                target.removeAtom(i);
            }
        }

        // Each connected piece left after removing the core is one substituent, carrying all its
        // tagged attachment points.
        return Arrays.asList(target.convertToFrags());
    }

    private static DecompositionFragment createDecompositionFragmentFromMol(Molecule mol) {
        List<MolAtom> attAtoms = MoleculeUtils.collectAttachmentAtoms(mol);
        // Sorting by core index gives each fragment a fixed attachment order. It happens before
        // the tag is removed below, because the comparator reads the tag.
        Collections.sort(attAtoms, new Comparator<MolAtom>() {

            @Override
            public int compare(MolAtom atom1, MolAtom atom2) {
                return ((Integer) atom1.getProperty(ATTACHMENT_PROP)).compareTo((Integer) atom2
                        .getProperty(ATTACHMENT_PROP));
            }
        });

        int[] attPos = new int[attAtoms.size()];
        int[] attBondType = new int[attAtoms.size()];
        for (int i = 0; i < attAtoms.size(); i++) {
            MolAtom atom = attAtoms.get(i);
            attPos[i] = (Integer) atom.getProperty(ATTACHMENT_PROP);
            attBondType[i] = atom.getBond(0).getType();
            // Attachment numbers follow the sorted order, starting at 1.
            atom.setRgroupAttachmentPointOrder(i + 1);
            atom.removeProperty(ATTACHMENT_PROP);
        }

        // A repeated position means one piece bonds to the same core atom more than once, for
        // example through two attachment atoms, and that piece is rejected.
        if (!checkAttachmentPositions(attPos)) {
            throw new IllegalArgumentException("Duplicated attachment positions found.");
        }
        return new DecompositionFragment(mol, attPos, attBondType);
    }

    private static boolean checkAttachmentPositions(int[] attPos) {
        for (int i = 0; i < attPos.length; i++) {
            for (int j = i + 1; j < attPos.length; j++) {
                if (attPos[i] == attPos[j]) {
                    return false;
                }
            }
        }
        return true;
    }
}
