/*
 * Turns one atom of a molecule into a fixed vector of 536 values for NMR shift training.
 * getDescriptors works on a clone. It ranks the focus atom's neighbours with generateAtomOrder,
 * groups heavy atoms into distance shells with bfs, marks the conjugated region with findPiSystem
 * and reads the ring set. It then fills a detailed block of eight values per first-shell atom,
 * followed by twelve count blocks for the farther shells. getAtomType and the per-element helpers
 * map atoms to 40 type codes, and isConjugatedBond decides which atoms enter the conjugated
 * counts.
 */
package beldetia.calculations.nmr;

import beldetia.calculations.training.TrainingModel;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Descriptor model for NMR chemical shift prediction.
 *
 * <p>
 * The descriptors of a focus atom consist of a detailed description of the
 * atoms in the first sphere and a sphere based description of the local and
 * conjugated environment of the further spheres.
 * </p>
 */
public class NMRModel implements TrainingModel<MoleculeWithFocusAtom> {

    
    /**
     * Maximum number of spheres in the description.
     */
    public static final int MAX_SPHERE_COUNT=6;

    /**
     * Number of spheres for detailed descriptor.
     */
    public static final int DETAILED_SPHERE_COUNT=1;

    /**
     * Number of atom types.
     */
    public static final int ATOM_TYPE_COUNT=40;

    /**
     * Number of descriptor types per atom in detailed description.
     */
    public static final int DETAILED_DESC_TYPE_COUNT=8;

    /**
     * Number of descriptor for detailed sphere.
     */
    public static final int DETAILED_DESC_COUNT=getNumberOfDetailedDescriptors(DETAILED_SPHERE_COUNT);

    /**
     * Number of different descriptor types per block in sphere based description
     * (atom types, hydrogen count and ring closure).
     */
    public static final int DESC_TYPE_COUNT = ATOM_TYPE_COUNT + 2;

    /**
     * Total number of descriptors.
     */
    public static final int DESC_COUNT = DETAILED_DESC_COUNT + (2 * MAX_SPHERE_COUNT)
            * DESC_TYPE_COUNT;

