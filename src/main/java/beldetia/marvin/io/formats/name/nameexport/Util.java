package beldetia.marvin.io.formats.name.nameexport;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers of naming.
 */
public class Util {

    private Util() {
    }

    /** Whether the character is an ASCII digit. */
    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * The text of a ring locant: a plain number, or for a fusion atom its number times 100 plus
     * the letter's place ("4a" for 401, "10b" for 1002).
     */
    public static String locant(int value) {
        // Letter place 1 is 'a', so 401 gives "4a" and 1002 gives "10b". Multiples of 100 and
        // values below 100 print as plain numbers.
        return value >= 100 && value % 100 != 0
                ? value / 100 + String.valueOf((char) ('a' + value % 100 - 1)) : String.valueOf(value);
    }
    /** The number of a locant: 4 for both "4" and "4a" (401). */
    public static int getNumber(int locant) {
        return locant >= 100 && locant % 100 != 0 ? locant / 100 : locant;
    }

    /** The letter place of a locant: 1 for "4a" (401), 0 for a plain number. */
    public static int getLetter(int locant) {
        return locant >= 100 ? locant % 100 : 0;
    }

    /**
     * Appends a connecting vowel or ending, first removing a final vowel of the text when the
     * appended text starts with a vowel ("pyrrole" + "o" gives "pyrrolo").
     */
    public static void appendRemovingVowel(String s, StringBuffer to) {
        // Nothing is removed when either text is empty. "pyrrole" + "o" drops the 'e'.
        if (to.length() > 0 && !s.isEmpty() && isVowel(s.charAt(0)) && isVowel(to.charAt(to.length() - 1))) {
            to.setLength(to.length() - 1);
        }
        to.append(s);
    }

    private static boolean isVowel(char c) {
        return "aeiou".indexOf(c) >= 0;
    }

    /** The list as an array. */
    public static int[][][] intArrayArrayArray(List<int[][]> list) {
        return list.toArray(new int[0][][]);
    }

    /**
     * Pairs of equal values of two index maps: element 0 is the number of pairs found, then
     * for each pair the index in {@code a} and the index in {@code b}.
     * @throws IUPACNamer.Failure if fewer than {@code count} pairs exist
     */
    public static int[] intersectionIndexes(int[] a, int[] b, int count) {
        int[] res = new int[1 + 2 * count];
        // Stops as soon as count pairs are found. Each index of a pairs with only the first equal
        // index of b.
        for (int i = 0; i < a.length && res[0] < count; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i] == b[j]) {
                    res[1 + 2 * res[0]] = i;
                    // The post-increment comes after writing j, so both halves of a pair use the
                    // same slot. With count 2 the result is {2, i1, j1, i2, j2}.
                    res[2 + 2 * res[0]++] = j;
                    break;
                }
            }
        }
        if (res[0] < count) {
            throw new IUPACNamer.Failure("Parts share " + res[0] + " atoms, " + count + " expected");
        }
        return res;
    }

    /**
     * Compares two locant sets by the first point of difference rule: both sorted ascending,
     * the set with the lower locant at the first difference is the lower one; a shorter set
     * that is a prefix of the other is lower.
     * @return negative, zero or positive as {@code a} is lower, equal or higher
     */
    public static int orderedComparison(int[] a, int[] b) {
        // Clones keep sorting from reordering the caller's arrays. The comparison is
        // lexicographic: {1,3} < {1,4}, and {1,2} < {1,2,5}.
        int[] x = a.clone();
        int[] y = b.clone();
        Arrays.sort(x);
        Arrays.sort(y);
        return Arrays.compare(x, y);
    }
}
