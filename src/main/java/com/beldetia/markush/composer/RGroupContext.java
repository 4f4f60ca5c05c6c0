/*
 * For an R atom inside a context molecule, records which pairs of its neighbors stay connected
 * through the context when the R atom is left out, meaning the R atom closes a ring. transform
 * gives a fragment the same ring closure by adding temporary bonds between its matching attachment
 * atoms, and removeDummyBonds later strips those bonds. EMPTY stands for no context: transform
 * returns its input and nothing is removed.
 */
package com.beldetia.markush.composer;

import beldetia.common.util.IntPair;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.util.MolBreadthFirstSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class RGroupContext {

    /**
     * A null context is safe here because an attachment count of 0 makes findCyclicAttachments
     * return before the context is used.
     */
    static final RGroupContext EMPTY = new RGroupContext(null, null, 0) {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public Molecule transform(Molecule fragment) {
            return fragment;
        }

        @Override
        public void removeDummyBonds(Molecule molecule) {
        };
    };

    /**
     * Bond type that marks the temporary links, letting removeDummyBonds tell them apart from real
     * bonds.
     */
    private static final int TEMPORARY_BOND_TYPE = 9;

    private final Molecule context;
    private final MolAtom rAtom;
    private final int attachmentCount;
    private final List<IntPair> cyclicAttachmentPairs;

    public RGroupContext(Molecule context, MolAtom rAtom) {
        this(context, rAtom, rAtom.getBondCount());
    }

    private RGroupContext(Molecule context, MolAtom rAtom, int attachmentCount) {
        this.context = context;
        this.rAtom = rAtom;
        this.attachmentCount = attachmentCount;
        this.cyclicAttachmentPairs = findCyclicAttachments();
    }

    /**
     * Pairs (i, j) with i < j are ligand positions of rAtom whose ligands a search that excludes
     * rAtom connects. Example: three ligands with only 0 and 2 connected give [(0, 2)]; fewer than
     * two attachments allow no pair.
     */
    private List<IntPair> findCyclicAttachments() {
        if (attachmentCount < 2) {
            return Collections.emptyList();
        }
        List<IntPair> pairs = new ArrayList<>();

        MolBreadthFirstSearch bfs = new MolBreadthFirstSearch(context);
        bfs.exclude(rAtom);

        for (int i = 0; i < attachmentCount; i++) {
            for (int j = i + 1; j < attachmentCount; j++) {
                if (bfs.run(rAtom.getLigand(i), rAtom.getLigand(j))) {
                    pairs.add(new IntPair(i, j));
                }
            }
        }
        return pairs;
    }

    public boolean isEmpty() {
        return false;
    }

    /**
     * Without cyclic pairs the same instance is returned; otherwise a clone is bonded, so the
     * input is unchanged. Pair positions index the clone's getAttachments array.
     */
    public Molecule transform(Molecule fragment) {
        if (cyclicAttachmentPairs.isEmpty()) {
            return fragment;
        }
        Molecule result = fragment.clone();
        MolAtom[] attachAtoms = MolImportUtil.getAttachments(result);
        // link attachment points whose ligands are connected in the context
        for (IntPair pair : cyclicAttachmentPairs) {
            result.add(new MolBond(attachAtoms[pair.left()], attachAtoms[pair.right()], TEMPORARY_BOND_TYPE));
        }
        return result;
    }

    /**
     * Only type-9 bonds joining two attachment atoms are removed; a type-9 bond elsewhere stays.
     */
    public void removeDummyBonds(Molecule molecule) {
        for (MolBond bond : molecule.getBondArray()) {
            if (bond.getType() == TEMPORARY_BOND_TYPE &&
                    bond.getAtom1().getAtno() == MolAtom.RGROUP_ATTACHMENT &&
                    bond.getAtom2().getAtno() == MolAtom.RGROUP_ATTACHMENT) {
                molecule.removeBond(bond);
            }
        }
    }

}
