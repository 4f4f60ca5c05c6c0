/*
 * Picks the CDMarkushHandler that reads a stored Markush record, and builds and checks the record
 * header. prependMagicBytes writes the magic bytes, then one MarkushCode byte, then the payload.
 * checkMagicBytes tests a record's prefix against a magic. getCompatibleHandler asks each handler
 * in a fixed list in turn and returns the first that accepts the data. If none does, it throws
 * with a readable dump of the record built by the toString helpers.
 */
package beldetia.jchem.db.cdmarkush;

import beldetia.jchem.db.cdmarkush.serializer.handler.GzipMrvHandler;
import beldetia.jchem.db.cdmarkush.serializer.handler.GzipMrvSgHandler;
import beldetia.jchem.db.cdmarkush.serializer.handler.GzipObjectHandler;
import beldetia.jchem.db.cdmarkush.serializer.handler.GzipObjectSgHandler;
import beldetia.jchem.db.cdmarkush.serializer.handler.GzipOldMrvHandler;
import beldetia.jchem.db.cdmarkush.serializer.handler.GzipOldMrvSgHandler;
import beldetia.jchem.db.cdmarkush.serializer.handler.MrvHandler;
import beldetia.jchem.db.cdmarkush.serializer.handler.MrvSgHandler;
import beldetia.jchem.db.cdmarkush.serializer.handler.ObjectHandler;
import beldetia.jchem.db.cdmarkush.serializer.handler.ObjectSgHandler;
import beldetia.jchem.db.cdmarkush.serializer.handler.OldMrvHandler;
import beldetia.jchem.db.cdmarkush.serializer.handler.OldMrvSgHandler;
import beldetia.jchem.db.cdmarkush.serializer.handler.OptimizedCDMarkushHandler;
import beldetia.markush.MarkushCheckerUtil;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.List;

public class CDMarkushUtil {
    /**
     * Order decides which handler wins, because the first one whose isCompatible accepts the data
     * is returned. NullCDMarkushHandler sits last and takes null records. These instances are
     * shared by every caller.
     */
    private static List<CDMarkushHandler> cdMarkushHandlerClasses =
            Arrays.asList(new CDMarkushHandler[] { new OptimizedCDMarkushHandler(), 
                                                   new GzipObjectSgHandler(),
                                                   new GzipObjectHandler(),
                                                   new GzipMrvSgHandler(),
                                                   new GzipMrvHandler(), 
                                                   new ObjectSgHandler(), 
                                                   new ObjectHandler(),
                                                   new MrvSgHandler(),  
                                                   new MrvHandler(),
                                                   new OldMrvSgHandler(),
                                                   new OldMrvHandler(),
                                                   new GzipOldMrvSgHandler(),
                                                   new GzipOldMrvHandler(),
                                                   new GzipOldMrvHandler(),
                                                   new NullCDMarkushHandler() });
    
    /**
     * Searchability flag that prependMagicBytes stores in the single byte after the magic prefix.
     */
    public static enum MarkushCode {
        OK((byte)0),
        UNSEARCHABLE((byte)1);
        
        private byte code;
        
        private MarkushCode(byte b) {
            code = b;
        }
        
        public boolean isSearchable() {
            return this != UNSEARCHABLE;
        }
        
        public byte getAsByte() {
            return code;
        }
        
        /**
         * Finds a code by its byte value with a linear scan. Any byte other than 0 or 1 throws,
         * and the message shows the byte in toString form.
         */
        public static MarkushCode valueOf(byte b) {
            MarkushCode[] values = MarkushCode.values();
            for (MarkushCode value : values) {
                if (value.getAsByte() == b) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Invalid Markush code: " + CDMarkushUtil.toString(b) + " it should be 0 or 1.");
        }
    }
    
    public static MarkushCode calcMarkushCode(Molecule structure) {
        return (MarkushCheckerUtil.isSearchable(structure)) ? MarkushCode.OK : MarkushCode.UNSEARCHABLE;
    }
    
    
    
    public static byte[] prependMagicBytes(byte[] data, byte[] magic, MarkushCode code) {
        // Example: a 4-byte magic and 10 data bytes give a 15-byte array, with the code byte at
        // index 4 and the data starting at index 5.
        byte[] ret = new byte[magic.length + 1 + data.length];
        System.arraycopy(magic, 0, ret, 0, magic.length);
        ret[magic.length] = code.getAsByte();
        System.arraycopy(data, 0, ret, magic.length + 1, data.length);
        return ret;
    }
    
    public static boolean checkMagicBytes(byte[] data, byte[] magic) {
        // The extracted prefix either ends in a zero byte or is null. So this returns true only
        // when magic itself ends in zero and matches the record byte for byte; a null prefix gives
        // false.
        return Arrays.equals(extractMagicBytes(data, magic.length), magic);
    }
    
    /**
     * Returns the prefix up to and including the first zero byte within maxLength bytes. It
     * returns null when data is null or no zero appears in that range. Example: {65, 66, 0, 7}
     * with maxLength 5 gives {65, 66, 0}, while maxLength 2 gives null.
     */
    public static byte[] extractMagicBytes(byte[] data, int maxLength) {
        if (data == null) {
            return null;
        }
        int retLen = 0;
        while (retLen < data.length && retLen < maxLength) {
            if (data[retLen++] == 0) {
                byte[] ret = new byte[retLen];
                System.arraycopy(data, 0, ret, 0, retLen);
                return ret;
            }
        }
        return null;
    }

    public static String toString(byte[] data) {
        return toString(data, data.length);
    }
    
    public static String toString(byte[] data, int maxLength) {
        final StringBuilder ret = new StringBuilder();
        for (int i = 0; i < data.length && i < maxLength; ++i) {
            ret.append(toString(data[i]));
        }
        return ret.toString();
    }
    
    public static String toString(byte b) {
        char ci = (char) b;
        // Letters, digits and spaces print as themselves. Any other byte prints as two lowercase
        // hex digits, masked per nibble, so -1 gives "(#ff) " and 0 gives "(#00) ".
        return (Character.isLetterOrDigit(ci) || ci == ' ') ? String.valueOf(ci) : ("(#" + Integer.toHexString((b >> 4) & 0xF) + Integer.toHexString(b & 0xF) + ") ");
    }

    public static CDMarkushHandler getDefaultHandler() {
        // Unlike the shared entries in the handler list, each call builds a new handler instance.
        return new OptimizedCDMarkushHandler();
    }
    
    public static CDMarkushHandler getCompatibleHandler(byte[] data) 
            throws IllegalArgumentException {
        
        for (CDMarkushHandler ret : cdMarkushHandlerClasses) {
            if (ret.isCompatible(data)) {
                return ret;
            }
        }
        {   //error message
            final String msg; 
            // The message first tries the zero-terminated magic found within the first 40 bytes.
            // Failing that, it shows the whole record if it is at most 40 bytes long, or otherwise
            // its first 40 bytes followed by an ellipsis.
            final byte[] magic = CDMarkushUtil.extractMagicBytes(data, 40);
            if (magic != null) {
                msg = "No compatible CDMarkushHandler found. Magic string: " 
                        + toString(magic);
            } else if (data.length <= 40) {
                msg = "No compatible CDMarkushHandler found. Data record: " 
                        + toString(data);
            } else {
                msg = "No compatible CDMarkushHandler found. Data record prefix: "
                        + toString(data, 40) + " ...";
            }
            throw new IllegalArgumentException(msg);
        }
    }
    
}
