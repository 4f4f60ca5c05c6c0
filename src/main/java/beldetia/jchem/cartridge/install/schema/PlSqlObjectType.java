package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;

/**
 * A PL/SQL object type. Oracle refuses to replace a type that other types or tables depend on,
 * so a changed type is dropped (with FORCE) before anything else is upgraded and then created
 * anew.
 */
class PlSqlObjectType extends PlSqlProgram {

    public PlSqlObjectType(Schema schema, String name) throws SQLException {
        super(schema, "TYPE", name);
    }

    @Override
    public void prepareUpgradePlan(SchemaObject newVersion) throws SQLException {
        // The new version must be a PlSqlProgram; any other object makes this cast throw
        // ClassCastException.
        PlSqlProgram newType = (PlSqlProgram) newVersion;
        // An unchanged source produces no steps at all.
        if (!source.equals(newType.source)) {
            source = newType.source;
            // The early drop runs before the other upgrade steps, so nothing still depends on the
            // old type when it is replaced.
            createUpgradeEarlyDropStep(schema, "drop type " + id.getName() + " force");
            createUpgradeStep("create or replace " + source);
        }
    }

    @Override
    public void prepareDropPlan() {
        // FORCE lets the drop go ahead even though other types or tables depend on the type.
        createUpgradeStep("drop type " + id.getName() + " force");
    }
}
