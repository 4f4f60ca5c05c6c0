/*
 * Builds a 3D pharmacophore from a copy of a molecule. The copy is aromatized and given explicit
 * 3D hydrogens. Atoms of atomic number 130 are added as lone pairs on qualifying nitrogen and
 * oxygen acceptors and placed geometrically. Added hydrogens whose Dreiding type is not 1 are
 * removed, and the rest are set to a fixed bond length. Donor hydrogens and lone pairs are marked
 * in a BitSet, every atom gets a bit-flag type, and the result is wrapped in a Pharmacophore3D.
 * Dreiding types are looked up by atom index, so they are recomputed after every change to the
 * structure and the constructor's step order matters. A static helper separately optimizes a
 * mapped atom subset with Dreiding using temporary hydrogens.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * The hydrogens, which are in the molecule initially, are considered molecule atoms.
 * The original molecule is not modified.
 */
class Pharmacophore3DGenerator {
    /**
     * Distance in coordinate units from an acceptor atom to each lone-pair atom placed by the
     * add*LonePairCrd methods.
     */
    private static final double LP_LENGTH = 1.8;
    /**
     * Distance from its first neighbour that setHBondLengthForDonors gives every atom of Dreiding
     * type 1.
     */
    private static final double H_LENGTH = 1.1;

    private final Dreiding dreiding;
    /**
     * One bit per atom index of pharmacophoreMolecule, set for lone-pair atoms and atoms of
     * Dreiding type 1; indices must track removals, hence the shifting in the constructor.
     */
    private final BitSet atomLabels;
    private final Molecule pharmacophoreMolecule;
    /**
     * Unmodified copy whose atom count marks where hydrogens added by addHs begin, so atoms below
     * it are never removed.
     */
    private final Molecule original;
    private final Pharmacophore3D pharma;

    public Pharmacophore3DGenerator(Molecule m) {
        original = m.cloneMolecule();
        this.pharmacophoreMolecule = m.cloneMolecule();
        // Aromatization is done once here and disabled in Dreiding below, so typing sees the
        // aromatized bonds.
        pharmacophoreMolecule.aromatize(1);

        dreiding = new Dreiding();
        dreiding.setAromatize(false);

        atomLabels = new BitSet();
        //adds explicit hydrogens with 3D coordinates
        addHs();
        // Types must exist before lone pairs are added, because acceptorCountOnONAtom reads them.
        dreiding.calculateAtomTypes(pharmacophoreMolecule);
        // Count before lone pairs are appended; it bounds the hydrogen block for the label shift
        // below.
        int atomCountWithHwithoutLP = pharmacophoreMolecule.getAtomCount();

        addHydrogenBondAcceptorLPs();
        // Retyped because lone-pair atoms were appended, and removeNonHydrogenBondDonorHs reads
        // types by index up to the new atom count.
        dreiding.calculateAtomTypes(pharmacophoreMolecule);
        int removedCount = removeNonHydrogenBondDonorHs();
        if (removedCount > 0) {
            //shift the lone pair labels to the new atom positions
            int start = atomCountWithHwithoutLP - removedCount;
            // Example: 5 original atoms, 4 hydrogens added (count 9), lone pairs at 9, 10 and 11;
            // if 2 hydrogens are removed, start is 7 and labels 9, 10, 11 move to 7, 8, 9.
            // Ascending order moves each label below any index still to be visited.
            for (int i = start; i < atomLabels.length(); i++) {
                if (atomLabels.get(i)) {
                    int newPos = i-removedCount;
                    // A set target bit means two labels would collide, so the constructor fails
                    // rather than silently merge them.
                    if (atomLabels.get(newPos)) {
                        throw new RuntimeException(newPos + " is true at atomlabels");
                    }
                    atomLabels.set(i,false);
                    atomLabels.set(newPos,true);
                }
            }
        }

        // Indices changed after removal, so types are recomputed before the donor lengths and
        // labels use them.
        dreiding.calculateAtomTypes(pharmacophoreMolecule);
        // Must follow the retyping above, since it selects atoms by their current Dreiding type.
        setHBondLengthForDonors(pharmacophoreMolecule);

        // Adds the type-1 atoms to the labels, which at this point hold only lone-pair bits.
        for (int i=0;i<pharmacophoreMolecule.getAtomCount();i++) {
            if (dreiding.getDreidingAtomTypeID(i) == 1) {
                atomLabels.set(i, true);
            }
        }
        dreiding.calculateAtomTypes(pharmacophoreMolecule);


        // The type array has one entry per atom of the final structure, including lone-pair atoms.
        pharma =  new Pharmacophore3D(pharmacophoreMolecule, pharmacophoreTypes());
    }

