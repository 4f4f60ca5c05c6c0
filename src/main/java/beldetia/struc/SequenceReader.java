package beldetia.struc;

import beldetia.core.SequenceBuildingException;
import beldetia.core.structure.Sequence;
import beldetia.core.structure.SequenceFactory;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a structure from a residue sequence such as a peptide or nucleotide string: each residue
 * code is looked up in a dictionary of residue templates, the residues are added to a new
 * structure and consecutive ones are bonded, all through a {@link SequenceFactory}.
 *
 * @param <M> type of the structure
 * @param <A> type of the residues
 */
public class SequenceReader<M, A> {

    private final SequenceFactory<M, A> factory;
    private final Map<String, SuperatomSgroup> dictionary;

    /**
     * @param factory creates the structure and its residues
     * @param dictionary residue templates by residue code
     */
    public SequenceReader(SequenceFactory<M, A> factory, Map<String, SuperatomSgroup> dictionary) {
        this.factory = factory;
        this.dictionary = dictionary;
    }

    /**
     * Reads a sequence of one-character residue codes, e.g. {@code "ACDG"}.
     *
     * @throws SequenceBuildingException if a code is not in the dictionary; its error key is the
     *         code
     */
    public Sequence<M, A> read(String sequence) throws SequenceBuildingException {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < sequence.length(); i++) {
            codes.add(sequence.substring(i, i + 1));
        }
        return build(codes);
    }

    /**
     * Reads a sequence of residue codes separated by matches of a regular expression, e.g.
     * {@code "Ala-Tyr-Gly"} with {@code "-"}.
     *
     * @throws SequenceBuildingException if a code is not in the dictionary; its error key is the
     *         code
     */
    public Sequence<M, A> read(String sequence, String separatorRegex)
            throws SequenceBuildingException {
        List<String> codes = new ArrayList<>();
        for (String code : sequence.split(separatorRegex)) {
            if (!code.isEmpty()) {
                codes.add(code);
            }
        }
        return build(codes);
    }

    private Sequence<M, A> build(List<String> codes) throws SequenceBuildingException {
        M structure = factory.createStructure();
        List<A> residues = new ArrayList<>(codes.size());
        A previous = null;
        for (String code : codes) {
            SuperatomSgroup template = dictionary.get(code);
            if (template == null) {
                throw new SequenceBuildingException("Unknown residue code: " + code, code);
            }
            A residue = factory.addResidue(structure, template);
            if (previous != null) {
                factory.connect(structure, previous, residue);
            }
            residues.add(residue);
            previous = residue;
        }
        return new Sequence<>(structure, residues);
    }
}
