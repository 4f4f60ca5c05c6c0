/*
 * Adds a timeout value, a restart by touch and a non-throwing expiry test.
 */
package beldetia.jchem.db.util;

public interface Timer extends TimeoutChecker {

    long getTimeout();

    void touch();

    boolean hasExpired();

}