    /**
     * Optimizes toOpt in place with Dreiding over the atoms listed in map, plus temporary explicit
     * hydrogens that are removed afterwards, so toOpt ends with its starting atom count. Throws
     * OptimizationException when the optimizer fails or does not converge.
     */
    static void optimizeWithDreiding(Molecule toOpt, int[] map) {

        int atomCountStop = toOpt.getAtomCount();
        // Atoms from atomCountStop up to atomCountStart are the new hydrogens; the removal loop
        // below checks that they sit at the end.
        Hydrogenize.convertImplicitHToExplicit(toOpt);
        int atomCountStart = toOpt.getAtomCount();
        List<Integer> newMapArray = new ArrayList<Integer>();
        for (int i = 0; i < map.length; i++) {
            newMapArray.add(map[i]);
        }
        // Example: map {0, 2}, 4 atoms and 3 added hydrogens at 4, 5, 6 give newMap {0, 2, 4, 5,
        // 6}, so the hydrogens are always optimized too.
        for (int i = atomCountStop; i < atomCountStart; i++) {
            newMapArray.add(i);
        }
        int[] newMap = new int[newMapArray.size()];
        for (int i = 0; i < newMap.length; i++) {
            newMap[i] = newMapArray.get(i);
        }

        Dreiding dreiding = new Dreiding();
        dreiding.init(toOpt, newMap);
        GradientOptimization optimizer = new GradientOptimization(dreiding);
        optimizer.setGradientRMSLimit(1e-3);
        optimizer.setVerboseLevel(2);
        try {
            optimizer.run();
        } catch (GradientOptimization.GradientOptimizationException ge) {
            throw new OptimizationException(ge);
        }
        // A run that ends without converging is treated as failure, so toOpt keeps its old
        // coordinates in that case.
        if (!optimizer.isOptimizationConverged()) {
            throw new OptimizationException("Optimization was not converged");
        }
        Molecule m = dreiding.getMoleculeWithLastUsedCoordinates();
        // Coordinates are copied back by position, which relies on the optimized molecule keeping
        // toOpt's atom order.
        MolGeom.putCoordinates(toOpt, MolGeom.getCoordniates(m));

        // Removed from the highest index down so each removal is above every index still to be
        // checked; a non-hydrogen in this range means the hydrogens were not appended at the end.
        for (int i=atomCountStart - 1;i >= atomCountStop;i--) {
            if (toOpt.getAtom(i).getAtno() != 1) {
                throw new IllegalStateException("Explicit Hs are not added to the end of the structure");
            }
            toOpt.removeAtom(i);
        }
        if (toOpt.getAtomCount() != atomCountStop) {
            throw new IllegalStateException("failure during H removal");
        }
    }

    /**
     * Returns the consecutive indices from from (inclusive) to to (exclusive); createMap(2, 5)
     * gives {2, 3, 4}, equal bounds give an empty array, and from greater than to fails on the
     * negative array size.
     */
    private static int[] createMap(int from, int to) {
        final int[] ret = new int[to-from];
        for (int i = from; i < to; i++) {
            ret[i-from] = i;
        }
        return ret;
    }

    public Pharmacophore3D getPharma() {
        return pharma;
    }

    public BitSet getAtomLabels() {
        return atomLabels;
    }

    /**
     * Adds explicit hydrogens with 3D positions to pharmacophoreMolecule and turns an optimization
     * failure into an IllegalStateException.
     */
    private void addHs() {
        int atomCount = pharmacophoreMolecule.getAtomCount();
        pharmacophoreMolecule.valenceCheck();
        try {
            MolGeom.addHydrogens3D(pharmacophoreMolecule);
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new IllegalStateException(e);
        }
        // Checks the atoms from the old count up to the new count, which is the range the later
        // removal step treats as added hydrogens.
        ShapeDataFactory.assertHydrogens(pharmacophoreMolecule, atomCount, pharmacophoreMolecule.getAtomCount());
    }

