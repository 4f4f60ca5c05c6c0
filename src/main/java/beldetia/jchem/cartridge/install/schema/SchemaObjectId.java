package beldetia.jchem.cartridge.install.schema;

/**
 * Identifies an object of a database schema by its dictionary type (e.g. SEQUENCE, PACKAGE,
 * PACKAGE BODY, OPERATOR, INDEXTYPE) and name. Both are compared case-insensitively, as Oracle
 * stores unquoted identifiers in upper case.
 */
public class SchemaObjectId {
    private final String type;
    private final String name;

    public SchemaObjectId(String type, String name) {
        // Upper-cased once here, so equals and hashCode need no case folding: "sequence"/"s1"
        // equals "SEQUENCE"/"S1". A null type or name throws here.
        this.type = type.toUpperCase();
        this.name = name.toUpperCase();
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchemaObjectId && type.equals(((SchemaObjectId) o).type)
                && name.equals(((SchemaObjectId) o).name);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal ids hash alike.
        return 31 * type.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return type + " " + name;
    }
}
