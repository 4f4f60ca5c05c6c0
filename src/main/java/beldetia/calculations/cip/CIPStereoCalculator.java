/*
 * Turns the raw stereo descriptors that CIPStereoRecognizer finds in a molecule graph into
 * descriptors with IUPAC values: R/S and r/s, E/Z and seqCis/seqTrans, P/M and p/m. The public
 * entry point works on a clone of the molecule. It expands contracted Sgroups, records which bonds
 * are double in the dearomatized form, re-aromatizes, and collects the raw descriptors into one
 * shared DigraphConstructor together with that double-bond set. CIPRules then ranks the ligands of
 * each descriptor on the digraph rooted at its stereo active part. The parity of the resulting
 * ligand order decides whether the raw parity or cis/trans value is flipped into the IUPAC label.
 * Tetrahedral and cis/trans results are written back into the constructor, so the order in which
 * descriptors are processed matters.
 */
package beldetia.calculations.cip;

import beldetia.calculations.cip.CIPRules.CIPOrderResult;
import beldetia.calculations.cip.recognizer.CIPStereoRecognizer;
import beldetia.calculations.cip.recognizer.CIPStereoUtil;
import beldetia.struc.AtropStereoDescriptor;
import beldetia.struc.AtropStereoIUPACDescriptor;
import beldetia.struc.AxialStereoDescriptor;
import beldetia.struc.AxialStereoIUPACDescriptor;
import beldetia.struc.BondType;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue;
import beldetia.struc.CisTransStereoDescriptor;
import beldetia.struc.CisTransStereoIUPACDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoActivePart;
import beldetia.struc.TetrahedralStereoDescriptor;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Calculates the {@link CIPStereoDescriptorIface} stereo 
 * descriptors for a molecule.
 *
 */
public class CIPStereoCalculator {
    
    /**
     * Same as
     * <code>calculateCIPStereoDescriptors(mol, true)</code>.
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(MoleculeGraph mol) {
        // Defaults to IUPAC mode, which skips the non-IUPAC cleanup in checkDescriptors.
        return calculateCIPStereoDescriptors(mol, true);
    }

    /**
     * Returns a collection of the CIP stereo descriptors of <code>mol</code>.
     * <p>
     * <b>Note:</b> The method works on a clone of the input molecule.
     * </p>
     *
     * @param mol the molecule to calculate the stereo descriptors
     * @param iupac if <code>iupac</code> is <code>true</code>, the calculator
     *        follows the IUPAC rules.
     * @return collection of the stereo descriptors.
     * @throws IllegalArgumentException if <code>mol</code> is a selectionMolecule
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(MoleculeGraph mol, boolean iupac) {
        // Selections are rejected before cloning, so the caller's molecule is never touched on
        // this path.
        if (mol instanceof SelectionMolecule) {
            throw new IllegalArgumentException("Cannot calculate stereo for selection.");
        }

        // clone for temporary modification (see later)
        MoleculeGraph clonedMol = mol.clone();
        
        // Only a Molecule can hold Sgroups. Expanding them on the clone lets the recognizer see
        // every atom, and the result is reconciled with the original molecule at the end.
        if (clonedMol instanceof Molecule && ((Molecule) clonedMol).hasContractedSgroup()) {
            ((Molecule) clonedMol).expandSgroups();
        }

        /* dearomatize if aromatic bonds are present */
        for (MolBond bond : clonedMol.getBondArray()) {
            // One aromatic bond is enough to trigger dearomatization, and the loop stops there. A
            // molecule without aromatic bonds keeps its bond types as drawn.
            if (bond.getBondType() == BondType.AROMATIC) {
                clonedMol.dearomatize();
                break;
            }
        }

        /* remember different double bond types */
        BitSet doubleBonds = new BitSet(clonedMol.getBondCount());
        // The set is indexed by bond index and captures the double bonds before aromatize() may
        // turn some of them back into aromatic bonds. It relies on aromatize() keeping the bond
        // indices unchanged.
        for (int bondIndex = 0; bondIndex < clonedMol.getBondCount(); bondIndex++) {
            if (clonedMol.getBond(bondIndex).getBondType() == BondType.DOUBLE) {
                doubleBonds.set(bondIndex);
            }
        }

