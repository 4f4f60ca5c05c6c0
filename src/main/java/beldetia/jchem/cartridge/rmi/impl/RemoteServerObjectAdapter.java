/*
 * Exports a remote object on the port from the jchem.server.port setting, or 1099 if it is not
 * set, and force-unexports it on dispose. The constructor exports the wrapped object, not the
 * adapter itself.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Disposable;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;

public class RemoteServerObjectAdapter implements Disposable {

    private Remote remote = null;

    public RemoteServerObjectAdapter(Remote remote) throws IOException {
        this.remote = remote;
        export(remote);
    }

    @Override
    public synchronized void dispose() throws Exception {
        // true unexports the object even if calls are still in progress.
        UnicastRemoteObject.unexportObject(remote, true);
    }

    public static Remote export(Remote remote) throws IOException {
        JccConfig jccConfig = JccConfig.getInstance();
        int port = jccConfig.getInt("jchem.server.port", 1099);
        if (remote instanceof RemoteServerObjectAdapter) {
            // Locks the same monitor as the synchronized dispose.
            synchronized (remote) {
                return UnicastRemoteObject.exportObject(remote, port);
            }
        } else {
            return UnicastRemoteObject.exportObject(remote, port);
        }
    }

    public static void unexport(Remote remote) throws NoSuchObjectException {
        UnicastRemoteObject.unexportObject(remote, true);
    }
}
