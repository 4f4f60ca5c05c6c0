/*
 * Checked exception for atom mapping errors, such as readMapping finding one map number on two
 * atoms of the same side.
 */
package beldetia.automapper;

class ReactionMappingException extends Exception {

    private static final long serialVersionUID = 1L;


    public ReactionMappingException(String msg, Throwable t) {
        super(msg, t);
    }
    
    
    public ReactionMappingException(String msg) {
        super(msg);
    }
    
}
