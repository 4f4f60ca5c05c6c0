package beldetia.marvin.calculations;

import beldetia.calculations.Refractivity;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
*
*  This calculator class uses its own algorithm and method
*  based on additive parameters. It calculates the molar
*  refractivity of molecules.
*
*/
public class RefractivityPlugin extends CalculatorPlugin{

	/**************************************************************************
	*
	* Classes of result types
	*
	**************************************************************************/

	/**
	*  The range of valid result types for refractivity:
	*  "refractivity","increments", "inch".
	*/
	private static String[] TYPE_RANGE =
		new String[]{"refractivity","increments","inch"};

	/**
	*  The type of the calculation result. Its valid values can be
	*   "refractivity"(default), "increments", "inch".
	*/
	private Object[] types = new Object[]{"refractivity"};



	/**************************************************************************
	*
	* Additional  member variables (output molecule standardization variables)
	*
	**************************************************************************/

	/**
	*  The calculator class which generates the actual result.
	*/
	private Refractivity refractivity = null;

	private boolean inch = false;

	private Molecule om;


	/**
	* Constructor.
	*/
	public RefractivityPlugin(){
		super();
		refractivity = new Refractivity();
	}

	public String getProductName(){
		return  "Refractivity Plugin";
	}

	public void setParameters(Properties params) throws PluginException{
		String chtypes = params.getProperty("type");

		if(chtypes == null){
			chtypes = "refractivity";
		}

		chtypes = chtypes.toLowerCase();

		StringTokenizer st = new StringTokenizer(chtypes,",");

		// The array is sized from the token count, so a type string such as "inch,increments"
		// yields exactly two entries in the order given.
		types = new String[st.countTokens()];

		for(int i=0; st.hasMoreTokens(); i++){
			String token = st.nextToken().toLowerCase();

			// Each token is validated against TYPE_RANGE before being stored, so an unknown type
			// aborts parameter setting with a PluginException.
			checkType(token,TYPE_RANGE);

			types[i] = token;
		}

		// adds option to include atom refractivity of implicit hydrogens		
		inch = "true".equalsIgnoreCase(params.getProperty("inch")) ||
			"true".equalsIgnoreCase(params.getProperty("implh"));

		String pr = params.getProperty("precision");

		setDoublePrecision(pr);
	}

	/**
	* Checks the molecule:
	* it is not a reaction
	* it does not conatin r-groups
	*
	*/
	public void checkMolecule(Molecule mol) throws PluginException{
		super.checkMolecule(mol);

		if(mol.isReaction()){
			throw new PluginException("Calculation is not defined for reactions.");
		}
		if (isRgrouped(mol)) {
			throw new PluginException("Calculation is not defined for molecules with R-groups.");
		}
	}

	protected void setInputMolecule(Molecule mol) throws PluginException{
		this.refractivity.setMolecule(mol);
	}

	/**
	 * Calculates the refractions.
	 *
	 * @return  false if a critical error occurred during the calculation
	 * @see Refractivity
	 */
	public boolean run() throws PluginException{
		checkLicense();
		this.refractivity.calcAtomicRefrac();
		return !this.refractivity.getCriticalErrorFlag();
	}

	/**
	 * See information returned by the error flag.
	 *
	 * @return a simple message about the errors occured during the calculation
	 * @see Refractivity#getCriticalErrorFlag()
	 */
	public String getErrorMessage(){
		if (this.refractivity.getCriticalErrorFlag()) {
			return "Inconsistent molecular structure.";
		} else {
			return "";
		}
	}


	/**
	*  Calculates the total refractivity of the molecule and returns its value.
	*/
	public double getRefractivity(){
		return refractivity.getRefractivity();
	}


	/**
	 *  Returns the refractivity contribution of an atom.
	 */
	public double getRefractivityIncrement(int index) {
		// The caller's index is mapped through getAtomIndex first; -1 means the atom has no result
		// and is reported as NaN.
		index = getAtomIndex(index);
		if (index==-1){return Double.NaN;}
		int omolAtCount = refractivity.getMolecule().getAtomCount();
		// Indices at or past the calculator molecule's atom count refer to hydrogens added to the
		// result molecule, so the value is taken from the heavy atom they are bonded to.
		if (index >= omolAtCount) {
			getParentHeavyAtom(index);
			return getRefractivityHIncrement(getParentHeavyAtom(index));
		}
		else return refractivity.getAtomRefracIncrement(index)[1];
	}


	 /**
     * Returns the index of the heavy parent atom of an implicit hydrogen.
     */
    private int getParentHeavyAtom(int Hindex){
		// Reads the stored result molecule, so this works only after getResultMolecule has run;
		// the hydrogen is expected to have exactly one bond.
		MolAtom hydrogen = om.getAtom(Hindex);
		MolAtom heavy = hydrogen.getBond(0).getOtherAtom(hydrogen);
		return om.indexOf(heavy);
	}
	/**
	 *  Returns the refractivity contribution of an implicit hydrogen.
	 */
	public double getRefractivityHIncrement(int index) {
		index = getAtomIndex(index);
		if (index==-1){return Double.NaN;}
		return refractivity.getAtomRefracIncrement(index)[2];
	}