    /**
     * Counts the neighbours of atomseq whose atomic number is not 130, so lone-pair atoms never
     * add to the heavy-atom and hydrogen neighbourhood used for typing decisions.
     */
    private int neighbourCountWithoutLonePairs(int atomseq) {
        final int[][] ctab = pharmacophoreMolecule.getCtab();
        int c = 0;
        for (int i = 0; i < ctab[atomseq].length; i++) {
            if (pharmacophoreMolecule.getAtom(ctab[atomseq][i]).getAtno() != 130) {
                c++;
            }
        }
        return c;
    }

    /**
     * Returns how many lone-pair atoms an atom should carry: 0 for anything but nitrogen or
     * oxygen, otherwise chosen from its Dreiding type and its count of non-lone-pair neighbours.
     */
    private int acceptorCountOnONAtom(int atomSeqInMol) {
        int z = pharmacophoreMolecule.getAtom(atomSeqInMol).getAtno();
        int max = 0;
        if (z == 7 || z == 8) {
            int id = dreiding.getDreidingAtomTypeID(atomSeqInMol);
            final int neighLP = neighbourCountWithoutLonePairs(atomSeqInMol);
            // Pairs giving 1 are type 9 with 3 neighbours, types 10 or 11 with 2, type 12 with 1,
            // and type 14 with 2; type 13 with 2 or type 15 with 1 gives 2. Example: an oxygen of
            // type 13 bonded to two atoms gets 2.
            if (id == 9 && neighLP == 3
                    || (id == 10 || id == 11) && neighLP == 2
                    || id == 12 && neighLP == 1) {
                max = 1;
            } else if (id == 13 && neighLP == 2) {
                max = 2;
            } else if ((id == 13 && neighLP == 2) || id == 15 && neighLP == 1) {
                max = 2;
            } else if (id == 14 && neighLP == 2) {
                max = 1;
            }

            // A nitrogen with any sulfur neighbour returns 0 whatever the type-based count, so it
            // gets no lone pairs.
            if (z == 7) {
                int[][] ctab = pharmacophoreMolecule.getCtab();
                for (int i = 0; i < ctab[atomSeqInMol].length; i++) {
                    if (pharmacophoreMolecule.getAtom(ctab[atomSeqInMol][i]).getAtno() == 16) {
                        //sulfur neighbour
                        return 0;
                    }
                }
            }
        }
        return max;
    }

    /**
     * Shared zero-length result, so atoms without lone pairs allocate nothing.
     */
    private static final MolAtom[] EMPTY = new MolAtom[0];

    /**
     * Returns exactly the number of lone-pair atoms required for the atom. Lone-pair atoms already
     * bonded to it are reused first, and new ones are created and bonded for the rest. Every
     * returned atom is labelled, and new atoms get no coordinates here.
     */
    private MolAtom[] addMissingLPs(int currentAtomIndex) {
        int totalLPCount = acceptorCountOnONAtom(currentAtomIndex);
        if (totalLPCount == 0) {
            return EMPTY;
        }
        MolAtom[] lpsForAtom = new MolAtom[totalLPCount];
        int pos = 0;
        final int[] neighbors = pharmacophoreMolecule.getCtab()[currentAtomIndex];
        // Only as many existing lone pairs as the count allows are taken, so extra lone-pair
        // neighbours stay unlabelled by this call.
        for (int neighbor : neighbors) {
            MolAtom a = pharmacophoreMolecule.getAtom(neighbor);
            if (a.getAtno() == 130 && pos < lpsForAtom.length) {
                lpsForAtom[pos++] = a;
                atomLabels.set(neighbor, true);
            }
        }
        // Example: a type 13 oxygen with one existing lone pair leaves pos at 1, so one new atom
        // is created.
        for (int i = pos; i < lpsForAtom.length; i++) {
            MolAtom lp = new MolAtom(130);
            // The bit is set at the current atom count before the add, which is the index the new
            // atom is expected to take.
            atomLabels.set(pharmacophoreMolecule.getAtomCount(), true);
            lpsForAtom[i] = lp;
            pharmacophoreMolecule.add(lp);
            final MolBond mb = new MolBond(pharmacophoreMolecule.getAtom(currentAtomIndex), lp);
            pharmacophoreMolecule.add(mb);
        }
        return lpsForAtom;
    }

