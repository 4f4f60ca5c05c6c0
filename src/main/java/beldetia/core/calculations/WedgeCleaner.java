/*
 * Chooses which single bonds around stereocentres get wedge flags, orients them, and steps their
 * wedge values until the parity computed from the drawing matches the requested parity. Candidate
 * bonds are ranked by a packed integer key built from terminal, chain, ring-size, bridge and
 * element criteria, and the top bond is reoriented so the centre is its first atom. For clusters,
 * setupStereoBonds runs first, and its per-atom bond arrays and twoWedge flags feed setStereoAtoms
 * and setupSecondWedge. The public methods compare a molecule with a stereo-cleaned clone to
 * report or copy back wedges, then rearrange bonds flagged 48 on parity-3 centres.
 */
package beldetia.core.calculations;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Holds static helpers only, with no fields, so every change goes through the bonds and arrays
 * passed in.
 */
public class WedgeCleaner {

    /**
     * Clears the 0x30 wedge bits of every bond touching each listed atom; a bond shared by two
     * listed atoms is simply cleared twice.
     */
    static void clearWedges(MoleculeGraph mol, int... cluster) {
        for (int idx : cluster) {
            for (MolBond bond : mol.getAtom(idx).getBondArray()) {
                bond.setFlags(0, 48);
            }
        }
    }

    /**
     * Makes atom the first atom of bond. When it is not, the bond is swapped, the swap entry for
     * bondIdx (if an array is given) is toggled so callers can track net reversals, and the wedge
     * values 16 and 32 are exchanged while 0 and 48 stay. A bond that already starts at atom is
     * left untouched.
     */
    private static void swapBond(MolAtom atom, MolBond bond, int bondIdx, boolean[] swap) {
        if (atom != bond.getAtom1()) {
            bond.swap();
            if (swap != null) {
                swap[bondIdx] = !swap[bondIdx];
            }

            int wedgeFlags = bond.getFlags() & 0x30;
            if (wedgeFlags == 16) {
                bond.setFlags(32, 48);
            } else if (wedgeFlags == 32) {
                bond.setFlags(16, 48);
            }
        }

    }

    /**
     * Clears the wedge bits, optionally orients the bond from the atom, then advances stepWedge
     * until the atom's local parity equals parity, with 3 treated as 0 on both sides. With
     * wedgeStart false the cleared state is tested first, so parity 0 can succeed with no wedge;
     * with true, one step is taken before the first test.
     */
    private static boolean setWedge(int idx, MolBond bond, int parity, MoleculeGraph mol, boolean[] swap, boolean wedgeStart) {
        MolAtom atom = mol.getAtom(idx);
        parity = parity == 3 ? 0 : parity;

        bond.setFlags(0, 48);

        if (swap != null) {
            swapBond(atom, bond, mol.indexOf(bond), swap);
        }
        boolean step = !wedgeStart || bond.stepWedge();
        int localParity = mol.getLocalParity(idx);
        localParity = localParity == 3 ? 0 : localParity;
        boolean failure;
        // Example: target 1 with local 2 after clearing means the loop steps once; if local
        // becomes 1, failure is false and true is returned, but if stepWedge returns false while
        // they still differ, false is returned.
        while ((failure = parity != localParity) && step) {
            step = bond.stepWedge();
            localParity = mol.getLocalParity(idx);
            localParity = localParity == 3 ? 0 : localParity;
        }
        return !failure;
    }

