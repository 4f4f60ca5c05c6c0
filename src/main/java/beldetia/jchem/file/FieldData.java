package beldetia.jchem.file;

import java.util.Objects;

/**
 * A named data field of a molecule record (an SDfile property or a table column value).
 * Two fields are equal when their names are.
 */
public class FieldData {

    private final String name;
    private final String value;

    public FieldData(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the name, so a set or map holds one field per name whatever
        // the values; two null names are equal.
        return o instanceof FieldData && Objects.equals(name, ((FieldData) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
