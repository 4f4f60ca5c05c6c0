/*
 * Turns JCAMP-DX text into a MeasuredNMRSpectrum. The jcamp library parses the text, and the
 * importer copies the nucleus, unit, axis labels, frequency, owner, title and data range. It then
 * fills in the xy points, the peak positions and heights, and the atom shifts. When the reader has
 * no root block, these come from the one parsed spectrum; otherwise each child block is rebuilt as
 * a spectrum and read according to its type. Y values and peak heights are each rescaled so that
 * their maximum equals rangeMax, and the Reader and no-range overloads all lead into the String
 * method.
 */
package beldetia.calculations.nmr.io;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.Shift;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.jcamp.math.Range2D;
import org.jcamp.parser.JCAMPBlock;
import org.jcamp.parser.JCAMPException;
import org.jcamp.parser.JCAMPReader;
import org.jcamp.spectrum.Assignment;
import org.jcamp.spectrum.IDataArray1D;
import org.jcamp.spectrum.IOrderedDataArray1D;
import org.jcamp.spectrum.NMRSpectrum;
import org.jcamp.spectrum.Peak1D;
import org.jcamp.spectrum.Spectrum;

public class NMRImporter {
	/**
	 * Splits the atom index list inside an assignment label, for example "3,5" into 3 and 5.
	 */
	private final static String SEPARATOR = ",";
	public final static String C13_NAME = "13C";
	public final static String H1_NAME = "1H";
	/**
	 * Default top of the normalized intensity scale, used by the overloads that take no rangeMax.
	 */
	private static final double RANGE_MAX = 100.0;

