package beldetia.calculations.ui.nmr.spectrum;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.MultiNMRSpectrum;
import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.Spectrum;
import beldetia.calculations.nmr.io.NMRExporter;
import beldetia.calculations.nmr.io.NMRImporter;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.dataset.DataSourceFactory;
import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.dataset.IntervalInfo;
import com.beldetia.chart.model.ChartEntry;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

public final class SpectrumUtility {

	private SpectrumUtility() {
	}

	/**
	 * Number formatter for spectrum shifts
	 */
	public static DecimalFormat formatter = new DecimalFormat("#,##0.00");

	/**
     * Create Spectrum infos according to the parameters
     * 
     * @param spectrum the spectrum to work with
     * @param textOrientation the text orientation
     * @param solvents should the solvent info to be added
     * @return a properly configured Spectrum info source
     */
	public static DataSource<IntervalInfo> createAtomIndexChart(NMRSpectrum spectrum, int textOrientation, boolean solvents) {

		Multiplet[] mult = spectrum.getMultiplets();
		double[] maxpoints = spectrum.getLocalMaximumPlaces();
		// Sorting is required: the loops below stop at the first maximum past the domain bound,
		// which only finds every maximum in range when the array is ascending.
		Arrays.sort(maxpoints);

		ArrayList<Interval<Double>> locations = new ArrayList<Interval<Double>>();
		ArrayList<Double> y = new ArrayList<Double>();
		ArrayList<Object> labels = new ArrayList<Object>();

		// For each multiplet, the peak height is the tallest local maximum inside [domainMin,
		// domainMax); the scan restarts from index 0 per multiplet, so multiplets need not be
		// sorted. With no maximum in range the label sits at height 0.
		for (int i = 0; i < mult.length; i++) {
			int maxIndex = 0;
			double yorigin = 0;
			while (maxIndex < maxpoints.length && mult[i].getDomainMin() > maxpoints[maxIndex]) maxIndex++;
			// A maximum exactly at domainMax is excluded, so a peak on a shared boundary is
			// credited to the multiplet that starts there.
			if (maxIndex < maxpoints.length && mult[i].getDomainMin() <= maxpoints[maxIndex] && mult[i].getDomainMax() > maxpoints[maxIndex]) {
				yorigin = spectrum.getValueAt(maxpoints[maxIndex]);
				while (maxIndex < maxpoints.length && mult[i].getDomainMax() > maxpoints[maxIndex]) {
					if (yorigin < spectrum.getValueAt(maxpoints[maxIndex])) yorigin = spectrum.getValueAt(maxpoints[maxIndex]);
					maxIndex++;
				}
			}

			locations.add(new Interval<Double>(mult[i].getDomainMin(), mult[i].getDomainMax()));
			y.add(yorigin);
			labels.add(SpectrumUtility.arrayToString(mult[i].getAtomIndices()));
		}

		// Solvent entries are appended after the multiplets, so the first mult.length entries of
		// the source line up with getMultiplets() order.
		if (spectrum instanceof MultiNMRSpectrum && solvents) addSolventInfo((MultiNMRSpectrum) spectrum, maxpoints, locations, y, labels);

		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("orientation", textOrientation);

		return DataSourceFactory.createInfoSource(locations, y, labels, properties);
	}

	/**
     * Creates Spectrum shift infos according to the parameters
     * 
     * @param spectrum the spectrum to work with
     * @param textOrientation the text orientation
     * @param solvents should the solvent info to be added
     * @return a properly configured Spectrum info source
     */
	public static DataSource<IntervalInfo> createShiftChart(NMRSpectrum spectrum, int textOrientation, boolean solvents) {

		Multiplet[] mult = spectrum.getMultiplets();
		double[] maxpoints = spectrum.getLocalMaximumPlaces();
		Arrays.sort(maxpoints);

		ArrayList<Interval<Double>> locations = new ArrayList<Interval<Double>>();
		ArrayList<Double> y = new ArrayList<Double>();
		ArrayList<Object> labels = new ArrayList<Object>();

		for (int i = 0; i < mult.length; i++) {
			int maxIndex = 0;
			double yorigin = 0;
			while (maxIndex < maxpoints.length && mult[i].getDomainMin() > maxpoints[maxIndex]) maxIndex++;
			if (maxIndex < maxpoints.length && mult[i].getDomainMin() <= maxpoints[maxIndex] && mult[i].getDomainMax() > maxpoints[maxIndex]) {
				yorigin = spectrum.getValueAt(maxpoints[maxIndex]);
				while (maxIndex < maxpoints.length && mult[i].getDomainMax() > maxpoints[maxIndex]) {
					if (yorigin < spectrum.getValueAt(maxpoints[maxIndex])) yorigin = spectrum.getValueAt(maxpoints[maxIndex]);
					maxIndex++;
				}
			}

			locations.add(new Interval<Double>(mult[i].getDomainMin(), mult[i].getDomainMax()));
			y.add(yorigin);
			labels.add(formatter.format(mult[i].getShift()));
		}

		if (spectrum instanceof MultiNMRSpectrum && solvents) addSolventInfo((MultiNMRSpectrum) spectrum, maxpoints, locations, y, labels);

		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("orientation", textOrientation);

		return DataSourceFactory.createInfoSource(locations, y, labels, properties);
	}

