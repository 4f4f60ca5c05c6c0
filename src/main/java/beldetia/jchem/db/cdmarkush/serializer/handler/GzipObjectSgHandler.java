package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer;

/**
 * Subclass of the default CD Markush handler class. Uses GZIP compression,
 * serialization of beldetia.struc.Molecule object for Molecule saving, and
 * saves supergraph.
 *
 */
public class GzipObjectSgHandler extends CDMarkushSerializer {
    /**
     * Differs from GzipObjectHandler's magic, so readers load the saved supergraph instead of
     * building a new one.
     */
    final static byte[] MAGIC = {0x67, 0x7a, 0x69, 0x70, 0x6f, 0x62, 0x6a, 0x65, 0x63, 0x74, 0x73, 0x67, 0x30, 0x30, 0x00};

    public GzipObjectSgHandler() {
        super(CDMarkushSerializer.Compression.GZIP, CDMarkushSerializer.Serialization.OBJECT, CDMarkushSerializer.SupergraphSaving.YES);
    }

    @Override
    protected byte[] getMagicBytes() {
        return MAGIC;
    }
}