    /**
     * Atomic numbers matched by getAtomType's switch and by the ligand tests in the type helpers;
     * an element outside the sixteen dispatched cases, hydrogen included, gets type -1.
     */
    private static final int H_ATNO = 1; //hydrogen
    private static final int B_ATNO = 5;
    private static final int C_ATNO = 6; //carbon
    private static final int N_ATNO = 7; //nitrogen
    private static final int O_ATNO = 8; //oxygen
    private static final int F_ATNO = 9; //fluorine
    private static final int SI_ATNO = 14; //silicon
    private static final int P_ATNO = 15; //phosphorus
    private static final int S_ATNO = 16; //sulfur
    private static final int CL_ATNO = 17; //chlorine
    private static final int GE_ATNO = 32; //germanium
    private static final int AS_ATNO = 33; //arsenic
    private static final int SE_ATNO = 34; //selenium
    private static final int BR_ATNO = 35; //bromine
    private static final int SN_ATNO = 50; //tin
    private static final int TE_ATNO = 52; //tellurium
    private static final int I_ATNO = 53; //iodine

    
    /**
     * Creating a vector of descriptors for a given molecule together with
     * an atom index.
     *
     * @param data focus atom on a molecule; the molecule is cloned before processing
     * @param forceData generate descriptor vector in any case
     * @return Descriptors to the focus atom defined by {@code data.molecule[data.atomIndex]}
     */
    @Override
    public double[] getDescriptors(MoleculeWithFocusAtom data, boolean forceData) {

        // Aromatization and hybridization below change the molecule, so they run on this clone
        // rather than on data's molecule.
        Molecule mol = data.getMolecule().cloneMolecule();
        int focusAtomIndex = data.getAtomIndex();

        // An index outside the atom range yields an all-zero vector of DESC_COUNT entries when
        // forceData is set, and an empty array otherwise; the empty array is also the rejection
        // result for untyped atoms below.
        if (focusAtomIndex < 0 || focusAtomIndex >= mol.getAtomCount()) {
            if (forceData) {
                return new double[DESC_COUNT];
            }
            return new double[0];
        }

        // Both calls come before every step below that reads aromatic bonds or hybridization
        // states: typing, the detailed hybridization code and the conjugation tests.
        mol.aromatize(2);
        mol.calcHybridization();

        // Filled only for the focus atom and its direct neighbours (getGrinv value plus one); all
        // other entries stay 0. bfs uses these values to order the first sphere.
        int[] grinv = new int[mol.getAtomCount()];
        generateAtomOrder(mol, focusAtomIndex, grinv);

        // spheres[0] is the first sphere
        int[][] spheres = bfs(mol, focusAtomIndex, grinv);

        // findPiSystem also marks heavy neighbours of conjugated atoms, so a saturated carbon
        // bonded to a C=C still counts as conjugated below.
        boolean[] piSystem = findPiSystem(mol, focusAtomIndex);
        piSystem[focusAtomIndex] = false; //exclude the atom for which we calculate the descriptors from the conjugation

        // Each row lists the atom indices of one ring; the same rows feed the ring counts of the
        // detailed block and the ring-closure slots at the end.
        int[][] rings = mol.getCSSR();

        // Layout: indices 0-31 hold four first-sphere atoms of eight values each. From 32 follow
        // twelve blocks of 42: block 2(s-1) counts types of spheres[s] and block 2s-1 only the
        // conjugated ones, for s from 1 to 6. Slot 40 of a block holds hydrogens and slot 41 ring
        // closures. Example: a conjugated type-5 atom in spheres[2] adds 1 at 32+2*42+5=121 and at
        // 32+3*42+5=163.
        double[] descriptors = new double[DESC_COUNT];


        int offset = 0; //the position from where we copy data into the array

        // bfs always returns seven rows; with DETAILED_SPHERE_COUNT 1, spheres[0] takes the
        // detailed branch and spheres[1] to spheres[6] the counting branch.
        for (int i = 0; i < spheres.length; i++) {

            int sphere = i+1;

            if (sphere <= DETAILED_SPHERE_COUNT) { //detailed description

                // Start of this sphere's slots (0 for spheres[0]); each atom takes the next eight
                // entries in the order bfs gave, so atom j of spheres[0] lands at 8j.
                offset = getNumberOfDetailedDescriptors(i);

                for (int j = 0; j < spheres[i].length; j++) { //atoms at current sphere

                    MolAtom atom = mol.getAtom(spheres[i][j]);

                    // The previous atom is the partner whose bond order enters the detailed
                    // values. For the first sphere it is the focus atom; for deeper detailed
                    // spheres it is the first bonded atom found one sphere closer, and 0 if none
                    // is found.
                    int previousAtomindex = 0;
                    
                    if (sphere != DETAILED_SPHERE_COUNT) {
                        for (int k = 0; k < spheres[sphere - 2].length; k++) {

                            int index = spheres[sphere - 2][k];
                            if (atom.getBondTo(mol.getAtom(index)) != null) {
                                previousAtomindex = index;
                                break;
                            }

                        }
                    } else {
                        previousAtomindex = focusAtomIndex;
                    }

                    // The ring rows are passed so the eighth value can count ring memberships.
                    double[] detailedDesc = getAtomDescriptors(mol, spheres[i][j], previousAtomindex, rings);
                    System.arraycopy(detailedDesc, 0, descriptors, offset, detailedDesc.length);

                    offset += detailedDesc.length;

                }

            } else { //sphere based description

                // The summed hydrogen count of the first-sphere atoms is assigned, not added, to
                // slot 40 of block 0 (index 72); the value does not depend on i. First-sphere
                // atoms get no type counts in these blocks.
                int hydrogenCount = 0;
                for (int j = 0; j < spheres[0].length; j++) {
                    MolAtom atom = mol.getAtom(spheres[0][j]);
                    hydrogenCount += (atom.getExplicitHcount() + atom.getImplicitHcount());
                }
                descriptors[DETAILED_DESC_COUNT + ATOM_TYPE_COUNT] = hydrogenCount;

                for (int j = 0; j < spheres[i].length; j++) { //atoms at current sphere
                    
                    MolAtom atom = mol.getAtom(spheres[i][j]);

                    // Hydrogens and the focus atom are excluded; bfs already leaves both out of
                    // the spheres.
                    if (atom.getAtno() > 1 && spheres[i][j]!= focusAtomIndex) {

                        int type = getAtomType(atom);
                        hydrogenCount = atom.getExplicitHcount() + atom.getImplicitHcount();

                        // An untyped atom aborts with an empty array unless forceData is set; then
                        // it is skipped and adds neither its type nor its hydrogens.
                        if (type < 0) {
                            if (!forceData) {
                                return (new double[0]);
                            }
                        } else {
                            int sph=sphere-1; //sph=1 for the first sphere
                            offset = getNumberOfDetailedDescriptors(DETAILED_SPHERE_COUNT);

                            //the local part
                            int index = offset + (2 * (sph-1)) * DESC_TYPE_COUNT + type;

                            descriptors[index]+=1.0;

                            // Hydrogens are booked one block further on. Atoms of spheres[s] add
                            // to slot 40 of block 2s, while spheres[5] and spheres[6] share block
                            // 10. So block 2(s-1) holds the types of spheres[s] but the hydrogens
                            // of spheres[s-1].
                            if (sphere < MAX_SPHERE_COUNT) {
                                index = offset + (2 * sph) * DESC_TYPE_COUNT + ATOM_TYPE_COUNT;
                            } else {
                                index = offset + 10 * DESC_TYPE_COUNT + ATOM_TYPE_COUNT;
                            }
                            descriptors[index] += hydrogenCount;

                            //the conjugated part
                            if (piSystem[spheres[i][j]]) {

                                // Same scheme for conjugated atoms: types go to block 2s-1,
                                // hydrogens to block 2s+1, and spheres[5] and spheres[6] share
                                // block 11; slot 40 of block 1 is never written.
                                index = offset + (2 * sph - 1) * DESC_TYPE_COUNT + type;
                                descriptors[index] += 1.0;

                                if (sphere < MAX_SPHERE_COUNT) {
                                    index = offset + (2 * sph + 1) * DESC_TYPE_COUNT + ATOM_TYPE_COUNT;
                                } else {
                                    index = offset + 11 * DESC_TYPE_COUNT + ATOM_TYPE_COUNT;
                                }
                                descriptors[index] += hydrogenCount;
                            }
                        }
                    }
                }
            }
        }

        // For each ring, its member farthest from the focus is located; if that member lies in
        // spheres[2] or beyond, slot 41 of blocks near that sphere is raised.
        for (int i = 0; i < rings.length; i++) {

            // Stays 0 if no ring member is in any sphere, as for a ring in another fragment when
            // bfs stopped early; such a ring adds nothing.
            int ringClosureSphere = 0;
            int ringClosureAtom = 0;

            for (int j = 0; j < rings[i].length; j++) {

                int ind = rings[i][j];   // a ring atom
                
                int sphere = 0;
                boolean found = false;

                // Sphere numbers here are 1-based; the focus atom and atoms left out of every
                // sphere keep 0.
                for (int k = spheres.length - 1; k >= 0 && !found; k--) { //spheres
                    for (int l = 0; l < spheres[k].length; l++) { //atom indices of sphere k
                        if (spheres[k][l] == ind) {
                            sphere = k + 1; //in indices the first sphere has index 0
                            found = true;
                            break;
                        }
                    }
                }

                // The strict comparison keeps the first member found at the largest distance; its
                // conjugation flag decides the conjugated slots.
                if (sphere > ringClosureSphere) {
                    ringClosureSphere = sphere;
                    ringClosureAtom = ind;
                }
            }

            if (ringClosureSphere > DETAILED_SPHERE_COUNT) {

                // After the decrement, ringClosureSphere equals the spheres index k of the
                // farthest member.
                ringClosureSphere--;

                offset = getNumberOfDetailedDescriptors(DETAILED_SPHERE_COUNT);
                if (ringClosureSphere > 1) {

                    // Example: benzene containing the focus atom has its opposite member in
                    // spheres[2], so k=2. Slot 41 of block 2 (index 157) and of block 0 (index 73)
                    // each gain 1, and blocks 3 and 1 (indices 199 and 115) also gain 1 when that
                    // atom is conjugated.
                    if (rings[i].length % 2 == 0) {
                        descriptors[offset + DESC_TYPE_COUNT*(2 * (ringClosureSphere - 1)) + ATOM_TYPE_COUNT + 1] += 1.0;
                        descriptors[offset + DESC_TYPE_COUNT*(2 * (ringClosureSphere - 2)) + ATOM_TYPE_COUNT + 1] += 1.0;

                        if (piSystem[ringClosureAtom]) {

                            descriptors[offset + DESC_TYPE_COUNT*(2 * ringClosureSphere - 1) + ATOM_TYPE_COUNT + 1] += 1.0;
                            descriptors[offset + DESC_TYPE_COUNT*(2 * ringClosureSphere - 3) + ATOM_TYPE_COUNT + 1] += 1.0;

                        }

                    } else {

                        // An odd ring adds 2 to block 2(k-1) only, and 2 to block 2k-1 if
                        // conjugated. A seven-membered ring through the focus atom reaches
                        // spheres[2] and adds 2 at index 157. A five-membered one only reaches
                        // spheres[1] and adds nothing.
                        descriptors[offset + DESC_TYPE_COUNT*(2 * (ringClosureSphere - 1)) + ATOM_TYPE_COUNT + 1] += 2.0;

                        if (piSystem[ringClosureAtom]) {

                            descriptors[offset + DESC_TYPE_COUNT*(2 * ringClosureSphere - 1) + ATOM_TYPE_COUNT + 1] += 2.0;

                        }
                    }
                }
            }
        }

        return descriptors;
    }

