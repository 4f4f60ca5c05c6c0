/*
 * Predicts metabolites of a substrate by growing a tree of Metabolite nodes breadth-first, one
 * generation at a time: MetaboliteEnumerator applies the biotransformation library to a node,
 * MetaboliteCalculator scores its children, and classifyChildren marks each child DORMANT (to be
 * expanded) or EXTINCT (dropped). The root, the per-key cache of expanded nodes, the conditions
 * and the limits are shared by all calls, so setSubstrate (which calls reset) must come before
 * enumerate, and setReactions forces initialize to run again. A tree can be flattened with save
 * and rebuilt with load, and calculateGlobals ranks nodes by global accumulation. The main method
 * runs this flow for each input substrate and writes the results to one stream or to one file per
 * substrate.
 */
package beldetia.metabolism;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.io.MPropHandler;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.DesEncrypter;
import beldetia.util.progress.Event;
import beldetia.util.progress.ProgressEventObject;
import beldetia.util.progress.ProgressPrinter;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class for in silico metabolism predictions.
 * <pre>
 * java beldetia.metabolism.Metabolizer [options] &lt;input&gt;
 *
 * -v, --verbose                   verbose mode printing detailed log and time results on the console
 * -r, --reactions                 biotransformation library file name, BeldeTia's human phase one library is used if not specified
 * -s, --scale                     the sensitivity of calculations for rank difference
 * -x, --exhaustive                exhaustive enumeration method producing minor metabolites as well
 * -g, --global                    return metabolites sorted by global accumulation order (likelihood)
 * -gn, --global-number-limit      the maximum number of global metabolites to return, zero means all
 * -ga, --global-accummulation-limit The minimum global accumulation of the metabolites to return, zero or negative value means no filtering
 * -ce, --exclude-condition        metabolites fulfilling this Chemical Terms expression are ignored
 * -ct, --termination-condition    metabolites fulfilling this Chemical Terms expression are not enumerated further
 * -rid, --reaction-id-field       the name of the field containing the unique reaction identifier
 * -sid, --substrate-id-field      the name of the field containing the unique substrate identifier
 * -from, --from-substrate         enumeration starts with the substrate having this identifier
 * -to, --to-substrate             enumeration stops after the substrate having this identifier
 * -l, --likely                    metabolites with higher global accumulation are considered likely
 * -u, --unlikely                  metabolites with lower global accumulation value are considered unlikely
 * -lg, --generation-limit         maximum number of generations
 * -lp, --population-limit         maximum number of metabolites, when reached further generations are not enumerated
 * -lf, --fast_mode-limit          when not in exhaustive mode, metabolites below this relative formation, are ignored, value 0.1 means 10% of the highest rate from the same parent compound
 * -m, --multi                     multiple substrates outputs to multiple files
 * -o, --output                    output file name, or directory name in case of multiple substrates
 * -f, --output-format             output file format
 * -t, --output-type               output type, molecule for metabolite output, reaction for biotransformation output
 * -d, --decimals                  store indicators as percentage values with the given number of decimal digits, no limit when negative
 * -err, --ignore-errors           continues enumeration with the next substrate upon an import error
 * -h, --help                      prints this help message
 * </pre>
 */
public class Metabolizer {

	
	/**
	 * Default rank-difference sensitivity, passed to MetaboliteCalculator; initialize also forces
	 * it whenever the built-in library has to be loaded.
	 */
	public static final int DEFAULT_SCALE = 7;
	/**
	 * Fraction of the strongest sibling's formation below which a child is dropped in
	 * non-exhaustive mode; 0.1 keeps children reaching at least 10% of the top rate.
	 */
	public static final double DEFAULT_FASTMODELIMIT = 0.1;
	public static final double DEFAULT_LIKELYLIMIT = 0.1;
	public static final double DEFAULT_UNLIKELYLIMIT = 0.001;
	/**
	 * Classpath resource read by importEncryptedReactions when no reaction list has been supplied.
	 */
	private static final String DEFAULT_LIBRARY = "/beldetia/metabolism/biolib.enc";
    
    /**
     * Command-line options filled by JCommander; the class is non-static, so main creates it
     * through an existing Metabolizer instance.
     */
    private class Parameters {

        @Parameter(names = {"-v", "--verbose"}, required = false, description = "verbose mode printing detailed log and time results on the console")
        boolean verbose = false;

        @Parameter(names = {"-r", "--reactions"}, required = false, description = "biotransformation library file name, BeldeTia's human phase one library is used if not specified")
        String reactionFileName = null;

        @Parameter(names = {"-s", "--scale"}, required = false, description = "the sensitivity of calculations for rank difference")
        int scale = DEFAULT_SCALE;
        
        @Parameter(names = {"-x", "--exhaustive"}, required = false, description = "exhaustive enumeration method producing minor metabolites as well")
        boolean exhaustive = false;

        @Parameter(names = {"-g", "--global"}, required = false, description = "return metabolites sorted by global accumulation order (likelihood)")
        boolean global = false;

        @Parameter(names = {"-gn", "--global-number-limit"}, required = false, description = "the maximum number of global metabolites to return, zero means all")
        int numberLimit = 0;

        @Parameter(names = {"-ga", "--global-accummulation-limit"}, required = false, description = "The minimum global accumulation of the metabolites to return, zero or negative value means no filtering")
        double accumulationLimit = -1.0;

        @Parameter(names = {"-ce", "--exclude-condition"}, required = false, description = "metabolites fulfilling this Chemical Terms expression are ignored")
        String excludeCondition = null;

        @Parameter(names = {"-ct", "--termination-condition"}, required = false, description = "metabolites fulfilling this Chemical Terms expression are not enumerated further")
        String terminationCondition = null;

        @Parameter(names = {"-rid", "--reaction-id-field"}, required = false, description = "the name of the field containing the unique reaction identifier")
        String reactionIDField = "Synthesis Code";

        @Parameter(names = {"-sid", "--substrate-id-field"}, required = false, description = "the name of the field containing the unique substrate identifier")
        String substrateIDField = "Synthesis Code";

