/*
 * Identifies an index entry by its cd id and its extra information bytes.
 */
package beldetia.jchem.db.index;

public interface MolIndexEntryID {
	byte[] getExtraInformation();
	
	int getCdId();
}
