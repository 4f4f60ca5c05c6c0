package beldetia.jchem.cartridge.server.task;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Resource;

/**
 * A unit of work the JChem Server runs for a database session, identified by a server-wide id
 * and holding a {@link Resource} (a scan, a search) that can be described and disposed.
 */
public interface Task {

    /**
     * Unique among the tasks of the server.
     */
    long getId();

    /**
     * Described and disposed through the task.
     */
    Resource getResource();
}