        @Parameter(names = {"-from", "--from-substrate"}, required = false, description = "enumeration starts with the substrate having this identifier")
        String fromSubstrate = null;

        @Parameter(names = {"-to", "--to-substrate"}, required = false, description = "enumeration stops after the substrate having this identifier")
        String toSubstrate = null;

        @Parameter(names = {"-l", "--likely"}, required = false, description = "metabolites with higher global accumulation are considered likely")
        double likelyLimit = DEFAULT_LIKELYLIMIT;

        @Parameter(names = {"-u", "--unlikely"}, required = false, description = "metabolites with lower global accumulation value are considered unlikely")
        double unlikelyLimit = DEFAULT_UNLIKELYLIMIT;
        
        @Parameter(names = {"-lg", "--generation-limit"}, required = false, description = "maximum number of generations")
        int generationLimit = 1;

        @Parameter(names = {"-lp", "--population-limit"}, required = false, description = "maximum number of metabolites, when reached further generations are not enumerated")
        int populationLimit = 0;

        /**
         * Hidden from the usage listing, but still parsed like the other options.
         */
        @Parameter(names = {"-lph", "--phase-limit"}, hidden=true, required = false, description = "biotransformations beyond this phase are not processed")
        int phaseLimit = 1;

        @Parameter(names = {"-lf", "--fast_mode-limit"}, required = false, description = "when not in exhaustive mode, metabolites below this relative formation, are ignored, value 0.1 means 10% of the highest rate from the same parent compound")
        double fastModeLimit = DEFAULT_FASTMODELIMIT;

        @Parameter(names = {"-m", "--multi"}, required = false, description = "multiple substrates outputs to multiple files")
        boolean multiOutput = false;

        @Parameter(names = {"-o", "--output"}, required = false, description = "output file name, or directory name in case of multiple substrates")
        String output = null;

        @Parameter(names = {"-f", "--output-format"}, required = false, description = "output file format")
        String format = "smiles:T*";

        @Parameter(names = {"-t", "--output-type"}, required = false, description = "output type, molecule for metabolite output, reaction for biotransformation output")
        String outputType = "molecule";

        /**
         * Passed to toMolecule and toReaction for every exported indicator.
         */
        @Parameter(names = {"-d", "--decimals"}, required = false, description = "store indicators as percentage values with the given number of decimal digits, no limit when negative")
        int decimals = 3;

        @Parameter(names = {"-err", "--ignore-errors"}, required = false, description = "continues enumeration with the next substrate upon an import error")
        boolean ignoreErrors = false;

        @Parameter(names = {"-h", "--help"}, help = true, description = "prints this help message")
        boolean help;

        /**
         * Unnamed arguments, read through MoleculeInputIterator; JCommander rejects a command line
         * that gives none.
         */
        @Parameter(description = "input file names", required = true)
        List<String> input;
        
    }
    
	/**
	 * Orders metabolites by ascending formation; callers wrap it in Collections.reverseOrder to
	 * put the highest formation first.
	 */
	public static class FormationComparator implements Comparator<Metabolite> {

		@Override
		public int compare(Metabolite metabolite1, Metabolite metabolite2) {
			return (Integer.valueOf(metabolite1.getFormation())).compareTo(metabolite2.getFormation());
		}

	}

    /**
     * Puts a parentless metabolite (the root) below every other one, then compares global
     * accumulation and breaks ties with global production; under reverseOrder the root therefore
     * sorts last.
     */
    private static class GlobalAccumulationAndProductionComparator implements Comparator<Metabolite> {

        @Override
        public int compare(Metabolite metabolite1, Metabolite metabolite2) {
            if (metabolite1.getParent()==null) return -1;
            if (metabolite2.getParent()==null) return 1;
            int result = Double.compare(metabolite1.getGlobalAccumulation(), metabolite2.getGlobalAccumulation());
            if (result==0) result = Double.compare(metabolite1.getGlobalProduction(), metabolite2.getGlobalProduction());
            return result;
        }

    }

    /**
     * Cleared by setReactions so that the next enumerate rebuilds the calculator for the new
     * library and scale.
     */
    private boolean initialized = false;
    
	private Molecule substrate;
	
	/**
	 * Tree root created by reset from the current substrate; enumerate(), recalculate() and save()
	 * all start here.
	 */
	private Metabolite root; 

	private String substrateID;
	
	private int generationLimit = 1;

	private int populationLimit = 0;

	private double fastModeLimit = DEFAULT_FASTMODELIMIT;
	
	private double likelyLimit = DEFAULT_LIKELYLIMIT;

	private double unlikelyLimit = DEFAULT_UNLIKELYLIMIT;
	
	private boolean exhaustive;
	
	/**
	 * Created once and kept for the instance's lifetime; its reaction list decides whether
	 * initialize loads the built-in library.
	 */
	private MetaboliteEnumerator enumerator = new MetaboliteEnumerator();

	/**
	 * Cache of metabolites already expanded, keyed by getKey(); a later node with the same key
	 * copies the cached children instead of running the enumerator again. Cleared by reset.
	 */
	private HashMap<String, Metabolite> map = new HashMap<String, Metabolite>();
	
	private MetaboliteCalculator calculator;

	/**
	 * Scale given to the MetaboliteCalculator; set by setReactions and replaced with DEFAULT_SCALE
	 * when initialize falls back to the built-in library.
	 */
	private int scale;
	
    private FormationComparator comparator = new FormationComparator();

    /**
     * The raw expression text; classifyChildren tests this string for null or empty before it uses
     * excludeJEP.
     */
    private String excludeCondition;
    
    private ChemJEP excludeJEP;

    private String terminationCondition;
    
    private ChemJEP terminationJEP;
 
    /**
     * One context reused for every condition evaluation; it is set to the tested molecule just
     * before each evaluate_boolean call.
     */
    private MolContext molContext = new MolContext();
    
    /**
     * Worker count passed to the enumerator; setThreadCount(0) restores this processor-count
     * default.
     */
    private int threadCount = Runtime.getRuntime().availableProcessors();
    
    /**
     * Volatile so that a cancel() call from another thread is seen by the enumeration loop, which
     * clears it again when it stops.
     */
    private volatile boolean cancel;

