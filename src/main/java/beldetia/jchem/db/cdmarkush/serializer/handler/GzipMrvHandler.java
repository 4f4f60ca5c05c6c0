package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer;

/**
 * Subclass of the default CD Markush handler class. Uses GZIP compression,
 * MRV format for Molecule saving, and does not save supergraph.
 *
 */
public class GzipMrvHandler extends CDMarkushSerializer {
    /**
     * The magic differs from every other handler's, and none of the arrays is a prefix of another.
     */
    final static byte[] MAGIC = {0x67, 0x7a, 0x69, 0x70, 0x6d, 0x72, 0x76, 0x30, 0x30, 0x00};

    public GzipMrvHandler() {
        super(CDMarkushSerializer.Compression.GZIP, CDMarkushSerializer.Serialization.MRV, CDMarkushSerializer.SupergraphSaving.NO);
    }

    @Override
    protected byte[] getMagicBytes() {
        return MAGIC;
    }
}
