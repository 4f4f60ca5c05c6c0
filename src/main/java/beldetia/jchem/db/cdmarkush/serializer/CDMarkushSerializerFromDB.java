/*
 * Reads a cd_markush value back into a Markush Molecule and a Supergraph, using the compression,
 * serialization and supergraph-saving settings passed in by the owning handler. The constructor
 * checks the magic prefix and reads the one code byte after it. getMarkush parses the payload
 * after that byte on its first call and caches it, and getSupergraph builds on getMarkush. The
 * settings must match those CDMarkushSerializerToDB used when writing, because the prefix alone
 * decides which reader runs.
 */
package beldetia.jchem.db.cdmarkush.serializer;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDBUtil;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil.MarkushCode;
import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer.Compression;
import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer.Serialization;
import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer.SupergraphSaving;
import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Default implementation of CDMarkushFromDB for the default CD Markush format.
 *
 */
public class CDMarkushSerializerFromDB implements CDMarkushFromDB {
    private final static Logger logger = Logger.getLogger(CDMarkushSerializerFromDB.class.getName());

    private final Compression compression;
    private final Serialization serialization;
    private final SupergraphSaving supergraphSaving;

    /**
     * Prefix the data must start with; its length also locates the code byte and the payload.
     */
    private final byte[] magic;
    /**
     * Read from the byte right after the prefix; it decides searchability for every getter.
     */
    private final MarkushCode code;
    
    private final byte[] data;
    /**
     * Both caches stay null until the first successful get, and they stay null for unsearchable
     * data.
     */
    private Molecule markush = null;
    private Supergraph supergraph = null;

    /**
     * Constructor that takes data read from database and creates an
     * efficiently querying object. It also checks data before use.
     * @param data data read from cd_markush field
     */
    public CDMarkushSerializerFromDB(byte[] data, byte[] magic, Compression compression, Serialization serialization, SupergraphSaving supergraphSaving) throws IllegalArgumentException {
        // Rejects data that lacks this handler's prefix, so another handler's layout is never
        // parsed here.
        if (!CDMarkushUtil.checkMagicBytes(data, magic)) {
            throw new IllegalArgumentException("Incompatible data, prefix is: " + CDMarkushUtil.toString(data, magic.length) + " instead of: " + CDMarkushUtil.toString(magic));
        }
        
        this.data = data;
        this.magic = magic;
        // The layout is prefix, one code byte, then payload. With a 10-byte prefix the code is
        // data[10] and the payload starts at index 11.
        this.code = MarkushCode.valueOf(data[magic.length]);

        this.compression = compression;
        this.serialization = serialization;
        this.supergraphSaving = supergraphSaving;
    }
    
    /**
     * Checks whether the Markush is searchable
     * @return if false, other methods throw an IllegalArgumentException
     */
    @Override
    public boolean isSearchable() {
        return code != MarkushCode.UNSEARCHABLE;
    }

    /**
     * Gets Markush. If it has been gotten, stored Markush is returned.
     * @return Markush molecule
     * @throws IllegalArgumentException if data cannot be parsed to markush.
     */
    @Override
    public Molecule getMarkush() throws IllegalArgumentException {
        // Unsearchable data never fills the cache, so every call on it throws again.
        if (markush == null) {
            if (!isSearchable()) {
                logger.severe("Unsearchable Markush is not stored in cd_markush.");
                throw new IllegalArgumentException("Unsearchable Markush is not stored in cd_markush.");
            }
            markush = createMarkush(data);
        }
        return markush;
    }

    /**
     * Gets Supergraph. If it has been gotten, stored Supergraph is returned.
     * @return Supergraph object
     * @throws IllegalArgumentException if Markush cannot be parsed or
     * Supergraph cannot be created.
     */
    @Override
    public Supergraph getSupergraph() throws IllegalArgumentException {
        if (supergraph == null) {
            if (!isSearchable()) {
                logger.severe("Supergraph cannot be created for unsearchable Markush.");
                throw new IllegalArgumentException("Supergraph cannot be created for unsearchable Markush.");
            }
            // Goes through getMarkush, so asking for the Supergraph also caches the Markush.
            supergraph = createSupergraph(getMarkush());
        }
        return supergraph;
    }

    private Molecule createMarkush(byte[] source) throws IllegalArgumentException {
        int start = magic.length + 1;
        if (compression == Compression.GZIP) {
            // The decompressed array holds only the payload, so reading restarts at offset 0.
            source = CDMarkushFromDBUtil.decompress(source, start);
            start = 0;
        }
        if (serialization == Serialization.MRV || serialization == Serialization.OLDMRV) {
            MoleculeImporterIface importer = null;
            try {
                // MRV is read with MoleculeImporter and OLDMRV with MolImporter. Each reads only
                // the first molecule from the bytes of source starting at start.
                if (serialization == Serialization.MRV) {
                    importer = new MoleculeImporter(new ByteArrayInputStream(source, start, source.length - start));
                } else {
                    importer = new MolImporter(new ByteArrayInputStream(source, start, source.length - start));
                }
                Molecule ret = importer.read();
                importer.close();
                return ret;
            } catch (MolFormatException e) {
                // Parse and I/O failures are both reported as IllegalArgumentException with the
                // cause kept, as the method declares.
                throw new IllegalArgumentException("Could not read Markush.", e);
            } catch (IOException e) {
                throw new IllegalArgumentException("Could not read Markush.", e);
            } finally {
                // Closes the importer even when reading threw; a failure to close here is wrapped
                // the same way.
                try {
                    if (importer != null) {
                        importer.close();
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("Could not read Markush.", e);
                }
            }

        } else {
            // For OBJECT serialization the payload is deserialized directly from offset start.
            return CDMarkushFromDBUtil.deserialize(source, start);
        }
    }

    private Supergraph createSupergraph(Molecule mol) throws IllegalArgumentException {
        try {
            // With YES, the stored molecule is what Supergraph.saveStructure produced at write
            // time, so it is loaded into an empty Supergraph. With NO, a Supergraph is built from
            // the plain molecule.
            if (supergraphSaving == SupergraphSaving.YES) {
                Supergraph sg = new Supergraph();
                sg.loadStructure(mol);
                return sg;
            } else {
                return new Supergraph(mol);
            }
        } catch (SupergraphException e) {
            throw new IllegalArgumentException("Could not create Supergraph.", e);
        }
    }
}