    /**
     * True only when atom is the bond's first atom and the wedge bits hold 16 or 32; bonds with 0
     * or 48 do not count.
     */
    private static boolean isUpDownBond(MolBond bond, MolAtom atom) {
        if (bond.getAtom1() != atom) {
            return false;
        } else {
            int wedgeFlags = bond.getFlags() & 0x30;
            if (wedgeFlags != 16 && wedgeFlags != 32) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clears every 16/32 wedge that starts at the atom before re-setting any, so each re-set sees
     * only the wedges already redone; each is then stepped again with a forced first step. Returns
     * false when the atom has no such wedge or any re-set misses the parity.
     */
    private static boolean flipWedges(int idx, int parity, MoleculeGraph mol) {
        MolAtom atom = mol.getAtom(idx);
        int wedgeCount = 0;
        int bondCount = atom.getBondCount();
        int[] wedgeIdxTmp = new int[bondCount];

        for (int i = 0; i < bondCount; ++i) {
            MolBond bond = atom.getBond(i);
            if (isUpDownBond(bond, atom)) {
                wedgeIdxTmp[wedgeCount] = i;
                bond.setFlags(0, 48);
                ++wedgeCount;
            }
        }

        // wedgeIdxTmp is sized for all bonds, and only its first wedgeCount entries are kept.
        int[] wedges = new int[wedgeCount];
        System.arraycopy(wedgeIdxTmp, 0, wedges, 0, wedgeCount);
        boolean success = wedgeCount > 0;

        for (int i = 0; i < wedgeCount; ++i) {
            MolBond bond = atom.getBond(wedges[i]);
            success &= setWedge(idx, bond, parity, mol, null, true);
        }

        return success;
    }

    /**
     * Variant that tests the current state before any step, so having no wedge at all can already
     * satisfy the parity.
     */
    private static boolean setWedge(int idx, MolBond bond, int parity, MoleculeGraph mol, boolean[] swap) {
        return setWedge(idx, bond, parity, mol, swap, false);
    }

    /**
     * Walks ctab[idx] in step with atom.getBond(i), so ligand i must be the far atom of bond i.
     * With useActualWedges, only wedges starting at the atom are counted. An atom without four
     * ligands that has more than one wedge yields null. If any wedge exists, the first wedged bond
     * to a ligand whose parityType bit 0 is clear is cleared and returned, or null if there is
     * none; that search ignores direction. With no wedge, the priority ranking decides.
     */
    static MolBond locateFirstBondForParitySettings(MoleculeGraph molecule, int idx, int[][] ctab,
                                                    int[] parityType,
                                                    boolean[] isRingBond, boolean[] isBridgeAtom, int[] atomInSmallestRing, boolean useActualWedges) {
        MolAtom atom = molecule.getAtom(idx);
        int[] ligands = ctab[idx];
        int wedgeCount = 0;
        for (int i = 0; i < ligands.length; i++) {
            MolBond bond = atom.getBond(i);
            if ((bond.getFlags() & 0x30) != 0 && (!useActualWedges || bond.getAtom1() == atom)) {
                wedgeCount++;
            }
        }
        if (ligands.length != 4 && wedgeCount > 1) {
            return null;
        }
        if (wedgeCount >= 1) {
            for (int i = 0; i < ligands.length; i++) {
                int ligandIdx = ligands[i];
                MolBond bond = atom.getBond(i);
                if ((parityType[ligandIdx] & 1) == 0 && (bond.getFlags() & 0x30) != 0) {
                    bond.setFlags(0, 48);
                    return bond;
                }
            }

            return null;
        } else {
            return locateBondAccordingToPriority(molecule, null, atom, parityType, isRingBond, isBridgeAtom,
                    atomInSmallestRing);
        }
    }

    /**
     * Candidates are bonds other than ex with getType() 1 and none of the 0x3f0 flag bits set.
     * Only the top-ranked candidate is oriented from atom, with no swap record; null comes back
     * when no bond qualifies.
     */
    static MolBond locateBondAccordingToPriority(MoleculeGraph m, MolBond ex, MolAtom atom, int[] parityType,
                                                 boolean[] isRingBond, boolean[] isBridgeAtom, int[] atomInSmallestRing) {
        IntVector ligandIdxArray = new IntVector(4);

        for (int i = 0; i < atom.getBondCount(); ++i) {
            MolBond bond = atom.getBond(i);
            if (bond != ex && bond.getType() == 1 && (bond.getFlags() & 0x3f0) == 0) {
                ligandIdxArray.add(i);
            }
        }

        MolBond[] bondAccordingToPriority = getBondAccordingToPriority(
                isBridgeAtom, parityType, atomInSmallestRing, null, m, isRingBond, m.indexOf(atom), ligandIdxArray, true);

        if (bondAccordingToPriority.length == 0) {
            return null;
        }

        return bondAccordingToPriority[0];
    }

    /**
     * Counts ligands whose atomic number is not 1, and fewer than two means terminal. A methyl
     * carbon bonded to the centre and three hydrogens counts one and is terminal.
     */
    private static boolean seemsTerminal(MolAtom atom) {
        int nonHydrogenLigand = 0;
        for (int i = 0; i < atom.getBondCount(); ++i) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand.getAtno() != 1) {
                nonHydrogenLigand++;
            }
        }
        return nonHydrogenLigand < 2;
    }

