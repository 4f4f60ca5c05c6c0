package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import java.io.Serializable;

/**
 * One molecular descriptor management step of an ALTER INDEX: the operation (delMd, addMdConf,
 * delMdConf, addDfltMdConf, ...) and its argument (e.g. the descriptor's name).
 */
public class MdManagementInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both fields are final and never checked, so null passes through unchanged.
     */
    private final String operation;
    private final String data;

    public MdManagementInfo(String operation, String data) {
        this.operation = operation;
        this.data = data;
    }

    public String getOperation() {
        return operation;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        // For example, operation "delMd" with data "MYDESC" gives "delMd:MYDESC".
        return operation + ":" + data;
    }
}
