package beldetia.jchem.cartridge.install;

/**
 * How an install, upgrade or configuration run ended. The ordinal is the exit code of the
 * command line programs, so {@link #COMPLETED} comes first (exit code 0).
 */
public enum InstallationStatus {
    /**
     * Exit codes follow declaration order (STAGING_SCHEMA_NOT_EMPTY exits with 4, UNKNOWN with 5),
     * so inserting or reordering constants changes the codes scripts see.
     */
    COMPLETED("Completed successfully"),
    COMPLETED_WITH_DEFERRED_TASKS("Completed with tasks left to be performed manually"),
    USER_CANCELLED("Cancelled by the user"),
    ILLEGAL_PARAM_COMBO("Failed: illegal combination of parameters"),
    STAGING_SCHEMA_NOT_EMPTY("Failed: the staging schema is not empty"),
    UNKNOWN("Failed");

    private final String description;

    InstallationStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
