/*
 * Marks a field as a column, and is kept at run time so reflection can see it.
 */
package beldetia.jchem.db.index.columnwise.column;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
}
