/*
 * Serializable record of a host's id, name, OS, CPU vendor, speed and count, with a copy
 * constructor that JcsrvHost reuses.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.profiling;

import java.io.Serializable;

public class HostEnv implements Serializable {
    public int id;
    public String hostName;
    public String osName;
    public String osVersion;
    public String cpuVendor;
    public int cpuSpeed;
    public int nrOfCpus;

    public HostEnv() {
    }

    public HostEnv(HostEnv other) {
        // A null source does not throw: it prints a stack trace of a fresh Exception and leaves
        // every field at its default, 0 or null.
        if (other == null) {
            (new Exception()).printStackTrace();
        } else {
            this.id = other.id;
            this.hostName = other.hostName;
            this.osName = other.osName;
            this.osVersion = other.osVersion;
            this.cpuVendor = other.cpuVendor;
            this.cpuSpeed = other.cpuSpeed;
            this.nrOfCpus = other.nrOfCpus;
        }

    }
}
