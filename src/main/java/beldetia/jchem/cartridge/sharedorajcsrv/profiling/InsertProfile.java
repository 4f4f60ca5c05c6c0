/*
 * Public mutable fields hold ints for identity and sizes and ten long marks along an insert's
 * path, filled in directly by callers; toString renders them for logging.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.profiling;

import java.io.Serializable;

/**
 * Bean representation of performance information of a DML operation (INSERT).
 * This bean holds information about a DML operation, through the
 * path that it traversed.
 */
public class InsertProfile implements Serializable {
    public int id;
    public int sessionId;
    public String tableName;
    public int tableSize;
    public int insertSize;
    /**
     * The ten long marks run from here down to backInPlsql, and toString prints exactly these, in
     * this declaration order.
     */
    public long plsqlEntered;
    public long jspEntered;
    public long leaveJspForServlet;
    public long servletEntered;
    public long leavingServlet;
    public long backFromServlet;
    public long insertPsReady;
    public long startUpdateTracking;
    public long leaveJspForPlsql;
    public long backInPlsql;

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The output is the class name followed by only the ten marks; id, sessionId, tableName,
        // tableSize and insertSize are not included.
        buffer.append(this.getClass().getName()).append("[plsqlEntered=").append(this.plsqlEntered).append(", jspEntered=").append(this.jspEntered).append(", leaveJspForServlet=").append(this.leaveJspForServlet).append(", servletEntered=").append(this.servletEntered).append(", leavingServlet=").append(this.leavingServlet).append(", backFromServlet=").append(this.backFromServlet).append(", insertPsReady=").append(this.insertPsReady).append(", startUpdateTracking=").append(this.startUpdateTracking).append(", leaveJspForPlsql=").append(this.leaveJspForPlsql).append(", backInPlsql=").append(this.backInPlsql);
        return buffer.toString();
    }
}
