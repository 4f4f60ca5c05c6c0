package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

/**
 * Start point of an electron flow bound to an electron of an atom: it lies at the electron while
 * the electron exists, and at the atom otherwise.
 */
public class MEFlowBasePoint extends DerivedPoint {
    private static final long serialVersionUID = 1L;

    private MolAtom atom;
    /**
     * The electron is final; rebinding makes a new point, as resetBaseElectronContainer does.
     */
    private final MElectron electron;

    /**
     * @param atom the atom owning the electron
     * @param electron the electron, or null to lie at the atom
     */
    public MEFlowBasePoint(MolAtom atom, MElectron electron) {
        this.atom = atom;
        this.electron = electron;
    }

    /**
     * Returns the electron the point is bound to, or null.
     */
    public MElectron getElectron() {
        return electron;
    }

    public MolAtom getAtom() {
        return atom;
    }

    @Override
    DPoint3 computeLocation() {
        // When present, the electron's location takes precedence over the atom's.
        return electron != null ? electron.getLocation() : atom.getLocation();
    }

    @Override
    public boolean containsAtom(MolAtom a) {
        // Only the atom counts, compared by identity; the electron's own container atom is not
        // checked.
        return a == atom;
    }

    @Override
    public void replaceAtom(MolAtom old, MolAtom a) {
        if (atom == old) {
            // The electron is left as it is and may still belong to a container of the old atom.
            atom = a;
        }
    }
}
