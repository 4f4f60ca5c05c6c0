package beldetia.jchem.base.storage;

/**
 * An implementation has to decide about the behavior in case of a structure load error.
 */
public interface StructureLoadErrorHandler {
    /**
     * May rethrow or throw a new exception to stop loading, or return normally to go on past the
     * failed msId.
     */
    void handleStructureLoadingError(StructureCollectionType collectionType , int msId, Exception ex) throws Exception ;
}
