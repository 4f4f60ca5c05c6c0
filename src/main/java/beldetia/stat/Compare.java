package beldetia.stat;

import beldetia.descriptors.MDDBReader;
import beldetia.descriptors.MDFileReader;
import beldetia.descriptors.MDReader;
import beldetia.descriptors.MDReaderException;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MDSetParameters;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.db.SettingsHandler;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;

import com.beldetia.version.VersionInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Executable class which compares the compounds of two libraries using descriptor-based
 * similarity measurement.
 *
 */
public class Compare extends Common {

    private boolean onlyDiss = false;
    private boolean listSimilar = false;
    private boolean diffId = false;

    /**
     * Has no initialiser and starts at 0; main supplies 1.0 when no threshold option is given.
     */
    private float threshold;
    private boolean orderSimilarObjects = false;
    private int maxSimilar = 0;
    /**
     * Hides the field inherited from Common, so setIdGeneration here and code in Common see
     * separate flags.
     */
    private boolean generateID = false;

    //Default weights for distance components.
    float[] weights = null;

    //For every floating point descriptor subspace we can specify
    //whether euclidean distance or tanimoto distance should be used.
    int[] metricIndexes = null;


    /**
     * Hides Common's copy and holds the same value; helptext uses this one.
     */
    final static String lineSep = System.getProperty("line.separator");
    final static String homeDir = System.getProperty("user.home");

    /**
     * set1 and set2 are filled completely in init(); next() walks set1 and compares each entry
     * with every entry of set2.
     */
    private List<MDSet> set1 = null;
    private List<MDSet> set2 = null;

    private MDReader input1 = null;
    private MDReader input2 = null;
    /** The sets the readers fill; init() gives them the descriptors of mdTypes and the parameters. */
    private final MDSet origin1 = new MDSet();
    private final MDSet origin2 = new MDSet();
    private int currentElement = 0;
    /**
     * Reused across next() calls and cleared at the start of each one, so a list returned by
     * getNeighbors() changes on the next call.
     */
    private List<MDSet> neighbors = null;
    private StatResult res = null;
    private StatResult allRes = null;

    private boolean writeResultToOutput = true;
    private boolean writeStatsToOutput = true;

    private boolean initialized = false;


    private String[] mdTypes = null;

    private String[] descSettings1 = null;
    private String[] descSettings2 = null;

    /**
     * Stored by setColumns1/setColumns2 but not read by this class.
     */
    int[] startingColumns1 = null;
    int[] startingColumns2 = null;

    int[] nColumns1 = null;
    int[] nColumns2 = null;


    private static final String helptext =
        "Compare " + VersionInfo.getVersion() + ", (C) 1999-2016 Acme Labs" + lineSep +
        "Diversity/dissimarity comparison of two libraries." + lineSep +
        "Usage:" + lineSep +
        "  compr [options]" + lineSep +
        "" + lineSep +
        "" + "General options: " + lineSep +
        "  -h  --help                    this help message" + lineSep +
        "  -d  --driver <JDBC driver>    JDBC driver" + lineSep +
        "  -u  --dburl <url>             URL of database" + lineSep +
        "  -l  --login <login>           login name" + lineSep +
        "  -p  --password <password>     password" + lineSep +
        "  -s  --saveconf                save settings into" + lineSep + "\"" + configFile + "\"" + lineSep +
        "" + lineSep +
        "Input options (default: standard input):" + lineSep +
        "  -i  --input <path1> <path2>   input files to compare (text file input)" + lineSep +
        "  -q  --query <sql1> <sql2>     SQL query strings for reading input " + lineSep +
        "                                (database input)" + lineSep +
        "Combined input (table vs. file comparison):" + lineSep +
        "  -i <path> -q <sql>" + lineSep +
        "" + lineSep +
        "" + "Output options (default: standard output):" + lineSep +
        "  -o  --output <filepath>       output file path (text file output)" + lineSep +
        "  -a  --statement <sql>         SQL statement for inserting results" + lineSep +
        "                                (database output)" + lineSep +
        "  -z  --stat                    print statistics on overall dissimilarity" + lineSep +
        "  -Z  --only-stat               statistics only on overall dissimilarity" + lineSep +
        "  -y  --only-dissimilar         print only dissimilar objects" + lineSep +
        "  -L  --list-similar            list similar objects from the first set" + lineSep +
        "" + lineSep +
        "" + "Data properties" + lineSep +
        "" + "  -m  --dimensions <dim>        number of floating-point descriptors" + lineSep +
        "  -f  --fingerprint-size <bits> fingerprint size in bits." + lineSep +
        "                                fpsize should be a multiple of 32" + lineSep +
        "  -w  --weights <w1>:<w2> ...   the weights of the floating-point descriptors" + lineSep +
        "  -g  --generate-id             generate id for each compound." + lineSep +
        "" + lineSep +
        "Conditions of calculation" + lineSep +
        "  -t  --threshold <threshold>   maximum dissimilarity of two compounds " + lineSep +
        "                                compounds (default: 1)" + lineSep +
        "  -D  --different-ids           don't compare compounds with the same id" + lineSep +
        "  -c  --max-count <count>       maximum number of similar objects listed" + lineSep +
        "  -r  --order                   sort similar objects by distance (closest first)" + lineSep;


