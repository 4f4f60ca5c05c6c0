/*
 * Carries one insert request: the target table and its property table, a table timestamp, the
 * structure as InputData, and per-record options. The structure is reached through accessors while
 * the other fields are public. resetWithStructure lets one object serve a series of structures
 * bound for the same table.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.dml;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.RequestData;

/**
 * RMI transfer object for insert service.
 *
 */
public class InsertReqData extends RequestData {
	
    public String tableName;
    public boolean isJChemTable;
    public String propTableName;
    public String tableTimeStamp;
    private InputData structure;
    public String userDefinedColMap;
    public boolean haltOnError;
    public String flags;

    public InsertReqData(final InputData structure) {
        this.structure = structure;
    }

    public InputData getStructure() {
        return structure;
    }

    /**
     * Sets the structure and clears the per-record request settings.
     */
    public void resetWithStructure(InputData structure) {
        // Table name, table kind, property table and timestamp keep their values, so only the
        // three fields below go back to their declared defaults.
        this.setStructure(structure);
        this.userDefinedColMap = null;
        this.haltOnError = false;
        this.flags = null;
    }

    public void setStructure(final InputData structure) {
        this.structure = structure;
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("InsertReqData[");
        sb.append("tableName=").append(tableName);
        sb.append(", isJChemTable=").append(isJChemTable);
        sb.append(", propTableName=").append(propTableName);
        sb.append(", tableTimeStamp=").append(tableTimeStamp);
        sb.append(", structure=").append(structure);
        sb.append(", userDefinedColMap=").append(userDefinedColMap);
        sb.append(", haltOnError=").append(haltOnError);
        sb.append("]");
        return sb.toString();
    }

}