    /**
     * Deletes every atom at an index at or above the original atom count whose Dreiding type is
     * not 1 and whose atomic number is not 130, and returns how many were deleted. Lone-pair atoms
     * lie in this range and are kept.
     */
    private int removeNonHydrogenBondDonorHs() {
        //the carbon atoms can still have explicit Hs
        //the added hydrogens should be removed if there is no H-atom type
        int c = pharmacophoreMolecule.getAtomCount()-1;
        int to = original.getAtomCount();
        int removeCount = 0;
        // Walking down from the end means each removal is above every index still to be checked,
        // so the type lookups by index stay aligned.
        for (;c >= to;c--) {//heuristic the input hydrogens are at the beginning???
            if (dreiding.getDreidingAtomTypeID(c) != 1) {
                if (pharmacophoreMolecule.getAtom(c).getAtno() != 130) {
                    pharmacophoreMolecule.removeAtom(c);
                    removeCount++;
                }
            }
        }
        return removeCount;
    }

    /**
     * For each atom present before this call, gets its lone pairs and places them with the routine
     * matching its lone-pair count and Dreiding type. Each branch first checks the expected number
     * of non-lone-pair neighbours and throws otherwise; combinations with no branch keep their
     * lone pairs without coordinates.
     */
    private void addHydrogenBondAcceptorLPs() {
        final int[][] ctab = pharmacophoreMolecule.getCtab();
        int atomCount = pharmacophoreMolecule.getAtomCount();
        // The bound is fixed before the loop, so lone-pair atoms appended during it are never
        // visited as acceptors.
        for (int currentAtomIndex = 0; currentAtomIndex < atomCount; currentAtomIndex++) {
            MolAtom[] lps = addMissingLPs(currentAtomIndex);
            if (lps.length > 0) {
                final List<Integer> nonLP = getNonLPNeighborIndeces(currentAtomIndex);
                // The double-bond oxygen case: the oxygen's single heavy neighbour is the centre,
                // and any other neighbour of the centre gives the reference for the plane.
                if (lps.length == 2 && dreiding.getDreidingAtomTypeID(currentAtomIndex) == 15) {
                    if (nonLP.size() != 1) {
                        throw new IllegalArgumentException("Carbonyl oxygen must have exactly" +
                                " one non-LP neighbor.");
                    }

                    int center = nonLP.get(0);
                    int bindex = pharmacophoreMolecule.getBondTable().getBondIndex(currentAtomIndex, center);
                    if (pharmacophoreMolecule.getBond(bindex).getType() != MolBond.DOUBLE) {
                        throw new IllegalArgumentException("Lone pair is connected with a double bond.");
                    }
                    int c1 = -1;
                    // Only a carbon centre is required to have exactly three neighbours; other
                    // centres pass with any count.
                    if (ctab[center].length != 3 && pharmacophoreMolecule.getAtom(center).getAtno() == 6) {
                        throw new IllegalArgumentException("carbonyl carbons should have 3 neighboring bond.");
                    }
                    boolean found = false;
                    // Takes the first neighbour of the centre that is not this oxygen; if the
                    // centre has no other neighbour the branch throws.
                    for (int j = 0; j < ctab[center].length && !found; j++) {
                        c1 = ctab[center][j];
                        if (c1 != currentAtomIndex) {
                            found = true;
                        }
                    }
                    if (!found) {
                        throw new IllegalArgumentException("sp2 oxigen neighbour mismatch.");
                    }
                    addCarboxylLonePairCrd(
                            pharmacophoreMolecule.getAtom(center),
                            pharmacophoreMolecule.getAtom(currentAtomIndex),
                            pharmacophoreMolecule.getAtom(c1), lps[0], lps[1]);
                }
                // Two lone pairs on a type 13 atom with two neighbours are placed out of the
                // neighbours' plane by addOHLonePairCrd.
                if (lps.length == 2 && dreiding.getDreidingAtomTypeID(currentAtomIndex) == 13) {
                    if (nonLP.size() != 2) {
                        throw new IllegalArgumentException("OH oxygen must have exactly two non-LP neighbors.");
                    }
                    addOHLonePairCrd(pharmacophoreMolecule.getAtom(currentAtomIndex),
                            pharmacophoreMolecule.getAtom(nonLP.get(0)),
                            pharmacophoreMolecule.getAtom(nonLP.get(1)),
                            lps[0],
                            lps[1]);
                }
                // Types 14 and 10 with one lone pair share the in-plane placement opposite the
                // bisector of the two neighbours.
                if (lps.length == 1 && (dreiding.getDreidingAtomTypeID(currentAtomIndex) == 14 ||
                        dreiding.getDreidingAtomTypeID(currentAtomIndex) == 10
                        )) {
                    if (nonLP.size() != 2) {
                        throw new IllegalArgumentException("Aromatic acceptors must have exactly two non-LP neighbors.");
                    }
                    addArLonePairCrd(pharmacophoreMolecule.getAtom(currentAtomIndex),
                            pharmacophoreMolecule.getAtom(nonLP.get(0)),
                            pharmacophoreMolecule.getAtom(nonLP.get(1)),
                            lps[0]);
                }
                // One lone pair on a type 9 nitrogen with three neighbours goes opposite the sum
                // of the three bond directions.
                if (lps.length == 1 && dreiding.getDreidingAtomTypeID(currentAtomIndex) == 9) {
                    if (nonLP.size() != 3) {
                        throw new IllegalArgumentException("Amines should have 3 neighbours.");
                    }
                    addAmineLonePairCrd(pharmacophoreMolecule.getAtom(currentAtomIndex),
                            pharmacophoreMolecule.getAtom(nonLP.get(0)),
                            pharmacophoreMolecule.getAtom(nonLP.get(1)),
                            pharmacophoreMolecule.getAtom(nonLP.get(2)),
                            lps[0]);
                }
                // The two neighbours only fix the bisector, so their order does not matter.
                if (lps.length == 1 && dreiding.getDreidingAtomTypeID(currentAtomIndex) == 11) {
                    if (nonLP.size() != 2) {
                        throw new IllegalArgumentException("The N in methylidene amin like substructures should have 2 neighbours.");
                    }
                    //double bonded N
                    final MolAtom a1 = pharmacophoreMolecule.getAtom(nonLP.get(0));
                    final MolAtom a2 = pharmacophoreMolecule.getAtom(nonLP.get(1));

                    addMethilideneLonePairCrd(
                            pharmacophoreMolecule.getAtom(currentAtomIndex),
                            a1,
                            a2,
                            lps[0]);
                }
                // One neighbour only: the lone pair goes on the line through the neighbour and
                // this atom.
                if (lps.length == 1 && dreiding.getDreidingAtomTypeID(currentAtomIndex) == 12) {
                    if (nonLP.size() != 1) {
                        throw new IllegalStateException("The N in cyanide should have 1 neighbour.");
                    }
                    addCyanideLonePairCrd(pharmacophoreMolecule.getAtom(currentAtomIndex),
                            pharmacophoreMolecule.getAtom(nonLP.get(0)),
                            lps[0]);
                }
            }
        }
    }

