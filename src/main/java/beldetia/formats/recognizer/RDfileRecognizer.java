package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class RDfileRecognizer extends Recognizer{
       
    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(final String line, final int lineNumber) {
        
        List<String> formatNamesToRemove = new ArrayList<String>();
        if (lineNumber == 1) {
            final int l = line.length();
            if (l < 8 || !line.startsWith("$RDFILE ")) {
                // an rdfile starts with a $RDFILE header line
                formatNamesToRemove.add("rdf");
                formatNamesToRemove.add("csrdf");
                needsMore = false;
            }
        } else if (lineNumber >= 8) {
            needsMore = false;
            // Example: an eighth line of 10 or 14 characters confirms only "csrdf"; any other
            // length confirms both.
            if (line.length() != 10 && line.length() != 14) {
                return new Pair<Boolean, Collection<String>>(true, Arrays.asList("rdf", "csrdf"));
            } else {
                return new Pair<Boolean, Collection<String>>(true, Arrays.asList("csrdf"));
            }
        }
        return new Pair<Boolean, Collection<String>>(false, formatNamesToRemove);
    }

}
