package beldetia.jchem.db.cdmarkush.serializer;

import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerDefault;
import beldetia.jchem.db.cdmarkush.CDMarkushToDB;
import beldetia.jchem.db.cdmarkush.CDMarkushUtil;
import beldetia.struc.Molecule;

/**
 * Default CD Markush handler class based on serialization. It is an
 * abstract class implementing CDMarkushHandlerDefault. Subclasses represent
 * different ways of serialization.
 *
 */
public abstract class CDMarkushSerializer implements CDMarkushHandlerDefault {

    /**
     * Data can be compressed or not. Values:
     * <ul>
     * <li>NONE: no compression
     * <li>GZIP: gzip is used
     */
    public static enum Compression {
        /**
         * The constant names are the compression values the readers and writers branch on;
         * renaming one changes which branch runs.
         */
        NONE,
        GZIP
    }

    /**
     * Method of creating data. The data is built using the given method. The
     * value can be one of the following:
     * <ul>
     * <li>MRV
     * <li>OBJECT: serialization of beldetia.struc.Molecule object
     * <li>OLDMRV: the previous MRV format.
     */
    public static enum Serialization {
        /**
         * MRV and OLDMRV are written the same way, as MRV; they differ only in which importer
         * reads the data back.
         */
        MRV,
        OBJECT,
        OLDMRV
    }

    /**
     * Supergraph can be saved or not. Additional data saved at creating
     * supergraph (for example at enumeration in cd_markush) can make creating
     * supergraph faster (sometimes unnoticeably slower). Values:
     * <ul>
     * <li>YES
     * <li>NO
     */
    public static enum SupergraphSaving {
        /**
         * With YES the stored molecule is the one returned by Supergraph.saveStructure, which
         * readers load with Supergraph.loadStructure.
         */
        NO,
        YES
    }

    private Compression compression;
    private Serialization serialization;
    private SupergraphSaving supergraphSaving;

    /**
     * Constructor specifying subclass parameters
     * @param compression compression method
     * @param serialization serialization method
     * @param supergraphSaving whether to save supergraph
     */
    protected CDMarkushSerializer(Compression compression, Serialization serialization, SupergraphSaving supergraphSaving) {
        this.compression = compression;
        this.serialization = serialization;
        this.supergraphSaving = supergraphSaving;
    }

    /**
     * Whether a handler is able to handle a data based on its magic bytes,
     * i.e. the type of the handler matches the data
     * @param data the data to be tested
     * @return true or false
     */
    @Override
    public boolean isCompatible(byte[] data) {
        // The whole prefix must match, so each subclass needs a magic array that no other
        // handler's array starts with.
        return CDMarkushUtil.checkMagicBytes(data, getMagicBytes());
    }

    /**
     * Returns the magic bytes of the given subclass
     * @return magic bytes
     */
    protected abstract byte[] getMagicBytes();

    /**
     * Creates a CDMarkushToDB instance to help generating byte[] data to be
     * inserted in the cd_markush field
     * @param structure original Markush molecule that can be unsearchable
     * @return CDMarkushToDB instance that provides access to byte[] data via
     * getData()
     */
    @Override
    public CDMarkushToDB createData(Molecule structure) {
        // The writer receives this handler's own settings, so data it produces is read back only
        // by a handler with the same magic bytes.
        return new CDMarkushSerializerToDB(structure, getMagicBytes(), compression, serialization, supergraphSaving);
    }

    /**
     * Creates a CDMarkushFromDB instance to help reading data from cd_markush
     * field
     * @param data cd_markush data read from database
     * @return CDMarkushFromDB instance that provides access to Supergraph and
     * Markush parsed from byte[] data
     * @throws IllegalArgumentException On invalid input
     */
    @Override
    public CDMarkushFromDB parseData(byte[] data) throws IllegalArgumentException {
        // Throws IllegalArgumentException when the prefix does not match, so call isCompatible
        // first when choosing among handlers.
        return new CDMarkushSerializerFromDB(data, getMagicBytes(), compression, serialization, supergraphSaving);
    }


}
