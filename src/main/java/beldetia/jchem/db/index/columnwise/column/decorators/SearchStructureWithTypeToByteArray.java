package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.db.index.columnwise.SearchStructureWithType;

/***
 * Contract: transformBack should return with a proper PersistedFormat object
 * when the first dimension has a length of zero.
 *
 */

public interface SearchStructureWithTypeToByteArray extends ElementTransformer<SearchStructureWithType, byte[]>{

}
