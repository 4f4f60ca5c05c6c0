package beldetia.marvin.calculations;

import beldetia.calculations.TPSA;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class TPSAPlugin extends MajorMicrospeciesAccessorPlugin {

    private final Object[] types = new Object[]{"psa"};
    private final TPSA tpsa = new TPSA();


    public String getProductName() {
        return "Free Plugin";
    }

    public void setParameters(Properties params) throws PluginException {
        // The superclass reads its parameters first. The settings below are then applied to the
        // TPSA calculator.
        super.setParameters(params);

        // the precision can be set with the "precision" parameter
        String pr = params.getProperty("precision");
        // A null value is passed on when "precision" is absent, and setDoublePrecision handles
        // that case.
        setDoublePrecision(pr);

        // Both exclusions default to true, so sulfur and phosphorus are left out unless the
        // parameter is "false" or any value other than "true".
        setExcludeSulfur("true".equalsIgnoreCase(params.getProperty("excludesulfur", "true")));
        setExcludePhosphorus("true".equalsIgnoreCase(params.getProperty("excludephosphorus", "true")));
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (mol.isReaction())
            throw new PluginException("Calculation is not defined for reactions.");
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        // The molecule goes straight to the calculator, and the exclusion flags already set on it
        // still apply.
        tpsa.setMolecule(mol);
    }

    public void setExcludeSulfur(boolean exclude) {
        tpsa.excludeSulfur(exclude);
    }

    public void setExcludePhosphorus(boolean exclude) {
        tpsa.excludePhosphorus(exclude);
    }

    public boolean run() throws PluginException {
        tpsa.calcTPSA();
        // A critical error makes the run report failure, and getErrorMessage then explains it.
        return !tpsa.getCriticalErrorFlag();
    }

    public String getErrorMessage() {
        if (tpsa.getCriticalErrorFlag())
            return "Inconsistent molecular structure.";
        return "";
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        return 2;
    }

    /**
     * Returns the number of results, which is always 1.
     */
    public int getResultCount(Object type) {
        return 1;
    }
    
    /**
     * Returns the result of the calculation as a double value.
     * Note, that in most cases the getResult() method should be called with
     * the appropriate type string to return the result object with the correct
     * data type.
     * @deprecated use {@link #getSurfaceArea()} instead
     */
    @Deprecated
    public double getTPSA() {
    	return getSurfaceArea();
    }

    /**
     * Returns the result of the calculation as a double value.
     * Note, that in most cases the getResult() method should be called with
     * the appropriate type string to return the result object with the correct
     * data type.
     *
     */
    public double getSurfaceArea() {
        return tpsa.getTPSA();
    }

    /**
     * Returns the result of the calculation as a Double object.
     */
    public Object getResult(Object type, int index) throws PluginException {
        // Type and index are ignored because there is only one "psa" result.
        return new Double(getSurfaceArea());
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // Accepts only what getResult produced. Any other object, including null, is rejected.
        if (!(result instanceof Double))
            throw new PluginException("Result is not a Double object: "+result);
        double x = ((Double)result).doubleValue();
        return format(x);
    }

    public String getTypeString(Object type) {
        return "Polar surface area";
    }
    
	public Molecule getResultMolecule() throws PluginException {
		Molecule mol = getDisplayMolecule();
		// The value is stored under the key "psa", formatted with the same precision as the string
		// result.
		mol.setProperty("psa", format(getSurfaceArea()));
		return mol;
	}

}
