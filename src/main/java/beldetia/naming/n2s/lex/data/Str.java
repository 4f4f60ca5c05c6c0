package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A token that stands for a structure (a parent hydride, a substituent ...): its molecule, the
 * atoms its locants name, and the locants written before it.
 */
public class Str extends Part implements Cloneable {

    /** Locant of the atom a substituent is bonded through, when no locant names it. */
    public static final String DEFAULT_RADICAL = "defaultRadical";
    /** Locant of the atom a suffix or substituent goes to on this structure by default. */
    public static final String DEFAULT_CONNECTION = "defCon";

    protected Molecule mol;
    /** Atom property holding the ring locants of an atom in the order given ("4a", "N"). */
    private static final String ATOM_LOCANTS = "n2s.locants";

    /**
     * Insertion order is kept, so iteration follows the order locants were added.
     */
    protected Map<String, MolAtom> locantMap = new LinkedHashMap<>();
    protected LocantList locantsBefore;
    /** The locants at which this structure is attached to its parent, or null. */
    protected LocantList locantInParent;
    /** The structures substituting this one, in name order. */
    public ArrayList<Str> substituents = new ArrayList<>();
    /** The substituent that is this structure's free valence ("yl" group), or null. */
    public Str radical;
    private ArrayList<Hydro> hydros = new ArrayList<>();
    private boolean fusedComponent;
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
        // Without setMol the base class has nothing to build from.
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
            // Built once and cached; getCompleteStructure later extends this same molecule in
            // place.
            mol = createParentMolecule();
        }
        return mol;
    }

    /**
     * Registers an atom under a locant ("1", "N", "defCon" ...); the first atom so named stays.
     * Ring locants (starting with a digit or capital) are also kept on the atom, for
     * {@link #getLocant(MolAtom)}.
     */
    public void addLocant(MolAtom atom, String locant) {
        // putIfAbsent returns null only for a new locant, so a repeated locant neither replaces
        // the first atom nor joins the second atom's list.
        if (locantMap.putIfAbsent(locant, atom) == null && isAtomLocant(locant)) {
            atomLocants(atom).add(locant);
        }
    }

    /** Makes a locant the only one of an atom (the new numbering of a fused system). */
    public void setLocant(MolAtom atom, String locant) {
        // Unlike addLocant, this replaces any earlier atom under the locant; that atom keeps the
        // locant in its own list.
        List<String> l = atomLocants(atom);
        l.clear();
        l.add(locant);
        locantMap.put(locant, atom);
    }

    /** The ring locants of an atom joined by commas ("3,N"), "" if it has none. */
    public String getLocant(MolAtom atom) {
        // Locants appear in the order they were added.
        return String.join(",", atomLocants(atom));
    }

    /** Removes the ring locants of the atoms of a molecule and this structure's locant map. */
    public void clearNumbering(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Both the atoms' lists and the map are cleared, so getLocant then gives "".
            m.getAtom(i).removeProperty(ATOM_LOCANTS);
        }
        locantMap.clear();
    }

    /** Fuses a component molecule into a molecule after dropping the component's atom locants. */
    public void fuseCleared(Molecule m, Molecule part) {
        for (int i = 0; i < part.getAtomCount(); i++) {
            // Dropped before fusing, so the component's own numbering does not show on atoms of
            // the fused system.
            part.getAtom(i).removeProperty(ATOM_LOCANTS);
        }
        m.fuse(part);
    }

    @SuppressWarnings("unchecked")
    private static List<String> atomLocants(MolAtom atom) {
        Object o = atom.getProperty(ATOM_LOCANTS);
        // The list is created and stored on first access, so even getLocant leaves an empty list
        // on the atom.
        if (o == null) {
            o = new ArrayList<String>();
            atom.putProperty(ATOM_LOCANTS, o);
        }
        // Unchecked: this property must only hold a list of strings.
        return (List<String>) o;
    }

    private static boolean isAtomLocant(String locant) {
        // "defCon" and "defaultRadical" start in lower case, so they never enter an atom's list;
        // "N", "4a" and "2'" do.
        return !locant.isEmpty() && (Character.isDigit(locant.charAt(0)) || Character.isUpperCase(locant.charAt(0)));
    }

    /**
     * Makes the structure a component of a fused ring system: its default attachment positions
     * no longer apply.
     */
    public void makeFusedComponent() {
        fusedComponent = true;
        // With the defaults gone, substituents without a locant cannot attach here; the flag also
        // stops addDefaultLocantsFrom from setting them again.
        locantMap.remove(DEFAULT_CONNECTION);
        locantMap.remove(DEFAULT_RADICAL);
    }

    /** The hydro prefixes ("2,3-dihydro") of the structure. */
    public List<Hydro> getHydros() {
        // The live list, not a copy.
        return hydros;
    }

    public void addHydro(Hydro hydro) {
        hydros.add(hydro);
    }

    public int substituentCount() {
        return substituents.size();
    }

    /** Adds a substituent at the end, with the locant it already has. */
    public void addSubstituent(Str substituent) {
        substituents.add(substituent);
    }

    public void removeSubstituent(int i) {
        substituents.remove(i);
    }

    /** Removes a substituent (the radical one too). */
    public void remove(Str substituent) {
        substituents.remove(substituent);
        if (radical == substituent) {
            radical = null;
        }
    }

    /** Removes a locant of the attachment locants. */
    public void removeLocant(int i) {
        locantInParent.removeLocant(i);
    }

    /** The atom named by a locant, or null. */
    public MolAtom getAtom(Locant locant) {
        // Builds the molecule first, so its locants are registered before the lookup.
        getParentMol();
        return locant.getAtom(this);
    }

    /** Whether a locant names an atom of this structure. */
    public boolean hasLocant(Locant l, boolean strictGreek) {
        // With strictGreek, a Greek letter never counts as naming an atom.
        if (strictGreek && l.isGreekLetter()) {
            return false;
        }
        return getAtom(l) != null;
    }

    public LocantList getLocantInParent() {
        return locantInParent;
    }

    public void setLocantInParent(Locant l) {
        // Null clears the locants; otherwise the one locant is wrapped in a list.
        locantInParent = l == null ? null : LocantList.create(l);
    }

    /** Adds a substituent at a locant (null: the default position), at the front if prepend. */
    public void addSubstituent(Locant locant, Str substituent, boolean prepend) {
        if (locant != null) {
            // A null locant leaves any earlier attachment locant in place.
            substituent.setLocantInParent(locant);
        }
        substituent.setParent(this);
        if (prepend) {
            // A prepended substituent is bonded first by getCompleteStructure.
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
            // Only substituents without attachment locants receive one.
            if (s.getLocantInParent() == null) {
                free.add(s);
            }
        }
        // Counts must match exactly: with two free substituents, "2,4" is used up and "2,4,5" is
        // not used at all. Greek locant lists are taken only for rings, and no free substituent
        // means false.
        if (free.isEmpty() || free.size() != locants.size() || (!cyclic && locants.isGreek())) {
            return false;
        }
        for (int i = 0; i < free.size(); i++) {
            // Paired in order: the first free substituent gets the first locant.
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
        // A default already set, or a fused component, leaves the map unchanged.
        if (fusedComponent || locantMap.containsKey(key)) {
            return;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            // The first atom in index order with an implicit hydrogen; if none has one, no default
            // is set.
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
        // The cached parent molecule itself is extended, not a copy.
        Molecule m = getParentMol();
        for (Str s : substituents) {
            Molecule sm = s.getCompleteStructure();
            // Without a default radical, the substituent's first atom is bonded.
            MolAtom from = s.locantMap.getOrDefault(DEFAULT_RADICAL, sm.getAtom(0));
            LocantList l = s.getLocantInParent();
            // Only the first attachment locant is used; without one the default connection atom
            // is, and if neither yields an atom this throws.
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

    /** A copy of the structure, see {@link #clone()}. */
    public Str cloneMe() {
        return clone();
    }

    /**
     * A copy of the structure with its own molecule (atoms mapped to the copies under the same
     * locants), substituents and hydro prefixes.
     */
    @Override
    public Str clone() {
        Str c;
        try {
            // super.clone is shallow: locantsBefore, locantInParent and parent stay shared with
            // the original.
            c = (Str) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        // Copied first, then remapped below to the cloned atoms; without that the copy would name
        // atoms of the original molecule.
        c.locantMap = new LinkedHashMap<>(locantMap);
        // A new list, but the Hydro objects are shared.
        c.hydros = new ArrayList<>(hydros);
        if (mol != null) {
            // Atoms are paired by index, which holds only if cloneMolecule keeps atom order.
            c.mol = mol.cloneMolecule();
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                MolAtom ca = c.mol.getAtom(i);
                // Each copied atom gets its own locant list, so addLocant or setLocant on the copy
                // leaves the original's atoms unchanged.
                ca.putProperty(ATOM_LOCANTS, new ArrayList<>(atomLocants(a)));
                // One pass over the whole map per atom: the cost is atoms times locants.
                c.locantMap.replaceAll((k, v) -> v == a ? ca : v);
            }
        }
        // Substituents are copied deeply; until here the copy shares the original's list.
        c.substituents = new ArrayList<>();
        for (Str s : substituents) {
            Str sc = s.clone();
            sc.setParent(c);
            c.substituents.add(sc);
            // The radical is remapped only if it is among the substituents; otherwise the copy
            // keeps the original's radical.
            if (s == radical) {
                c.radical = sc;
            }
        }
        return c;
    }

    /** The atoms of the structure by the text of their locants ("1", "2'", "N"). */
    public Map<String, MolAtom> getLocantMap() {
        // The live map, not a copy.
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
