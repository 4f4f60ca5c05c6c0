/*
 * Checked exception for failed regeneration; both constructors require a cause, and one also takes
 * a message.
 */
package beldetia.jchem.db.regen;

public class RegenerationException extends Exception {

    private static final long serialVersionUID = 8197392936794936766L;

    public RegenerationException(Throwable cause) {
        super(cause);
    }
    
    public RegenerationException(String message, Throwable cause) {
        super(message, cause);
    }    
}