    /**
     * Brings atom i's drawn parity in line with parity[i]. On a mismatch in only-first-atom mode,
     * existing wedges are re-stepped first. Failing that, a first bond is located, plus a second
     * one when needed and the target is non-zero, and each is marked in usedBonds and stepped.
     * When the parities already agree and are positive, a lone wedge starting at the atom may get
     * a companion. Returns false when no bond is found, when not in only-first-atom mode, or when
     * stepping fails.
     */
    static boolean setParityUsingActualWedges(int i, MoleculeGraph mol, int[] parity, int[] stereoInfo,
                                              boolean[] isRingBond, boolean[] isBridgeAtom,
                                              int[] atomInSmallestRing, boolean[] bondSwap, int[] ringCount,
                                              BitSet usedBonds) {

        boolean useOnlyFirstAtom = mol.isOnlyFirstAtomInStereoCalculation();
        MolAtom atom = mol.getAtom(i);
        int[][] ctab = mol.getCtab();
        int atomParity = parity[i];
        // Parity 3 is folded to 0 on both sides, so those two values compare equal.
        atomParity = atomParity == 3 ? 0 : atomParity;
        int localAtomParity = mol.getLocalParity(i);
        localAtomParity = localAtomParity == 3 ? 0 : localAtomParity;

        if (atomParity != localAtomParity) {
            if (useOnlyFirstAtom && flipWedges(i, atomParity, mol)) {
                return true;
            }

            MolBond bond = locateFirstBondForParitySettings(mol, i, ctab, stereoInfo, isRingBond, isBridgeAtom,
                    atomInSmallestRing, useOnlyFirstAtom);

            // The search has already run here, so the returned bond may have had its wedge bits
            // cleared or been reoriented even when false is returned.
            if (bond == null || !useOnlyFirstAtom) {
                return false;
            }

            usedBonds.set(mol.indexOf(bond));
            MolBond bond2 = null;
            if (secondWedgeneeded(i, ringCount, atom)) {
                if (atomParity != 0) {
                    bond2 = locateNextBondForParitySettings(mol, bond, i, ctab, stereoInfo, isRingBond,
                            isBridgeAtom, atomInSmallestRing);

                }
            }

            // The first wedge is tested before any step; the second, with wedgeStart true, always
            // takes at least one step first.
            if (!setWedge(i, bond, atomParity, mol, bondSwap)) {
                return false;
            }

            if (bond2 != null) {
                usedBonds.set(mol.indexOf(bond2));
                if (!setWedge(i, bond2, atomParity, mol, bondSwap, true)) {
                    return false;
                }
            }
        } else if (atomParity > 0) {

            // The companion's setWedgeLocal result is not checked, so this branch returns true
            // even if no step matched.
            if (useOnlyFirstAtom) {
                List<MolBond> wedges = getWedgesWithNarrowEnd(atom);

                if (wedges.size() == 1) {
                    MolBond bond = wedges.get(0);
                    MolBond bond2 = null;
                    if (secondWedgeneeded(i, ringCount, atom)) {
                        bond2 = locateBondAccordingToPriority(mol, bond, mol.getAtom(i), stereoInfo, isRingBond,
                                isBridgeAtom, atomInSmallestRing);
                    }
                    if (bond2 != null) {
                        usedBonds.set(mol.indexOf(bond2));
                        setWedgeLocal(bond2, atomParity, atom, ringCount, mol);
                    }
                }
            }
        }

        return true;
    }

    /**
     * A second wedge is wanted only for atoms with exactly four bonds that ringCount places in
     * fewer than two rings.
     */
    static boolean secondWedgeneeded(int i, int[] ringCount, MolAtom atom) {
        return atom.getBondCount() == 4 && ringCount[i] < 2;
    }

    /**
     * Collects bonds with non-zero wedge bits (48 included) whose first atom is atom, walking from
     * the last bond to the first, so the list is in reverse bond order.
     */
    static List<MolBond> getWedgesWithNarrowEnd(MolAtom atom) {
        List<MolBond> wedgeBonds = new ArrayList<MolBond>();

        for (int i = atom.getBondCount() - 1; i >= 0; --i) {
            MolBond bond = atom.getBond(i);
            int wedgeFlags = bond.getFlags() & 0x30;
            if (wedgeFlags == 0) {
                continue;
            }

            if (bond.getAtom1() != atom) {
                continue;
            }

            wedgeBonds.add(bond);
        }

        return wedgeBonds;
    }

    /**
     * Clears the wedge bits first. Parity 0 leaves the bond plain and succeeds, and parity 3 sets
     * the value 48. Any other parity orients the bond from atom and steps at least once, testing
     * Parity.localParityTH after each step, and returns false if the steps run out first. No swap
     * record is kept here.
     */
    static boolean setWedgeLocal(MolBond bond, int parity, MolAtom atom, int[] rc, MoleculeGraph m) {
        bond.setFlags(0, 48);
        if (parity == 0) {
        } else if (parity != 3) {
            if (bond.getAtom1() != atom) {
                bond.swap();
            }

            boolean step;
            int localParity;
            boolean failure;
            do {
                step = bond.stepWedge();
                localParity = Parity.localParityTH(m, atom, rc, true);
                localParity = localParity == 3 ? 0 : localParity;
            } while ((failure = parity != localParity) && step);

            if (failure) {
                return false;
            }
        } else {
            bond.setFlags(48, 48);
        }

        return true;
    }

