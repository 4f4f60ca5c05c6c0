package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;

/**
 * Thrown when the execution of a task is killed.
 *
 */
public class KilledTaskException extends RemoteException {

   /**
    * Only a message is kept; registered in HandledExceptions.
    */
   public KilledTaskException(String msg) {
      super(msg);
   }

}
