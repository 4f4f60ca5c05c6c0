package beldetia.jep.context;

/**
 * Molecule context with a current atom: functions called without an atom argument work on that
 * atom (the callback "atom" gives its index).
 */
public class AtomContext extends MolContext {
    private static final long serialVersionUID = 1L;

    private int atom = -1;

    /** Sets the current atom by its index in the molecule. */
    public void setAtom(int index) {
        atom = index;
    }

    public int getAtom() {
        return atom;
    }

    @Override
    public Object callback(String method, Object arg) {
        if ("atom".equalsIgnoreCase(method)) {
            return atom < 0 ? null : Integer.valueOf(atom);
        }
        return super.callback(method, arg);
    }

    @Override
    public void clear() {
        super.clear();
        atom = -1;
    }
}
