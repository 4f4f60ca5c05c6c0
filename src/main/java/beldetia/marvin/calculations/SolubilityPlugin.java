/*
 * Wraps a solubility calculator as a calculator plugin. setInputMolecule stores the molecule and
 * setParameters sets the single result type. Each getResult call then computes afresh: intrinsic
 * solubility when no argument is given, pH-dependent solubility when a pH string is given. The
 * type "category" returns the solubility category, and any other type is read as a unit name. run
 * does no work, so results depend only on the stored molecule and type.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import com.beldetia.calculations.solubility.SolubilityCalculator;
import com.beldetia.calculations.solubility.SolubilityUnit;

import java.util.Properties;

public class SolubilityPlugin extends CalculatorPlugin {

    private final SolubilityCalculator calculator;

    private Object[] types;
    private Molecule inputMol;

    public SolubilityPlugin() {
        calculator = new SolubilityCalculator();
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        inputMol = mol;
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        // Only the "type" property becomes a result type; if it is absent, the array holds one
        // null element.
        types = new Object[]{params.getProperty("type")};
    }

    @Override
    public boolean run() throws PluginException {
        return true;
    }

    @Override
    public Object[] getResultTypes() {
        return types;
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        final String typestr = type.toString();
        if (typestr.equalsIgnoreCase("category")) {
            // The index is ignored, since getResultCount always reports one result.
            return calculator.calculateIntrinsicSolubility(inputMol).getSolubilityCategory();
        } else {
            return calculator.calculateIntrinsicSolubility(inputMol).getSolubility(toUnit(typestr));
        }
    }

    @Override
    public Object getResult(Object type, String arg) throws PluginException {
        if (arg == null) {
            // A missing pH is rejected here, before parsing.
            throw new IllegalArgumentException("pH value is missing!");
        }
        try {
            final double pH = Double.parseDouble(arg);
            String typestr = type.toString();
            if (typestr.equalsIgnoreCase("category")) {
                return calculator.calculatePhDependentSolubility(inputMol, pH).getSolubilityCategory();
            } else {
                return calculator.calculatePhDependentSolubility(inputMol, pH).getSolubility(toUnit(typestr));
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid pH value: " + arg);
        }
    }

    @Override
    public int getResultCount(Object type) {
        return 1;
    }

    public String getProductName() {
        return "Solubility Plugin";
    }

    /**
     * Matches case-insensitively, so "LOGS" or "MG/ML" also work; any other text throws, and an
     * unknown type only fails when getResult is called.
     */
    private static SolubilityUnit toUnit(String s) {
        if (s.equalsIgnoreCase("logS")) {
            return SolubilityUnit.LOGS;
        } else if (s.equalsIgnoreCase("mol/l")) {
            return SolubilityUnit.MOLPERL;
        } else if (s.equalsIgnoreCase("mg/ml")) {
            return SolubilityUnit.MGPERML;
        } else {
            throw new IllegalArgumentException("Invalid solubility unit: " + s);
        }
    }

}
