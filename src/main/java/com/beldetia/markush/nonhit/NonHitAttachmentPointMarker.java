package com.beldetia.markush.nonhit;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.overlap.OverlapUtils;
import com.beldetia.markush.util.FragmentModelUtils;

import java.util.List;

/**
 * The purpose of this class is saving and restoring attachments points on
 * molecule atoms while the {@link FragmentModel} is processed by the
 * {@link NonHitAnalyzer}.
 */
public class NonHitAttachmentPointMarker {

    /**
     * Holds a comma-separated list of "order:bondType" entries, e.g. "1:1,2:2" for two attachment
     * points on one atom.
     */
    private static final String PROP_ATTACHMENT_POINTS = "nonhitAttachmentPoints";

    /**
     * Stores the order and bond type of each singly bonded attachment point
     * atom as a property on its neighboring atom.
     * 
     * @param fragModel
     *            A {@link FragmentModel}.
     */
    public static void storeAttachmentData(final FragmentModel fragModel) {
        List<MolAtom> attachmentAtoms = FragmentModelUtils.collectAtoms(
                fragModel, MolAtom.RGROUP_ATTACHMENT);
        for (MolAtom attAtom : attachmentAtoms) {

            // Only attachment atoms with exactly one bond are recorded; others are skipped and
            // cannot be restored.
            if (attAtom.getBondCount() == 1) {
                String attData = attAtom.getRgroupAttachmentPointOrder() + ":"
                        + attAtom.getBond(0).getType();
                MolAtom atom = attAtom.getLigand(0);

                // Several attachment points can hang on the same neighbor, so entries are appended
                // rather than overwritten.
                if (atom.getProperty(PROP_ATTACHMENT_POINTS) == null) {
                    atom.putProperty(PROP_ATTACHMENT_POINTS, attData);
                } else {
                    String previousValue = (String) atom
                            .getProperty(PROP_ATTACHMENT_POINTS);

                    atom.putProperty(PROP_ATTACHMENT_POINTS, previousValue
                            + "," + attData);
                }
            }
        }
    }

    /**
     * Restores the attachment points on the atoms of a Markush fragment
     * represented by a {@link Molecule}.
     * 
     * @param fragment
     *            A {@link Molecule} which represents an actual enumeration
     *            result of a {@link FragmentModel}.
     */
    public static void restoreAttachmentPoints(final Molecule fragment) {
        // Expects the property format written by storeAttachmentData; a malformed entry makes
        // parseInt throw.
        for (MolAtom atom : fragment.getAtomArray()) {
            String propValue = (String) atom
                    .getProperty(PROP_ATTACHMENT_POINTS);
            if (propValue != null) {

                for (String attPointDef : propValue.split(",")) {
                    int pos = attPointDef.indexOf(':');
                    int order = Integer.parseInt(attPointDef.substring(0, pos));
                    int bondType = Integer.parseInt(attPointDef
                            .substring(pos + 1));
                    // Each entry adds one attachment point with its stored order and bond type,
                    // e.g. "2:1" gives order 2 with bond type 1.
                    atom.addRgroupAttachmentPoint(order, bondType);
                }
            }

        }
    }
    
    /**
     * Must run on the result so the marker property does not leak into returned structures.
     */
    public static void removeMarkerProperties(final FragmentModel result) {
        OverlapUtils.removeProperties(result, PROP_ATTACHMENT_POINTS);
    }
}
