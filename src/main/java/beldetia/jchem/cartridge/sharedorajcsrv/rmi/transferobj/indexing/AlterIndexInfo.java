/*
 * Describes an index alteration. Beyond the shared indexing settings it carries arrays to delete
 * and add under the Cts and CtsWcn names, plus molecule descriptor operations. The common settings
 * come from an existing index descriptor through the IndexingInfo constructor, which may throw
 * SQLException.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;

import java.sql.SQLException;

/**
 * RMI transfer object for alter index service.
 *
 */
public class AlterIndexInfo extends IndexingInfo {

    private String[] delCts;

    private String[] addCts;

    private String[] delCtsWcn;

    private String[] addCtsWcn;

    private MolDescriptorOpsInfo mdOperationsInfo;

    public AlterIndexInfo(final JccIndexDescriptor idesc, final SessionInfo userInfo,
                          final String userAssignedOpId, final int threadCount,
                          final String errorHandlingMode,
                          final int insertSessionCount,
                          final String[] delCts, final String[] addCts,
                          final String[] delCtsWcn, final String[] addCtsWcn,
                          final MolDescriptorOpsInfo mdOpsInfo, String errorTableName) throws SQLException {

        // This uses the descriptor-based parent constructor, so insertSessionCount is stored
        // without the 0 or 1 range check that the field-wise constructor applies.
        super(idesc, userInfo, userAssignedOpId, threadCount, errorHandlingMode, insertSessionCount, errorTableName);
        this.delCts = delCts;
        this.addCts = addCts;
        this.delCtsWcn = delCtsWcn;
        this.addCtsWcn = addCtsWcn;
        this.mdOperationsInfo = mdOpsInfo;
    }

    public String[] getDelCts() {
        return delCts;
    }

    /**
     * Only delCts and addCts can be replaced after construction; the Wcn arrays and the descriptor
     * operations are fixed once the object is built.
     */
    public void setDelCts(final String[] delCts) {
        this.delCts = delCts;
    }

    public String[] getAddCts() {
        return addCts;
    }

    public void setAddCts(final String[] addCts) {
        this.addCts = addCts;
    }

    public String[] getDelCtsWcn() {
        return delCtsWcn;
    }

    public String[] getAddCtsWcn() {
        return addCtsWcn;
    }

    public MolDescriptorOpsInfo getMdOperationsInfo() {
        return mdOperationsInfo;
    }

}