    /**
     * maxDist and maxIdx track the farthest entry held in the bounded neighbour list; next()
     * resets maxDist for every element of set1.
     */
    private float maxDist;
    private int maxIdx;

    private class distanceComparator implements Comparator<MDSet> {
        @Override
        public int compare(MDSet c1, MDSet c2) {
            float dist1 = c1.dissim;
            float dist2 = c2.dissim;
            // Equal distances compare as 0, and Collections.sort is stable, so ties keep the order
            // in which set2 was read.
            return dist1 == dist2 ? 0 : (dist1 < dist2 ? -1 : 1);
        }
    }


    private class StatResult {

        float avgDist;
        float minDist;
        float maxDist;
        MDSet nearestNeighbor = null;

        public StatResult() {
            init();
        }

        public void init() {
            avgDist = 0.0f;
            minDist = Float.MAX_VALUE;
            // Float.MIN_VALUE is the smallest positive float, not the most negative one; it is
            // used as the starting maximum, which only works because distances are not negative.
            maxDist = Float.MIN_VALUE;
            nearestNeighbor = null;
        }
    }



    /**
     * Database input for the first set: the descriptors of the structures whose cd_id the query
     * selects from a structure table.
     *
     * @param conh the database connection handler.
     * @param querySQL the SQL query retrieving the records.
     */
    public void setInput1(ConnectionHandler conh, String querySQL) {
        input1 = new MDDBReader(tableOf(querySQL), conh, origin1, querySQL);
    }

    /**
     * Database input for the second set; see {@link #setInput1(ConnectionHandler, String)}.
     *
     * @param conh the database connection handler.
     * @param querySQL the SQL query retrieving the records.
     */
    public void setInput2(ConnectionHandler conh, String querySQL) {
        input2 = new MDDBReader(tableOf(querySQL), conh, origin2, querySQL);
    }

    /** The structure table of a query: the first name after FROM. */
    private static String tableOf(String querySQL) {
        Matcher m = Pattern.compile("(?i)\\bfrom\\s+([\\w.\"]+)").matcher(querySQL);
        if (!m.find()) {
            throw new IllegalArgumentException("No table in query: " + querySQL);
        }
        return m.group(1);
    }

    /**
     * File input for the first set: the descriptors of the structures of the file.
     *
     * @param file the input file.
     * @throws MDReaderException if an error occured while opening
     * 			of the input file.
     */
    public void setInput1(File file) throws MDReaderException {
        input1 = new MDFileReader(file.getPath(), origin1);
    }

    /**
     * File input for the second set; see {@link #setInput1(File)}.
     *
     * @param file the input file.
     * @throws MDReaderException if an error occured while opening
     * 			of the input file.
     */
    public void setInput2(File file) throws MDReaderException {
        input2 = new MDFileReader(file.getPath(), origin2);
    }

    /**
     * Sets the first input file as input for the clustering process.
     *
     * @param path the path of the input file.
     * @throws MDReaderException if an error occured while opening
     * 			of the input file.
     */
    public void setInput1(String path) throws MDReaderException {
        setInput1(new File(path));
    }

