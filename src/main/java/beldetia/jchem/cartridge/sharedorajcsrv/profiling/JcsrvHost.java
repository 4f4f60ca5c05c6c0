/*
 * Extends HostEnv with JVM, container and version strings and a per-operation thread count; the
 * constructor copies only the host part, leaving these null or 0.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.profiling;

import java.io.Serializable;

public class JcsrvHost extends HostEnv implements Serializable {
    public String jvmVersion;
    public String jcsrvContainer;
    public String jchemVersion;
    public int nrOfThreadsPerOp;

    public JcsrvHost(HostEnv host) {
        super(host);
    }
}
