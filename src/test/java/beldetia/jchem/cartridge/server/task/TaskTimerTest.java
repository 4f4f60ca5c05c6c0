package beldetia.jchem.cartridge.server.task;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Resource;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * A time-watched task disposes its resource once its timeout passes, and refuses pings after that.
 */
public class TaskTimerTest {

    @Test
    public void pingAfterTimeoutFails() throws Exception {
        final CountDownLatch disposed = new CountDownLatch(1);
        Resource resource = new Resource() {
            public void dispose() {
                disposed.countDown();
            }

            public String getDescription() {
                return "test resource";
            }

            public Long getMemoryUsage() {
                return null;
            }
        };
        // The last argument, 1, is the timeout. The latch waits up to 10 seconds for the timer to
        // dispose the resource.
        TimeWatchedTask task = new TimeWatchedTask(resource, new SessionInfo("s1", "SCOTT", null), null, 1);
        try {
            assertTrue(disposed.await(10, TimeUnit.SECONDS));
            try {
                task.ping();
                fail("ping of a timed out task must fail");
            } catch (IllegalStateException expected) {
            }
        } finally {
            // Disposing in finally stops the task even when an assertion fails.
            task.dispose();
        }
    }
}
