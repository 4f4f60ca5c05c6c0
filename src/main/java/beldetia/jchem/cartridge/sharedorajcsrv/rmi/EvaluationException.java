/*
 * Message-only RemoteException, one of the classes HandledExceptions lists.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;

public class EvaluationException extends RemoteException {

   public EvaluationException(String msg) {
      super(msg);
   }

}
