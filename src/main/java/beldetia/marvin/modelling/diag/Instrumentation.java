package beldetia.marvin.modelling.diag;

import beldetia.struc.Molecule;

/**
 * Diagnostic data of a cleaning run stored on the molecule.
 */
public class Instrumentation {

    /** The molecule property holding the atom flags. */
    public static final String ATOM_FLAGS_PROPERTY = "CLEAN3D_ATOMFLAGS";

    /** Stores the flags of every atom, separated by spaces, as a molecule property. */
    public void storeFlags(Molecule m) {
        StringBuilder sb = new StringBuilder();
        // Values follow atom index order, so the n-th value belongs to atom n; a molecule with no
        // atoms gives an empty string.
        for (int i = 0; i < m.getAtomCount(); i++) {
            sb.append(i == 0 ? "" : " ").append(m.getAtom(i).getFlags());
        }
        m.setProperty(ATOM_FLAGS_PROPERTY, sb.toString());
    }
}
