package beldetia.marvin.calculations;

import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import org.openscience.cdk.charges.Polarizability;

import java.util.Properties;

/**
 * Polarizability plugin: the mean molecular polarizability (&Aring;<sup>3</sup>, Kang and Jhon's
 * additive atom type values, hydrogens included; CDK's calculation). Parameter "type":
 * "molecular". Licence: "Charge Plugin Group".
 */
public class PolarizabilityPlugin extends CalculatorPlugin {

    private Molecule mol;
    private double molPolarizability = Double.NaN;

    @Override
    public String getProductName() {
        return "Charge Plugin Group";
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        // Only "molecular" is accepted. It is also the default.
        checkType(params.getProperty("type", "molecular"), new String[] {"molecular"});
    }

    @Override
    protected void setInputMolecule(Molecule m) {
        mol = m;
        // A new molecule resets the result to NaN.
        molPolarizability = Double.NaN;
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        // The structure is converted to a CDK molecule, and CDK computes Kang and Jhon's mean
        // molecular polarizability.
        molPolarizability = new Polarizability().calculateKJMeanMolecularPolarizability(CdkConverter.toCdk(mol, false));
        // A NaN result counts as a failed run, and the getter then returns NaN.
        return !Double.isNaN(molPolarizability);
    }

    /** The mean molecular polarizability of the last run. */
    public double getMolPolarizability() {
        return molPolarizability;
    }

    @Override
    public Object[] getResultTypes() {
        return new Object[] {"molecular"};
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        if ("molecular".equalsIgnoreCase(type.toString())) {
            return getMolPolarizability();
        }
        return super.getResult(type, index);
    }
}
