package beldetia.jchem.interop.reactor;

import beldetia.jchem.interop.InteropUtil;
import beldetia.marvin.io.MPropHandler;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.util.CxOptions;

import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The configuration info required to generate synthcodes belonging to
 * a given reaction and reaction options.
 */
public class SynthCodeInfo {

    private static Logger logger = Logger.getLogger(SynthCodeInfo.class.getName());

    // --------------------------------- Member variables ----------------------
    
    private String reactionId;
    private String reactionIdTag;
    private int reactantCount;
    private String[] reactantIdTags;
    private String unifiedReactantIdTag;
    private String[] myProductIdTags;
    private String[] productIdTags;

    /**
     * Seeded from the clock; this is only used to vary generated tag names.
     */
    private Random random = new Random(System.currentTimeMillis());
    
    // ----------------------------------- Construction ------------------------

    public SynthCodeInfo(CxOptions opts, int reactantCount) {
        this.reactantCount = reactantCount;
        reactionId = getReactionId(opts);
        reactionIdTag = getReactionIdTag(opts);        
        setReactantIdTags(opts);
        initProductIdTags(opts);

        // The check runs after all fields are initialised, so the object is fully built before it
        // rejects both options being set.
        if (reactionId != null && reactionIdTag != null) {
            throw new IllegalArgumentException("Specify either " + InteropReactOption.REACTION_ID.getName() + " or " + InteropReactOption.REACTION_ID_TAG.getName() +
                    ", not both.");
        }
    }


    private void initProductIdTags(CxOptions opts) {
        String productIdTag;
        productIdTags = InteropUtil.parseStringList(InteropReactOption.PRODUCT_ID_TAG.getStringValue(opts), ",");

        // myProductIdTags is always null here, since this is called only from the constructor.
        if (myProductIdTags == null) {
            if (productIdTags == null) {
                // no product id tags are specified => use a generated product
                //   id tag of the Reactor (for error handling)
                myProductIdTags = new String[1];
                // Used so products can still be identified when no product id tags are given.
                myProductIdTags[0] = "myproductid";
            } else {
                myProductIdTags = new String[productIdTags.length];
                for (int i = 0; i < productIdTags.length; i++) {
                    productIdTag = productIdTags[i];
                    myProductIdTags[i] = productIdTag;
                }
            }
        }

    }

    /**
     * Called on every pop of a cached item. An empty option keeps earlier tags, including
     * generated ones, and only allocates them if none exist; a non-empty option replaces them,
     * possibly with a length different from reactantCount.
     */
    public synchronized void setReactantIdTags(CxOptions jcOptions) {
        String newReactantIdTagList = InteropReactOption.REACTANT_ID_TAGS.getStringValue(jcOptions);

        if (newReactantIdTagList == null || newReactantIdTagList.length() == 0) {
            if (reactantIdTags == null) {
                reactantIdTags = new String[reactantCount];
            }
        } else {
            reactantIdTags = InteropUtil.parseStringList(newReactantIdTagList, ",");
        }
    }
    
    public void setReactantIdsAsTags(Molecule[] reactants, String[] reactantIds) throws Exception {
        if (reactantIds != null) {
            for (int ix = 0; ix < reactantIds.length; ix++) {
                // reactants must be at least as long as reactantIds.
                Molecule mol = reactants[ix];
                getCreateReactantIdTag(ix, mol);
                mol.setProperty(reactantIdTags[ix], reactantIds[ix]);
            }
        }
    }

    public String getCreateReactantIdTag(int rtantIndex, Molecule reactant) throws Exception {
        // A generated tag is stored here, so later calls reuse it for this reactant index.
        if (reactantIdTags[rtantIndex] != null) {
            return reactantIdTags[rtantIndex];
        }

        // We provide a randomly generated tag to store the arbitrary reactant 
        //   id that can be specified through the reactant in the id list option.
        String myStamp = String.valueOf(System.currentTimeMillis());
        String tag = "__genreactanttagid_" + myStamp;
        String prop = MPropHandler.convertToString(reactant.properties(), tag);
        int count = 0;
        while (prop != null) {
            // The first generated tag is very likely free, but it may already
            //   be used by the reactant in rare situations.
            if (count++ > 1000) {
                throw new Exception("No free mol property for reactant id tag after the 1000th trial.");
            }
            tag = "__genreactanttagid_" + myStamp + "_" + random.nextInt(100000);
            prop = MPropHandler.convertToString(reactant.properties(), tag);
        }

        reactantIdTags[rtantIndex] = tag;
        return tag;
    }

