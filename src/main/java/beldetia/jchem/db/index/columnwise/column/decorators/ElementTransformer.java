package beldetia.jchem.db.index.columnwise.column.decorators;

/**
 * Converts column elements of type O to the stored type T and back.
 */
public interface ElementTransformer<O, T> {

    /**
     * In: O, out: T
     * 
     */
    public T transform(O original);

    /**
     * Transforms back T to O. Should handle null values, they can occur
     * when nothing is set to an index of a column.
     */
    public O transformBack(T transformed);
}
