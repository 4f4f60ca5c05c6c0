/*
 * Computes one property of one atom, optionally on the major microspecies of a molecule at a
 * chosen pH, and pushes it onto the evaluation stack. A property name can be fixed beforehand
 * through setParameters or setProperty, or passed per call. In run, the popped parameters override
 * the defaults for molecule, atom, index, property and pH. The pH is then applied with setpH, the
 * microspecies is computed with calcMajorMs, and only after that is an atom index mapped with
 * getAtomIndex, because the mapping uses the plugin state left by that calculation.
 */
package beldetia.util.expression.function;

import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides atomic properties based on ms calculators.<br><br>
 * 
 * Parameters (all optional, in any order): <br>
 *  Number: atom index<br>
 *  Molecule: the molecule (default: the input molecule)<br>
 *  MolAtom: the atom itself<br>
 *  String: a property name, or otherwise a pH value<br>
 * 
 * A null parameter yields NaN.
 */
public class AtomProperties extends MajorMsFunction {
    
    /**
     * The logger category is the class name followed by this instance's toString(), so instances
     * are logged under separate names.
     */
    private final Log log = LogFactory.getLog(
                                AtomProperties.class.getName() + ":" + toString());
    
    /**
     * Boxed NaN, pushed when a parameter was null or when no atom index could be resolved.
     */
    public static final Double NAN = new Double(Double.NaN);
    
    public static final String CHARGE = "charge";
    public static final String HCOUNT = "hcount";
    public static final String CONNECTIONS = "connections";
    public static final String VALENCE = "valence";
    public static final String ATNO = "atno";
    public static final String MAP = "map";
    public static final String AROM = "arom";
    
    /**
     * checkProperty and the dispatch in run both compare names case-insensitively, so "Charge" and
     * "CHARGE" are accepted like "charge".
     */
    public static final String[] PROPS = { 
                                               CHARGE, 
                                               HCOUNT,
                                               CONNECTIONS,
                                               VALENCE,
                                               ATNO,
                                               MAP,
                                               AROM
                                         };
    
    /**
     * Default property 
     */
    private String property = null;
    
    
    /**
     * Sets the parameters:
     * - property: atom property
     */
    public void setParameters(java.util.Properties params)
                                                      throws ParseException {
        
        if (log.isTraceEnabled()) {
            log.trace("setParameters");
            for(java.util.Map.Entry me : params.entrySet()) {
                log.trace("    " + me.getKey() + ": " + me.getValue());
            }
        }
        
        // The superclass reads "pH" first, which may create the microspecies plugin. A missing
        // "property" resets the field to null, which is allowed here but makes run fail unless a
        // property name is passed per call.
        super.setParameters(params);
        property = params.getProperty("property");
        if (property != null && !checkProperty(property)) {
            throw new ParseException("Atomic property not implemented: " + property);
        }
    }
    
    /**
     * Sets the atom property.
     * 
     * @throws ParseException if the input property is not implemented
     */
    public void setProperty(String prop) throws ParseException {
        if (log.isTraceEnabled()) {
            log.trace("setProperty prop: " + prop);
        }
        
        // Unlike setParameters, a null is rejected here, because equalsIgnoreCase(null) is false
        // and so checkProperty returns false.
        if (!checkProperty(prop)) {
            throw new ParseException("Atomic property not implemented: " + prop);
        }
        
        property = prop;
    }
    
