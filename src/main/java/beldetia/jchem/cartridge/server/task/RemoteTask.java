/*
 * Wraps a time-watched task around a resource that must also be a java.rmi.Remote, pairing it with
 * a RemoteServerObjectAdapter built from that resource and released together with the task.
 */
package beldetia.jchem.cartridge.server.task;

import beldetia.jchem.cartridge.rmi.impl.RemoteServerObjectAdapter;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Resource;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.io.IOException;
import java.rmi.Remote;

public class RemoteTask extends TimeWatchedTask {

    private RemoteServerObjectAdapter remoteAdapter;

    public RemoteTask(Resource resource, SessionInfo sessionInfo, String userAssignedOp,
                      int timeOutInSeconds)
            throws IOException {
        super(resource, sessionInfo, userAssignedOp, timeOutInSeconds);
        // The cast throws ClassCastException when the resource is not a Remote object.
        remoteAdapter = new RemoteServerObjectAdapter((Remote) resource);
    }

    /**
     * The finally block releases the adapter even when the superclass dispose throws.
     */
    public void dispose() throws Exception {
        try {
            super.dispose();
        } finally {
            remoteAdapter.dispose();
        }
    }

}
