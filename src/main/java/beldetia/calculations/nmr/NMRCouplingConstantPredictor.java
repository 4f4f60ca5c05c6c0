/*
 * Predicts NMR coupling constants between atom pairs of a molecule and returns them as a
 * lower-triangular matrix indexed by atom position. The public entry point works on a clone that
 * it aromatizes, assigns hybridization states to and tags with ring sizes, then runs either the
 * carbon-13 predictors (C-F, C-P) or the proton predictors (H-H, H-F, H-P). Each predictor walks
 * outward from a focus atom with fragmentEnumerate, sorts the bond paths it finds by length and
 * bond types, and writes a value through addCoupling. Values are fixed constants or dihedral-angle
 * formulas fed by substituent electronegativities from getSubstituentInfo; ring single bonds use
 * fixed ring dihedrals and are flagged so each is handled once.
 */
package beldetia.calculations.nmr;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NMRCouplingConstantPredictor {
    /**
     * Compared against MolBond.getType(); aromatic bonds are tested elsewhere as the literal 4,
     * and in predictHH4Coupling the literals 1, 2 and 3 are used as well.
     */
    private static final int SINGLE = 1;
    private static final int DOUBLE = 2;
    private static final int TRIPLE = 3;
    /**
     * Atom property set in predictNMRCoupling to the length of a ring containing the atom; an atom
     * in several rings keeps the size of the last ring visited.
     */
    private static final String RING_SIZE_PROP = "Ringsize";
    /**
     * Bond property marking a ring single bond whose proton pairs predictRingCouplings has already
     * written, so later fragments over the same bond skip it.
     */
    private static final String BOND_CHECKED_PROP = "Bondchecked";

    /**
     * Returns atomCount-1 rows where row r holds r+1 values, the couplings of atom r+1 with atoms
     * 0..r; pairs no predictor reaches stay 0. Any nucleus other than C13 selects the proton
     * predictors. A molecule with no atoms yields an empty array, and a single atom also yields
     * zero rows.
     */
    public double[][] predictNMRCoupling(Molecule molecule, NMRSpectrum.Nucleus nucleus) {
        double[][] couplingConstants = null;

        if (molecule.getAtomCount() > 0) {

            // The predictors read aromatic bond types and hybridization states, so both are
            // computed here before any of them runs; the ring and bond properties are then put on
            // this copy.
            Molecule mol = molecule.cloneMolecule();
            mol.aromatize();
            mol.calcHybridization();

            // Get rings
            int[][] rings = mol.getCSSR();
            // Each CSSR ring becomes a set of atom indices for inSameRing, and every ring atom
            // gets its ring-size tag.
            List<Set<Integer>> ringSets = new ArrayList<>();
            for (int i = 0; i<rings.length; i++) {
                Set<Integer> ringSet = new HashSet<>();
                for (int j=0; j<rings[i].length; j++) {
                    ringSet.add(rings[i][j]);
                    mol.getAtom(rings[i][j]).putProperty(RING_SIZE_PROP, rings[i].length);
                }
                ringSets.add(ringSet);
            }
            // Example: 4 atoms give rows of length 1, 2 and 3, and the pair (1, 3) is stored at
            // [2][1].
            couplingConstants = new double[mol.getAtomCount() - 1][];
            for (int i = 0; i < couplingConstants.length; i++) {
                couplingConstants[i] = new double[i+1];
            }
            // For carbon-13 only couplings from fluorine and phosphorus to carbon are predicted;
            // for protons H-H runs first, then H-F and H-P, and a later write for the same pair
            // replaces an earlier one.
            if (NMRSpectrum.Nucleus.C13.equals(nucleus)) {
                predictCFCouplings(mol, couplingConstants);
                predictCPCouplings(mol, couplingConstants);
            } else {
                predictHHCouplings(mol, couplingConstants, ringSets);
                predictHFCouplings(mol, couplingConstants, ringSets);
                predictHPCouplings(mol, couplingConstants, ringSets);
            }
        } else {
            couplingConstants = new double[0][];
        }
        return couplingConstants;
    }

    /**
     * For each hydrogen, maxRadius 4 with target 1 gives paths of one to four bonds through
     * carbons and hydrogens that end on another hydrogen; a pair is reached from both of its
     * hydrogens, and the second write replaces the first.
     */
    private void predictHHCouplings(Molecule mol, double[][] couplingConstants, List<Set<Integer>> ringSets) {

        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == 1) { // H
                List<List<Integer>> fragments = fragmentEnumerate(mol, i, 4, 1);
                for (List<Integer> fragment : fragments) {
                    // Path size is bond count plus one: 4 is H-X-Y-H, 5 is H-X-Y-Z-H; one- and
                    // two-bond paths (sizes 2 and 3) fall to default.
                    switch (fragment.size()) {
                        case 4: // H3
                            MolAtom atom1 = mol.getAtom((int)fragment.get(1));
                            MolAtom atom2 = mol.getAtom((int)fragment.get(2));
                            MolBond bond = atom1.getBondTo(atom2);
                            // A single bond whose two atoms share a ring goes to the
                            // fixed-dihedral ring model instead of rotational averaging.
                            if (bond.getType() == SINGLE && atom1.containsPropertyKey(RING_SIZE_PROP) && atom2.containsPropertyKey(RING_SIZE_PROP)
                                    && inSameRing(fragment.get(1), fragment.get(2), ringSets)) {
                                // Single bond between two ring atoms
                                predictRingCouplings(mol, fragment, couplingConstants);
                            } else {
                                addCoupling(couplingConstants, fragment.get(0), fragment.get(3), predictHH3Coupling(mol, fragment, ringSets));
                            }
                            break;
                        case 5: // H4
                            // The four-bond value depends on the types of the two bonds X-Y and
                            // Y-Z, see predictHH4Coupling.
                            addCoupling(couplingConstants, fragment.get(0), fragment.get(4), predictHH4Coupling(mol, fragment));
                            break;
                        default:
                            // only 3- and 4-bond H-H couplings are implemented
                    }
                }
            }
        }
    }

    /**
     * True when some CSSR ring holds both indices; a ring-size tag on each atom alone does not
     * prove this, e.g. atoms of two rings joined by a single bond.
     */
    private boolean inSameRing(int ind1, int ind2, List<Set<Integer>> ringSets) {
        for (Set<Integer> ring : ringSets) {
            if (ring.contains(ind1) && ring.contains(ind2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes couplings for every pair of hydrogens across the ring bond fragment[1]-fragment[2] in
     * one pass, taking fixed dihedrals from the hybridization states of the two atoms and the
     * ring-size tag of fragment[1], then adding substituent corrections per pair through
     * protonFormula.
     */
    private void predictRingCouplings(Molecule mol, List<Integer> fragment, double[][] couplingConstants) {
        MolAtom atom1 = mol.getAtom(fragment.get(1));
        MolAtom atom2 = mol.getAtom(fragment.get(2));
        int h1 = atom1.getHybridizationState();
        int h2 = atom2.getHybridizationState();
        MolBond bond = atom1.getBondTo(atom2);
        // The flag lets the first fragment through this bond do all the work, since the same bond
        // is reached from every hydrogen on either atom.
        if ( bond.getType() == SINGLE && bond.getProperty(BOND_CHECKED_PROP) == null ) {
            bond.putProperty(BOND_CHECKED_PROP, "checked");
            int ringSize = (int)atom1.getProperty(RING_SIZE_PROP);
            // Pairs list each hydrogen of atom1 in ligand order against every hydrogen of atom2,
            // so CH2-CH2 gives (a1,b1), (a1,b2), (a2,b1), (a2,b2); entry i of the dihedral list
            // built below belongs to pair i.
            List<int[]> protonPairs = new ArrayList<>();
            for ( int i = 0; i<atom1.getBondCount(); i++ ) {
                MolAtom ligand1 = atom1.getLigand(i);
                if (ligand1.getAtno() == 1) {
                    int ind1 = mol.indexOf(ligand1);
                    for ( int j = 0; j<atom2.getBondCount(); j++ ) {
                        MolAtom ligand2 = atom2.getLigand(j);
                        if (ligand2.getAtno() == 1) {
                            int[] inds = new int[2];
                            inds[0] = ind1;
                            inds[1] = mol.indexOf(ligand2);
                            protonPairs.add(inds);
                        }
                    }
                }
            }

            List<Double> dihedrals = new ArrayList<>();

            // Two sp3 atoms with two hydrogens each: in three- to five-membered rings positions 0
            // and 3 get 0 and positions 1 and 2 the ring's trans value, e.g. 0, 119, 119, 0 for a
            // five-ring; six-membered and larger rings give 180 then 60 three times.
            if ( h1 == 4 && h2 == 4 ) {
                if (protonPairs.size() == 4) {
                    switch (ringSize) {
                        case 3:
                            for (int i = 0; i < 2; i++) {
                                dihedrals.add(i == 0 ? 0.0 : 147.5);
                                dihedrals.add(i == 0 ? 147.5 : 0.0);
                            }
                            break;
                        case 4:
                            for (int i = 0; i < 2; i++) {
                                dihedrals.add(i == 0 ? 0.0 : 129.5);
                                dihedrals.add(i == 0 ? 129.5 : 0.0);
                            }
                            break;
                        case 5:
                            for (int i = 0; i < 2; i++) {
                                dihedrals.add(i == 0 ? 0.0 : 119.0);
                                dihedrals.add(i == 0 ? 119.0 : 0.0);
                            }
                            break;
                        case 6:
                            dihedrals.add(180.0);
                            for (int i = 0; i < 3; i++) {
                                dihedrals.add(60.0);
                            }
                            break;
                        default:
                            dihedrals.add(180.0);
                            for (int i = 0; i < 3; i++) {
                                dihedrals.add(60.0);
                            }
                    }
                } else if (protonPairs.size() == 2) {
                    switch (ringSize) {
                        case 3:
                            dihedrals.add(0.0);
                            dihedrals.add(147.5);
                            break;
                        case 4:
                            dihedrals.add(0.0);
                            dihedrals.add(129.5);
                            break;
                        case 5:
                            dihedrals.add(0.0);
                            dihedrals.add(119.0);
                            break;
                        case 6:
                            dihedrals.add(180.0);
                            dihedrals.add(60.0);
                            break;
                        default:
                            dihedrals.add(180.0);
                            dihedrals.add(60.0);
                    }
                } else if (protonPairs.size() == 1) {
                    // A single pair takes the ring's trans value, or 180 for six-membered and
                    // larger rings.
                    switch (ringSize) {
                        case 3:
                            dihedrals.add(147.5);
                            break;
                        case 4:
                            dihedrals.add(129.5);
                            break;
                        case 5:
                            dihedrals.add(119.0);
                            break;
                        case 6:
                            dihedrals.add(180.0);
                            break;
                        default:
                            dihedrals.add(180.0);
                    }
                }
            } else if ( (h1 == 4 && h2 == 3) || (h1 == 3 && h2 == 4) ) {
                switch ( ringSize ) {
                    case 3:
                        for (int i = 0; i<2; i++) {
                            dihedrals.add(76.0);
                        }
                        break;
                    case 4:
                        for (int i = 0; i<2; i++) {
                            dihedrals.add(65.0);
                        }
                        break;
                    case 5:
                        for (int i = 0; i<2; i++) {
                            dihedrals.add(65.0);
                        }
                        break;
                    case 6:
                        for (int i = 0; i<2; i++) {
                            dihedrals.add(60.0);
                        }
                        break;
                    default:
                        for (int i = 0; i<2; i++) {
                            dihedrals.add(60.0);
                        }
                }
            } else if ( h1 == 3 && h2 == 3 ) {
                dihedrals.add(0.0);
            }

            // Each pair is rebuilt as an H-X-Y-H path so getSubstituentInfo sees the same central
            // atoms with that pair's two hydrogens excluded.
            for (int i = 0; i<protonPairs.size(); i++) {
                int[] inds = protonPairs.get(i);
                List<Double> ens = new ArrayList<>();
                List<Integer> stereos = new ArrayList<>();
                List<Integer> frag = new ArrayList<>();
                frag.add(inds[0]);
                frag.add(fragment.get(1));
                frag.add(fragment.get(2));
                frag.add(inds[1]);
                getSubstituentInfo(mol, frag, ens, stereos);
                addCoupling(couplingConstants, inds[0], inds[1],
                        protonFormula(dihedrals.get(i), ens, stereos));
            }
        }
    }

    /**
     * From each phosphorus, paths of up to four bonds through C, H and O (oxygen is allowed
     * because the focus is P) that end on hydrogen are valued by length and by whether P has a
     * doubly bonded oxygen.
     */
    private void predictHPCouplings(Molecule mol, double[][] couplingConstants, List<Set<Integer>> ringSets) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == 15) { // P
                // Set when any ligand of the phosphorus is an oxygen joined by a double bond; it
                // selects the P=O constants.
                boolean is = false;
                MolAtom atom = mol.getAtom(i);
                MolAtom[] ligands = atom.getLigands();
                for (MolAtom ligand : ligands) {
                    if (ligand.getAtno() == 8 && atom.getBondTo(ligand).getType() == 2) {
                        is = true;
                        break;
                    }
                }

                List<List<Integer>> fragments = fragmentEnumerate(mol, i, 4, 1);
                for (List<Integer> fragment : fragments) {
                    double J = 0;
                    switch (fragment.size()) {
                        case 2: // PH1
                            if(is) {
                                J = predictPOH1Coupling();
                            } else {
                                J = predictPH1Coupling();
                            }
                            addCoupling(couplingConstants, fragment.get(0), fragment.get(1), J);
                            break;
                        case 3: // PH2
                            // Two-bond pairs get a value only through carbon; through oxygen 0 is
                            // written.
                            if(mol.getAtom(fragment.get(1)).getAtno() == 6) {
                                if(is) {
                                    J = predictPOH2Coupling();
                                } else {
                                    J = predictPH2Coupling();
                                }
                            }
                            addCoupling(couplingConstants, fragment.get(0), fragment.get(2), J);
                            break;
                        case 4: // PH3
                            // Three-bond pairs get a value only when P has a double-bonded oxygen,
                            // with one constant through carbon and another through oxygen;
                            // otherwise 0 is written, and four-bond paths are ignored.
                            if(is) {
                                if(mol.getAtom(fragment.get(1)).getAtno() == 6) {
                                    J = predictPOH3Coupling();
                                } else {
                                    J = predictPOOH3Coupling();
                                }
                            }
                            addCoupling(couplingConstants, fragment.get(0), fragment.get(3), J);
                            break;
                        default:
                    }
                }
            }
        }
    }


    /**
     * From each fluorine, paths of up to four bonds through carbon and hydrogen that end on
     * hydrogen: two- and four-bond pairs take constants, three-bond pairs the dihedral average of
     * predictHF3Coupling.
     */
    private void predictHFCouplings(Molecule mol, double[][] couplingConstants, List<Set<Integer>> ringSets) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == 9) { // F
                List<List<Integer>> fragments = fragmentEnumerate(mol, i, 4, 1);
                for (List<Integer> fragment : fragments) {
                    switch (fragment.size()) {
                        case 3: // F2
                            addCoupling(couplingConstants, fragment.get(0), fragment.get(2), predictHF2Coupling());
                            break;
                        case 4: // F3
                            addCoupling(couplingConstants, fragment.get(0), fragment.get(3), predictHF3Coupling(mol, fragment, ringSets));
                            break;
                        case 5: // F4
                            addCoupling(couplingConstants, fragment.get(0), fragment.get(4), predictHF4Coupling());
                            break;
                        default:
                            // only 2-, 3- and 4-bond H-F couplings are implemented
                    }
                }
            }
        }
    }

    /**
     * From each fluorine, paths of one or two bonds ending on carbon; with carbon as target every
     * path is returned, so F-C gets the one-bond constant and F-C-C the two-bond one.
     */
    private void predictCFCouplings(Molecule mol, double[][] couplingConstants) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == 9) { // F
                List<List<Integer>> fragments = fragmentEnumerate(mol, i, 2, 6);
                for (List<Integer> fragment : fragments) {
                    switch (fragment.size()) {
                        case 2: // CF1
                            addCoupling(couplingConstants, fragment.get(0), fragment.get(1), predictCF1Coupling());
                            break;
                        case 3: // CF2
                            addCoupling(couplingConstants, fragment.get(0), fragment.get(2), predictCF2Coupling());
                            break;
                        default:
                            // only 1- and 2-bond C-F couplings are implemented
                    }
                }
            }
        }
    }

    /**
     * Same scheme from phosphorus, where oxygen may also be passed, so a P-O-C path counts as a
     * two-bond C-P coupling too.
     */
    private void predictCPCouplings(Molecule mol, double[][] couplingConstants) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == 15) { // P
                List<List<Integer>> fragments = fragmentEnumerate(mol, i, 2, 6);
                for (List<Integer> fragment : fragments) {
                    switch (fragment.size()) {
                        case 2: // CP1
                            addCoupling(couplingConstants, fragment.get(0), fragment.get(1), predictCP1Coupling());
                            break;
                        case 3: // CP2
                            addCoupling(couplingConstants, fragment.get(0), fragment.get(2), predictCP2Coupling());
                            break;
                        default:
                            // only 1- and 2-bond C-P couplings are implemented
                    }
                }
            }
        }
    }

    /**
     * Stores J at [larger index - 1][smaller index], so argument order does not matter; equal
     * indices are ignored because the diagonal is not stored. Example: (5, 2) and (2, 5) both land
     * at [4][2].
     */
    private void addCoupling(double[][] couplingConstants, int index1, int index2, double J) {
        if (index1 < index2) {
            couplingConstants[index2 - 1][index1] = J;
        } else if (index1 > index2) {
            couplingConstants[index1 - 1][index2] = J;
        }
    }

    /**
     * Breadth-first enumeration of bond paths from startAtomIndex, each a list of atom indices
     * beginning with the start. Each pass extends the paths added in the previous pass by one
     * ligand, up to maxRadius bonds. Only paths whose last atom has atomic number atNo are
     * returned, shortest first.
     */
    private List<List<Integer>> fragmentEnumerate(Molecule mol, int startAtomIndex, int maxRadius, int atNo) {
        boolean[] isExamined = new boolean[mol.getAtomCount()];
        isExamined[startAtomIndex] = true;
        boolean isPInFocus = false;
        if (mol.getAtom(startAtomIndex).getAtno() == 15) {
            isPInFocus = true;
        }
        List<List<Integer>> fragments = new ArrayList<>();
        List<List<Integer>> fragmentsResult = new ArrayList<>();
        List<Integer> firstFragment = new ArrayList<>();
        firstFragment.add(startAtomIndex);
        fragments.add(firstFragment);
        int startInd = 0;
        for (int i = 0; i < maxRadius; i++ ) {
            int endInd = fragments.size();
            Set<Integer> neighborSet = new HashSet<>();
            for (int j = startInd; j < endInd; j++) {
                List<Integer> fragment = fragments.get(j);
                int index = fragment.get(fragment.size()-1);
                MolAtom[] ligands = mol.getAtom(index).getLigands();
                for (MolAtom ligand : ligands) {
                    int ind = mol.indexOf(ligand);
                    // Path atoms are limited to carbon, the target element and, when the start is
                    // phosphorus, oxygen; paths ending on a target atom are kept in fragments and
                    // extended as well.
                    if (!isExamined[ind] && (ligand.getAtno() == 6 || ligand.getAtno() == atNo  || (isPInFocus && ligand.getAtno() == 8))) {
                        neighborSet.add(ind);
                        List<Integer> newFragment = new ArrayList<>(fragment);
                        newFragment.add(ind);
                        fragments.add(newFragment);
                        if (ligand.getAtno() == atNo) {
                            fragmentsResult.add(newFragment);
                        }
                    }
                }

            }
            // Marking after the whole layer lets several paths of the same length reach one new
            // atom, e.g. both routes around a ring, while no atom is revisited in a later layer.
            for ( Integer ind : neighborSet ) {
                isExamined[ind] = true;
            }
            startInd = endInd;
        }
        return fragmentsResult;
    }

    private double predictCP1Coupling() {
        return 52.0;
    }

    private double predictCP2Coupling() {
        return 5.0;
    }

    private double predictCF1Coupling() {
        return 185.0;
    }

    private double predictCF2Coupling() {
        return 20.0;
    }

    /**
     * Picks the three-bond H-H model from the central bond type: 4 (aromatic after aromatize)
     * gives the ortho constant, double uses stereo, single the rotational average; any other type,
     * such as triple, gives 0.
     */
    private double predictHH3Coupling(Molecule mol, List<Integer> fragment, List<Set<Integer>> rings) {
        MolBond bond = mol.getAtom(fragment.get(1)).getBondTo(mol.getAtom(fragment.get(2)));
        int type = bond.getType();
        if (type == 4) {                      // aromatic ortho CH
            return predictHHAromaticOrthoCoupling();
        } else if (type == DOUBLE) {               // double alkene bond H-H
            return predictDoubleBondCoupling(mol, fragment);
        } else if (type == SINGLE) {               // single bonds H-H
            return predictHHThreeSingleBondCoupling(mol, fragment, rings);
        } else {
            return 0;
        }
    }

    /**
     * For H-A-B-C-H the types of A-B and B-C select the value: both aromatic (meta), aromatic plus
     * single (benzylic), both double (allene), double plus single (allylic, stereo dependent),
     * triple plus single (propargylic); other combinations give 0.
     */
    private double predictHH4Coupling(Molecule mol, List<Integer> fragment) {
        MolBond bond1 = mol.getAtom(fragment.get(1)).getBondTo(mol.getAtom(fragment.get(2)));
        MolBond bond2 = mol.getAtom(fragment.get(2)).getBondTo(mol.getAtom(fragment.get(3)));
        int type1 = bond1.getType();
        int type2 = bond2.getType();
        if ( type1 == 4 && type2 == 4) {                                          // aromatic meta CH
            return predictHHAromaticMetaCoupling();
        } else if ( (type1 == 4 && type2 == 1) || (type1 == 1 && type2 == 4) ) {  // benzyl CH
            return predictHHBenzylCoupling();
        } else if ( type1 == 2 && type2 == 2 ) {                                  // allene CH
            return predictHHAlleneCoupling();
        } else if ( (type1 == 2 && type2 == 1) || (type1 == 1 && type2 == 2) ) {  // allyl CH
            return predictHHAllylCoupling(mol, fragment);
        } else if ( (type1 == 3 && type2 == 1) || (type1 == 1 && type2 == 3) ) {  // propargyl CH
            return predictHHPropargylCoupling();
        } else {
            return 0;
        }
    }

    private double predictHF2Coupling() {
        return 48;
    }

    /**
     * Averages fluorineFormula over the staggered dihedrals 60, -60 and 180, with angles of 120 or
     * 180 replacing 109.5 for central atoms in hybridization state 3 or 2. Example: for F-CH2-CH3
     * all other substituents are hydrogens and add 0, both angles are 109.5, so the terms are
     * 14.39, 14.39 and 52.57 and J is about 27.1.
     */
    private double predictHF3Coupling(Molecule mol, List<Integer> fragment, List<Set<Integer>> ringSets) {
        double J = 0;
        List<Double> ens = new ArrayList<>();
        List<Integer> stereos = new ArrayList<>();
        getSubstituentInfo(mol, fragment, ens, stereos);
        double angle1 = 109.5, angle2 = 109.5;
        MolAtom atom1 = mol.getAtom(fragment.get(1));
        MolAtom atom2 = mol.getAtom(fragment.get(2));
        if ( atom1.getHybridizationState() == 3 ) {
            angle1 = 120;
        } else if ( atom1.getHybridizationState() == 2 ) {
            angle1 = 180;
        }
        if ( atom2.getHybridizationState() == 3 ) {
            angle2 = 120;
        } else if ( atom2.getHybridizationState() == 2 ) {
            angle2 = 180;
        }
        J += fluorineFormula(60, angle1, angle2, ens, stereos);
        J += fluorineFormula(-60, angle1, angle2, ens, stereos);
        J += fluorineFormula(180, angle1, angle2, ens, stereos);
        J /= 3;
        return J;
    }

    private double predictHF4Coupling() {
        return 4;
    }

    private double predictHHAromaticOrthoCoupling() {
        return 7.5;
    }

    /**
     * Reads the stereo descriptor of the H-C=C-H path: code 128 gives 10.0 or 10.9, code 64 gives
     * 16.8 or 15.1, any other code 13.4 or 13.0; the first value of each pair applies when the two
     * alkene atoms carry more than two hydrogens in total, e.g. three for a terminal vinyl group.
     */
    private double predictDoubleBondCoupling(Molecule mol, List<Integer> fragment) {
        MolAtom atom1 = mol.getAtom(fragment.get(1));
        MolAtom atom2 = mol.getAtom(fragment.get(2));
        int hCount = atom1.getExplicitHcount() + atom1.getImplicitHcount() + atom2.getExplicitHcount() + atom2.getImplicitHcount();
        int stereoInfo = mol.getStereo2(fragment.get(0), fragment.get(1), fragment.get(2), fragment.get(3));
        if (stereoInfo == 128) {
            if (hCount > 2) {
                return 10.0;
            } else {
                return 10.9;
            }
        } else if (stereoInfo == 64) {
            if (hCount > 2) {
                return 16.8;
            } else {
                return 15.1;
            }
        }
        if (hCount > 2) {
            return 13.4;
        } else {
            return 13.0;
        }
    }

    /**
     * Rotatable bonds get the mean of protonFormula at 60, -60 and 180; any other bond gives 0.
     * Example: in ethane every substituent is hydrogen and adds nothing, so the terms are 3.06,
     * 3.06 and 14.67 and J is about 6.93.
     */
    private double predictHHThreeSingleBondCoupling(Molecule mol, List<Integer> fragment, List<Set<Integer>> ringSets) {
        double J = 0;
        if (isRotatableBond(mol, fragment.get(1), fragment.get(2), ringSets)) {
            List<Double> ens = new ArrayList<>();
            List<Integer> stereos = new ArrayList<>();
            getSubstituentInfo(mol, fragment, ens, stereos);
            J += protonFormula(60, ens, stereos);
            J += protonFormula(-60, ens, stereos);
            J += protonFormula(180, ens, stereos);
            J /= 3;
        }
        return J;
    }

    /**
     * Karplus-type term 13.86 cos^2 - 0.81 cos of the dihedral, plus for each substituent its
     * electronegativity difference times (0.56 - 2.32 cos^2(stereo value times dihedral + 17.9
     * times the absolute difference)); ens and stereoValues must have equal length and matching
     * order.
     */
    private double protonFormula(double dihedral, List<Double> ens, List<Integer> stereoValues) {
        double cosDihedral = Math.cos(Math.toRadians(dihedral));
        double J = 13.86 * Math.pow(cosDihedral, 2) - 0.81 * cosDihedral;
        for (int i = 0; i<ens.size(); i++) {
            J += ens.get(i) * ( 0.56 - 2.32*Math.pow(Math.cos(Math.toRadians( stereoValues.get(i) * dihedral + 17.9*Math.abs(ens.get(i)))), 2) );
        }
        return J;
    }

    /**
     * Proton-fluorine form 40.61 cos^2 - 4.22 cos + 5.88, minus 3.72 times (mean bond angle - 110)
     * times cos^2, so two 109.5 angles add 1.86 cos^2; each substituent adds its difference times
     * (-1.27 - 6.2 cos^2(stereo value times dihedral + 0.2 times the difference)).
     */
    private double fluorineFormula(double dihedral, double angle1, double angle2, List<Double> ens, List<Integer> stereoValues) {
        double cosDihedral = Math.cos(Math.toRadians(dihedral));
        double J = 40.61*Math.pow(cosDihedral, 2) - 4.22*(cosDihedral) + 5.88 - 3.72*((angle1+angle2)/2-110)*
                Math.pow(cosDihedral, 2);
        for (int i = 0; i<ens.size(); i++) {
            J += ens.get(i)*(-1.27 - 6.2*Math.pow(Math.cos(Math.toRadians( stereoValues.get(i)*dihedral + 0.2*ens.get(i)) ), 2) );
        }
        return J;
    }

    private double predictHHAromaticMetaCoupling() {
        return 2.5;
    }

    private double predictHHPropargylCoupling() {
        return 3;
    }

    private double predictHHAlleneCoupling() {
        return -6.5;
    }

    /**
     * For H-A-B-C-H the stereo descriptor is read on the double bond with the atom before it and
     * the atom after it: if A=B these are the first hydrogen and C, if B=C they are A and the last
     * hydrogen. Code 128 gives -1.75, code 64 gives -1.33, anything else or no double bond gives
     * 0.
     */
    private double predictHHAllylCoupling(Molecule mol, List<Integer> fragment) {
        MolBond bond1 = mol.getAtom(fragment.get(1)).getBondTo(mol.getAtom(fragment.get(2)));
        MolBond bond2 = mol.getAtom(fragment.get(2)).getBondTo(mol.getAtom(fragment.get(3)));
        MolBond bond = null;
        int ind1 = 0;
        int ind4 = 0;
        if ( bond1.getType() == 2 ) {
            bond = bond1;
            ind1 = fragment.get(0);
            ind4 = fragment.get(3);
        } else if ( bond2.getType() == 2 ) {
            bond = bond2;
            ind1 = fragment.get(1);
            ind4 = fragment.get(4);
        }
        if (bond != null) {
            int stereoInfo = mol.getStereo2(bond, mol.getAtom(ind1), mol.getAtom(ind4));
            if (stereoInfo == 128) {
                return -1.75;
            } else if (stereoInfo == 64) {
                return -1.33;
            }
        }
        return 0;
    }

    private double predictHHBenzylCoupling() {
        return -1;
    }

    /**
     * The P=O variants below are chosen in predictHPCouplings when the phosphorus has a doubly
     * bonded oxygen.
     */
    private double predictPH1Coupling() {
        return 190.0;
    }

    private double predictPOH1Coupling() {
        return 650.0;
    }

    private double predictPH2Coupling() {
        return 4.0;
    }

    private double predictPOH2Coupling() {
        return 13;
    }

    private double predictPOH3Coupling() {
        return 17;
    }

    private double predictPOOH3Coupling() {
        return 8;
    }

    /**
     * For each ligand of the central path atoms fragment[1] and fragment[2] that is not itself on
     * the path, adds its electronegativity divided by ten minus that of hydrogen, so hydrogen
     * substituents contribute 0. Stereos gets one value per entry: a central atom with exactly two
     * such ligands gets +1 and -1 in ligand order, any other count gives 0 each. Both lists are
     * cleared first.
     */
    private void getSubstituentInfo(Molecule mol, List<Integer> fragment, List<Double> ens, List<Integer> stereos) {
        double H_EN = MolAtom.electronegOf(1) / 10.0;
        Set<Integer> excludeSet = new HashSet<>(fragment);
        ens.clear();
        stereos.clear();
        for (int i = 1; i < 3; i++) {
            MolAtom[] ligands = mol.getAtom(fragment.get(i)).getLigands();
            int count = 0;
            for (MolAtom ligand : ligands) {
                if (!excludeSet.contains(mol.indexOf(ligand))) {
                    ens.add(MolAtom.electronegOf(ligand.getAtno()) / 10.0 - H_EN);
                    count++;
                }
            }
            if (count == 2) {
                stereos.add(1);
                stereos.add(-1);
            } else {
                for (int j = 0; j < count; j++) {
                    stereos.add(0);
                }
            }
        }
    }

    /**
     * Rotatable only when the bond is single, the two atoms share no ring, and either end is in
     * state 4 (sp3) or both ends carry an aromatic bond, e.g. a biaryl link; a single bond between
     * two non-aromatic sp2 atoms therefore yields 0 in the caller.
     */
    private boolean isRotatableBond(Molecule mol, int ind1, int ind2, List<Set<Integer>> rings) {
        MolAtom atom1 = mol.getAtom(ind1);
        MolAtom atom2 = mol.getAtom(ind2);
        MolBond bond = atom1.getBondTo(atom2);
        if (bond.getType() == SINGLE) {
            if (inSameRing(ind1, ind2, rings)) {
                return false;
            }
            if (atom1.getHybridizationState() == 4 || atom2.getHybridizationState() == 4) { // sp3
                return true;
            } else if (atom1.hasAromaticBond() && atom2.hasAromaticBond()) {           // aromatic
                return true;
            }
        }
        return false;
    }
}
