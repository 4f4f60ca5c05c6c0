package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.params.UpgradeParameters;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.install.schema.UpgradePlan;

import java.util.List;
import java.util.logging.Level;

/**
 * Upgrades the JChem Cartridge in its owner schema: the new version is loaded into the (empty)
 * staging schema, the owner schema is compared with it object by object, and the resulting plan
 * (create, replace and drop steps, in dependency order) is run on the owner schema. With the
 * system property {@value #PLAN_ONLY_KEY} set to true, the plan is only printed.
 */
public class Upgrader extends Installer {
    public static final String PLAN_ONLY_KEY = "beldetia.jchem.cartridge.upgrade.planOnly";

    private final UpgradeParameters up;
    private final Schema stagingSchema;

    public Upgrader(UpgradeParameters up) {
        super(up);
        this.up = up;
        stagingSchema = InstallUtil.createSchema(up, up.stagingSchema, up.stagingSchemaPassword, false);
    }

    /** The DBA connection; null if no DBA login was given. */
    public Schema getDbaSchema() {
        return dbaSchema;
    }

    /** What the user has to do by hand after the upgrade. */
    public List<String> getTasksLeftForUser() {
        return tasksLeftForUser;
    }

    public boolean upgradePlanOnly() {
        // True only if the property is set to "true", in any case; an unset property means a real
        // upgrade.
        return Boolean.getBoolean(PLAN_ONLY_KEY);
    }

    /**
     * Runs the upgrade. The DBA connection is left open for the index rebuild that follows.
     */
    public void upgrade() throws Exception {
        // Without a DBA login dbaSchema is null, so every use of it is guarded by hasDba().
        if (hasDba()) {
            dbaSchema.connect();
        }
        try {
            // The staging user is dropped and recreated only with both a DBA login and the user's
            // confirmation.
            if (hasDba() && up.dropRecreatStagingSchema.isConfirmed()) {
                // the user agreed to drop the staging schema, which was not empty
                InstallUtil.dropUser(dbaSchema, stagingSchema);
                dbaSchema.executeSqls(getStmtsToSetupJCartOwnerSchema(stagingSchema, false));
            }
            // the new version, prepared for the owner schema's name, into the staging schema
            loadCorePlSql(stagingSchema);
            // Both schemas must be read from the database after the staging load, or the plan
            // would compare against stale contents.
            loadOtherPlSql(stagingSchema);
            stagingSchema.buildFromDatabase();
            jcartOwnerSchema.buildFromDatabase();
            UpgradePlan plan = jcartOwnerSchema.createUpgradePlan(stagingSchema);
            // In plan-only mode nothing is executed and the staging schema is not emptied; the
            // finally block still disconnects it.
            if (upgradePlanOnly()) {
                System.out.println(plan);
                return;
            }
            // The guard avoids rendering the whole plan into a string when INFO is off.
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Upgrade plan:\n" + plan);
            }
            // Installation into Oracle, verification against the staging schema and cache id
            // registration only run after the plan succeeds.
            plan.execute();
            loadJCartIntoOracle(jcartOwnerSchema);
            jcartOwnerSchema.verifyBasedOn(stagingSchema);
            registerCacheId();
            // Emptied last, so the staging schema keeps the new version if any earlier step
            // throws.
            stagingSchema.makeEmpty();
        } finally {
            // Only the staging connection is closed here; the DBA connection stays open.
            stagingSchema.disconnect();
        }
    }
}
