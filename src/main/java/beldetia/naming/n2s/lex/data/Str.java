package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A token that stands for a structure (a parent hydride, a substituent ...): its molecule, the
 * atoms its locants name, and the locants written before it.
 */
public class Str extends Token implements Cloneable {

    /** Locant of the atom a substituent is bonded through, when no locant names it. */
    public static final String DEFAULT_RADICAL = "defaultRadical";
    /** Locant of the atom a suffix or substituent goes to on this structure by default. */
    public static final String DEFAULT_CONNECTION = "defCon";

    protected Molecule mol;
    protected Map<String, MolAtom> locantMap = new HashMap<>();
    protected LocantList locantsBefore;
    /** The locants at which this structure is attached to its parent, or null. */
    protected LocantList locantInParent;
    /** The structures substituting this one, in name order. */
    public ArrayList<Str> substituents = new ArrayList<>();
    private Token parent;

    public Str(String name) {
        super(name);
    }

    /** A structure whose name subclasses set. */
    protected Str() {
        super(null);
    }

    /** Whether the structure is a ring or ring system. */
    public boolean isCyclic() {
        return false;
    }

    /**
     * Builds the molecule of the structure alone, registering its atoms' locants with
     * {@link #addLocant}. The base structure has its molecule given by {@link #setMol}.
     */
    public Molecule createParentMolecule() {
        if (mol == null) {
            throw new IllegalStateException("No structure for " + name);
        }
        return mol;
    }

    public void setMol(Molecule mol) {
        this.mol = mol;
    }

    /** The molecule of the structure alone, built on first use. */
    public Molecule getParentMol() {
        if (mol == null) {
            mol = createParentMolecule();
        }
        return mol;
    }

    /** Registers an atom under a locant ("1", "N", "defCon" ...); the first atom so named stays. */
    public void addLocant(MolAtom atom, String locant) {
        locantMap.putIfAbsent(locant, atom);
    }

    /** The atom named by a locant, or null. */
    public MolAtom getAtom(Locant locant) {
        getParentMol();
        return locant.getAtom(this);
    }

    /** Whether a locant names an atom of this structure. */
    public boolean hasLocant(Locant l, boolean strictGreek) {
        if (strictGreek && l.isGreekLetter()) {
            return false;
        }
        return getAtom(l) != null;
    }

    public LocantList getLocantInParent() {
        return locantInParent;
    }

    public void setLocantInParent(Locant l) {
        locantInParent = l == null ? null : LocantList.create(l);
    }

    public void setLocantInParent(LocantList l) {
        locantInParent = l;
    }

    /** Adds a substituent at a locant (null: the default position), at the front if prepend. */
    public void addSubstituent(Locant locant, Str substituent, boolean prepend) {
        if (locant != null) {
            substituent.setLocantInParent(locant);
        }
        substituent.setParent(this);
        if (prepend) {
            substituents.add(0, substituent);
        } else {
            substituents.add(substituent);
        }
    }

    /**
     * Gives the locants written before the structure to its substituents that have none, when
     * there are as many of them as locants (in "1,3-oxazol-2,4-diyl" style names the locants
     * belong to the suffixes, not to the parent).
     * @param cyclic whether the parent is a ring (ring locants may then stand for suffixes too)
     * @return whether the locants were used up so
     */
    public boolean useLocantsForSuffixes(LocantList locants, boolean cyclic) {
        ArrayList<Str> free = new ArrayList<>();
        for (Str s : substituents) {
            if (s.getLocantInParent() == null) {
                free.add(s);
            }
        }
        if (free.isEmpty() || free.size() != locants.size() || (!cyclic && locants.isGreek())) {
            return false;
        }
        for (int i = 0; i < free.size(); i++) {
            free.get(i).setLocantInParent(locants.getLocant(i));
        }
        return true;
    }

    /**
     * Names the default positions of a molecule built for this structure: the first atom still
     * carrying a hydrogen becomes the default connection (suffix) or the default radical atom.
     */
    public void addDefaultLocantsFrom(Molecule m, boolean suffix) {
        String key = suffix ? DEFAULT_CONNECTION : DEFAULT_RADICAL;
        if (locantMap.containsKey(key)) {
            return;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getImplicitHcount() > 0) {
                addLocant(m.getAtom(i), key);
                return;
            }
        }
    }

    /**
     * The molecule of the structure with its substituents bonded on: each substituent through its
     * default radical atom (its first atom if none) to the atom its locant names (the default
     * connection atom if it has no locant).
     */
    public Molecule getCompleteStructure() {
        Molecule m = getParentMol();
        for (Str s : substituents) {
            Molecule sm = s.getCompleteStructure();
            MolAtom from = s.locantMap.getOrDefault(DEFAULT_RADICAL, sm.getAtom(0));
            LocantList l = s.getLocantInParent();
            MolAtom to = l == null ? locantMap.get(DEFAULT_CONNECTION) : getAtom(l.getLocant(0));
            if (to == null) {
                throw new IllegalStateException("No atom for locant " + l + " of " + name);
            }
            m.fuse(sm);
            m.add(new beldetia.struc.MolBond(to, from));
            from.valenceCheck();
            to.valenceCheck();
        }
        return m;
    }

    /**
     * A copy of the structure with its own molecule (atoms mapped to the copies under the same
     * locants) and its own substituents.
     */
    public Str cloneMe() {
        Str c = clone();
        if (mol != null) {
            c.mol = mol.cloneMolecule();
            c.locantMap = new HashMap<>();
            for (Map.Entry<String, MolAtom> e : locantMap.entrySet()) {
                int i = mol.indexOf(e.getValue());
                if (i >= 0) {
                    c.locantMap.put(e.getKey(), c.mol.getAtom(i));
                }
            }
        }
        c.substituents = new ArrayList<>();
        for (Str s : substituents) {
            Str sc = s.cloneMe();
            sc.setParent(c);
            c.substituents.add(sc);
        }
        return c;
    }

    /** A shallow copy: molecule, locants and substituents are shared until reassigned. */
    @Override
    public Str clone() {
        try {
            Str c = (Str) super.clone();
            c.locantMap = new HashMap<>(locantMap);
            c.substituents = new ArrayList<>(substituents);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The atoms of the structure by the text of their locants ("1", "2'", "N"). */
    public Map<String, MolAtom> getLocantMap() {
        return locantMap;
    }

    /** The locants written before the token, or null. */
    public LocantList getLocantsBefore() {
        return locantsBefore;
    }

    /** The molecule of the structure, built on first use. */
    public Molecule getMolPublic() {
        return getParentMol();
    }

    /** Sets the structure this one is a part of (a substituent's parent, a fused system ...). */
    public void setParent(Token parent) {
        this.parent = parent;
    }

    public boolean hasParent() {
        return parent != null;
    }
}
