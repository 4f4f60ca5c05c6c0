package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.nio.charset.StandardCharsets;

/**
 * Reads the R-logic object (type 20) of a Markush structure. Its property 50 holds the number
 * of R-group definitions (one byte) and for each: the R-group number (one byte), the occurrence
 * as zero-terminated text (e.g. "&gt;0"), the rest-H flag (one byte, 1: unfilled R sites take
 * hydrogen) and the number of the R-group it depends on (one byte, 0: none).
 */
public class SkcRLogicParser<A, B> {

    private final SkcTreeNode node;
    private final MarkushStructureBuilder<A, B> builder;

    public SkcRLogicParser(SkcTreeNode node, MarkushStructureBuilder<A, B> builder) {
        this.node = node;
        this.builder = builder;
    }

    public void parse() {
        byte[] v = node.getProperty(50);
        // A missing or empty property sets no R-logic.
        if (v == null || v.length == 0) {
            return;
        }
        int count = v[0] & 0xff;
        int pos = 1;
        // This stops early when the data runs out before count entries have been read.
        for (int i = 0; i < count && pos < v.length; i++) {
            // Example entry: 1, '>', '0', 0, 1, 0 gives R1, occurrence ">0", rest-H on, no
            // dependency.
            int id = v[pos++] & 0xff;
            int end = pos;
            // If the terminator is missing, the text runs to the end and pos passes the end, so
            // the check below returns.
            while (end < v.length && v[end] != 0) {
                end++;
            }
            String occurrence = new String(v, pos, end - pos, StandardCharsets.UTF_8);
            pos = end + 1;
            // Two bytes are needed for the flag and the dependency; a truncated entry and
            // everything after it are dropped.
            if (pos + 2 > v.length) {
                return;
            }
            boolean restH = v[pos++] != 0;
            int ifThen = v[pos++] & 0xff;
            builder.setRlogic(id, occurrence, restH, ifThen);
        }
    }
}
