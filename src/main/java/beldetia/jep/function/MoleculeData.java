package beldetia.jep.function;

/**
 * A function result stored on a molecule; it is valid while the molecule's change counter
 * ({@link beldetia.struc.MoleculeGraph#getGrinvCC()}) has the value it was computed at.
 */
public class MoleculeData {

    private final long grinvCC;

    public MoleculeData(long grinvCC) {
        this.grinvCC = grinvCC;
    }

    public long getGrinvCC() {
        return grinvCC;
    }
}
