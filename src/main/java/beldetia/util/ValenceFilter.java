package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Molecule filter that accepts only molecules without valence errors, i.e. where no atom has
 * more bonds (and radical electrons) than its element allows.
 */
public final class ValenceFilter implements MolFilter {

    /** The shared instance; the filter has no state. */
    public static final MolFilter INSTANCE = new ValenceFilter();

    /**
     * The private constructor keeps INSTANCE the only instance.
     */
    private ValenceFilter() {
    }

    @Override
    public boolean accept(Molecule mol) {
        return !mol.hasValenceError();
    }
}
