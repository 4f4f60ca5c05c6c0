package beldetia.jchem.cartridge.server.task;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JccSecurityException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.KilledTaskException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Resource;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A resource that has an ID and a run time associated with it in the system.
 */
public class TimeWatchedTask implements Task {
    private static final Logger logger = Logger.getLogger(TimeWatchedTask.class.getName());
    /**
     * Shared by every instance, including zombies, so ids are unique for the JVM lifetime and
     * start at 1.
     */
    private static AtomicLong taskCounter = new AtomicLong();
    /**
     * Registry of live tasks and zombies keyed by id; a zombie overwrites the entry of the task it
     * replaces because it reuses that id.
     */
    private static final ConcurrentHashMap<Long, TimeWatchedTask> taskList =
            new ConcurrentHashMap<Long, TimeWatchedTask>();
    private long id;
    private Resource resource;
    private String jccSessionId;
    private String userName;
    private String userAssignedOp;
    private Date startTime;
    // Timer that is responsible for the task invalidation
    private TaskTimerAdapter taskTimer;

    public TimeWatchedTask(
            Resource resource,
            SessionInfo sessionInfo,
            String userAssignedOp,
            int timeOutInSeconds)
            throws IOException {
        this.resource = resource;
        this.jccSessionId = sessionInfo.getSessionId();
        this.userName = sessionInfo.getUserName();
        this.userAssignedOp = userAssignedOp;
        // it is not possible for 2 objects to get the same ID
        this.id = TimeWatchedTask.taskCounter.incrementAndGet();
        // Get task start time
        startTime = GregorianCalendar.getInstance().getTime();
        // The task is registered before its timer exists, so a lookup in between finds a task
        // whose timer is still null.
        TimeWatchedTask.taskList.put(this.id, this);
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Task is created: " + this, new Exception(" --- trace [" + this.id + "] --- "));
        }
        // Created last so the timer sees a fully populated task.
        this.taskTimer = new TaskTimerAdapter(this, timeOutInSeconds);
    }

    /**
     * Copy constructor used only by ZombieTask: keeps the id, owner and start time, but swaps in a
     * resource whose dispose does nothing, because the real resource was already disposed by
     * killTask.
     */
    private TimeWatchedTask(
            final TimeWatchedTask task,
            int timeOutInSeconds) throws IOException {
        this.resource = new Resource() {
            public void dispose() throws Exception {
            }

            public Long getMemoryUsage() throws Exception {
                return null;
            }

            public String getDescription() throws Exception {
                // Delegates to the killed task's resource, so the zombie still reports the
                // original description after disposal.
                return	task.getResource().getDescription();
            }
        };
        this.jccSessionId = task.jccSessionId;
        this.userName = task.userName;
        this.userAssignedOp = task.userAssignedOp;
        this.id = task.id;
        this.startTime = task.startTime;
        // Same id as the original task, so this put replaces the original entry rather than adding
        // a second one.
        TimeWatchedTask.taskList.put(this.id, this);
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Task is created: " + this, new Exception(" --- trace [" + this.id + "] --- "));
        }
        this.taskTimer = new TaskTimerAdapter(this, timeOutInSeconds);
    }
    
    /** Cleans up resources */
    public void dispose() throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Called", new Exception("trace call stack"));
        }
        // The registry entry is removed even when stopping the timer throws.
        try {
            this.taskTimer.dispose();
        } finally {
            TimeWatchedTask t = TimeWatchedTask.taskList.remove(id);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Task " + t + " removed ");
            }
        }
    }
    
    public long getId() {
        return this.id;
    }

    public Resource getResource() {
        return this.resource;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Converts the task to {@link TaskInfo}.
     */
    public TaskInfo toTaskInfo() throws Exception {
        final TaskInfo ti = new TaskInfo();
        ti.id = this.id;
        ti.jccSessionId = this.jccSessionId;
        ti.userName = this.userName;
        ti.userAssignedOpId = this.userAssignedOp;
        ti.startTime = this.startTime;
        // Returns null for a zombie, since its placeholder resource reports no memory usage.
        ti.memoryUsed = this.resource.getMemoryUsage();
        ti.description = this.resource.getDescription();
        ti.timeout = this.taskTimer.getTimeout();
        ti.lastRescheduled = this.taskTimer.getLastRescheduleDate();
        return ti;
    }

    @Override
    public String toString() {
        try {
            return getClass().getName() + " [id=" + id +
                    ", jccSessionId=" + jccSessionId +
                    ", userName=" + userName +
                    ", userAssignedOp=" + userAssignedOp +
                    ", startTime=" + startTime +
                    ", description=" + resource.getDescription() +
                    ", memoryUsed=" + resource.getMemoryUsage() +
                    "]";
        } catch (Throwable t) {
            // Any failure from the resource, checked or not, surfaces as a RuntimeException from
            // toString, including inside log calls.
            throw new RuntimeException(t);
        }
    }

    /**
     * Called on expiry; only the resource is disposed here, and the registry entry stays until
     * dispose is called.
     */
    public void timeOut() throws Exception {
        this.resource.dispose();
    }

    /**
     * Returns a list of the actively running tasks as Strings.
     */
    public static String listActiveTasks() {
        final StringBuffer sb = new StringBuffer();
        // ConcurrentHashMap iterators are weakly consistent, so tasks added or removed during the
        // walk may or may not appear; no exception is thrown.
        final Iterator<TimeWatchedTask> iter = taskList.values().iterator();
        while (iter.hasNext()) {
            // Entries are concatenated with no separator.
            sb.append(iter.next()).append("");
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info(sb.toString());
        }
        return sb.toString();
    }

    /**
     * Returns all the task infos, associated with the user.
     * Null userId cause all tasks to be returned
     */
    public static TaskInfo[] getTaskInfos(String userId) throws Exception {
        final ArrayList<TaskInfo> l = new ArrayList<TaskInfo>();
        final Iterator<TimeWatchedTask> iter = taskList.values().iterator();
        while (iter.hasNext()) {
            final TimeWatchedTask task = iter.next();
            if (userId == null || userId.equals(task.userName)) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Adding " + task.getClass().getName() + "@" + task.id);
                }
                l.add(task.toTaskInfo());
            }
        }
        final TaskInfo ta[] = new TaskInfo[l.size()];
        l.toArray(ta);
        return ta;
    }

    /**
     * Synchronized with get so a lookup cannot interleave with the swap from live task to zombie.
     */
    public static synchronized int killTask(String userId, Long taskId) throws Exception {
        final TimeWatchedTask task = taskList.get(taskId);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Found " + task + " for taskId=" + taskId);
        }
        if (task == null) {
            return 0;
        } else if (userId == null || userId.equals(task.userName)) {
            // null userId may kill any task
            if (task instanceof ZombieTask) {
                // Killing a zombie drops it from the registry outright.
                taskList.remove(taskId);
                return 1;
            } else {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Killing " + task.getClass().getName() + ": " + task.toString());
                }
                // dispose resource
                task.getResource().dispose();
                // register zombie in taskList
                new ZombieTask(task, userId);

                return 1;
            }
        } else {
            // user id does not match the owner of the task
            throw new JccSecurityException(userId + " is not allowed to kill tasks of " + task.userName);
        }
    }

    public static synchronized TimeWatchedTask get(long id) throws KilledTaskException {
        TimeWatchedTask task = taskList.get(id);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Found " + task + " for id=" + id);
        }
        // Looking up a killed task throws instead of returning it, so the running caller learns it
        // was killed.
        if (task instanceof ZombieTask) {
            ZombieTask zombie = ((ZombieTask) task);
            zombie.tryToCatchMe();
        }
        return task;
    }

    /**
     * Removes the task with the given id from the task list and disposes
     * its resource.
     */
    public static void dispose(long id) throws Exception {
        // Removal happens first, so a second call for the same id finds nothing and does not
        // dispose twice.
        TimeWatchedTask task = taskList.remove(id);
        if (task != null) {
            Resource r = task.getResource();
            if (r != null) {
                r.dispose();
            }
        }
    }

    /**
     * Returns an estimate of the memory usage of an int array of the given size
     */
    public static long intArrayMemory(int size) {
        // Four bytes per int plus one percent, e.g. size 1000 gives 4040. The int product
        // overflows above about 536 million elements.
        return (long) (size * 4 * 1.01);
    }

    /**
     * Resets the timeout of this task.
     * @return the id of the task whose timeout was reset
     */
    public long ping() {
        // Restarts the timeout countdown, so a long operation stays alive as long as it keeps
        // pinging.
        this.taskTimer.touch();
        return this.getId();
    }

    /**
     * Removes zombies, that has been killed, but never been caught.
     * @param userId  owner of the zombies to remove.
     * 		If userId is null, all zombies are removed
     * @return the number of removed zombies
     */
    public static int removeZombies(String userId) {
        int count = 0;
        final Iterator<TimeWatchedTask> iter = taskList.values().iterator();
        while (iter.hasNext()) {
            final TimeWatchedTask task = iter.next();
            if (userId == null || userId.equals(task.userName)) {
                if (task instanceof ZombieTask) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Removing " + task.getClass().getName() + "@" + task.id + " as zombie");
                    }
                    // Removal through the iterator is supported by ConcurrentHashMap and does not
                    // break the ongoing walk.
                    iter.remove();
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * When a task, that is currently executing is killed by the user,
     * we replace the task instantiation in the task list with ZombieTask.
     * Looking up a ZombieTask with {@link #get(long)} throws a
     * {@link KilledTaskException}.
     */
    public static class ZombieTask extends TimeWatchedTask {
        // When was the task killed
        private Date deathDate = new Date();
        // who has killed this task
        private String killerUserId;

        protected ZombieTask(TimeWatchedTask task, String killerUserId) throws IOException {
            // Zombies expire after the configured number of seconds, one day by default, if nobody
            // looks them up first.
            super(task, JccConfig.getInstance().getInt("beldetia.jchem.cartridge.zombie.task.timeout", 60 * 60 * 24));
            this.killerUserId = killerUserId;
        }

        private void tryToCatchMe() throws KilledTaskException {
            throw new KilledTaskException("Task killed by " + killerUserId + " on " + deathDate);
        }

    }

}
