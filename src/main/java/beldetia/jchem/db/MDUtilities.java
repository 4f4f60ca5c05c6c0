package beldetia.jchem.db;

import beldetia.descriptors.GenerateMD;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDSet;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Class for generating and maintaining descriptor tables with progress monitoring.
 */
public class MDUtilities {
    private ConnectionHandler conh;
    private String tableName;
    
    /**
     * Runs one generation off the caller's thread; isRunning is volatile so other threads can poll
     * for completion.
     */
    public class GeneratorThread extends Thread {
        public GenerateMD generator;
        public volatile boolean isRunning = false;
        /**
         * Not volatile; read it only after isRunning is false or after join.
         */
        public boolean wasError = false;
        public ProgressWriter pw;
        public GeneratorThread(GenerateMD generator, ProgressWriter pw) {
            this.generator = generator;
            this.pw = pw;
        }
        @Override
        public synchronized void start() {
            isRunning = true;
            super.start();
        }
        @Override
        public void run() {
            isRunning = true;
            try {
                generator.run();
            } catch (MDGeneratorException e) {
                e.printStackTrace();
                wasError = true;
                if (pw != null)
                    pw.log(0, "Error occured during Molecular Descriptor generation", e);
            } finally {
                // The generator is closed even when run fails; errors from either step set
                // wasError and are logged if a ProgressWriter is present.
                try {
                    generator.close();
                } catch (MDGeneratorException e) {
                    e.printStackTrace();
                    wasError = true;
                    if (pw != null)
                        pw.log(0, "Error occured during Molecular Descriptor generation", e);
                }
                isRunning = false;
            }
        }
    }
    
    public MDUtilities(ConnectionHandler conh, String tableName) throws MDGeneratorException, SQLException {
        this.conh = conh;
        this.tableName = tableName;
    }
    
    private GenerateMD getGenerator() throws MDGeneratorException, SQLException {
        // Each operation builds a fresh generator bound to this connection and structure table.
        GenerateMD generator = new GenerateMD(1);
        generator.setConnectionHandler(conh);
        generator.setStructureTableName(tableName);
        return generator;
    }
    
    /**
     * Creates a thread that generates a new descriptor table.
     * @param componentType Chosen component type
     * @param descrName Descriptor name
     * @param configFilePath Config file path for descriptor
     * @param pw ProgressWriter to log errors to, may be <code>null</code>
     * @return The <code>GeneratorThread</code> performing the generation
     * @throws MDGeneratorException if some SQL or binding error occurs.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public GeneratorThread getThreadForAddingDescriptor(String componentType, String descrName, String configFilePath, 
            ProgressWriter pw) throws MDGeneratorException, SQLException {
        String[] compTypes = new String[] {componentType};
        File[] paramFiles = new File[] {new File(configFilePath)};
        // Only the first descriptor of the one-element set is used.
        MDSet mdSet = MDSet.newInstance(compTypes, paramFiles);
        GenerateMD generator = getGenerator();
        generator.setDescriptor(descrName, mdSet.getDescriptor(0).getShortName(), 
                mdSet.getDescriptor(0).getParameters(), "");
        // Initialised on the calling thread, so setup errors are thrown here and the thread is
        // returned ready but not started.
        generator.init();
        return new GeneratorThread(generator, pw);
    }
    /**
     * Removes the descriptor from the table.
     * @param descrName Descriptor name
     * @throws MDGeneratorException if some SQL or binding error occurs.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public void removeDescriptor(String descrName) throws MDGeneratorException, SQLException {
        GenerateMD generator = getGenerator();
        generator.deleteMDTable(descrName);
    }
    /**
     * Adds a configuration to the descriptor
     * @param descrName Descriptor name
     * @param configName Configuration name
     * @param configFilePath Configuration file path
     * @throws MDGeneratorException if some SQL or binding error occurs.
     * @throws SQLException if some SQL or binding error occurs.
     * @throws IOException if the configuration file cannot be read.
     */
    public void addConfiguration(String descrName, String configName, String configFilePath) 
            throws MDGeneratorException, SQLException, IOException {
        GenerateMD generator = getGenerator();
        generator.addMDConfig(descrName, configName, new File(configFilePath));
    }
    /**
     * Removes a configuration from the descriptor
     * @param descrName Descriptor name
     * @param configName Configuration name
     * @throws MDGeneratorException if some SQL or binding error occurs.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public void removeConfiguration(String descrName, String configName) 
            throws MDGeneratorException, SQLException {
        GenerateMD generator = getGenerator();
        generator.deleteMDConfig(descrName, configName);
    }
}
