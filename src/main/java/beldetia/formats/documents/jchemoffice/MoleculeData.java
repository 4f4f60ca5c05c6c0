package beldetia.formats.documents.jchemoffice;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Holds a molecule either as a string together with its format or as a native Molecule object.
 * The missing representation is created on the first request.
 */
public class MoleculeData implements IMoleculeData {
	
	private Molecule _nativeMolecule = null;
	private String _molecule = StringUtil.Empty;
	private String _format = StringUtil.Empty;
	private String _id = StringUtil.Empty;
	
	private final String MRV_FORMAT = "MRV"; //Marvin format
	
	/**
	 * The empty molecule data instance.
	 */
	public static MoleculeData Empty = new MoleculeData();

	/**
	 * Private constructor. Used to create an empty molecule.
	 */
	private MoleculeData() {		
	}
	
	/**
	 * Creates a molecule data through the given molecule given in string representation
	 * @param molecule string
	 */
	public MoleculeData(String molecule) {
		_molecule = StringUtil.CheckNullorEmptyException(molecule);
	}
	
	/**
	 * Creates a molecule data through the given molecule given in string representation
	 * @param molecule string
	 * @param format string
	 */
	public MoleculeData(String molecule, String format) {
		_molecule = StringUtil.CheckNullorEmptyException(molecule);
		_format = format;
	}
	
	/**
	 * Creates a molecule data through the given molecule given in string representation with tagged Id
	 * @param molecule string
	 * @param format string
	 * @param id string
	 */
	public MoleculeData(String molecule, String format, String id) {
		_molecule = StringUtil.CheckNullorEmptyException(molecule);
		_format = format;
		_id = id;
	}
	
	/**
	 * Creates a molecule data through the given Molecule object
	 * @param molecule Molecule object
	 * @param id string
	 */
	public MoleculeData(Molecule molecule, String id) {
		if(molecule == null)
			throw new IllegalArgumentException("Molecule object");

		// Only the native form is kept; the string is created lazily by getStructure in the
		// molecule's input format.
		_nativeMolecule = molecule;
		_format = molecule.getInputFormat();
		_id = id;
	}

	/**
	 * Creates a molecule data through the given Molecule object
	 * @param molecule Molecule object
	 */
	public MoleculeData(Molecule molecule)
	{
		if(molecule == null)
			throw new IllegalArgumentException("Molecule object");

		_nativeMolecule = molecule;
		_format = molecule.getInputFormat();
	}
	
	/**
	 * Checks whether MoleculeData object is empty or not.
	 * @return (boolean) true if empty, false otherwise
	 * */
	public boolean IsEmpty() {
		// Empty only when no string, no format and no native object are held; an id alone does not
		// make the data non-empty.
		return StringUtil.IsNullOrEmpty(_molecule) && 
		StringUtil.IsNullOrEmpty(_format) && _nativeMolecule == null;
	}
	
	/**
	 * Returns a Molecule object.
	 * When the internal Molecule object is null then a new one will be created and stored as internal field.
	 */
	@Override
	public Molecule getMolecule() throws MolFormatException
	{
		// The parsed molecule is cached, so later calls return the same object until
		// clearNativeMolecule runs.
		if(_nativeMolecule == null)
		{
			// Without a known format the importer guesses it, and the guessed format is then
			// recorded so later exports use it.
			if(StringUtil.IsNullOrEmpty(_format))
			{
				_nativeMolecule = MolImporter.importMol(_molecule);
				_format = _nativeMolecule.getInputFormat();
			}
			else
				_nativeMolecule = MolImporter.importMol(_molecule, _format);
		}
		return _nativeMolecule;
	}

	/**
	 * Clears the internal structured Molecule object.
	 */
	protected void clearNativeMolecule()
	{
		_nativeMolecule = null;
	}
	
	@Override
	public Molecule createMolecule() throws MolFormatException
	{
		// When a string is held the molecule stays the caller's own, since the cache is dropped and
		// the next getMolecule parses the string again; otherwise the native object is the only copy and is kept.
		Molecule result = getMolecule();
		if(!StringUtil.IsNullOrEmpty(_molecule))
			clearNativeMolecule();
		return result;
	}

	/**
	 * Returns the molecule data in the internal format or in MRV format when the format is not defined
	 * or the export to it gives no result.
	 */
	@Override
	public String getStructure() throws IOException
	{
		// A stored string is returned as is; export happens only for data built from a Molecule
		// object, and its result is cached.
		if(StringUtil.IsNullOrEmpty(_molecule))
		{
			if(StringUtil.IsNullOrEmpty(_format))
			{
				_molecule = MolExporter.exportToFormat(_nativeMolecule, MRV_FORMAT);
				_format = MRV_FORMAT;
			}
			else
			{
				_molecule = MolExporter.exportToFormat(_nativeMolecule, _format);
				// Some formats export to nothing; MRV is used then and the format is switched so
				// string and format stay consistent.
				if(StringUtil.IsNullOrEmpty(_molecule))
				{
					_molecule = MolExporter.exportToFormat(_nativeMolecule, MRV_FORMAT);
					_format = MRV_FORMAT;
				}
			}
		}
		return _molecule;
	}
	
	@Override
	public String getFormat() {
		return _format;
	}	
	
	@Override
	public String getId() {
		return _id;
	}
	
	@Override
	public void setId(String id) {		
		_id = id;
	}
}