    /**
     * Breadth-first search from the focus atom over heavy atoms. spheres[k] holds the atoms k+1
     * bonds away for k from 0 to 5. Once six levels are filled, spheres[6] collects every
     * remaining heavy atom except the focus; otherwise the unused rows become empty arrays. Atoms
     * are marked on first sight, so none appears in two rows.
     */
    private int[][] bfs(Molecule mol, int focusAtomIndex, int[] grinv) {


        int molAtomCount = mol.getAtomCount();
        // Seven rows: six distance levels plus the catch-all row at index MAX_SPHERE_COUNT.
        int[][] spheres = new int[MAX_SPHERE_COUNT + 1][]; // the array for the spheres

        int[][] cTab = mol.getCtab();
        boolean[] atomsExamined = new boolean[molAtomCount];
        LinkedList<Integer> neighbors = new LinkedList<Integer>();

        neighbors.add(focusAtomIndex);
        atomsExamined[focusAtomIndex] = true;
        int count = 0;
        int countExamined = 0;


        // count is the level being built; it only advances when that level gained atoms, so the
        // loop ends after six levels or when the search runs out of atoms.
        while (!neighbors.isEmpty() && count < MAX_SPHERE_COUNT) {

            // The queue size is taken first so that only the current level is polled in this pass,
            // while new neighbours queue behind it.
            int atomCount = neighbors.size();
            ArrayList<Integer> neighborList = new ArrayList<Integer>();

            for (int i = 0; i < atomCount; i++) {

                int atomInd = neighbors.poll();

                ArrayList<Integer> list = new ArrayList<Integer>();

                for (int j = 0; j < cTab[atomInd].length; j++) {                   

                    int ind = cTab[atomInd][j];                   

                    // Marking at enqueue time puts an atom reachable from two atoms of one level
                    // only in the first one's list; countExamined excludes the focus atom, which
                    // was marked before the loop.
                    if (!atomsExamined[ind] && mol.getAtom(ind).getAtno() > 1) {
                        atomsExamined[ind] = true;
                        countExamined++;
                        list.add(ind);                     

                    }

                }

                // Only the first level is sorted, by ascending grinv. All its atoms share the
                // focus atom as parent, so this fixes the order of the detailed slots; deeper
                // levels keep connection-table order grouped by parent.
                if (count < DETAILED_SPHERE_COUNT) {
                    sortAtoms(mol, list, atomInd, grinv);
                }

                neighborList.addAll(list);
                neighbors.addAll(list);
                // The row is rebuilt after every polled atom, so the last rebuild holds the whole
                // level. After the level's last atom the queue holds exactly neighborList, so an
                // empty queue means the level found nothing.
                if (!neighbors.isEmpty()) {
                    spheres[count] = new int[neighborList.size()];
                    for (int j = 0; j < neighborList.size(); j++) {
                         spheres[count][j] = neighborList.get(j).intValue();
                    }
                }
            }

            if (!neighbors.isEmpty()) {
                count++;
            }
        }

        //either the remaining spheres are empty,
        //or all non - examined atoms are collected in the last sphere

        if (count < MAX_SPHERE_COUNT) {
            // Example: with the focus on ethanol's methyl carbon, spheres[0] holds the other
            // carbon and spheres[1] the oxygen. Level 2 finds only a hydrogen, so count stays 2
            // and rows 2 to 6 become empty.
            for (int i = count; i <= MAX_SPHERE_COUNT; i++) {
                spheres[i] = new int[0];
            }
        } else {
            // This size counts every atom not visited, including hydrogens, while the loop below
            // stores only heavy atoms, so the array is trimmed to the entries actually stored.
            int countNonExamined = molAtomCount - countExamined - 1;
            spheres[MAX_SPHERE_COUNT] = new int[countNonExamined];
            int index = 0;
            for (int i = 0; i < atomsExamined.length; i++) {
                // Same filter as the search; atoms of other fragments land here, while they are
                // dropped when fewer than six levels were filled.
                if (!atomsExamined[i] && mol.getAtom(i).getAtno() > 1 && i != focusAtomIndex) {
                    spheres[MAX_SPHERE_COUNT][index] = i;
                    index++;
                }
            }
            spheres[MAX_SPHERE_COUNT] = Arrays.copyOf(spheres[MAX_SPHERE_COUNT], index);
        }

        return spheres;

    }

