package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer;

/**
 * Subclass of the default CD Markush handler class using oldMRV format for
 * Molecule saving and not saving the Supergraph.
 *
 */
public class OldMrvHandler extends CDMarkushSerializer {
    /**
     * Distinct from MrvHandler's magic, because the reader chooses the importer according to the
     * handler.
     */
    final static byte[] MAGIC = {0x6f, 0x6c, 0x64, 0x6d, 0x72, 0x76, 0x30, 0x30, 0x00};

    public OldMrvHandler() {
        super(CDMarkushSerializer.Compression.NONE, CDMarkushSerializer.Serialization.OLDMRV, CDMarkushSerializer.SupergraphSaving.NO);
    }

    @Override
    protected byte[] getMagicBytes() {
        return MAGIC;
    }
}
