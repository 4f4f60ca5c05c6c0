package beldetia.jchem.db.cdmarkush.serializer.handler;

import beldetia.jchem.db.cdmarkush.serializer.CDMarkushSerializer;

/**
 * Subclass of the default CD Markush handler class using oldMRV format for
 * Molecule saving and saving the Supergraph.
 *
 */
public class OldMrvSgHandler extends CDMarkushSerializer {
    /**
     * Distinct from the other handlers' magic; this handler combines no compression, OLDMRV and a
     * saved supergraph.
     */
    final static byte[] MAGIC = {0x6f, 0x6c, 0x64, 0x6d, 0x72, 0x76, 0x73, 0x67, 0x30, 0x30, 0x00};

    public OldMrvSgHandler() {
        super(CDMarkushSerializer.Compression.NONE, CDMarkushSerializer.Serialization.OLDMRV, CDMarkushSerializer.SupergraphSaving.YES);
    }

    @Override
    protected byte[] getMagicBytes() {
        return MAGIC;
    }
}