    /**
     * Depth-first walk from the focus atom through atoms that have at least one conjugated bond,
     * yielding the connected conjugated region around it. The result also marks every heavy
     * neighbour of that region, plus the focus atom if it is such a neighbour. The walk starts at
     * the focus atom even if it has no conjugated bond itself.
     */
    private boolean[] findPiSystem(Molecule mol, int focusAtomIndex) {

        boolean[] piSystem = new boolean[mol.getAtomCount()]; 
        int[][] cTab = mol.getCtab();
        Stack<Integer> dfs = new Stack<Integer>();


        // The early mark lets the walk start from the focus atom whatever its bonds; it is removed
        // after the walk if the atom has no conjugated bond.
        piSystem[focusAtomIndex] = true;
        dfs.add(focusAtomIndex);

        while (!dfs.empty()) {

            // The stack top is re-examined each step: one unvisited conjugated neighbour is
            // pushed, or the top is popped when none remains.
            int atom = dfs.peek();
            boolean stepFurther = false;

            for (int i = 0; i < cTab[atom].length; i++) {

                int index = cTab[atom][i];

                // Atoms are marked when pushed, so each is pushed and popped once, and the loop
                // ends after at most two steps per atom.
                if (!piSystem[index] && hasConjugatedBond(mol.getAtom(index))) {
                    dfs.add(index);
                    piSystem[index] = true;
                    stepFurther = true;
                    break;
                }
            }

            if (!stepFurther) {
                dfs.pop();
            }


        }

        if (!hasConjugatedBond(mol.getAtom(focusAtomIndex))) {
            piSystem[focusAtomIndex] = false;
        }

        // The extension reads the unextended flags while writing the copy, so an added neighbour
        // does not pull in its own neighbours. In propene the CH3 carbon is added this way,
        // because the C=C counts as conjugated.
        boolean[] extendedPiSystem = piSystem.clone();

        for (int i = 0; i < piSystem.length; i++) {
            if (piSystem[i]) {

                for (int j = 0; j < cTab[i].length; j++) {                   

                    int index = cTab[i][j]; 

                    // Hydrogens are skipped unless the hydrogen is the focus atom itself; the
                    // caller clears the focus flag afterwards anyway.
                    if (mol.getAtom(index).getAtno() > 1 || index == focusAtomIndex) {
                        extendedPiSystem[index] = true;
                    }
                }
            }
        }

        return extendedPiSystem;
    }

