/*
 * Handles null records: it accepts only null data and answers every request with one of two
 * shared, stateless placeholder objects. This lets a missing structure go through the same handler
 * lookup in CDMarkushUtil, where this handler is listed last.
 */
package beldetia.jchem.db.cdmarkush;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.Molecule;
import beldetia.util.EmptyArrays;

/**
 * Stub implementation of a CDMarkushHandler, which is
 * compatible only with null data.
 */
public class NullCDMarkushHandler implements CDMarkushHandler {

    /**
     * Each placeholder is created once and returned on every call, whatever structure or data
     * argument is passed in.
     */
    private static final CDMarkushToDB NULL_CDMARKUSH_TO_DB = new NullCDMarkushToDB();
    private static final CDMarkushFromDB NULL_CDMARKUSH_FROM_DB = new NullCDMarkushFromDB();
    
    @Override
    public boolean isCompatible(byte[] data) {
        return data == null;
    }   
    
    @Override
    public CDMarkushToDB createData(Molecule structure) {
        return NULL_CDMARKUSH_TO_DB;
    }

    @Override
    public CDMarkushFromDB parseData(byte[] data)
            throws IllegalArgumentException {
        return NULL_CDMARKUSH_FROM_DB;
    }
    
    private static class NullCDMarkushToDB implements CDMarkushToDB {

        /**
         * The write side gives an empty byte array as its data, reports the structure as
         * searchable, and has no supergraph.
         */
        @Override
        public byte[] getData() throws IllegalArgumentException {
            return EmptyArrays.BYTE;
        }


        @Override
        public boolean isSearchable() {
            return true;
        }

        @Override
        public Supergraph getSupergraph() {
            return null;
        }
    }
    
    private static class NullCDMarkushFromDB implements CDMarkushFromDB {

        /**
         * The read side reports the structure as not searchable. Both getters throw
         * IllegalArgumentException because there is no molecule or supergraph to return.
         */
        @Override
        public boolean isSearchable() {
            return false;
        }

        @Override
        public Molecule getMarkush() throws IllegalArgumentException {
            throw new IllegalArgumentException("Can not return NULL molecule");
        }

        @Override
        public Supergraph getSupergraph()
                throws IllegalArgumentException {
            throw new IllegalArgumentException("Can not return NULL Supergraph");
        }
    }

}
