package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Arrays;
import java.util.Collection;

@Deprecated
public class PDBRecognizer extends Recognizer{
    
    public static final int NO = 0;
    public static final int CAN_BE = 1;
    public static final int SURE = 2;
    
    /**
     * Entries are padded to exactly six characters because testLine compares the first six
     * columns, so "HET   " does not match "HETATM".
     */
    private static final String[] PDB_RECORD_TYPES_SURE = {
            "JRNL  ",
            "OBSLTE",
            "CAVEAT",
            "COMPND",
            "KEYWDS",
            "EXPDTA",
            "REVDAT",
            "SPRSDE",
            "DBREF ",
            "SEQADV",
            "SEQRES",
            "MODRES",
            "FTNOTE",
            "HETNAM",
            "HETSYN",
            "FORMUL",
            "CRYST1",
            "CRYST2",
            "CRYST3",
            "ORIGX1",
            "ORIGX2",
            "ORIGX3",
            "SCALE1",
            "SCALE2",
            "SCALE3",
            "SIGATM",
            "HETATM"
    };
    
    private static final String[] PDB_RECORD_TYPES_CAN_BE = {
            "HEADER",
            "TITLE ",
            "SOURCE",
            "ATOM  ",
            "REMARK",
            "AUTHOR",
            "HET   ",
            "USER  "
    };

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(final String line, final int lineNumber) {
        int r = testLine(line);
        if (r == SURE || (r == CAN_BE && lineNumber >= 2)) {
            needsMore = false;
            return new Pair<Boolean, Collection<String>>(true, Arrays.asList("pdb"));
        } else if (r == NO) {
            needsMore = false;
            // A false flag with "pdb" asks to drop the format.
            return new Pair<Boolean, Collection<String>>(false, Arrays.asList("pdb"));
        } else {
            return super.tryToRecognize(line, lineNumber);
        }
    }

    public static int testLine(String line) {
        // Uppercasing lets lowercase records such as "atom  " match; lines shorter than six
        // characters are NO.
        String S = line.toUpperCase();
        if (S.length() < 6)
            return NO;
        int r = testRecord(S.substring(0, 6));
        if (r == SURE || r == CAN_BE)
            return r;
        // Serial sits at indices 10 to 13: "MODEL        1" gives SURE, a non-numeric serial gives
        // NO, and a blank serial also ends as NO.
        if (S.startsWith("MODEL     ") && S.length() >= 14) {
            String ss = S.substring(10, 14).trim();
            if (ss.length() > 0) {
                try {
                    Integer.parseInt(ss);
                    return SURE; /* model record */
                } catch (NumberFormatException e) {
                    return NO;
                }
            }
        }
        return NO;
    }

    /**
     * Exact, case-sensitive comparison, so callers must pass six uppercase characters.
     */
    public static int testRecord(String recName) {
        for (int i = 0; i < PDB_RECORD_TYPES_SURE.length; i++)
            if (recName.equals(PDB_RECORD_TYPES_SURE[i]))
                return SURE;
        for (int i = 0; i < PDB_RECORD_TYPES_CAN_BE.length; i++)
            if (recName.equals(PDB_RECORD_TYPES_CAN_BE[i]))
                return CAN_BE;
        return NO;
    }
}