    /**
     * Fired at every expanded metabolite, on cancellation and on completion; main attaches a
     * ProgressPrinter in verbose mode.
     */
    public Event<ProgressEventObject> progressEvent = new Event<ProgressEventObject>();
    
	/**
	 * Same as the three-argument form with no size limit and no accumulation filter.
	 */
	public List<Metabolite> calculateGlobals(Collection<Metabolite> metabolites) throws IOException, MetabolizerException  {
		return calculateGlobals(metabolites, 0, -1.0);
	}

	/**
	 * Has the calculator compute global values with the current likely and unlikely limits, then
	 * filters, sorts and truncates. A positive accumulationLimit keeps values at or above it, e.g.
	 * a limit of 0.05 keeps 0.05 and 0.2 and drops 0.01. Sorting puts the highest accumulation
	 * first. A positive sizeLimit then keeps at most that many, e.g. 3 of 10 gives the first
	 * three.
	 */
	public List<Metabolite> calculateGlobals(Collection<Metabolite> metabolites, int sizeLimit, double accumulationLimit) throws IOException, MetabolizerException  {
		List<Metabolite> result = calculator.calculateGlobals(metabolites, likelyLimit, unlikelyLimit);
		if (accumulationLimit>0.0) {
            List<Metabolite> list = new ArrayList<Metabolite>();
		    for (Metabolite m:result) if (m.getGlobalAccumulation()>=accumulationLimit) list.add(m);
		    result = list;
		}
		Collections.sort(result, Collections.reverseOrder(new GlobalAccumulationAndProductionComparator()));
		// subList returns a view backed by the sorted list.
		if (sizeLimit>0) result = result.subList(0, Math.min(sizeLimit, result.size()));
		return result;
	}
	
	/**
	 * Only sets the flag; enumerate checks it before taking each queued metabolite and returns the
	 * partial result.
	 */
	public void cancel() {
		cancel = true;
	}
	
	/**
	 * Decides which children of an expanded metabolite go on. A true termination condition,
	 * evaluated on the parent, marks every child EXTINCT. Otherwise a child matching the exclude
	 * condition becomes EXTINCT and any other non-ACTIVE child becomes DORMANT, so it is expanded
	 * when dequeued. Outside exhaustive mode, children below fastModeLimit times the top formation
	 * are marked EXTINCT as well.
	 */
	private void classifyChildren(Metabolite metabolite) throws ParseException {
		boolean terminated = false;
		if (terminationCondition!=null && !terminationCondition.isEmpty()) {
			molContext.setMolecule(metabolite.getMolecule());
			terminated = terminationJEP.evaluate_boolean(molContext);
		}
		// ACTIVE children keep their state here, so a node already expanded elsewhere is not
		// marked for expansion again.
		for (int i=0; i<metabolite.getChildCount(); i++) {
			Metabolite child = metabolite.getChild(i);
			if (terminated) {
				child.setState(Metabolite.State.EXTINCT);		
			}
			else if (excludeCondition!=null && !excludeCondition.isEmpty()) {
				molContext.setMolecule(child.getMolecule());
				if (excludeJEP.evaluate_boolean(molContext)) {
					child.setState(Metabolite.State.EXTINCT);
				}
				else if (child.getState()!=Metabolite.State.ACTIVE) {
					child.setState(Metabolite.State.DORMANT);
				}
			}
			else if (child.getState()!=Metabolite.State.ACTIVE) {
				child.setState(Metabolite.State.DORMANT);
			}				
		}	
		// Children are sorted by descending formation when expanded, so the first enabled,
		// non-extinct child carries the top rate.
		double topFormation = 0.0;
		// When the parent is terminated, topFormation stays 0.0, and the cut-off below then only
		// removes children with negative formation.
		if (!exhaustive && !terminated) {
			for (int i=0; i<metabolite.getChildCount(); i++) {
				Metabolite child = metabolite.getChild(i);
				if (child.isEnabled() && metabolite.getChild(i).getState()!=Metabolite.State.EXTINCT) {
					topFormation = metabolite.getChild(i).getFormation();
					break;
				}
			}
		}
		// Example: top formation 50 with fastModeLimit 0.1 gives a threshold of 5.0, so a child
		// with formation 4 becomes EXTINCT and one with 5 is kept.
		if (!exhaustive) {
			for (int i=0; i<metabolite.getChildCount(); i++) {
				Metabolite child = metabolite.getChild(i);
				if (child.getFormation()<topFormation*fastModeLimit) {
					child.setState(Metabolite.State.EXTINCT);	
				}
			}
		}		
	}
	
	/**
	 * Enumerates from the current root with the configured generation and population limits.
	 */
	public List<Metabolite> enumerate() throws ReactionException, MetabolizerException, IOException, ParseException, InterruptedException, ExecutionException {
		return enumerate(root, generationLimit);
	}

	public List<Metabolite> enumerate(Metabolite metabolite, int generations) throws MolFormatException, IOException, ParseException, MetabolizerException, ReactionException, InterruptedException, ExecutionException {
		return enumerate(metabolite, generations, populationLimit);
	}
	
