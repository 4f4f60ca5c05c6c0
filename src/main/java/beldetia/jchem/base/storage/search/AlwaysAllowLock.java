package beldetia.jchem.base.storage.search;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * The lock of a target collection that needs no locking (its data do not change while it is
 * searched): every lock attempt succeeds at once and unlocking does nothing.
 */
public class AlwaysAllowLock implements Lock {

    @Override
    public void lock() {
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        // This keeps the Lock contract: an interrupted caller gets InterruptedException, and its
        // interrupt flag is cleared.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    @Override
    public boolean tryLock() {
        return true;
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        // The timeout is ignored because nothing ever blocks. Only the interrupt check applies.
        lockInterruptibly();
        return true;
    }

    @Override
    public void unlock() {
    }

    /** Not available: a lock that never blocks has nothing to wait for. */
    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException("AlwaysAllowLock has no conditions");
    }
}
