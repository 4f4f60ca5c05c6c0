package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;

/**
 * A sequence of the cartridge schema. An existing sequence is kept as it is on upgrade, so
 * the numbers it has handed out stay unique.
 */
class Sequence extends SchemaObject {

    public Sequence(Schema schema, String name) throws SQLException {
        super(schema, "SEQUENCE", name);
    }

    @Override
    public void prepareCreatePlan(Schema targetSchema) throws SQLException {
        // Created with Oracle's defaults only; no start value or increment is carried over.
        createUpgradeStep(targetSchema, "create sequence " + id.getName());
        // Registering the sequence in the target schema makes later planning see it as existing.
        targetSchema.add(this);
    }

    @Override
    public void prepareUpgradePlan(SchemaObject targetSchemaObject) {
        // nothing to change: the sequence keeps its current value
    }
}