    private void unifyReactantIdTags(Molecule[] reactants) {
        // If all the reactantIdTags are the same then we'll use this as the 
        //   unified one, else unify them.
        String tmpIdTag = null;
        // Only the first tag is checked; if any later tag is null while the first is not, the
        // comparison below throws.
        if (reactantIdTags[0] == null) {
            // No reactant id tag has been used => it is not needed to be
            //   transferred to the product => there is no reactant id tag 
            //   unification to be performed (!)
            return;
        }
        for (int i = 0; i < reactantIdTags.length; i++) {
            String rtantIdTag = reactantIdTags[i];
            if (i == 0) {
                tmpIdTag = rtantIdTag;
            } else {
                if (!tmpIdTag.equalsIgnoreCase(rtantIdTag)) {
                    tmpIdTag = null;
                    break;
                }
            }
        }

        if (tmpIdTag != null) {
            // There is a reactantIdTag that is the same for all the reactant.
            //   This greatly simplifies the id tracking, because we use the
            //   same reactantIdTag for the Reactor and it transfers the
            //   reactant id to the product so there is no need for the tricky
            //   tracking of the mol objects identity.
            unifiedReactantIdTag = tmpIdTag;
        }

        // The generated name is extended only while the first reactant already has it; a clash on
        // any later reactant restarts with a new stamp.
        String baseIdTag = "__genunifiedRtantIdTag";
        while (tmpIdTag == null) {
            // The reactant id tag can be set during the reactant permutation
            //   for the object which index is 0 so we'll try to find a 
            //   reactantId tag for which the reactants are free of this property.
            tmpIdTag = baseIdTag;
            String myStamp = System.currentTimeMillis() + "" + random.nextInt(100000);
            for (int i = 0; i < reactants.length && tmpIdTag != null; i++) {
                Molecule rtant = reactants[i];
                while (MPropHandler.convertToString(rtant.properties(), tmpIdTag) != null) {
                    if (i > 0) {
                        baseIdTag = "__genunifiedRtantIdTag" + myStamp;
                        tmpIdTag = null;
                        break;
                    }
                    tmpIdTag = tmpIdTag + myStamp;
                }
            }
        }

        // If all tags were equal, this reassigns the same shared tag, and the copy below writes
        // each id back onto itself.
        unifiedReactantIdTag = tmpIdTag;

        // Copy the id of each reactant into the unified reactant id tag property.
        for (int i = 0; i < reactants.length; i++) {
            Molecule rtant = reactants[i];
            String rtantId = MPropHandler.convertToString(rtant.properties(), 
                            reactantIdTags[i]);
            rtant.setProperty(unifiedReactantIdTag, rtantId);
        }
    }

    public String[] getProductIds(Molecule[] products) {
        String[] productIds = new String[products.length];
        for (int i = 0; i < products.length; i++) {
            Molecule product = products[i];
            // A single tag applies to all products; otherwise there must be one tag per product
            // index.
            String productIdTag = myProductIdTags[0];
            if (myProductIdTags.length > 1) {
                productIdTag = myProductIdTags[i];
            }
            productIds[i] = MPropHandler.convertToString(product.properties(), 
                    productIdTag);
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("product id '" + productIds[i] + 
                        "' is returned for " + productIdTag);
            }
        }

        return productIds;
    }

    public void setComponentIDPropertyNames(Reactor reactor) {
        reactor.setComponentIDPropertyNames(reactantIdTags, myProductIdTags);
    }
    
    /**
     * Unifies the reactant id tags and sets the reactor's component id
     * tags accordingly.
     * 
     * @param reactor the reactor to configure
     * @param reactants the reactants whose id tags are unified
     */
    public void setComponentIDPropertyNamesUnified(Reactor reactor, Molecule[] reactants) {
        unifyReactantIdTags(reactants);
        if (logger.isLoggable(Level.FINEST)) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < myProductIdTags.length; i++) {
                String tag = myProductIdTags[i];
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(tag);
            }
            logger.finest("Setting " + unifiedReactantIdTag + ", " + sb.toString());
        }
        reactor.setComponentIDPropertyNames(new String[]{unifiedReactantIdTag}, myProductIdTags);
    }

    public synchronized String getReactionId() {
        return reactionId;
    }

    public synchronized String getReactionIdTag() {
        return reactionIdTag;
    }

    private static String getReactionId(CxOptions options) {
        return InteropReactOption.REACTION_ID.getStringValue(options);
    }

    private static String getReactionIdTag(CxOptions options) {
        return InteropReactOption.REACTION_ID_TAG.getStringValue(options);
    }

    /**
     * A reaction id tag takes precedence: the id is read from the molecule's property, and a null
     * molecule yields the plain option value.
     */
    public static String getReactionId(Molecule mol, CxOptions options) {
        String reactionId;
        String reactionIdTag;
        
        reactionId = getReactionId(options);
        reactionIdTag = getReactionIdTag(options);
        
        if (reactionIdTag != null && mol != null) {
            reactionId = MPropHandler.convertToString(mol.properties(), reactionIdTag);
        }
        return reactionId;
    }

}