    /**
     * Returns neighbours of the atom whose atomic number is not 130, in connection-table order;
     * the placement routines rely on this list, not on the raw neighbour array.
     */
    private List<Integer> getNonLPNeighborIndeces(int currentAtomIndex) {
        List<Integer> ret = new ArrayList<Integer>();
        final int[][] ctab = pharmacophoreMolecule.getCtab();
        for (int i = 0; i < ctab[currentAtomIndex].length; i++) {
            final int atno = pharmacophoreMolecule.getAtom(ctab[currentAtomIndex][i]).getAtno();
            if (atno != 130) {
                ret.add(ctab[currentAtomIndex][i]);
            }
        }
        return ret;
    }

    /**
     * Builds one bit-flag int per atom: 1 if a neighbour has Dreiding type 1, 4 if a neighbour has
     * atomic number 130, 8 if a bond to a neighbour is aromatic, 0x20 for positive and 0x40 for
     * negative charge, 0x100 if the atom itself has type 1, 0x80 if it has type 58. Example: an
     * oxygen bonded to one type-1 hydrogen and two lone pairs gets 1 | 4 = 5.
     */
    private int[] pharmacophoreTypes() {
        final int[][] ctab = pharmacophoreMolecule.getCtab();
        int[] phTypes = new int[pharmacophoreMolecule.getAtomCount()];
        for (int i = 0; i < phTypes.length; i++) {
            phTypes[i] = 0;
            for (int j = 0; j < ctab[i].length; j++) {
                if (dreiding.getDreidingAtomTypeID(ctab[i][j]) == 1) {
                    phTypes[i] |= 1;
                }
                // Each flag is a bitwise OR, so several neighbours of the same kind still set the
                // bit only once.
                if (pharmacophoreMolecule.getAtom(ctab[i][j]).getAtno() == 130) {
                    phTypes[i] |= 4;
                }
                MolBond b = pharmacophoreMolecule.getBond(pharmacophoreMolecule.getBondTable().getBondIndex(i, ctab[i][j]));
                if (b.getType() == MolBond.AROMATIC) {
                    phTypes[i] |= 8;
                }
            }
            int da = dreiding.getDreidingAtomTypeID(i);
            if (pharmacophoreMolecule.getAtom(i).getCharge() > 0) {
                phTypes[i] |= 0x20;
            }
            if (pharmacophoreMolecule.getAtom(i).getCharge() < 0) {
                phTypes[i] |= 0x40;
            }
            if (da == 1) {
                phTypes[i] |= 0x100;
            }
            if (da == 58) {
                phTypes[i] |= 0x80;
            }
            // An atom that sets no bit gets 16, so no entry of the result is 0.
            if (phTypes[i] == 0) {
                //e.g. halogens
                phTypes[i] = 16;
            }
        }
        return phTypes;
    }

