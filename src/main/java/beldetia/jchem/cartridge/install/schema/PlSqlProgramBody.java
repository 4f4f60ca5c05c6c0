package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;

/**
 * The body of a PL/SQL package or object type ("PACKAGE BODY", "TYPE BODY"). It is never
 * compiled by name on its own and goes away together with its specification.
 */
class PlSqlProgramBody extends PlSqlProgram {

    public PlSqlProgramBody(Schema schema, String type, String name) throws SQLException {
        // Unlike its siblings, the dictionary type is passed in, since it is either "PACKAGE BODY"
        // or "TYPE BODY".
        super(schema, type, name);
    }

    /** Dropping the specification drops the body too, so no step of its own is needed. */
    @Override
    public void prepareDropPlan() {
    }
}