    /**
     * Works like the first-bond search but skips ex: the first wedged bond to a ligand with
     * stereoInfo bit 0 clear is cleared and returned, and otherwise the priority ranking,
     * excluding ex, decides. The same ctab and getBond index alignment is assumed.
     */
    static MolBond locateNextBondForParitySettings(MoleculeGraph mol, MolBond ex, int idx, int[][] ctab,
                                                   int[] stereoInfo, boolean[] isRingBond, boolean[] isBridgeAtom,
                                                   int[] atomInSmallestRing) {
        MolAtom atom = mol.getAtom(idx);
        int[] ligands = ctab[idx];

        for (int i = 0; i < ligands.length; i++) {
            int ligand = ligands[i];
            MolBond bond = atom.getBond(i);
            if (bond == ex) {
                continue;
            }

            if ((stereoInfo[ligand] & 1) == 0 && (bond.getFlags() & 0x30) != 0) {
                bond.setFlags(0, 48);
                return bond;
            }
        }

        return locateBondAccordingToPriority(mol, ex, atom, stereoInfo, isRingBond, isBridgeAtom,
                atomInSmallestRing);
    }

    /**
     * For each cluster atom, collects its unclaimed single bonds, ranks them and orients all of
     * them from the atom, recording reversals in swap; row i matches cluster[i]. usedbonds spans
     * the whole loop, so a bond between two cluster atoms belongs only to the earlier one. When
     * not in only-first-atom mode, bonds to ligands of parity 3 are skipped.
     */
    static MolBond[][] setupStereoBonds(int[] cluster, boolean[] isBridgeAtom, int[] parityType, int[] ringCount,
                                        int[] atomInSmallestRing, int[] parity, boolean[] swap,
                                        boolean[] twoWedge, MoleculeGraph m, int[][] ctab,
                                        BondTable btab, boolean[] isRingBond) {
        boolean useOnlyFirstAtom = m.isOnlyFirstAtomInStereoCalculation();
        MolBond[][] bondArray = new MolBond[cluster.length][];
        boolean[] usedbonds = new boolean[m.getBondCount()];
        for (int i = 0; i < cluster.length; ++i) {
            int atomIndex = cluster[i];
            IntVector ligandIdxWithPossibleWedges = new IntVector(4);
            MolAtom atom = m.getAtom(atomIndex);
            int[] atomLigandIndexes = ctab[atomIndex];
            int chainLigandNo = 0;
            for (int j = 0; j < atomLigandIndexes.length; j++) {
                int ligandIndex = atomLigandIndexes[j];
                int bondIdx = btab.getBondIndex(atomIndex, ligandIndex);
                MolBond bond = atom.getBond(j);
                if (bond.getType() == 1 && !usedbonds[bondIdx] && (useOnlyFirstAtom || parity[ligandIndex] != 3)) {
                    ligandIdxWithPossibleWedges.add(j);
                    usedbonds[bondIdx] = true;
                }
            }

            // chainLigandNo counts ligands with ringCount 0. An atom with parity not 3, four
            // ligands and two or more chain ligands gets twoWedge[i]; a ring atom with one chain
            // ligand does not.
            for (int j = 0; j < atomLigandIndexes.length; ++j) {
                int ligandIndex = atomLigandIndexes[j];
                if (ringCount[ligandIndex] == 0) {
                    ++chainLigandNo;
                }
            }

            MolBond[] tmp = getBondAccordingToPriority(isBridgeAtom, parityType, atomInSmallestRing, swap, m,
                    isRingBond, atomIndex, ligandIdxWithPossibleWedges, false);
            bondArray[i] = tmp;
            twoWedge[i] = parity[atomIndex] != 3 && atomLigandIndexes.length == 4 && chainLigandNo > 1;
        }

        return bondArray;
    }

    /**
     * Builds one sort key per candidate by OR-ing bit fields, highest first: 0x100000 for a
     * terminal ligand with parityType bit 0 clear, 0x80000 for a non-ring bond, 0x10000 for a
     * clear parityType bit 0, and 0x8000 for a bridge ligand with that bit clear. Bits 8 to 11
     * hold 15 minus the capped smallest ring size, and the low byte holds element priority. The
     * candidates are then ordered with ArrayTools.sortDescending on the keys.
     */
    private static MolBond[] getBondAccordingToPriority(boolean[] isBridgeAtom, int[] parityType, int[] atomInSmallestRing, boolean[] swap, MoleculeGraph m, boolean[] isRingBond, int atomIndex, IntVector ligandArray, boolean onlyFirstElement) {
        int[] ct = m.getCtab()[atomIndex];
        BondTable btab = m.getBondTable();
        MolAtom atom = m.getAtom(atomIndex);

        int[] ligandIdxes = ligandArray.toArray();
        int[] ligandOrder = new int[ligandIdxes.length];

        orderBondToTerminal(ligandIdxes, ligandOrder, atom, ct, parityType);
        orderBridgeBond(ligandIdxes, ligandOrder, ct, parityType, isBridgeAtom);
        orderSmallestRingAndChainBond(m, ligandIdxes, ligandOrder, atom, ct, atomInSmallestRing, isRingBond);
        orderBondBasedOnAtno(ligandIdxes, ligandOrder, atom);

        // Example: a terminal oxygen on a chain bond with ring size 0 scores 0x190000+0xF00+247 =
        // 0x190FF7, while a non-terminal six-ring carbon with the parity bit clear scores
        // 0x10000+0x900+1 = 0x10901, so the oxygen bond ranks first.
        ArrayTools.sortDescending(ligandOrder, ligandIdxes);
        for (int i = 0; i < ligandIdxes.length; i++) {
            // The condition reduces to !onlyFirstElement || i == 0.
            if (!onlyFirstElement || onlyFirstElement && i == 0) {
                int lidx = ligandIdxes[i];
                MolBond bond = atom.getBond(lidx);
                int ligandAtomIdx = ct[lidx];
                int bondIdx = btab.getBondIndex(atomIndex, ligandAtomIdx);

                swapBond(atom, bond, bondIdx, swap);
            }
        }
        return getBondsForAtom(atom, ligandIdxes);
    }