        // after dearomatization we can aromatize back.
        clonedMol.aromatize();

        // A set, so equal descriptors collapse into one, and the returned order does not follow
        // the processing order.
        Set<CIPStereoDescriptorIface> calculatedDescriptors =
            new HashSet<>();

        /* descriptors of original representation*/
        Collection<CIPStereoDescriptorIface> descriptors =
            CIPStereoRecognizer.
                calculateCIPStereoDescriptorsWithoutInitialization
                    (clonedMol, EnumSet.allOf(CIPType.class), iupac);

        // graph invariants, used to order the descriptors below
        int[] grinv = new int[clonedMol.getAtomCount()];
        // The invariants are computed on the re-aromatized clone and read below only to order the
        // tetrahedral descriptors.
        clonedMol.getGrinv(grinv, 0);

        // Only in non-IUPAC mode are cis/trans descriptors without a qualifying double bond
        // rewritten as tetrahedral ones. This changes the recognizer's collection in place, so
        // that collection must be modifiable.
        if (!iupac) {
            checkDescriptors(descriptors, clonedMol);
        }

        // Builds the processing order. Because tetrahedral and cis/trans results are fed back into
        // the shared constructor, descriptors handled earlier can affect the ranking of later
        // ones.
        List<CIPStereoDescriptorIface>
            descriptorQueue =
            new ArrayList<>
                (descriptors.size());
        for (CIPStereoDescriptorIface descriptor : descriptors) {
            if (descriptor.getType() == CIPType.TETRAHEDRAL) {
                int[] ligands =
                    descriptor.getStereoActiveParts()
                        [0].getLigands();
                // Compares every pair of ligands. With invariants {5, 9, 5}, the first and third
                // match, so sameGrinv becomes true.
                boolean sameGrinv = false;
                for (int i = 0; i < ligands.length; i++) {
                    for (int j = i + 1; j < ligands.length; j++) {
                        if (grinv[ligands[i]] == grinv[ligands[j]]) {
                            sameGrinv = true;
                        }
                    }
                }
                // Each such descriptor is inserted at index 0, so these centers come first but in
                // reverse of the recognizer's order. All other descriptors keep their relative
                // order at the end.
                if (!sameGrinv) {
                    // ligands with all different invariants: queue them first
                    descriptorQueue.add(0, descriptor);
                } else
                    descriptorQueue.add(descriptor);
            } else {
                descriptorQueue.add(descriptor);
            }
        }

        // One constructor serves every descriptor. It receives the possibly rewritten descriptor
        // list and the double-bond set that was recorded before re-aromatization.
        DigraphConstructor
            constructor =
            new DigraphConstructor
                (clonedMol, descriptors,
                 doubleBonds);

