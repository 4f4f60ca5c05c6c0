/*
 * Names a fused ring system made of cyclic components, normally exactly two, and supplies its
 * candidate atom numberings. create accepts only mancude components whose rings form a linear
 * fused chain. It rejects the chain when a bend sits at an interior position or at both ends, and
 * turns any end bend into the atom index that must receive number 1. The constructor sorts the
 * components into dictionary order; component 1 then becomes the attached part and component 0 the
 * parent. recognize narrows the numberings by hetero-atom rules and then by fusion locants.
 * nameDescriptor writes the attached prefix, a bracketed fusion descriptor built by the inner
 * Fusion helper, and the parent name.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Logger;

/**
 * Fused ring system named by fusion nomenclature from its two
 * cyclic components.
 */
class GeneralFusedRingSystem extends SimplePart
{

    RingSystem rs;
    /**
     * Ring indexes in linear fusion order, as returned by RingSystem.getLinearFusedRings.
     */
    int[] ringOrder;
    /**
     * Sorted by the constructor, so index 0 is the parent and index 1 the attached component in
     * nameDescriptor.
     */
    SimplePart[] components;
    /**
     * Atom index that must be numbered 1, or -1 when no bend fixes it; getCandidates uses it to
     * index each numbering.
     */
    int numberingStart1;
    /**
     * Set only for three-ring chains, from the same bend measured in the opposite ring direction;
     * -1 otherwise.
     */
    int numberingStart2;

    static SimplePart create(Molecule molecule, int[] atomIndexMap, RingSystem rs)
    {
        boolean onlyMancude = true;
        SimplePart[] components = Search.getCyclicComponents(molecule, atomIndexMap, onlyMancude);
        if (components == null) return null;
        // A component count other than two is allowed only when the state asks for numbering
        // alone.
        if (components.length != 2 && !State.getState().numberingOnly) return null;
        int[] ringOrder = rs.getLinearFusedRings();
        if (ringOrder == null) return null;
        int numberingStart1 = getNumberingStart(ringOrder, rs);
        if (numberingStart1 == -2) return null;
        int numberingStart2;
        // For three rings this is the reverse of the order getNumberingStart uses at i == 2 (ring
        // 2, 1, 0), so the two starts come from opposite ends of the bend.
        if (ringOrder.length == 3) numberingStart2 = rs.computeAngle(ringOrder[0], ringOrder[1], ringOrder[2]);
        else
                numberingStart2 = -1;
        // Both starts are later used as indexes into numberings sized by atom count, so an
        // out-of-range first start makes create fall back by returning null.
        if (numberingStart2 != -1 && (numberingStart1 < 0 || numberingStart1 >= molecule.getAtomCount()))
        {
            logger.fine("Invalid numeringStart1 computed(?), fallback to bridged nomenclature");
            return null;
        }
        return new GeneralFusedRingSystem(molecule, atomIndexMap, rs, ringOrder, components, numberingStart1, numberingStart2);
    }

    /**
     * Checks the angle at the last ring and at ring 2, plus every interior position. It returns
     * the single atom index found, -1 when there is no bend or fewer than three rings, and -2 when
     * no start can be fixed. Example with four rings: i = 3 tests (r1, r2, r3) and i = 2 tests
     * (r2, r1, r0); a bend at both yields -2.
     */
    private static int getNumberingStart(int[] ringOrder, RingSystem rs)
    {
        int res = -1;
        for (int i = ringOrder.length; --i >= 2; )
        {
            int angle;
            if (i == 2)
            {
                // At i == 2 the rings are passed in reverse, so the angle is measured from the far
                // end, matching the direction used at the last ring.
                angle = rs.computeAngle(ringOrder[i], ringOrder[i - 1], ringOrder[i - 2]);
            } else
            {
                angle = rs.computeAngle(ringOrder[i - 2], ringOrder[i - 1], ringOrder[i]);
            }
            if (angle == -1) continue;
            // This returns -2 for any angle that is not at i == 2 or at the last ring,
            // i == ringOrder.length - 1.
            if (i != 2 && i != ringOrder.length - 1)
            {
                return -2; // signals that no numbering start can be determined
            }
            if (res != -1)
            {
                return -2;
            }
            res = angle;
        }
        return res;
    }

