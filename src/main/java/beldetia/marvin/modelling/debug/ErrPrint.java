package beldetia.marvin.modelling.debug;

/**
 * Prints a titled array of numbers on standard error, one tab-separated line after the title.
 */
public class ErrPrint {

    public static void errPrint(String title, double[] values) {
        StringBuilder sb = new StringBuilder();
        // A null array prints the title and then "null"; an empty array prints the title and then
        // an empty line.
        for (int i = 0; values != null && i < values.length; i++) {
            // A tab goes before every value but the first, e.g. {1.0, 2.5} prints "1.0", a tab,
            // then "2.5".
            sb.append(i == 0 ? "" : "\t").append(values[i]);
        }
        System.err.println(title);
        System.err.println(values == null ? "null" : sb.toString());
    }

    public static void errPrint(String title, int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++) {
            sb.append(i == 0 ? "" : "\t").append(values[i]);
        }
        System.err.println(title);
        System.err.println(values == null ? "null" : sb.toString());
    }
}
