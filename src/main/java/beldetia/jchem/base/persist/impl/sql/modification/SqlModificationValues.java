/*
 * Gives one row's value, declared type and unchanged flag per column, plus the names of columns
 * that must exist.
 */
package beldetia.jchem.base.persist.impl.sql.modification;

import java.util.List;

/**
 * Values written by SqlModificationStatement.
 *
 */
public interface SqlModificationValues {


	List<String> getRequiredFieldNameList();

	boolean isUnchanged(String fieldName);

	Object getValue(String fieldName);

	Object getType(String fieldName);
}