    /**
     * Sets the second input file as input for the clustering process.
     *
     * @param path the path of the input file.
     * @throws MDReaderException if an error occured while opening
     * 			of the input file.
     */
    public void setInput2(String path) throws MDReaderException {
        setInput2(new File(path));
    }

    /**
     * @param mdTypes the mdTypes to set
     */
    public void setMDTypes(String[] mdTypes) {
        this.mdTypes = mdTypes;
    }

    /**
     * @return the mdTypes
     */
    public String[] getMDTypes() {
        return mdTypes;
    }

    /**
     * @param descSettings the descSettings to set
     */
    public void setDescSettings1(String[] descSettings) {
        this.descSettings1 = descSettings;
    }

    /**
     * @param descSettings the descSettings to set
     */
    public void setDescSettings2(String[] descSettings) {
        this.descSettings2 = descSettings;
    }

    /**
     * @param startingColumns the startingColumns to set
     * @param nColumns the nColumns to set
     */
    public void setColumns1(int[] startingColumns, int[] nColumns) {
        this.startingColumns1 = startingColumns;
        this.nColumns1 = nColumns;
    }

    /**
     * @param startingColumns the startingColumns to set
     * @param nColumns the nColumns to set
     */
    public void setColumns2(int[] startingColumns, int[] nColumns) {
        this.startingColumns2 = startingColumns;
        this.nColumns2 = nColumns;
    }


    /**
     * @param threshold the threshold to set
     */
    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    /**
     * @return the threshold
     */
    public float getThreshold() {
        return threshold;
    }



    /**
     * If it is set, only dissimilar objects are
     * listed.
     *
     * @param b True if the operation is set, false otherwise.
     */
    public void setOnlyDissimilarListed(boolean b) {
        this.onlyDiss = b;
    }

    /**
     * Returns true if it is set that only dissimilar objects are
     * listed, otherwise returns false.
     *
     * @return true if only dissimilar objects are listed.
     */
    public boolean isOnlyDissimilarListed() {
        return onlyDiss;
    }

    /**
     * If it is set, than molecules with same identification can not
     * be compared.
     *
     * @param b True if same identification are not compared,
     * false otherwise.
     */
    public void setDifferentIdsOnly(boolean b) {
        this.diffId = b;
    }

    /**
     * Returns true if it is set that compounds with same identifications
     * cannot be compared.
     *
     * @return True if compounds with same identification are not compared,
     * 			false otherwise.
     */
    public boolean isDifferentIdsOnly() {
        return diffId;
    }



    /**
     * Sets the weights to be used in distance calculations.
     * The weights should be specified for every floating-point
     * descriptor subspace. The first component should be
     * the weight of the fingerprint component.
     *
     * @param weights The weights for the distance calculation.
     */
    @Override
    public void setWeights(float[] weights) {
        this.weights = weights;
    }


    /**
     * Returns the weights set for distance calculations.
     *
     * @return The weights set for distance calculations.
     */
    @Override
    public float[] getWeights() {
        return weights;
    }

    /**
     * Sets the metric indices for the floating point descriptor subspaces.
     * The metric index is 0 if and only if the euclidian distance should be
     * used in the corresponding subspace (tanimoto otherwise).
     *
     * @param metricIndexes The metric indices for the floating point descriptor subspaces.
     */
    public void setMetricIndexes(int[] metricIndexes) {
        this.metricIndexes = metricIndexes;
    }


    /**
     * Returns the metric indices for the floating point descriptor subspaces.
     * The metric index is 0 if and only if the euclidian distance should be
     * used in the corresponding subspace (tanimoto otherwise).
     *
     * @return The metric indices.
     */
    public int[] getMetricIndexes() {
        return metricIndexes;
    }

    /**
     * If it is set then the <i>MDReader</i> will generate an ID,
     * if no ID is extracted from the input.
     *
     * @param b If it is true, then the operation is switched on.
     */
    @Override
    public void setIdGeneration(boolean b) {
        this.generateID = b;
    }

    /**
     * Returns true if it is set that the <i>MDReader</i> generates
     * an ID, if no ID is extracted from the input.
     */
    @Override
    public boolean getIdGeneration() {
        return generateID;
    }


