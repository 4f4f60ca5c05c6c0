package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer;

/**
 * Subclass of the default CD Markush handler class. Uses GZIP compression,
 * serialization of beldetia.struc.Molecule object for Molecule saving, and
 * does not save supergraph.
 *
 */
public class GzipObjectHandler extends CDMarkushSerializer {
    /**
     * Must stay distinct from the other handlers' magic so that isCompatible selects exactly one
     * handler for each row.
     */
    final static byte[] MAGIC = {0x67, 0x7a, 0x69, 0x70, 0x6f, 0x62, 0x6a, 0x65, 0x63, 0x74, 0x30, 0x30, 0x00};

    public GzipObjectHandler() {
        super(CDMarkushSerializer.Compression.GZIP, CDMarkushSerializer.Serialization.OBJECT, CDMarkushSerializer.SupergraphSaving.NO);
    }

    @Override
    protected byte[] getMagicBytes() {
        return MAGIC;
    }
}
