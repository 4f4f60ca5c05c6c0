/*
 * Names the id, date and descriptor columns and gives the ordered column list that statements are
 * built from.
 */
package beldetia.jchem.base.persist.impl.sql.modification;

import java.util.List;

/**
 * Table fields used by SqlModificationStatement.
 *
 */
public interface SqlModificationFields{

	String getIdFieldName();

	String getDateFieldName();

	String getDescriptorFieldName();

	List<SqlCollectionFieldType> getFieldList();

}
