package beldetia.jep;

import beldetia.struc.Molecule;

/**
 * Simple interface to return boolean value for a molecule.
 */

@Deprecated
public interface MolCondition
{
	/**
	 * Parses condition settings given as a single string before check is called.
	 */
	public abstract void setParameters(String params)
		throws ConditionException;
	
	public abstract boolean check(Molecule mol)
		throws ConditionException;
}
