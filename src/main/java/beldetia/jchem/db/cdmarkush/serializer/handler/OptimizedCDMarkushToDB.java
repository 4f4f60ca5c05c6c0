/*
 * Builds the database byte form of a Markush structure once, at construction, and keeps it with
 * its searchability flag and supergraph for the getters. The structure's Markush code decides the
 * path. A searchable structure is turned into a Supergraph, and the supergraph's saved structure
 * is serialised. Any other structure gets an empty byte array. Either payload is compressed and
 * prefixed with the handler's magic bytes and the code.
 */
package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.db.cdmarkush.CDMarkushToDB;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil;
import beldetia.struc.Molecule;
import beldetia.util.Compression;
import beldetia.util.EmptyArrays;

import com.beldetia.search.util.MoleculeSerializer;

public class OptimizedCDMarkushToDB implements CDMarkushToDB {

	private final boolean isSearchable;

	/**
	 * Only present for searchable CDMarkush, null otherwise.
	 */
	private Supergraph supergraph = null;

	// Compressed structure data prefixed with the magic bytes
	private byte[] data = null;


	public OptimizedCDMarkushToDB(Molecule structure) {
		CDMarkushUtil.MarkushCode code = CDMarkushUtil.calcMarkushCode(structure);
		// Searchability comes from the computed Markush code, not from the structure itself, and
		// is fixed for the object's lifetime.
		isSearchable = code.isSearchable();

		byte[] molData = null;
		if (isSearchable) {
			try {
				supergraph = new Supergraph(structure);
				Molecule molToWrite = supergraph.saveStructure();
				molData = MoleculeSerializer.writeMol(molToWrite);
			} catch (Exception e) {
				// Any failure while building or serialising the supergraph becomes an
				// IllegalArgumentException, so no object exists with a partly built supergraph.
				throw new IllegalArgumentException("Error creating supergraph", e);
			}
		} else {
			molData = EmptyArrays.BYTE;
		}
		// both searchable and non searchable case
		molData = Compression.compress(molData);
		data = CDMarkushUtil.prependMagicBytes(molData, OptimizedCDMarkushHandler.MAGIC_BYTES, code);
	}

	@Override
	public byte[] getData() throws IllegalArgumentException {
		// Returns the stored array itself, so changes made by a caller show up in later calls.
		return data;
	}

	@Override
	public boolean isSearchable() {
		return isSearchable;
	}

	/**
	 * Should be null if not searchable
	 */
	@Override
	public Supergraph getSupergraph() {
		return supergraph;
	}

}