    /**
     * Maps bond positions to bonds in the given order, so the result follows the ranking.
     */
    private static MolBond[] getBondsForAtom(MolAtom atom, int[] ligandIdxes) {
        int numberOfLigands = ligandIdxes.length;

        MolBond[] reducedBondArray = new MolBond[numberOfLigands];
        for (int j = 0; j < numberOfLigands; j++) {
            reducedBondArray[j] = atom.getBond(ligandIdxes[j]);
        }
        return reducedBondArray;
    }

    /**
     * Both bits go only to ligands whose parityType bit 0 is clear; a terminal one gets 0x100000
     * on top of 0x10000.
     */
    private static void orderBondToTerminal(int[] lidx, int[] order, MolAtom atom, int[] an, int[] pt) {
        for (int i = 0; i < lidx.length; i++) {
            int bno = lidx[i];
            MolAtom lig = atom.getLigand(bno);

            int idx = an[bno];
            if ((pt[idx] & 1) == 0) {
                if (seemsTerminal(lig)) {
                    order[i] |= 0x100000;
                }

                order[i] |= 0x10000;
            }
        }
    }

    private static void orderBondBasedOnAtno(int[] bidx, int[] order, MolAtom atom) {

        for (int i = 0; i < bidx.length; i++) {
            int ligandIdx = bidx[i];
            MolAtom lig = atom.getLigand(ligandIdx);

            int atno = lig.getAtno();
            order[i] |= getAtomNumberPriority(atno);
        }
    }

    /**
     * Carbon is forced down to 1, below every other element up to 253, while hydrogen gives 254,
     * nitrogen 248 and oxygen 247. Numbers outside 0 to 255 are rejected, so the result never
     * spills past the low byte.
     */
    private static int getAtomNumberPriority(int atomicNumber) {
        if (atomicNumber < 0 || atomicNumber > 255) {
            throw new IllegalArgumentException("Not supported atomic number");
        }

        if (atomicNumber == 6) {
            return 1;
        }

        return 255 - atomicNumber;
    }

    private static void orderBridgeBond(int[] lidxes, int[] order, int[] an, int[] pt, boolean[] isBridgeAtom) {
        for (int i = 0; i < lidxes.length; ++i) {
            int bno = lidxes[i];
            int lidx = an[bno];

            if ((pt[lidx] & 1) == 0 && isBridgeAtom[lidx]) {
                order[i] |= 0x8000;
            }
        }

    }

    /**
     * Ring sizes above 15 are capped so that 15 minus the size stays within 0 to 15. Subtraction
     * binds tighter than the shift, so a size of 6 gives 9 << 8 = 0x900, and smaller rings rank
     * higher. A bond not marked in isRingBond adds 0x80000.
     */
    private static void orderSmallestRingAndChainBond(MoleculeGraph m, int[] bidx, int[] order, MolAtom atom, int[] an, int[] rs, boolean[] isRingBond) {
        for (int i = 0; i < bidx.length; ++i) {
            int ligandIdx = bidx[i];
            int ligandIdxInMol = an[ligandIdx];
            MolBond bond = atom.getBond(ligandIdx);
            int bondIdx = m.indexOf(bond);
            int smallestRingSize = rs[ligandIdxInMol];
            smallestRingSize = smallestRingSize < 15 ? smallestRingSize : 15;
            order[i] |= 15 - smallestRingSize << 8;
            if (!isRingBond[bondIdx]) {
                order[i] |= 0x80000;
            }
        }

    }