    /**
     * Sets the maximum number of similar objects.
     *
     * @param maxSimilar The maximum of similar objects.
     */
    public void setMaxSimilar(int maxSimilar) {
        this.maxSimilar = maxSimilar;
    }

    public int getMaxSimilar() {
        return maxSimilar;
    }


    /**
     * If it is set, then the list of similar objects is ordered
     * before output.
     *
     * @param orderSimilarObjects true if the operation is needed, false otherwise.
     */
    public void setOrderSimilarObjects(boolean orderSimilarObjects) {
        this.orderSimilarObjects = orderSimilarObjects;
    }

    /**
     * Returns true if it is set that the list of similar objects must
     * be sorted before output, otherwise it returns false.
     *
     * @return true if the list of similar objects must be sorted,
     * 			false otherwise.
     */
    public boolean isOrderSimilarObjects() {
        return orderSimilarObjects;
    }


    /**
     * This init method of the compare process gets called by
     * next() at the first call. If it is
     * overridden, the super method must be called explicitly.
     */
    public void init() {

        set1 = new ArrayList<MDSet>();
        set2 = new ArrayList<MDSet>();
        res = new StatResult();
        allRes = new StatResult();

        try {
            MDSet mdSet1 = origin1;
            MDSet mdSet2 = origin2;

            // mdTypes must be set before the first next(); if it is null, a NullPointerException
            // is thrown here.
            MolecularDescriptor[] descriptors1 = new MolecularDescriptor[mdTypes.length];
            MolecularDescriptor[] descriptors2 = new MolecularDescriptor[mdTypes.length];

            for (int x = 0; x < mdTypes.length; x++) {
                descriptors1[x] = MolecularDescriptor.newInstance(mdTypes[x]);
                // The second set starts from a clone so that each set can then be given its own
                // parameters.
                descriptors2[x] = descriptors1[x].clone();
                if (descSettings1 != null) {
                    // descSettings1 and descSettings2, when set, need at least as many entries as
                    // mdTypes.
                    descriptors1[x].setParameters(descSettings1[x]);
                }
                if (descSettings2 != null) {
                    descriptors2[x].setParameters(descSettings2[x]);
                }
            }
            mdSet1.setDescriptors(descriptors1);
            mdSet2.setDescriptors(descriptors2);

            // Defaults to one weight of 1.0 per descriptor type, unlike Common.checkWeights, which
            // sizes by dimensions + 1.
            if (weights == null) {
                weights = new float[mdTypes.length];
                for (int i = 0; i < weights.length; i++) {
                    weights[i] = 1.0f;
                }
            }
            if (metricIndexes == null) {
                // The array starts zero-filled, and a zero metric index selects euclidean distance
                // in every subspace.
                metricIndexes = new int[mdTypes.length];
            }
            // Both sets share one parameter object, so their distance settings cannot differ.
            MDSetParameters setParams = new MDSetParameters(weights, metricIndexes);
            mdSet1.setParameters(setParams);
            mdSet2.setParameters(setParams);


            // input1 and input2 are only read here, so both readers must be assigned before init()
            // runs.
            input1.setGenerateId(generateID);
            input2.setGenerateId(generateID);


            input1.reset();

            while ((mdSet1 = input1.next()) != null) {
                // Each result is copied before it is stored, so later reads cannot overwrite
                // entries already in the list.
                set1.add(new MDSet(mdSet1));
            }

            input2.reset();

            while ((mdSet2 = input2.next()) != null) {
                set2.add(new MDSet(mdSet2));
            }

            this.currentElement = 0;
            if ((writeResultToOutput) && (output != null)) {

                if (writeStatsToOutput) {
                    output.writeHeader("id\tminD\tnneib\tsimcnt\tavgD\tmaxD" + (listSimilar ? "\tlist_of_similar_objects ..." : ""));
                } else if (onlyDiss) {

                    output.writeHeader("id");
                } else {
                    output.writeHeader("id\tminD\tnneib\tsimcnt" + (listSimilar ? "\tlist_of_similar_objects ..." : ""));

                }
            }

            // If a reader throws, the stack trace is printed and initialized stays false, so the
            // next call to next() runs init() again with fresh lists.
            initialized = true;
        } catch (MDReaderException e) {
            e.printStackTrace();
        }

    }

