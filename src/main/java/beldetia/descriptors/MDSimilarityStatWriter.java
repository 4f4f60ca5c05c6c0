package beldetia.descriptors;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Special writer for calculating statistics of query dissimilarities.
 */
public class MDSimilarityStatWriter extends MDSimilarityResultWriter {

    /**
     * Default precision of real number
     */
    private static final int DEFAULT_OUTPUT_PRECISION = 2;

    private static final String separator = "\t";

    private NumberFormat decimalForm;

    private boolean printId = false;

    /**
     * print "ID" data line for the result
     */
    private boolean printNaturalId = false;

    /**
     * default name of the "ID" becomes "ID"
     */
    private String naturalIdName = "ID";

    private float[][] d1 = null;

    private float[][] d2 = null;

    /**
     * Writer with default precison of real number
     *
     * @param output
     */
    public MDSimilarityStatWriter(PrintStream output) {
        this.output = output;
        // NumberFormat.getInstance() follows the default locale; the precision settings below take
        // effect only when it returns a DecimalFormat.
        this.decimalForm = NumberFormat.getInstance();
        setPrecision(DEFAULT_OUTPUT_PRECISION);
    }

    /**
     * Writer with a certain precison
     *
     * @param output
     * @param precision
     */
    public MDSimilarityStatWriter(PrintStream output, int precision) {
        this.output = output;
        this.decimalForm = NumberFormat.getInstance();
        setPrecision(precision);
    }

    /**
     * Set precision of real number
     *
     * @param precision
     */
    public void setPrecision(int precision) {
        if (decimalForm instanceof DecimalFormat) {
            decimalForm.setMinimumFractionDigits(precision);
            decimalForm.setMaximumFractionDigits(precision);
            decimalForm.setGroupingUsed(false);
            ((DecimalFormat) decimalForm).getDecimalFormatSymbols().setDecimalSeparator('.');
        }
    }

    /**
     * Prints a line beginning with the record id
     *
     * @param printId
     */
    public void setPrintId(boolean printId) {
        this.printId = printId;
    }

    /**
     * Set reference matrices
     *
     * @param d1
     * @param d2
     */
    public void setD1D2(float[][] d1, float[][] d2) {
        this.d1 = d1;
        this.d2 = d2;
    }

    /**
     * Sets whether the natural id column is printed
     *
     * @param naturalId
     */
    public void setPrintNaturalId(boolean naturalId) {
        this.printNaturalId = naturalId;
    }

    /**
     * Sets the name of the natural id column
     *
     * @param idName
     */
    public void setNaturalIdName(String idName) {
        this.naturalIdName = idName;
    }

    /**
     * This method is to be called once before processing the database.
     */
    @Override
    public void open(MDSimilarity cdSimilarity) {
        // The header below reads similarity and labels, so the base writer is opened first.
        super.open(cdSimilarity);
        int pi;

        if (printId) {
            output.print("id");
        }

        if (printNaturalId) {
            if (printId) output.print(separator);
            output.print(naturalIdName);
        }

        int nQueries = similarity.getNrOfQueries();
        // Query 0 serves as the template for every query, so all queries are expected to carry the
        // same descriptors and metrics. pi runs across all queries, so labels needs one entry per
        // used metric per query.
        MDSet sample = similarity.getQuery(0);
        createLabels(sample);

        pi = 0;
        for (int q = 0; q < nQueries; q++) {
            for (int d = 0; d < sample.size(); d++) {
                MolecularDescriptor descr = sample.getDescriptor(d);
                for (int m = 0; m < descr.getNumberOfMetrics(); m++) {
                    if (similarity.isUsedMetric(d, m)) {
                        output.print(separator + labels.get(pi++));
                    }
                }
            }
        }
        output.println();
    }

    /**
     * Print out values
     *
     * @param descr
     */
    @Override
    public void write(MDSet descr, boolean passed) {

        // Prints one space-separated line for each query pair with q2 < q1. A pair is printed when
        // its stored d1 value exceeds at least one query's first coefficient and its stored d2
        // value is below both queries' second coefficients. Only the lower triangle of d1 and d2
        // is read, and setD1D2 must have been called with matrices of at least nQueries rows.
        for (int q1 = 0; q1 < similarity.getNrOfQueries(); q1++) {
            int m1, m2;
            // Metric indices are fixed: m1 is always read with second argument 0, and m2 with
            // second argument 1.
            m1 = 1;
            m2 = 2;

            float d1tq1 = similarity.getDissimilarityCoeff(q1, 0, m1);
            for (int q2 = 0; q2 < q1; q2++) {
                float d1tq2 = similarity.getDissimilarityCoeff(q2, 0, m1);

                if ((d1[q1][q2] > d1tq1) || (d1[q1][q2] > d1tq2)) {
                    float d2tq1 = similarity.getDissimilarityCoeff(q1, 1, m2);
                    float d2tq2 = similarity.getDissimilarityCoeff(q2, 1, m2);
                    if ((d2[q1][q2] < d2tq1) && (d2[q1][q2] < d2tq2)) {

                        output.print(descr.getId() + " " + q1 + " " + q2 + " ");
                        output.print(d1tq1);
                        output.print(' ');
                        output.print(d1tq2);
                        output.print(' ');
                        output.print(d1[q1][q2]);
                        output.print("   ");
                        output.print(d2tq1);
                        output.print(' ');
                        output.print(d2tq2);
                        output.print(' ');
                        output.print(d2[q1][q2]);
                        output.print(' ');
                        // Ratios are plain float divisions printed with print(float), not through
                        // decimalForm. A zero divisor gives Infinity or NaN rather than an
                        // exception.
                        output.print(d1tq1 / d2tq1);
                        output.print(' ');
                        output.print(d1tq2 / d2tq2);
                        output.print(' ');
                        output.print(d1[q1][q2] / d2[q1][q2]);
                        output.print("   ");
                        output.print(d1[q1][q2] / d2[q1][q2] / (d1tq1 / d2tq1));
                        output.print(' ');
                        output.print(d1[q1][q2] / d2[q1][q2] / (d1tq2 / d2tq2));
                        output.print(' ');
                        output.println();


                    }
                }
            }
        }
    }

    @Override
    public void close() {
        // Closing also closes the PrintStream passed to the constructor.
        output.println("End of table");
        output.close();
    }

}
