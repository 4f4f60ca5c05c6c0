package beldetia.calculations.training;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.Properties;

/**
 * Result of a linear least-squares fit: one coefficient per descriptor followed by the constant
 * term, with the fit statistics over the training rows.
 */
public class SVDTrainingResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double[] coefficients;
    private final int sampleCount;
    private final double r2;
    private final double standardError;

    /**
     * @param coefficients descriptor coefficients, the last entry is the constant term
     * @param sampleCount number of training rows
     * @param r2 squared correlation of the fitted and experimental values
     * @param standardError root mean square error of the fit
     */
    public SVDTrainingResult(double[] coefficients, int sampleCount, double r2, double standardError) {
        this.coefficients = coefficients;
        this.sampleCount = sampleCount;
        this.r2 = r2;
        this.standardError = standardError;
    }

    /** @return the coefficients, the constant term last */
    public double[] getCoefficients() {
        return coefficients;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public double getR2() {
        return r2;
    }

    /** @return the root mean square error of the fit over the training rows */
    public double getStandardError() {
        return standardError;
    }

    /**
     * Applies the fitted linear model.
     * @param descriptors descriptor vector (missing trailing entries count as 0)
     * @return the predicted value
     */
    public double predict(double[] descriptors) {
        // The last coefficient is the constant term, so n is the number of descriptor
        // coefficients. Example: coefficients {0.5, 2.0, 1.0} with descriptors {3, 4} give 1.0 +
        // 0.5*3 + 2.0*4 = 10.5.
        int n = coefficients.length - 1;
        double y = coefficients[n];
        // Stops at the shorter length: missing trailing descriptors count as 0 and surplus
        // descriptors are ignored.
        for (int i = 0; i < n && i < descriptors.length; i++) {
            y += coefficients[i] * descriptors[i];
        }
        return y;
    }

    /**
     * Writes the result as properties text, readable with {@link #read(Reader)}.
     * @param w the writer
     * @param comment header comment
     */
    public void write(Writer w, String comment) throws IOException {
        Properties p = new Properties();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < coefficients.length; i++) {
            // Space separated to match the whitespace split in read. Double.toString gives back
            // the same double when parsed, so a written result reads back unchanged.
            sb.append(i == 0 ? "" : " ").append(coefficients[i]);
        }
        p.setProperty("coefficients", sb.toString());
        p.setProperty("samples", String.valueOf(sampleCount));
        p.setProperty("r2", String.valueOf(r2));
        p.setProperty("standardError", String.valueOf(standardError));
        p.store(w, comment);
    }

    /**
     * Reads a result written by {@link #write(Writer, String)}.
     * @param r the reader
     * @return the result
     * @throws IOException on read error or if the text is not a training result
     */
    public static SVDTrainingResult read(Reader r) throws IOException {
        Properties p = new Properties();
        p.load(r);
        String c = p.getProperty("coefficients");
        if (c == null || c.trim().isEmpty()) {
            throw new IOException("No coefficients in training result.");
        }
        try {
            // Trimmed first so that leading whitespace does not give an empty first token.
            String[] s = c.trim().split("\\s+");
            double[] coeffs = new double[s.length];
            for (int i = 0; i < s.length; i++) {
                coeffs[i] = Double.parseDouble(s[i]);
            }
            // Only the coefficients are required. A missing sample count reads as 0, and a missing
            // r2 or standard error reads as NaN.
            return new SVDTrainingResult(coeffs, Integer.parseInt(p.getProperty("samples", "0")),
                    Double.parseDouble(p.getProperty("r2", "NaN")),
                    Double.parseDouble(p.getProperty("standardError", "NaN")));
        } catch (NumberFormatException e) {
            // Wrapped so callers treat a bad number like any other unreadable training file.
            throw new IOException("Invalid number in training result: " + e.getMessage(), e);
        }
    }
}