    public boolean next() {
        if (!initialized) {
            init();
        }
        if (this.currentElement >= set1.size()) {
            return false;
        }
        MDSet currE = set1.get(currentElement);

        if (neighbors == null) {
            neighbors = new ArrayList<MDSet>();
        } else {
            neighbors.clear();
        }

        res.init();

        // Reset for each element of set1, so the first candidate under the threshold is always
        // accepted into the bounded list.
        maxDist = Float.MAX_VALUE;
        int id = currE.getId();
        int set2Size = set2.size();
        for (int i = 0; i < set2Size; i++) {
            MDSet otherE = set2.get(i);

            if (diffId && (id == otherE.getId())) {
                continue;
            }
            // With statistics on, every pair gets a full dissimilarity; otherwise the cheap lower
            // bound skips pairs that cannot fall within the threshold.
            if (statsNeeded || (currE.getLowerBound(otherE) <= threshold)) {
                setRes(res, neighbors, currE, otherE);
            }
        }

        if (orderSimilarObjects) {
            Comparator<MDSet> c = new distanceComparator();
            Collections.sort(neighbors, c);
        }
        // Trims to the first maxSimilar entries; when ordering is on these are the closest,
        // otherwise they are simply the first ones found.
        if ((maxSimilar > 0) && (maxSimilar < neighbors.size())) {
            int upper = neighbors.size() - 1;
            for (int x = upper; x >= maxSimilar; x--) {
                neighbors.remove(x);
            }
        }

        // allRes.minDist is updated from every element, but avgDist and maxDist are only collected
        // when statistics are requested.
        if (res.minDist < allRes.minDist) {
            allRes.minDist = res.minDist;
        }

        if (statsNeeded) {
            // the sum of all distances; getOverallAvgDistance() divides it by the pair count
            allRes.avgDist += res.avgDist;

            if (res.maxDist > allRes.maxDist) {
                allRes.maxDist = res.maxDist;
            }
        }

        // Divides by the whole size of set2, including any pairs skipped for equal ids; an empty
        // set2 gives NaN or Infinity.
        res.avgDist = res.avgDist / set2.size();
        currentElement++;

        return true;
    }

    public List<MDSet> getNeighbors() {
        return neighbors;

    }

    public int getNumberOfNeighbors() {
        return neighbors.size();
    }

    public float getMinDistance() {
        return res.minDist;
    }

    public MDSet getNearestNeighbor() {
        return res.nearestNeighbor;
    }

    public MDSet getLastProcessed() {
        // Valid only after next() has returned true at least once; before that the index is -1 and
        // get throws.
        return set1.get(currentElement - 1);
    }

    public int getSizeOfSet1() {
        return set1.size();
    }

    public int getSizeOfSet2() {
        return set2.size();
    }

    public float getOverallMinDistance() {

        return allRes.minDist;
    }

    public float getOverallMaxDistance() {

        return allRes.maxDist;
    }

    public double getOverallAvgDistance() {

        return allRes.avgDist / ((double) set1.size() * set2.size());
    }

    private void setRes(StatResult res, List<MDSet> neighbours, MDSet currE, MDSet otherE) {

        float dist = currE.getDissimilarity(otherE);

        // A pair beyond the threshold counts only toward statistics; it never becomes a neighbour.
        if ((statsNeeded) || (dist <= threshold)) {
            if (dist < res.minDist) {
                res.minDist = dist;
                res.nearestNeighbor = otherE;
            }

            if (dist <= threshold) {
                // The distance is stored on the shared set2 object, so it is overwritten each time
                // another element of set1 is compared with it.
                otherE.dissim = dist;

                // keeps only the maxSimilar closest neighbours, dropping the farthest one
                if ((maxSimilar > 0) && (orderSimilarObjects)) {
                    if (dist < maxDist) {
                        neighbours.add(otherE);
                        // Once the list holds maxSimilar + 1 entries, the farthest is removed; from
                        // the time it is full the maximum is found again; e.g. with maxSimilar = 2
                        // and distances {0.3, 0.5} held, adding 0.4 removes 0.5 and leaves 0.4 as
                        // the new maximum.
                        if (neighbours.size() >= maxSimilar + 1) {
                            neighbours.remove(maxIdx);
                        }
                        if (neighbours.size() >= maxSimilar) {
                            maxDist = Float.MIN_VALUE;
                            for (int x = 0; x < neighbours.size(); x++) {
                                float d = neighbours.get(x).dissim;
                                if (d > maxDist) {
                                    maxDist = d;
                                    maxIdx = x;
                                }
                            }
                        }
                    }

                } else {
                    neighbours.add(otherE);
                }
            }

            if (statsNeeded) {

                res.avgDist += dist;

                if (dist > res.maxDist) {
                    res.maxDist = dist;
                }
            }
        }
    }


