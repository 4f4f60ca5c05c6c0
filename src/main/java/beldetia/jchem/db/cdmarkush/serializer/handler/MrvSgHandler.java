package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer;

/**
 * Subclass of the default CD Markush handler class. It does not use
 * compression, uses MRV format for Molecule saving, and saves supergraph.
 *
 */
public class MrvSgHandler extends CDMarkushSerializer {
    /**
     * Differs from MrvHandler's magic so the supergraph setting can be recovered from the stored
     * data.
     */
    final static byte[] MAGIC = {0x6d, 0x72, 0x76, 0x73, 0x67, 0x30, 0x30, 0x00};

    public MrvSgHandler() {
        super(CDMarkushSerializer.Compression.NONE, CDMarkushSerializer.Serialization.MRV, CDMarkushSerializer.SupergraphSaving.YES);
    }

    @Override
    protected byte[] getMagicBytes() {
        return MAGIC;
    }
}
