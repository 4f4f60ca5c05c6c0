package beldetia.stat;

import beldetia.jchem.db.SettingsHandler;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Base class for clustering and comparing molecules.
 *
 */
public abstract class Common {

    /**
     * If it is set, only objects not exceeding the predefined limit
     * of descriptor similarity are compared and compared objects
     * are not listed either.
     */
    boolean onlyStat = false;

    /**
     * If it is set, calculates overall statistics.
     */
    boolean statsNeeded = false;

    /**
     * Dimensions of the molecules regarding floating point descriptors.
     */
    int dimensions = 0;

    /**
     * Size of the molecules regarding the fingerprint (in bits).
     */
    int fpSize = 0;

    /**
     * Weights used by the FpSim.
     */
    float[] weights = null;


    /**
     * Whether the MDReader should generate an ID,
     * if no ID is extracted from the input.
     */
    boolean generateID = false;

    /**
     * The output of the statistics of the FpSim.
     */
    PrintStream statStream = System.out;

    /**
     * Line separator on this operating system.
     */
    final static String lineSep = System.getProperty("line.separator");


    /**
     * Home directory of the current user.
     */
    final static String homeDir =
        System.getProperty("user.home");

    /**
     * Configuration file for the jchem-x kit. The settings
     * can be saved into this file.
     */
    final static String configFile =
        new File(DotfileUtil.getDotDir(), ".jchem").getAbsolutePath();

    /**
     * Set to zero here and never written by this class, so getElapsedTime() measures from the
     * epoch unless a subclass records the start.
     */
    long startMemory = 0;
    long startTime = 0;


    ResultProcessor output = null;
    InputStream input = null;


    //
    //  Helper methods
    //


    /**
     * Sets the output destination of the process into the given database
     * table. It specifies a database table for inserting the records. All
     * records are inserted into a new transaction.
     *
     * @param con the connection to the database.
     * @param insertSQL the SQL statement for inserting the records.
     * @throws SQLException if an error has occured while inserting the records.
     */
    public void setOutput(Connection con,
                          String insertSQL) throws SQLException {
        // Replaces any earlier destination, and statStream is left untouched, so statistics still
        // go to the previous stream.
        output = new ResultDBWriter(con, insertSQL);
    }

    /**
     * Sets the output destination into a simple text file.
     *
     * @param file the destination file.
     * @throws FileNotFoundException if an error occured while opening of the
     * 			destination file.
     */
    public void setOutput(File file) throws FileNotFoundException {

        // The catch below only rethrows, so a file that cannot be opened leaves both output and
        // statStream unchanged.
        PrintStream fStream = null;

        try {
            fStream =
                new PrintStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            throw e;
        }
        // Results and statistics share one file stream; closing either of them closes the other.
        output = new ResultPrintStream(fStream);
        // Unlike the Connection and PrintStream overloads, this one also moves statistics into the
        // file.
        this.statStream = fStream;
    }

    /**
     * Sets the output destination into a simple text file.
     *
     * @param fileName the destination file name.
     * @throws FileNotFoundException if an error occured while opening of the
     * 			destination file.
     */
    public void setOutput(String fileName) throws FileNotFoundException {
        setOutput(new File(fileName));
    }

    /**
     * Sets the output destination into a print stream.
     *
     * @param ps the output print stream.
     */
    public void setOutput(PrintStream ps) {
        // statStream is not changed, so statistics keep going to System.out or to whatever was set
        // before.
        output = new ResultPrintStream(ps);
    }

    /**
     * If it is set, than when the MDSet generates an ID for the object,
     * if no ID can be found on the input. The generated ID can be
     * queried from the currently processed <i>MDSet</i>.
     *
     * @param b if it is true, then the operation is switched on.
     */
    public void setIdGeneration(boolean b) {
        this.generateID = b;
    }

    /**
     * Returns true if it is set, that when the MDSet generates an ID
     * for the object, if no ID can be found on the input. The generated
     * ID can be queried from the currently processed <i>MDSet</i>.
     */
    public boolean getIdGeneration() {
        return generateID;
    }