    GeneralFusedRingSystem(Molecule m, int[] atomIndexMap, RingSystem rs, int[] ringOrder, SimplePart[] components, int numberingStart1, int numberingStart2)
    {
        super(m, atomIndexMap);
        this.rs = rs;
        this.ringOrder = ringOrder;
        this.components = components;
        this.numberingStart1 = numberingStart1;
        this.numberingStart2 = numberingStart2;
        // Sorting here fixes which component nameDescriptor treats as parent, so that choice
        // depends only on dictionary order.
        sortComponents();
    }

    void sortComponents()
    {
        Arrays.sort(components, new Comparator<SimplePart>()
        {
            public int compare(SimplePart p1, SimplePart p2)
            {
                return Dictionary.dictionaryOrder(p1.originalMolecule, p2.originalMolecule);
            }
        });
    }

    /**
     * Ignores descriptor, numbering and saturatedBase. bestParentNumbering must run before
     * bestAttachedNumbering and print, because it sets symmetrical and may swap the child indexes
     * that both of them read.
     */
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix)
    {
        StringBuffer res = new StringBuffer();
        Fusion f = fusion(components[1], components[0]);
        int[] parentNumbering = f.bestParentNumbering(components[0].bestNumberings(false));
        int[] attachedNumbering = f.bestAttachedNumbering(components[1]);
        boolean printLambdas = false;

        components[1].namePrefix(null, attachedNumbering, true, true, true, false, res);
        attachedComponentName(components[1], attachedNumbering, res);
        f.print(attachedNumbering, parentNumbering, res);
        components[0].namePrefix(null, parentNumbering, true, true, true, false, res);
        res.append(components[0].nameDescriptor(null, parentNumbering, false, omitSuffix, true));
        return res.toString();
    }

    /**
     * Each candidate is a pair {null, numbering}. The hetero analysis and then the fusion-locant
     * comparison each keep only the best-tied candidates.
     */
    int[][][] recognize()
    {
        int[][][] candidates = getCandidates();
        candidates = HeteroAnalyser.bestHeteroResults(originalMolecule, hasRadical() ? radical : null, candidates);
        candidates = bestFusionNumberings(candidates, maximizeFusions());
        return candidates;
    }

    /**
     * When a start is fixed, each start yields the matching numbering with the lowest index,
     * because the loop runs downward and later matches overwrite. A missing match throws Failure
     * instead of returning fewer candidates.
     */
    int[][][] getCandidates()
    {
        int[][] numberings = rs.linearFusedNumberings(ringOrder, originalMolecule.getAtomCount());
        if (numberingStart2 != -1)
        {
            int[][][] res = new int[2][][];
            for (int i = numberings.length; --i >= 0; )
            {
                if (numberings[i][numberingStart1] == 1)
                {
                    res[0] = new int[][]
                            {null, numberings[i]};
                }
                if (numberings[i][numberingStart2] == 1)
                {
                    res[1] = new int[][]
                            {null, numberings[i]};
                }
            }
            if (res[0] == null || res[1] == null)
            {
                throw new IUPACNamer.Failure("Expected numbering not found");
            }
            return res;
        } else if (numberingStart1 != -1)
        {
            int[][][] res = new int[1][][];
            for (int i = numberings.length; --i >= 0; )
            {
                if (numberings[i][numberingStart1] == 1)
                {
                    res[0] = new int[][]
                            {null, numberings[i]};
                }
            }
            if (res[0] == null) throw new IUPACNamer.Failure("Expected numbering not found");
            return res;
        }
        // With no bend every linear-fused numbering stays a candidate for recognize to filter.
        int[][][] res = new int[numberings.length][][];
        for (int i = numberings.length; --i >= 0; )
            res[i] = new int[][]
                    {null, numberings[i]};

        return res;

    }

    /**
     * Turns a component name into its fusion prefix. Listed names map to fixed prefixes, and a
     * cycloalkane loses its last two letters: "cyclohexane" becomes "cyclohexa". Any other name
     * gets the connective "o" through Util.appendRemovingVowel.
     */
    void attachedComponentName(SimplePart component, int[] numbering, StringBuffer to)
    {
        String name = component.nameDescriptor(null, numbering, false, false);
        if (name == "anthracene")
        {
            name = "anthra";
        } else if (name == "benzene")
        {
            name = "benzo";
        } else if (name == "furan")
        {
            name = "furo";
        } else if (name == "pyridine")
        {
            name = "pyrido";
        } else if (name == "thiophene")
        {
            name = "thieno";
        } else if (name == "naphthalene")
        {
            name = "naphtho";
        } else if (name == "phenanthrene")
        {
            name = "phenantho";
        } else if (name == "imidazole")
        {
            name = "imidazo";
        } else if (name == "pyrimidine")
        {
            name = "pyrimido";
        } else if (name.startsWith("cyclo") && name.endsWith("ane"))
        {
            name = name.substring(0, name.length() - 2);
        } else
        {
            to.append(name);
            Util.appendRemovingVowel("o", to);
            return;
        }
        to.append(name);
    }

    boolean ignoreHeteroAtoms()
    {
        return true;
    }

    boolean hasRetainedName()
    {
        return true;
    }

    boolean hasSaturatedBase()
    {
        return false;
    }

    boolean noHydro()
    {
        return true;
    }

    private static class Fusion
    {
        /**
         * child1 and child2 index the attached component's numbering; parent1 and parent2 are atom
         * indexes in the parent's original molecule, paired child1 with parent1 and child2 with
         * parent2.
         */
        int child1, child2, parent1, parent2;
        boolean symmetrical; //true if several parent numberings give the same parent locant

        /**
         * Writes "[x,y-L]", leaving out either side whose numbering is null. Example: attached
         * locants 2 and 3 with parent letter b give "[2,3-b]".
         */
        void print(int[] attachedNumbering, int[] parentNumbering, StringBuffer to)
        {
            if (attachedNumbering == null && parentNumbering == null) return;
            to.append('[');
            if (attachedNumbering != null)
            {
                // Only for a symmetrical parent are the child locants reordered so the lower one
                // comes first.
                if (symmetrical && (attachedNumbering[child2] < attachedNumbering[child1]))
                {
                    int tmp = child2;
                    child2 = child1;
                    child1 = tmp;
                }
                to.append(Util.locant(attachedNumbering[child1])).append(',').append(Util.locant(attachedNumbering[child2]));
                if (parentNumbering != null)
                {
                    to.append('-');
                }
            }
            if (parentNumbering != null)
            {
                to.append(parentLetter(parentNumbering));
            }
            to.append(']');
        }

        /**
         * Returns the lower-numbered end of the shared bond, except when the numbers differ by
         * more than one. That case is the closing bond of the ring: numbers 6 and 1 give 6, while
         * 2 and 3 give 2.
         */
        private int parentLocant(int[] numbering)
        {
            int n1 = Util.getNumber(numbering[parent1]);
            int n2 = Util.getNumber(numbering[parent2]);
            if (n1 > n2 + 1) return numbering[parent1];
            else if (n2 > n1 + 1) return numbering[parent2];
            else
                    return Math.min(numbering[parent1], numbering[parent2]);
        }

        char parentLetter(int[] numbering)
        {
            int num = parentLocant(numbering);
            // Locant 2 maps to 'b'. The letter moves up once for each lettered locant whose number
            // is at most the locant, so an atom numbered 1a turns 'b' into 'c'.
            int res = 'a' + num - 1;
            for (int i = numbering.length; --i >= 0; )
            {
                if (Util.getLetter(numbering[i]) != 0 && Util.getNumber(numbering[i]) <= num)
                {
                    res++;
                }
            }
            return (char) res;
        }

        /**
         * Keeps the candidate with the lowest number at child1, breaking ties by child2. Only a
         * strictly lower value replaces the current best.
         */
        int[] bestAttachedNumbering(SimplePart attached)
        {
            int[][][] candidates = attached.bestNumberings(false);
            int[] best = candidates[0][1];
            for (int c = candidates.length; --c >= 1; )
            {
                int[] candidate = candidates[c][1];
                if (candidate[child1] < best[child1] || (candidate[child1] == best[child1] && candidate[child2] < best[child2]))
                    best = candidate;
            }
            return best;
        }


        int[] bestParentNumbering(int[][][] candidates)
        {
            int[] best = candidates[0][1];
            symmetrical = false;
            // symmetrical records a tie with the current best and is cleared whenever a strictly
            // better candidate takes its place.
            for (int c = candidates.length; --c >= 1; )
            {
                int[] candidate = candidates[c][1];
                if (parentLocant(candidate) < parentLocant(best))
                {
                    best = candidate;
                    symmetrical = false;
                } else if (parentLocant(candidate) == parentLocant(best)) symmetrical = true;
            }
            // After the swap, parent1 is always the atom whose number gives the locant, and child1
            // stays paired with it.
            if (best != null && parentLocant(best) == best[parent2])
            {
                int tmp = parent2;
                parent2 = parent1;
                parent1 = tmp;
                tmp = child2;
                child2 = child1;
                child1 = tmp;
            }
            return best;
        }
    }

    Fusion fusion(SimplePart attached, SimplePart parent)
    {
        Fusion res = new Fusion();
        // Entries 1 and 3 serve as indexes into the attached component; entries 2 and 4 are
        // converted into the parent's original atom indexes.
        int[] intersection = Util.intersectionIndexes(attached.atomIndexMap, parent.atomIndexMap, 2);

        res.child1 = intersection[1];
        res.child2 = intersection[3];


        MolAtom p1 = parent.getAtom(intersection[2]);
        MolAtom p2 = parent.getAtom(intersection[4]);


        res.parent1 = parent.originalMolecule.indexOf(p1);
        res.parent2 = parent.originalMolecule.indexOf(p2);
        return res;
    }

    private static final Logger logger = LoggingUtil.getLogger(GeneralFusedRingSystem.class);

    /**
     * Keeps every candidate tied with the first kept one, res.get(0). A strictly better candidate
     * clears the list, and maximizeFusions flips which sign counts as better.
     */
    static int[][][] bestFusionNumberings(int[][][] candidates, boolean maximizeFusions)
    {
        if (candidates.length <= 1) return candidates;
        ArrayList<int[][]> res = new ArrayList<>();
        res.add(candidates[0]);
        for (int c = 1; c < candidates.length; c++)
        {
            int[][] candidate = candidates[c];
            int[][] best = res.get(0);
            int diff = compareFusions(best[1], candidate[1]);
            if (maximizeFusions)
            {
                diff = -diff;
            }
            if (diff >= 0)
            {
                if (diff > 0)
                {
                    res.clear();
                }
                res.add(candidate);
            }
        }
        return Util.intArrayArrayArray(res);
    }

    /**
     * Collects the lettered locants (fusion atoms) of each numbering in atom-index order and
     * compares the two lists with Util.orderedComparison.
     */
    private static int compareFusions(int[] best, int[] candidate)
    {
        IntVector bestFusions = new IntVector();
        IntVector candidateFusions = new IntVector();
        assert best.length == candidate.length;
        for (int i = 0; i < best.length; i++)
        {
            int loc = best[i];
            if (Util.getLetter(loc) > 0)
            {
                bestFusions.add(loc);
            }
            loc = candidate[i];
            if (Util.getLetter(loc) > 0)
            {
                candidateFusions.add(loc);
            }
        }
        return Util.orderedComparison(bestFusions.toArray(), candidateFusions.toArray());
    }
}
