package beldetia.calculations;

import beldetia.core.calculations.ElementalAnalysisCalc;

/**
 * Atom counts of a molecule, implicit hydrogens included: the elemental analysis of
 * {@link ElementalAnalysisCalc}.
 */
public class ElementalAnalyser extends ElementalAnalysisCalc {
}
