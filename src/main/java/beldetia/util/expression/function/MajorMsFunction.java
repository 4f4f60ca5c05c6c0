package beldetia.util.expression.function;

import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.pharmacophore.Util;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Major microspecies function. 
 * Replaces molecule with its major microspecies, if a pH level is set.
 */

public class MajorMsFunction extends ChemFunction {
    
    private final Log log = LogFactory.getLog(
                                "MajorMsFunction: " + toString());
    
    /**
     * Plugin for calculating major ms.
     */
    private MajorMicrospeciesPlugin msplugin = null;
    
    /**
     * Original pH level where function was created.
     */
    private double origpH = Double.NaN;
    
    /**
     * Current pH level of the function.
     */
    private double currentpH;
    
    /**
     * pH level of the last plugin calculation.
     */
    private double cachedpH;
    
    /**
     * Molecule of the last calculation, compared during caching.
     */
    private Molecule cachedMol = null;
    
    /**
     * Cached molecule for the last major ms calculation.
     */
    private Molecule cachedMajorMs = null;
    
    
    /**
     * Major microspecies calculator.
     */
    public MajorMsFunction() {
        
        super(-1); //unlimited number of parameters
    }
    
    
    /**
     * Reads out pH value.
     * 
     * @param params contains the pH value among the parameters
     * @throws ParseException if the pH parameter could not be interpreted as a real number
     */
    public void setParameters(java.util.Properties params) throws ParseException {
        
        String pHstr = params.getProperty("pH");
        if (pHstr != null) {
            try {
                // This also sets the current pH, so the plugin exists from configuration onward.
                setOriginalpH(Double.parseDouble(pHstr));
            } catch (NumberFormatException e) {
                throw new ParseException("pH should be a real number: " + pHstr);
            }
        }
    }
    
    /**
     * Sets the original pH level and calls <code>setpH()</code>.
     */
    public void setOriginalpH(double pH) {
        origpH = pH;
        setpH(pH);
    }
    
    /**
     * Sets the pH level. If NaN then the plugin is dropped.
     */
    public void setpH(double pH) {
        
        currentpH = pH;
        
        // NaN is the rule for "no microspecies calculation": the plugin is dropped and calcMajorMs
        // returns its input.
        if (Double.isNaN(pH)) {
            msplugin = null;
        } else {
            if (msplugin == null) {
                msplugin = new MajorMicrospeciesPlugin();
            }
            msplugin.setpH(pH);
        }
    }
    
    /**
     * @return the original pH at the function defintion
     */
    public double getOriginalpH() {
        return origpH;
    }
    
    
    /**
     * @return the major microspecies and 
     *         the original molecule, if the plugin does not exist
     */
    public Molecule calcMajorMs(Molecule mol) throws PluginException {
        
        if (log.isTraceEnabled()) {
            log.trace("calcMajorMs(); mol: " + Util.bestEffortToString(mol));
        }
        
        // determine if we have a valid ms plugin
        if (msplugin == null) {
            
            if (log.isTraceEnabled()) {
                log.trace("    no ms plugin; return original molecule");
            }
            
            return mol;
        }
        
        //if the molecule and pH were cached return the cached major ms
        //else calculate the major ms
        if (cachedMajorMs != null // a result has already been stored
            && mol == cachedMol // the cached molecule is the same
            && currentpH == cachedpH) { // the same pH as for the cached result
            
            if (log.isTraceEnabled()) {
                log.trace("    return cached (@pH: " + currentpH + ")");
            }
            
            return cachedMajorMs;
            
        } else { // a new calculation
            
            if (log.isTraceEnabled()) {
                log.trace("    run()");
            }
            
            msplugin.setMolecule(mol);
            msplugin.run();
            
            cachedMol = mol;
            // The pH is read back from the plugin, so a cache hit requires currentpH to equal what
            // the plugin reports.
            cachedpH = msplugin.getpH();
            cachedMajorMs = msplugin.getMajorMicrospecies();

            if (log.isTraceEnabled()) {
                log.trace("        mol was:      " + Util.bestEffortToString(cachedMol));
                log.trace("        major ms was: " + Util.bestEffortToString(cachedMajorMs));
                log.trace("        pH was:        " + cachedpH);
            }
            
            return cachedMajorMs;
        }
    }
    
    /**
     * Returns an atom index in the <code>Molecule</code> provided
     * by the last call of <code>calcMajorMs</code>.
     * 
     * @return the atom index in the calculated microspecies
     */
    public int getAtomIndex(int index) {
        
        return msplugin == null ? index : msplugin.getAtomIndex(index);
    }
}
