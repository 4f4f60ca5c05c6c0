package beldetia.descriptors;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Generates a descriptor table for a structure table: {@link #init} defines the descriptor and
 * creates its table, {@link #run} computes the descriptor of every structure and stores it,
 * {@link #close} releases the writer. Also maintains descriptor tables and their configurations.
 */
public class GenerateMD {
    private final int commitInterval;
    private ConnectionHandler conh;
    private String strucTableName;
    private String descrName;
    private String descrType;
    private MDParameters params;
    private String comment;
    private MDDBWriter writer;
    /**
     * Volatile so that another thread polling getCounter sees the progress of run.
     */
    private volatile int counter;

    /**
     * @param commitInterval number of structures written between two commits (when auto-commit
     * is off)
     */
    public GenerateMD(int commitInterval) {
        this.commitInterval = commitInterval;
    }

    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    public void setStructureTableName(String strucTableName) {
        this.strucTableName = strucTableName;
    }

    /**
     * Sets the descriptor to generate.
     * @param name descriptor (table) name
     * @param type descriptor type (short name)
     * @param params descriptor parameters stored as the table's settings
     * @param comment comment stored with the descriptor
     */
    public void setDescriptor(String name, String type, MDParameters params, String comment) {
        this.descrName = name;
        this.descrType = type;
        this.params = params;
        this.comment = comment;
    }

    /**
     * Creates the descriptor table and prepares the writer.
     * @throws MDGeneratorException if the settings cannot be written
     * @throws SQLException if the table cannot be created
     */
    public void init() throws MDGeneratorException, SQLException {
        String settings;
        try {
            // Stored as the table's settings; fails when no configuration has been read.
            settings = params.toString();
        } catch (MDParametersException e) {
            throw new MDGeneratorException(e.getMessage(), e);
        }
        // The table is created before the writer exists; if this fails, writer stays null and
        // close does nothing.
        handler().createMDTable(descrName, descrType, settings, comment);
        writer = new MDDBWriter();
        writer.setConnectionHandler(conh);
        writer.setStructureTable(strucTableName);
        writer.setMDNames(new String[] {descrName});
        // Reset so that a second init and run count from zero.
        counter = 0;
    }

    /**
     * Computes and stores the descriptor of every structure of the table; {@link #getCounter}
     * tells how many have been done.
     */
    public void run() throws MDGeneratorException {
        // Requires init, which creates the writer.
        Connection con = conh.getConnection();
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT cd_id, cd_structure FROM " + strucTableName
                        + " ORDER BY cd_id")) {
            while (rs.next()) {
                int id = rs.getInt(1);
                Molecule mol;
                try {
                    // One structure that cannot be imported stops the whole run; rows committed at
                    // earlier intervals stay.
                    mol = MolImporter.importMol(DatabaseTools.readBytes(rs, 2));
                } catch (MolFormatException e) {
                    throw new MDGeneratorException("Cannot import structure cd_id=" + id, e);
                }
                writer.put(mol, id);
                // Commits only when auto-commit is off. commitInterval must be positive, since 0
                // makes % throw ArithmeticException. Rows after the last multiple are not
                // committed here.
                if (++counter % commitInterval == 0 && !con.getAutoCommit()) {
                    con.commit();
                }
            }
        } catch (SQLException | MDWriterException e) {
            throw new MDGeneratorException(e.getMessage(), e);
        }
    }

    /** Number of structures processed by {@link #run} so far. */
    public int getCounter() {
        return counter;
    }

    /** Flushes and releases the writer; does nothing if {@link #init} was not called. */
    public void close() throws MDGeneratorException {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (MDWriterException e) {
            throw new MDGeneratorException(e.getMessage(), e);
        } finally {
            // Cleared even when closing fails, so a second close does nothing.
            writer = null;
        }
    }

    /** Drops the descriptor table and its properties. */
    public void deleteMDTable(String name) throws SQLException {
        handler().deleteMDTable(name);
    }

    /** Stores the content of a configuration file under the given key for the descriptor. */
    public void addMDConfig(String name, String configName, File configFile)
            throws SQLException, IOException {
        handler().setMDConfig(name, configName, Files.readString(configFile.toPath()));
    }

    /** Removes a configuration of the descriptor. */
    public void deleteMDConfig(String name, String configName) throws SQLException {
        handler().deleteMDConfig(name, configName);
    }

    private MDTableHandler handler() throws SQLException {
        // A new handler on every call, built from the current connection handler and structure
        // table, so both must be set first.
        return new MDTableHandler(conh, strucTableName);
    }
}
