package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer;

/**
 * Subclass of the default CD Markush handler class. Uses GZIP compression, MRV
 * format for Molecule saving, and saves supergraph.
 *
 */
public class GzipMrvSgHandler extends CDMarkushSerializer {
    /**
     * Differs from GzipMrvHandler's magic, so data written with a saved supergraph is never read
     * back without one.
     */
    final static byte[] MAGIC = {0x67, 0x7a, 0x69, 0x70, 0x6d, 0x72, 0x76, 0x73, 0x67, 0x30, 0x30, 0x00};

    public GzipMrvSgHandler() {
        super(CDMarkushSerializer.Compression.GZIP, CDMarkushSerializer.Serialization.MRV, CDMarkushSerializer.SupergraphSaving.YES);
    }

    @Override
    protected byte[] getMagicBytes() {
        return MAGIC;
    }
}
