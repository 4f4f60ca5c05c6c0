/*
 * Keeps one shared pool of configured Reactor setups, keyed by the reaction text plus the option
 * values that shape the reactor, so repeated requests with the same reaction and options reuse
 * prepared data. popReactData builds the key and asks the pool. On a miss it builds a Reactor from
 * the options, imports the reaction or falls back to a rule string, and wraps the result with a
 * SynthCodeInfo in a CachedReactData. Callers hand the data back through pushReactData, which
 * recycles it under the key stored on the object. Reactant id tags are left out of the key and
 * reapplied on every pop.
 */
package beldetia.jchem.interop.reactor;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.interop.InteropUtil;
import beldetia.reaction.ReactionException;
import beldetia.reaction.ReactionUtil;
import beldetia.reaction.Reactor;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.CxOptions;
import beldetia.util.cache.CachedPools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReactDataCache extends CachedPools implements InteropReactorConsts {

    private static Logger logger = Logger.getLogger(ReactDataCache.class.getName());

    // ----------------- static variables --------------------------------------

    private static ReactDataCache instance = new ReactDataCache();

    // --------------------------- inner classes -------------------------------

    public static class DefaultStandardizerFactory implements StandardizerFactory {
        /**
         * Returns null when the option is unset. Otherwise the value must start with "config:" in
         * any letter case, and the rest is passed to the Standardizer, so "CONFIG:abc" gives new
         * Standardizer("abc"). Any other value, including an empty string, throws
         * IllegalArgumentException.
         */
        public Standardizer createStandardizer(InteropReactOption standardizerOption,
                CxOptions options) throws StandardizerException {
            String stdrString = standardizerOption.getStringValue(options);
            if (stdrString == null) {
                return null;
            }
            
            String cfgPrefix = "config:";
            if (stdrString.toLowerCase().startsWith(cfgPrefix)) {
                String cfg = stdrString.substring(cfgPrefix.length());
                return new Standardizer(cfg);
            } else {
                throw new IllegalArgumentException("Standardizer option with invalid prefix: '" + stdrString + "'. ");
            }
        }        
    }
    

    /**
     * Lets callers change how the reactant standardizer is built; popReactData consults it only
     * when no pooled data matches the key.
     */
    public interface StandardizerFactory {
        /**
         * Creates a Standardizer based on a beldetia.util.CxOption if the registered InteropReactOption
         * is set. 
         * 
         * @param standardizerOption the option of the standardizer
         * @param options jchem options
         * @return the standardizer, or null if the option is not set
         * @throws Exception
         */
        public Standardizer createStandardizer(InteropReactOption standardizerOption,
                CxOptions options) throws Exception;
    }

    public static ReactDataCache getInstance() {
        return instance;
    }

    // ---------------------- CachedPools interface ----------------------------

    @Override
    protected Object createPoolItem(Object key) throws Exception {
        // Returns null instead of building an item; popReactData treats a null from
        // getCreatePoolItem as a miss and builds the data itself.
        return null;
    }

    public CachedReactData popReactData(InputData reaction, CxOptions options) throws Exception {
        // Uses DefaultStandardizerFactory, so the STANDARDIZER option must be unset or carry the
        // "config:" prefix.
        return popReactData(reaction, options, new DefaultStandardizerFactory());
    }

    public CachedReactData popReactData(InputData reaction, CxOptions options, 
            StandardizerFactory standardizerFactory) throws Exception {
        
        // A null factory falls back to the default one.
        if (standardizerFactory == null) {
            standardizerFactory = new DefaultStandardizerFactory();
        }        
        
        String key = createReactDataKey(reaction, options);
        CachedReactData rData = (CachedReactData) getCreatePoolItem(key);

        // The factory is not part of the key, so on a hit the supplied factory is ignored and the
        // data keeps the standardizer from whichever call built it.
        if (rData == null) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Creating cached data for reaction: " + reaction + ": (" + key + ")");
            }
            // the key must be set in the CachedReactData object, because it is returned from the 
            // cache, the key is needed to return to the pool
            rData = createCachedReactData(reaction, options, standardizerFactory);
            rData.setKey(key);
        } else {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Found cached data for reaction: " + reaction);
            }
        }

        // These lines are to not cache the reactant id tags or other reaction related data.
        rData.getSynthCodeInfo().setReactantIdTags(options);
        
        return rData;
    }

    public void pushReactData(CachedReactData rData) {
        // Relies on the key that popReactData stored on the object, so the data goes back under
        // the same key it was looked up with.
        recyclePoolItem(rData.getKey(), rData);
    }

    /**
     * Builds the reaction text followed by "~name:value" for each set option, in getAll order.
     * Unset options add nothing, and REACTANT_IDS and OUTFORMAT are skipped, so they never split
     * cache entries. Example: reaction text "R", with only an option named "ratio" set to "1:2",
     * gives "R~ratio:1:2".
     */
    private String createReactDataKey(InputData reaction, CxOptions jcOptions) {
        StringBuffer buffer = new StringBuffer(reaction.getAsString());
        InteropReactOption[] allOptions = InteropReactOption.getAll();
        for (int i = 0; i < allOptions.length; i++) {
            InteropReactOption opt = allOptions[i];
            if (opt == InteropReactOption.REACTANT_IDS) {
                continue;
            }
            if (opt == InteropReactOption.OUTFORMAT) {
                continue;
            }
            String strValue = opt.getStringValue(jcOptions);
            if (strValue != null) {
                buffer.append("~");
                buffer.append(opt.getName()).append(":").append(strValue);
            }
        }

        return buffer.toString();
    }

    /**
     * Creates the cached reactor data for a reaction.
     * 
     * @param reaction the reaction to be used by the reactor
     * @param options jchem options
     * @param standardizerFactory creates the reactant standardizer
     * @return the new cached reactor data
     * @throws Exception
     */
    private CachedReactData createCachedReactData(InputData reaction, 
            CxOptions options, StandardizerFactory standardizerFactory) throws Exception {
        String prodIdxList = InteropReactOption.EXTRACT.getStringValue(options);
        // The EXTRACT value is read as a comma-separated list of integers and becomes the
        // reactor's product indexes.
        int[] prodIdxArr = InteropUtil.parseIntList(prodIdxList, ",");
        boolean permuteReactants = InteropReactOption.PERMUTE_REACTANTS.getBooleanValue(options, false);
        // Also rejects the fuse method when PERMUTE_REACTANTS is on, so invalid combinations fail
        // before a Reactor is built.
        int method = getMethod(options, permuteReactants);

        Reactor reactor = new Reactor();
        reactor.setProductIndexes(prodIdxArr);

        Standardizer reactantStandardizer = standardizerFactory.createStandardizer(InteropReactOption.STANDARDIZER, options);
        // Without a standardizer option the reactor keeps whatever standardizer it has by default.
        if (reactantStandardizer != null) {
            reactor.setStandardizer(reactantStandardizer);
        }

        boolean allowDuplProducts = InteropReactOption.ALLOW_DUPL_PRODUCTS.getBooleanValue(options, false);
        // 0 lets duplicate products through; 1 turns on filtering, which is the default when the
        // option is absent.
        reactor.setDuplicateFiltering(allowDuplProducts ? 0 : 1);        

        reactor.setOutputReactionMappingStyle(getOutputReactionMappingStyle(options));

        // First tries to read the input as a reaction structure. Only an IOException from import
        // yields false, and then the raw text is used as a reaction rule string. Other failures
        // propagate.
        if (!setReactionWithoutSmartsRules(
                reactor, reaction, options, reactantStandardizer, method)) {
            // reaction cannot be imported as a molecule
            // => query reaction specified using smarts rules         
            String reactionId = SynthCodeInfo.getReactionId(null, options);
            // With a null molecule the REACTION_ID_TAG lookup is skipped, so this is just the
            // REACTION_ID option value.
            if (reactionId == null) {
                reactor.setReactionString(reaction.getAsString());
            } else {
                reactor.setReactionString(reaction.getAsString(), reactionId);
            }
        }

        reactor.setReverse(InteropReactOption.REVERSE.getBooleanValue(options, false));
        reactor.setSingle(InteropReactOption.UNAMBIGUOUS_REACTIONS.getBooleanValue(options, false) == true);
        reactor.setIgnoreRules(getIgnoreRules(options));
        reactor.setResultType(getOutputType(options));
        setRatio(reactor, options);

        // Must run after the reaction is set, because the reactant count comes from the configured
        // reactor and sizes the reactant id tag array.
        SynthCodeInfo synthCodeInfo = new SynthCodeInfo(options, reactor.getReactantCount());
        // Hands the reactant and product id tag names to the reactor.
        synthCodeInfo.setComponentIDPropertyNames(reactor);
        
        CachedReactData rData = new CachedReactData();
        rData.setReaction(reaction);
        rData.setReactor(reactor);
        rData.setSynthCodeInfo(synthCodeInfo);
        rData.setPermuteReactants(permuteReactants);
        rData.setMethod(method);
        boolean ignoreErrors = InteropReactOption.IGNORE_ERRORS.getBooleanValue(options, false);
        rData.setIgnoreErrors(ignoreErrors);
        
        return rData;
    }    
    
    /**
     * Reads METHOD as a single character: 'n' or 'N' gives 0, 'f' or 'F' gives 1 (fuse reactants),
     * and an unset option gives 0. A value longer than one character or any other character goes
     * to throwBadOptionValueException. Example: "F" with permuteReactants on throws
     * IllegalArgumentException.
     */
    protected int getMethod(CxOptions options, boolean permuteReactants) {
        int method = 0;
        char[] methodChar = InteropReactOption.METHOD.getValue(options);
        if (methodChar != null) {
            if (methodChar.length > 1) {
                CxOptions.throwBadOptionValueException(methodChar, InteropReactOption.METHOD.getName());
            }
            switch (methodChar[0]) {
                case 'n':
                case 'N':
                    method = 0;
                    break;
                case 'f':
                case 'F':
                    if (permuteReactants) {
                        throw new IllegalArgumentException("The permuteReactants" +
                                " option cannot be turned on with method " +
                                "\"fuse reactants\"");
                    }
                    method = 1;
                    break;
                default:
                    CxOptions.throwBadOptionValueException(methodChar, InteropReactOption.METHOD.getName());
            }
        }
        return method;
    }
    
    /**
     * Returns true after handing a parsed reaction to the reactor. The reaction id comes from the
     * REACTION_ID_TAG property of the reaction when that tag is set, and from the REACTION_ID
     * option otherwise. An input that parses but is not a reaction throws instead of returning
     * false.
     */
    protected boolean setReactionWithoutSmartsRules(Reactor reactor, InputData reaction,
            CxOptions options, Standardizer standardizer, int method) throws Exception {
        Molecule mol = null;
        try {
            mol = importReaction(reaction);
        }
        catch (IOException io) {
            return false;
        }
        
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn == null) {
            throw new Exception("Not a reaction molecule: " + reaction);
        }

        String reactionId = SynthCodeInfo.getReactionId(rxn, options);

        // Method 1 fuses the reaction molecule before the reactor sees it.
        if (method == 1) {
            rxn = ReactionUtil.fuseReactionMolecule(rxn);
        }

        reactor.setReaction(rxn, reactionId);
        return true;
    }
    
    /**
     * Reads only the first structure from the input bytes in query mode. The nested finally blocks
     * close the importer, then the stream wrapper, then the byte stream, even when read fails.
     */
    protected static Molecule importReaction(InputData reaction) throws Exception {
        InputStream is = new ByteArrayInputStream(reaction.getAsByteArray());
        try {
            MolInputStream mis = new MolInputStream(is);
            try {
                MolImporter mi = new MolImporter(mis);
                try {
                    mi.setQueryMode(true);
                    return mi.read();
                } finally {
                    mi.close();
                }
            } finally {
                mis.close();
            }
        } finally {
            is.close();
        }
    }
    
    
    /**
     * Splits the RATIO value on ':' and parses each part as an int, so "1:2" gives {1, 2}.
     * StringTokenizer drops empty tokens, so "1::2" also gives {1, 2}. A non-integer part throws
     * NumberFormatException.
     */
    private void setRatio(Reactor reactor, CxOptions options) throws ReactionException {
        String value = InteropReactOption.RATIO.getStringValue(options);
        if (value != null) {
            ArrayList<String> sList = new ArrayList<String>();
            StringTokenizer t = new StringTokenizer(value, ":");
            while (t.hasMoreTokens()) {
                sList.add(t.nextToken());
            }
            int[] ratio = new int[sList.size()];
            for (int i = 0; i < ratio.length; i++) {
                ratio[i] = Integer.parseInt(sList.get(i));
            }
            reactor.setRatio(ratio);
        }
    }

    /**
     * Sets one bit for each letter found anywhere in the value: 'r' = 1, 's' = 2, 't' = 4. So "tr"
     * gives 5. Other characters are ignored, and uppercase letters do not match.
     */
    protected int getIgnoreRules(CxOptions options) {
        int rulesToIgnore = 0;
        String ignoreString = InteropReactOption.IGNORE_RULES.getStringValue(options);
        if (ignoreString != null) {
            if (ignoreString.indexOf("r") != -1) {
                rulesToIgnore |= 1;
            }
            if (ignoreString.indexOf("s") != -1) {
                rulesToIgnore |= 2;
            }
            if (ignoreString.indexOf("t") != -1) {
                rulesToIgnore |= 4;
            }
        }
        return rulesToIgnore;
    }

    /**
     * Case-insensitive: unset or "products" gives 0, "reaction" gives 1, "fusedreaction" gives 4,
     * and anything else throws IllegalArgumentException.
     */
    protected int getOutputType(CxOptions options) {
        int outputType = 0;
        InteropReactOption outputTypeOpt = InteropReactOption.OUTPUT_TYPE;
        String typeString = outputTypeOpt.getStringValue(options);

        if (typeString != null && typeString.compareToIgnoreCase("products") != 0) {
            if (typeString.compareToIgnoreCase("reaction") == 0) {
                outputType = 1;
            } else if (typeString.compareToIgnoreCase("fusedreaction") == 0) {
                outputType = 4;
            } else {
                throw new IllegalArgumentException("Invalid value for " + 
                        outputTypeOpt.getName() + ": " + typeString);
            }
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Returning " + outputType);
        }
        return outputType;
    }

    /**
     * Case-insensitive: "changing" gives 1, "complete" gives 2, "matching" gives 3. An unset or
     * unrecognised value gives 0 with no error, unlike getOutputType.
     */
    protected int getOutputReactionMappingStyle(CxOptions options) {
        int mappingStyle = 0;
        String mapStyleString = InteropReactOption.OUT_REACTION_MAPSTYLE.getStringValue(options);
        if (mapStyleString == null) {
            return mappingStyle;
        }
        if (mapStyleString.equalsIgnoreCase("changing")) {
            mappingStyle = 1;
        } else if (mapStyleString.equalsIgnoreCase("complete")) {
            mappingStyle = 2;
        } else if (mapStyleString.equalsIgnoreCase("matching")) {
            mappingStyle = 3;
        }
        return mappingStyle;
    }
    
}
