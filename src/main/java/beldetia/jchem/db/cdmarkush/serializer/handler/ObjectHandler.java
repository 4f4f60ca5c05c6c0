package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer;

/**
 * Subclass of the default CD Markush handler class. It does not use
 * compression, uses serialization of beldetia.struc.Molecule object for
 * Molecule saving, and does not save supergraph.
 *
 */
public class ObjectHandler extends CDMarkushSerializer {
    /**
     * Object payloads are read back by CDMarkushFromDBUtil.deserialize, so data with this magic
     * must be read by this handler only.
     */
    final static byte[] MAGIC = {0x6f, 0x62, 0x6a, 0x65, 0x63, 0x74, 0x30, 0x30, 0x00};

    public ObjectHandler() {
        super(CDMarkushSerializer.Compression.NONE, CDMarkushSerializer.Serialization.OBJECT, CDMarkushSerializer.SupergraphSaving.NO);
    }

    @Override
    protected byte[] getMagicBytes() {
        return MAGIC;
    }
}
