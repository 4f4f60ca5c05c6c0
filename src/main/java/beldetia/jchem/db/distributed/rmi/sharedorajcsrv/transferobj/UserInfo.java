package beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj;

import java.io.Serializable;

/**
 * Database user credentials passed to the shared search server.
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;
    /**
     * The password is not transient, so it is part of the serialized form.
     */
    private String password;

    public UserInfo(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // The password is left out of the text.
        return "UserInfo[" + userName + "]";
    }
}
