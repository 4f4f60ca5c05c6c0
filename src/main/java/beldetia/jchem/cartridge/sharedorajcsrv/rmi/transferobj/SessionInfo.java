/*
 * Adds a session id to the user name and password credentials. The id is set only by the
 * constructor and no setter is declared, so it keeps its initial value for the object's life.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

public class SessionInfo extends UserInfo {
    
    // ********************************************************************************
    // Instance variables
    
    private String sessionId;
    
    // ********************************************************************************
    // Constructor
    
    public SessionInfo(String sessionId, String userName, String password) {
        super(userName, password);
        this.sessionId = sessionId;
    }

    // ********************************************************************************
    // Getter methods
    
    
    public String getSessionId() {
        return sessionId;
    }
    
}
