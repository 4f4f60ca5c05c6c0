package beldetia.enumeration.homology;

import beldetia.common.util.IntRange;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The constraints of a homology group atom, read from its atom properties named in
 * {@link HomologyPropertyTypes}. Counts are ranges ({@link IntRange} text such as "1-3" or
 * "2-"). The hetero atom count is either a range (of hetero atoms of any kind) or entries
 * {@code symbol=range} separated by ";" (for example "N=1-2;O=0"), where an entry without a
 * symbol gives the range of the hetero atoms not named.
 */
public class HomologyProperties {

    private final IntRange atomCount;
    private final IntRange carbonCount;
    private final IntRange ringCount;
    private final IntRange ringSize;
    private final IntRange halogens;
    private final IntRange dtCount;
    private final String textNote;
    /**
     * Not final, because the parsing loop sets it.
     */
    private IntRange undefinedHetero;
    /**
     * Keeps the atomic numbers in the order the entries were written.
     */
    private final Map<Integer, IntRange> atomTypeConstraints = new LinkedHashMap<>();

    public HomologyProperties(MolAtom homologyAtom) {
        atomCount = range(homologyAtom, HomologyPropertyTypes.ATOM_COUNT);
        carbonCount = range(homologyAtom, HomologyPropertyTypes.CARBON_COUNT);
        ringCount = range(homologyAtom, HomologyPropertyTypes.RING_COUNT);
        ringSize = range(homologyAtom, HomologyPropertyTypes.RING_SIZE);
        halogens = range(homologyAtom, HomologyPropertyTypes.HALOGEN_COUNT);
        dtCount = range(homologyAtom, HomologyPropertyTypes.DT_COUNT);
        Object note = homologyAtom.getProperty(HomologyPropertyTypes.TEXT_NOTE);
        textNote = note == null ? null : note.toString();
        Object hetero = homologyAtom.getProperty(HomologyPropertyTypes.HETERO_ATOM_COUNT);
        if (hetero != null) {
            // For example, "N=1-2;O=0;2-" gives N 1-2, O 0, and 2- for the hetero atoms not named.
            // With several entries lacking a symbol, the last one wins.
            for (String entry : hetero.toString().split(";")) {
                int eq = entry.indexOf('=');
                if (eq < 0) {
                    undefinedHetero = new IntRange(entry.trim());
                } else {
                    // A symbol named twice keeps its last range.
                    int z = PeriodicSystem.findAtomicNumber(entry.substring(0, eq).trim());
                    atomTypeConstraints.put(z, new IntRange(entry.substring(eq + 1).trim()));
                }
            }
        }
    }

    private static IntRange range(MolAtom a, String name) {
        Object v = a.getProperty(name);
        // A missing property means no constraint; text is trimmed before parsing.
        return v == null ? null : new IntRange(v.toString().trim());
    }

    /** True if the range is null (no constraint) or contains the value. */
    public static boolean allows(IntRange r, int value) {
        if (r == null) {
            return true;
        }
        // Intervals are inclusive at both ends, and one match is enough: "1-3" allows 1, 2 and 3.
        for (int[] iv : r.getIntervals()) {
            if (value >= iv[0] && value <= iv[1]) {
                return true;
            }
        }
        return false;
    }

    /** The atomic numbers with a count constraint of their own. */
    public Set<Integer> getAtomTypesWithSpecificConstraint() {
        // Read-only view; changes to the constraints show through it.
        return Collections.unmodifiableSet(atomTypeConstraints.keySet());
    }

    /** The count constraint of the atomic number, null if it has none of its own. */
    public IntRange getAtomTypeConstraint(Integer atno) {
        return atomTypeConstraints.get(atno);
    }

    /** Range of the hetero atoms without a constraint of their own, null if unconstrained. */
    public IntRange getNumberOfUndefinedHeteroAtoms() {
        return undefinedHetero;
    }

    public IntRange getNumberOfHalogens() {
        return halogens;
    }

    public IntRange getAtomCount() {
        return atomCount;
    }

    public IntRange getCarbonCount() {
        return carbonCount;
    }

    public IntRange getRingCount() {
        return ringCount;
    }

    public IntRange getRingSize() {
        return ringSize;
    }

    /** Range of deuterium and tritium atoms. */
    public IntRange getDTCount() {
        return dtCount;
    }

    public String getTextNote() {
        return textNote;
    }
}
