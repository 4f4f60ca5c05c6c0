/*
 * Reorders a molecule's atoms by a score built from element, query properties and bond count, so
 * the new order depends on the structure rather than on the input indexes. getRearrangedMolecule
 * scores each atom and folds in its neighbours' scores. It then repeatedly places the unplaced
 * atom with the lowest score and multiplies its neighbours' scores by its own, which for scores
 * below 1 favours atoms next to placed ones. The permutation is kept in newToOld and oldToNew; if
 * it is not the identity, a reordered clone is built and, for 0D molecules, parities are
 * corrected. The result is cached after the first call.
 */
package beldetia.sss.search;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

/**
 * <p>Rearranges the atoms of a molecule structure in a way that in each iteration step 
 * the most improbable atom is chosen. The probability does not depend on the position
 * of the atom in the molecule. Therefore, it is independent to the atomic indexes
 * given originally by the user.</p>
 */
public final class AtomRearranger implements StereoConstants {

    public static final double NEIGHBOUR_MODIFIER = 100;

    /**
     * oldToNew holds -1 for atoms not yet placed, and findMin relies on this to skip placed atoms.
     */
    private int[] oldToNew;
    private int[] newToOld;
    /**
     * Score per original atom index; the neighbour step replaces it and ordering changes it in
     * place.
     */
    private double[] atomProbs;
    private final Molecule mol;
    /**
     * Next free position in the new order; registerOrder advances it.
     */
    private int nextAtom;
    /**
     * Null until the first getRearrangedMolecule call.
     */
    private Molecule newMol;

    public AtomRearranger(Molecule m) {
        mol = m;
    }

    /**
     * The first call returns the built molecule while the cache keeps a clone of it, so later
     * calls return that clone, not the first instance.
     */
    public Molecule getRearrangedMolecule() {
        if (newMol != null) {
            return newMol;
        }

        Molecule m = mol.getSimplifiedMolecule();

        // These checks look at the simplified molecule, but scoring and reordering use mol;
        // skipped molecules come back unchanged and leave both permutation arrays null.
        if ((m instanceof RgMolecule) || (m instanceof RxnMolecule) || (m.getSgroupCount() > 0) || (m.getAtomCount() <= 1)) {
            newMol = mol;
            return newMol;
        }

        // Order matters: the neighbour step needs the base scores, and calcOrder consumes the
        // combined ones.
        calculateAtomProbabilities();
        modifyByNeighbourProbability();
        calcOrder();

        // When the order is the identity, mol itself is used.
        Molecule localNewMol = isRearrangable() ? rearrangeAtoms() : mol;
        newMol = localNewMol.clone();
        return localNewMol;
    }

    /**
     * Each new score is the atom's own score squared times every neighbour's score, all read from
     * the old array so the result does not depend on atom order; e.g. 0.5 bonded to 0.4 and 0.2
     * gives 0.25 × 0.4 × 0.2 = 0.02.
     */
    private void modifyByNeighbourProbability() {
        double[] atomProbsTmp = new double[ atomProbs.length ];
        for (int i = 0; i < atomProbsTmp.length; i++) {
            final int [] neighIndV = mol.getCtab()[i];
            atomProbsTmp[i] = atomProbs[i] * atomProbs[i];
            for (int neigh: neighIndV) {
                atomProbsTmp[i] *= atomProbs[neigh];
            }
        }
        atomProbs = atomProbsTmp;
    }

    /**
     * Greedy ordering: each pass picks the lowest unplaced score, multiplies its neighbours by
     * that score, then records the atom; there is one pass per atom because registerOrder advances
     * nextAtom each time.
     */
    private void calcOrder() {
        newToOld = new int[mol.getAtomCount()];
        oldToNew = new int[newToOld.length];
        for (int i = 0; i < newToOld.length; i++) {
            oldToNew[i] = -1;
        }
        nextAtom = 0;
        double absoluteMin = findMin();
        while (nextAtom < newToOld.length) {
            newToOld[nextAtom] = findMin();
            reduceChildrenProbs(newToOld[nextAtom], absoluteMin);
            registerOrder(nextAtom, newToOld[nextAtom]);
        }
    }

