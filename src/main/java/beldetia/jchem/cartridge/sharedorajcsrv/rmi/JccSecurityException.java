/*
 * Message-only RemoteException, also listed in HandledExceptions.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.RemoteException;

public class JccSecurityException extends RemoteException {

   public JccSecurityException(String msg) {
      super(msg);
   }

}