    /**
     * Walks cluster atoms from last to first. For each one that wants two wedges and has two or
     * more ranked bonds, lower-ranked bonds are tried in turn against the top bond b0. When b0 is
     * wedged and the candidate is not, the candidate is oriented and stepped until
     * Parity.parityCheck passes or the steps run out. A candidate left with the same wedge bits as
     * b0, both plain included, is cleared and the next one tried. Returns false if any stepping
     * run ended without passing.
     */
    static boolean setupSecondWedge(boolean[] twoWedge, MolBond[][] bondarray, int[] cluster,
                                    int[] parity, boolean[] swap, MoleculeGraph m) {
        boolean allSuccess = true;
        for (int i = cluster.length - 1; i >= 0; --i) {
            if (twoWedge[i]) {
                boolean configOK = false;
                MolBond[] bonds = bondarray[i];
                if (bonds.length > 1) {
                    MolBond b0 = bonds[0];

                    for (int otherBond = 1; otherBond < bonds.length && !configOK; ++otherBond) {
                        MolBond b1 = bonds[otherBond];
                        if ((b0.getFlags() & 0x30) != 0 && (b1.getFlags() & 0x30) == 0) {
                            swapBond(m.getAtom(cluster[i]), b1, m.indexOf(b1), swap);
                            boolean moreStep;
                            boolean parityOK;
                            do {
                                moreStep = b1.stepWedge();
                                parityOK = Parity.parityCheck(i, cluster, parity, m);
                            } while (moreStep && !parityOK);

                            allSuccess &= parityOK;
                        }

                        configOK = (b0.getFlags() & 0x30) != (b1.getFlags() & 0x30);
                        if (!configOK) {
                            b1.setFlags(b1.getFlags() & ~0x30);
                        }
                    }
                }
            }
        }
        return allSuccess;
    }

    /**
     * Clears the wedge bits of every bond except those holding exactly 48.
     */
    static void resetUpDownFlags(MoleculeGraph mol) {
        for (int i = mol.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = mol.getBond(i);
            if ((bond.getFlags() & 0x30) != 48) {
                bond.setFlags(0, 48);
            }
        }

    }

    /**
     * Backtracks depth-first over cluster positions from i. Position i's bonds advance with
     * MolBond.stepWedge until parityCheck passes, then the next position is solved recursively; if
     * that fails, position i steps again and retries. Bit 32 of the atom's stereoInfo is set after
     * each step, and when the steps run out it is cleared with the mask -33, which is ~32, and
     * false is returned. Recursion depth grows with cluster length.
     */
    static boolean setStereoAtoms(MolBond[][] bondarray, int[] cluster, int i, int[] parity, MoleculeGraph m,
                                  int[] stereoInfo) {
        MolBond[] bonds = bondarray[i];
        boolean OK = true;

        while (true) {
            if (!Parity.parityCheck(i, cluster, parity, m)) {
                if (!MolBond.stepWedge(bonds)) {
                    stereoInfo[cluster[i]] &= -33;
                    return false;
                }

                stereoInfo[cluster[i]] |= 32;
            } else {
                if (i + 1 < cluster.length) {
                    OK = setStereoAtoms(bondarray, cluster, i + 1, parity, m, stereoInfo);
                    if (!OK) {
                        if (!MolBond.stepWedge(bonds)) {
                            stereoInfo[cluster[i]] &= -33;
                            return false;
                        }

                        stereoInfo[cluster[i]] |= 32;
                    }
                }

                if (OK) {
                    return true;
                }
            }
        }
    }