	/**
     * Adds the solvent information of a given spectrum to the lists
     * 
     * @param spectrum the spectrum to work with
     * @param maxpoints points of interest
     * @param locations the locations of the datasource
     * @param y the y values
     * @param labels the labels
     */
	private static void addSolventInfo(MultiNMRSpectrum spectrum, double[] maxpoints, List<Interval<Double>> locations, List<Double> y, List<Object> labels) {
		for (int j = 0; j < spectrum.getAddedSpectrumCount(); j++) {
			NMRSpectrum solvent = spectrum.getAddedSpectrum(j);
			// Heights come from the combined spectrum, not the solvent alone, so a solvent label
			// sits on top of whatever overlaps it; maxpoints must be the sorted maxima of that
			// combined spectrum.
			for (int i = 0; i < solvent.getMultiplets().length; i++) {
				int maxIndex = 0;
				double yorigin = 0;
				Multiplet mult = solvent.getMultiplets()[i];
				while (maxIndex < maxpoints.length && mult.getDomainMin() > maxpoints[maxIndex]) maxIndex++;
				if (maxIndex < maxpoints.length && mult.getDomainMin() <= maxpoints[maxIndex] && mult.getDomainMax() > maxpoints[maxIndex]) {
					yorigin = spectrum.getValueAt(maxpoints[maxIndex]);
					while (maxIndex < maxpoints.length && mult.getDomainMax() > maxpoints[maxIndex]) {
						if (yorigin < spectrum.getValueAt(maxpoints[maxIndex])) yorigin = spectrum.getValueAt(maxpoints[maxIndex]);
						maxIndex++;
					}
				}

				locations.add(new Interval<Double>(mult.getDomainMin(), mult.getDomainMax()));
				y.add(yorigin);
				labels.add(solvent.getName());
			}
		}
	}

	/**
     * Converts an int array to a string
     * 
     * @param array the array to be stringified
     * @return the string representation of the array
     */
	public static String arrayToString(int[] array) {
		StringBuilder curr = new StringBuilder("");
		for (int i = 0; i < array.length; i++) {
			// Indices are shown one-based: {0, 4} becomes "1, 5". An empty array gives "".
			curr.append(array[i] + 1);
			if (i + 1 < array.length) curr.append(", ");
		}

		return curr.toString();
	}

	/**
	 * Creates a new formatter for the decimal digits
	 * 
	 * @param digits the number of digits
	 */
	public static void setFormatter(int digits) {
		// Example: digits 3 gives "#,##0.000", so 1234.5 formats as "1,234.500"; digits 0 or
		// negative gives "#,##0" with no decimal point.
		StringBuilder s = new StringBuilder("#,##0");
		if (digits > 0) {
			s.append(".");
		}
		for (int i = 0; i < digits; i++) {
			s.append("0");
		}
		// Replaces the shared static formatter; Shift objects already built keep the one they
		// captured, and only later labels use the new one.
		formatter = new DecimalFormat(s.toString());
	}

	/**
     * Searches a multiplet at the location given in the interval
     * 
     * @param interval the location
     * @param mult the list of multiplets
     * @return the found multiplet
     */
	public static Multiplet getMultipletAt(Interval<Double> interval, Multiplet[] mult) {
		Multiplet m = null;
		if (mult != null) {
			for (Multiplet multiplet : mult) {
				// Matches when either bound equals, not both, so with adjacent or overlapping
				// multiplets the first one in array order sharing a bound wins. The bounds are
				// compared as boxed Double values, so they must be exactly equal.
				if (interval.getMin().equals(multiplet.getDomainMin()) || interval.getMax().equals(multiplet.getDomainMax())) {
					m = multiplet;
					break;
				}
			}
		}
		// Null when mult is null or nothing matches.
		return m;
	}

