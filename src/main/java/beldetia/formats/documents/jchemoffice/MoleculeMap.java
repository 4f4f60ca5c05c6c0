package beldetia.formats.documents.jchemoffice;

/**
 * Container class.
 * Handles Molecule Data with a location.
 */
public class MoleculeMap {

	/**
	 * Neither field is checked for null; both are stored as given.
	 */
	IMoleculeData _moleculeData;
	Location _location;

	/**
	 * Basic constructor for the MoleculeMap class.
	 *
	 * @param   moleculeData   molecule that should be copied relative to the location
	 * @param   location  location where the molecule will be copied
	 * */
	public MoleculeMap(IMoleculeData moleculeData, Location location) {
        _moleculeData = moleculeData;
        _location = location;
    }

    public IMoleculeData getMoleculeData() { return _moleculeData; }

    public Location getLocation() { return _location; }
}
