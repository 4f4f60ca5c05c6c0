package com.beldetia.calculations.solubility;

import beldetia.calculator.CalculatorInputValidator;
import beldetia.marvin.calculations.pKaPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.calculations.solubility.fragments.FragmentBasedSolubilityCalculator;
import com.beldetia.calculations.solubility.fragments.FragmentBasedSolubilityParameters;
import com.beldetia.calculations.solubility.impl.SolubilityResultImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Class for calculation of solubilities.</br>
 * Input structures can be any non-atom-mapped structure in any format supported by Marvin (mol | sdf | smiles |
 * mrv).</br></br>
 *
 * </p><p>
 * If an empty constructor is used, default parameters are loaded in the
 * {@code FragmentBasedSolubilityParameters} class.
 * </p>
 */
public class SolubilityCalculator {

    private final FragmentBasedSolubilityCalculator calculator;

    private final pKaPlugin pkaPlugin;


    /**
     * Creates a SolubilityCalculator object using the specified parameters.
     *
     * @param parameters   the parameters for the calculation of solubilities
     *                     @see FragmentBasedSolubilityParameters
     */
    public SolubilityCalculator(FragmentBasedSolubilityParameters parameters){
        calculator = new FragmentBasedSolubilityCalculator(parameters);
        pkaPlugin = new pKaPlugin();
    }


    /**
     * Creates a SolubilityCalculator object with default parameters.
     */
    public SolubilityCalculator(){
        this(new FragmentBasedSolubilityParameters());
    }


    /**
     * Checks whether the specified molecule is siutable for calculating solubility: does not contain unsupported
     * molecular features (query atoms, reactions, multicenter groups, SRU groups, pseudo atoms, R-groups,
     * valence errors).
     *
     * @param  data                       the input which must be any molecular structure
     *
     * @return list of reasons why the input was invalid (empty if the input is valid). The list may contain the
     *         following errors:</br>
     *         - NOINPUT if there is no input</br>
     *         - QUERY if the input contains query atoms</br>
     *         - MULTICENTER if the input contains multicenter attachment points</br>
     *         - SRUSGROUP if the input contains SRU data blocks in the molfile</br>
     *         - PSEUDOATOM if the input contains pseudoatoms</br>
     *         - REACTION if the input is a reaction</br>
     *         - RGROUP if the input contains R-groups</br>
     *         - VALENCE if the input contains atoms that exceed valence limits</br>
     */
    public List<CalculatorInputValidator.CalculatorError> check(Molecule data){
        // The order of this list decides the order of the reported errors and so of the lines in
        // the exception message.
        List<CalculatorInputValidator.CalculatorError> checkList = new ArrayList<>();
        checkList.add(CalculatorInputValidator.CalculatorError.NOINPUT);
        checkList.add(CalculatorInputValidator.CalculatorError.QUERY);
        checkList.add(CalculatorInputValidator.CalculatorError.MULTICENTER);
        checkList.add(CalculatorInputValidator.CalculatorError.SRUSGROUP);
        checkList.add(CalculatorInputValidator.CalculatorError.PSEUDOATOM);
        checkList.add(CalculatorInputValidator.CalculatorError.REACTION);
        checkList.add(CalculatorInputValidator.CalculatorError.RGROUP);
        checkList.add(CalculatorInputValidator.CalculatorError.VALENCE);
        return CalculatorInputValidator.getErrorList(data, checkList);
    }


    /**
     * Calculates the intrinsic solubility for the specified molecule.</p>
     * The input molecule must not contain unsupported molecular features for calculating solubility: query atoms,
     * reactions, multicenter groups, SRU groups, pseudo atoms
     * </p>
     *
     * @param  data                       the input molecule
     * @return SolubilityResult           the molecule and the calculated solubility values.
     *                                    @see SolubilityResult
     * @throws IllegalArgumentException   if the input is not a molecule or it has unsupported chemical features
     */
    public SolubilityResult calculateIntrinsicSolubility(Molecule data) throws IllegalArgumentException {
        // Work on a clone so that ungrouping S-groups below does not alter the caller's molecule.
        Molecule mol = data.clone();
        List<CalculatorInputValidator.CalculatorError> checkResults = check(mol);     
        if (!checkResults.isEmpty()) {
            throw new IllegalArgumentException(getErrorMessage(checkResults));
        }
        // Groups are expanded only after validation passes, so the fragment calculator sees the
        // full atom list.
        mol.ungroupSgroups();
        double intrSol = calculator.calculateLogS(mol);
        return new SolubilityResultImpl(mol, intrSol);
    }