        // Each type is dispatched to its own calculator. A type without a case adds nothing to the
        // result.
        for (CIPStereoDescriptorIface descriptor : descriptorQueue) {
            switch (descriptor.getType()) {
            case TETRAHEDRAL:
                calculatedDescriptors.
                    add(calculateTetrahedral
                            (clonedMol,
                             (TetrahedralStereoDescriptor) descriptor,
                             constructor));
                break;
            case CISTRANS:
                calculatedDescriptors.
                    add(calculateCisTrans
                            (clonedMol,
                             (CisTransStereoDescriptor) descriptor,
                             constructor));
                break;
            case AXIAL:
                calculatedDescriptors.
                    add(calculateAxial
                            (clonedMol,
                             (AxialStereoDescriptor) descriptor,
                             constructor));
                break;
            case ATROP:
                calculatedDescriptors.
                    add(calculateAtrop
                            (clonedMol,
                             (AtropStereoDescriptor) descriptor,
                             constructor));
                break;
            }
        }
        // The helper receives both the caller's molecule and the expanded clone, so descriptors
        // found inside Sgroups that were contracted in the input can be adjusted before they are
        // returned.
        CIPStereoUtil.handleDescriptorsInContractedSgroups(mol, clonedMol, calculatedDescriptors);
        return calculatedDescriptors;
    }
    
    /**
     * Removes each cis/trans descriptor whose two active atoms both lack a type-2 bond, not
     * counting a bond from phosphorus to oxygen or sulfur. Each removed descriptor is replaced by
     * tetrahedral descriptors built from the local parity of its two active atoms.
     */
    private static void checkDescriptors(Collection<CIPStereoDescriptorIface> descriptors,
            MoleculeGraph mol) {
        List<CIPStereoDescriptorIface> descriptorsToRemove = new LinkedList<>();
        for (CIPStereoDescriptorIface descriptor : descriptors) {
            if (descriptor.getType() == CIPType.CISTRANS) {
                int activeAtom1 = descriptor.getStereoActiveParts()[0].getStereoActiveAtom();
                int activeAtom2 = descriptor.getStereoActiveParts()[1].getStereoActiveAtom();
                boolean hasDoubleBond1 = false;
                boolean hasDoubleBond2 = false;
                MolAtom activeAtom = mol.getAtom(activeAtom1);
                for (MolBond molBond : activeAtom.getBondArray()) {
                    // Bonds of type 2 count here only when they are not a phosphorus–oxygen or
                    // phosphorus–sulfur bond, as judged by isPhosphate.
                    if (molBond.getType() == 2 && !isPhosphate(activeAtom, molBond)) {
                        hasDoubleBond1 = true;
                        break;
                    }
                }
                // The second atom is checked only when the first lacks such a bond. One qualifying
                // atom is enough to keep the descriptor.
                if (!hasDoubleBond1) {
                    activeAtom = mol.getAtom(activeAtom2);
                    for (MolBond molBond : activeAtom.getBondArray()) {
                        if (molBond.getType() == 2 && !isPhosphate(activeAtom, molBond)) {
                            hasDoubleBond2 = true;
                            break;
                        }
                    }
                    if (!hasDoubleBond2) {
                        descriptorsToRemove.add(descriptor);
                    }
                }
            }
        }
        // The removal happens after the loop, because changing the collection while iterating over
        // it would break the iteration.
        descriptors.removeAll(descriptorsToRemove);
        // Each removed descriptor yields up to two tetrahedral descriptors, one per active atom,
        // appended to the same collection.
        for (CIPStereoDescriptorIface cistrans : descriptorsToRemove) {
            int activeAtom1 = cistrans.getStereoActiveParts()[0].getStereoActiveAtom();
            int activeAtom2 = cistrans.getStereoActiveParts()[1].getStereoActiveAtom();
            int localParity1 = mol.getLocalParity(activeAtom1);
            int localParity2 = mol.getLocalParity(activeAtom2);
            convertCtToTetrahedral(descriptors, mol, activeAtom1, localParity1);
            convertCtToTetrahedral(descriptors, mol, activeAtom2, localParity2);
        }
    }

    /**
     * True only when the active atom has atomic number 15 and the bond partner has 8 or 16, that
     * is phosphorus bonded to oxygen or sulfur.
     */
    private static boolean isPhosphate(MolAtom activeAtom, MolBond molBond) {
        int otherAtomAtno = molBond.getOtherAtom(activeAtom).getAtno();
        return activeAtom.getAtno() == 15 && (otherAtomAtno == 8 || otherAtomAtno == 16);
    }

    /**
     * Builds a tetrahedral descriptor from a local parity of 0, 1 or 2. Any other parity adds
     * nothing.
     */
    private static void convertCtToTetrahedral(Collection<CIPStereoDescriptorIface> descriptors,
            MoleculeGraph mol, int activeAtom, int localParity) {
        TetrahedralStereoValue value = null;
        switch (localParity) {
        case 0:
            value = TetrahedralStereoValue.UNKNOWN;
            break;
        case 1:
            value = TetrahedralStereoValue.ODD;
            break;
        case 2:
            value = TetrahedralStereoValue.EVEN;
            break;
        default:
            break;
        }
        if (value != null) {
            // The ligands are every neighbor of the active atom, in the atom's own bond order and
            // translated to molecule indices.
            int[] ligandIndexes = new int[mol.getAtom(activeAtom).getBondCount()];
            for (int i = 0; i < ligandIndexes.length; i++) {
                ligandIndexes[i] = mol.indexOf(mol.getAtom(activeAtom).getLigand(i));
            }
            TetrahedralStereoDescriptor tetrahedral = new TetrahedralStereoDescriptor(value,
                    new StereoActivePart(activeAtom, ligandIndexes));
            descriptors.add(tetrahedral);
        }
    }

    /**
     * Axial descriptors are ranked through calculateAXCTStereoActiveParts. Their result is not
     * registered on the constructor.
     */
    static CIPStereoDescriptorIface calculateAxial(MoleculeGraph mol,
            AxialStereoDescriptor descriptor,
            DigraphConstructor constructor) {
        boolean[] flips =
            new boolean[]{false, false};
        boolean[] pseudoAsymmetric =
            new boolean[]{false, false};
        CIPRules cipRules = new CIPRules();
        StereoActivePart[] newStereoActiveParts =
            new StereoActivePart[2];

        boolean equality =
            calculateAXCTStereoActiveParts
                (mol, descriptor,
                 flips, pseudoAsymmetric,
                 cipRules, constructor,
                 newStereoActiveParts);

        // Each end of the axis flips the label when its top-ranked ligand is not listed first. For
        // example, flips {true, true} cancel out, while {true, false} give flip = true.
        boolean flip =
            flips[0] ^ flips[1];
        boolean isPseudoAsymmetric =
            pseudoAsymmetric[0] ^ pseudoAsymmetric[1];

        AxialStereoValue value =
            descriptor.getStereoValue();
        AxialStereoIUPACValue iupacValue =
            AxialStereoIUPACValue.UNKNOWN;
        // ODD maps to P without a flip and to M with one, and EVEN is the reverse. The lowercase
        // labels are used when exactly one end is pseudoasymmetric. With ODD, flip = true and no
        // pseudoasymmetry, the result is M.
        switch (value) {
        case ODD:
            iupacValue =
                    (flip)
                    ?
                    (isPseudoAsymmetric)
                    ?
                     AxialStereoIUPACValue.m
                     :
                     AxialStereoIUPACValue.M
                    :
                    (isPseudoAsymmetric)
                    ?
                     AxialStereoIUPACValue.p
                    :
                     AxialStereoIUPACValue.P;
            break;
        case EVEN:
            iupacValue =
                    (flip)
                    ?
                    (isPseudoAsymmetric)
                    ?
                     AxialStereoIUPACValue.p
                    :
                     AxialStereoIUPACValue.P
                    :
                    (isPseudoAsymmetric)
                    ?
                     AxialStereoIUPACValue.m
                    :
                     AxialStereoIUPACValue.M;

            break;
        case WIGGLY:
            iupacValue =
                AxialStereoIUPACValue.WIGGLY;
            break;
        }

        // Tied ligands make the label UNKNOWN. The reordered stereo active parts are still
        // reported.
        if (equality) {
            return
                new AxialStereoIUPACDescriptor
                    (AxialStereoIUPACValue.UNKNOWN,
                     descriptor.getCentralAtomIndex(),
                     newStereoActiveParts[0],
                     newStereoActiveParts[1]);
        }

        return
            new AxialStereoIUPACDescriptor
                (iupacValue,
                 descriptor.getCentralAtomIndex(),
                 newStereoActiveParts[0],
                 newStereoActiveParts[1]);

    }

    /**
     * Works like calculateAxial, but maps CIS and TRANS to E/Z and registers the result on the
     * constructor.
     */
    static CIPStereoDescriptorIface calculateCisTrans(MoleculeGraph mol,
            CisTransStereoDescriptor descriptor,
            DigraphConstructor constructor) {

        boolean[] flips =
            new boolean[]{false, false};
        boolean[] pseudoAsymmetric =
            new boolean[]{false, false};
        CIPRules cipRules = new CIPRules();
        StereoActivePart[] newStereoActiveParts =
            new StereoActivePart[2];

        boolean equality =
            calculateAXCTStereoActiveParts
                (mol, descriptor,
                 flips, pseudoAsymmetric,
                 cipRules, constructor,
                 newStereoActiveParts);

        boolean flip =
            flips[0] ^ flips[1];
        boolean isPseudoAsymmetric =
            pseudoAsymmetric[0] ^ pseudoAsymmetric[1];

        CisTransStereoValue value =
            descriptor.getStereoValue();
        CisTransStereoIUPACValue iupacValue =
            CisTransStereoIUPACValue.UNKNOWN;
        switch (value) {
        case CIS:
            iupacValue =
                    (flip)
                    ?
                    (isPseudoAsymmetric)
                    ?
                     CisTransStereoIUPACValue.seqTrans
                     :
                     CisTransStereoIUPACValue.E
                    :
                    (isPseudoAsymmetric)
                    ?
                     CisTransStereoIUPACValue.seqCis
                    :
                     CisTransStereoIUPACValue.Z;
            break;
        case TRANS:
            iupacValue =
                    (flip)
                    ?
                    (isPseudoAsymmetric)
                    ?
                     CisTransStereoIUPACValue.seqCis
                    :
                     CisTransStereoIUPACValue.Z
                    :
                    (isPseudoAsymmetric)
                    ?
                     CisTransStereoIUPACValue.seqTrans
                    :
                     CisTransStereoIUPACValue.E;
            break;
        case WIGGLY:
            iupacValue =
                CisTransStereoIUPACValue.WIGGLY;
            break;
        }

        // Ties override whatever label the switch chose, including WIGGLY.
        if (equality)
            iupacValue =
                CisTransStereoIUPACValue.UNKNOWN;

        CisTransStereoIUPACDescriptor
            cistransStereoDescriptor =
            new CisTransStereoIUPACDescriptor
                (iupacValue,
                 newStereoActiveParts[0],
                 newStereoActiveParts[1]);

        // The descriptor is registered under both double-bond atoms, even when its value is
        // UNKNOWN, so later rankings that use this constructor can see it.
        constructor.setCisTrans
            (newStereoActiveParts[0].getStereoActiveAtom(),
             cistransStereoDescriptor);
        constructor.setCisTrans
            (newStereoActiveParts[1].getStereoActiveAtom(),
             cistransStereoDescriptor);

        return cistransStereoDescriptor;

    }

    /**
     * Atropisomeric axes use the same ranking and flip logic as calculateAxial, without a central
     * atom index.
     */
    private static CIPStereoDescriptorIface calculateAtrop(MoleculeGraph mol,
            AtropStereoDescriptor descriptor,
            DigraphConstructor constructor) {
        boolean[] flips =
            new boolean[]{false, false};
        boolean[] pseudoAsymmetric =
            new boolean[]{false, false};
        CIPRules cipRules = new CIPRules();
        StereoActivePart[] newStereoActiveParts =
            new StereoActivePart[2];

        boolean equality =
            calculateAXCTStereoActiveParts
                (mol, descriptor,
                 flips, pseudoAsymmetric,
                 cipRules, constructor,
                 newStereoActiveParts);

        boolean flip =
            flips[0] ^ flips[1];
        boolean isPseudoAsymmetric =
            pseudoAsymmetric[0] ^ pseudoAsymmetric[1];

        AtropStereoValue value =
            descriptor.getStereoValue();
        AtropStereoIUPACValue iupacValue =
            AtropStereoIUPACValue.UNKNOWN;
        switch (value) {
        case ODD:
            iupacValue =
                    (flip)
                    ?
                    (isPseudoAsymmetric)
                    ?
                     AtropStereoIUPACValue.m
                     :
                     AtropStereoIUPACValue.M
                    :
                    (isPseudoAsymmetric)
                    ?
                     AtropStereoIUPACValue.p
                    :
                     AtropStereoIUPACValue.P;
            break;
        case EVEN:
            iupacValue =
                    (flip)
                    ?
                    (isPseudoAsymmetric)
                    ?
                     AtropStereoIUPACValue.p
                    :
                     AtropStereoIUPACValue.P
                    :
                    (isPseudoAsymmetric)
                    ?
                     AtropStereoIUPACValue.m
                    :
                     AtropStereoIUPACValue.M;

            break;
        case WIGGLY:
            iupacValue =
                AtropStereoIUPACValue.WIGGLY;
            break;
        }

        // As in calculateAxial, a tie yields UNKNOWN with the reordered parts.
        if (equality) {
            return
                new AtropStereoIUPACDescriptor
                    (AtropStereoIUPACValue.UNKNOWN,
                     newStereoActiveParts[0],
                     newStereoActiveParts[1]);
        }

        return
            new AtropStereoIUPACDescriptor
                (iupacValue,
                 newStereoActiveParts[0],
                 newStereoActiveParts[1]);
    }

    /**
     * Ranks the ligands at both ends of a two-part descriptor. Its results come back through the
     * caller's arrays: flips[i] and pseudoAsymmetric[i] for end i, and newStereoActiveParts[i]
     * holding the filtered order. The returned value is true if either end has tied ligands.
     */
    private static boolean calculateAXCTStereoActiveParts(
            MoleculeGraph mol,
            CIPStereoDescriptorIface descriptor,
            boolean[] flips,
            boolean[] pseudoAsymmetric,
            CIPRules cipRules,
            DigraphConstructor constructor,
            StereoActivePart[] newStereoActiveParts) {
        StereoActivePart[] stereoActiveParts =
            descriptor.getStereoActiveParts();
        int[] activeAtoms =
            new int[]
            {stereoActiveParts[0].getStereoActiveAtom(),
             stereoActiveParts[1].getStereoActiveAtom()};

        CIPObject[] graph =
            new CIPObject[2];

        graph[0] = constructor.getRoot(stereoActiveParts[0]);
        graph[1] = constructor.getRoot(stereoActiveParts[1]);

        boolean equality = false;

        for (int i = 0; i < graph.length; i++) {
            // The flag is reset before each end, so the pseudoasymmetry of the first end does not
            // carry over into the second.
            cipRules.pseudoAsymmetric = false;
            CIPOrderResult cipOrderResult =
                cipRules.calculateOrders
                (graph[i], constructor);

            pseudoAsymmetric[i] = cipRules.isPseudoAsymmetric();
            int[] ligandOrder = cipOrderResult.order;

            // A tie at either end is enough to make the whole descriptor's equality true.
            if (cipOrderResult.equality)
                equality = true;

            // The filtering happens before the flip test, so only indices below the atom count
            // take part in it.
            ligandOrder =
                getRealLigandOrder(mol, ligandOrder);

            // The first ligand is compared with the largest index, not with the first of the
            // original part. For example, {3, 7, 5} gives true because 7 is the largest, while {7,
            // 3, 5} gives false. An empty order never flips.
            flips[i] =
                ligandOrder.length > 0 &&
                ligandOrder[0] != Ints.max(ligandOrder);

            newStereoActiveParts[i] =
                new StereoActivePart
                    (activeAtoms[i], ligandOrder);
        }

        return equality;
    }



    /**
     * Labels one stereocenter. The ligand order from CIPRules is reduced to real atom indices, and
     * the parity of its permutation, with an unlabeled explicit hydrogen excluded, decides whether
     * the raw EVEN or ODD value is flipped.
     */
    static CIPStereoDescriptorIface calculateTetrahedral(MoleculeGraph mol,
            TetrahedralStereoDescriptor descriptor,
            DigraphConstructor constructor) {

        StereoActivePart[] stereoActiveParts =
            descriptor.getStereoActiveParts();
        int active =
            stereoActiveParts[0].getStereoActiveAtom();

        CIPObject[] graph =
            new CIPObject[1];
        graph[0] = constructor.getRoot(stereoActiveParts[0]);

        CIPRules cipRules = new CIPRules();
        CIPOrderResult cipOrderResult =
            cipRules.calculateOrders
            (graph[0], constructor);

        int[] ligandOrder = cipOrderResult.order;
        // On a tie, the method returns early with the unfiltered ligand order and no
        // explicit-hydrogen index, and nothing is registered on the constructor.
        if (cipOrderResult.equality) {
            return
                new TetrahedralStereoIUPACDescriptor
                    (TetrahedralStereoIUPACValue.UNKNOWN,
                     new StereoActivePart(active, ligandOrder));
        }

        // Drops entries that are not below the atom count before the inversions are counted.
        ligandOrder =
            getRealLigandOrder(mol, ligandOrder);

        int explHindex =
            descriptor.getExplicitHydrogenIndex();

        // An explicit hydrogen that carries a mass number is treated like any other ligand, so its
        // pairs also count as inversions.
        if (explHindex >= 0 &&
            mol.getAtom(explHindex).getMassno() > 0)
            explHindex = -1;

        // The permutation parity decides the flip. For example, {2, 0, 1} has the two inversions
        // (2,0) and (2,1), so there is no flip, while {1, 0, 2} has one inversion and flips.
        boolean flip =
            inversionCount(ligandOrder, explHindex) % 2 == 1;

        TetrahedralStereoValue value =
            descriptor.getStereoValue();

        TetrahedralStereoIUPACValue iupacValue =
            TetrahedralStereoIUPACValue.UNKNOWN;

        // EVEN maps to S without a flip and to R with one, and ODD is the reverse. Lowercase
        // labels are used when CIPRules reported pseudoasymmetry for this center.
        switch (value) {
        case EVEN:
            iupacValue =
                (flip)
                ?
                (cipRules.isPseudoAsymmetric())
                ?
                 TetrahedralStereoIUPACValue.r
                :
                 TetrahedralStereoIUPACValue.R
                :
                (cipRules.isPseudoAsymmetric())
                ?
                 TetrahedralStereoIUPACValue.s
                :
                 TetrahedralStereoIUPACValue.S;
            break;
        case ODD:
            iupacValue =
                (flip)
                ?
                (cipRules.isPseudoAsymmetric())
                ?
                 TetrahedralStereoIUPACValue.s
                :
                 TetrahedralStereoIUPACValue.S
                :
                (cipRules.isPseudoAsymmetric())
                ?
                 TetrahedralStereoIUPACValue.r
                :
                 TetrahedralStereoIUPACValue.R;
            break;
        case WIGGLY:
            iupacValue =
                TetrahedralStereoIUPACValue.WIGGLY;
            break;
        }

        TetrahedralStereoIUPACDescriptor
            tetrahedralStereoDescriptor =
            new TetrahedralStereoIUPACDescriptor
                (iupacValue,
                 new StereoActivePart(active, ligandOrder),
                 explHindex);

        // Registered under the root's index, so that later rankings built by this constructor can
        // use this center's label.
        constructor.setTetrahedral
            (graph[0].getIndex(),
             tetrahedralStereoDescriptor);

        return tetrahedralStereoDescriptor;
    }

    /**
     * Counts the inversions in the ligand order depending
     * on the ligand indexing given in <tt>ligandOrder</tt>.
     * Explicit hydrogen with <tt>explicitH</tt> index is not
     * counted.
     */
    static int inversionCount(final int[] ligandOrder,
            final int explicitH) {

        // Counts the pairs i < j with ligandOrder[i] > ligandOrder[j]. Any pair that contains the
        // value explicitH is skipped.
        int invCnt = 0;

        // This checks every pair, so it runs in quadratic time in the number of ligands, which is
        // small here. For example, {4, 2, 7} with explicitH = 2 gives 0, because the pair (4,2) is
        // skipped; with explicitH = -1 it gives 1.
        for (int i=0; i<ligandOrder.length-1; i++) {
            for (int j=i+1; j<ligandOrder.length; j++) {
                // ligand order is ascending
                if (ligandOrder[i] > ligandOrder[j] &&
                    ligandOrder[i] != explicitH &&
                    ligandOrder[j] != explicitH) {
                    invCnt++;
                }
            }
        }

        return invCnt;
    }

    /**
     * Keeps the original order and drops every index that is not below the atom count. For
     * example, with 10 atoms, {3, 12, 5} becomes {3, 5}.
     */
    private static int[] getRealLigandOrder(MoleculeGraph mol,
            int[] ligandOrder) {
        List<Integer> realLigands =
                new ArrayList<Integer>();
            for (int o : ligandOrder) {
                // The atom count is read again for each entry. Indices at or above it cannot name
                // an atom of mol.
                if (o < mol.getAtomCount())
                    realLigands.add(o);
            }
        ligandOrder = Ints.toArray(realLigands);
        return ligandOrder;
    }

}
