/*
 * Answers elemental-analysis queries from one of two engines: a legacy ElementalAnalysisCalc, or
 * an ElementalAnalysis built from SimpleAtoms. setMolecule chooses the engine and must be called
 * before the queries it should affect; until then, and whenever elemAnal is absent, every query
 * delegates to the legacy calculator. The newer engine is used only for a molecule that contains
 * pseudo atoms when formulafrompseudo is true: pseudo-atom aliases are parsed as formulas,
 * multi-fragment molecules go through MultiFragBuilder, and a parse failure falls back to the
 * legacy path. Each query method then branches on whether elemAnal is present.
 */
package com.beldetia.calculations.elemanal;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.Pair;
import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.calculations.elemanal.atom.SimpleAtom;
import com.beldetia.calculations.elemanal.formula.tree.FormulaTree;
import com.beldetia.calculations.elemanal.formula.tree.FormulaTreeNode;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LegacyElementalAnalysisWrapper {

    /**
     * One converter shared by every instance for symbol, mass and atom lookups, both in the
     * builders and in the composition string.
     */
    private static final PeriodicSystemIface PS = new LegacyPeriodicSystemWrapper();
    private final ElementalAnalysisCalc legacyCalculation;
    /**
     * Present only after setMolecule took the pseudo-atom path; each setMolecule call overwrites
     * it, so a result from an earlier molecule cannot answer for the next one.
     */
    private Optional<ElementalAnalysis> elemAnal;

    public LegacyElementalAnalysisWrapper() {
        this.legacyCalculation = new ElementalAnalysisCalc();
        this.elemAnal = Optional.absent();
    }

    public void setMolecule(final Molecule mol, final boolean formulafrompseudo) {
        // Without the flag, or without any pseudo atom, the legacy calculator handles the molecule
        // as given.
        if (formulafrompseudo && containsPseudoAtom(mol)) {
            try {
                // Implicit hydrogens are made explicit on the clone so toSimpleAtoms sees them as
                // atoms; mol itself is never passed to Hydrogenize.
                final Molecule clone = mol.clone();
                Hydrogenize.convertImplicitHToExplicit(clone);
                // More than one fragment selects MultiFragBuilder, with each fragment's atoms
                // added as a separate list.
                if (clone.getFragCount(0) > 1) {
                    final ElementalAnalysis.MultiFragBuilder builder = new ElementalAnalysis.MultiFragBuilder(PS);
                    final Molecule[] fragments = clone.findFrags(Molecule.class, 0);
                    for (final Molecule fragment : fragments) {
                        builder.addFragment(toSimpleAtoms(fragment));
                    }
                    elemAnal = Optional.of(builder.build());
                } else {
                    elemAnal = Optional.of(new ElementalAnalysis.Builder(PS)
                            .addSimpleAtomList(toSimpleAtoms(clone))
                            .build());
                }
                // The legacy calculator gets an empty molecule so it holds nothing from an earlier
                // call while elemAnal answers.
                this.legacyCalculation.setMolecule(new Molecule());
            } catch (IllegalArgumentException iae) {
                this.legacyCalculation.setMolecule(mol);
                this.elemAnal = Optional.absent();
            }
        } else {
            this.legacyCalculation.setMolecule(mol);
            this.elemAnal = Optional.absent();
        }
    }

    public void setMolecule(final String formula) {
        this.legacyCalculation.setMolecule(formula);
        // A plain formula string always uses the legacy engine.
        this.elemAnal = Optional.absent();
    }

    public int atomCount() {
        if (elemAnal.isPresent()) {
            return elemAnal.get().atomCount();
        } else {
            return this.legacyCalculation.atomCount();
        }
    }

    public int atomCount(final int z) {
        if (elemAnal.isPresent()) {
            return elemAnal.get().atomCount(z);
        } else {
            return this.legacyCalculation.atomCount(z);
        }
    }

    public int atomCount(final int z, final int massNumber) {
        if (elemAnal.isPresent()) {
            return elemAnal.get().atomCount(z);
        } else {
            return this.legacyCalculation.atomCount(z, massNumber);
        }
    }

    public double mass() {
        if (elemAnal.isPresent()) {
            // The BigDecimal is narrowed to double here; massPrecision reports its scale
            // separately, which is the smallest scale among the contributing atom masses.
            return elemAnal.get().mass().doubleValue();
        } else {
            return this.legacyCalculation.mass();
        }
    }

    public int massPrecision() {
        if (elemAnal.isPresent()) {
            // Calls mass() again only to read its scale, e.g. 46.07 gives 2.
            return elemAnal.get().mass().scale();
        } else {
            return this.legacyCalculation.massPrecision();
        }
    }

    public double exactMass() {
        if (elemAnal.isPresent()) {
            return elemAnal.get().exactMass().doubleValue();
        } else {
            return this.legacyCalculation.exactMass();
        }
    }

    public int exactMassPrecision() {
        if (elemAnal.isPresent()) {
            return elemAnal.get().exactMass().scale();
        } else {
            return this.legacyCalculation.exactMassPrecision();
        }
    }

    public String formula() {
        if (elemAnal.isPresent()) {
            return elemAnal.get().formula(ElementalAnalysis.FormulaType.NORMAL);
        } else {
            return this.legacyCalculation.formula();
        }
    }

    public String formula(final int digits) {
        if (elemAnal.isPresent()) {
            return elemAnal.get().formula(ElementalAnalysis.FormulaType.NORMAL);
        } else {
            return this.legacyCalculation.formula(digits);
        }
    }

    public String isotopeFormula() {
        if (elemAnal.isPresent()) {
            return elemAnal.get().formula(ElementalAnalysis.FormulaType.NORMAL);
        } else {
            return this.legacyCalculation.isotopeFormula();
        }
    }

    public String isotopeFormula(final boolean symbolD) {
        if (elemAnal.isPresent()) {
            return symbolD
                    ? elemAnal.get().formula(ElementalAnalysis.FormulaType.NORMAL_WITH_DT_SYMBOL)
                    : elemAnal.get().formula(ElementalAnalysis.FormulaType.NORMAL);
        } else {
            return this.legacyCalculation.isotopeFormula(symbolD);
        }
    }

    public String dotDisconnectedFormula() {
        if (elemAnal.isPresent()) {
            return elemAnal.get().formula(ElementalAnalysis.FormulaType.DOT_DISCONNECTED);
        } else {
            return this.legacyCalculation.dotDisconnectedFormula();
        }
    }

    public String dotDisconnectedFormulaWithGrouping() {
        if (elemAnal.isPresent()) {
            return elemAnal.get().formula(ElementalAnalysis.FormulaType.GROUPED_DOT_DISCONNECTED);
        } else {
            return this.legacyCalculation.dotDisconnectedFormulaWithGrouping();
        }
    }

    public String dotDisconnectedIsotopeFormula() {
        if (elemAnal.isPresent()) {
            return elemAnal.get().formula(ElementalAnalysis.FormulaType.DOT_DISCONNECTED);
        } else {
            return this.legacyCalculation.dotDisconnectedIsotopeFormula();
        }
    }

    public String dotDisconnectedIsotopeFormula(final boolean symbolD) {
        if (elemAnal.isPresent()) {
            return symbolD
                    ? elemAnal.get().formula(ElementalAnalysis.FormulaType.DOT_DISCONNECTED_WITH_DT_SYMBOL)
                    : elemAnal.get().formula(ElementalAnalysis.FormulaType.DOT_DISCONNECTED);
        } else {
            return this.legacyCalculation.dotDisconnectedIsotopeFormula(symbolD);
        }
    }

    public String composition(final int precision) {
        if (elemAnal.isPresent()) {
            return compositionMapToString(elemAnal.get().composition(), precision);
        } else {
            return this.legacyCalculation.composition(precision);
        }
    }

    public String isotopeComposition(final int precision) {
        if (elemAnal.isPresent()) {
            return compositionMapToString(elemAnal.get().composition(), precision);
        } else {
            return this.legacyCalculation.isotopeComposition(precision);
        }
    }

    public String isotopeComposition(final int precision, final boolean symbolD) {
        if (elemAnal.isPresent()) {
            return compositionMapToString(elemAnal.get().composition(), precision);
        } else {
            return this.legacyCalculation.isotopeComposition(precision, symbolD);
        }
    }

    public List<Pair<BigDecimal, BigDecimal>> calcIsotopeDistribution(boolean exactMass) {
        if (elemAnal.isPresent()) {
            final Map<BigDecimal, BigDecimal> isotopeDistr = elemAnal.get().isotopeDistribution();
            // Entries are copied into Pairs in the map's iteration order, with the mass first and
            // the relative intensity second.
            final List<Pair<BigDecimal, BigDecimal>> list = Lists.newArrayList();
            for (final Map.Entry<BigDecimal, BigDecimal> entry : isotopeDistr.entrySet()) {
                list.add(new Pair<BigDecimal, BigDecimal>(entry.getKey(), entry.getValue()));
            }
            return list;
        } else {
            return this.legacyCalculation.calcIsotopeDistribution(exactMass);
        }
    }

    private static List<SimpleAtom> toSimpleAtoms(final Molecule mol) {
        final List<SimpleAtom> atoms = Lists.newArrayList();
        for (final MolAtom molAtom : mol.getAtomArray()) {
            // A pseudo atom is replaced by the atoms of its alias string, parsed as a formula.
            if (molAtom.isPseudo()) {
                atoms.addAll(toSimpleAtoms(molAtom.getAliasstr()));
            } else {
                // Mass number 0 and charge 0 are read as not set, so such atoms use natural
                // isotopes and count as neutral.
                atoms.add(SimpleAtom.Factory.from(
                        molAtom.getAtno(),
                        molAtom.getMassno() == 0 ? Optional.<Integer>absent() : Optional.of(molAtom.getMassno()),
                        molAtom.getCharge() == 0 ? Optional.<Integer>absent() : Optional.of(molAtom.getCharge())));
            }
        }
        return atoms;
    }

    /**
     * Each terminal symbol is repeated by its multiplicity from the formula tree, e.g. a symbol
     * with multiplicity 3 becomes three equal SimpleAtoms; the symbol Optional is expected to be
     * present on terminal nodes.
     */
    private static List<SimpleAtom> toSimpleAtoms(final String formula) throws IllegalArgumentException {
        final ImmutableList.Builder<SimpleAtom> builder = ImmutableList.builder();
        final FormulaTree tree = FormulaTree.createFromFormula(formula);
        for (final FormulaTreeNode node : tree.createTerminalNodeList()) {
            builder.addAll(
                    Collections.nCopies(FormulaTree.calculateMultiplicity(node), PS.toSimpleAtom(node.getSymbol().get())));
        }
        return builder.build();
    }

    /**
     * Builds entries like C (85.63%), H (14.37%) in the map's key order, rounding each percentage
     * to scale digits with HALF_UP; an empty map yields an empty string.
     */
    private String compositionMapToString(final Map<SimpleAtom, BigDecimal> composition, final int scale) {
        final StringBuilder sb = new StringBuilder();
        final Iterator<SimpleAtom> it = composition.keySet().iterator();
        while (it.hasNext()) {
            final SimpleAtom atom = it.next();
            sb.append(PS.toSymbolString(atom));
            sb.append(" (");
            sb.append(composition.get(atom).setScale(scale, RoundingMode.HALF_UP));
            // The separator is appended only between entries, so the last one ends with %) alone.
            if (it.hasNext()) {
                sb.append("%), ");
            } else {
                sb.append("%)");
            }
        }
        return sb.toString();
    }

    private static boolean containsPseudoAtom(Molecule mol) {
        // Scans the atoms by index and returns at the first pseudo atom found.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).isPseudo()) {
                return true;
            }
        }
        return false;
    }
}