    public static void main(String[] args) {
        ConnectionHandler conh = null;
        Properties p = new Properties();

        Compare cp = new Compare();

        SettingsHandler settingsHandler = null;

        try {
            settingsHandler = new SettingsHandler();
            p = settingsHandler.getSettings();
        } catch (IOException e) {
        }

        //this q will parse the command line arguments
        beldetia.util.CLQ clq = new beldetia.util.CLQ(args, p);

        try {
            // displays help message
            if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
                System.out.println(helptext);
                return;
            }

            CLQ.Parameter inputfiles = clq.lookup("-i", "--input", "", 2, false, false);
            CLQ.Parameter inputqueries = clq.lookup("-q", "--query", "", 2, false, false);

            // Passing both -i and -q with one value each means table against file: the query feeds
            // the first set and the file the second.
            if ((inputfiles != null) && (inputqueries != null)) {

                // connection parameters
                conh = openConn(clq);
                cp.setInput1(conh, inputqueries.getString(0));
                // input file path
                cp.setInput2(inputfiles.getString(0));

            } else {
                // This is looked up again with 2 values for each option, that is, one value per
                // set.
                inputfiles = clq.lookup("-i", "--input", "", 3, false, false);
                inputqueries = clq.lookup("-q", "--query", "", 3, false, false);
                // throws exception if multiple input is set
                if ((inputfiles == null) && (inputqueries == null)) {
                    throw new ArgumentException("Input not defined");
                }

                if ((inputfiles != null) && (inputqueries != null)) {
                    throw new ArgumentException("Ambiguous input");
                }

                if (inputfiles != null) {
                    // input file path
                    cp.setInput1(inputfiles.getString(0));
                    cp.setInput2(inputfiles.getString(1));

                } else if (inputqueries != null) {
                    // connection parameters
                    conh = openConn(clq);
                    cp.setInput1(conh, inputqueries.getString(0));
                    cp.setInput2(conh, inputqueries.getString(1));
                }
            }

            CLQ.Parameter genid = clq.lookup("-g", "--generate-id",
                    "", 1, false, false);

            CLQ.Parameter pweights = clq.lookup("-w", "--weights",
                    "", 2, false, false);
            // weights for the distance metrics (default: 1.0)
            float[] weights = null;
            if (pweights != null) {
                weights = parseWeights(pweights.getString());
            }

            CLQ.Parameter stat = clq.lookup("-z", "--statistics",
                    "", 1, false, false);


            CLQ.Parameter onlyStat = clq.lookup("-Z", "--only-statistics",
                    "", 1, false, false);

            CLQ.Parameter onlyDiss = clq.lookup("-y", "--only-dissimilar",
                    "", 1, false, false);

            // Listing only dissimilar objects cannot be combined with either statistics mode.
            if ((onlyDiss != null) && (stat != null || onlyStat != null)) {
                throw new ArgumentException("Ambiguous parameters");
            }

            CLQ.Parameter diffId = clq.lookup("-D", "--different-ids",
                    "", 1, false, false);

            CLQ.Parameter listSim = clq.lookup("-L", "--list-similar",
                    "", 1, false, false);


            CLQ.Parameter outputfile = clq.lookup("-o", "--output",
                    "", 2, false, false);

            CLQ.Parameter outputquery = clq.lookup("-a", "--statement",
                    "", 2, false, false);

            if ((outputfile == null) && (outputquery == null)) {
                // direct output to System.out
                cp.setOutput(System.out);

            } else if ((outputfile != null) && (outputquery != null)) {
                // throws exception if multiple output is set
                throw new ArgumentException("Ambiguous output");

            } else if (outputfile != null) {
                // output as text
                cp.setOutput(outputfile.getString());

            } else if (outputquery != null) {
                // output as database records
                if (conh == null) {
                    // get database connection parameters from the command line/config file
                    conh = openConn(clq);
                }
                // A connection opened for database input is reused for the output too.
                cp.setOutput(conh.getConnection(), outputquery.getString());
            }

            CLQ.Parameter threshold = clq.lookup("-t", "--threshold",
                    "compare.threshold", 2, false, false);

            CLQ.Parameter maxsim = clq.lookup("-c", "--max-count",
                    "", 2, false, false);

            CLQ.Parameter ordersim = clq.lookup("-r", "--order",
                    "", 1, false, false);


            CLQ.Parameter store = clq.lookup("-s", "--saveconf",
                    "", 1, false, false);

            if (store != null) {
                // The settings are saved before the check for unknown parameters, so they get
                // stored even when the run then stops with an error.
                settingsHandler.save(p);
            }

            // if there is an unreferenced parameter it throws an exception
            String s = clq.notUsed();
            // Every lookup must happen before this point, or its option would be reported as
            // unknown.
            if (s != null) {
                throw new ArgumentException("Unknown or unnecessary parameter: " + s);
            }

            cp.setWeights(weights);
            cp.setIdGeneration(genid != null);
            cp.setThreshold(threshold == null ? 1.0f : (float) threshold.getDouble());
            cp.setStatNeeded(stat != null || onlyStat != null);
            cp.setOnlyStat(onlyStat != null);
            cp.setOnlyDissimilarListed(onlyDiss != null);
            cp.setMaxSimilar(maxsim == null ? 0 : maxsim.getInt());
            cp.setOrderSimilarObjects(ordersim != null);
            cp.setDifferentIdsOnly(diffId != null);
            cp.listSimilar = listSim != null;
            cp.setMDTypes(new String[] {"ChemicalFingerprint"});
            cp.writeStatsToOutput = stat != null;
            cp.writeResultToOutput = onlyStat == null;
            cp.compare();

        } catch (Throwable thr) {
            if (thr.getMessage() != null) {
                System.err.println("Error: " + thr.getMessage());
            } else {
                System.err.println("Unknown error");
                thr.printStackTrace();
            }
            // Any failure, including bad numbers in the options, ends the process with exit status
            // 1.
            System.exit(1);
        }
    }

    /**
     * Compares each object of the first set with the second and writes its row (only the objects
     * without similar ones with -y), then the overall statistics if they are needed.
     */
    private void compare() {
        while (next()) {
            if (!writeResultToOutput || (onlyDiss && !neighbors.isEmpty())) {
                continue;
            }
            MDSet nn = getNearestNeighbor();
            Object[] row = {getLastProcessed().getId(), nn == null ? null : res.minDist,
                nn == null ? null : nn.getId(), neighbors.size(), res.avgDist, res.maxDist};
            row = Arrays.copyOf(row, writeStatsToOutput ? 6 : onlyDiss ? 1 : 4);
            if (listSimilar) {
                // the ids of the similar objects follow, one column each
                row = Arrays.copyOf(row, row.length + neighbors.size());
                for (int i = 0; i < neighbors.size(); i++) {
                    row[row.length - neighbors.size() + i] = neighbors.get(i).getId();
                }
            }
            output.writeRecord(row);
        }
        output.close();
        if (statsNeeded && initialized) {
            statStream.println("Minimum distance: " + getOverallMinDistance());
            statStream.println("Average distance: " + getOverallAvgDistance());
            statStream.println("Maximum distance: " + getOverallMaxDistance());
            statStream.flush();
        }
    }

    private static float[] parseWeights(String delimited) throws NumberFormatException {
        java.util.StringTokenizer st =
                new java.util.StringTokenizer(delimited, ":");
        int n = st.countTokens();
        // An empty or colon-only list gives null, which leads to the default weights of 1.0.
        if (n == 0) {
            return null;
        }
        float[] result = new float[n];
        for (int x = 0; x < n; x++) {
            // A token that is not a number throws NumberFormatException, which main reports and
            // then exits.
            result[x] = new Float(st.nextToken()).floatValue();
        }
        return result;
    }


}
