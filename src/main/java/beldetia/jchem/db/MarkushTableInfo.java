package beldetia.jchem.db;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks, creates and upgrades the internal descriptor tables of a table
 * with Markush structures.
 * <p>
 * The supported descriptors are defined in {@link MarkushTableInfo#MARKUSH_DESCRIPTOR_TABLES},
 * which is taken from {@link MarkushTableInfo.DefaultConfigSingleTable}.
 * </p>
 */
public final class MarkushTableInfo {
    
    private final static Log log = LogFactory.getLog(MarkushTableInfo.class);

    /**
     * A structure that stores the data related to an internal molecular descriptor table.
     *
     */
    protected static class MDTableInfo {
        /**
         * Descriptor name (upper case).
         */
        public final String name;

        /**
         * Descriptor type.
         */
        public final Class<? extends MolecularDescriptor> type;

        /**
         * Descriptor settings.
         */
        public final String settings;

        /**
         * Comment to the descriptor table.
         */
        public final String comment;

        /**
         * Creates a MDTableInfo instance with the specified parameters.
         * It is converting the name to uppercase.
         * @param name descriptor name
         * @param type descriptor type
         * @param settings descriptor settings
         * @param comment descriptor comment
         */
        public MDTableInfo(String name, Class<? extends MolecularDescriptor> type, String settings, String comment) {
            // The name is upper-cased so lookups by name match regardless of the case given; a
            // null name throws NullPointerException here.
            this.name = name.toUpperCase();
            this.type = type;
            this.settings = settings;
            this.comment = comment;
        }

        public String getTypeAsString() {
            return type.getName();
        }

        @Override
        public String toString() {
            return "MDTableInfo { " + "name: " + name + " " + "type: " + type.getName() + " " + "comment: " + comment + " " + "settings: " + settings + " }";
        }
    }

    //##########################################################################
    //### handling of MarkushDescriptor config
    //##########################################################################
    /**
     * Interface for retrieving internal molecular descriptor table information
     * of a table with Markush structures, which consists of all information that is
     * required for populating the internal descriptor table and upgrading it when it 
     * is obsolete.
     *
     */
    interface RetrieveMDTableInfo {

        /**
         * Returns the internal molecular descriptor table information (i.e. descriptor name, type and settings, comment)
         * of a table with Markush structures
         * @return internal molecular descriptor table information of a table with Markush structures
         */
        public MDTableInfo[] getMDTableInfoArray();
    }

    /**
     * Default configuration: a single "MSCR" table of type {@link MarkushDescriptor}
     * using the default document frame of {@link MarkushDescriptorParameters}.
     */
    public static final class DefaultConfigSingleTable implements RetrieveMDTableInfo {

        @Override
        public MDTableInfo[] getMDTableInfoArray() {
            // A new array and a new parameters object are built on every call, so callers cannot
            // share or alter one another's configuration.
            return new MDTableInfo[]{
                        new MDTableInfo("MSCR", MarkushDescriptor.class, new MarkushDescriptorParameters().getDefaultDocumentFrame(), "Internal markush descriptor table")};
        }
    }

    /**
     * Returns an array of the names of the {@link MarkushDescriptor} instances to be used.
     * @return an array of the names of the {@link MarkushDescriptor} instances to be used
     */
    public static String[] getMarkushDescriptorNames() {
        // The result has exactly one entry per configured descriptor, in configuration order.
        String[] names = new String[MARKUSH_DESCRIPTOR_TABLES.length];
        int i = 0;
        for (MDTableInfo info : MARKUSH_DESCRIPTOR_TABLES) {
            names[i++] = info.name;
        }
        return names;
    }

    /**
     * The descriptor(s) to be used with Markush.
     * 
     */
    private static final MDTableInfo[] MARKUSH_DESCRIPTOR_TABLES = new DefaultConfigSingleTable().getMDTableInfoArray();

    //##########################################################################
    //### checking the descriptor tables
    //##########################################################################
    private static boolean compareStrings(String s1, String s2) {
        // Two nulls count as equal, but a null never equals a non-null string, so a missing stored
        // setting fails the check against a configured one.
        return (s1 == null && s2 == null) || ((s1 != null) && s1.equals(s2));
    }

    /**
     * A table counts as up to date only when both the stored descriptor class name and the stored
     * settings match the configuration exactly.
     */
    private static boolean checkDescriptorConfig(MDTableInfo mdti, MDTableHandler tableHandler) throws SQLException {
        return compareStrings(mdti.getTypeAsString(), tableHandler.getMDType(mdti.name)) && compareStrings(mdti.settings, tableHandler.getMDSettings(mdti.name));
    }

    /**
     * Checks the configuration of the molecular descriptor tables associated with a table containing Markush structures.
     * @param ch connection handler
     * @param tableName name of the table containing the Markush structures
     * @return <code>true</code> if all associated internal descriptor tables exist and are configured properly, false otherwise
     * @throws SQLException
     * 
     */
    static boolean checkMarkushDescriptorTables(ConnectionHandler ch, String tableName) throws SQLException {
        // Stops at the first descriptor that is missing or misconfigured; a null type from the
        // handler means the table is absent.
        MDTableHandler tableHandler = new MDTableHandler(ch, tableName);
        for (MDTableInfo ti : MARKUSH_DESCRIPTOR_TABLES) {
            if (tableHandler.getMDType(ti.name) == null) {
                return false;
            }
            if (!checkDescriptorConfig(ti, tableHandler)) {
                return false;
            }
        }
        return true;
    }

    //##########################################################################
    //### creating the descriptor tables
    //##########################################################################
    /**
     * Upgrades the internal molecular descriptor tables associated with a database table that contains Markush structures.
     * @param ch connection handler
     * @param tableName name of the table containing the Markush structures
     * @throws SQLException 
     */
    static void upgradeMarkushDescriptorTables(ConnectionHandler ch, String tableName) throws SQLException {

        if (log.isDebugEnabled()) {
            log.debug("Upgrading internal markush descriptor tables of \"" + tableName + "\"");
        }

        final MDTableHandler tableHandler = new MDTableHandler(ch, tableName);

        // Tables whose type and settings already match are left untouched; every other table is
        // dropped, then recreated and regenerated.
        for (MDTableInfo ti : MARKUSH_DESCRIPTOR_TABLES) {
            if (tableHandler.getMDType(ti.name) != null) {
                if (checkDescriptorConfig(ti, tableHandler)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Descriptor table \"" + ti.name + "\" of type \"" + ti.type + "\" already exists and need not be upgraded");
                    }
                    continue;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Descriptor table \"" + ti.name + "\" already exists, " + "but it should be upgraded");
                        log.debug("Deleting descriptor table \"" + ti.name + "\"");
                    }
                    // A stale table is deleted before creation so the new table does not clash
                    // with the old one.
                    tableHandler.deleteMDTable(ti.name);
                }
            } else {
                // With no recorded type, a leftover table may still exist, so dropping is tried
                // anyway; the failure expected when nothing exists is only logged.
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Trying to drop existing descriptor table \"" + ti.name + "\"");
                    }
                    tableHandler.deleteMDTable(ti.name);
                } catch (SQLException ex) {
                    if (log.isDebugEnabled()) {
                        log.debug("Table didn't exists \"" + ti.name + "\"" + ex.getMessage());
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Creating descriptor table \"" + ti.name + "\" " + "of type \"" + ti.type + "\" " + "with comment \"" + ti.comment + "\"");
            }
            tableHandler.createMDTable(ti.name, ti.getTypeAsString(), ti.settings, ti.comment, true);
            if (log.isDebugEnabled()) {
                log.debug("Generating descriptors to table \"" + ti.name + "\"");
            }
            // Regeneration follows creation so the new table is filled with descriptors for the
            // rows already in the table.
            tableHandler.incRegenerateDescriptorTable(ti.name);
        }

        if (log.isDebugEnabled()) {
            log.debug("Internal markush descriptor tables of \"" + tableName + "\" " + "have been upgraded successfully");
        }
    }
}
