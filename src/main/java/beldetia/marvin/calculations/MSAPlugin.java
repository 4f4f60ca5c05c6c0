package beldetia.marvin.calculations;

import beldetia.calculations.CalculationException;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Molecular surface area plugin: the van der Waals surface area, or the solvent accessible one
 * (probe radius 1.4 &Aring;) with its polar part (N, O and the hydrogens on them), in
 * &Aring;<sup>2</sup>, from the topological sphere model of {@link AtomSpheres} (no 3D coordinates
 * needed). Parameter "type": "vanderwaals" (default) or "asa". Licence: "Geometry Plugin Group".
 */
public class MSAPlugin extends CalculatorPlugin {

    /** Surface area type: van der Waals. */
    public static final int VAN_DER_WAALS = 0;
    /** Surface area type: solvent accessible. */
    public static final int SOLVENT_ACCESSIBLE = 1;

    /**
     * Probe radius in Å, the usual radius taken for a water molecule.
     */
    private static final double PROBE_RADIUS = 1.4;

    private int surfaceType = VAN_DER_WAALS;
    private Molecule mol;
    private double total = Double.NaN;
    private double polar = Double.NaN;

    @Override
    public String getProductName() {
        return "Geometry Plugin Group";
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        String t = params.getProperty("type", "vanderwaals");
        checkType(t, new String[] {"vanderwaals", "asa"});
        // Any accepted value other than "asa" selects the van der Waals surface.
        surfaceType = t.equalsIgnoreCase("asa") ? SOLVENT_ACCESSIBLE : VAN_DER_WAALS;
    }

    /**
     * @param type {@link #VAN_DER_WAALS} or {@link #SOLVENT_ACCESSIBLE}
     * @throws CalculationException for another type
     */
    public void setSurfaceAreaType(int type) throws CalculationException {
        if (type != VAN_DER_WAALS && type != SOLVENT_ACCESSIBLE) {
            throw new CalculationException("Unknown surface area type: " + type);
        }
        surfaceType = type;
    }

    @Override
    protected void setInputMolecule(Molecule m) {
        mol = m;
        // A new molecule clears both areas, so the getters throw until the next run.
        total = polar = Double.NaN;
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        // The probe radius widens the spheres only for the solvent accessible surface. 0 leaves
        // the bare van der Waals spheres.
        AtomSpheres spheres = new AtomSpheres(mol, surfaceType == SOLVENT_ACCESSIBLE ? PROBE_RADIUS : 0);
        // The total and polar areas are both computed on every run, whichever type is set.
        total = spheres.surface(false);
        polar = spheres.surface(true);
        return true;
    }

    private double result(int type) {
        // Throws unless the requested type is the one currently set and a run has produced a
        // number since the last molecule.
        if (surfaceType != type || Double.isNaN(total)) {
            throw new IllegalStateException("No " + (type == VAN_DER_WAALS ? "van der Waals" : "solvent accessible")
                    + " surface area calculated: set the type and run() first.");
        }
        return total;
    }

    /** The van der Waals surface area of the last run. */
    public double getVDWSA() {
        return result(VAN_DER_WAALS);
    }

    /** The solvent accessible surface area of the last run. */
    public double getASA() {
        return result(SOLVENT_ACCESSIBLE);
    }

    /** The polar part of the solvent accessible surface area of the last run. */
    public double getASAPolar() {
        // The polar area is guarded by the same check as the solvent accessible total.
        result(SOLVENT_ACCESSIBLE);
        return polar;
    }

    @Override
    public Object[] getResultTypes() {
        // Only the currently set surface type is offered as a result.
        return new Object[] {surfaceType == SOLVENT_ACCESSIBLE ? "asa" : "vanderwaals"};
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        String t = type.toString();
        if (t.equalsIgnoreCase("asa") || t.equalsIgnoreCase("vanderwaals")) {
            return result(t.equalsIgnoreCase("asa") ? SOLVENT_ACCESSIBLE : VAN_DER_WAALS);
        }
        return super.getResult(type, index);
    }
}
