package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

/**
 * A token that stands for a structure (a parent hydride, a substituent ...): its molecule, the
 * atoms its locants name, and the locants written before it.
 */
public class Str extends Token {

    protected Molecule mol;
    protected final Map<String, MolAtom> locantMap = new HashMap<>();
    protected LocantList locantsBefore;
    private Token parent;

    public Str(String name) {
        super(name);
    }

    /** The atoms of the structure by the text of their locants ("1", "2'", "N"). */
    public Map<String, MolAtom> getLocantMap() {
        return locantMap;
    }

    /** The locants written before the token, or null. */
    public LocantList getLocantsBefore() {
        return locantsBefore;
    }

    /** The structure as built so far, or null. */
    public Molecule getMolPublic() {
        return mol;
    }

    /** Sets the structure this one is a part of (a substituent's parent, a fused system ...). */
    public void setParent(Token parent) {
        this.parent = parent;
    }

    public boolean hasParent() {
        return parent != null;
    }
}