    /**
     * Moves every atom of Dreiding type 1 along the line from its first neighbour to exactly
     * H_LENGTH from it. Atoms with no neighbours are left where they are. The type lookups use the
     * current dreiding, so the molecule passed must be the one it typed.
     */
    private void setHBondLengthForDonors(Molecule standardizedTmp) {
        final int[][] ctab = standardizedTmp.getCtab();
        double[] hcrd = new double[3];
        double[] xcrd = new double[3];
        for (int i = 0; i < standardizedTmp.getAtomCount(); i++) {
            if (dreiding.getDreidingAtomTypeID(i) == 1) {
                MolAtom a = standardizedTmp.getAtom(i);
                hcrd[0] = a.getX();
                hcrd[1] = a.getY();
                hcrd[2] = a.getZ();
                if (ctab[i].length > 0) {
                    MolAtom b = standardizedTmp.getAtom(ctab[i][0]);
                    xcrd[0] = b.getX();
                    xcrd[1] = b.getY();
                    xcrd[2] = b.getZ();
                    // hcrd becomes the bond vector; example: hydrogen at (0, 0, 2) and neighbour
                    // at the origin give length 2, a factor of 0.55 and a new position (0, 0,
                    // 1.1).
                    CoordinateCalculation.minusVec(hcrd, xcrd, hcrd);
                    double l = CoordinateCalculation.getLength(hcrd);
                    CoordinateCalculation.mul(hcrd, H_LENGTH / l);
                    MolGeom.plusVec(xcrd, hcrd, hcrd);
                    a.setXYZ(hcrd[0], hcrd[1], hcrd[2]);
                }
            }
        }
    }

    private static double[] getAtomCoords(MolAtom a) {
        double[] crd = new double[3];
        crd[0] = a.getX();
        crd[1] = a.getY();
        crd[2] = a.getZ();
        return crd;
    }

    private static void putAtomCoords(double[] crd, MolAtom a) {
        a.setXYZ(crd[0], crd[1], crd[2]);
    }

    /**
     * Places the lone pair LP_LENGTH from the nitrogen on the side away from its neighbour;
     * example: nitrogen at the origin and neighbour at (1.16, 0, 0) give (-1.8, 0, 0).
     */
    private static void addCyanideLonePairCrd(MolAtom an, MolAtom a1, MolAtom alp1) {
        final double[] n = getAtomCoords(an);
        final double[] c1 = getAtomCoords(a1);

        double[] v1 = new double[3];

        CoordinateCalculation.minusVec(c1, n, v1);

        V.normalize(v1);

        // The negative factor turns the unit vector toward the neighbour into the opposite
        // direction.
        CoordinateCalculation.mul(v1, -LP_LENGTH);

        MolGeom.plusVec(n, v1, v1);

        putAtomCoords(v1, alp1);
    }

