/*
 * Brings the attachment points of R-group member molecules into line with how the R-group is
 * attached in a scaffold. The scaffold's R atoms with the given index yield an array of reference
 * bond types, one per attachment. An R-group bridge instead yields two, one per bridged R-group.
 * Each member's attachment atoms are then trimmed to that count, and their bonds are retyped to
 * the reference types where the neighbour's free valence allows. Missing attachment points are
 * then added to an unambiguous atom, highest bond order first. fix runs all three steps, while
 * addAttachmentPoints only adds missing points.
 */
package com.beldetia.search.util.rgmol;

import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;
import beldetia.struc.sgroup.NoFreeAttachmentPointException;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public final class RgroupAttachmentFixer {
    private static final Logger logger = Logger.getLogger(RgroupAttachmentFixer.class.getName());

    /**
     * Graph invariant options passed to getGrinv when checking whether several candidate atoms are
     * equivalent.
     */
    private static final int GRINV_OPTIONS = 0x01 | 0x02 | 0x20;

    private RgroupAttachmentFixer() {}

    /**
     * Adds only missing attachment points, with strict reference lookup and valence check. Surplus
     * attachments and mismatched bond types are left as they are. Members whose attachments cannot
     * be read are skipped, and the per-member result is ignored.
     */
    public static void addAttachmentPoints(Molecule scaffold, int rgroupIdx, List<Molecule> members) {
        if (members.isEmpty()) {
            return;
        }
        final int[] refBondTypes = getReferenceBondTypes(scaffold, rgroupIdx, true);
        if (refBondTypes == null) {
            return;
        }
        for (Molecule member : members) {
            final MolAtom[] attachmentAtoms = collectAttachmentAtoms(member);
            if (attachmentAtoms != null) {
                addMissingAttachmentPoints(member, refBondTypes, true, attachmentAtoms);
            }
        }
    }

    /**
     * Returns true for an empty member list and false when no reference bond types can be derived.
     * Otherwise it returns true only if every member was fixed. A failing member keeps whatever
     * changes were made before its failing step.
     */
    public static boolean fix(Molecule scaffold, int rgroupIdx, List<Molecule> members, boolean strict, boolean strictValenceCheck) {
        if (members.isEmpty()) {
            return true;
        }
        final int[] refBondTypes = getReferenceBondTypes(scaffold, rgroupIdx, strict);
        if (refBondTypes == null) {
            return false;
        }
        boolean allFixed = true;
        for (Molecule member : members) {
            allFixed &= fixMember(member, refBondTypes, strictValenceCheck);
        }
        return allFixed;
    }

    /**
     * For a bridge, both ends must each have exactly one attachment bond. The result then has two
     * entries, the first R-group's type before the second's. Any other bridge shape gives null.
     */
    private static int[] getReferenceBondTypes(Molecule scaffold, int rgroupIdx, boolean strict) {
        final RgroupBridgeId bridgeId = findRgroupBridgeId(scaffold, rgroupIdx);
        if (bridgeId != null) {
            final int[] bt1 = getReferenceBondTypes1(scaffold, bridgeId.getRgroupId1(), strict);
            final int[] bt2 = getReferenceBondTypes1(scaffold, bridgeId.getRgroupId2(), strict);
            return bt1 != null && bt1.length == 1 && bt2 != null && bt2.length == 1
                    ? Ints.concat(bt1, bt2)
                    : null;
        }
        return getReferenceBondTypes1(scaffold, rgroupIdx, strict);
    }

    /**
     * Returns null when no R atom carries the index. In strict mode every R atom with the index
     * must give an equal bond-type array; otherwise the longest array wins, the first found on
     * ties. The result is rejected if it holds any type other than single, double, triple or
     * aromatic.
     */
    private static int[] getReferenceBondTypes1(Molecule scaffold, int rgroupIdx, boolean strict) {
        int[] refBondTypes = null;
        for (MolAtom atom : scaffold.getAtomArray()) {
            if (atom.getAtno() == MolAtom.RGROUP && atom.getRgroup() == rgroupIdx) {
                if (refBondTypes == null) {
                    refBondTypes = RgroupAttachmentChecker.collectAttachmentBondTypes(atom);
                } else {
                    final int[] bondTypes = RgroupAttachmentChecker.collectAttachmentBondTypes(atom);
                    if (strict && !Arrays.equals(bondTypes, refBondTypes)) {
                        return null; // Inconsistent definition of the same rgroup
                    }
                    if (!strict && bondTypes.length > refBondTypes.length) {
                        refBondTypes = bondTypes;
                    }
                }
            }
        }
        if (refBondTypes != null) {
            for (int bt : refBondTypes) {
                if (!isChemicalBond(bt)) {
                    return null; // Structural bond types are not allowed
                }
            }
        }
        return refBondTypes;
    }

    /**
     * Only an RgMolecule can hold bridges. The R-group id is first turned into its index, which is
     * what the bridge lookup takes.
     */
    private static RgroupBridgeId findRgroupBridgeId(Molecule scaffold, int rgroupId) {
        if (scaffold instanceof RgMolecule) {
            final RgMolecule rgMol = (RgMolecule)scaffold;
            return rgMol.findRgroupBridgeId(rgMol.findRgroupIndex(rgroupId));
        }
        return null;
    }

    /**
     * Surplus attachments are removed before retyping, so adjustBondTypes only sees the reference
     * count. Retyping can fail before any new attachment point is added.
     */
    private static boolean fixMember(Molecule member, int[] refBondTypes, boolean strictValenceCheck) {
        MolAtom[] attachmentAtoms = collectAttachmentAtoms(member);
        if (attachmentAtoms == null) {
            return false;
        }

        attachmentAtoms = removeSuperflousAttacmentAtoms(member, attachmentAtoms, refBondTypes.length);

        if (!adjustBondTypes(refBondTypes, strictValenceCheck, attachmentAtoms)) {
            return false;
        }

        return addMissingAttachmentPoints(member, refBondTypes, strictValenceCheck, attachmentAtoms);
    }

    /**
     * The library's IllegalArgumentException is logged at finest level and reported as null, which
     * callers treat as a member that cannot be handled.
     */
    private static MolAtom[] collectAttachmentAtoms(Molecule member) {
        try {
            return MolImportUtil.getAttachments(member);
        } catch (IllegalArgumentException e) {
            logger.finest(e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the first refAttachmentCount attachment atoms and deletes the rest from the member.
     * Example: four attachment atoms against two reference types removes the third and fourth and
     * returns a two-element array.
     */
    private static MolAtom[] removeSuperflousAttacmentAtoms(Molecule member, MolAtom[] attachmentAtoms, int refAttachmentCount) {
        if (attachmentAtoms.length > refAttachmentCount) {
            for (int i = refAttachmentCount; i < attachmentAtoms.length; ++i) {
                member.removeAtom(attachmentAtoms[i]);
            }
            attachmentAtoms = Arrays.copyOf(attachmentAtoms, refAttachmentCount);
        }
        return attachmentAtoms;
    }

    /**
     * Each attachment atom must have exactly one bond. A differing bond is retyped only when it is
     * chemical and the reference order fits within its current order plus the neighbour's free
     * valence. Example: a neighbour with two implicit hydrogens has free valence 2.5, so its bond
     * order can rise by up to two.
     */
    private static boolean adjustBondTypes(int[] refBondTypes, boolean strictValenceCheck, MolAtom[] attachmentAtoms) {
        final int commonAttachmentCount = Math.min(refBondTypes.length, attachmentAtoms.length);
        for (int i = 0; i < commonAttachmentCount; ++i) {
            final MolAtom atom = attachmentAtoms[i];
            if (atom.getBondCount() != 1) {
                return false; // The attachment point is invalid
            }
            final MolBond bond = atom.getBond(0);
            final int bondType = bond.getType();
            if (bondType != refBondTypes[i]) {
                final double freeValence = getFreeValence(bond.getOtherAtom(atom), strictValenceCheck);
                if (isChemicalBond(bondType) && getBondOrder(refBondTypes[i]) <= getBondOrder(bondType) + freeValence) {
                    bond.setType(refBondTypes[i]);
                } else { // The attachment point is invalid
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Missing attachments are the positions from the common count up to the reference count.
     * Position i gets attachment point number i + 1 with its reference bond type. Fails if a point
     * has no candidate, the candidates are not all graph-equivalent, or the library finds no free
     * attachment point. Points added before a failure stay on the member.
     */
    private static boolean addMissingAttachmentPoints(Molecule member, int[] refBondTypes, boolean strictValenceCheck, MolAtom[] attachmentAtoms) {
        final int commonAttachmentCount = Math.min(refBondTypes.length, attachmentAtoms.length);
        final int refAttachmentCount = refBondTypes.length;

        if (commonAttachmentCount < refAttachmentCount) {
            // Gathered once, before any point is added, so newly added attachment atoms never
            // become candidates.
            final List<MolAtom> atoms = collectNonAttachmentAtoms(member);

            // Add highest bond order APs first
            for (int bondType : new int[] { MolBond.TRIPLE, MolBond.DOUBLE, MolBond.AROMATIC, MolBond.SINGLE }) {
                for (int i = commonAttachmentCount; i < refAttachmentCount; ++i) {
                    if (refBondTypes[i] == bondType) {
                        // Recomputed for each missing point against the current state of the
                        // member.
                        final List<MolAtom> candidates = collectAttachmentCandidates(atoms, bondType, strictValenceCheck);
                        // With several candidates the first is used only if all share the same
                        // graph invariant, so the choice does not depend on atom order.
                        if (!candidates.isEmpty() && haveSameGraphInvariants(candidates, member)) {
                            try {
                                MolImportUtil.addCleanedRgroupAttachmentPoint(candidates.get(0), i + 1, bondType);
                            } catch (NoFreeAttachmentPointException e) {
                                logger.finest(e.getMessage());
                                return false;
                            }
                        } else { // No unambiguous atom to attach to
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static boolean isChemicalBond(int bondType) {
        return bondType == MolBond.SINGLE
                || bondType == MolBond.DOUBLE
                || bondType == MolBond.TRIPLE
                || bondType == MolBond.AROMATIC;
    }

    /**
     * Bond type codes from SINGLE through TRIPLE serve as their own order. Any other code counts
     * as 1.5.
     */
    private static double getBondOrder(int bondType) {
        return bondType >= MolBond.SINGLE && bondType <= MolBond.TRIPLE ? bondType : 1.5;
    }

    /**
     * Only atomic numbers 1 to 109 count as chemical.
     */
    private static boolean isChemicalAtom(MolAtom atom) {
        return atom.getAtno() >= 1 && atom.getAtno() <= 109;
    }

    /**
     * Free valence is the implicit H count plus 0.5, so an aromatic order of 1.5 fits an atom with
     * one implicit H (1.5 ≤ 1.5). A hydrogen allows one bond only while it has none. Without the
     * check, or for a non-chemical atom, 100.0 lets any bond order pass.
     */
    private static double getFreeValence(MolAtom atom, boolean valenceCheck) {
        if (valenceCheck && isChemicalAtom(atom)) {
            if (atom.getAtno() == 1) {
                return atom.getBondCount() == 0 ? 1 : 0; // H atom can have max one bond
            } else {
                return atom.getImplicitHcount() + 0.5;
            }
        }
        return 100.0;
    }

    /**
     * Every atom that is not an R-group attachment atom is a possible site for a new attachment
     * point.
     */
    private static List<MolAtom> collectNonAttachmentAtoms(Molecule member) {
        final List<MolAtom> result = new ArrayList<>();
        for (int i = 0; i < member.getAtomCount(); ++i) {
            final MolAtom atom = member.getAtom(i);
            if (atom.getAtno() != MolAtom.RGROUP_ATTACHMENT) {
                result.add(atom);
            }
        }
        return result;
    }

    /**
     * A lone atom is judged with the caller's valence setting. With several atoms the valence
     * check is always applied, so a non-chemical atom still passes but a saturated chemical atom
     * is dropped.
     */
    private static List<MolAtom> collectAttachmentCandidates(List<MolAtom> atoms, int bondType, boolean strictValenceCheck) {
        if (atoms.size() == 1) {
            final MolAtom atom = atoms.get(0);
            return getBondOrder(bondType) <= getFreeValence(atom, strictValenceCheck) ? atoms : Collections.<MolAtom>emptyList();
        }

        final List<MolAtom> candidates = new ArrayList<>();
        for (MolAtom atom : atoms) {
            if (getBondOrder(bondType) <= getFreeValence(atom, true)) {
                candidates.add(atom);
            }
        }
        return candidates;
    }

    /**
     * A single candidate is trivially unambiguous. Otherwise graph invariants are computed over
     * the whole member, and every candidate must match the first one's value.
     */
    private static boolean haveSameGraphInvariants(List<MolAtom> candidates, Molecule member) {
        if (candidates.size() == 1) {
            return true;
        }

        final int[] grInv = new int[member.getAtomCount()];
        member.getGrinv(grInv, GRINV_OPTIONS);

        final int gi = grInv[member.indexOf(candidates.get(0))];

        for (MolAtom atom : candidates) {
            if (grInv[member.indexOf(atom)] != gi) {
                return false;
            }
        }
        return true;
    }
}