    /**
     * If it is set, only objects not exceeding the predefined limit
     * of descriptor similarity are compared and compared objects are
     * not listed either.
     *
     * @param b True if the operation needed, false otherwise.
     */
    public void setOnlyStat(boolean b) {
        this.onlyStat = b;
    }

    /**
     * Returns true if it is set that only objects not exceeding the
     * predefined limit of descriptor similarity are compared and compared
     * objects are not listed either. Otherwise, returns false.
     *
     * @return True if the operation is set, false otherwise.
     */
    public boolean isOnlyStat() {
        return onlyStat;
    }

    /**
     * If it is set, calculates overall statistics about the dissimilarities.
     *
     * @param b True if the operation is set, false otherwise.
     */
    public void setStatNeeded(boolean b) {
        this.statsNeeded = b;
    }

    /**
     * Returns true if overall statistics are set to be calculated. Otherwise
     * returns false.
     *
     * @return True if the calculation of overall statistics is set, false else.
     */
    public boolean isStatNeeded() {
        return statsNeeded;
    }

    /**
     * Sets the dimensions of the molecules regarding
     * floating point descriptors.
     *
     * @param dim The dimension.
     */
    public void setDimensions(int dim) {
        this.dimensions = dim;
    }

    /**
     * Returns the dimensions of the molecules.
     *
     * @return The dimensions of the molecules.
     */
    public int getDimensions() {
        return dimensions;
    }

    /**
     * Sets the size of the fingerprint (in bits) of the molecules.
     *
     * @param fpSize The size of the fingerprint.
     */
    public void setFpSize(int fpSize) {
        this.fpSize = fpSize;
    }

    /**
     * Returns the size of the fingerprint.
     *
     * @return The size of the fingerprint.
     */
    public int getFpSize() {
        return fpSize;
    }

    /**
     * Sets the weights used by the FpSim
     * components in the calculation of the distance of
     * two molecules. The first weight is the weight of
     * the fingerprint component, which has to be
     * bigger than 0 if and only if the FpSim was initialized
     * with a fingerprint size bigger than 0. The other
     * weights correspond to the floating-point descriptors,
     * thus, the number of weights should be equal to the
     * dimension setting +1. If no weight is specified,
     * all the weights are considered to be 1.0.
     *
     * @param weights Array of weights one for each floating point descriptor.
     * 		The first element of the array contains the weight of the
     * 		fingerprint.
     */
    public void setWeights(float[] weights) {
        // Stored with one extra leading slot, so an input of length n becomes n + 1 entries, e.g.
        // {0.5, 2} is held as {1.0, 0.5, 2}.
        this.weights = new float[weights.length + 1];
        for (int x = 0; x < weights.length; x++) {
            this.weights[x + 1] = weights[x];
        }
        // The fingerprint weight is always forced to 1.0, whatever the caller passed; a null
        // argument throws NullPointerException.
        this.weights[0] = 1.0f;
    }

    /**
     * Returns the weights of the FpSim components. Excludes
     * the weight of the fingerprint, i.e. the number of returned
     * weights is the same as the number of floating point
     * descriptors used by the molecules.
     *
     * @return The weights of the FpSim components.
     */
    public float[] getWeights() {
        if (weights == null) {
            return null;
        }
        // A one-element array holds only the fingerprint slot, so it is reported the same way as
        // no weights at all.
        if (weights.length < 2) {
            return null;
        }
        // Drops index 0, which reverses the shift in setWeights: stored {1.0, 0.5, 2} returns
        // {0.5, 2}.
        float[] result = new float[weights.length - 1];
        for (int x = 0; x < result.length; x++) {
            result[x] = weights[x + 1];
        }
        return result;
    }


    /**
     * Returns the start time for the calculation in milliseconds.
     *
     * @return The start time for comparison in milliseconds.
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the number of milliseconds elapsed since the
     * start of the comparison.
     *
     * @return The elapsed time in milliseconds.
     */
    public long getElapsedTime() {
        // Only meaningful once startTime has been set; with the default of 0 this returns the
        // current epoch time.
        return System.currentTimeMillis() - startTime;
    }


