/*
 * Adds a host name and an instance name to the user name and password credentials; both are set
 * only at construction and exposed through getters.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

public class ExUserInfo extends UserInfo {
    private String hostName;
    private String instanceName;
    
    public ExUserInfo(String userName, String password, String hostName, String instanceName) {
        super(userName, password);
        this.hostName = hostName;
        this.instanceName = instanceName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getInstanceName() {
        return instanceName;
    }
    
    
}
