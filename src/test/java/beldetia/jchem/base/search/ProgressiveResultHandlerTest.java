package beldetia.jchem.base.search;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

public class ProgressiveResultHandlerTest {

    @Test
    public void errorOfTheSearchReachesTheHitLoop() throws Exception {
        ProgressiveResultHandler handler = new ProgressiveResultHandler();
        handler.start();
        // A hit is queued before the error, so the loop consumes it first and the error must still
        // surface afterwards.
        handler.add(1, null);
        SQLException error = new SQLException("table read failed");
        handler.setError(error);
        handler.stop();
        try {
            while (handler.hasMoreHits()) {
                handler.getNextHit();
            }
            fail("the hit loop ended as if the search had completed");
        } catch (RuntimeException e) {
            // The original SQLException must be the cause, not a new one.
            assertSame(error, e.getCause());
        }
    }
}
