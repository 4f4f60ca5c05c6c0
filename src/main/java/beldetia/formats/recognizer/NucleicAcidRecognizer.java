package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NucleicAcidRecognizer extends Recognizer {
    /**
     * Full-line match, e.g. "ACGT", "dAdC", "A-C-G" or "dA-dC"; spaces or lowercase bases fail.
     */
    private static final String dnaRegExp = "[ACGT]+|(d[ACGT])+|[ACGT](-[ACGT])*|d[ACGT](-d[ACGT])*";
    private static final String rnaRegExp = "[ACGU]+|[ACGU](-[ACGU])*";

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        List<String> formatNamesToRemove = new ArrayList<String>();
        if (!canBeRNASequence(line)) {
            formatNamesToRemove.add("rna");
            needsMore = false;
        }
        if (!canBeDNASequence(line)) {
            formatNamesToRemove.add("dna");
            needsMore = false;
        }
        if (lineNumber > 5) {
            needsMore = false;
        }
        return new Pair<Boolean, Collection<String>>(false, formatNamesToRemove);
    }

    public static boolean canBeDNASequence(String line) {
        return line.matches(dnaRegExp);
    }
    
    public static boolean canBeRNASequence(String line) {
        return line.matches(rnaRegExp);
    }

}
