package beldetia.core.structure;

import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Creates the pieces of a residue sequence: the structure, the residues from dictionary
 * templates, and the bonds between consecutive residues.
 *
 * @param <M> type of the structure
 * @param <A> type of the residues
 */
public interface SequenceFactory<M, A> {

    /** Creates the empty structure a sequence is built into. */
    M createStructure();

    /**
     * Adds a new residue made from a dictionary template to the structure.
     *
     * @param structure the structure being built
     * @param template the dictionary entry of the residue
     * @return the residue added
     */
    A addResidue(M structure, SuperatomSgroup template);

    /**
     * Bonds a residue to the one following it in the sequence (for amino acids the C-terminal
     * attachment point of the first to the N-terminal one of the second).
     */
    void connect(M structure, A first, A second);
}
