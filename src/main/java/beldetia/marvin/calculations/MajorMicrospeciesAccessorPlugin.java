package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Base of the plugins that may calculate on the major microspecies of the input at a given pH
 * instead of the input itself. With a pH set (parameter "pH" or {@link #setpH(double)}), the
 * standardized molecule is replaced by its major microspecies at that pH, taken from the major
 * microspecies plugin; without a pH the input is used as it is.
 */
public abstract class MajorMicrospeciesAccessorPlugin extends CalculatorPlugin {

    /** The plugin that gives the major microspecies; loaded by name when a pH is set. */
    private static final String MAJOR_MICROSPECIES_PLUGIN = "beldetia.marvin.calculations.MajorMicrospeciesPlugin";

    private double pH = Double.NaN;

    /** Reads the pH (parameter "pH" or "ph"; none or an empty value for no pH). */
    public void setParameters(Properties params) throws PluginException {
        // "pH" wins. "ph" is read only when "pH" is absent or empty.
        String ph = params.getProperty("pH");
        if (ph == null || ph.length() == 0) {
            ph = params.getProperty("ph");
        }
        try {
            // No value or a blank value sets NaN, so every call replaces an earlier setpH.
            setpH(ph == null || ph.trim().length() == 0 ? Double.NaN : Double.parseDouble(ph.trim()));
        } catch (NumberFormatException e) {
            throw new PluginException("Cannot recognize pH " + ph + " as number.", PluginException.PARAMETER_ERROR);
        }
    }

    /** Sets the pH of the major microspecies the calculation works on; NaN for the input itself. */
    public void setpH(double pH) {
        this.pH = pH;
    }

    /** The pH set; NaN for none (the calculation works on the input itself). */
    public double getpH() {
        return pH;
    }

    /** The standardized molecule, or with a pH set its major microspecies at that pH. */
    @Override
    protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException {
        Molecule std = super.createStandardizedMolecule(mol);
        if (Double.isNaN(pH)) {
            return std;
        }
        // The helper is loaded by class name and given this plugin's licence environment, so it
        // checks its own licence there.
        CalculatorPlugin ms = CalculatorPlugin.create(MAJOR_MICROSPECIES_PLUGIN, null);
        ms.setLicenseEnvironment(licenseEnvironment);
        Properties p = new Properties();
        // String.valueOf of a double parses back to the same value, e.g. 7.4 gives "7.4".
        p.setProperty("pH", String.valueOf(pH));
        ms.setParameters(p);
        ms.setMolecule(std);
        // A failed microspecies run throws, so the calculation never falls back to the unconverted
        // molecule.
        if (!ms.run()) {
            throw new PluginException("Major microspecies at pH " + pH + ": " + ms.getErrorMessage());
        }
        return ms.getResultMolecule();
    }
}
