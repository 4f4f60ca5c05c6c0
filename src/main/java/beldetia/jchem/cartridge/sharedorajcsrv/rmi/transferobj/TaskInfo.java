/*
 * Serializable snapshot of a task: its id, owning session and user, an optional user-given id,
 * description, start time, memory and timeout figures and last reschedule time. All fields are
 * public and read or written directly, and toString prints each one.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import java.io.Serializable;
import java.util.Date;

public class TaskInfo implements Serializable {

    public long id;
    public String jccSessionId;
    public String userName;
    /** An assigned operation id given by the user (where applicable) */
    public String userAssignedOpId;
    public String description;
    public Date startTime;
    /**
     * Boxed, so unlike id these two can be null, which toString prints as "null".
     */
    public Long memoryUsed;
    public Integer timeout;
    /**
     * Timestamp of the last reschedule.
     */
    public Date lastRescheduled;
    
    @Override
    public String toString() {
        return "TaskInfo [id=" + id + ", jccSessionId=" + jccSessionId
                + ", userName=" + userName + ", userAssignedOpId="
                + userAssignedOpId + ", description=" + description + ", startTime="
                + startTime + ", memoryUsed=" + memoryUsed + ", timeout="
                + timeout + ", lastRescheduled=" + lastRescheduled + "]";
    }
    
}