    /**
     * Sets the stream used for logging (if any so).
     *
     * @param pst the output statistics stream.
     */
    public void setStatStream(PrintStream pst) {
        statStream = pst;
    }


    /**
     * Returns the stream used for logging (if any so).
     *
     * @return The stream used for logging (if any so).
     */
    public PrintStream getStatStream() {
        return statStream;
    }


    //
    //  Static methods
    //


    /**
     * Saves settings into a dot-file.
     *
     * @param p the settings to save into the dot-file.
     * @exception IOException if an error occured while saving the settings.
     */
    static void saveConfig(Properties p) throws IOException {
        SettingsHandler sh = new SettingsHandler();
        sh.save(p);
    }


    /**
     * Opens a database connection according to the command line parameters.
     * Also reads the necessary arguments from the command line.
     *
     * @param clq the command line parameters.
     * @exception ArgumentException if an illegal argument occures.
     * @exception SQLException if any SQL error occurs
     * @exception ClassNotFoundException if the driver class is not found.
     * @exception InstantiationException if the driver class instantiation
     * 			failed.
     * @exception IllegalAccessException if the driver class is illegal.
     */
    static ConnectionHandler openConn(CLQ clq) throws ArgumentException,
                                             SQLException,
                                             ClassNotFoundException,
                                             InstantiationException,
                                             IllegalAccessException {

        // Built first so that every option is read and checked before any connection attempt is
        // made.
        ConnectionHandler conh = getConnectionHandler(clq);

        // opening connection
        conh.connectToDatabase();

        return conh;
    }

    static ConnectionHandler getConnectionHandler(CLQ clq) throws ArgumentException {
        // The third argument names the settings key, so each connection value can come from either
        // the command line or the saved configuration.
        CLQ.Parameter driver = clq.lookup("-d", "--driver",
                "connection.jdbcDriver", 2, true, true);

        CLQ.Parameter url = clq.lookup("-u", "--dburl",
                "connection.jdbcUrl", 2, true, true);

        CLQ.Parameter login = clq.lookup("-l", "--login",
                "connection.login", 2, true, true);

        CLQ.Parameter pwd = clq.lookup("-p", "--password",
                "connection.password", 2, true, true);

        CLQ.Parameter prop = clq.lookup("-P", "--proptable",
                "connection.propertyTable", 2, true, true);

        // login, password and property table may be left out; the driver and the URL may not
        if (driver.getString() == null || url.getString() == null) {
            throw new ArgumentException("Missing option " + (driver.getString() == null ? "-d" : "-u"));
        }
        // setting the connection parameters
        ConnectionHandler conh = new ConnectionHandler();
        conh.setUrl(url.getString());
        conh.setDriver(driver.getString());
        conh.setLoginName(login.getString());
        conh.setPassword(pwd.getString());
        String propTable = prop.getString();
        // Without a --proptable option or a saved value, the property table name falls back to
        // JChemProperties.
        if (propTable == null) {
            propTable = "JChemProperties";
        }
        conh.setPropertyTable(propTable);
        return conh;
    }

    /**
     * Performs weight checks.
     *
     * @exception IllegalArgumentException if the weight array contains
     * 			inapprioriate number of elements.
     */
    void checkWeights() throws IllegalArgumentException {
        // performing other checks
        int wnum = 1 + dimensions;
        // With no weights set, every component gets 1.0; e.g. dimensions = 3 gives {1, 1, 1, 1},
        // where the first slot is the fingerprint weight.
        if (weights == null) {
            weights = new float[wnum];
            for (int i = 0; i < wnum; i++) {
                weights[i] = 1.0f;
            }
        }
        // The message counts descriptors without the fingerprint slot, so dimensions = 3 with 3
        // stored weights reports Expected: 3, Specified: 2.
        if (weights.length != wnum) {
            throw new IllegalArgumentException(
                "Incorrect number of weights." +
                "\n" + "Expected: " + (wnum - 1) +
                "  " + "Specified:" + (weights.length - 1));
        }
    }

}