    /**
     * @param prop determines if the property prop is defined for atoms
     * @return true if the property prop is defined for atoms false otherwise
     */
    private boolean checkProperty(String prop) {
        // Linear scan over the seven names, returning true on the first case-insensitive match.
        for (int i=0; i<PROPS.length; i++) {
            if (PROPS[i].equalsIgnoreCase(prop)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Evaluates the function.
     * 
     * @throws ParseException if given inappropriate parameters
     */
    public void run(Stack s) throws ParseException {

        if (log.isTraceEnabled()) {
            log.trace("run(); property: " + property + "; stack:");
            for(Object o : s) {
                log.trace("    " + o);
            }
        }
                
        Molecule mol = getInputMolecule();
        String prop = property;
        int index = -1;
        MolAtom atom = null;
        boolean valid = true;
        // Each call starts from the original pH. If none was configured this is NaN, and setpH
        // then drops the plugin, so the molecule is used as given.
        double pH = getOriginalpH();
        
        // Pops exactly curNumberOfParameters items. When several parameters have the same kind,
        // the one popped last wins.
        for (int i=curNumberOfParameters-1; i>=0; i--) {
            Object param = s.pop();
            // A null does not stop the loop, so all parameters are still removed from the stack
            // before NaN is pushed.
            if (param == null) {
                valid = false;
            } else {
                if (param instanceof String) {
                    // A string is first tried as a property name and only then as a pH: "hcount"
                    // selects the property, "7.4" sets pH 7.4, and "abc" raises a ParseException.
                    if (checkProperty((String)param)) {
                        prop = (String)param;
                    } else {
                        try {
                            pH = Double.parseDouble((String)param);
                        } catch (NumberFormatException e) {
                            throw new ParseException(
                                            "Atomic property not implemented: " + param);
                        }
                    }
                } else if (param instanceof Number) { 
                    try {
                        // Truncates toward zero, so 2.9 becomes index 2.
                        index = ((Number)param).intValue();
                    } catch (NumberFormatException e) {
                        throw new ParseException("not an integer: " + param);
                    }
                } else if (param instanceof Molecule) {
                    mol = (Molecule)param;
                } else if (param instanceof MolAtom) {
                    atom = (MolAtom)param;
                } else {
                    throw new ParseException("Illegal argument: " + param);
                }
            }
        }
        // Returns before any microspecies calculation is done.
        if (!valid) {
            s.push(NAN);
            return;
        }
        
        // switch the microspecies calculation to the requested pH
        setpH(pH);
        
        try {
            // Without a plugin the input molecule comes back unchanged. With the same molecule
            // object and pH as the previous call, the cached result is reused.
            mol = calcMajorMs(mol);
        } catch(PluginException e) {
            throw new ParseException(e);
        }
        
        // An atom passed directly is used as is, with no index mapping into the microspecies.
        if (atom == null) {
            // Must follow calcMajorMs. Without a plugin the index is returned unchanged, so a call
            // with no index and no atom keeps -1 and yields NaN.
            index = getAtomIndex(index);
            if (index == -1) {
                s.push(NAN);
                return;
            }
            atom = mol.getAtom(index);
        }
        
        Object result = null;
        
        if (CHARGE.equalsIgnoreCase(prop)) {
            
            result = new Double(atom.getCharge());
            
        } else if (HCOUNT.equalsIgnoreCase(prop)) {
            
            result = new Double(
                        atom.getExplicitHcount() + atom.getImplicitHcount());
            
        } else if (CONNECTIONS.equalsIgnoreCase(prop)) {
            
            // Explicit bonds plus implicit hydrogens.
            result = new Double(
                        atom.getBondCount() + atom.getImplicitHcount());
            
        } else if (VALENCE.equalsIgnoreCase(prop)) {
            
            result = new Double(atom.getValence());
            
        } else if (ATNO.equalsIgnoreCase(prop)) {
            
            result = new Double(atom.getAtno());
         
        } else if (MAP.equalsIgnoreCase(prop)) {
            
            result = new Double(atom.getAtomMap());
         
        } else if (AROM.equalsIgnoreCase(prop)) {
            
            // Pushes the inherited boolean constants rather than a Double.
            result = atom.hasAromaticBond() ? TRUE : FALSE;
            
        } else {
            
            // Also reached when no property was configured and none was passed, because prop is
            // then null.
            throw new ParseException(
                            "Atomic property not implemented: " + prop);
        }
        
        s.push(result);
    }
}
