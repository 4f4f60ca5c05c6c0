/*
 * Unchecked exception raised by cache registration. It carries a Reason whose description becomes
 * the message, so callers can branch on getReason instead of parsing text.
 */
package beldetia.jchem.db.cache;

public class CacheRegistrationException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    public enum Reason {
        
        CONNECTION_MUST_BE_INTRANSACTION_OR_COMMITTABLE(
                "The connection used to cache registration must be either in transaction or committable or "
                +"the connection handler must hold sufficient information to open a new connection");
        
        private String description;
        
        private Reason(String description) {
            this.description = description;
        }
        
        public String description() {
            return this.description;
        }
    }
    
    private Reason reason;
    
    public CacheRegistrationException(Reason reason) {
        // The reason's description is read before the field is set, so passing a null reason fails
        // here with NullPointerException.
        super(reason.description());
        this.reason = reason;
    }
    
    public Reason getReason() {
        return reason;
    }
    
    
}
