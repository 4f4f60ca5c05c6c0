package beldetia.marvin.calculations;

import beldetia.calculations.pka.ProtonationStates;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Major microspecies plugin: the most abundant protonation microspecies of the molecule at a pH
 * ({@link ProtonationStates}). Parameters: "pH" (default 7.4; empty for none: then the result is
 * the standardized molecule itself). Result type "majorms", a molecule. Licence: "Protonation
 * Plugin Group".
 */
public class MajorMicrospeciesPlugin extends CalculatorPlugin {

    private static final int MAX_IONS = 8;

    private double pH = 7.4;
    private Molecule mol;
    private Molecule majorMs;

    @Override
    public String getProductName() {
        return "Protonation Plugin Group";
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        // "pH" is read first and "ph" only when it is absent. With neither set, the current pH
        // (7.4 by default) stays.
        String v = params.getProperty("pH", params.getProperty("ph"));
        if (v != null) {
            try {
                // A blank value sets NaN, and run then returns the standardized input itself.
                setpH(v.isBlank() ? Double.NaN : Double.parseDouble(v.trim()));
            } catch (NumberFormatException e) {
                throw new PluginException("Cannot recognize pH " + v + " as number.", PluginException.PARAMETER_ERROR);
            }
        }
    }

    /** Sets the pH; NaN for none. */
    public void setpH(double pH) {
        this.pH = pH;
    }

    public double getpH() {
        return pH;
    }

    @Override
    protected void setInputMolecule(Molecule m) {
        mol = m;
        // A new molecule clears the result, so the getters throw until the next run.
        majorMs = null;
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        if (Double.isNaN(pH)) {
            // Without a pH, the result is a clone of the input and no protonation states are
            // built.
            majorMs = mol.cloneMolecule();
        } else {
            ProtonationStates states = new ProtonationStates(mol, Double.POSITIVE_INFINITY,
                    Double.NEGATIVE_INFINITY, MAX_IONS, null);
            // getMajor(pH) picks the state to be turned into a molecule.
            majorMs = states.getMicrospecies(states.getMajor(pH));
        }
        return true;
    }

    /** The major microspecies of the last run. */
    public Molecule getMajorMicrospecies() {
        if (majorMs == null) {
            throw new IllegalStateException("Major microspecies plugin: run() first.");
        }
        return majorMs;
    }

    @Override
    public Molecule getResultMolecule() {
        // Returns cloneMolecule() of the stored result, while getResult("majorms") returns the
        // stored object itself.
        return getMajorMicrospecies().cloneMolecule();
    }

    @Override
    public Object[] getResultTypes() {
        return new Object[] {"majorms"};
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        if ("majorms".equalsIgnoreCase(type.toString())) {
            return getMajorMicrospecies();
        }
        return super.getResult(type, index);
    }
}