	/**
	 * Breadth-first expansion from the given metabolite. Each dequeued DORMANT node is expanded,
	 * every node's children are classified, and non-extinct children of ACTIVE nodes are queued.
	 * Every dequeued node, the start included, is appended to the result in visiting order.
	 * Generations are counted relative to the start node, and a disabled start node is rejected.
	 * Initialization runs on the first call, or again after setReactions.
	 */
	public List<Metabolite> enumerate(Metabolite metabolite, int generations, int population) throws MolFormatException, IOException, ParseException, MetabolizerException, ReactionException, InterruptedException, ExecutionException {
		if (!metabolite.isEnabled()) throw new MetabolizerException("Enumeration error, the metabolite is disabled.");
		if (!initialized) {
			initialize();
		}
		List<Metabolite> result = new ArrayList<Metabolite>();
		Queue<Metabolite> q = new ArrayDeque<Metabolite>();
		int startGen = metabolite.getGeneration();
		q.add(metabolite);
		int c = 0, g = 0;
		double p = 0.0;
		// Last relative generation to process; it drops to the current one once the population
		// limit is exceeded.
		int lastgen = generations;
		while (!q.isEmpty()) {
			if (cancel) {
				// The flag is cleared so that a later enumerate runs normally; the nodes visited
				// so far are returned.
				cancel = false;
				progressEvent.fire(new ProgressEventObject(this, "cancelling enumeration of substrate " + substrateID + " at generation " + (startGen + g) + ", metabolite " + c, generations, p, true));
				return result;
			}
			Metabolite m = q.poll();
			g = m.getGeneration()-startGen;
			// Progress decay factor, where the integer division happens before the double
			// division. With 3 generations in fast mode, 30/5 = 6 gives decay 1 - 1/6 ≈ 0.833.
			// With 1 generation in exhaustive mode, 10/1 gives 0.9.
			double decay = 1.0 - (1.0 / ((generations * 10) / (exhaustive ? 1 : 5))); 
			// The first node beyond the last allowed generation ends the loop; g is stepped back
			// so that the completion message names the last generation processed.
			if (g>lastgen) {
				g--;
				break;
			}
			// The population limit does not cut the current generation short: e.g. with limit 100,
			// reaching 101 results in generation 2 sets lastgen to 2, so generation 2 finishes and
			// the first generation-3 node ends the loop.
			if (population>0 && result.size()>population) lastgen = g;
			if (m.getState()==Metabolite.State.DORMANT) {
				c++;
				// Progress approaches 1 geometrically, e.g. with decay 0.5 the third expanded
				// metabolite reports 1 - 0.125 = 0.875.
				p = 1.0 - Math.pow(decay, c);
				progressEvent.fire(new ProgressEventObject(this, "enumerating substrate " + substrateID + ", generation " + (startGen + g) + ", metabolite " + c, c, p, true));
				enumerateChildren(m);
			}
			// Runs for every dequeued node, so already-expanded ones also get their children
			// reclassified under the current conditions.
			classifyChildren(m);
			if (m.getState()==Metabolite.State.ACTIVE) {
				for (int i=0; i<m.getChildCount(); i++) {
					if (m.getChild(i).getState()!=Metabolite.State.EXTINCT) {
					    q.add(m.getChild(i));
					}
				}
			}
			result.add(m);
		}
		progressEvent.fire(new ProgressEventObject(this, "enumerating substrate " + substrateID + " completed, generation " + (startGen + g) + ", metabolite " + c, generations, 1.0));
		return result;
	}
	
	/**
	 * Expands one metabolite and marks it ACTIVE. On a cache miss it runs the enumerator with
	 * threadCount workers, computes indicators, sorts the children by descending formation and
	 * caches the node under its key. On a hit it rebuilds the cached node's children under this
	 * metabolite and recomputes the indicators.
	 */
	private void enumerateChildren(Metabolite metabolite) throws MetabolizerException, ParseException, ReactionException, IOException, InterruptedException, ExecutionException {
		String key = metabolite.getKey();
		Metabolite m = map.get(key);
		if (m==null) {
		    enumerator.setSubstrate(metabolite);
            enumerator.enumerate(threadCount);
            metabolite.setState(Metabolite.State.ACTIVE);
            calculator.calculateIndicators(metabolite);
            metabolite.sortChildren(Collections.reverseOrder(new FormationComparator()));
            map.put(key, metabolite);			
		}
		else {
			for (int i=0; i<m.getChildCount(); i++) {
				Metabolite child = m.getChild(i);
				// The molecule is cloned so that the copy's Synthesis Code can be rewritten
				// without touching the cached child.
				Molecule mol = child.getMolecule().cloneMolecule();
				String childCode = MPropHandler.convertToString(mol.properties(), "Synthesis Code");
				String newParentCode = MPropHandler.convertToString(metabolite.getMolecule().properties(), "Synthesis Code");
				int openIndex = childCode.indexOf('(');
				int closeIndex = childCode.lastIndexOf(')'); 
				// The text between the child code's first '(' and last ')' is replaced with the
				// new parent's code, e.g. child "R12(S1)" under parent "R3(S2)" becomes
				// "R12(R3(S2))".
				childCode = childCode.substring(0, openIndex+1) + newParentCode + childCode.substring(closeIndex);
				mol.setProperty("Synthesis Code", childCode);
				// The copy keeps the reaction ID and phase of the cached child; the object is not
				// stored here, and only the parent argument ties it to this metabolite.
				new Metabolite(mol, metabolite, child.getReactionID(), child.getPhase());
			}
			metabolite.setState(Metabolite.State.ACTIVE);
			calculator.calculateIndicators(metabolite);
		}
	}
	
	/**
	 * Describes the reactions currently loaded in the enumerator, or the built-in library when
	 * none are loaded.
	 */
	public final List<BiotransformationInfo> getBiotransformationInfo() throws MolFormatException {
		return getBiotransformationInfo(enumerator.getReactions());
	}
	
	public final List<BiotransformationInfo> getBiotransformationInfo(List<RxnMolecule> reactions) throws MolFormatException {
		List<RxnMolecule> lib = reactions;
		// A null list means no library was set, so the built-in one is read; a read failure is
		// printed and yields an empty result.
		if (lib==null) {
			try {
				lib = importEncryptedReactions(DEFAULT_LIBRARY);
			} catch (IOException e) {
				e.printStackTrace();
				// the built-in library cannot be read: it gives no entries
				lib = Collections.emptyList();
			}
		}
		List<BiotransformationInfo> result = new ArrayList<BiotransformationInfo>(lib.size());
		for (RxnMolecule r:lib) {
			BiotransformationInfo b = BiotransformationInfo.create(r);
			result.add(b);
		}		
		return result;
	}
	
	public String getExcludeCondition() {
		return excludeCondition;
	}	
	
	public double getFastModeLimit() {
		return fastModeLimit;
	}

	public double getLikelyLimit() {
		return likelyLimit;
	}

	public int getGenerationLimit() {
		return generationLimit;
	}

	public int getPopulationLimit() {
		return populationLimit;
	}

	public Metabolite getRoot() {
		return root;
	}

	public Molecule getSubstrate() {
		return substrate;
	}