	/**************************************************************************
	*
	* Result interface methods
	*
	**************************************************************************/

	/**
	*  Returns the list of types of the calculation results.
	*
	*  @return the type of calculation result.
	*/
	public Object[] getResultTypes(){
		return types;
	}

	/**
	* Returns the string that corresponds to the given result type.
	*
	* @param  type   type of result.
	* @return   the string representation of type.
	*/
	public String getTypeString(Object type){
		String typestr = type.toString();

		if (typestr.equalsIgnoreCase("refractivity")) {
			return "Refractivity";
		} else {
			return typestr;
		}
	}

	/**
	 *  Specifies result domain. Molecules and the molfile can have special properties.
	 *  It could contain structure data fields or properties.
	 *
	 **/
	public int getResultDomain(Object type){
		String typestr = type.toString().toLowerCase();

		if (typestr.equals("refractivity")) {
			return 2;
		} else {
			return 1;
		}
	}

	/**
	 *  Returns the number results for one input. For increments it should be the number of atom hits.
	 */
	public int getResultCount(Object type){
		String typestr = type.toString().toLowerCase();

		if (typestr.equals("refractivity")) {
			return 1;
		} else {
			return getAtomCount();
		}
	}

	public Object getResult(Object type, int index) throws PluginException{
		String typestr = type.toString().toLowerCase();

		if (typestr.equals("refractivity")) {
			return new Double(getRefractivity());
		} else if (typestr.equals("increments")) {
			return new Double(getRefractivityIncrement(index));
		} else if (typestr.equals("inch") || typestr.equals("implh")) {
			return new Double(getRefractivityHIncrement(index));
		} else {
			throw new PluginException("Unknown type: " + typestr);
		}
	}

	/**
	 *  Returns the String representation of the result object.
	 */
	public String getResultAsString(Object type, int index, Object result) throws PluginException{
		String typestr = type.toString().toLowerCase();

		if (typestr.equalsIgnoreCase("increments")) {
			int idx = getAtomIndex(index);
			if (idx == -1) {
				return "";
			}
			double x[] = refractivity.getAtomRefracIncrement(idx);
			// With inch set, a nonzero, non-NaN hydrogen part is appended in parentheses, for
			// example "2.5 (1.1)"; otherwise only the atom's own value is shown.
			if (inch && x[2] != 0 && !Double.isNaN(x[2])) {
				return format(x[1]) + " (" + format(x[2]) + ")";
			}
			else return format(x[1]);
		}

		if (!(result instanceof Double)) {
			throw new PluginException("Result is not a Double object: "+result);
		}
		double x = ((Double) result).doubleValue();

		// For hydrogen types a zero or NaN contribution gives an empty label instead of a number.
		if ((x == 0 || Double.isNaN(x)) &&
			(typestr.equalsIgnoreCase("inch") || typestr.equals("implh"))) {
			return "";
		}

		return format(x);
	}


	/**
	 *  Returns the calculation result molecule with the appropriate properties and
	 *  atom labels. It is usually the input molecule plus its associated data like
	 *  properties and atom labels.
	 */
	public Molecule getResultMolecule() throws PluginException{
		Molecule mol = getDisplayMolecule();
		for (int t=0; t< types.length; t++) {
			Object type = types[t];

			if (getResultDomain(type) == 1) {
				int atomCount = mol.getAtomCount();
				if(keepHydrogens){
					restoreExplicitHydrogens(mol);
				}
				// Atoms are visited from the last index down to the first.
				for (int i=atomCount-1; i>=0; i--) {
					Object result = getResult(type,i);
					String label = getResultAsString(type,i,result);
					// The implicit hydrogen contribution of that atom, read through the atom index map.
					arrangeHydrogenIncerments(mol, i, label, getRefractivityHIncrement(i));
				}
			} else {
				Object result = getResult(type, 0);
				mol.setProperty(type.toString(),getResultAsString(type,0,result));
			}
		}
		// The labelled molecule is cloned and kept so later hydrogen lookups index into the same
		// atoms that were labelled.
		storeResultMolecule(mol);
		return mol;
	}
	
	private void storeResultMolecule(Molecule mol){
		this.om = mol.cloneMoleculeWithDocument();
	}

	public void standardize(Molecule mol){
        mol.ungroupSgroups();
		// Explicit hydrogens are folded into implicit ones before the calculation, so their
		// contribution is carried by the heavy atoms.
		Hydrogenize.convertExplicitHToImplicit(mol, 32767);
		CleanUtil.setCTWigglyBond(mol);
		super.standardize(mol);
	}
}
