/*
 * A source that can be polled for a timeout, which it signals with a checked exception, and that
 * reports elapsed time.
 */
package beldetia.jchem.db.util;

public interface TimeoutChecker {
    
    void checkTimeout() throws TimeoutReachedException;
    
    long getElapsedTime();
        
    
    public static class TimeoutReachedException extends Exception {

		private static final long serialVersionUID = 1L;

		public TimeoutReachedException(String message) {
            super(message);
        }
    }

}
