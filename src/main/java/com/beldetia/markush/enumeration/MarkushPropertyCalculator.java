package com.beldetia.markush.enumeration;

import beldetia.common.util.IntRange;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.license.LicenseHandler;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calculates property bounds for Markush molecule set. Results can be retried
 * with
 * {@link com.beldetia.markush.enumeration.MarkushPropertyCalculator#getMin()}
 * and
 * {@link com.beldetia.markush.enumeration.MarkushPropertyCalculator#getMax()}
 * methods.
 *
 */
public abstract class MarkushPropertyCalculator {

    enum BoundType {
        MIN, MAX
    };

    // Store rGroups only with their structures
    protected final FragmentModel fragModel;

    // Cache values of R Groups to avoid recursive recalculation
    private final Map<Integer, Double> rGroupMinCache = new HashMap<>();
    private final Map<Integer, Double> rGroupMaxCache = new HashMap<>();

    public MarkushPropertyCalculator(Molecule mol, boolean convertHomology) {
        // The license check runs before any work, so construction fails without the license.
        LicenseHandler.getInstance().checkLicense("Markush Enumeration Plugin");
        if (convertHomology) {
            final HomologyConversionUtil conversionUtil = new HomologyConversionUtil(mol, true);
            mol = conversionUtil.getConvertedMol();
        }

        fragModel = new BasicFragmentModel(mol);
    }


    /**
     * Return lower bound of the enumerated property for the initial
     * <code>Molecule</code>
     *
     * @return lower bound
     */
    public double getMin() {
        // Bounds are computed on the scaffold; R-groups are resolved through the fragment model.
        return getMin(fragModel.getScaffold());
    }


    /**
     * Return upper bound of the enumerated property for the initial
     * <code>Molecule</code>
     *
     * @return upper bound
     */
    public double getMax() {
        return getMax(fragModel.getScaffold());
    }


    /**
     * Return lower bound of the enumerated property for the given
     * <code>Molecule</code>
     *
     * @param mol
     * @return lower bound
     */
    public double getMin(Molecule mol) {
        return getBound(mol, BoundType.MIN);
    }


    /**
     * Return upper bound of the enumerated property for the given
     * <code>Molecule</code>
     *
     * @param mol
     * @return upper bound
     */
    public double getMax(Molecule mol) {
        return getBound(mol, BoundType.MAX);
    }


    abstract double getBound(Molecule mol, BoundType bt);


    final double getRGroupCachedBound(int rGroupId, BoundType bt) {
        // Each bound type has its own cache, keyed by R-group id; a group is computed once per
        // bound type.
        final Double cachedValue = rGroupCache(bt).get(rGroupId);
        if (cachedValue != null) {
            return cachedValue;
        }

        // Nothing is cached until the calculation returns, so an R-group that reaches itself
        // through its fragments would recurse without end.
        final double value = calculateRGroupBound(rGroupId, bt);
        rGroupCache(bt).put(rGroupId, value);
        return value;
    }


    double calculateRGroupBound(int rGroupId, BoundType bt) {
        final List<Molecule> fragList = fragModel.getFragments(rGroupId);

        // An R-group with no fragments contributes 0 to either bound.
        if (fragList.isEmpty()) {
            return 0;
        }

        final List<Double> values = new ArrayList<>();
        for (Molecule frag : fragList) {
            values.add(getBound(frag, bt));
        }

        return ((bt == BoundType.MIN) ? Collections.min(values) : Collections.max(values));
    }


    static void handleLinkNodes(Molecule mol, BoundType bt) {
        for (MolAtom atom : mol.getAtomArray()) {
            if (atom.isLinkNode()) {
                if (bt == BoundType.MIN) {
                    // For MIN the maximum repetition count is lowered to the minimum; for MAX the
                    // minimum is raised to the maximum, leaving one repetition count.
                    atom.setMaxRepetitions(atom.getMinRepetitions());
                } else {
                    atom.setMinRepetitions(atom.getMaxRepetitions());
                }
            }
        }
    }


    static void handleRepeatingUnits(Molecule mol, BoundType bt) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof RepeatingUnitSgroup) {
                final String subscript = ((RepeatingUnitSgroup) sg).getSubscript();
                // A subscript that gives no interval, such as "n", is left as is.
                if (!IntRange.isValidRangeString(subscript)) {
                    continue;
                }
                final IntRange ranges = new IntRange(subscript);
                // At most ten values from the subscript ranges are kept; for MAX the largest upper
                // end of the ranges is used.
                final int[] array = new int[10];
                int index = 0;
                int maxValue = Integer.MIN_VALUE;
                for (int[] range : ranges.getIntervals()) {
                    if (range[0] <= range[1]) {
                        maxValue = Math.max(maxValue, range[1]);
                    }
                    int i = range[0];
                    while ((i <= range[1]) && (index < array.length)) {
                        array[index++] = i;
                        i++;
                    }
                }

                // An open-ended range has no largest value; MAX then keeps the last value kept.
                final int exactValue = ((bt == BoundType.MIN) ? array[0]
                        : (maxValue == Integer.MAX_VALUE ? array[index - 1] : maxValue));
                sg.setSubscript(String.valueOf(exactValue));
            }
        }
    }


    Map<Integer, Double> rGroupCache(BoundType bt) {
        return ((bt == BoundType.MAX) ? rGroupMaxCache : rGroupMinCache);
    }


    static boolean containsMarkushFeatures(Molecule mol) {
        return containsEnumerableAtomFeature(mol) || containsQueryBond(mol) || containsRepeatingUnit(mol);
    }


    static boolean containsRepeatingUnit(Molecule mol) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof RepeatingUnitSgroup) {
                return true;
            }
        }

        return false;
    }


    static boolean containsQueryBond(Molecule mol) {
        for (MolBond bond : mol.getBondArray()) {
            if ((bond.getBondType() == BondType.ANY) || (bond.getBondType() == BondType.SINGLE_OR_DOUBLE)
                || (bond.getBondType() == BondType.SINGLE_OR_AROMATIC)
                || (bond.getBondType() == BondType.DOUBLE_OR_AROMATIC)) {
                return true;
            }
        }

        return false;
    }


    static boolean containsEnumerableAtomFeature(Molecule mol) {
        for (MolAtom atom : mol.getAtomArray()) {
            final int atno = atom.getAtno();
            // 134: R-group atom, 128: atom list
            if ((atno == MolAtom.RGROUP) || atom.isLinkNode() || (atno == MolAtom.LIST) || (atno == MolAtom.MULTICENTER)) {
                return true;
            }
        }

        return false;
    }

}