    /**
     * Uses the parent's current score, and already placed neighbours are multiplied too but never
     * chosen again; effects compound, e.g. a 0.4 child next to two placed 0.5 atoms ends at 0.1.
     */
    private void reduceChildrenProbs(int oldParentIdx, double absoluteMin) {
        int[] oldChildren = mol.getCtab()[oldParentIdx];
        for (int i = 0; i < oldChildren.length; i++) {
            atomProbs[oldChildren[i]] = calcChildrenProbMultByParent(oldParentIdx, oldChildren[i]);
        }
    }

    private double calcChildrenProbMultByParent(int oldParentIdx, int childIdx) {
        return atomProbs[childIdx] * atomProbs[oldParentIdx];
    }

    /**
     * Setting oldToNew removes the atom from later findMin scans.
     */
    private void registerOrder(int newAtom, int oldAtom) {
        newToOld[newAtom] = oldAtom;
        oldToNew[oldAtom] = newAtom;
        nextAtom++;
    }

    /**
     * Because the comparison is strict, ties go to the lowest original index; -1 comes back if no
     * unplaced score is below Double.MAX_VALUE.
     */
    private int findMin() {
        double min = Double.MAX_VALUE;
        int minIndex = -1;
        for (int i = 0; i < atomProbs.length; i++) {
            double atomProb = atomProbs[i];
            if (-1 == oldToNew[i] && min > atomProb) {
                min = atomProb;
                minIndex = i;
            }
        }
        return minIndex;
    }

    /**
     * <p>newToOld.[i] === the atom index in the original molecule for atom number i
     * in the rearranged molecule.</p>
     */
    public int[] getNewToOld() {
        return newToOld;
    }

    /**
     * <p>oldToNew[i] === the atom index in the rearranged molecule for atom i
     * in the original molecule.</p>
     */
    public int[] getOldToNew() {
        return oldToNew;
    }