    /**
     * Only in only-first-atom mode, reports bonds that start at an atom of parity 3 and carry a
     * stereo value at that atom other than 0 and 48. Bonds touching atomic number 134 or 138 are
     * skipped. Otherwise the list is empty.
     */
    public static List<MolBond> collectIncorrectTetrahedralStereoBonds(MoleculeGraph mol) {
        List<MolBond> bonds = new LinkedList<MolBond>();
        if (!mol.isOnlyFirstAtomInStereoCalculation()) {
            return bonds;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getParity(i) == 3) {
                for (MolBond mb : mol.getAtom(i).getBondArray()) {
                    if (!isAttachBond(mb)) {
                        int bondStereo = mb.getStereo1(mb.getAtom1());
                        if (mb.getAtom1() == mol.getAtom(i) && bondStereo != 0 && bondStereo != 48)
                            bonds.add(mb);
                    }
                }
            }
        }
        return bonds;
    }

    public static List<MolBond> collectIncorrectAtropStereoBonds(MoleculeGraph mol) {
        return AtropStereoBondVerifier.collectIncorrectAtropStereoBonds(mol);
    }

    /**
     * Reports graph-union bonds with any stereo value at their first atom when that atom's
     * chirality is 0 or 3. A bond is kept back only when its atom has a double bond and also
     * starts a bond flagged 48. Bonds touching atomic number 134 or 138, or whose first atom
     * neighbours one, are skipped. The set drops duplicates, the tetrahedral and atropisomer
     * reports are subtracted, and the order follows HashSet iteration.
     */
    public static List<MolBond> collectNonStereoWedgeBonds(MoleculeGraph mol) {
        Set<MolBond> nonStereoWedgeBonds = new HashSet<MolBond>();
        MoleculeGraph graphUnion = mol.getGraphUnion();
        for (MolBond bond : graphUnion.getBondArray()) {
            MolAtom a1 = bond.getAtom1();
            if (isAttachBond(bond) || hasAttachmentLigand(a1)) {
                continue;
            }
            int indexOfAtom1 = graphUnion.indexOf(a1);
            if (bond.getStereo1(a1) != 0) {
                int chirality = graphUnion.getChirality(indexOfAtom1);
                boolean ambigChirality = chirality == 0 || chirality == 3;
                if (ambigChirality && (!hasDoubleBond(a1) || collectWavyBondsNearCTDoubleBonds(a1).size() == 0)) {
                    nonStereoWedgeBonds.add(bond);
                }
            }
        }
        nonStereoWedgeBonds.removeAll(collectIncorrectTetrahedralStereoBonds(mol));
        nonStereoWedgeBonds.removeAll(AtropStereoBondVerifier.collectAtropStereoWedgeBonds(mol));
        return new ArrayList<MolBond>(nonStereoWedgeBonds);

    }

    private static boolean hasAttachmentLigand(MolAtom a1) {
        for (MolAtom atom : a1.getLigands()) {
            if (atom.getAtno() == 134 || atom.getAtno() == 138) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAttachBond(MolBond bond) {
        MolAtom a1 = bond.getAtom1();
        MolAtom a2 = bond.getAtom2();
        return a1.getAtno() == 134 || a1.getAtno() == 138 || a2.getAtno() == 134 || a2.getAtno() == 138;
    }

    /**
     * Compares each bond's flags with the same-index bond of a stereo-cleaned clone, so the clone
     * must keep the graph union's bond order. Differing bonds, minus the non-stereo, tetrahedral
     * and atropisomer reports, are widened to every wedged bond starting at the same first atom.
     */
    public static List<MolBond> collectNonStandardStereoBonds(MoleculeGraph mol) {
        Set<MolBond> changedBonds = new HashSet<MolBond>();
        MoleculeGraph clone = mol.clone();
        clone.stereoClean();
        MoleculeGraph graphUnion = mol.getGraphUnion();
        for (int i = 0; i < graphUnion.getBondCount(); i++) {
            MolBond bond = graphUnion.getBond(i);
            int bondFlags = bond.getFlags();
            if (isAttachBond(bond) || hasAttachmentLigand(bond.getAtom1())) {
                continue;
            }
            if (bondFlags != clone.getBond(i).getFlags()) {
                changedBonds.add(graphUnion.getBond(i));
            }
        }
        changedBonds.removeAll(collectNonStereoWedgeBonds(mol));
        changedBonds.removeAll(collectIncorrectTetrahedralStereoBonds(mol));
        changedBonds.removeAll(AtropStereoBondVerifier.collectAtropStereoWedgeBonds(mol));
        return new ArrayList<MolBond>(collectNeighboringWedgeBonds(changedBonds));
    }

    /**
     * Gathers, for each bond, every bond starting at its first atom with a non-zero stereo value
     * there; the input bond itself is included only when it passes the same test.
     */
    private static Set<MolBond> collectNeighboringWedgeBonds(Set<MolBond> changedBonds) {
        Set<MolBond> allBonds = new HashSet<MolBond>();
        for (MolBond bond : changedBonds) {
            for (MolBond connectedBond : bond.getAtom1().getBondArray()) {
                if (connectedBond.getStereo1(bond.getAtom1()) != 0 && connectedBond.getAtom1() == bond.getAtom1()) {
                    allBonds.add(connectedBond);
                }
            }
        }
        return allBonds;
    }

    /**
     * Copies the clone's cleaned wedge bits onto the graph union for atoms whose parity is neither
     * 0 nor 3 and whose chirality is not 3, then rearranges bonds flagged 48 on parity-3 centres.
     */
    public static void rearrangeNonStandardStereoBonds(MoleculeGraph mol) {
        MoleculeGraph clone = mol.clone();
        clone.stereoClean();
        MoleculeGraph graphUnion = mol.getGraphUnion();
        for (int i = 0; i < graphUnion.getAtomCount(); i++) {
            int chirality = graphUnion.getChirality(i);
            int parity = graphUnion.getParity(i);
            if (parity == 0 || parity == 3 ||
                    chirality == 3) {
                continue;
            }
            copyWedgeConfiguration(clone, graphUnion, i);

        }

        arrangeStereoWavyBondsProperly(mol);
    }

    /**
     * Pairs bonds by their position in each atom's bond array, so source and target must list an
     * atom's bonds in the same order. A bond whose first atom has parity 0 after copying is
     * swapped with swap() directly, without the 16/32 exchange that swapBond performs.
     */
    private static void copyWedgeConfiguration(MoleculeGraph source, MoleculeGraph target, int atomIndex) {
        MolBond[] sourceBonds = source.getAtom(atomIndex).getBondArray();
        MolBond[] targetBonds = target.getAtom(atomIndex).getBondArray();
        for (int i = 0; i < sourceBonds.length; i++) {
            targetBonds[i].setFlags(sourceBonds[i].getFlags(), 48);
            if (target.getParity(target.indexOf(targetBonds[i].getAtom1())) == 0) {
                targetBonds[i].swap();
            }
        }
    }

    /**
     * Runs a fresh Parity over the graph union. For each atom whose parity has both low bits set
     * and which has a bond flagged 48 not among those gathered next to double bonds, it calls
     * Parity.setWigglyBondOnChiralCenter. Returns whether any call reported a change.
     */
    static boolean arrangeStereoWavyBondsProperly(MoleculeGraph mol) {
        Parity parity = new Parity();

        MoleculeGraph graphUnion = mol.getGraphUnion();
        parity.setMolecule(graphUnion);
        boolean modified = false;
        for (int i = 0; i < graphUnion.getAtomCount(); i++) {
            MolAtom atom = graphUnion.getAtom(i);
            int atomParity = parity.getParity(atom);
            if ((atomParity & 3) != 3) {
                continue;
            }

            if (containsWavyBond(atom.getBondArray()) && containsWavyBond(atom.getBondArray(), collectWavyBondsNearCTDoubleBonds(mol))) {
                modified |= Parity.setWigglyBondOnChiralCenter(atom);
            }
        }
        return modified;
    }


    /**
     * Same test with an empty exclusion list.
     */
    private static boolean containsWavyBond(MolBond[] bonds) {
        return containsWavyBond(bonds, new ArrayList<MolBond>());
    }

    private static boolean containsWavyBond(MolBond[] bonds, Collection<MolBond> excludeBonds) {
        for (MolBond bond : bonds) {
            if ((bond.getFlags() & 0x30) == 48 && !excludeBonds.contains(bond)) {
                return true;
            }
        }
        return false;
    }


    /**
     * For every DOUBLE bond, gathers the bonds flagged 48 that start at either end. An atom with
     * two double bonds contributes its bonds twice, which changes the list length but not the
     * result of contains checks.
     */
    static List<MolBond> collectWavyBondsNearCTDoubleBonds(MoleculeGraph m) {
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (MolBond bond : m.getGraphUnion().getBondArray()) {
            if (bond.getBondType() == BondType.DOUBLE) {
                bonds.addAll(collectWavyBondsNearCTDoubleBonds(bond.getAtom1()));
                bonds.addAll(collectWavyBondsNearCTDoubleBonds(bond.getAtom2()));
            }
        }

        return bonds;
    }

    private static boolean hasDoubleBond(MolAtom atom) {
        for (MolBond bond : atom.getBondArray()) {
            if (bond.getType() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bonds starting at a1 whose wedge bits are exactly 48.
     */
    private static List<MolBond> collectWavyBondsNearCTDoubleBonds(MolAtom a1) {
        List<MolBond> result = new LinkedList<MolBond>();
        for (MolBond bond : a1.getBondArray()) {
            if (bond.getAtom1() == a1 && (bond.getFlags() & 0x30) == 48) {
                result.add(bond);
            }
        }
        return result;
    }

    /**
     * Does nothing for an empty list. Otherwise it builds a selection of each bond's first atom
     * with all its bonds and neighbours, stereo-cleans it and rearranges its bonds flagged 48.
     */
    private static void rearrangeNonStandardStereoBonds(Molecule molecule, List<MolBond> bonds) {
        if (bonds.size() > 0) {
            int[] atomIndexes = getStereoAtoms(molecule, bonds);
            SelectionMolecule selectionMol = new SelectionMolecule();
            for (int i = 0; i < atomIndexes.length; i++) {
                MolAtom atom = molecule.getAtom(atomIndexes[i]);
                selectionMol.add(atom);
                for (MolBond bond : atom.getBondArray()) {
                    selectionMol.add(bond);
                    selectionMol.add(bond.getOtherAtom(atom));
                }
            }
            selectionMol.stereoClean();
            arrangeStereoWavyBondsProperly(selectionMol);
        }
    }

    /**
     * Distinct first atoms of the bonds, as indices in mol; duplicates collapse in the set, and
     * the index order follows HashSet iteration.
     */
    private static int[] getStereoAtoms(Molecule mol, List<MolBond> bonds) {
        Set<MolAtom> stereoAtoms = new HashSet<MolAtom>();
        for (MolBond bond : bonds) {
            stereoAtoms.add(bond.getAtom1());
        }
        int[] atomIndexes = new int[stereoAtoms.size()];
        int i = 0;
        for (MolAtom atom : stereoAtoms) {
            atomIndexes[i] = mol.indexOf(atom);
            i++;
        }
        return atomIndexes;
    }


}
