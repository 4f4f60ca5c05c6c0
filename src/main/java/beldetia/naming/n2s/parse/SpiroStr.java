package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.NameImportException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Base of spiro ring systems made of components (IUPAC P-24.5): primed locants name atoms of
 * the later components (no prime: the first, one prime: the second ...), and the spiro atoms
 * named by the locants are merged into one.
 */
public abstract class SpiroStr extends Str {

    /** The components, in name order. */
    protected ArrayList<Str> structures;

    protected SpiroStr() {
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    /** The atom a primed locant names: its primes select the component. */
    public MolAtom getAtom(SimpleLocant l) {
        // With two components, only locants with no prime or one prime are accepted.
        if (l.getPrimes() >= structures.size()) {
            throw new NameImportException("Invalid spiro locant: " + l);
        }
        // Each component numbers its own atoms without primes, so the primes are dropped before
        // the lookup. An unknown locant gives null.
        MolAtom a = structures.get(l.getPrimes()).getAtom(noPrimes(l));
        if (a == null) {
            throw new NameImportException("Invalid spiro locant: " + l);
        }
        return a;
    }

    /** The locant without its primes, as the component itself numbers the atom. */
    protected Locant noPrimes(SimpleLocant l) {
        return l.withoutPrimes();
    }

    /**
     * Makes two component atoms one spiro atom: the bonds of {@code atom} move to
     * {@code spiroAtom}, which stays; the element of a hetero atom is kept.
     */
    protected void mergeSpiroAtoms(MolAtom atom, MolAtom spiroAtom) {
        // The same atom named twice is left as it is.
        if (atom == spiroAtom) {
            return;
        }
        Molecule m = getMolPublic();
        // Only a carbon spiro atom takes the other element. If both are hetero atoms, spiroAtom
        // keeps its own.
        if (spiroAtom.getAtno() == 6 && atom.getAtno() != 6) {
            spiroAtom.setAtno(atom.getAtno());
        }
        m.mergeAtoms(spiroAtom, atom);
        // Entries of every component that named the merged-away atom now name spiroAtom, so later
        // locant lookups reach the kept atom.
        for (Str s : structures) {
            s.getLocantMap().replaceAll((k, v) -> v == atom ? spiroAtom : v);
        }
        // Checked after the element may have changed and the bonds have moved.
        spiroAtom.valenceCheck();
    }
}
