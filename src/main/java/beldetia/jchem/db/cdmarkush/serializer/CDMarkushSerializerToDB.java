package beldetia.jchem.db.cdmarkush.serializer;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolExporter;
import beldetia.jchem.db.cdmarkush.CDMarkushToDB;
import beldetia.jchem.db.cdmarkush.CDMarkushToDBUtil;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil;
import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer.Compression;
import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer.Serialization;
import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer.SupergraphSaving;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Default implementation of CDMarkushToDB for the default Markush format.
 *
 */
public class CDMarkushSerializerToDB implements CDMarkushToDB {
    private final static Logger logger = Logger.getLogger(CDMarkushSerializerToDB.class.getName());

    private final Compression compression;
    private final Serialization serialization;
    private final SupergraphSaving supergraphSaving;

    private final Molecule structure;
    private final byte[] magic;
    private final CDMarkushUtil.MarkushCode code;
    private byte[] data = null;
    private Supergraph supergraph = null;

    /**
     * Constructor that takes Markush molecule and efficiently creates data to
     * be inserted into the cd_markush field.
     * @param structure original Markush molecule that may be unsearchable
     */
    public CDMarkushSerializerToDB(Molecule structure, byte[] magic, Compression compression, Serialization serialization, SupergraphSaving supergraphSaving) {
        this.structure = structure;
        this.magic = magic;
        this.compression = compression;
        this.serialization = serialization;

        this.supergraphSaving = supergraphSaving;
        // The code is computed once here and is written after the magic bytes even when the
        // Markush is unsearchable.
        this.code = CDMarkushUtil.calcMarkushCode(structure);
    }

    /**
     * Checks whether the Markush is searchable
     * @return if false, then this Markush should be inserted into
     * usearchable_markush table
     */
    @Override
    public boolean isSearchable() {
        return code != CDMarkushUtil.MarkushCode.UNSEARCHABLE;
    }

    /**
     * Creates data for the cd_markush field. If it is returned, stored data is
     * returned.
     * @return data to be inserted into the cd_markush field
     * @throws IllegalArgumentException in case of not supported Markush
     */
    @Override
    public final byte[] getData() throws IllegalArgumentException {
        if (data == null) {
            byte[] d;
            if (this.isSearchable()) {
                // A supergraph built earlier by getSupergraph is reused instead of being built
                // again.
                if (supergraph == null && supergraphSaving == SupergraphSaving.YES) {
                    supergraph = createSupergraph(structure);
                }
                Molecule m = null;
                if (supergraphSaving == SupergraphSaving.YES) {
                    try {
                        m = supergraph.saveStructure();
                    } catch (SupergraphException e) {
                        throw new IllegalArgumentException("Error: could not save data in Markush structure.", e);
                    }
                } else {
                    m = structure;
                }

                // OLDMRV is also exported as "mrv"; only the reader picks a different importer.
                if (serialization == Serialization.MRV || serialization == Serialization.OLDMRV) {
                    try {
                        d = MolExporter.exportToBinFormat(m, "mrv");
                    } catch (IOException e) {
                        throw new IllegalArgumentException("Error: could not save Markush structure in MRV format.", e);
                    }
                } else {
                    d = CDMarkushToDBUtil.serialize(m);
                }
                // Compression is applied after serialization, and the reader decompresses before
                // parsing, so these steps must stay in this order.
                if (compression == Compression.GZIP) {
                    d = CDMarkushToDBUtil.compress(d);
                }
            } else {
                logger.warning("Unsearchable structure: " + structure.getName());
                // Unsearchable structures store no payload, only the magic bytes and the code.
                d = new byte[0];
            }
            data = d;
        }
        // Only the payload is cached; the magic prefix and code are added again on every call.
        return CDMarkushUtil.prependMagicBytes(data, magic, code);
    }

    /**
     * Always builds from the molecule directly, whatever the supergraphSaving setting.
     */
    private static Supergraph createSupergraph(Molecule mol) throws IllegalArgumentException {
        try {
            return new Supergraph(mol);
        } catch (SupergraphException e) {
            throw new IllegalArgumentException("Error: could not create Supergraph.", e);
        }
    }

    /**
     * Gets Supergraph. If it has been gotten, stored Supergraph is returned.
     * @return Supergraph object
     */
    @Override
    public Supergraph getSupergraph() {
        if (supergraph == null) {
            supergraph = createSupergraph(structure);
        }
        return supergraph;
    }
}
