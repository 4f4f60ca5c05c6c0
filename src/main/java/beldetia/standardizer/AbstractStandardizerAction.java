package beldetia.standardizer;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides the generic implementation defining the basic skeleton for StandardizerAction objects.
 * 
 * Subclasses should extend this class and implement the standardize1() method.
 * standardize() calls standardize1() for each component of the molecule.
 */
public abstract class AbstractStandardizerAction implements StandardizerAction, Licensable, Cloneable,
    PropertyChangeListener {

    /**
     * If there is a configuration/config-path attribute/element containing a file path this key indicates that
     * the value is that path.
     */
    public static final String CONFIG_PATH_KEY = "configPath";
    /**
     * If there is a configuration/id attribute/element containing an id, this key indicates that the value is
     * that id.
     */
    public static final String ID_KEY = "id";
    /**
     * If there is a configuration/format attribute/element containing an format string, this key indicates that the
     * value is that format string.
     */
    public static final String FORMAT_KEY = "format";
    
    /**
     * Protected so subclasses can fire their own events. clone() replaces it, so that listeners of
     * the source are not shared with the copy.
     */
    protected PropertyChangeSupport support = new PropertyChangeSupport(this);    
    
    private StandardizerActionDescriptor descriptor;
    
    private boolean available = true;
    private boolean active = true;

    private boolean valid = true;

    private String licenseEnvironment;

    private static final Logger logger = StandardizerLogger.getLogger();

    protected AbstractStandardizerAction(Map<String, String> params) {
        // The action listens to its descriptor so that descriptor changes are passed on to this
        // action's listeners through propertyChange.
        descriptor = new StandardizerActionDescriptor(getClass());
        descriptor.addPropertyChangeListener(this);
        // Only the id is read from params; a null map is accepted.
        if (params != null && params.containsKey(ID_KEY)) {
            setID(params.get(ID_KEY));
        }
    }

    @Override
    public StandardizerActionDescriptor getDescriptor() {
        return descriptor;
    }
    
    @Override
    public boolean isValid() {
        // An empty descriptor name makes the action invalid, whatever the valid flag says.
        return !"".equals(getDescriptor().getName()) && valid;
    }

    /**
     * When a StandardizerAction is being implemented it can turn on or off its validity
     * @param valid the validity to be set
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }
    
    /**
     * Returns whether the action is available.
     * 
     * @return whether the action is available
     */
    @Override
    public boolean isAvailable() {
        return this.available;
    }

    @Override
    public final Changes standardize(Molecule molecule) {
        if (molecule == null) {
            logger.log(Level.SEVERE, "Standardizer called with null molecule!");
            throw new IllegalArgumentException("Molecule is null!");
        }
        // The license check comes before any work, so an unlicensed call changes nothing.
        StandardizerLicenseUtil.checkLicense(this.getClass(), licenseEnvironment);
        Changes changes = new Changes(molecule, this);
        // getComponents never returns null here, but a subclass may override it to return null;
        // the whole molecule is then standardized as one.
        List<Molecule> components = getComponents(molecule);
        if (components != null) {
            for (Molecule mol : components) {
                Changes result = standardize1(mol);
                // Results equal to the collecting Changes object are not appended, so the object
                // is never merged into itself.
                if (result != null && !changes.equals(result)) {
                    changes.append(result);
                }
            }
        } else {
            Changes result = standardize1(molecule);
            if (result != null && !changes.equals(result)) {
                changes.append(result);
            }
        }
        return changes;
    }

    /**
     * To be implemented by subclasses the processing of a single Molecule.
     * 
     * @param molecule to be standardized
     * @return null if the molecule wasn't changed or the changes otherwise
     * @throws IllegalArgumentException if the molecule cannot be processed
     */
    protected abstract Changes standardize1(Molecule molecule) throws IllegalArgumentException;
 
    @Override
    public StandardizerAction cloneItem() {
        StandardizerAction action = null;
        try {
            // Failure is logged, not thrown, so callers must handle a null result.
            action = this.clone();
        } catch (CloneNotSupportedException e) {
            logger.log(Level.SEVERE, "Standardizer action can not be cloned!" + getClass().getName(), e);
        }
        return action;
    }

    /**
     * Defines a default cloning
     */
    @Override
    public AbstractStandardizerAction clone() throws CloneNotSupportedException {
        AbstractStandardizerAction as = (AbstractStandardizerAction) super.clone();
        // The copy gets its own listener support and its own descriptor clone. The clone is not
        // registered as a listener of its new descriptor, so descriptor events of the copy are not
        // forwarded.
        as.support = new PropertyChangeSupport(as);
        as.descriptor = this.descriptor.clone();
        as.active = this.active;
        as.available = this.available;
        as.valid = this.valid;
        return as;
    }
    
    
    @Override
    public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        support.removePropertyChangeListener(propertyName, listener);
    }
    
    
    @Override
    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        support.addPropertyChangeListener(propertyName, listener);
    }
    
    @Override
    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }
    
    
    @Override
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }   
    
    @Override
    public void setLicenseEnvironment(final String env) {
        this.licenseEnvironment = env;
    }
    
    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Standardizer", licenseEnvironment);
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + " id=" + getID() + " active="+active + " valid="+valid + " available=" + available + " [descriptor="+getDescriptor().toString() + "]";
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Events from any source other than the current descriptor are ignored.
        if (evt.getSource().equals(descriptor)) {
            support.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
    }
    
    /**
     * Returns the id of the action, as stored in its descriptor.
     * 
     * @return id of the action 
     */
    @Override
    public String getID() {
        return getDescriptor().getId();
    }
    
    public void setID(String id) {
        getDescriptor().setId(id);
    }
    
    @Override
    public boolean isActive() {
        return active;
    }
    
    @Override
    public void setActive(boolean a) {
        active = a;
    }
    
    /**
     * Components are listed depth-first, children before their container. For example, a reaction
     * with one reactant and one product gives [reactant, product, reaction]. The container is then
     * standardized after its parts.
     */
    protected List<Molecule> getComponents(Molecule molecule) {
        List<Molecule> result = new ArrayList<Molecule>();
        getComponents(molecule, result);
        return result;
    }

    private void getComponents(Molecule molecule, List<Molecule> result) {
        // The RgMolecule check comes before the reaction check, so an RgMolecule is always split
        // into its root and members.
        RxnMolecule rxn = RxnMolecule.getReaction(molecule);
        if (molecule instanceof RgMolecule) {
            getComponents((RgMolecule) molecule, result);
        } else if (rxn != null) {
            getComponents(rxn, result);
        } else {
            result.add(molecule);
        }
    }

    private void getComponents(RxnMolecule molecule, List<Molecule> result) {
        for (int i = 0; i < molecule.getReactantCount(); i++) {
            getComponents(molecule.getReactant(i), result);
        }
        for (int i = 0; i < molecule.getProductCount(); i++) {
            getComponents(molecule.getProduct(i), result);
        }
        for (int i = 0; i < molecule.getAgentCount(); i++) {
            getComponents(molecule.getAgent(i), result);
        }
        // The reaction itself is added last, after its reactants, products and agents.
        result.add(molecule);
    }

    private void getComponents(RgMolecule molecule, List<Molecule> result) {
        getComponents(molecule.getRoot(), result);
        for (int i = 0; i < molecule.getRgroupCount(); i++) {
            for (int j = 0; j < molecule.getRgroupMemberCount(i); j++) {
                getComponents(molecule.getRgroupMember(i, j), result);
            }
        }
        // The R-group molecule itself is added last, after the root and all R-group members.
        result.add(molecule);
    }
}
