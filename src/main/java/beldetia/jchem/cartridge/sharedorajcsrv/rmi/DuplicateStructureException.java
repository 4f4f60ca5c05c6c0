package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;
import java.text.MessageFormat;

/**
 * Thrown when a structure is a duplicate of an already stored structure.
 *
 */
public class DuplicateStructureException extends RemoteException {

   /**
    * Receiving exception instance.
    * @param msg passed exception message.
    */
   public DuplicateStructureException(String msg) {
      // Only a message is kept; no cause is attached.
      super(msg);
   }

   /**
    * @param identifyingData the given identifier for the DuplicateException.
    * @return an exception containing the given identifier of the violating
    *         structure.
    */
   public static Exception createDupStructExceptionRowid(String identifyingData) {
      // Declared to return Exception even though the object is always a
      // DuplicateStructureException.
      return new DuplicateStructureException(createDupStructExceptionMessage("ROWID " + identifyingData));
   }

   /**
    * Use {@link #createDupStructExceptionRowid} instead wherever possible.
    * @param identifyingData identifying data to be inserted into the message.
    * @return a properly formatted local message.
    */
   public static String createDupStructExceptionMessage(String identifyingData) {
      // For example "ROWID AAA" gives "Structure is a duplicate of structure with ROWID AAA".
      return MessageFormat.format("Structure is a duplicate of structure with {0}", identifyingData);
   }
}
