package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer;

/**
 * Subclass of the default CD Markush handler class. Uses GZIP compression,
 * oldMRV format for Molecule saving, and does not save supergraph.
 *
 */
public class GzipOldMrvHandler extends CDMarkushSerializer {
    /**
     * Distinct from GzipMrvHandler's magic, because the two formats are read back by different
     * importers.
     */
    final static byte[] MAGIC = {0x67, 0x7a, 0x69, 0x70, 0x6f, 0x6c, 0x64, 0x6d, 0x72, 0x76, 0x30, 0x30, 0x00};

    public GzipOldMrvHandler() {
        super(CDMarkushSerializer.Compression.GZIP, CDMarkushSerializer.Serialization.OLDMRV, CDMarkushSerializer.SupergraphSaving.NO);
    }

    @Override
    protected byte[] getMagicBytes() {
        return MAGIC;
    }
}
