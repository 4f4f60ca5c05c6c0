/*
 * Both methods return true unconditionally, so isEverythingAccepted tells a caller, without
 * testing any ids, that no filtering applies.
 */
package beldetia.jchem.base.storage.acceptor;

/**
 * Acceptor that accepts every id.
 */
public enum AllAcceptor implements IdAcceptor {

    INSTANCE;

    @Override
    public boolean isAccepted(long value) {
        return true;
    }
    
    @Override
    public boolean isEverythingAccepted() {
        return true;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
    
}
