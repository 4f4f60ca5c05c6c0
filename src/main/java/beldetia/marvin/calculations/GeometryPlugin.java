package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Geometry plugin: the van der Waals volume of the molecule (&Aring;<sup>3</sup>), from the
 * topological sphere model of {@link AtomSpheres}. Parameter "type": "volume". Licence:
 * "Geometry Plugin Group".
 */
public class GeometryPlugin extends CalculatorPlugin {

    private boolean calculateVolume = true;
    private Molecule mol;
    private double volume = Double.NaN;

    @Override
    public String getProductName() {
        return "Geometry Plugin Group";
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        String t = params.getProperty("type", "volume");
        // Only "volume" is accepted. Setting parameters turns the calculation back on, even after
        // setCalculateVolume(false).
        checkType(t, new String[] {"volume"});
        calculateVolume = true;
    }

    /** Whether the next run calculates the volume. */
    public void setCalculateVolume(boolean calculate) {
        calculateVolume = calculate;
    }

    @Override
    protected void setInputMolecule(Molecule m) {
        mol = m;
        // A new molecule drops the volume of the previous one.
        volume = Double.NaN;
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        // A probe radius of 0 gives the bare van der Waals spheres. With the calculation off the
        // volume stays NaN.
        volume = calculateVolume ? new AtomSpheres(mol, 0).volume() : Double.NaN;
        return true;
    }

    /** The van der Waals volume of the last run; NaN if it was not calculated. */
    public double getVolume() {
        return volume;
    }

    @Override
    public Object[] getResultTypes() {
        return new Object[] {"volume"};
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        if ("volume".equalsIgnoreCase(type.toString())) {
            return getVolume();
        }
        return super.getResult(type, index);
    }
}
