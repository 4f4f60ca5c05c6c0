/*
 * Holds one substituent cut from a molecule, with parallel arrays that give, for each attachment,
 * the core atom index it was bonded to and that bond's order.
 */
package com.beldetia.markush.composer;

import beldetia.struc.Molecule;

final class DecompositionFragment {

    private final Molecule mol;
    /**
     * Sorted ascending and free of duplicates when built by DecompositionModel; index i matches
     * attachmentBondType[i].
     */
    private final int[] attachmentPos;
    private final int[] attachmentBondType;

    DecompositionFragment(Molecule mol, int[] attachmentPos, int[] attachmentBondType) {
        this.mol = mol;
        this.attachmentPos = attachmentPos;
        this.attachmentBondType = attachmentBondType;
    }

    Molecule getMol() {
        return mol;
    }

    int getAttachmentCount() {
        return attachmentPos.length;
    }

    int getAttachmentPosition(int i) {
        return attachmentPos[i];
    }

    int getAttachmentBondType(int i) {
        return attachmentBondType[i];
    }
}
