/*
 * Contract that standardizes a molecule and exposes two int arrays.
 */
package beldetia.jep;

import beldetia.struc.Molecule;

public interface Standardizer {
	public Molecule standardize(Molecule mol) throws Exception;
	
	public int[] getNewToOld();
	
	public int[] getOldToNew();	
}
