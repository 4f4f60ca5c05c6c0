package com.beldetia.calculations.elemanal;

import com.beldetia.calculations.elemanal.atom.SimpleAtom;
import com.beldetia.calculations.elemanal.atom.SimpleAtomComparator;
import com.beldetia.calculations.elemanal.formula.tree.FormulaTree;
import com.beldetia.calculations.elemanal.formula.tree.FormulaTreeNode;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedMultiset;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Interface for performing elemental analysis calculations.
 *
 */
public interface ElementalAnalysis {

    /**
     * Calculates the number of atoms.
     *
     * @return Total number of atoms.
     * @see #atomCount(int)
     */
    int atomCount();

    /**
     * Calculates the number of atoms of a given element.
     * <p>
     * Example:
     * Let <code>H</code> represent hydrogen atom with atomic number 1,
     * <code>N</code> represent nitrogen atom with atomic number 7,
     * <code>C</code> represent carbon atom with atomic number 6 and <code>D</code>
     * represent deuterium atom with atomic number 1 and mass number 2.
     * <p>
     * Let's suppose the chemical formula is <code>CNDH<sub>2</sub></code>.
     *
     * <ul>
     * <li>
     * Calculating the number of <code>H</code> atoms:
     * <pre>
     *      int atomCount = elementalAnalysisInstance.atomCount( 1 );
     * </pre>
     * <p>
     * The variable <code>atomCount</code> contains <code>3</code>, because both hydrogen and deuterium atoms have the atomic number of <code>1</code>.
     * </p>
     * </li>
     * <li>
     * Calculating the number of <code>C</code> atoms:
     * <pre>
     *      atomCount = elementalAnalysisInstance.atomCount( 6 );
     * </pre>
     * <p>
     * The variable <code>atomCount</code> contains <code>1</code>.
     * </p>
     * </li>
     * <li>
     * Calculating the number of <code>N</code> atoms:
     * <pre>
     *      atomCount = elementalAnalysisInstance.atomCount( 7 );
     * </pre>
     * <p>
     * The variable <code>atomCount</code> contains <code>1</code>.
     * </p>
     * </li>
     * </ul>
     *
     * @param atomicNumber Number of atoms having this atomic number will be given.
     * @return The number of atoms which have the given atomic number.
     */
    int atomCount(int atomicNumber);

    /**
     * Calculates the mass of the molecule, corrected by the electron mass
     * for charged atoms.
     *
     * @return Molecular mass of the molecule.
     * @see #exactMass()
     */
    BigDecimal mass();

    /**
     * Gives the mass of the molecule with considering the most
     * frequent natural isotopes of the elements involved where no
     * mass number is given.
     *
     * @return The most frequent isotope mass of a molecule.
     * @see #mass()
     */
    BigDecimal exactMass();

    /**
     * Calculates the molecular formula of the atom set.
     * <table border = 1>
     * <caption><code>formulatype</code> parameter descriptions</caption>
     * <tr>
     * <th><code>formulatype</code></th>
     * <th>
     * Description
     * </th>
     * </tr>
     * <tr>
     * <td>NORMAL</td>
     * <td><code>formula</code> string will not contain dot symbol used for separating fragments
     * and no grouping of fragments will be applied. </td>
     * </tr>
     * <tr>
     * <td>NORMAL_WITH_DT_SYMBOL</td>
     * <td>Same as NORMAL,
     * <code>H<sub>2</sub></code> symbol is replaced by<code>D</code> symbol</td>
     * </tr>
     * <tr>
     * <td>DOT_DISCONNECTED</td>
     * <td>atom set will be divided into fragments which will be separated from
     * each others by dot symbol, the parts are the connected components of the molecular graph</td>
     * </tr>
     * <tr>
     * <td>DOT_DISCONNECTED_WITH_DT_SYMBOL</td>
     * <td>Same as DOT_DISCONNECTED,
     * <code>H<sub>2</sub></code> symbol is replaced by <code>D</code> symbol</td>
     * </tr>
     * <tr>
     * <td>GROUPED_DOT_DISCONNECTED</td>
     * <td>atom set will be divided into fragments which will be grouped according to
     * identical connected component of the molecular graph</td>
     * </tr>
     * <tr>
     * <td>GROUPED_DOT_DISCONNECTED_WITH_DT_SYMBOL</td>
     * <td>Same as GROUPED_DOT_DISCONNECTED, with
     * <code>H<sub>2</sub></code> symbol is replaced by <code>D</code> symbol</td>
     * </tr>
     * </table>
     *
     * @param formulatype The type of the formula to be calculated.
     * @return The formula of the molecule contains all element symbols and count their
     * occurrence as subscript numbers.
     */
    String formula(FormulaType formulatype);

    /**
     * Calculates the isotope distribution of the molecule.
     * @return A map containing the isotope mass and intensity values.
     */
    Map<BigDecimal, BigDecimal> isotopeDistribution();

    /**
     * Calculates the ratio by mass of the compositions of the atom set.
     * @return The ratio by mass of the constituent elements. Numbers are given in percentage.
     */
    Map<SimpleAtom, BigDecimal> composition();

