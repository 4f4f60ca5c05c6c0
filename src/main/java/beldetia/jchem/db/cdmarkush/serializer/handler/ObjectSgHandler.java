package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer;

/**
 * Subclass of the default CD Markush handler class. It does not use
 * compression, uses serialization of beldetia.struc.Molecule object for
 * Molecule saving, and saves supergraph.
 *
 */
public class ObjectSgHandler extends CDMarkushSerializer {
    /**
     * Differs from ObjectHandler's magic so the reader loads the saved supergraph instead of
     * building it again.
     */
    final static byte[] MAGIC = {0x6f, 0x62, 0x6a, 0x65, 0x63, 0x74, 0x73, 0x67, 0x30, 0x30, 0x00};

    public ObjectSgHandler() {
        super(CDMarkushSerializer.Compression.NONE, CDMarkushSerializer.Serialization.OBJECT, CDMarkushSerializer.SupergraphSaving.YES);
    }

    @Override
    protected byte[] getMagicBytes() {
        return MAGIC;
    }
}
