package beldetia.jchem.cartridge.sharedorajcsrv.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface for jccrmiserver's services.
 *
 *
 */
public interface RmiTunnel extends Remote {
   /** Processes the given request object and returns its result. */
   Object process(Object arg) throws RemoteException;

   /** Purges connection cache. */
   void purgeConnectionCache(String cacheId) throws RemoteException;

}
