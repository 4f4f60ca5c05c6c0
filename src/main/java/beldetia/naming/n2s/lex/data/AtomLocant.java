package beldetia.naming.n2s.lex.data;

/**
 * A locant naming a heteroatom or carbon, e.g. "N", "N1", "O3'", "Nα", "C4"; the index is -1
 * when only the element is given.
 */
public class AtomLocant extends Locant {

    /** The boron locant "B". */
    public static final Locant B = create('B');

    private final char atom;
    private Locant index;

    public AtomLocant(Locant index, char atom) {
        this.atom = atom;
        this.index = index;
        if (index != null) {
            // The locant takes its index's value and primes, so "N1" sorts and compares like 1.
            this.value = index.getValue();
            this.primes = index.getPrimes();
        } else {
            // -1 marks a bare element; getSortOrder counts it as 0.
            this.value = -1;
        }
    }

    public static Locant create(char atom) {
        return new AtomLocant(null, atom);
    }

    public static Locant create(int index, char atom) {
        return new AtomLocant(new SimpleLocant(index), atom);
    }

    public static Locant create(int index, int primes, char atom) {
        return new AtomLocant(new SimpleLocant(index, primes), atom);
    }

    /** The atomic number of the element letter. */
    public int getAtno() {
        switch (atom) {
            case 'B': return 5;
            case 'C': return 6;
            case 'N': return 7;
            case 'O': return 8;
            case 'P': return 15;
            case 'S': return 16;
            // Letters other than B, C, N, O, P and S give 0, so they sort before all of these.
            default: return 0;
        }
    }

    /** The position number of the atom, or -1 if only the element is given. */
    public int getLocantIndex() {
        return index == null ? -1 : index.getValue();
    }

    /**
     * Takes a following one-locant list as the index of a bare element locant ("N" "1" gives
     * "N1").
     * @return true if the list was taken
     */
    public boolean setLocantIndex(LocantList following) {
        SimpleLocant l = following.getSimpleLocant();
        // Only a bare element takes an index, and only when the list yields a simple locant.
        if (index != null || l == null) {
            return false;
        }
        index = l;
        value = l.getValue();
        primes = l.getPrimes();
        return true;
    }

    @Override
    protected int getSortOrder() {
        // Element first, then position: N2 gives 7*10000+2 = 70002 and sorts after C4 at 60004.
        // This order holds only while positions stay below 10000.
        return getAtno() * 10000 + Math.max(value, 0);
    }

    @Override
    public Locant getBasicLocant() {
        // An atom locant is its own basic locant.
        return this;
    }

    @Override
    public String toString() {
        return atom + (index == null ? "" : index.toString());
    }
}
