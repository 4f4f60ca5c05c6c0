package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.SGroupUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import javax.swing.Icon;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the structure checkers. {@link #check(Molecule)} expands the molecule's contracted
 * S-groups into a copy ({@link #expandMolecule}), runs {@link #check1(Molecule)} on it, and maps the
 * atoms and bonds of the result back onto the original molecule ({@link #convertResult}). The
 * checker's texts come from its {@link CheckerInfo} annotation.
 */
public abstract class AbstractStructureChecker implements StructureChecker {

    /** The kind of problem this checker reports. */
    protected StructureCheckerErrorType errorType;

    /** Fires the changes of the checker's settings. */
    protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private StructureCheckerDescriptor descriptor;

    protected AbstractStructureChecker(StructureCheckerErrorType errorType) {
        this.errorType = errorType;
        // The descriptor is built from the runtime class, so each subclass gets its own texts.
        this.descriptor = new StructureCheckerDescriptor(getClass());
    }

    @Override
    public StructureCheckerResult check(Molecule molecule) {
        // A null molecule reports no problem.
        if (molecule == null) {
            return null;
        }
        Map<MolAtom, MolAtom> atomMap = new HashMap<>();
        Map<MolBond, MolBond> bondMap = new HashMap<>();
        Molecule expanded = expandMolecule(molecule, atomMap, bondMap);
        StructureCheckerResult result = check1(expanded);
        // When expandMolecule returned the molecule itself, the result already points at the
        // original's atoms and bonds, so nothing is mapped.
        if (result != null && expanded != molecule) {
            convertResult(molecule, expanded, result, atomMap, bondMap);
        }
        return result;
    }

    /**
     * Checks the (expanded) molecule.
     *
     * @return the problems found, or null when there is none
     */
    protected abstract StructureCheckerResult check1(Molecule molecule);

    /**
     * Gives the molecule that {@link #check1} checks. By default a copy in which every contracted
     * S-group is expanded, or the molecule itself when it has no contracted group; the maps are
     * filled with copy atom/bond to original atom/bond.
     */
    protected Molecule expandMolecule(Molecule molecule, Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        return SGroupUtil.expandGroupsForChecking(molecule, atomMap, bondMap);
    }

    /**
     * Puts the atoms and bonds of a result found on the expanded copy back onto the original
     * molecule: an atom hidden in a contracted group is shown by the group's atom, and bonds that
     * the original molecule does not hold are dropped.
     */
    protected void convertResult(Molecule originalMolecule, Molecule expandedMolecule, StructureCheckerResult result,
                                 Map<MolAtom, MolAtom> atomMap, Map<MolBond, MolBond> bondMap) {
        Set<MolAtom> atoms = new LinkedHashSet<>();
        for (MolAtom a : result.getAtoms()) {
            // An atom missing from the map is taken to belong to the original already.
            MolAtom o = atomMap.containsKey(a) ? atomMap.get(a) : a;
            MolAtom shown = SGroupUtil.visibleAtom(originalMolecule, o);
            // Atoms with no visible counterpart are dropped from the result.
            if (shown != null) {
                atoms.add(shown);
            }
        }
        List<MolBond> bonds = new ArrayList<>();
        for (MolBond b : result.getBonds()) {
            MolBond o = bondMap.containsKey(b) ? bondMap.get(b) : b;
            // Bonds the original does not hold are dropped, and several copy bonds mapping onto
            // one original bond leave it listed once.
            if (originalMolecule.indexOf(o) >= 0 && !bonds.contains(o)) {
                bonds.add(o);
            }
        }
        result.setAtoms(new ArrayList<>(atoms));
        result.setBonds(bonds);
        result.setMolecule(originalMolecule);
    }

    /**
     * The text that tells how many problems were found, e.g. "2 radical atoms found", or the
     * no-error message for 0.
     */
    public String getErrorDescription(int errorCount) {
        // Zero and negative counts both give the no-error message.
        if (errorCount <= 0) {
            return descriptor.getNoErrorMessage();
        }
        // A count of 1 gives "1 abbreviated group found", and a count of 3 gives "3 abbreviated
        // groups found".
        return errorCount + " " + (errorCount == 1 ? descriptor.getOneErrorMessage() : descriptor.getMoreErrorMessage());
    }

    public String getName() {
        return descriptor.getName();
    }

    public void setName(String name) {
        String old = descriptor.getName();
        descriptor.setName(name);
        propertyChangeSupport.firePropertyChange("name", old, name);
    }

    public String getLocalMenuName() {
        return descriptor.getLocalMenuName();
    }

    public String getDescription() {
        return descriptor.getDescription();
    }

    public String getHelpText() {
        return descriptor.getHelpText();
    }

    public Icon getIcon() {
        return descriptor.getIcon();
    }

    @Override
    public StructureCheckerDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public StructureCheckerErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String getErrorCode() {
        // Null for a checker built without an error type, such as InvalidChecker.
        return errorType == null ? null : errorType.name();
    }

    /** Checkers may be used freely; fixing is what the "Structure Checker" licence guards. */
    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * A new instance of the same class with the descriptor settings and the {@link Persistent}
     * fields copied.
     */
    @Override
    public StructureChecker cloneItem() {
        try {
            // Every subclass needs an accessible no-argument constructor; otherwise this throws
            // and the failure is wrapped below.
            AbstractStructureChecker clone = getClass().getDeclaredConstructor().newInstance();
            // Copied because the constructor has set its own default type.
            clone.errorType = errorType;
            StructureCheckerDescriptor d = clone.getDescriptor();
            d.setName(descriptor.getName());
            d.setCustomName(descriptor.getCustomName());
            d.setFixMode(descriptor.getFixMode());
            d.setFixerClassName(descriptor.getFixerClassName());
            // Walks up the superclasses so inherited Persistent fields are copied too.
            for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Persistent.class) && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        Object v = f.get(this);
                        // Collections are copied into the clone's own collection so the two
                        // checkers do not share one. Other values are assigned as they are, so a
                        // mutable object is shared.
                        if (v instanceof Collection && f.get(clone) instanceof Collection) {
                            @SuppressWarnings("unchecked")
                            Collection<Object> target = (Collection<Object>) f.get(clone);
                            // Cleared first so the clone's default entries do not remain.
                            target.clear();
                            target.addAll((Collection<?>) v);
                        } else {
                            f.set(clone, v);
                        }
                    }
                }
            }
            return clone;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy checker " + getClass().getName(), e);
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + "]";
    }
}
