package beldetia.descriptors;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Enrichment of a 3D screen (screen3d e): the screen outputs of the actives and of the
 * inactives (lines "seq score tanimoto t mw rotbonds id" after a header) are ranked together by
 * score, best first, and the share of actives found is given against the share of the
 * database screened. Ties are ranked inactives first, so the figures are never optimistic.
 */
public class EnrichmentGraph {

    /** The enrichment factors are given at these shares of the ranked database. */
    private static final double[] EF_FRACTIONS = {0.01, 0.02, 0.05, 0.1, 0.2};

    /** Score columns after the sequence number; column 0 of graph is the first. */
    private final List<double[]> actives = new ArrayList<>();
    private final List<double[]> inactives = new ArrayList<>();
    private final PrintStream out;
    /** The actives (true) and inactives of the last graph, best score first. */
    private boolean[] ranked = new boolean[0];

    public EnrichmentGraph() {
        this(System.out);
    }

    EnrichmentGraph(PrintStream out) {
        this.out = out;
    }

    /**
     * Reads a screen output file; lines that do not start with a sequence number (the header)
     * are skipped.
     *
     * @param active whether the file holds the scores of actives
     * @throws UncheckedIOException if the file cannot be read
     * @throws IllegalArgumentException on a line whose scores are not numbers
     */
    public void readFile(String fileName, boolean active) {
        // Both lists only grow, so reading a file twice counts its molecules twice.
        List<double[]> to = active ? actives : inactives;
        try (BufferedReader r = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Trimming first keeps leading white space from giving an empty first token.
                String[] t = line.trim().split("\\s+");
                // Lines with fewer than three tokens or without an all-digit first token, such as
                // the header, are skipped rather than rejected.
                if (t.length < 3 || !t[0].matches("\\d+")) {
                    continue;
                }
                try {
                    // the screen writes the scores in the default locale (maybe with a decimal comma)
                    to.add(new double[] {number(t[1]), number(t[2])});
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Bad score line in " + fileName + ": " + line);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + fileName, e);
        }
    }

    private static double number(String s) {
        // Accepts "0.75" and "0,75"; a value with a thousands separator, such as "1,234.5", does
        // not parse.
        return Double.parseDouble(s.replace(',', '.'));
    }

    /**
     * Ranks the molecules by the given score and prints the enrichment curve: the share of the
     * database screened and of the actives found (in percent) at each active.
     *
     * @param column 0 for the alignment score, 1 for the shape Tanimoto
     */
    public void graph(int column) {
        if (column < 0 || column > 1) {
            throw new IllegalArgumentException("Score column must be 0 or 1: " + column);
        }
        List<Object[]> all = new ArrayList<>();
        for (double[] s : inactives) {
            all.add(new Object[] {s[column], Boolean.FALSE});
        }
        for (double[] s : actives) {
            all.add(new Object[] {s[column], Boolean.TRUE});
        }
        // stable sort: on equal scores the inactives (added first) stay ahead
        all.sort(Comparator.comparingDouble(o -> -(Double) o[0]));
        ranked = new boolean[all.size()];
        for (int i = 0; i < ranked.length; i++) {
            ranked[i] = (Boolean) all.get(i)[1];
        }
        out.println("%screened %actives_found");
        int found = 0;
        for (int i = 0; i < ranked.length; i++) {
            if (ranked[i]) {
                found++;
                // Example: the first active at rank 3 of 200 molecules, with 4 actives, prints
                // "1.50 25.00". Locale.ROOT keeps the decimal point whatever the default locale.
                out.println(String.format(Locale.ROOT, "%.2f %.2f", 100.0 * (i + 1) / ranked.length,
                        100.0 * found / actives.size()));
            }
        }
    }

    /** The enrichment factor at the given share of the ranked database (after {@link #graph}). */
    double enrichmentFactor(double fraction) {
        // Example: 0.05 of 30 molecules rounds to 2. At least one molecule is always taken, so
        // very small databases still give a figure.
        int n = Math.max(1, (int) Math.round(fraction * ranked.length));
        int found = 0;
        for (int i = 0; i < n && i < ranked.length; i++) {
            if (ranked[i]) {
                found++;
            }
        }
        // Hit rate in the top n over the overall active rate: 2 actives in the top 10 of 1000 with
        // 20 actives gives (2/10)/(20/1000) = 10. Without actives the factor is 0.
        return actives.isEmpty() ? 0 : ((double) found / n) / ((double) actives.size() / ranked.length);
    }

    /**
     * The area under the ROC curve (after {@link #graph}): the probability that an active is
     * ranked before an inactive.
     */
    double rocArea() {
        long pairs = 0;
        int inactiveSeen = 0;
        for (boolean a : ranked) {
            if (a) {
                // Counts the inactives ranked after this active. An inactive tied with it is
                // ranked ahead, so ties add nothing.
                pairs += inactives.size() - inactiveSeen;
            } else {
                inactiveSeen++;
            }
        }
        return actives.isEmpty() || inactives.isEmpty() ? 0 : (double) pairs / ((long) actives.size() * inactives.size());
    }

    /** Prints the counts, the enrichment factors and the ROC area of the last graph. */
    public void writeGeneralInfo() {
        out.println("Actives: " + actives.size() + ", inactives: " + inactives.size());
        for (double f : EF_FRACTIONS) {
            // Uses the ranking of the last graph call; before any call every factor and the ROC
            // area are 0.
            out.println(String.format(Locale.ROOT, "Enrichment factor at %.0f%%: %.2f", 100 * f, enrichmentFactor(f)));
        }
        out.println(String.format(Locale.ROOT, "ROC area: %.3f", rocArea()));
    }
}
