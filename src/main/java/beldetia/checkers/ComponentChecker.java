package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A checker that tests the components (atoms or bonds) of a molecule one by one and reports the
 * failing ones together.
 *
 * @param <T> the component type
 */
public abstract class ComponentChecker<T> extends AbstractStructureChecker {

    protected ComponentChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<T> failing = new ArrayList<>();
        // Read once; components are tested in index order and failing ones keep that order.
        int n = getComponentCount(molecule);
        for (int i = 0; i < n; i++) {
            T component = getComponent(molecule, i);
            if (check(molecule, component)) {
                failing.add(component);
            }
        }
        // Also called with an empty list; the subclass decides that this means null.
        return createResult(molecule, failing);
    }

    /** The number of components of the molecule. */
    protected abstract int getComponentCount(Molecule molecule);

    /** The i-th component of the molecule. */
    protected abstract T getComponent(Molecule molecule, int i);

    /** Tells whether the component has the problem. */
    protected abstract boolean check(Molecule molecule, T component);

    /**
     * The result of the failing components.
     *
     * @return null when the list is empty
     */
    protected abstract StructureCheckerResult createResult(Molecule molecule, List<T> components);
}
