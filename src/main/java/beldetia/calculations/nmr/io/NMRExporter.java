package beldetia.calculations.nmr.io;

import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.Shift;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes predicted spectra: as JCAMP-DX text (read back by {@link NMRImporter}) or as the molecule
 * with the shifts in a property.
 */
public class NMRExporter {

    /** Number of points of the exported curve. */
    private static final int POINT_COUNT = 4096;
    private static final String EOL = "\n";

    private NMRExporter() {
    }

    /**
     * The spectrum as compound JCAMP-DX 5.01 text: a LINK block holding the curve (XY pairs over
     * the domain), the peak table (line positions and heights) and the peak assignments, each
     * labelled with the 0-based atom indexes of its shift as {@code <i,j>}.
     * @param spectrum the spectrum
     * @return the JCAMP-DX text
     */
    public static String exportToJcampDX(NMRSpectrum spectrum) {
        String unit = spectrum.getUnit() == NMRSpectrum.Unit.Hz ? "HZ" : "PPM";
        double min = spectrum.getDomainMin();
        double max = spectrum.getDomainMax();
        // A domain that is empty, reversed or NaN falls back to 0 to 220 for 13C and 0 to 12 for
        // other nuclei.
        if (!(max > min)) {
            min = 0;
            max = spectrum.getNucleusType() == NMRSpectrum.Nucleus.C13 ? 220 : 12;
        }
        String title = spectrum.getName() == null ? "predicted " + spectrum.getNucleusString() + " NMR spectrum"
                : spectrum.getName();
        double[] peaks = spectrum.getLocalMaximumPlaces();
        Shift[] shifts = spectrum.getShifts();
        Map<Double, String> assigned = groupByShift(shifts == null ? new Shift[0] : shifts);
        // BLOCKS must match the blocks written. The curve is always written, the peak table only
        // with peaks, and the assignments only with at least one non-NaN shift.
        int blocks = 1 + (peaks.length > 0 ? 1 : 0) + (assigned.isEmpty() ? 0 : 1);

        StringBuilder sb = new StringBuilder();
        line(sb, "##TITLE=" + title);
        line(sb, "##JCAMP-DX=5.01");
        line(sb, "##DATA TYPE=LINK");
        line(sb, "##BLOCKS=" + blocks);
        line(sb, "##.OBSERVE FREQUENCY=" + num(spectrum.getFrequency()));
        line(sb, "##.OBSERVE NUCLEUS=" + spectrum.getNucleusString());
        line(sb, "##XUNITS=" + unit);
        // Block ids count from 1 in writing order. The assignments block comes last, so its id is
        // not incremented.
        int id = 1;
        header(sb, spectrum, title, "NMR SPECTRUM", id++, unit, POINT_COUNT);
        line(sb, "##FIRSTX=" + num(min));
        line(sb, "##LASTX=" + num(max));
        line(sb, "##XYPOINTS=(XY..XY)");
        for (int i = 0; i < POINT_COUNT; i++) {
            // i / 4095 runs from 0 to 1, so the first point is exactly min and the last exactly
            // max. For 0 to 12 the step is about 0.00293.
            double x = min + (max - min) * i / (POINT_COUNT - 1);
            line(sb, num(x) + ", " + num(spectrum.getValueAt(x)));
        }
        line(sb, "##END=");
        if (peaks.length > 0) {
            header(sb, spectrum, title, "NMR PEAK TABLE", id++, unit, peaks.length);
            line(sb, "##PEAK TABLE=(XY..XY)");
            for (double p : peaks) {
                line(sb, num(p) + ", " + num(spectrum.getValueAt(p)));
            }
            line(sb, "##END=");
        }
        if (!assigned.isEmpty()) {
            header(sb, spectrum, title, "NMR PEAK ASSIGNMENTS", id, unit, assigned.size());
            line(sb, "##PEAK ASSIGNMENTS=(XYA)");
            for (Map.Entry<Double, String> e : assigned.entrySet()) {
                // The atom indexes here are 0-based, unlike the 1-based numbers of exportToMol.
                line(sb, "(" + num(e.getKey()) + ", " + num(spectrum.getValueAt(e.getKey())) + ", <" + e.getValue() + ">)");
            }
            line(sb, "##END=");
        }
        // Closes the LINK block opened by the first header lines.
        line(sb, "##END=");
        return sb.toString();
    }

