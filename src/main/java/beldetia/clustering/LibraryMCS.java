package beldetia.clustering;

import beldetia.clustering.gui.JKlustor;
import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.MDGeneratorException;
import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;
import beldetia.util.CmdLine;
import beldetia.util.Heap;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.SubstructureSearch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LibraryMCS implements Licensable{
	Log log = LogFactory.getLog(LibraryMCS.class);
	public static final int DEFAULT_REQUIRED_CLUSTER_COUNT = 1;
	public static final int DEFAULT_ALLOWED_LEVEL_COUNT = 10;
	public static final int ATOM_COUNT_UPPER_BOUND = 50;
	public static final int MAX_LEVEL_COUNT = 100;

	
	static final int DEFAULT_FINGERPRINT_LENGTH = 512;
	static final int DEFAULT_FINGEPRINT_PATH = 5;
	static final int DEFAULT_FINGERPRINT_BITS = 1;

	public static final SearchMode DEFAULT_MCS_MODE = SearchMode.FAST;
	public static final boolean DEFAULT_KEEP_RINGS_MODE = true;
	public static final boolean DEFAULT_ATOM_TYPE_MATCH = true;
	public static final boolean DEFAULT_BOND_TYPE_MATCH = true;
	public static final boolean DEFAULT_CHARGE_MATCH = true;
	public static final boolean DEFAULT_RADICAL_MATCH = true;
	public static final boolean DEFAULT_ISOTOPE_MATCH = true;
	public static final int DEFAULT_MIN_MCS_SIZE = 9;


	
	private int requiredClusterCount = DEFAULT_REQUIRED_CLUSTER_COUNT;
	private int allowedLevelCount = DEFAULT_ALLOWED_LEVEL_COUNT;

	static final String CF_DATA_LABEL = "CFDATA";
	static final String CF_LABEL = "CF";

	/**
	 * Snapshot of the MCS matching options. One copy is kept per level.
	 */
	class SearchOptions{
		public int minMCSSize = DEFAULT_MIN_MCS_SIZE;
		public boolean keepRings = true;
		public boolean atomTypeMatch = true;
		public boolean bondTypeMatch = true;
		public boolean chargeMatch = true;
		public boolean radicalMatch = true;
		public boolean isotopeMatch = true;
		
		public SearchOptions(){
		}
		
		public SearchOptions(SearchOptions other){
			minMCSSize = other.minMCSSize;
			keepRings = other.keepRings;
			atomTypeMatch = other.atomTypeMatch;
			bondTypeMatch = other.bondTypeMatch;
			chargeMatch = other.chargeMatch;
			radicalMatch = other.radicalMatch;
			isotopeMatch = other.isotopeMatch;
		}

		/**
		 * Overloads rather than overrides Object.equals, so it applies only when the argument's
		 * static type is SearchOptions.
		 */
		public boolean equals(SearchOptions other){
			return minMCSSize == other.minMCSSize && keepRings == other.keepRings && 
					atomTypeMatch == other.atomTypeMatch && bondTypeMatch == other.bondTypeMatch &&
					chargeMatch == other.chargeMatch && radicalMatch == other.radicalMatch &&
					isotopeMatch == other.isotopeMatch;
		}
	}
	
	private SearchMode MCSmode = DEFAULT_MCS_MODE;
	/*
	 * if either of the molecules is larger than this limit
	 * it is not used for MCS (such molecules are not clustered together
	 * with any other molecule)
	 */
	private int atomCountUpperBound = ATOM_COUNT_UPPER_BOUND;

	/* main data: contains the input structures as leaves and the clusters
	   built above them. It can be viewed as a forest */
	private MGraph clusters;
	private final CFParameters cfp;

	/* nodes to be clustered on the current level */
	private ArrayList<MBaseNode> openedNodes = new ArrayList<MBaseNode>();
	/**
	 * Nodes of the current level not yet absorbed into a cluster. Within a level it is smaller
	 * than openedNodes.size().
	 */
	private int openedNodesCount;
	private ChemicalFingerprint[] cfps;
	/* nodes created on the current level, they are clustered on the next level */
	private ArrayList<MBaseNode> newNodes = null;
	private ChemicalFingerprint[] newCfps;
	private int newNodesCount;

	
	/* input structures are counted as level 0, clusters built on them as
	   levels 1, 2, 3,... */
	private int inputStructureCount;
	private int levelCount = 0;
	/* next free cluster id; input structures are counted as clusters too */
	private int nextClusterId = 0;

	private SearchOptions[] searchOptions;
	private SearchOptions currentSearchOptions = new SearchOptions();
		
	private MaxCommonSubstructure mcsSearch = MaxCommonSubstructure.newInstance();
	private SubstructureSearch ssSearch = new SubstructureSearch();
	  /** Class containing the input structures and helpful information in order to
	   * speed up  the similarity search.
	   * The data is emphasized on the less similar pairs by gradually releasing the
	   *  memory.
	   */
	  private SimilarityMatrix simMatr;
	  
	  private static final int SIMILARITY_CALC_TIME = 0;
	  private static final int SIMILARITY_SEARCH_TIME = 1;
	  private static final int MCS_TIME = 2;
	  private static final int SSS_TIME = 3;
	  private static final int TIME_COMPONENT_COUNT = 4;
	  /*
	   * for dynamic progress monitoring purposes. unit time of a subtask (e.g. MCS)
	   * initialized with a precalculated value, then it is adjusted by actual measured
	   * values.
	   */
	  /* int -- unit times (in milliseconds) measured for components */
	  private int[] unitTime =  { 2, 1, 300, 10 };

	  /* long -- total times measured for components */
	  private long[] timeTotal = new long[TIME_COMPONENT_COUNT];
	  /*
	   * long -- to store time statistics.
	   * Each component (MCS_TIME, SSS_TIME, similarity search) can take different
	   * order of magnitudes of time, so average times are calculated for each
	   * component separately.
	   * Measured times are added to timeStat[i] and when samplingFreq[i] samplings
	   * are collected, the new unit time is the average of the unitTime[] and the
	   * sample average. unitTime is accessed (SYNC'ed) only if samplingFreq[i]
	   * samplings are collected.
	   */
	  private long[] timeStat = new long[TIME_COMPONENT_COUNT];
	  private int[] samplingCount = new int[TIME_COMPONENT_COUNT];
	  /* sampling frequencies for time components
	   */
	  private int[] samplingFreq = { 1000, 10000, 50, 1000 };
	  
	  /*
	   * average cluster size, for progress monitoring purposes.
	   * perfect precision is not needed.
	   */
	  private int[] avgClusterSize = { 2 };

	  /*
	   * Time, measured in milliseconds from System.currentTimeMillis()
	   */
	  private long startTime;
	  private long stopTime;
	  
	  private int mcsCalls = 0;
	  private int mcsOK = 0;
	  private int sssCalls = 0;
	  private int sssOK = 0;

	  /**
	   * Clustering stopped termination reason is unknown. This is NOT a normal STOP
	   * condition. Internal error can cause this termination.
	   */  
	  public static final int TERMINATION_UNKNOWN = 0;
	  /**
	   * Clustering stopped due to an exception. Carefully review output structures
	   * since last one(s) may not be complete or correct(due to a fatal error).
	   */  
	  public static final int TERMINATION_ERROR = 1;
	  /**
	   * Clustering terminated on allowed level count.
	   */  
	  public static final int TERMINATION_LEVEL_COUNT = 2;
	  /**
	   * Clustering terminated on reaching top level cluster count.
	   */  
	  public static final int TERMINATION_CLUSTER_COUNT = 3;
	  /**
	   * All clusters are smaller than minimal MCS size threshold.
	   */  
	  public static final int TERMINATION_MCS_SIZE_LIMIT = 4;
	  /**
	   * Clustering process was cancelled by user.
	   */  
	  public static final int TERMINATION_CANCEL = 5;
	  /**
	   * Clustering step() was called, but MCS calculation parameters have not been changed
	   * from the previous level. So actually nothing to do.
	   */  
	  public static final int TERMINATION_SAME_PARAMETERS = 6;
	  /**
	   * step() is allowed only after search() was called.
	   */  
	  public static final int TERMINATION_STEP_NOT_ALLOWED = 7;
	  private static final String[] TERMINATION_EXPLANATION = {
		 "Clustering stopped for an unknown reason.",
		 "Clustering stopped due to an internal error.",
		 "Clustering terminated normally. Maximum allowed number of levels was reached.",
		 "Clustering terminated normally. Top level cluster count was reached.",
		 "Clustering terminated normally. Minimal MCS size limit was reached.",
		 "Clustering was cancelled by user. ",
		 "Nothing to do, MCS parameters have not been changed from last level.",
		 "step() is not allowed prior to search()."
	  };
	  
	  /**
	   * Stopping reason of search Error codes:
	   * Error codes: TERMINATION_UNKNOWN 	- stopping reason is unknown
	   * 			 TERMINATION_ERROR		- stopped due to an error
	   * 			 TERMINATION_LEVEL_COUNT- maximum allowed number of levels reached
	   * 			 TERMINATION_CLUSTER_COUNT - top level cluster count was reached
	   * 			 TERMINATION_MCS_SIZE_LIMIT - all cluster are smaller than ini-
	   *	 										tial MCS size threshold
	   * 			 TERMINATION_CANCEL 		-clustering process was cancelled by the user
	   * 			 
	   */
	  private int terminationCondition = 0;

	
	  @Override
	  public final boolean isLicensed() {
	    return LicenseHandler.getInstance().isLicensed("JKlustor", licenseEnvironment);
	  }

	  private String licenseEnvironment = "";

	  @Override
	  public final void setLicenseEnvironment(String environment) {
	    licenseEnvironment = environment;
	  }

	  /**
	   * Throws a LicenseException if the JKlustor component is not licensed.
	   * @throws LicenseException if the license is invalid or expired
	   */
	  private void checkLicense() throws LicenseException {
	    LicenseHandler.getInstance().checkLicense("JKlustor", licenseEnvironment);

	  }

	  
	/**
	 * Fingerprint parameters come from the graph, so decoded and newly generated fingerprints
	 * share the same length, path and bit settings.
	 */
	LibraryMCS(MGraph clusteredGraph) throws LicenseException{
		checkLicense();
		clusters = clusteredGraph;
		cfp = create(clusteredGraph.getFingerprintLength(),
				clusteredGraph.getFingerprintPath(),
				clusteredGraph.getFingerprintBits());
	}
	
	private static CFParameters create(int fingerprintLength,
			int fingerprintPath, int fingerprintBits){
		CFParameters cfp = new CFParameters();
		cfp.setLength(fingerprintLength);
		cfp.setBondCount(fingerprintPath);
		cfp.setBitCount(fingerprintBits);
		return cfp;
	}
	
	  // construction
	public LibraryMCS() throws LicenseException{
		this(new MGraph( 	DEFAULT_FINGERPRINT_LENGTH, DEFAULT_FINGEPRINT_PATH,
									DEFAULT_FINGERPRINT_BITS));
	}
	
	  // resets the state: input structures become the opened nodes again
	  public void reset() {
	    nextClusterId = 0;
	    levelCount = 1;
	    openedNodes.clear();
	    openedNodesCount = 0;
	    newNodes.clear();
	    newNodesCount = 0;
	
	    // Leaves are gathered back and sorted by ID so that index i again matches the i-th added
	    // molecule and its stored fingerprint. Leaves must be read before clusters.clear().
	    clusters.getLeafNodes(openedNodes);
	    openedNodesCount = openedNodes.size();
	    sort();
	    clusters.clear();
	
	    nextClusterId = inputStructureCount = openedNodesCount;
	    simMatr.clear();
	  }
	
	  /**
	   * Sorts the opened nodes by their "ID" property in ascending order.
	   */
	  private void sort() {
		  for (int sortedTo = 0; sortedTo < openedNodes.size() - 1; sortedTo++) {
			  int currentID = Integer.parseInt(((SimpleMoleculeNode) openedNodes.get(sortedTo)).getProperty("ID"));
			  int minPos = findMinPos(sortedTo + 1);
			  int minID = Integer.parseInt(((SimpleMoleculeNode) openedNodes.get(minPos)).getProperty("ID"));
			  if (minID < currentID){
				  MBaseNode current = openedNodes.get(sortedTo);
				  openedNodes.set(sortedTo, openedNodes.get(minPos));
				  openedNodes.set(minPos, current);
			  }
		  }
	  }
	
	  /**
	   * Precondition: from < openedNodes.size(). Returns the first position holding the smallest
	   * ID.
	   */
	  private int findMinPos(int from) {
	    int minPos = from;
	    int min = Integer.parseInt(openedNodes.get(minPos).getProperty("ID"));
	    for (int i = from + 1; i < openedNodes.size(); i++) {
	      int id = Integer.parseInt(openedNodes.get(i).getProperty("ID"));
	      if (id < min) {
	        min = id;
	        minPos = i;
	      }
	    }
	    return minPos;
	  }

	  public void setRequiredClusterCount(int requiredClusterCount) {
	    this.requiredClusterCount = requiredClusterCount;
	  }
	
	  
	  public void setAllowedLevelCount(int allowedLevelCount) {
	    this.allowedLevelCount = allowedLevelCount;
	  }
	
	  public void setAtomCountUpperBound(int atomCountUpperBound) {
	    this.atomCountUpperBound = atomCountUpperBound;
	  }


	  public void setMCSMode(SearchMode mode) {
	    MCSmode = mode;
	  }

	  public void setMinimumMCSSize(int mcsSize) {
	    currentSearchOptions.minMCSSize = mcsSize;
	  }

	  public void setKeepRings(boolean keepRings) {
	    currentSearchOptions.keepRings = keepRings;
	  }

	  public void setAtomTypeMatch(boolean match) {
	    currentSearchOptions.atomTypeMatch = match;
	  }

	  public void setBondTypeMatch(boolean match) {
	    currentSearchOptions.bondTypeMatch = match;
	  }

	  public void setChargeMatch(boolean match) {
	    currentSearchOptions.chargeMatch = match;
	  }

	  public void setRadicalMatch(boolean match) {
	    currentSearchOptions.radicalMatch = match;
	  }

	  public void setIsotopeMatch(boolean match) {
	    currentSearchOptions.isotopeMatch = match;
	  }

	  
	  /**
	   * The "ID" property and the node ID equal the insertion index. The fingerprint is stored as
	   * bytes under CFDATA and decoded again in getCFPs().
	   */
	  public void addMolecule(Molecule mol) {
		  MBaseNode newNode = new SimpleMoleculeNode(mol);
		  int cid = openedNodes.size();
		  newNode.setID(cid);
		  newNode.setProperty("ID", Integer.toString(cid));
		  ChemicalFingerprint cfp = generateCFp(mol);
		  newNode.setPropertyObject(CF_DATA_LABEL, cfp.toData());
		  openedNodes.add(newNode);
		  inputStructureCount = openedNodes.size();
		  openedNodesCount++;
		  nextClusterId++;
	  }

	  
	  public boolean search() throws InterruptedException{
		startTime = System.currentTimeMillis();
		initSearch();
		
	    levelCount = 1;
	    // Level 0 is the input; cluster IDs start right after the input IDs.
	    nextClusterId = inputStructureCount = openedNodes.size();

		boolean merged = clusterOneLevel();
	    // Thread.sleep throws InterruptedException if the thread was interrupted, which gives a
	    // cancellation point between levels.
	    Thread.sleep(1);
		while (merged && !finished()) {		
			gatherOpenedNodes();
			merged = clusterOneLevel();
		    Thread.sleep(1);
		}
		// If the last level merged, its new nodes form the top. Otherwise the last gathered level
		// does. Their IDs continue after all cluster IDs.
		ArrayList<MBaseNode> toplevel = merged ? newNodes :openedNodes;
		for (int i = 0; i < toplevel.size(); i++) {
			MBaseNode n = toplevel.get(i);
			n.setID(nextClusterId++);
			clusters.addNode(n);
		}

		// A level that merged nothing means no pair reached the MCS size limit. Otherwise
		// finished() has already set the condition, and gathering leaves the top level open for
		// step().
		if (!merged) {
			terminationCondition = TERMINATION_MCS_SIZE_LIMIT;
		}else{
		    gatherOpenedNodes();
		}
		stopTime = System.currentTimeMillis();
		return terminationOk();
	}
	  

	  /**
	   * Clusters one more level with the current search options.
	   * 
	   * @return true if the clustering terminated normally
	   */
	  public boolean step() {
		    // levelCount is 0 until search() or reset() has run.
		    if (levelCount == 0) {
		        terminationCondition = TERMINATION_STEP_NOT_ALLOWED;
		        return false;
		      }
		      // if running on the level with the same prms, nothing to do
		      if (currentSearchOptions.equals(searchOptions[levelCount - 1])) {
		        terminationCondition = TERMINATION_SAME_PARAMETERS;
		        return false;
		      }

		      if (clusterOneLevel()) {
		        // The old root is dropped before the new top nodes are added with fresh IDs.
		        clusters.dropOldRoot();
		        for (int i = 0; i < newNodes.size(); i++) {
		          MBaseNode n = newNodes.get(i);
		          n.setID(nextClusterId++);
		          clusters.addNode(n);
		        }
		        // A successful step reports a normal termination. A step that merged nothing
		        // leaves the previous condition unchanged.
		        terminationCondition = TERMINATION_MCS_SIZE_LIMIT;
		        gatherOpenedNodes();
		      }
		      return terminationOk();
	  }
	  
	  private boolean terminationOk() {
		    return terminationCondition == TERMINATION_CLUSTER_COUNT ||
		        terminationCondition == TERMINATION_MCS_SIZE_LIMIT;
	  }
	  
	  private void initSearch() {
		alloc();
		getCFPs();
	  }
	  
	  /**
	   * Runs only once per instance. Buffers sized from the first level's node count are enough
	   * for every later level: each merge turns at least two nodes into one, and unmerged nodes
	   * are copied one for one, so no level grows.
	   */
	  private void alloc(){
		  // memory was already allocated, just return
		  if (simMatr != null)
			  return;
		  simMatr = new SimilarityMatrix(openedNodesCount);
		  simMatr.maxMemoryKB(45536); //TODO smarter way of handling this
		  simMatr.initialize();
		  cfps = new ChemicalFingerprint[openedNodes.size()];
		  newNodes = new ArrayList<MBaseNode>();
		  newCfps = new ChemicalFingerprint[openedNodes.size()];
		  searchOptions = new SearchOptions[MAX_LEVEL_COUNT];
	  }
	  
	  /**
	   * Decodes the fingerprints in openedNodes order, so that cfps[i] belongs to node i.
	   */
	  private void getCFPs(){
		  for (int i = 0; i < openedNodes.size(); i++) {
			  SimpleMoleculeNode n = (SimpleMoleculeNode) openedNodes.get(i);
			  byte[] data = (byte[]) n.getPropertyObject(CF_DATA_LABEL);
			  cfps[i] = fromData(data);
		  }
	  }
	  
	  private ChemicalFingerprint generateCFp(Molecule m) {
			ChemicalFingerprint cf =
				new ChemicalFingerprint(cfp);
			try {
				cf.generate(m);
				return cf;
			} catch (MDGeneratorException e) {
				e.printStackTrace();
				return null;
			}
		}
	  
	  /**
	   * Only valid for data produced with the same CFParameters as cfp.
	   */
	  private ChemicalFingerprint fromData(byte[] data){
		  ChemicalFingerprint cf = new ChemicalFingerprint(cfp);
		  cf.fromData(data);
		  return cf;
	  }
	  
	  private void initSearchers(){
		  McsSearchOptions opts = new McsSearchOptions.Builder()
				.atomTypeMatching(currentSearchOptions.atomTypeMatch)
				.bondTypeMatching(currentSearchOptions.bondTypeMatch)
				.chargeMatching(currentSearchOptions.chargeMatch)
				.isotopeMatching(currentSearchOptions.isotopeMatch)
				.radicalMatching(currentSearchOptions.radicalMatch)
				.minFragmentSize(1).connectedMode(true)
				.ringHandlingMode(currentSearchOptions.keepRings?RingHandlingMode.KEEP_RINGS :
					RingHandlingMode.IGNORE).build();
		  mcsSearch = MaxCommonSubstructure.newInstance(opts);
		  mcsSearch.setSearchMode(MCSmode);
		  // use already compatible options: copy from McsSearchOpts to SssSearchOpts
		  ssSearch = new SubstructureSearch(McsSearchUtil.createCompatibleSssSearchOptions(opts));
	  }
	  
	  MGraph getResultGraph(){
		  return clusters;
	  }


  /**
   * Class to iterate MCS results of a library clustering.
   */
  public class ClusterEnumerator {
    MBaseNode lastNodeOnCurrentLevel;
    MBaseNode currentNode;
    MBaseNode rootNode;
    private boolean hasNext = true;
    // indicates whether inner nodes or only leaves have to be enumerated.
    private boolean leavesOnly = false;
    // with selectedOnly: the marked nodes in pre-order and, with leavesOnly, the input
    // structures under them; null when the whole tree is walked.
    private ArrayList<MBaseNode> selection;
    private int selectionPos;

    protected ClusterEnumerator(MGraph g, boolean leavesOnly) {
      this(g, leavesOnly, false);
    }

    protected ClusterEnumerator(MGraph g, boolean leavesOnly,
        boolean selectedOnly) {
      this.leavesOnly = leavesOnly;
      rootNode = g.getRootNode();
      // lastNodeOnCurrentLevel marks the end of the sibling list being walked.
      lastNodeOnCurrentLevel = rootNode.getLastChild();
      currentNode = rootNode.getFirstChild();
      clusters.setNodeProperties();
      if (selectedOnly) {
        selection = new ArrayList<MBaseNode>();
        collectSelection(rootNode, false);
        hasNext = !selection.isEmpty();
      }
    }

    private void collectSelection(MBaseNode n, boolean underMarked) {
      for (int i = 0; i < n.getChildCount(); i++) {
        MBaseNode c = n.getChild(i);
        if (c.isMarked() || (leavesOnly && underMarked && !c.hasChildren()))
          selection.add(c);
        collectSelection(c, underMarked || c.isMarked());
      }
    }

    /**
     * Returns <code>false</code> if the current node is the last one.
     * 
     * @return <code>true</code> if there are more molecules
     */
    public boolean hasNext() {
      return hasNext;
    }

    
    /**
     * Works on a clone, so the tree node keeps its binary fingerprint. The binary CFDATA is
     * replaced by its string form under "CF".
     */
    private Molecule convertCFDataProperty(Molecule molecule) {
	    Molecule ret = molecule.cloneMolecule();
	    assert ret.getPropertyCount() == molecule.getPropertyCount();
	    byte[] data= (byte[]) ret.getPropertyObject(CF_DATA_LABEL);
	    if (data != null) {
	      ChemicalFingerprint fp = new ChemicalFingerprint(cfp);
	      fp.fromData(data);
	      ret.setProperty("CF", fp.toString());
	      ret.setProperty("CFDATA", null);
	    }
	    return ret;
	  }
    /**
     * Returns the next node from the tree and its children all the way down to the
     * leaves if they exist.
     * 
     * @return Returns the next molecule in the tree.
     */
    public Molecule next() {
      if (selection != null) {
        MBaseNode n = selection.get(selectionPos++);
        hasNext = selectionPos < selection.size();
        n.convertPropertiesToStringProperties();
        return convertCFDataProperty(n.getMoleculeWithProperty());
      }
      // Depth-first pre-order walk. With leavesOnly, inner nodes are stepped over by recursing
      // into their first child.
      MBaseNode ret = currentNode;
      ret.convertPropertiesToStringProperties();
      if (currentNode.hasChildren()) {
        currentNode = currentNode.getFirstChild();
        lastNodeOnCurrentLevel = currentNode.getParent().getLastChild();
        if (!leavesOnly) {
          return convertCFDataProperty(ret.getMoleculeWithProperty());
        }
        return next();
      }
      if (currentNode != lastNodeOnCurrentLevel) {
        currentNode = currentNode.getFollower();

        return convertCFDataProperty(ret.getMoleculeWithProperty());
      }
      // arriving here currentNode might be a leaf or an internal node finishing a
      // branch of the tree; the last top-level node ends the walk
      if (currentNode.getParent() == rootNode) {
        hasNext = false;
        return convertCFDataProperty(ret.getMoleculeWithProperty());
      }
      currentNode = currentNode.getParent().getFollower();
      lastNodeOnCurrentLevel = currentNode.getParent().getLastChild();
      // while current node is the last node of a branch.
      while (currentNode == (lastNodeOnCurrentLevel.getFollower())) {
        if (currentNode.getParent() != rootNode) {
          currentNode = currentNode.getParent().getFollower();
          lastNodeOnCurrentLevel = currentNode.getParent().getLastChild();
        } else {
          hasNext = false;
          return convertCFDataProperty(ret.getMoleculeWithProperty());
        }
      }
      return convertCFDataProperty(ret.getMoleculeWithProperty());
    }
  };

  
  	public ClusterEnumerator getClusterEnumerator(boolean leavesOnly) {
		return new ClusterEnumerator(clusters, leavesOnly);
	}

    /**
     * @param leavesOnly the input structures only; with selectedOnly, the input structures
     *        under the marked nodes as well
     * @param selectedOnly the marked nodes only
     */
    public ClusterEnumerator getClusterEnumerator(boolean leavesOnly,
        boolean selectedOnly) {
      return new ClusterEnumerator(clusters, leavesOnly, selectedOnly);
    }

    
	/**
	 * Returns a termination error code of the clustering process.
	 * @return termination error code
	 */
	public int getStopCause() {
	    return terminationCondition;
	}
	  
	/**
	 * Returns a human readable termination explanation of the clustering
	 * process.
	 * @return String clustering process termination explanation
	 */
	
	public String getStopCauseExplanation() {
	    // terminationCondition must stay within 0..7 to index this array.
	    return TERMINATION_EXPLANATION[terminationCondition];
	}
	
	String getDiagnosticMessage() {
	    return "MCS calls = " + mcsCalls + " Hits = " + mcsOK + "\n"
	        + "SSS calls = " + sssCalls + " Hits = " + sssOK + "\n"
	        + "MCS time: " + timeTotal[MCS_TIME] + " (avg: " + unitTime[MCS_TIME]
	        + " )" + "\n" + "SSS time: " + timeTotal[SSS_TIME] + " (avg: "
	        + unitTime[SSS_TIME] + " )" + "\n" + "Similarity search time: "
	        + timeTotal[SIMILARITY_SEARCH_TIME] + " (avg: "
	        + unitTime[SIMILARITY_SEARCH_TIME] + " )" + "\n"
	        + "Similarity calc. time: " + timeTotal[SIMILARITY_CALC_TIME]
	        + " (avg: " + unitTime[SIMILARITY_CALC_TIME] + " )" + "\n";
	}

	/**
	 * Returns count of molecules in the input document.
	 * @return int molecule count
	 */
	public int getInputStructureCount() { return inputStructureCount; }
	
	/**
	 * Returns count of levels.
	 * @return int level count
	 */
	public int getLevelCount() { return levelCount; }
	
	/**
	 * Returns the total count of clusters that were created during the
	 * clustering.
	 * @return int cluster count
	 */
	public int getTotalClusterCount() { return nextClusterId - inputStructureCount; }
	
	/**
	 * Returns the count of top level clusters.
	 * @return int top level cluster count
	 */
	public int getTopLevelClusterCount() 
	{
	    int n=  newNodes == null ? 0 : newNodes.size();
		// On level 1 only the nodes built so far are top level. Later, the still-open nodes of the
		// level in progress count as well.
		return levelCount == 1 ? n : openedNodesCount + n;
	}
	
	/**
	 * For progress monitoring.
	 * @return number of opened nodes
	 */
	int getOpenedNodeCount(){ return openedNodesCount; }
	
	/* for progress monitoring */
	long getRunningTime() { return stopTime - startTime; }
	
	long getRemainingTime()	{
		/* 
		 * Rough estimate (in seconds) from the measured unit times of the
		 * MCS, SSS and similarity components.
		 */
		int mcsCountOnCurrentLevel = openedNodes.size() / avgClusterSize[0];
	    // One MCS per expected cluster and all pairs for SSS. For example, 100 opened nodes with
	    // average size 2 give 50 MCS and 5000 SSS estimates.
	    int sssCountOnCurrentLevel = openedNodes.size()* openedNodes.size() / 2;
	    long currentLevelCompletionTime =
	        mcsCountOnCurrentLevel * (unitTime[MCS_TIME] + unitTime[SIMILARITY_SEARCH_TIME]) +
	        sssCountOnCurrentLevel * unitTime[SSS_TIME];

	    int remainingClusterCount = getTopLevelClusterCount() - 1;
	    long totalTime = remainingClusterCount * (unitTime[MCS_TIME] + unitTime[SIMILARITY_CALC_TIME]) +
	        remainingClusterCount * remainingClusterCount * (unitTime[SIMILARITY_SEARCH_TIME] + unitTime[SSS_TIME]) +
	        currentLevelCompletionTime;

	    // Unit times are milliseconds; the estimate is returned in seconds.
	    return totalTime/1000;
	}

	// for progress monitoring (total)
	int getLengthOfTask() {
		return inputStructureCount;
	}

	// for progress monitoring (elements processed so far)
	int getCurrent() {
		// Progress is the number of nodes absorbed on the current level, measured against the
		// input count.
		return inputStructureCount - openedNodesCount;
	}
	
	private boolean finished() {
		// Checks for equality only, so the limit has to be hit exactly on a level boundary.
		if (levelCount == allowedLevelCount) {
			terminationCondition = TERMINATION_LEVEL_COUNT;
			return true;
		}
		// Stops once the new level has no more than requiredClusterCount nodes.
		if (newNodes.size() <= requiredClusterCount){
			terminationCondition |= TERMINATION_CLUSTER_COUNT;
			return true;
		}
		return false;
	}
	
	  // the nodes created on this level become the opened nodes of the next level
	  private void gatherOpenedNodes() {
	    // The two node lists and the two fingerprint arrays swap roles instead of being
	    // reallocated. cfps[i] must always belong to openedNodes.get(i), so both pairs swap
	    // together.
	    ArrayList<MBaseNode> swapNodes = openedNodes;
	    openedNodes = newNodes;
	    newNodes = swapNodes;
	    openedNodesCount = openedNodes.size();
	    
	    ChemicalFingerprint[] swapCfps = cfps;
	    cfps = newCfps;
	    newCfps = swapCfps;
	    // newNodesCount returns to 0 so the next level refills newCfps from index 0, in step with
	    // newNodes.
	    newNodes.clear();
	    newNodesCount = 0;
	  }

	// clusters the opened nodes into one new level
	private boolean clusterOneLevel() {
		try {
		initSimilars();
		boolean merged = false;
		// A level ends only when the matrix is still empty after renew() has been given a chance
		// to refill it.
		while (!simMatr.empty()) {
				// merge() must run on every pass, so it stays on the left of ||. With merged
				// first, the first success would short-circuit and no pair would be removed from
				// the matrix again.
				merged = merge() || merged;
				if (simMatr.empty())
					simMatr.renew();
		}
		if (!merged)
			return false;
	
		// copy the unmerged nodes up to the new level
		for (int i = 0; i < openedNodes.size(); i++) {
			if (!simMatr.isDeleted(i)) {
				MBaseNode n = openedNodes.get(i);
				MBaseNode newCluster = n.copy();
				newCluster.setID(nextClusterId++);
				clusters.addNode(newCluster, n);
	
				newNodes.add(newCluster);
				newCfps[newNodesCount++] = cfps[i];
			}
		}
		
		// Stores the options this level was built with, so step() can tell whether the options
		// have changed since then. levelCount must stay below MAX_LEVEL_COUNT, the array length.
		searchOptions[levelCount] = new SearchOptions(currentSearchOptions);
		
		levelCount++;
		return true;
		} catch (Heap.HeapException e) {
			e.printStackTrace();
		} catch (MDGeneratorException e) {
			System.err.println("Failed to import structure, skipped.\n" +
                    e.getMessage());
			e.printStackTrace();
		} 
		return false; 
	}

	  private boolean merge() {
		int i1, i2;
		MBaseNode n1 = openedNodes.get(i1 = simMatr.getSimIndex1());
		MBaseNode n2 = openedNodes.get(i2 = simMatr.getSimIndex2());
		Molecule m1 = n1.getMolecule();
		Molecule m2 = n2.getMolecule();
	
		// Only this pair is removed from the matrix. Each molecule can still be picked again with
		// other partners.
		if (m1.getAtomCount() > atomCountUpperBound ||
	        m2.getAtomCount() > atomCountUpperBound) {
		    simMatr.deleteMostSimilarPair();
		    return false;
		}
	
		Molecule mcs = findMCS(m1, m2, cfps[i1], cfps[i2]);
		if (mcs == null) {
			simMatr.deleteMostSimilarPair();
			return false;
		}
		MBaseNode newCluster = createCluster(mcs);
		if (newCluster == null) {
			simMatr.deleteMostSimilarPair();
			return false;
		}	
		clusters.addNode(newCluster, n1);
		clusters.addNode(newCluster, n2);
		// Both members are consumed. deleteMostSimilarMolecules() must run before expandCluster so
		// isDeleted() skips n1 and n2 there.
		openedNodesCount -= 2;
		simMatr.deleteMostSimilarMolecules();

		newNodes.add(newCluster);
		// The MCS fingerprint is what the next level compares, and expandCluster uses it as its
		// prefilter.
		newCfps[newNodesCount++] = generateCFp(mcs);

		expandCluster(newCluster, mcs, newCfps[newNodesCount - 1]);
		
		return true;
	}

	  private Molecule findMCS(Molecule m1, Molecule m2, ChemicalFingerprint f1,
	          ChemicalFingerprint f2) {
	        long t0= System.currentTimeMillis();   
	        Molecule mcs = null;
	  
	        try{            
	            // Shortcut: if the smaller molecule is a substructure of the larger one and both
	            // have at least minMCSSize bonds, the smaller molecule itself is the MCS, and the
	            // MCS search is skipped.
	            if (checkSSS(m1, m2, f1, f2) &&
	            		m1.getBondCount() >= currentSearchOptions.minMCSSize && 
	            		m2.getBondCount() >= currentSearchOptions.minMCSSize) {
	                // On equal atom counts m2 is taken, the same molecule checkSSS uses as query
	                // on a tie.
	                mcs = m1.getAtomCount() < m2.getAtomCount() ? m1 : m2;
	                mcsOK++;
	            } else {
	            	initSearchers();
	            	
	                mcsSearch.setMolecules(m1, m2);
	                // The upper bound prunes pairs that cannot reach minMCSSize bonds before the
	                // costly nextResult() call. Sizes here are bond counts, not atom counts.
	                if (mcsSearch.calculateUpperBound() >= currentSearchOptions.minMCSSize){
	                    McsSearchResult res = mcsSearch.nextResult();
	                    if (res.getBondCount() >= currentSearchOptions.minMCSSize) {
	                        mcs = res.getAsMolecule();
	                        mcsOK++;
	                    } 
	                }
	            }
	
	            long t1= System.currentTimeMillis(); 
	            updateTimeStatistics(MCS_TIME, t0, t1);
	            mcsCalls++;
	            return mcs;
	        }catch(Exception e){
	            System.err.println("Something went wrong... Ignored, clustering continued.");
	            e.printStackTrace();
	            return null;
	        }
	  }
	
	  private boolean checkSSS(Molecule m1, Molecule m2, ChemicalFingerprint f1,
	          ChemicalFingerprint f2) {
	       Molecule qm = m2;
	       Molecule tm = m1;
	       ChemicalFingerprint qfp = f2;
	       ChemicalFingerprint tfp = f1;
	
	       // The molecule with fewer atoms becomes the query. On a tie m2 stays the query.
	       if (m1.getAtomCount() < m2.getAtomCount()) {
		       qm = m1;
		       tm = m2;
		       qfp = f1;
		       tfp = f2;
	       }
       
	       // Fingerprint prefilter: a query with bits missing from the target's fingerprint is
	       // rejected without running the substructure search.
	       if (!qfp.isSubSetOf(tfp)) return(false);
	       // Searchers are rebuilt before each use so that option setters called between search()
	       // and step() take effect.
	       initSearchers();
	       ssSearch.setQuery(qm);
	       ssSearch.setTarget(tm);
	       
	       return ssSearch.hasNextHit();
	  }
	
	  private MBaseNode createCluster(Molecule mcs) {
	    MBaseNode newCluster =
			new SimpleMoleculeNode(mcs);
	    newCluster.setID(nextClusterId++);
	    return newCluster;
	  }

	  // adds the remaining opened nodes containing the MCS to the cluster
	  private void expandCluster(MBaseNode cluster, Molecule mcs, ChemicalFingerprint mcsCF) {
		// Starts at 2 for the pair that formed the cluster.
		int elementCount = 2;
		long t0 = System.currentTimeMillis();
	    for (int i=0; i<openedNodes.size(); i++) {
	    	if (!simMatr.isDeleted(i)) {
		        ChemicalFingerprint cfi = cfps[i];
		        if (mcsCF.isSubSetOf(cfi)) {
		          MBaseNode n =
		            openedNodes.get(i);
		          Molecule m = n.getMolecule();
		          initSearchers();
		          ssSearch.setQuery(mcs);
		          ssSearch.setTarget(m);
		          
		          boolean sssfound = ssSearch.hasNextHit();
		          sssCalls++;
		          
		          if (sssfound) {
		            clusters.addNode(cluster, n);
		            openedNodesCount--;
		            simMatr.deleteItem(i);
		            sssOK++;
		            elementCount++;
		          }
		        }
	    	}
	      }
	    synchronized (avgClusterSize) {
		    // Halves the weight of history on each cluster. For example, an average of 2 and a
		    // cluster of 5 elements give (2 + 5) / 2 = 3.
		    avgClusterSize[0] = (avgClusterSize[0] + elementCount)/2;
		  }
	    long t1 = System.currentTimeMillis();
	    updateTimeStatistics(SSS_TIME, t0, t1);
	  }

	  private void initSimilars() throws MDGeneratorException {
	    long t0 = System.currentTimeMillis();
	    simMatr.clear();
	
	    for (int i=0; i<this.openedNodes.size(); i++) {
	      MBaseNode n =
	        openedNodes.get(i);
	      simMatr.addMolecule((StaticMolecule)n.getContent(), cfps[i]);
	    }
	    long t1 = System.currentTimeMillis();
	    updateTimeStatistics(SIMILARITY_CALC_TIME, t0, t1);
	  }

	  
	  private void updateTimeStatistics(int which, long start, long stop) {
		    timeTotal[which] += stop-start;
		    timeStat[which] += stop-start;
		
		    if(++samplingCount[which] == samplingFreq[which]) {
		      synchronized (unitTime) {
		        // New unit time is the mean of the old unit time and the sample average, in
		        // integer arithmetic. For example, with unitTime 300 and 50 MCS samples totalling
		        // 20000 ms, (300 + 400) / 2 = 350.
		        unitTime[which] = ((int)(unitTime[which] +
		                                      timeStat[which]/samplingFreq[which])/2);
		        // Components whose unit time drops below 10 ms double their sampling frequency, so
		        // cheap components are re-averaged less and less often.
		        if (unitTime[which] < 10) samplingFreq[which] *= 2;
		
		        timeStat[which] = 0;
		        samplingCount[which] = 0; // restart
		      }
		    }
		  }

	  
	  void dump(){
		System.out.println("==== dump ====");
		System.out.println("clusters: "+clusters); 
		System.out.println("openednodes: "+openedNodes); 
		System.out.println("newnodes" + newNodes);
	
		System.out.println(""); 
		System.out.println("levelCount: " + levelCount);
		System.out.println("nextClusterId: " + nextClusterId);
	    System.out.println("\n==== dump ====");  
	  }
	  
////////////////////////////////////////////////////////////////////////////////////
//	  STATIC/CMDLINE STUFF
////////////////////////////////////////////////////////////////////////////////////
	
	  private static final String NL = System.getProperty("line.separator");
	
	  private static final String PrgName = "Library MCS";
	  private static final String PrgHeader =
	    NL + PrgName + " - " + "Maximum Common Substructure Clustering " + JKlustor.version + ", " +
	    "(C) 2006-2016 Example Labs" + NL;
	  private static final String UsageInfo =
	    PrgHeader + 
	    "Clusters input structure with respect to shared common substructures." + NL +
	    "" + NL +
	    "Usage: " + PrgName + " [input file] [options] " + NL +
	    "" + NL +
	    "Options: " + NL +
	    "  -h, --help                   this help message" + NL +
	    "  -v, --verbose                progres monitoring and other messages" + NL +
	    "  -n, --normal                 close approximation of the MCS" + NL +
	    "  -f, --fast                   faster MCS recognition, which can be slightly" + NL +
	    "                               less accurate (default)" + NL +
	    "  -s, --minMCS <size>          integer value specifying the MCS size " + NL +
	    "                               where clustering terminates" + NL +
	    "  -m, --match (a|b|c|r|i) (+|-)turns matching contraints on (+), off (-)" + NL +
	    "                               for atom types (a), bond types (b), " + NL +
	    "                               formal charges (c), radicals (r)" + NL +
	    "                               and isotopes (i)" + NL +
	    "  -o, --output <filename>      SDF output file, terminal if -o omitted" + NL +
	    "  -o, --output CSV <filename>  CSV output file" + NL +
	    "  -r, --report                 generate report (cluster statistics)" + NL +
	    "" + NL +
	    "";
	
	  
	  // INIT 
	  private static int OUTPUT_CSV = 1;
	  private static int OUTPUT_SDF = 2;
	
	  private static int outputType = OUTPUT_SDF;
	  
	  private static LibraryMCS libMCS = new LibraryMCS();
	
	  private static String outputFileName;
	  private static boolean verbose = false;
	  private static boolean report = false;
	  private static boolean diag = false;

	  
	  public static void main(String[] args) {
		  Log log = LogFactory.getLog(LibraryMCS.class);
	    if (log.isDebugEnabled())
	    	log.debug("main()");
	
	    // With no arguments the GUI is started instead.
	    if(args.length == 0) {
	      JKlustor.main(args);
	      return;
	    }
	
	    CmdLine cmdLine = new CmdLine(args);
	    processCmdLine(cmdLine);
	    String inputFileName = cmdLine.getUnused();
	
	    JKlustorImport jci = new JKlustorImport(libMCS, libMCS.clusters);
	    try {
	    	if (log.isDebugEnabled())
	    		log.debug("Reading structures from " + inputFileName);
	    	if (verbose)
	    		System.out.print( "Reading structures from " + inputFileName + " ... ");
	    	jci.readStructures(JKlustorImport.getInputStream(inputFileName, false));
	    	if (verbose)
	    		System.out.println( "done.");
	
	    	if (log.isDebugEnabled())
	    		log.debug("Start clustering. ");
	    	if (verbose)
	    		System.out.print( "Clustering ... ");

	    	long startTime = System.currentTimeMillis();
	    	libMCS.search();
	    	long endTime = System.currentTimeMillis();
		
	    	if (verbose)
	    		System.out.println( "done.");
	
	    	writeOutput();

	    	if (log.isDebugEnabled()){
	    		log.debug("Cluster count: " + libMCS.getTotalClusterCount());
	    		log.debug("Top level cluster count: " + libMCS.getTopLevelClusterCount());
	    		log.debug("Level count: " + libMCS.getLevelCount());
	    	}
	
	    	if (report){
	    		System.out.println("Cluster count: " + libMCS.getTotalClusterCount());
	    		System.out.println("Top level cluster count: " + libMCS.getTopLevelClusterCount());
	    		System.out.println("Level count: " + libMCS.getLevelCount());
	    	}
	
	    	if (diag){
	    		System.out.println(libMCS.getDiagnosticMessage());
	    		System.out.println("Total search time (real, not CPU!!!): " +
	    				(endTime - startTime));
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	  }
	
	  
	  private static void processCmdLine(CmdLine cmdLine) {	
	    if (cmdLine.exists('h', "help")) {
	      System.out.println(UsageInfo);
	      // Printing help always ends the program with status -1.
	      System.exit(-1);
	    }
	
	    if (cmdLine.find('f', "fast") != -1)
	      libMCS.setMCSMode(SearchMode.FAST);
	    else if (cmdLine.find('n', "normal") != -1)
	      libMCS.setMCSMode(SearchMode.NORMAL);
	  
	    int minMCSPos = cmdLine.find('s', "minMCS", 1);
	    if (minMCSPos != -1)
	      libMCS.setMinimumMCSSize(cmdLine.getInt(minMCSPos +1)); // after the -s/--minMCS
	    
	    int matchPos = cmdLine.find('m', "match", 1);
	    // Every -m option is applied in turn; the loop ends when find returns -1.
	    while (matchPos != -1) {
	      String type = cmdLine.getString(matchPos+1); // -m--a/b/c...
	      // Each -m value needs at least two characters: a property letter, then '+' to enable;
	      // any other second character disables.
	      if (type.charAt(0) == 'a')
	        libMCS.setAtomTypeMatch(type.charAt(1) == '+' ? true : false);
	      else if (type.charAt(0) == 'b')
		    libMCS.setBondTypeMatch(type.charAt(1) == '+' ? true : false);
	      else if (type.charAt(0) == 'c')
		    libMCS.setChargeMatch(type.charAt(1) == '+' ? true : false);
	      else if (type.charAt(0) == 'r')
		    libMCS.setRadicalMatch(type.charAt(1) == '+' ? true : false);
	      else if (type.charAt(0) == 'i')
		    libMCS.setIsotopeMatch(type.charAt(1) == '+' ? true : false);
	
	      matchPos = cmdLine.find('m', "match", 1);
	    }
	
	    int ofPos = cmdLine.find('o', "output", 1, 3);
	    if (ofPos != -1){
	    	// Two parameters mean a type then a filename, as in "CSV out.csv". An unknown type
	    	// keeps the current output type.
	    	if (cmdLine.getParamCount(ofPos) == 2){
	    		String ot = cmdLine.getString(ofPos + 1);
	    		if (ot.equalsIgnoreCase("CSV"))
	    			outputType = OUTPUT_CSV;
	    		else if (ot.equalsIgnoreCase("SDF"))
	    			outputType = OUTPUT_SDF;

	    		outputFileName = cmdLine.getString(ofPos + 2);
	    	}else{
	    		outputFileName = cmdLine.getString(ofPos + 1);
	    	}
	    }
	    
	    verbose = cmdLine.exists('v', "verbose");
	    report = cmdLine.exists('r', "report");
	    diag = cmdLine.exists('d', "diag");
	  }
	
	  private static void writeOutput() throws Exception{
		if (verbose)
			System.out.print("Writing output ... ");
	    if (outputFileName != null){
	    	OutputStream out = new FileOutputStream( new File(outputFileName));
	    	writeOutputTo(out);
	    	out.close();
	    }else
	    	writeOutputTo(System.out);
		
	    if (verbose)
	    	System.out.println("done.");    	
	  }
	  
	  private static void writeOutputTo(OutputStream out) throws Exception{
		  if (outputType == OUTPUT_SDF)
			  writeSDFOutput(out);
		  else
			  writeCSVOutput(out);
	  }
	  
	  private static void writeSDFOutput(OutputStream out) throws Exception{
		  MolExporter mo = new MolExporter(new BufferedOutputStream(out), 
				  outputType == OUTPUT_SDF?"sdf":"smiles");
		  ClusterEnumerator results = libMCS.getClusterEnumerator(true);
	      while (results.hasNext()) {
	    	  mo.write(results.next());
	      }
	      // flushed, not closed: out may be System.out; writeOutput closes an output file
	      mo.close(MolExporter.C_FLUSH_STREAM);
	  }
	  
	/**
	 * One level per dot-separated part, so "1.2.3" gives 3.
	 */
	private static int levelCount(String hierId) {
			int lc = 1;
			for (int i = 0; i < hierId.length(); i++)
				if (hierId.charAt(i) == '.')
					lc++;
			return lc;
	}

	  private static void writeCSVOutput(OutputStream out) throws Exception{
		  PrintStream outs = new PrintStream(out);
		  int levelCount = libMCS.getLevelCount();
		  // One running counter per level. Every HierarchyID level must be at most
		  // getLevelCount().
		  int[] counters = new int[levelCount];
		  ClusterEnumerator results = libMCS.getClusterEnumerator(false);
	      while (results.hasNext()) {
	    	  Molecule m = results.next();
	    	  String hierId = (String) m.getPropertyObject("HierarchyID");
	    	  int level = levelCount(hierId);
	    	  
	    	  counters[level - 1]++;
	    	  outs.println(MolExporter.exportToFormat(m, "smiles") + "," + 
	    			  level + "," + counters[level - 1]);
	      }
	      outs.flush();
	  }
}