    /**
     * The formula string calculations can be made very specific with this enum.
     *
     */
    public static enum FormulaType {
        /**
         * Each DT variant differs from its base type only in writing hydrogen with mass number 2
         * as D and 3 as T.
         */
        NORMAL,
        NORMAL_WITH_DT_SYMBOL,
        DOT_DISCONNECTED,
        DOT_DISCONNECTED_WITH_DT_SYMBOL,
        GROUPED_DOT_DISCONNECTED,
        GROUPED_DOT_DISCONNECTED_WITH_DT_SYMBOL
    }

    /**
     * Simple helper class to construct <code>ElementalAnalysis</code> instances.
     *
     */
    public static class Builder {

        /**
         * Used both for the sort order of the atoms and to resolve formula symbols into atoms.
         */
        private final PeriodicSystemIface periodicSystem;
        /**
         * Atoms are kept sorted by atomic number, then mass number, then charge, so atoms that
         * differ in any of these three are counted separately.
         */
        private final ImmutableSortedMultiset.Builder<SimpleAtom> atoms;

        public Builder(final PeriodicSystemIface periodicSystem) {
            this.periodicSystem = periodicSystem;
            // The comparator is built from the same periodic system the builder was given, so
            // ordering and symbol lookup agree.
            this.atoms = ImmutableSortedMultiset
                    .<SimpleAtom>orderedBy(
                            SimpleAtomComparator.create(
                                    periodicSystem,
                                    SimpleAtomComparator.ComparisonType.ATOMIC_NUMBER,
                                    SimpleAtomComparator.ComparisonType.MASS_NUMBER,
                                    SimpleAtomComparator.ComparisonType.CHARGE));
        }

        /**
         * Adds an atom representation to the target atom collection.
         *
         * @param atom Atom which will be added to the atoms set.
         * @return This builder.
         */
        public Builder addSimpleAtom(SimpleAtom atom) {
            // Duplicates are kept as extra copies; adding the same atom twice raises its count by
            // one.
            atoms.add(atom);
            return this;
        }

        /**
         * Adds an atom representation to the target atom collection.
         *
         * @param atomicNumber Atomic number of the atom to be added.
         * @param massNumber Mass number of the atom to be added. If the
         * isotope is not natural this value has to be set.
         * @return This builder.
         */
        public Builder addSimpleAtom(int atomicNumber, Optional<Integer> massNumber) {
            // The atom is added with no charge, so this overload cannot describe ions.
            this.addSimpleAtom(SimpleAtom.Factory.from(
                    atomicNumber,
                    massNumber,
                    Optional.<Integer>absent()));
            return this;
        }

        /**
         * Adds a list of atom representations to the target atom collection.
         *
         * @param atomList List of atoms to be added to the target atom
         * collection.
         * @return This builder.
         */
        public Builder addSimpleAtomList(final List<SimpleAtom> atomList) {
            // Atoms are added one by one in list order; the order does not matter because the
            // multiset sorts them.
            for (final SimpleAtom atom : atomList) {
                addSimpleAtom(atom);
            }
            return this;
        }

        /**
         * Adds all the atoms of the given formula to the target atom
         * collection.
         *
         * @param formula Formula whose atoms will be added to the target atom
         * collection.
         * @return This builder.
         */
        public Builder addFormula(String formula) {
            // The formula is parsed into a tree and only its terminal nodes are used; a terminal
            // symbol's count is its own multiplicity times those of its enclosing groups.
            FormulaTree tree = FormulaTree.createFromFormula(formula);
            for (FormulaTreeNode node : tree.createTerminalNodeList()) {
                // Each terminal node must carry a symbol; a node without one fails on get().
                // Multiplicity copies are added in one step.
                atoms.addCopies(periodicSystem.toSimpleAtom(node.getSymbol().get()),
                        FormulaTree.calculateMultiplicity(node));
            }
            return this;
        }

        /**
         * Builds an <code>ElementalAnalysis</code> instance based on the
         * previously added atoms and formula.
         *
         * @return <code>ElementalAnalysis</code> instance represents the
         * current state of this builder.
         */
        public ElementalAnalysis build() {
            // Each call takes a snapshot of the atoms added so far; the builder can keep
            // collecting atoms afterwards.
            return new ElementalAnalysisImpl(
                    periodicSystem,
                    atoms.build());
        }
    }

    /**
     * Keeps the atoms of each fragment as a separate list, in the order the fragments are added.
     */
    public static class MultiFragBuilder {

        private final PeriodicSystemIface periodicSystem;
        private final ImmutableList.Builder<List<SimpleAtom>> fragmentListBuilder;

        public MultiFragBuilder(final PeriodicSystemIface periodicSystem) {
            this.periodicSystem = periodicSystem;
            // Both fragment order and atom order within a fragment are kept.
            this.fragmentListBuilder = ImmutableList.builder();
        }

        public MultiFragBuilder addFragment(List<SimpleAtom> fragmentAtoms) {
            // The list is copied, so later changes to the caller's list do not affect the built
            // analysis.
            this.fragmentListBuilder.add(ImmutableList.copyOf(fragmentAtoms));
            return this;
        }

        /**
         * Every call builds a new analysis over all fragments added so far.
         */
        public ElementalAnalysis build() {
            return new MultiFragmentElementalAnalysis(
                    periodicSystem,
                    this.fragmentListBuilder.build());
        }

    }

}
