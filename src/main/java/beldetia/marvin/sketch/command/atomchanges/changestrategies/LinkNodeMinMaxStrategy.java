package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.struc.MolAtom;

/**
 * Sets one repetition limit of a link node atom: the minimum or the maximum number of times the
 * node is repeated. The other limit follows when it would otherwise cross the new one.
 */
public class LinkNodeMinMaxStrategy {

    private final boolean maximum;

    /** @param maximum true to set the maximum, false to set the minimum */
    public LinkNodeMinMaxStrategy(boolean maximum) {
        this.maximum = maximum;
    }

    /**
     * Sets the limit on the link atom.
     * @return whether a limit changed
     */
    public boolean performLimitSetting(MolAtom linkAtom, int value) {
        int min = linkAtom.getMinRepetitions();
        int max = linkAtom.getMaxRepetitions();
        // With min 2 and max 4, setting the maximum to 1 gives 1..1. Setting the minimum to 5
        // gives 5..5.
        int nmin = maximum ? Math.min(min, value) : value;
        int nmax = maximum ? value : Math.max(max, value);
        // If neither limit moves, nothing is written and false tells the caller nothing changed.
        if (nmin == min && nmax == max) {
            return false;
        }
        linkAtom.setMinRepetitions(nmin);
        linkAtom.setMaxRepetitions(nmax);
        return true;
    }
}