    /**
     * Codes: carbon 0-8, nitrogen 9-16, oxygen 17-19, phosphorus 20-22, sulfur 23-27, F 28, Cl 29,
     * Br 30, I 31, Si 32-33, Se 34, B 35, Sn 36, Ge 37, Te 38, As 39. Any other element, or a case
     * a helper does not cover, gives -1. The codes index slots 0-39 of each count block.
     */
    protected int getAtomType(MolAtom atom) {
        int atomicNumber = atom.getAtno();
        int type=-1;

        switch (atomicNumber) {
            case C_ATNO:
                type = getCType(atom);
                break;
            case N_ATNO:
                type = getNType(atom);
                break;
            case O_ATNO:
                type = getOType(atom);
                break;
            case F_ATNO:
                type = getFType(atom);
                break;
            case P_ATNO:
                type = getPType(atom);
                break;
            case S_ATNO:
                type = getSType(atom);
                break;
            case CL_ATNO:
                type = getClType(atom);
                break;
            case SN_ATNO:
                type = getSnType(atom);
                break;
            case I_ATNO:
                type = getIType(atom);
                break;
            case GE_ATNO:
                type = getGeType(atom);
                break;
            case TE_ATNO:
                type = getTeType(atom);
                break;
            case B_ATNO:
                type = getBType(atom);
                break;
            case BR_ATNO:
                type = getBrType(atom);
                break;
            case AS_ATNO:
                type = getAsType(atom);
                break;
            case SE_ATNO:
                type = getSeType(atom);
                break;
            case SI_ATNO:
                type = getSiType(atom);
                break;
            default:
                type = -1;
                break;
        }

        return type;
    }