    /**
     * Calculates the pH-dependent solubility at the specified pH for the specified molecule.</p>
     * The input molecule must not contain unsupported molecular features for calculating solubility: query atoms,
     * reactions, multicenter groups, SRU groups and pseudo atoms
     * </p>
     *
     * @param  data                       the input molecule
     * @param  pH                         the pH for calculating the solubility
     * @return SolubilityResult           the molecule and the solubility values
     * @throws IllegalArgumentException   if the input is not a molecule or it has unsupported chemical features
     */
    public SolubilityResult calculatePhDependentSolubility(Molecule data, double pH) throws IllegalArgumentException{
        // A single pH is just the array form with one element.
        return calculatePhDependentSolubility(data, new double[]{pH})[0];
    }


    /**
     * Calculates the pH-dependent solubility at the specified pH values for the specified molecule.</p>
     * The input molecule must not contain unsupported molecular features for calculating solubility: query atoms,
     * reactions, multicenter groups, SRU groups and pseudo atoms
     * </p>
     *
     * @param  data                       the input molecule
     * @param  pH                         array of pH values for calculating the solubility
     * @return SolubilityResult           an array of solubility results, where solubility results are the molecule and
     *                                    the solubility values at the specified pH values with the same corresponding
     *                                    order
     *                                    @see SolubilityResult
     * @throws IllegalArgumentException   if the input is not a molecule or it has unsupported chemical features
     */
    public SolubilityResult[] calculatePhDependentSolubility(Molecule data, double[] pH)
                                                  throws IllegalArgumentException {
        // Validation and the intrinsic logS happen once; each pH only adds a correction on top of
        // that value.
        SolubilityResult intrSolResult = calculateIntrinsicSolubility(data);
        double intrinsicSolubility = intrSolResult.getSolubility();
        SolubilityResult[] results = new SolubilityResult[pH.length];
        for (int i = 0; i < pH.length; i++) {
            // All pH values use the cloned, ungrouped molecule from the intrinsic step, not the
            // caller's input.
            double alphaH = computeAlphaH(intrSolResult.getMolecule(), pH[i]);
            // alphaH is at least 1 whenever the pKa run succeeds, so the pH correction never
            // lowers solubility below the intrinsic value.
            double value = intrinsicSolubility + Math.log10(alphaH);
            // A poorly soluble compound (intrinsic logS below -2) may rise at most to logS 0, i.e.
            // 1 mol/l; others may rise at most two log units above their intrinsic value. Example:
            // intrinsic -1.5 with alphaH 1000 gives -1.5 + 3 = 1.5, capped to 0.5.
            if (intrinsicSolubility < -2.0) {
                if (value > 0.0) {
                    value = 0.0;
                }
            } else {
                if (value > intrinsicSolubility + 2.0) {
                    value = intrinsicSolubility + 2.0;
                }
            }
            results[i] = new SolubilityResultImpl(intrSolResult.getMolecule(), value);
        }
        return results;
    }


    /**
     * Computes the correction factor 1 + (charged fraction / neutral fraction) of the microspecies distribution
     * for correction of intrinsic solubilities at different pH values. Returns 1 if the pKa calculation fails.
     *
     * @param mol the molecule
     * @param pH the pH value
     * @return the correction factor
     */
    private double computeAlphaH(Molecule mol, double pH){
        double neutralSum;
        double chargedSum;
        try {
            // The plugin is a shared field reconfigured on every call, so one calculator must not
            // be used from several threads at once.
            pkaPlugin.setMolecule(mol);
            // Acidic pKa values up to 14 and basic ones down to 0 are included, so the ionisation
            // is modelled across the whole usual pH range.
            pkaPlugin.setAcidicpKaUpperLimit(14.00);
            pkaPlugin.setBasicpKaLowerLimit(0.00);
            pkaPlugin.setpH(pH);
            pkaPlugin.run();
            neutralSum = 0.0;
            chargedSum = 0.0;
            for (int i = 0; i < pkaPlugin.getMsCount(); i++) {
                if (pkaPlugin.getMsMolecule(i).getFormalCharge() == 0) {
                    neutralSum += pkaPlugin.getSingleMsDistribution(i);
                }else{
                    chargedSum += pkaPlugin.getSingleMsDistribution(i);
                }
            }
        } catch (PluginException e) {
            // A failed pKa calculation gives factor 1, i.e. log10 of 1 is 0 and the intrinsic
            // solubility is returned unchanged.
            return 1.0;
        }
        // If no microspecies is neutral, neutralSum stays 0 and the ratio becomes infinite (or NaN
        // when both sums are 0); the caps above then decide the result.
        return 1 + (chargedSum / neutralSum);
    }


    /**
     * Joins one message per error with newlines; trim drops the trailing newline.
     */
    private String getErrorMessage(List<CalculatorInputValidator.CalculatorError> checkResults) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < checkResults.size(); i++) {
            builder.append(checkResults.get(i).getMessage()).append('\n');
        }
        return builder.toString().trim();
    }
}
