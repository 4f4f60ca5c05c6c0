package beldetia.formats.documents.jchemexcel;

import beldetia.formats.documents.jchemoffice.IMoleculeData;

/**
 * Represents a tuple of IMoleculeData and ILocation values.
 */
public interface IMoleculeMap {
	/**
	 * Returns the IMoleculeData object stored in the current tuple.
	 * @return The IMoleculeData object.
	 */
	public IMoleculeData getMoleculeData();
	/**
	 * Returns the location of the current data object.
	 * @return An ILocation representing where the data is located.
	 */
	public ILocation getLocation();
}
