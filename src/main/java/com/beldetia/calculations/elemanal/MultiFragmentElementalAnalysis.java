/*
 * Represents a substance made of several disconnected fragments as one ElementalAnalysis. The
 * constructor feeds every fragment into one shared Builder to get a combined analysis, and builds
 * a separate analysis per fragment into a sorted multiset. Counts, masses, composition and plain
 * formulas are forwarded to the combined analysis. The dot-separated formulas and the isotope
 * distribution are assembled from the per-fragment analyses.
 */
package com.beldetia.calculations.elemanal;

import com.beldetia.calculations.elemanal.atom.SimpleAtom;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSortedMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

class MultiFragmentElementalAnalysis implements ElementalAnalysis {

    /**
     * Ordered largest fragment first; fragments with equal atom count and NORMAL formula compare
     * equal and so count as repeats of one element.
     */
    private final ImmutableSortedMultiset<ElementalAnalysis> elemAnalForFrags;

    /**
     * Analysis of all fragments' atoms together.
     */
    private final ElementalAnalysis elemAnal;

    MultiFragmentElementalAnalysis(PeriodicSystemIface periodicSystem,
            List<List<SimpleAtom>> fragments) {
        Builder eaBuilder = new Builder(periodicSystem);

        // larger fragments first, equal sizes ordered by formula
        ImmutableSortedMultiset.Builder<ElementalAnalysis> fragListBuilder
                = ImmutableSortedMultiset.orderedBy(new Comparator<ElementalAnalysis>() {
                    @Override
                    public int compare(ElementalAnalysis o1, ElementalAnalysis o2) {
                        if (o1.atomCount() != o2.atomCount()) {
                            // Descending by atom count: a 9-atom fragment sorts before a 3-atom
                            // one.
                            return o2.atomCount() - o1.atomCount();
                        } else {
                            return o1.formula(FormulaType.NORMAL).compareTo(o2.formula(FormulaType.NORMAL));
                        }
                    }
                });

        for (List<SimpleAtom> fragmentAtoms : fragments) {
            // The shared builder accumulates atoms across iterations, while each fragment gets a
            // fresh Builder so its analysis holds only its own atoms.
            eaBuilder.addSimpleAtomList(fragmentAtoms);
            fragListBuilder.add(new Builder(periodicSystem)
                    .addSimpleAtomList(fragmentAtoms)
                    .build());
        }

        elemAnal = eaBuilder.build();
        elemAnalForFrags = fragListBuilder.build();
    }

    @Override
    public int atomCount() {
        return elemAnal.atomCount();
    }

    @Override
    public int atomCount(int z) {
        return elemAnal.atomCount(z);
    }

    @Override
    public BigDecimal mass() {
        return elemAnal.mass();
    }

    @Override
    public BigDecimal exactMass() {
        return elemAnal.exactMass();
    }

    @Override
    public String formula(FormulaType type) {
        // NORMAL forms describe the combined analysis. DOT forms list each fragment, and GROUPED
        // forms merge repeated fragments. Each pair differs only in which per-fragment formula
        // type the Function asks for.
        switch (type) {
            case NORMAL:
                return elemAnal.formula(FormulaType.NORMAL);
            case NORMAL_WITH_DT_SYMBOL:
                return elemAnal.formula(FormulaType.NORMAL_WITH_DT_SYMBOL);
            case DOT_DISCONNECTED:
                return toDotDisconnectedString(new Function<ElementalAnalysis, String>() {
                    @Override
                    public String apply(ElementalAnalysis input) {
                        return input.formula(FormulaType.NORMAL);
                    }
                });
            case DOT_DISCONNECTED_WITH_DT_SYMBOL:
                return toDotDisconnectedString(new Function<ElementalAnalysis, String>() {
                    @Override
                    public String apply(ElementalAnalysis input) {
                        return input.formula(FormulaType.NORMAL_WITH_DT_SYMBOL);
                    }
                });
            case GROUPED_DOT_DISCONNECTED:
                return toGroupedDotDisconnectedString(new Function<ElementalAnalysis, String>() {
                    @Override
                    public String apply(ElementalAnalysis input) {
                        return input.formula(FormulaType.NORMAL);
                    }
                });
            case GROUPED_DOT_DISCONNECTED_WITH_DT_SYMBOL:
                return toGroupedDotDisconnectedString(new Function<ElementalAnalysis, String>() {
                    @Override
                    public String apply(ElementalAnalysis input) {
                        return input.formula(FormulaType.NORMAL_WITH_DT_SYMBOL);
                    }
                });
            default:
                // Any FormulaType other than the six handled above ends here.
                throw new UnsupportedOperationException("Not supported yet");
        }
    }

    /**
     * Joins the per-fragment formulas with ".", repeats included, in multiset order. Fragments
     * with formulas A, B, B (A larger) give "A.B.B", and no fragments give "".
     */
    private String toDotDisconnectedString(Function<ElementalAnalysis, String> function) {
        Iterator<ElementalAnalysis> it = elemAnalForFrags.iterator();
        StringBuilder sb = new StringBuilder();
        if (it.hasNext()) {
            sb.append(function.apply(it.next()));
        }
        while (it.hasNext()) {
            sb.append(".");
            sb.append(function.apply(it.next()));
        }
        return sb.toString();
    }

    private String toGroupedDotDisconnectedString(Function<ElementalAnalysis, String> function) {
        // elementSet holds one entry per distinct fragment, and count gives how many fragments
        // compared equal to it.
        List<ElementalAnalysis> list = Lists.newArrayList(elemAnalForFrags.elementSet());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            int count = elemAnalForFrags.count(list.get(i));

            if (i == 0) {
                sb.append("");
            } else {
                sb.append(".");
            }

            // Only repeated fragments get a count and parentheses, so A, B, B gives "A.2(B)".
            if (count > 1) {
                sb.append(count).append("(");
            }
            sb.append(function.apply(list.get(i)));
            if (count > 1) {
                sb.append(")");
            }
        }

        return sb.toString();
    }

    @Override
    public Map<BigDecimal, BigDecimal> isotopeDistribution() {
        SortedMap<BigDecimal, BigDecimal> distr = new TreeMap<BigDecimal, BigDecimal>();
        // Iterating the multiset visits every occurrence, so a fragment present twice adds its
        // distribution twice.
        for (ElementalAnalysis ea : elemAnalForFrags) {
            for (Map.Entry<BigDecimal, BigDecimal> entry : ea.isotopeDistribution().entrySet()) {
                // Peaks from different fragments at the same mass key are summed. The TreeMap
                // matches keys by compareTo, so 12.0 and 12.00 merge.
                if (distr.containsKey(entry.getKey())) {
                    BigDecimal oldValue = distr.remove(entry.getKey());
                    distr.put(entry.getKey(), oldValue.add(entry.getValue()));
                } else {
                    distr.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // normalize to the largest peak
        final BigDecimal max = Collections.max(distr.values());
        // transformValues returns a lazy view, so each read divides again. Values at 2 and 4 read
        // as 0.5 and 1.
        return Maps.transformValues(distr, new Function<BigDecimal, BigDecimal>() {
            @Override
            public BigDecimal apply(BigDecimal input) {
                return input.divide(max, MathContext.DECIMAL64);
            }
        });
    }

    @Override
    public Map<SimpleAtom, BigDecimal> composition() {
        return elemAnal.composition();
    }
}
