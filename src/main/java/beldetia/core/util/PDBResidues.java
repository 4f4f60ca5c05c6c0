package beldetia.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Partial charges of the atoms of PDB residues, by residue name and PDB atom name, for the
 * coloring of macromolecules. The table is read from the class-path resource
 * {@value #RESOURCE}: one {@code RESIDUE ATOM CHARGE} entry per line, {@code #} starting a
 * comment.
 */
public final class PDBResidues {

    /** Class-path resource of the charge table. */
    static final String RESOURCE = "/beldetia/core/util/pdb-residue-charges.txt";

    private static final Map<String, Double> CHARGES = new HashMap<>();
    private static boolean read;

    private PDBResidues() {
    }

    /**
     * Reads the charge table once; later calls do nothing. A missing resource leaves the table
     * empty and malformed lines are skipped.
     */
    public static synchronized void readPartialCharges() {
        if (read) {
            return;
        }
        // The flag is set before loading, so a missing or unreadable resource is not tried again;
        // later calls keep whatever the first call stored.
        read = true;
        try (InputStream in = PDBResidues.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                return;
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null;) {
                int hash = line.indexOf('#');
                // Text after '#' is dropped before splitting, so "ALA CA 0.07 # x" gives three
                // fields. A blank or comment-only line gives one empty field and fails the length
                // check.
                String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
                if (f.length == 3) {
                    try {
                        CHARGES.put(key(f[0], f[1]), Double.parseDouble(f[2]));
                    } catch (NumberFormatException e) {
                        // skip the line
                    }
                }
            }
        } catch (IOException e) {
            // Entries already stored are dropped, and because the flag is already set, the table
            // stays empty.
            CHARGES.clear();
        }
    }

    /**
     * @return the partial charge of the atom of the residue (names compared ignoring case), or
     *         NaN if the table has no entry
     */
    public static synchronized double getPartialCharge(String residue, String atomName) {
        // Both public methods hold the class lock, so lookups never see the map while it is being
        // filled.
        readPartialCharges();
        Double q = CHARGES.get(key(residue, atomName));
        return q == null ? Double.NaN : q;
    }

    /**
     * Names are trimmed and upper-cased with a fixed locale, so the result does not depend on the
     * default locale. For example, "ala" and " ca " give "ALA CA".
     */
    private static String key(String residue, String atomName) {
        return residue.trim().toUpperCase(Locale.ENGLISH) + ' ' + atomName.trim().toUpperCase(Locale.ENGLISH);
    }
}