	public String getTerminationCondition() {
		return terminationCondition;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public double getUnlikelyLimit() {
		return unlikelyLimit;
	}
	
	/**
	 * Loads the built-in library with DEFAULT_SCALE when no reactions were set, which overrides
	 * any scale given earlier. It then prepares the enumerator and builds a new calculator over
	 * the same reaction list. enumerate calls this lazily, and main calls it directly to report
	 * its progress.
	 */
	public void initialize() throws MolFormatException, IOException, ParseException, MetabolizerException, ReactionException {
		if (enumerator.getReactions()==null) {
			enumerator.setReactions(importEncryptedReactions(DEFAULT_LIBRARY));
			scale = DEFAULT_SCALE;		    
		}
		enumerator.initialize();
		calculator = new MetaboliteCalculator(enumerator.getReactions(), scale);
		initialized = true;
	}
	
	public boolean isExhaustive() {
		return exhaustive;
	}

	/**
	 * Rebuilds a tree from molecules in the layout written by save. The first molecule must have
	 * Generation "0"; it becomes the substrate, and setSubstrate replaces the root and clears the
	 * cache. Every later molecule's parent must appear earlier and be ACTIVE, because only ACTIVE
	 * nodes are registered as parents and returned. Indicators are read from the molecule
	 * properties.
	 */
	public List<Metabolite> load(List<Molecule> molecules) throws MetabolizerException, IOException {
		List<Metabolite> result = new ArrayList<Metabolite>();
		// Local map from Synthesis Code to metabolite, separate from the expansion cache field of
		// the same name.
		HashMap<String, Metabolite> map = new HashMap<String, Metabolite>();
		boolean hasGlobals = false;
		boolean hasLimit = false;
		for (Molecule mol:molecules) {
			String code = MPropHandler.convertToString(mol.properties(), "Synthesis Code");
			if (result.size()==0) {
				if (!"0".equals(MPropHandler.convertToString(mol.properties(), "Generation"))) {
                    throw new MetabolizerException("Missing substrate.");
				}
			    setSubstrate(mol, code);
			}
			String parentKey = null;
			if (result.size()>0) {
                // The parent key is the text between the first '(' and the last ')', e.g.
                // "R12(R3(S1))" gives parent "R3(S1)".
                parentKey = code.substring(code.indexOf('(')+1, code.lastIndexOf(')'));
                if (map.get(parentKey)==null) {
                    throw new MetabolizerException("Missing parent: " + parentKey);
                }
			}
			String rid = null;
			if (code.contains("(")) {
			    // The reaction ID is the text before the first '(', "R12" in the example above;
			    // every metabolite except the substrate must name a biotransformation known to the
			    // calculator.
			    rid = code.substring(0, code.indexOf('('));
			}
			if (result.size()>0 && (rid==null || !calculator.biotransformationExists(rid))) {
				throw new MetabolizerException("Unknown biotransformation: " + rid);
			}
			int phase = 0;
			String ph = MPropHandler.convertToString(mol.properties(), "Phase");
			if (ph!=null) phase = Integer.parseInt(ph);
			Metabolite met;
			// The substrate reuses the root created by setSubstrate instead of a new node.
			if (result.size()==0) met = root;
			else met = new Metabolite(mol, map.get(parentKey), rid, phase);
			String enabled = MPropHandler.convertToString(mol.properties(), "Enabled");
			if ("false".equalsIgnoreCase(enabled)) {
				met.setEnabled(false);
			}
			String state = MPropHandler.convertToString(mol.properties(), "State");
			// A missing State means ACTIVE; any other text must match a State name after trimming
			// and upper-casing, or valueOf throws IllegalArgumentException. Likelihood below
			// follows the same rule, with UNKNOWN as its default.
			if (state==null) met.setState(Metabolite.State.ACTIVE);
			else {
				Metabolite.State st = Metabolite.State.valueOf(state.trim().toUpperCase());
                met.setState(st);
			}
			String likelihood = MPropHandler.convertToString(mol.properties(), "Likelihood");
			if (likelihood==null) met.setLikelihood(Metabolite.Likelihood.UNKNOWN);
			else {
				Metabolite.Likelihood lh = Metabolite.Likelihood.valueOf(likelihood.trim().toUpperCase());
                met.setLikelihood(lh);
			}
			if (met.getState()==Metabolite.State.ACTIVE) {
				result.add(met);
				map.put(code, met);
			}
			String prop = MPropHandler.convertToString(mol.properties(), "Sensitivity");
			if (prop!=null) {
				// Expects a bracketed list such as "[3, 0, 5]"; the items are split on ", " and
				// stored by position.
				prop = prop.substring(prop.indexOf('[')+1,prop.lastIndexOf(']'));
				String[] split = prop.split(", ");
				for (int i=0; i<split.length; i++) met.setSensitivity(i, Integer.parseInt(split[i]));
			}
			prop = MPropHandler.convertToString(mol.properties(), "Formation");
			if (prop!=null) met.setFormation(Integer.parseInt(prop));
			prop = MPropHandler.convertToString(mol.properties(), "Degradation");
			if (prop!=null) {
				met.setDegradation(Integer.parseInt(prop));
				// Transmissivity is degradation over formation, capped at 1, and is 1.0 when
				// formation is zero or negative.
				met.setTransmissivity(met.getFormation()>0 ? Math.min(met.getDegradation()/met.getFormation(), 1) : 1.0);
			}
			prop = MPropHandler.convertToString(mol.properties(), "Production");
			if (prop!=null) {
				prop = prop.trim();
				// Percent text is converted to a fraction, e.g. "12.5%" gives 0.125. Text starting
				// with "<" is not parsed, and it sets hasLimit so that the indicators are
				// recomputed after loading.
				if (prop.endsWith("%")) prop = prop.substring(0, prop.length()-1);
				if (!prop.startsWith("<")) met.setProduction(Double.parseDouble(prop) / 100.0);
				else hasLimit = true;
			}
			prop = MPropHandler.convertToString(mol.properties(), "Accumulation");
			if (prop!=null) {
				prop = prop.trim();
				if (prop.endsWith("%")) prop = prop.substring(0, prop.length()-1);
				if (!prop.startsWith("<")) met.setAccumulation(Double.parseDouble(prop) / 100.0);
				else hasLimit = true;
			}		
			prop = MPropHandler.convertToString(mol.properties(), "Global Formation");
			if (prop!=null) {
				hasGlobals = true;
				met.setGlobalFormation(Integer.parseInt(prop));
			}
			prop = MPropHandler.convertToString(mol.properties(), "Global Production");
			if (prop!=null) {
				prop = prop.trim();
				if (prop.endsWith("%")) prop = prop.substring(0, prop.length()-1);
				if (!prop.startsWith("<")) met.setGlobalProduction(Double.parseDouble(prop) / 100.0);
				else hasLimit = true;
			}
			prop = MPropHandler.convertToString(mol.properties(), "Global Accumulation");
			if (prop!=null) {
				prop = prop.trim();
				if (prop.endsWith("%")) prop = prop.substring(0, prop.length()-1);
				if (!prop.startsWith("<")) met.setGlobalAccumulation(Double.parseDouble(prop) / 100.0);
				else hasLimit = true;
			}
		}
		// Recomputes every indicator from the root when any stored value could not be parsed back.
		if (hasLimit) recalculate();
		// When globals were stored, metabolites with equal getKey() are linked both ways as
		// duplicates; only the first one seen stays in the map, and each later one is linked to
		// it.
		if (hasGlobals) {
            map.clear();
            for (Metabolite metabolite:result) {
                String key = metabolite.getKey();
                Metabolite m = map.get(key);
                if (m==null) {
                    map.put(key, metabolite);
                }
                else  {
                	m.registerDuplicate(metabolite);
                	metabolite.registerDuplicate(m);
                }
            }
        }
		return result;
	}
	
	public void recalculate() {
		recalculate(root);
	}
	
	/**
	 * Recomputes the indicators depth-first, re-sorting each node's children by descending
	 * formation; only ACTIVE children are descended into.
	 */
	public void recalculate(Metabolite metabolite) {		
		calculator.calculateIndicators(metabolite);
		metabolite.sortChildren(Collections.reverseOrder(comparator));
		for (int i=0; i<metabolite.getChildCount(); i++) {
            Metabolite child = metabolite.getChild(i);
            if (child.getState()==Metabolite.State.ACTIVE) {
			    recalculate(metabolite.getChild(i));
            }
		}
	}
	
	/**
	 * Clears the expansion cache and the enumerator and starts a new root from the current
	 * substrate, with no parent or reaction and phase 0; any earlier tree is no longer referenced
	 * here.
	 */
	public Metabolite reset() throws MetabolizerException {
		map.clear();
		enumerator.reset();
		root = new Metabolite(substrate, null, null, 0);
		cancel = false;
		return root;
	}

	/**
	 * Restores the enumeration options to one generation, no population limit, fast mode and no
	 * conditions; the fast mode, likely and unlikely limits and the thread count keep their
	 * values.
	 */
	public void resetSettings() throws ParseException {
		setExhaustive(false);
		setGenerationLimit(1);
		setPopulationLimit(0);
		setExcludeCondition(null);
		setTerminationCondition(null);
		cancel = false;
	}

	/**
	 * Flattens the whole tree breadth-first, whatever each node's state, so every parent precedes
	 * its children as load requires.
	 */
	public List<Molecule> save(int decimals) {
		List<Molecule> result = new ArrayList<Molecule>();
		Queue<Metabolite> q = new ArrayDeque<Metabolite>();
		q.add(root);
		while (!q.isEmpty()) {
			Metabolite m = q.poll();
			for (int i=0; i<m.getChildCount(); i++) q.add(m.getChild(i));
			result.add(m.toMolecule(decimals));
		}
        return result;
	}

	/**
	 * A null or blank expression clears the compiled condition; otherwise the expression is
	 * compiled against MolContext and a ParseException leaves both fields unchanged. The raw text
	 * is stored in either case.
	 */
	public void setExcludeCondition(String expression) throws ParseException {
		if (expression!=null && !expression.trim().equals("")) {
            Evaluator evaluator = new Evaluator();
            excludeJEP = evaluator.compile(expression, MolContext.class);			
		}
		else excludeJEP = null;
		excludeCondition = expression;
	}
	
	public void setExhaustive(boolean value) {
		exhaustive = value;
	}
	
	public void setFastModeLimit(double value) {
		// Accepts the closed range 0 to 1; 0 keeps every child and 1 keeps only those equal to the
		// top formation.
		if (value<0 || value>1) throw new IllegalArgumentException("Fast mode limit must be between 0 and 1.");
		fastModeLimit = value;
	}
	
	public void setLikelyLimit(double value) {
		// Checked against the current unlikely limit, so the order of updates matters. With the
		// defaults 0.1 and 0.001, setting likely to 0.0005 fails until unlikely is lowered first.
		if (value<unlikelyLimit || value>1) throw new IllegalArgumentException("Likely limit must be between unlikely limit and 1.");
		this.likelyLimit = value;
	}
		
	public void setGenerationLimit(int value) {
		if (value<1) throw new IllegalArgumentException("Generation limit must be greater than zero.");
		this.generationLimit = value;
	}

	public void setPopulationLimit(int value) {
		if (value<0) throw new IllegalArgumentException("Population limit must be a positive number or zero.");
		this.populationLimit = value;
	}
	
	public void setReactions(List<RxnMolecule> reactions) throws MetabolizerException {
		setReactions(reactions, DEFAULT_SCALE);
	}

	/**
	 * Stores the scale and library and clears the initialized flag; the new calculator is built at
	 * the next initialize.
	 */
	public void setReactions(List<RxnMolecule> reactions, int scale) throws MetabolizerException {
		this.scale = scale;
		enumerator.setReactions(reactions);
		initialized = false;
	}
	
	/**
	 * Writes the identifier into the substrate's Synthesis Code property, which child codes embed,
	 * and then calls reset, which discards the current tree.
	 */
	public void setSubstrate(Molecule substrate, String identifier) throws MetabolizerException {
		this.substrate = substrate;
		this.substrateID = identifier;
		this.substrate.setPropertyObject("Synthesis Code", identifier);
		reset();
	}

	public void setTerminationCondition(String expression) throws ParseException {
		if (expression!=null && !expression.trim().equals("")) {
            Evaluator evaluator = new Evaluator();
			terminationJEP = evaluator.compile(expression, MolContext.class);			
		}
		else terminationJEP = null;
		terminationCondition = expression;
	}
	
	/**
	 * Zero selects the processor count; any other value, negative ones included, is stored as
	 * given.
	 */
	public void setThreadCount(int value) {
		if (value==0) threadCount = Runtime.getRuntime().availableProcessors();
		else threadCount = value;
	}
	
	public void setUnlikelyLimit(double value) {
		if (value<0 || value>likelyLimit) throw new IllegalArgumentException("Unlikely limit must be between 0 and likely limit.");
		this.unlikelyLimit = value;
	}
	
	/**
	 * Converts each metabolite with the given number of decimals, keeping the list order.
	 */
	public static List<Molecule> exportMetabolites(List<Metabolite> metabolites, int decimals) throws MolFormatException {
		List<Molecule> result = new ArrayList<Molecule>();
		for (Metabolite met:metabolites) result.add(met.toMolecule(decimals));
		return result;
	}

	public static List<RxnMolecule> exportTransformations(List<Metabolite> metabolites, int decimals) throws MolFormatException {
		List<RxnMolecule> result = new ArrayList<RxnMolecule>();
		for (Metabolite met:metabolites) result.add(met.toReaction(decimals));
		return result;
	}
	
	/**
	 * Reads the built-in library. Each byte of every word is XOR-ed with the word count plus the
	 * word and byte positions, and the decoded words are joined with single spaces to form the key
	 * given to DesEncrypter. The decrypted resource stream is then read reaction by reaction until
	 * the importer returns null.
	 */
	private static List<RxnMolecule> importEncryptedReactions(String fileName) throws IOException, MolFormatException {
		String[] phrase = {"}{qbz", "yyawa", "|x|vz", "sw}}rx", "`fz{se", "vzgwp}", "yta|qjr", "gydykc", "pxwm", "gwijrrz", "uxtz{x", "k\u007fv}v{", "izl", "ku~ujP"};
    	for (int i=0; i<phrase.length; i++) {
    		byte[] encBytes = phrase[i].getBytes();
    		for (int j=0; j<encBytes.length; j++) {
    			encBytes[j] ^= (phrase.length + i + j);
    		}
    		phrase[i] = new String(encBytes);
    	}
    	StringBuilder builder = new StringBuilder();
    	for (int i=0; i<phrase.length; i++) {
    		builder.append(phrase[i]);
    		if (i+1<phrase.length) builder.append(" ");
    	}
    	List<RxnMolecule> result = new ArrayList<RxnMolecule>();
		MolImporter importer = new MolImporter(DesEncrypter.decrypt(Metabolizer.class.getResourceAsStream(fileName), builder.toString()));
		try {
			RxnMolecule rxn;
			while ((rxn = (RxnMolecule)importer.read())!=null) result.add(rxn);
		}
		finally {
			// Closed in finally so that a read or cast failure still releases the importer.
			importer.close();
		}
		return result;
	}

	/**
	 * Builds base + id + "." + ext, e.g. base "res/out", id "S1" and ext "sdf" give
	 * "res/outS1.sdf". The appended "_" lets a base ending in a separator resolve to that
	 * directory itself. An id whose canonical path leaves the base's directory, such as one
	 * containing "../", is rejected with an IOException.
	 */
	private static File outputFile(String base, String id, String ext) throws IOException {
		File dir = new File(base + "_").getAbsoluteFile().getParentFile().getCanonicalFile();
		File file = new File(base + id + "." + ext).getCanonicalFile();
		String prefix = dir.getPath().endsWith(File.separator) ? dir.getPath() : dir.getPath() + File.separator;
		if (!file.getPath().startsWith(prefix)) throw new IOException("Invalid substrate identifier for output file name: " + id);
		return file;
	}

	/**
	 * Reads a reaction file and copies each reaction's identifier field into "Synthesis Code", the
	 * property used for reaction IDs elsewhere here.
	 */
	private static List<RxnMolecule> importReactions(String fileName, String identifierProperty) throws IOException, MolFormatException {
		List<RxnMolecule> result = new ArrayList<RxnMolecule>();
		MolImporter rxnImporter = new MolImporter(fileName);
		try {
			RxnMolecule rxn;
			while ((rxn = (RxnMolecule)rxnImporter.read())!=null) {
				rxn.setProperty("Synthesis Code", MPropHandler.convertToString(rxn.properties(), identifierProperty));
				result.add(rxn);
			}
		}
		finally {
			rxnImporter.close();
		}
		return result;
	}		  
	
	/**
	 * Program usage is documented in the class description.
	 * @param args argument list
	 * 
	 * @throws Exception if things went wrong
	 */
	public static void main(String[] args) throws Exception {
		// Flow: parse options, apply the limits, load and initialize the reactions, count the
		// inputs, open the output, and then enumerate and export each substrate in range.
		Metabolizer metabolizer = new Metabolizer();
		Metabolizer.Parameters params = metabolizer.new Parameters();
		JCommander cmd = new JCommander(params);
		try {
		    cmd.parse(args);
		} catch (ParameterException ex) {
			System.out.println(ex.getMessage());
			cmd.usage();
			return;
		}
		if (params.help) {
			cmd.usage();
			return;
		}		
		// The likely limit is set before the unlikely one, so each setter's range check compares
		// against the other's current value.
		metabolizer.setGenerationLimit(params.generationLimit);
		metabolizer.setPopulationLimit(params.populationLimit);
		metabolizer.setExhaustive(params.exhaustive);
		metabolizer.setLikelyLimit(params.likelyLimit);
		metabolizer.setUnlikelyLimit(params.unlikelyLimit);

        if (params.verbose) metabolizer.progressEvent.addListener(new ProgressPrinter());
		if (params.verbose) ProgressPrinter.print("loading biotransformations");
		List<RxnMolecule> reactions;
		// Without -r the built-in library is used; the scale given here is then kept, because
		// initialize only forces the default when no reactions are set.
		if (params.reactionFileName==null) reactions = importEncryptedReactions(DEFAULT_LIBRARY);
		else reactions = importReactions(params.reactionFileName, params.reactionIDField);
		metabolizer.setReactions(reactions, params.scale);
		if (params.verbose) {
			ProgressPrinter.printOver("loading " + reactions.size() + " biotransformations completed");
			ProgressPrinter.printLine();
		}
		if (params.verbose) ProgressPrinter.print("initializing biotransformations");
		metabolizer.initialize();
		if (params.verbose) {
			ProgressPrinter.printOver("initializing " + reactions.size() + " biotransformations completed");
			ProgressPrinter.printLine();
		}
		// Reads at most two substrates only to tell none, one or several apart; the iterator is
		// reset before the real pass.
		MoleculeInputIterator iterator = new MoleculeInputIterator(params.input);
		int n = 0;
		do {
			try {
				if (iterator.next()==null) break;
			}
			catch (IOException e) {
				// With -err an unreadable entry still counts towards n.
				if (!params.ignoreErrors) throw e;					
			}
		} while (++n<2);
		// Nothing was read, so no output is created.
		if (n==0) return;
		MolExporter exporter = null;
		String base = "";
		String ext = "";
		boolean multi = false;
		PrintStream out;
		if (params.output==null) {
			out = new PrintStream(new BufferedOutputStream(System.out));
		}
		else {
			// Separate files are used only when -m is given and there are at least two substrates.
			// The name is split at the last '.' only if it follows the last slash: "res/out.sdf"
			// gives base "res/out" and ext "sdf", while "res.d/out" keeps the whole name as base
			// with an empty extension.
			if (n>1 && params.multiOutput) {
				multi = true;
				out = null;
			    String path = params.output.replace("\\", "/"); 
				int slashPos = path.lastIndexOf("/");
				int dotPos = path.lastIndexOf('.');
				if (slashPos>=dotPos) {
					base = params.output;
					ext = "";					
				}
				else {
					// The dot is searched again in the original text; the backslash replacement
					// keeps the length, so the index is the same.
					dotPos = params.output.lastIndexOf('.');
					base = params.output.substring(0, dotPos);
					ext = params.output.substring(dotPos + 1);
				}
			}
			else {
				out = new PrintStream(new BufferedOutputStream(new FileOutputStream(params.output)));
			}
		}
		iterator.reset();
		int substrateIndex = 0;
		if (!multi) exporter = new MolExporter(out, params.format);
		// With -from, nothing is processed until a substrate's identifier matches it, ignoring
		// case.
		boolean active = params.fromSubstrate==null;
		Logger logger = Logger.getLogger("IOException logging");
		try {
			Molecule substrate = null;
	        do {
	        	try {
	    			substrate = iterator.next();
	    			if (substrate==null) break;
	    			substrateIndex++;
	    			String id = MPropHandler.convertToString(substrate.properties(), params.substrateIDField);
	    			// A substrate without an identifier gets its 1-based position in the input and
	    			// stores it in the identifier field.
	    			if (id==null || id.isEmpty()) {
	    				id = String.valueOf(substrateIndex);
	    				substrate.setProperty(params.substrateIDField, id);
	    			}
	    			if (!active) {
	    				if (params.fromSubstrate.equalsIgnoreCase(id)) active = true;
	    			}
	    			if (active) {
						if (multi) {
							out = new PrintStream(new BufferedOutputStream(new FileOutputStream(outputFile(base, id, ext))));
							exporter = new MolExporter(out, params.format);
						}
						try {
							// These settings are applied again for each substrate, and
							// setSubstrate discards the previous substrate's tree before
							// enumerating.
							metabolizer.setExcludeCondition(params.excludeCondition);
							metabolizer.setTerminationCondition(params.terminationCondition);
							metabolizer.setFastModeLimit(params.fastModeLimit);
							metabolizer.setSubstrate(substrate, id);
							List<Metabolite> list = metabolizer.enumerate();
							// Global ranking runs when -g, a positive -gn or a positive -ga is
							// given; otherwise the metabolites are written in breadth-first order.
							if (params.global || params.numberLimit>0 || params.accumulationLimit>0.0) {
								if (params.verbose) {
									ProgressPrinter.printLine();
									ProgressPrinter.print("calculating globals");						
								}
								list = metabolizer.calculateGlobals(list, params.numberLimit, params.accumulationLimit);
								if (params.verbose) ProgressPrinter.print(" completed, " + list.size() + " unique metabolites found");
							}
							if (params.verbose) ProgressPrinter.printLine();
							String s;
							if ("reaction".equalsIgnoreCase(params.outputType)) {
    							for (Metabolite m:list) exporter.write(m.toReaction(params.decimals));
								s = "reactions";
							}
							else {
								for (Metabolite m:list) exporter.write(m.toMolecule(params.decimals));
								s = "metabolites";
							}
							if (params.verbose) {
								if (params.output==null) ProgressPrinter.printLine();
								ProgressPrinter.print("exporting " + list.size() + " " + s + " completed");
								ProgressPrinter.printLine();
							}
						}
						finally {
							// In multi mode each substrate's file is closed here, even when
							// enumeration fails.
							if (multi) exporter.close();
						}
						// The substrate matching -to is processed first, and the loop stops after
						// it.
						if (active && params.toSubstrate!=null && params.toSubstrate.equalsIgnoreCase(id)) {
							active = false;
							break;
						}
	    			}
	        	}
	        	catch (Exception ex) {
	        		// Without -err any failure ends the run; with it the error is logged and the
	        		// loop goes on with the next input.
	        		if (!params.ignoreErrors) throw ex;
	        		logger.log(Level.SEVERE, "cannot read substrate " + ++substrateIndex + ", skipping", ex);
	        	}
	        }
	        while (true);
		}
		finally {
			// The shared exporter is closed only in single-output mode; multi mode has closed each
			// file already.
			if (!multi) exporter.close();
			iterator.reset();
		}
	}

	
}
