package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer;

/**
 * Subclass of the default CD Markush handler class. It does not use
 * compression, uses MRV format for Molecule saving, and does not save
 * supergraph.
 *
 */
public class MrvHandler extends CDMarkushSerializer {
    /**
     * Must not be a prefix of any other handler's magic, or isCompatible would accept data that
     * handler wrote.
     */
    final static byte[] MAGIC = {0x6d, 0x72, 0x76, 0x30, 0x30, 0x00};

    public MrvHandler() {
        super(CDMarkushSerializer.Compression.NONE, CDMarkushSerializer.Serialization.MRV, CDMarkushSerializer.SupergraphSaving.NO);
    }

    @Override
    protected byte[] getMagicBytes() {
        return MAGIC;
    }
}