	/**
     * Checks whether the multiplet is related to the given atom
     * 
     * @param multiplet the multiplet to investigate
     * @param atomIndex the index of the atom to look for
     * @return if the multiplet contains the atom from the index
     */
	public static boolean containsAtomIndex(Multiplet multiplet, int atomIndex) {
		boolean found = false;
		int[] atIndices = multiplet.getAtomIndices();
		for (int j = 0; j < atIndices.length; j++) {
			if (atIndices[j] == atomIndex) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Searches the spectrum if it has multiplet for atom according to the index
	 * 
	 * @param atomIndex atom index to look for
	 * @param spectrum spectrum to investigate
	 * @return multiplet containing the atom.
	 */
	public static Multiplet getMultipletFor(int atomIndex, Spectrum spectrum) {
		return getMultipletFor(atomIndex, spectrum.getMultiplets());
	}

	/**
     * Searches a multiplet related to the given atom
     * 
     * @param atomIndex atom index to look for
     * @param multiplets array to investigate
     * @return the first multiplet containing the atom, or null if there is none
     */
	public static Multiplet getMultipletFor(int atomIndex, Multiplet[] multiplets) {
		Multiplet foundmult = null;
		if (multiplets != null) {
			for (int i = 0; i < multiplets.length; i++) {
				// Returns the first match only; an atom listed in several multiplets yields the
				// earliest in the array. The index is zero-based, unlike the labels from
				// arrayToString.
				if (containsAtomIndex(multiplets[i], atomIndex)) {
					foundmult = multiplets[i];
					break;
				}
			}
		}
		return foundmult;
	}

	/**
     * Creates a new integral datasource
     * 
     * @param spectrum the NMR datasource to work with
     * @return the newly created integral datasource
     */
	public static DataSource<Double> createIntegralDatasource(NMRDataSource spectrum) {
		return new IntegralDatasource(spectrum.getSpectrum());
	}

    public static class Shift implements Comparable<Shift> {
        private final NMRSpectrum.Unit type;
        private final Double value;

        private DecimalFormat formatter;

        /**
         * The formatter is captured at construction, so later setFormatter calls on
         * SpectrumUtility do not change this shift's text.
         */
        public Shift(NMRSpectrum.Unit t, double v) {
            type = t;
            value = v;
            formatter = SpectrumUtility.formatter;
        }

        @Override
        public String toString() {
            return formatter.format(getValue())+ " " + getUnit().toString(); 
        }
        private NMRSpectrum.Unit getUnit() {
            return type;
        }
        private Double getValue() {
            return value;
        }

        @Override
        public int compareTo(Shift o) {
            return value.compareTo(o.getValue());
        }

        public void setFormatter(DecimalFormat format) {
            formatter = format;
        }
    }

	/**
     * Exports to a file
     * 
     * @param spectrum the NMRSpectrum to export
     * @param path the path to the file
     * @param format the molecule file format
     * @param propertyName the property name used for the exported molecule
     * @throws IOException
     */
	public static void export(NMRSpectrum spectrum, String path, String format, String propertyName) throws IOException {
		Molecule m = NMRExporter.exportToMol(spectrum, propertyName);
		MolExporter e = new MolExporter(path, format);
		e.write(m);
		e.close();
	}

	/**
     * Exports to JCamp DX format
     * 
     * @param spectrum the NMRspectrum to export
     * @param path the path to the file
     * @throws IOException
     */
	public static void exportJCAMP(NMRSpectrum spectrum, String path) throws IOException {
		String jcamp = NMRExporter.exportToJcampDX(spectrum);
		PrintStream printer;
		// The file at path is created or overwritten; text is written with the platform default
		// charset.
		printer = new PrintStream(new FileOutputStream(new File(path)));
		printer.print(jcamp);
		printer.close();
	}

	/**
     * Imports a JCAMP DX
     * 
     * @param path path of the jcamp file
     * @return the imported spectrum
     * @throws IOException
     */
	public static MeasuredNMRSpectrum importJCAMP(String path) throws IOException {
		// Reads with the platform default charset; the reader is closed only when the import
		// returns normally.
		FileReader reader = new FileReader(path);
		MeasuredNMRSpectrum jcamp = NMRImporter.importFromJcampDX(reader);
		reader.close();
		return jcamp;
	}

    /**
     * Imports a JCAMP DX with the given maximum value
     * 
     * @param path path of the jcamp file
     * @param max the maximum value passed to the importer
     * @return the imported JcampDX file
     * @throws IOException
     */
    public static MeasuredNMRSpectrum importJCAMP(String path, double max) throws IOException {
        FileReader reader = new FileReader(path);
        MeasuredNMRSpectrum jcamp = NMRImporter.importFromJcampDX(reader, max);
        reader.close();
        return jcamp;
    }

    /**
     * Creates an info entry from <code>spectrum</code>
     * 
     * @param spectrum the spectrum to process
     * @param textorientation the text orientation
     * @return the chart from the <code>spectrum</code>
     */
	public static ChartEntry createLocalMaxChart(MeasuredNMRSpectrum spectrum, int textorientation) {
        // Returns null when there are no local maxima, so callers must handle a missing chart
        // entry.
        double[] maxpoints = spectrum.getLocalMaximumPlaces();
        double[] y;

        if (maxpoints == null || maxpoints.length == 0) {
            return null;
        }

        y = new double[maxpoints.length];
        String[] labels = new String[maxpoints.length];

        for (int i = 0; i < maxpoints.length; i++) {
            labels[i] = formatter.format(maxpoints[i]);
            // Without stored maximum values, the height is derived from the first data point whose
            // x exceeds the maximum place, using it and the point before it (or its own value when
            // it is the first point).
            if (spectrum.getLocalMaximumValues() == null) {
                    
                // If no x value exceeds the place, the loop ends without assigning and y[i] stays
                // 0. This assumes the x values ascend.
                for (int j = 0; j < spectrum.getNumberOfPoints(); j++) {
                    if (spectrum.getXValues()[j] > maxpoints[i]) {
                        if (j == 0) {
                            y[i] = spectrum.getYValues()[0];
                            break;
                        }
                        y[i] = spectrum.getYValues()[j - 1] + ((maxpoints[i] - spectrum.getXValues()[j - 1]) / (spectrum.getXValues()[j] - spectrum.getXValues()[j - 1]))
                                * (spectrum.getYValues()[j] - spectrum.getYValues()[j - 1]);
                        break;
                    }
                }
            }
            else {
                // Stored values are taken by position, so they must be in the same order as
                // getLocalMaximumPlaces().
                y[i] = spectrum.getLocalMaximumValues()[i];
            }
        }

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("orientation", textorientation);
        DataSource<String> infosource = DataSourceFactory.createInfoSource(maxpoints, y, labels, properties);
        return new ChartEntry(infosource, false, Color.black);
        
    }

    /**
     * Creates an info source labelling each multiplet with its net intensity
     * 
     * @param datasource the NMR datasource to work with
     * @param foreground the label and outline color
     * @param textorientation the text orientation
     * @return the info source, or null if there is no datasource
     */
    public static DataSource<IntervalInfo> createIntegralInfoSource(NMRDataSource datasource, Color foreground, int textorientation) {
        if (datasource == null) return null;
        Multiplet[] multiplets = datasource.getSpectrum().getMultiplets();
        List<Interval<Double>> infos = new ArrayList<Interval<Double>>();
        double y[] = new double[multiplets.length];
        String[] labels = new String[multiplets.length];
        for (int i = 0; i < multiplets.length; i++) {
            Interval<Double> location = new Interval<Double>(multiplets[i].getDomainMin(), multiplets[i].getDomainMax());
            // The label is the raw double text of the net intensity, not passed through the shared
            // formatter.
            labels[i] = String.valueOf(multiplets[i].getNetIntensity());
            // All integral labels share baseline height 0; placement comes from the "location"
            // property instead.
            y[i] = 0;
            infos.add(location);
        }

        Map<String, Object> properties = new HashMap<String, Object>();
        // Same color for text and outline so the integral bracket matches its label.
        properties.put("location", 3);
        properties.put("orientation", textorientation);
        properties.put("foreground", foreground);
        properties.put("outline", foreground);
        return DataSourceFactory.createInfoSource(infos, y, labels, properties);
    }

    public static class NotEditableModel extends DefaultTableModel {

        /**
         * One entry per column; getColumnClass indexes it directly, so it must have at least as
         * many entries as there are columns.
         */
        private final Class<?>[] classes;

        public NotEditableModel(Object[] headers, int rowcount, Class<?>[] classes) {
            super(headers, rowcount);
            this.classes = classes;
        }

        @Override
        public Class<?> getColumnClass(int col) {
            if (col >= 0 && col <= getColumnCount()) return classes[col];
            return Object.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // No cell can be edited through the table; values change only through setValueAt and
            // row methods on the model.
            return false;
        }
    }
}
