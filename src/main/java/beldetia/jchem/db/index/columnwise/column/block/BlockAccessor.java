/*
 * Stores and reads single elements at a position inside one block.
 */
package beldetia.jchem.db.index.columnwise.column.block;

public interface BlockAccessor<T, B> {
    
    public void writeBlock(T element, B block, int pos);

    public T readBlock(B block, int pos);
    
}