    /**
     * Places the lone pair LP_LENGTH from the nitrogen along the negated sum of the unit vectors
     * to its two neighbours, so it lies in their plane opposite their bisector.
     */
    private static void addMethilideneLonePairCrd(MolAtom an, MolAtom a1, MolAtom a2, MolAtom alp1) {
        final double[] n = getAtomCoords(an);
        final double[] c1 = getAtomCoords(a1);
        final double[] c2 = getAtomCoords(a2);

        double[] v1 = new double[3];
        double[] v2 = new double[3];
        double[] vo = new double[3];

        CoordinateCalculation.minusVec(c1, n, v1);
        CoordinateCalculation.minusVec(c2, n, v2);

        V.normalize(v1);
        V.normalize(v2);

        // Unit vectors are summed, so the bisector does not depend on the two bond lengths.
        MolGeom.plusVec(v1, v2, vo);

        V.normalize(vo);

        CoordinateCalculation.mul(vo, -LP_LENGTH);

        MolGeom.plusVec(n, vo, vo);

        putAtomCoords(vo, alp1);
    }

    /**
     * Sums the unit vectors to the three neighbours and puts the lone pair LP_LENGTH from the
     * nitrogen in the opposite direction, away from all three.
     */
    private static void addAmineLonePairCrd(MolAtom an, MolAtom a1, MolAtom a2, MolAtom a3, MolAtom alp1) {
        final double[] n = getAtomCoords(an);
        final double[] c1 = getAtomCoords(a1);
        final double[] c2 = getAtomCoords(a2);
        final double[] c3 = getAtomCoords(a3);

        double[] v1 = new double[3];
        double[] v2 = new double[3];
        double[] v3 = new double[3];
        double[] vo = new double[3];

        CoordinateCalculation.minusVec(c1, n, v1);
        CoordinateCalculation.minusVec(c2, n, v2);
        CoordinateCalculation.minusVec(c3, n, v3);

        V.normalize(v1);
        V.normalize(v2);
        V.normalize(v3);

        MolGeom.plusVec(v1, v2, vo);
        MolGeom.plusVec(v3, vo, vo);

        V.normalize(vo);

        CoordinateCalculation.mul(vo, -LP_LENGTH);

        MolGeom.plusVec(n, vo, vo);

        putAtomCoords(vo, alp1);

    }

    /**
     * Same placement as the two-neighbour nitrogen case, applied to aromatic and type 10
     * acceptors: one lone pair in the plane of the two neighbours, opposite their bisector.
     */
    private static void addArLonePairCrd(MolAtom ao, MolAtom a1, MolAtom a2, MolAtom alp1) {
        final double[] c = getAtomCoords(a2);
        final double[] o = getAtomCoords(ao);
        final double[] h = getAtomCoords(a1);

        double[] v1 = new double[3];
        double[] v2 = new double[3];
        double[] vo = new double[3];

        //the two projections spans the plane of the molecules at atom h.
        CoordinateCalculation.minusVec(h, o, v1);
        CoordinateCalculation.minusVec(c, o, v2);

        V.normalize(v1);
        V.normalize(v2);

        //v1 v2 spans the molecular plane.
        //vo is the bisector of the v1 and v2 vectors, the lone pair is placed opposite to it
        MolGeom.plusVec(v1, v2, vo);
        V.normalize(vo);

        CoordinateCalculation.mul(vo, -LP_LENGTH);
        MolGeom.plusVec(o, vo, vo);

        putAtomCoords(vo, alp1);
    }