    private static void header(StringBuilder sb, NMRSpectrum spectrum, String title, String type, int id,
            String unit, int points) {
        line(sb, "##TITLE=" + title);
        line(sb, "##JCAMP-DX=5.01");
        line(sb, "##DATA TYPE=" + type);
        line(sb, "##BLOCK_ID=" + id);
        line(sb, "##ORIGIN=predicted");
        line(sb, "##OWNER=");
        line(sb, "##.OBSERVE FREQUENCY=" + num(spectrum.getFrequency()));
        line(sb, "##.OBSERVE NUCLEUS=" + spectrum.getNucleusString());
        line(sb, "##XUNITS=" + unit);
        line(sb, "##YUNITS=ARBITRARY UNITS");
        line(sb, "##NPOINTS=" + points);
    }

    /**
     * @return a copy of the spectrum's molecule with the shifts in the property named after the
     * nucleus ({@code "1H NMR"} or {@code "13C NMR"})
     */
    public static Molecule exportToMol(NMRSpectrum spectrum) throws IOException {
        return exportToMol(spectrum, spectrum.getNucleusString() + " NMR");
    }

    /**
     * @param spectrum the spectrum
     * @param propertyName the name of the property
     * @return a copy of the spectrum's molecule with one {@code shift (atom numbers)} line per
     * distinct shift, in increasing shift order, atom numbers 1-based, in the property
     * @throws IOException if the spectrum has no molecule
     */
    public static Molecule exportToMol(NMRSpectrum spectrum, String propertyName) throws IOException {
        if (spectrum.getMolecule() == null) {
            throw new IOException("The spectrum has no molecule.");
        }
        Molecule m = spectrum.getMolecule().cloneMolecule();
        StringBuilder sb = new StringBuilder();
        Shift[] shifts = spectrum.getShifts();
        if (shifts != null) {
            for (Map.Entry<Double, String> e : groupByShift(shifts).entrySet()) {
                StringBuilder atoms = new StringBuilder();
                for (String s : e.getValue().split(",")) {
                    // Indexes from groupByShift are 0-based: "3,5" becomes "4,6".
                    atoms.append(atoms.length() == 0 ? "" : ",").append(Integer.parseInt(s) + 1);
                }
                // Example line: 7.26 (4,6). Lines are joined by \n with no trailing one.
                sb.append(sb.length() == 0 ? "" : EOL)
                        .append(String.format(Locale.US, "%.2f (%s)", e.getKey(), atoms));
            }
        }
        m.setProperty(propertyName, sb.toString());
        return m;
    }

    /** Atom indexes (comma separated) of the equal shifts, by shift. */
    private static Map<Double, String> groupByShift(Shift[] shifts) {
        // The TreeMap keeps shifts in increasing order. Only exactly equal doubles share an entry,
        // their indexes joined in input order.
        Map<Double, String> g = new TreeMap<>();
        for (Shift s : shifts) {
            // NaN shifts are not exported.
            if (!Double.isNaN(s.getShift())) {
                g.merge(s.getShift(), String.valueOf(s.getAtomIndex()), (a, b) -> a + "," + b);
            }
        }
        return g;
    }

    private static String num(double x) {
        // Locale.US keeps the decimal point a dot whatever the default locale, so it never clashes
        // with the comma between XY values.
        return String.format(Locale.US, "%.6f", x);
    }

    private static void line(StringBuilder sb, String s) {
        sb.append(s).append(EOL);
    }
}