    /**
     * False only when newToOld rises by one at every step, which for a permutation of 0..n-1 means
     * the identity.
     */
    private boolean isRearrangable() {
        for (int i = 0; i < newToOld.length - 1; i++) {
            if (newToOld[i] + 1 != newToOld[i + 1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The atom array is read once from the clone before any setAtom call, and new position i
     * receives old atom newToOld[i].
     */
    private Molecule rearrangeAtoms() {
        Molecule newMol = mol.clone();
        MolAtom[] newMolAtoms = newMol.getAtomArray();
        for (int iterCount = 0; iterCount < 2; iterCount++) {
            for (int i = 0; i < newMolAtoms.length; i++) {
                newMol.setAtom(i, newMolAtoms[newToOld[i]]);
            }
        }
        if (mol.getDim() == 0) {
            checkParities(newMolAtoms, newMol);
        }
        return newMol;
    }

    /**
     * For each original atom whose low two parity bits are 1 or 2, it compares the neighbour order
     * in old indexes with the same neighbours in new indexes. Plain hydrogens and an absent fourth
     * neighbour are both written as Integer.MAX_VALUE and keep that value in both lists. If
     * MolAtom.isSameParityClass says the orders differ, the new atom's parity is flipped.
     */
    private void checkParities(MolAtom[] newMolAtoms, Molecule newMol) {
        for (int i = 0; i < newMolAtoms.length; i++) {
            int parity = mol.getLocalParity(i) & 3;
            if (parity != 0 && parity != 3) {
                int[] oldNeighbours = new int[4];
                int[] oldNFromCtab = mol.getCtab()[i];
                for (int j = 0; j < oldNFromCtab.length; j++) {
                    oldNeighbours[j] = oldNFromCtab[j];
                    final MolAtom nAtom = mol.getAtom(oldNeighbours[j]);
                    if (StructureSearchUtils.isPlainH(nAtom)) {
                        oldNeighbours[j] = Integer.MAX_VALUE;
                    }
                }
                if (oldNFromCtab.length == 3) {
                    oldNeighbours[3] = Integer.MAX_VALUE;
                }
                int[] newNeighbours = new int[oldNeighbours.length];
                for (int j = 0; j < newNeighbours.length; j++) {
                    if (oldNeighbours[j] == Integer.MAX_VALUE) {
                        newNeighbours[j] = Integer.MAX_VALUE;
                    } else {
                        newNeighbours[j] = oldToNew[oldNeighbours[j]];
                    }
                }
                if (!MolAtom.isSameParityClass(oldNeighbours[0], oldNeighbours[1], oldNeighbours[2], oldNeighbours[3],
                        newNeighbours[0], newNeighbours[1], newNeighbours[2], newNeighbours[3])) {
                    flipNewMolChirality(newMol, oldToNew[i]);
                }
            }
        }
    }

    /**
     * Higher bits are kept: a low part of 2 becomes 1 and anything else becomes 2, e.g. 6 (binary
     * 110) becomes 5 (binary 101).
     */
    private void flipNewMolChirality(Molecule newMol, int i) {
        int parity = newMol.getLocalParity(i);
        int parityOddEven = parity & 3;
        // swap the two parity bits
        if (parityOddEven == 2) {
            parity = parity & ~2;
            parity = parity | 1;
            newMol.setParity(i, parity);
        } else {
            parity = parity & ~1;
            parity = parity | 2;
            newMol.setParity(i, parity);
        }
    }

    /**
     * Base score is element factor × query factor × bond factor, e.g. a carbon with one bond and a
     * query factor of 1 gets 0.48 × 1 × 0.99 = 0.4752.
     */
    private void calculateAtomProbabilities() {
        atomProbs = new double[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            atomProbs[i] = getAtomTypeProb(atom.getAtno(), atom);
            atomProbs[i] *= getQueryModifier(atom);
            atomProbs[i] *= getBondModifier(atom.getBondCount());
        }
    }

    /**
     * More bonds give a smaller factor, down to 0.01 for five or more, so highly connected atoms
     * are placed early.
     */
    private double getBondModifier(int bondCount) {
        double p;
        switch (bondCount) {
            case 0:
                p = 1;
                break;
            case 1:
                p = 0.99;
                break;
            case 2:
                p = 0.90;
                break;
            case 3:
                p = 0.80;
                break;
            case 4:
                p = 0.30;
                break;
            default:
                p = 0.01;
        }
        return p;
    }

    /**
     * Charge, mass number, radical, valence, query aromaticity and the H, R, r and X properties
     * each contribute an independent factor, and a value of -1 for a query property keeps its
     * factor at 1; e.g. a +1 atom with a mass number starts at 0.01 × 0.01 = 0.0001.
     */
    private double getQueryModifier(MolAtom atom) {
        double prob = 1;

        int charge = atom.getCharge();
        double chargeModifier;
        switch (charge) {
            case 3:
            case -3:
                chargeModifier = 0.0001;
                break;
            case 2:
            case -2:
                chargeModifier = 0.0002;
                break;
            case 1:
            case -1:
                chargeModifier = 0.01;
                break;
            case 0:
                chargeModifier = 1.0;
                break;
            default:
                chargeModifier = 1e-5;
                break;
        }
        prob *= chargeModifier;

        if (atom.getMassno() != 0) {
            prob *= 0.01;
        }

        if (atom.getRadicalValue() != AtomProperty.Radical.NO_RADICAL) {
            prob *= 0.01;
        }

        if (atom.getValenceProp() != -1) {
            prob *= 0.5;
        }

        int ar = atom.getQueryAromaticity();
        if (ar == 2 || ar == 1) {
            prob *= 0.5;
        }

        int hc = atom.getQPropAsInt("H");
        double hcMod;
        switch (hc) {
            case 0:
                hcMod = 0.5;
                break;
            case 2:
                hcMod = 0.2;
                break;
            case -1:
                hcMod = 1.0;
                break;
            case 1:
                hcMod = 0.5;
                break;
            case 3:
                hcMod = 0.07;
                break;
            default:                // H4 or more
                hcMod = 0.01;
        }
        prob *= hcMod;

        int Rc = atom.getQPropAsInt("R");
        double RcMod;
        switch (Rc) {
            case -1:
                RcMod = 1.0;
                break;
            case 256:
            case 0:
            case 1:
                RcMod = 0.5;
                break;
            case 2:
                RcMod = 0.05;
                break;
            default:
                RcMod = 0.001;
                break;
        }
        prob *= RcMod;

        int rc = atom.getQPropAsInt("r");
        double rcMod;
        switch (rc) {
            case -1:
                rcMod = 1.0;
                break;
            case 5:
                rcMod = 0.08;
                break;
            case 6:
                rcMod = 0.5;
                break;
            case 3:
            case 7:
                rcMod = 0.002;
                break;
            default:
                rcMod = 0.0001;
                break;
        }
        prob *= rcMod;

        int Xc = atom.getQPropAsInt("X");
        double XcMod;
        switch (Xc) {
            case -1:
                XcMod = 1.0;
                break;
            case 1:
            case 2:
                XcMod = 0.1;
                break;
            case 3:
                XcMod = 0.5;
                break;
            case 4:
                XcMod = 0.25;
                break;
            default:
                XcMod = 0.0002;
                break;
        }
        prob *= XcMod;

        // Each query-string character costs a factor of 0.95, e.g. length 4 gives about 0.8145.
        String queryStr = atom.getQueryString();
        int qSL = (queryStr == null) ? 0 : queryStr.length();
        if (qSL > 0) {
            prob *= Math.pow(0.95, qSL);
        }
        return prob;
    }

    public double getAtomTypeProb(int atno, MolAtom ma) {
        switch (atno) {
            case 1: // H
                return 0.33;
            case 6: // C
                return 0.48;
            case 7: // N
                return 0.05;
            case 8: // O
                return 0.08;
            case 15: // P
            case 9: // F
            case 35: // Br
            case 74: // W
                return 0.005;
            case 26: // Fe
            case 27: // Co
            case 28: // Ni
            case 29: // Cu
            case 30: // Zn
            case 33: // As
            case 34: // Se
            case 53: // I
            case 11: // Na
            case 46: // Pd
            case 32: // Ge
            case 80: // Hg
            case 78: // Pt
            case 14: // Si
            case 50: // Sn
            case 5: // B
                return 0.001;
            case 16: // S
            case 17: // Cl
                return 0.01;
            case 132: // Q
                return 0.15;
            case 131: // A
                return 1;
            case 130:
                return 1;
            case 134: // R#
                return 1;
            // A NOT list scores 1 minus the sum of its members, while a plain list scores the sum;
            // e.g. with N and O the list gives 0.13 and the NOT list 0.87.
            case 129: // NOT list
                int[] list = ma.getList();
                double d = 0;
                for (int i = 0; i < list.length; i++) {
                    d += getAtomTypeProb(list[i], null);
                }
                d = 1 - d;
                return d;
            case 128: // List
                list = ma.getList();
                d = 0;
                for (int i = 0; i < list.length; i++) {
                    d += getAtomTypeProb(list[i], null);
                }
                return d;
            case 135: // S-group
                // An S-group atom prints a warning and scores 1 instead of failing.
                System.err.println("Hey, S-groups must be ungrouped before calling AtomRearranger!");
                return 1;
            case 136: // Pseudo
                // A pseudo atom with a handled homology alias gets its group score; any other
                // pseudo atom scores 0.05.
                final String ahs = ma.getAliasstr();
                if (HomologyUtil.isHandledHomology(ahs)) {
                    return getHomologyProbability(ahs);
                } else {
                    return 0.05;
                }
            default:
                return 0.0005;
        }
    }

    /**
     * Groups are tested in order and the first match wins; a string matching none of them scores
     * 0.
     */
    private static double getHomologyProbability(final String pseudoStr) {
        if (HomologyGroup.ALKYL.is(pseudoStr)) {
            return 0.85;
        } else if (HomologyGroup.ALKENYL.is(pseudoStr) || HomologyGroup.ALKYNYL.is(pseudoStr)) {
            return 0.75;
        } else if (HomologyGroup.CARBO_ARYL.is(pseudoStr) || HomologyGroup.CARBO_ALICYCLYL.is(pseudoStr)) {
            return 0.6;
        } else if (HomologyGroup.HETERO_SUBSTITUTED_ALKYL.is(pseudoStr)) {
            return 0.6;
        } else if (HomologyGroup.HETERO_ARYL.is(pseudoStr) || HomologyGroup.HETERO_MONO_ALICYCLYL.is(pseudoStr)
                || HomologyGroup.FUSED_HETERO_CYCLYL.is(pseudoStr)) {
            return 0.5;
        } else if (HomologyGroup.METAL.is(pseudoStr) || HomologyGroup.ALKALI_METAL.is(pseudoStr)
                || HomologyGroup.TRANSITION_METAL.is(pseudoStr) || HomologyGroup.OTHER_METAL.is(pseudoStr)) {
            return 0.003;
        } else if (HomologyGroup.LANTHANIDE.is(pseudoStr) || HomologyGroup.ACTINIDE.is(pseudoStr)) {
            return 0.0007;
        } else if (HomologyGroup.UNKNOWN.is(pseudoStr) || HomologyGroup.ANY_ATOM.is(pseudoStr)) {
            return 1;
        }
        return 0;
    }

}
