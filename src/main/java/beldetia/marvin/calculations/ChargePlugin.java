package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Partial charges of the atoms (see {@link Charge}). Result types (parameter "type", comma
 * separated): "total" (sigma and pi charges, the default) and "sigma"; with "implh" set to true
 * the charges of the implicit hydrogens are added to their atoms.
 */
public class ChargePlugin extends MajorMicrospeciesAccessorPlugin {

    /**
     * Each entry of "type" must be one of these after trimming; checkType rejects anything else.
     */
    private static final String[] TYPE_RANGE = {"total", "sigma"};

    private final Charge total = new Charge();
    private final Charge sigma = new Charge();
    /**
     * setParameters replaces this with the lowercased split list, spaces around commas included,
     * so every reader trims the entries.
     */
    private Object[] types = {"total"};
    private boolean implh = false;
    private boolean criticalError = false;

    public ChargePlugin() {
        // true selects the total (sigma and pi) calculation, false the sigma-only one.
        total.setChargeCalcType(true);
        sigma.setChargeCalcType(false);
    }

    @Override
    public String getProductName() {
        return "Charge Plugin Group";
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        String t = params.getProperty("type");
        if (t != null && t.trim().length() > 0) {
            String[] list = t.toLowerCase().split(",");
            for (String s : list) {
                checkType(s.trim(), TYPE_RANGE);
            }
            types = list;
        }
        implh = "true".equalsIgnoreCase(params.getProperty("implh"));
        setDoublePrecision(params.getProperty("precision"));
    }

    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        total.setMolecule(mol);
        sigma.setMolecule(mol.cloneMolecule());
    }

    /** Calculates the charges; refuses without the plugin's licence. */
    @Override
    public boolean run() throws PluginException {
        checkLicense();
        // The total charges are calculated on every run, even when only "sigma" is requested. The
        // error flag is reset from them each time.
        total.calcCharges();
        criticalError = total.getCriticalErrorFlag();
        // The sigma charges are calculated only when requested. Their error flag is ORed in.
        for (Object type : types) {
            if ("sigma".equals(type.toString().trim())) {
                sigma.calcCharges();
                criticalError |= sigma.getCriticalErrorFlag();
            }
        }
        return !criticalError;
    }

    @Override
    public String getErrorMessage() {
        return criticalError ? "Inconsistent molecular structure." : "";
    }

    @Override
    public Object[] getResultTypes() {
        return types;
    }

    @Override
    public int getResultDomain(Object type) {
        return ATOM_DOMAIN;
    }

    /** The total (sigma and pi) partial charge of the input atom; NaN if it has none. */
    public double getTotalCharge(int index) {
        return charge(total, index);
    }

    private double charge(Charge c, int index) {
        int i = getAtomIndex(index);
        // An atom without an index in the calculated molecule gives NaN.
        if (i < 0) {
            return Double.NaN;
        }
        // With implh, the accumulated charge also holds the charges of the atom's implicit
        // hydrogens.
        return implh ? c.getAccumulatedCharge(i) : c.getTotalCharge(i);
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        switch (type.toString().trim().toLowerCase()) {
            case "total":
                return getTotalCharge(index);
            case "sigma":
                return charge(sigma, index);
            default:
                throw new PluginException("Unknown type: " + type);
        }
    }

    @Override
    public String getTypeString(Object type) {
        // Any type other than "sigma" is labelled as the total charge.
        return "sigma".equals(type.toString().trim().toLowerCase()) ? "Sigma charge" : "Total charge";
    }
}