    /**
     * Aromatic carbons split by hydrogen count only (0 gives 7, 1 gives 8). Others split by
     * hybridization state, where 2, 3 and 4 mean sp, sp2 and sp3. sp2 with one or two hydrogens
     * share code 5, and sp3 codes equal the hydrogen count. Any other combination, such as an
     * aromatic carbon with two hydrogens, yields -1.
     */
    private int getCType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == C_ATNO) {

            int hybridization = atom.getHybridizationState();
            int hydrogenCount = atom.getImplicitHcount() + atom.getExplicitHcount();

            if (atom.hasAromaticBond()) {
                switch (hydrogenCount) {
                    case 0:
                        type = 7;
                        break;
                    case 1:
                        type = 8;
                        break;
                    default:
                        type = -1;
                        break;
                }
            } else {

                switch (hybridization) {

                    case 2: // sp
                        type = 6;
                        break;

                    case 3: // sp2
                        switch (hydrogenCount) {
                            case 0:
                                type = 4;
                                break;
                            case 1:
                                type = 5;
                                break;
                            case 2:
                                type = 5;
                                break;
                            default:
                                type = -1;
                                break;
                        }
                        break;

                    case 4: // sp3
                        switch (hydrogenCount) {
                            case 0:
                                type = 0;
                                break;
                            case 1:
                                type = 1;
                                break;
                            case 2:
                                type = 2;
                                break;
                            case 3:
                                type = 3;
                                break;
                            default:
                                type = -1;
                                break;
                        }
                        break;

                    default:
                        type = -1;
                        break;
                }
            }
        }

        return type;

    }

    /**
     * An aromatic bond decides first (15). Then comes the number of oxygen ligands, whatever the
     * bond type: two give 14 and one gives 16. Only oxygen-free nitrogens split by hybridization,
     * and three or more oxygens leave -1.
     */
    private int getNType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == N_ATNO) {

            int hybridization = atom.getHybridizationState();
            int hydrogenCount = atom.getImplicitHcount() + atom.getExplicitHcount();

            MolAtom[] ligands = atom.getLigands();

            if (atom.hasAromaticBond()) {
                type = 15;
            } else {
                int oxygenCount = 0;

                for (MolAtom ligand : ligands) {
                    if (ligand.getAtno() == O_ATNO) {
                        oxygenCount++;
                    }
                }

                if (oxygenCount == 2) {
                    type = 14;
                }

                if (oxygenCount == 1) {
                    type = 16;
                }

                if (oxygenCount == 0) {
                    switch (hybridization) {

                        case 2: // sp
                            type = 13;
                            break;

                        case 3: // sp2
                            type = 12;
                            break;

                        case 4: // sp3
                            switch (hydrogenCount) {
                                case 0:
                                    type = 9;
                                    break;
                                case 1:
                                    type = 10;
                                    break;
                                case 2:
                                    type = 11;
                                    break;
                                default:
                                    type = -1;
                                    break;
                            }
                            break;

                        default:
                            type = -1;
                            break;
                    }
                }
            }
        }

        return type;
    }

    /**
     * Only the hybridization state matters: sp2 gives 19, sp3 splits on whether any hydrogen is
     * attached, and every other state gives -1.
     */
    private int getOType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == O_ATNO) {

            int hybridization = atom.getHybridizationState();
            int hydrogenCount = atom.getImplicitHcount() + atom.getExplicitHcount();

            switch (hybridization) {

                case 3: // sp2
                    type = 19;
                    break;

                case 4: // sp3
                    if (hydrogenCount == 0) {
                        type = 17; // the sp3 aliphatic oxygen
                    } else {
                        type = 18; // OH
                    }
                    break;

                default:
                    type = -1;
                    break;
            }
        }

        return type;
    }

    /**
     * sp2 phosphorus needs exactly one double-bonded oxygen (21), otherwise -1; sp3 phosphorus is
     * 22 with an oxygen ligand of any bond type and 20 without.
     */
    private int getPType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == P_ATNO) {

            int hybridization = atom.getHybridizationState();
            MolAtom[] ligands = atom.getLigands();

            switch (hybridization) {

                case 3: { // sp2
                        int oxygenCount = 0;
                        for (MolAtom ligand : ligands) {
                            int bondType = atom.getBondTo(ligand).getType();
                            if (ligand.getAtno() == O_ATNO && bondType == MolBond.DOUBLE) {
                                oxygenCount++;
                            }
                        }

                        if (oxygenCount == 1) {
                            type = 21;
                        }
                    }
                    break;

                case 4: { // sp3
                        int oxygenCount = 0;

                        for (MolAtom ligand : ligands) {
                            if (ligand.getAtno() == O_ATNO) {
                                oxygenCount++;
                            }
                        }

                        if (oxygenCount > 0) {
                            type = 22;
                        } else {
                            type = 20;
                        }

                    }
                    break;

                default:
                    type = -1;
                    break;
            }
        }

        return type;
    }

   

    /**
     * Aromatic sulfur is 27. State 2 needs two double-bonded oxygens (25). State 3 gives 24 with a
     * single bond, but turns to 26 once a double-bonded oxygen has been counted and keeps 26.
     * State 4 with at most two bonds gives 23. Every other case, such as state 4 with three bonds,
     * gives -1.
     */
    private int getSType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == S_ATNO) {
            int hybridization = atom.getHybridizationState();
            int bondCount = atom.getBondCount();
            MolAtom[] ligands = atom.getLigands();

            if (atom.hasAromaticBond()) {

                type = 27;

            } else {

                switch (hybridization) {

                    case 2: {
                            int oxygenCount = 0;
                            for (MolAtom ligand : ligands) {
                                int bondType = atom.getBondTo(ligand).getType();
                                if (ligand.getAtno() == O_ATNO && bondType == MolBond.DOUBLE) {
                                    oxygenCount++;
                                }
                            }

                            if (oxygenCount == 2) {
                                type = 25;
                            }

                        }
                        break;

                    case 3: {

                            if (bondCount == 1) {
                                type = 24;
                            }

                            int oxygenCount = 0;

                            for (MolAtom ligand : ligands) {
                                int bondType = atom.getBondTo(ligand).getType();
                                if (ligand.getAtno() == O_ATNO && bondType == MolBond.DOUBLE) {
                                    oxygenCount++;
                                }

                                if (oxygenCount == 1) {
                                    type = 26;
                                }


                            }

                        }
                        break;

                    case 4:
                        if (bondCount <= 2) {
                            type = 23;
                        }
                        break;

                    default:
                        type = -1;
                        break;
                }
            }
        }

        return type;
    }

    /**
     * This and the following single-code helpers repeat the atomic-number test of getAtomType, so
     * a mismatched atom gives -1.
     */
    private int getFType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == F_ATNO) {
            type = 28;
        }

        return type;
    }

    private int getClType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == CL_ATNO) {
            type = 29;
        }

        return type;
    }

    private int getBrType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == BR_ATNO) {
            type = 30;
        }

        return type;
    }

    private int getIType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == I_ATNO) {
            type = 31;
        }

        return type;
    }

    /**
     * Silicon is 32, or 33 as soon as any ligand is oxygen.
     */
    private int getSiType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == SI_ATNO) {

            type = 32;

            MolAtom[] ligands = atom.getLigands();

            for (MolAtom ligand : ligands) {
                if (ligand.getAtno() == O_ATNO) {
                    type = 33;
                }
            }
        }

        return type;
    }

    private int getSeType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == SE_ATNO) {
            type = 34;
        }

        return type;
    }

    private int getBType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == B_ATNO) {
            type = 35;
        }

        return type;
    }

    private int getSnType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == SN_ATNO) {
            type = 36;
        }

        return type;
    }

    private int getGeType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == GE_ATNO) {
            type = 37;
        }

        return type;
    }

    private int getTeType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == TE_ATNO) {
            type = 38;
        }

        return type;
    }

    private int getAsType(MolAtom atom) {

        int type = -1;

        if (atom.getAtno() == AS_ATNO) {
            type = 39;
        }

        return type;
    }


    /**
     * True if any bond of the atom passes isConjugatedBond; findPiSystem uses this to decide which
     * atoms its walk may enter.
     */
    private boolean hasConjugatedBond(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (isConjugatedBond(atom.getBond(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Aromatic bonds always count. A double bond counts only if neither end carries a second
     * double bond, so an isolated C=C passes and both bonds of C=C=C fail. A single bond counts
     * when both ends carry a double bond (the middle of C=C-C=C), or when one end has a double
     * bond and the other an aromatic bond. It also counts when neither end has a double bond but
     * both have aromatic bonds. Triple and other types give false.
     */
    private boolean isConjugatedBond(MolBond bond) {

        if (bond.getType() == MolBond.AROMATIC) {
            return true;
        } else if (bond.getType() == MolBond.DOUBLE) {

            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();

            int doubleBondCount1 = 0;
            int doubleBondCount2 = 0;

            for (int i = 0; i < atom1.getBondCount(); i++) {
                if (atom1.getBond(i).getType() == MolBond.DOUBLE) {
                    doubleBondCount1++;
                }

            }
            for (int i = 0; i < atom2.getBondCount(); i++) {
                if (atom2.getBond(i).getType() == MolBond.DOUBLE) {
                    doubleBondCount2++;
                }
            }

            return doubleBondCount1 == 1 && doubleBondCount2 == 1;

        } else if (bond.getType() == MolBond.SINGLE) {

            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();

            boolean doubleBond1 = false;
            boolean doubleBond2 = false;

            for (int i = 0; i < atom1.getBondCount(); i++) {
                if (atom1.getBond(i).getType() == MolBond.DOUBLE) {
                    doubleBond1 = true;
                    break;
                }
            }

            for (int i = 0; i < atom2.getBondCount(); i++) {
                if (atom2.getBond(i).getType() == MolBond.DOUBLE) {
                    doubleBond2 = true;
                    break;
                }
            }

            if (doubleBond1 && doubleBond2) {
                return true;
            } else if (doubleBond1 && !doubleBond2) {
                return atom2.hasAromaticBond();
            } else if (!doubleBond1 && doubleBond2) {
                return atom1.hasAromaticBond();
            } else if (!doubleBond1 && !doubleBond2) {

                return atom1.hasAromaticBond() && atom2.hasAromaticBond();
            } else {
                return false;
            }

        }

        return false;
    }

    /**
     * Sorts in place into ascending grinv by exchange: position i is swapped with any later
     * position holding a smaller value. Example: values 3,1,2 become 1,3,2 after i=0, then 1,2,3.
     * bfs ignores the returned reference, which is the same list.
     */
    private List<Integer> sortAtoms(Molecule mol, List<Integer> list, int atomIndex, int[] grinv) {


        for (int i = 0; i < list.size(); i++) {
            for (int j = i + 1; j < list.size(); j++) {

                int index1 = list.get(i);
                int index2 = list.get(j);

                if (grinv[index1] > grinv[index2]) {
                    list.set(i, index2);
                    list.set(j, index1);
                }
            }
        }

        return list;

    }

    /**
     * Slots for the first sphereCount spheres, allowing 4*3^i atoms in sphere i, each with
     * DETAILED_DESC_TYPE_COUNT values. 0 spheres give 0, 1 gives 32 and 2 gives (4+12)*8=128.
     * getDescriptors also passes a sphere index to find where that sphere's slots start.
     */
    private static int getNumberOfDetailedDescriptors(int sphereCount) {

        int atomCount = 0;

        for (int i = 0; i < sphereCount; i++) {

            atomCount += 4 * (int) Math.pow(3.0, i);

        }

        return atomCount * DETAILED_DESC_TYPE_COUNT;

    }

    private double[] getAtomDescriptors(Molecule mol, int atomIndex, int previousAtomIndex, int[][] rings) {


        MolAtom atom = mol.getAtom(atomIndex);
        MolAtom previousAtom = mol.getAtom(previousAtomIndex);
        int atNo = atom.getAtno();
        double[] desc = new double[DETAILED_DESC_TYPE_COUNT];

        // Values 0-3 depend only on the element, except the valence.
        desc[0] = atom.getValence();
        desc[1] = MolAtom.getRow(atNo);
        desc[2] = MolAtom.electronegOf(atNo) / 10.0;
        desc[3] = PeriodicSystem.getVanDerWaalsRadius(atNo);

        int hybridization = atom.getHybridizationState();

        // Any aromatic bond gives 4 regardless of state; otherwise sp3 gives 1, sp2 2, sp 3 and
        // any other state 5.
        if (atom.hasAromaticBond()) {
            desc[4] = 4;
        } else {

            switch (hybridization) {

                case 4:
                    desc[4] = 1;
                    break;

                case 2:
                    desc[4] = 3;
                    break;

                case 3:
                    desc[4] = 2;
                    break;

                default:
                    desc[4] = 5;
                    break;

            }
        }

        // Stays 0 when the two atoms are not bonded, including when the caller fell back to index
        // 0.
        MolBond bondToPreviousAtom = atom.getBondTo(previousAtom);

        if (bondToPreviousAtom != null) {
            desc[5] = bondToPreviousAtom.calcOrderFromValence();
        }

        desc[6] = atom.getImplicitHcount() + atom.getExplicitHcount();
        desc[7] = 0;

        // An atom counts once per ring row containing it, so a fusion atom shared by two rings
        // scores 2.
        for (int i = 0; i < rings.length; i++) {
            for (int j = 0; j < rings[i].length; j++) {
                if (rings[i][j] == atomIndex) {
                    desc[7]++;
                }
            }
        }

        return desc;
    }

    /**
     * Builds a selection of the focus atom, every atom within DETAILED_SPHERE_COUNT bonds of it
     * (hydrogens included) and the bonds extendCenter collects. It runs getGrinv on that selection
     * and writes each value plus one into grinv at the atom's molecule index; unselected atoms
     * keep 0.
     */
    private void generateAtomOrder(Molecule mol, int focusAtomIndex, int[] grinv) {


        MolAtom focusAtom = mol.getAtom(focusAtomIndex);
        SelectionMolecule selectionMol = new SelectionMolecule();
        selectionMol.add(focusAtom);
        HashSet<MolAtom> atomSet = new HashSet<MolAtom>();
        atomSet.add(focusAtom);
        HashSet<MolBond> bondSet = new HashSet<MolBond>();


        // Each call grows the selection by one bond, so one call adds the direct neighbours.
        for (int i = 0; i < DETAILED_SPHERE_COUNT; i++) {
            extendCenter(selectionMol, atomSet, bondSet);
        }

        int[] grinvSelection = new int[selectionMol.getAtomCount()];
        selectionMol.getGrinv(grinvSelection);


        for (MolAtom atom : atomSet) {

            int index = mol.indexOf(atom);
            int indexSelection = selectionMol.indexOf(atom);

            // Converts from selection numbering to molecule numbering; the +1 keeps 0 free for
            // unselected atoms.
            grinv[index] = grinvSelection[indexSelection] + 1;

        }

    }

    /**
     * Grows atomset by one bond shell. Each unseen ligand of a set atom is added together with its
     * bond. A not yet recorded bond to a ligand already in the set is added too, which picks up
     * ring bonds among selected atoms. Bonds between two atoms that both joined in this call wait
     * for the next call.
     */
    private void extendCenter(SelectionMolecule selmol,
            HashSet<MolAtom> atomset, HashSet<MolBond> bondset) {

        // Iterating over a copy lets atomset grow without disturbing the iterator, and keeps atoms
        // added in this call from being expanded until the next one.
        HashSet<MolAtom> rnodes = (HashSet<MolAtom>) atomset.clone();

        Iterator<MolAtom> iterator = rnodes.iterator();


        while (iterator.hasNext()) {

            MolAtom atom = iterator.next();

            for (int ligandIndex = 0; ligandIndex < atom.getBondCount(); ligandIndex++) {

                MolAtom ligand = atom.getLigand(ligandIndex);

                // The selection and both sets are updated together, so atomset and bondset match
                // what selmol holds.
                if (!atomset.contains(ligand)) {
                    selmol.add(ligand);
                    atomset.add(ligand);
                    selmol.add(atom.getBond(ligandIndex));
                    bondset.add(atom.getBond(ligandIndex));
                } else if (atomset.contains(ligand) && !bondset.contains(atom.getBondTo(ligand))) {
                        selmol.add(atom.getBond(ligandIndex));
                        bondset.add(atom.getBond(ligandIndex));
                }
            }
        }


    }
}
