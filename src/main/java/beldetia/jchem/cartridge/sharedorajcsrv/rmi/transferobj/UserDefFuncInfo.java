package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.PredicateInfo;

import java.sql.SQLException;

/**
 * Information about the user defined function.
 */
public class UserDefFuncInfo extends TableScanInfo {

    /**
     * The name of the java class that implements the UserDefFunc interface. 
     */
    private String userDefClassName;
    /**
     * The parameters of the user defined function.
     */
    private String parameters;
    /**
     * The delimiter that is used in the class.
     */
    private String paramDelimiter;

    /**
     * The thread count is always 0 and the scan options are always null. The function's own
     * parameters and delimiter are kept separately from these.
     */
    public UserDefFuncInfo(long scanId, JccIndexDescriptor idxDesc,
            SessionInfo userInfo, String userAssignedOpId, PredicateInfo predicateInfo, 
            String userDefClassName, String parameters, String paramDelimiter) throws SQLException {
        super(scanId, idxDesc, userInfo, userAssignedOpId, 0, predicateInfo, null);
        this.userDefClassName = userDefClassName;
        this.parameters = parameters;
        this.paramDelimiter = paramDelimiter;
    }

    /**
     * Gets the name of the java class that implements the UserDefFunc
     * interface.
     */
    public String getUserDefClassName() {
        return userDefClassName;
    }

    public void setUserDefClassName(String userDefClassName) {
        this.userDefClassName = userDefClassName;
    }

    /**
     * Gets the parameters of the user defined function. 
     */
    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    /**
     * Gets the delimiter that is used in the class.
     */
    public String getParamDelimiter() {
        return paramDelimiter;
    }

    public void setParamDelimiter(String paramDelimiter) {
        this.paramDelimiter = paramDelimiter;
    }
}
