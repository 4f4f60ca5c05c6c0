package beldetia.jchem.base.persister.checks;

import beldetia.struc.Molecule;

/**
 * One test of the duplicate check: compares a property of a structure to be stored with that of
 * a stored structure that the search found equal. The structures count as the same only if
 * every checker agrees.
 */
public interface PersistencyChecker {

    /** True if the incoming structure and the stored candidate agree in the checked property. */
    boolean check(Molecule incoming, Molecule persistedCandidate);
}