    /**
     * Puts two lone pairs on an atom with two neighbours, symmetric about the neighbours' plane.
     * Each lies LP_LENGTH from the atom and points away from the neighbours' bisector.
     */
    private static void addOHLonePairCrd(MolAtom ao, MolAtom a1, MolAtom a2, MolAtom alp1, MolAtom alp2) {
        final double[] c = getAtomCoords(a2);
        final double[] o = getAtomCoords(ao);
        final double[] h = getAtomCoords(a1);

        double[] v1 = new double[3];
        double[] v2 = new double[3];
        double[] vo = new double[3];
        double[] v1v2 = new double[3];
        double[] lp1 = new double[3];
        double[] lp2 = new double[3];

        //the two projections spans the plane of the molecules at atom h.
        CoordinateCalculation.minusVec(h, o, v1);
        CoordinateCalculation.minusVec(c, o, v2);
        //v1v2 is perpendicular to v1 and v2
        CoordinateCalculation.getVector3D(v1, v2, v1v2);

        V.normalize(v1);
        V.normalize(v2);

        //v1 v2 spans the molecular plane.
        //vo is oposite to the bisector of the v1 and v2 vectors
        MolGeom.plusVec(v1, v2, vo);

        // Negated so the in-plane component points away from both neighbours.
        CoordinateCalculation.mul(vo, -1.0);
        //the second projections axis
        V.normalize(vo);
        V.normalize(v1v2);


        // sin(30°) is 0.5 and cos(30°) about 0.866, giving components 0.9 and about 1.559; they
        // are at right angles, so each lone pair is 1.8 from the atom, 60° from the outward axis,
        // and the two are 120° apart.
        CoordinateCalculation.mul(vo, Math.sin(Math.PI / 6) * LP_LENGTH);
        CoordinateCalculation.mul(v1v2, Math.cos(Math.PI / 6) * LP_LENGTH);

        MolGeom.plusVec(vo, v1v2, lp1);
        MolGeom.plusVec(o, lp1, lp1);

        putAtomCoords(lp1, alp1);

        // Flipping the normal component mirrors the second lone pair through the neighbours'
        // plane.
        CoordinateCalculation.mul(v1v2, -1.0);

        //now this v1v2 vector is the oposite direction
        MolGeom.plusVec(vo, v1v2, lp2);
        MolGeom.plusVec(o, lp2, lp2);

        putAtomCoords(lp2, alp2);
    }

    /**
     * Places two lone pairs on a double-bonded oxygen in the plane of the centre atom and the
     * reference neighbour. Each lies LP_LENGTH from the oxygen at 120° to the bond toward the
     * centre.
     */
    private static void addCarboxylLonePairCrd(MolAtom ac, MolAtom ao, MolAtom ac1, MolAtom alp1, MolAtom alp2) {
        final double[] c = getAtomCoords(ac);
        final double[] o = getAtomCoords(ao);
        double[] c1 = null;

        // When the reference atom is the oxygen itself, a point offset from the centre along x is
        // used instead to define the plane.
        if (ac1 != ao) {
            c1 = getAtomCoords(ac1);
        } else {
            c1 = MolGeom.arrayCopy(c);
            c1[0] += 5;
            c1[0] += 5;
            c1[0] += 5;
        }

        double[] v1 = new double[3];
        double[] vo = new double[3];
        double[] v1v2 = new double[3];
        double[] v1v2vo = new double[3];
        double[] lp1 = new double[3];
        double[] lp2 = new double[3];

        //the two projections spans the plane of the molecules at atom h.
        CoordinateCalculation.minusVec(c1, o, v1);
        // Both vectors are normalized before the cross product; the next step uses the raw
        // oxygen-to-centre vector.
        CoordinateCalculation.minusVec(c, o, vo);

        V.normalize(v1);
        V.normalize(vo);
        //v1v2 is perpendicular to v1 and vo
        CoordinateCalculation.getVector3D(v1, vo, v1v2);

        //recalculate the unnormalized o->c vector
        CoordinateCalculation.minusVec(c, o, vo);

        //v1v2vo lies in the molecular plane, perpendicular to vo
        CoordinateCalculation.getVector3D(v1v2, vo, v1v2vo);

        // This in-plane axis is perpendicular to the oxygen-to-centre bond, so the lone pairs stay
        // in the plane of the three atoms.
        V.normalize(v1v2vo);

        CoordinateCalculation.mul(vo, -1.0);

        V.normalize(vo);

        // With 0.9 along the outward bond axis and about 1.559 across it, each lone pair is 1.8
        // from the oxygen and at 120° to the bond toward the centre.
        CoordinateCalculation.mul(vo, Math.sin(Math.PI / 6) * LP_LENGTH);
        CoordinateCalculation.mul(v1v2vo, Math.cos(Math.PI / 6) * LP_LENGTH);

        MolGeom.plusVec(vo, v1v2vo, lp1);
        MolGeom.plusVec(o, lp1, lp1);

        putAtomCoords(lp1, alp1);

        // Reversing the in-plane component mirrors the second lone pair across the bond axis,
        // giving the two 120° apart.
        CoordinateCalculation.mul(v1v2vo, -1.0);

        //now this v1v2vo vector is the oposite direction
        MolGeom.plusVec(vo, v1v2vo, lp2);
        MolGeom.plusVec(o, lp2, lp2);

        putAtomCoords(lp2, alp2);
    }
}