	/**
	 * The input is JCAMP-DX data that defines a single spectrum.
	 */
	public static MeasuredNMRSpectrum importFromJcampDX(String spectrum, double rangeMax) throws IOException {
		// Fields absent from the input keep this object's defaults, and it is returned even when
		// no xy data, peaks or assignments were read.
		MeasuredNMRSpectrum measuredNMRSpectrum = new MeasuredNMRSpectrum();
		try {
			JCAMPReader jcampReader = JCAMPReader.getInstance();

			Spectrum jcampSpectrum = jcampReader.createSpectrum(spectrum);
			jcampSpectrum = jcampReader.createSpectrum(spectrum);
			// The cast requires the input to describe an NMR spectrum; any other spectrum type
			// throws ClassCastException here.
			NMRSpectrum nmrSpectrum = (NMRSpectrum) jcampSpectrum;
			String nucleus = nmrSpectrum.getNucleus();
			// Only the exact strings "13C" and "1H" set a nucleus; any other value leaves it
			// unset.
			if (nucleus.equals(C13_NAME)) {
				measuredNMRSpectrum.setNucleus(beldetia.calculations.nmr.NMRSpectrum.Nucleus.C13);
			}
			if (nucleus.equals(H1_NAME)) {
				measuredNMRSpectrum.setNucleus(beldetia.calculations.nmr.NMRSpectrum.Nucleus.H1);
			}
			// The unit is set only for these four spellings, while the raw label is copied into
			// XLabel in every case.
			if (nmrSpectrum.getXAxisLabel().equals("PPM") || nmrSpectrum.getXAxisLabel().equals("ppm")) {
				measuredNMRSpectrum.setUnit(beldetia.calculations.nmr.NMRSpectrum.Unit.ppm);
			}
			if (nmrSpectrum.getXAxisLabel().equals("HZ") || nmrSpectrum.getXAxisLabel().equals("Hz")) {
				measuredNMRSpectrum.setUnit(beldetia.calculations.nmr.NMRSpectrum.Unit.Hz);
			}

			measuredNMRSpectrum.setXLabel(nmrSpectrum.getXAxisLabel());
			measuredNMRSpectrum.setYLabel(nmrSpectrum.getYAxisLabel());
			double frequency = nmrSpectrum.getFrequency();
			measuredNMRSpectrum.setFrequency(frequency);
			measuredNMRSpectrum.setOwner(nmrSpectrum.getOwner());
			measuredNMRSpectrum.setTitle(nmrSpectrum.getTitle());
			// Domain bounds come from the library's data range, not from the xy arrays read below.
			Range2D.Double range = nmrSpectrum.getDataRange();
			double xMin = range.getXMin();
			double xMax = range.getXMax();
			measuredNMRSpectrum.setDomainMin(xMin);
			measuredNMRSpectrum.setDomainMax(xMax);

			JCAMPBlock rootBlock = jcampReader.getRootblock();
			// Without a root block, all data is read from the single parsed spectrum; with one,
			// each child block is handled according to its type.
			if (rootBlock == null) {
				// Read xy data.
				IOrderedDataArray1D xVal = nmrSpectrum.getXData();
				IDataArray1D yVal = nmrSpectrum.getYData();
				final int numberOfPoints = xVal.getLength();
				double[] xValues = new double[numberOfPoints];
				double[] yValues = new double[numberOfPoints];
				// New arrays are zero-filled, so yMax starts at 0.0 and ends as the larger of 0
				// and the highest y value.
				double yMax = yValues[0];
				for (int i = 0; i < numberOfPoints; i++) {
					xValues[i] = xVal.pointAt(i);
					yValues[i] = yVal.pointAt(i);
					//Normalizing.
					if (yValues[i] > yMax) {
						yMax = yValues[i];
					}
				}
				// Scaling is skipped when the maximum already equals rangeMax. Example: with yMax
				// 50 and rangeMax 100 the scale is 2, so a point at 25 becomes 50.
				if (Math.abs(rangeMax - yMax) > Double.MIN_VALUE) {
					double scale = rangeMax / yMax;
					for (int i = 0; i < yValues.length; i++) {
						yValues[i] *= scale;
					}
				}

				measuredNMRSpectrum.setXValues(xValues);
				measuredNMRSpectrum.setYValues(yValues);
				measuredNMRSpectrum.setRangeMax(rangeMax);

				//Read peak table.
				if (nmrSpectrum.hasPeakTable()) {
					Peak1D[] p = nmrSpectrum.getPeakTable();
					final int peakCount = p.length;
					double[] localMaximumPlaces = new double[peakCount];
					double[] localMaximumValues = new double[peakCount];
					for (int i = 0; i < peakCount; i++) {
						// Only the first coordinate of each peak position is kept.
						localMaximumPlaces[i] = p[i].getPosition()[0];
						localMaximumValues[i] = p[i].getHeight();
					}

					// Peak heights are scaled on their own maximum, separately from the y data, so
					// the tallest peak becomes rangeMax.
					double maxVal = localMaximumValues[0];
					for (int i = 1; i < localMaximumValues.length; i++) {
						if (maxVal < localMaximumValues[i]) {
							maxVal = localMaximumValues[i];
						}
					}
					//Normalizing.
					if (Math.abs(rangeMax - maxVal) > Double.MIN_VALUE) {
						double scale = rangeMax / maxVal;
						for (int i = 0; i < localMaximumValues.length; i++) {
							localMaximumValues[i] *= scale;
						}
					}

					measuredNMRSpectrum.setLocalMaximumPlaces(localMaximumPlaces);
					measuredNMRSpectrum.setLocalMaximumValues(localMaximumValues);
				}

				//Read assignments.
				if (nmrSpectrum.hasAssignments()) {
					Assignment[] assignment = nmrSpectrum.getAssignments();
					ArrayList<Shift> shifts = new ArrayList<Shift>();
					for (int i = 0; i < assignment.length; i++) {
						double[] position = assignment[i].getPosition();
						// Example: a label "[3,5]" loses its first and last characters to give
						// "3,5", which yields two Shifts, for atoms 3 and 5, both at position[0];
						// a token that is not an integer makes Integer.valueOf throw
						// NumberFormatException.
						StringBuffer label = new StringBuffer(assignment[i].getLabel());

						//Remove brackets from beggining and end of the label String. 
						label.deleteCharAt(0);
						label.deleteCharAt(label.length() - 1);

						StringTokenizer st = new StringTokenizer(label.toString(), SEPARATOR);
						ArrayList<Integer> index = new ArrayList<Integer>();
						while (st.hasMoreTokens()) {
							index.add(Integer.valueOf(st.nextToken()));
						}

						for (int j = 0; j < index.size(); j++) {
							shifts.add(new Shift(index.get(j).intValue(), position[0]));
						}
					}
					// Shifts keep the order of the assignments and, within each assignment, the
					// order of the indices in its label.
					Shift[] shiftArray = new Shift[shifts.size()];
					for (int i = 0; i < shiftArray.length; i++) {
						shiftArray[i] = shifts.get(i);
					}
					measuredNMRSpectrum.setShifts(shiftArray);
				}
			}
			else {
				Enumeration<JCAMPBlock> blocks = rootBlock.getBlocks();
				while (blocks.hasMoreElements()) {
					JCAMPBlock b = blocks.nextElement();
					// Each child block is rebuilt as its own spectrum from the root block by its
					// ID before its type is checked.
					NMRSpectrum spectrumBlock = (NMRSpectrum) jcampReader.createSpectrum(rootBlock, b.getID());
					if (b.getType().equals(JCAMPBlock.Type.FULLSPECTRUM)) {
						//Read xy data.
						IOrderedDataArray1D xVal = spectrumBlock.getXData();
						IDataArray1D yVal = spectrumBlock.getYData();
						final int numberOfPoints = xVal.getLength();
						double[] xValues = new double[numberOfPoints];
						double[] yValues = new double[numberOfPoints];
						double yMax = yValues[0];
						for (int i = 0; i < numberOfPoints; i++) {
							xValues[i] = xVal.pointAt(i);
							yValues[i] = yVal.pointAt(i);
							//Normalizing.
							if (yValues[i] > yMax) {
								yMax = yValues[i];
							}
						}
						if (Math.abs(rangeMax - yMax) > Double.MIN_VALUE) {
							double scale = rangeMax / yMax;
							for (int i = 0; i < yValues.length; i++) {
								yValues[i] *= scale;
							}
						}

						// A later FULLSPECTRUM block overwrites the arrays set by an earlier one;
						// the same holds for the peak and assignment blocks below.
						measuredNMRSpectrum.setXValues(xValues);
						measuredNMRSpectrum.setYValues(yValues);
						measuredNMRSpectrum.setRangeMax(rangeMax);
					}

					if (b.getType().equals(JCAMPBlock.Type.PEAKTABLE)) {
						//Read peak data.
						Peak1D[] p = spectrumBlock.getPeakTable();
						final int peakCount = p.length;
						double[] localMaximumPlaces = new double[peakCount];
						double[] localMaximumValues = new double[peakCount];
						for (int i = 0; i < peakCount; i++) {
							localMaximumPlaces[i] = p[i].getPosition()[0];
							localMaximumValues[i] = p[i].getHeight();
						}

						double maxVal = localMaximumValues[0];
						for (int i = 1; i < localMaximumValues.length; i++) {
							if (maxVal < localMaximumValues[i]) {
								maxVal = localMaximumValues[i];
							}
						}
						//Normalizing.
						if (Math.abs(rangeMax - maxVal) > Double.MIN_VALUE) {
							double scale = rangeMax / maxVal;
							for (int i = 0; i < localMaximumValues.length; i++) {
								localMaximumValues[i] *= scale;
							}
						}

						measuredNMRSpectrum.setLocalMaximumPlaces(localMaximumPlaces);
						measuredNMRSpectrum.setLocalMaximumValues(localMaximumValues);
					}

					if (b.getType().equals(JCAMPBlock.Type.ASSIGNMENT)) {
						//Read assignments.
						Assignment[] assignment = spectrumBlock.getAssignments();
						ArrayList<Shift> shifts = new ArrayList<Shift>();
						for (int i = 0; i < assignment.length; i++) {
							double[] position = assignment[i].getPosition();
							StringBuffer label = new StringBuffer(assignment[i].getLabel());

							//Remove brackets from beggining and end of the label String. 
							label.deleteCharAt(0);
							label.deleteCharAt(label.length() - 1);

							StringTokenizer st = new StringTokenizer(label.toString(), SEPARATOR);
							ArrayList<Integer> index = new ArrayList<Integer>();
							while (st.hasMoreTokens()) {
								index.add(Integer.valueOf(st.nextToken()));
							}

							for (int j = 0; j < index.size(); j++) {
								shifts.add(new Shift(index.get(j).intValue(), position[0]));
							}
						}
						Shift[] shiftArray = new Shift[shifts.size()];
						for (int i = 0; i < shiftArray.length; i++) {
							shiftArray[i] = shifts.get(i);
						}
						measuredNMRSpectrum.setShifts(shiftArray);
					}
				}
			}

		}
		catch (JCAMPException e) {
			// Parse errors are wrapped so that every overload reports failure only as IOException.
			throw new IOException(e);
		}
		return measuredNMRSpectrum;
	}// importFromJcampDX()

	/**
	 * Read a single spectrum.
	 */
	public static MeasuredNMRSpectrum importFromJcampDX(Reader input) throws IOException {
		// Uses RANGE_MAX as the normalization maximum.
		return importFromJcampDX(input, RANGE_MAX);
	}

	public static MeasuredNMRSpectrum importFromJcampDX(String spectrum) throws IOException {
		// Uses RANGE_MAX as the normalization maximum.
		return importFromJcampDX(spectrum, RANGE_MAX);
	}

	/**
	 * Read a single spectrum.
	 */
	public static MeasuredNMRSpectrum importFromJcampDX(Reader input, double rangeMax) throws IOException {
		// Reads the whole input into memory, appending '\n' after each line because readLine
		// strips line ends and the parser needs the line breaks.
		StringBuffer spectrum = new StringBuffer();

		BufferedReader bufferedInput = new BufferedReader(input);
		String line;
		while ((line = bufferedInput.readLine()) != null) {
			spectrum.append(line).append('\n');
		}
		// Closing the BufferedReader also closes the caller's Reader once the whole input has been
		// read.
		bufferedInput.close();

		return importFromJcampDX(spectrum.toString(), rangeMax);
	}

}
