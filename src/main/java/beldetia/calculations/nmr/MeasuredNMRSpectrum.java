package beldetia.calculations.nmr;

/**
 *	This class represents a measured NMR spectrum 
 *	with two-dimensional plotted values and may include shift assignments and
 *	information where local maximums are.
 */
public class MeasuredNMRSpectrum {

	private NMRSpectrum.Nucleus nucleus;
	private double frequency;

	private String title;
	private String owner;

	private NMRSpectrum.Unit unit;

	private double domainMin;
	private double domainMax;
	private double[] xValues;
	private double[] yValues;
	/**
	 * Tracks the length of whichever of x or y was set last; it is not checked against the other
	 * array.
	 */
	private int numberOfPoints = 0;

	private double[] localMaximumPlaces;
	private double[] localMaximumValues;
	private Shift[] shifts;

	private String xLabel;
	private String yLabel;
	
	
	private double rangeMin;
	private double rangeMax;
	
	/**
	 * Creates an empty NMR spectrum that can be filled out with properties.
	 */
	public MeasuredNMRSpectrum() {
		nucleus = null;
		frequency = 0.0;

		title = "";
		owner = "";

		domainMin = 0.0;
		domainMax = 0.0;
		xValues = new double[0];
		yValues = new double[0];

		localMaximumPlaces = new double[0];
		localMaximumValues = new double[0];
		shifts = new Shift[0];

		unit = NMRSpectrum.Unit.ppm;
		
		title = "";
		owner = "";

		xLabel = "";
		yLabel = "";
		
		// rangeMax is not set here and keeps the default 0.0; rangeMin has no setter and stays
		// 0.0.
		rangeMin = 0.0;
	}

	public double[] getLocalMaximumPlaces() {
		return localMaximumPlaces;
	}
	
	public void setLocalMaximumPlaces(double[] localMaximumPlaces) {
		this.localMaximumPlaces = localMaximumPlaces;
	}

	public double[] getLocalMaximumValues() {
		return localMaximumValues;
	}

	public void setLocalMaximumValues(double[] localMaximumValues) {
		this.localMaximumValues = localMaximumValues;
	}

	/**
	 * Returns the smallest possible values for the actually used domain.
	 */
	public double getDomainMin() {
		return domainMin;
	}

	/**
	 * Sets the smallest possible values for the actually used domain.
	 */
	public void setDomainMin(double domainMin) {
		this.domainMin = domainMin;
	}

	/**
	 * Returns the biggest possible values for the actually used domain.
	 */
	public double getDomainMax() {
		return domainMax;
	}

	/**
	 * Sets the biggest possible values for the actually used domain.
	 */
	public void setDomainMax(double domainMax) {
		this.domainMax = domainMax;
	}

	public double getFrequency() {
		return frequency;
	}

	public void setFrequency(double frequency) {
		this.frequency = frequency;
	}

	public NMRSpectrum.Nucleus getNucleus() {
		return nucleus;
	}

	public void setNucleus(NMRSpectrum.Nucleus nucleus) {
		this.nucleus = nucleus;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Returns the x-positions for the y-points given by {@link #getYValues()}.
	 */
	public double[] getXValues() {
		return xValues;
	}

	public void setXValues(double[] xValues) {
		// Throws NullPointerException on a null array, because the length is read first.
		numberOfPoints = xValues.length;
		this.xValues = xValues;
	}

	/**
	 * Returns the values of the plotted signal.
	 */
	public double[] getYValues() {
		return yValues;
	}

	public void setYValues(double[] yValues) {
		numberOfPoints = yValues.length;
		this.yValues = yValues;
	}

	/**
	 * Returns the number of points of the last set x or y values.
	 */
	public int getNumberOfPoints(){
		return numberOfPoints;
	}
	
	public NMRSpectrum.Unit getUnit() {
		return unit;
	}

	/**
	 * Sets the unit of the values in this spectrum.
	 * If the unit is changed between ppm and Hz, the x values, the domain bounds,
	 * the local maximum places and the shifts are rescaled with the frequency.
	 */
	public void setUnit(NMRSpectrum.Unit unit) {
		// Only ppm to Hz and Hz to ppm rescale values; setting the same unit again changes
		// nothing. Example: at a frequency of 400, 2.5 ppm becomes 1000 Hz.
		if (this.unit.equals(NMRSpectrum.Unit.ppm) && unit.equals(NMRSpectrum.Unit.Hz)) {
			scale(getFrequency());
			xLabel = NMRSpectrum.Unit.Hz.toString();
		} else if (this.unit.equals(NMRSpectrum.Unit.Hz) && unit.equals(NMRSpectrum.Unit.ppm)) {
			// With frequency 0 this divides by zero and every value becomes infinite or NaN, so
			// set the frequency before switching back to ppm.
			scale(1 / getFrequency());
			xLabel = NMRSpectrum.Unit.ppm.toString();
		}
		// The unit is stored after scaling, because the branches above read the old unit.
		this.unit = unit;
	}

	/**
	 * Scales the arrays in place, so arrays that callers passed to the setters change as well; y
	 * values and rangeMax are left alone.
	 */
	private void scale(double scalingFactor) {
		if (xValues != null) {
			for (int i = 0; i < xValues.length; i++) {
				xValues[i] *= scalingFactor;
			}
		}
		domainMin *= scalingFactor;
		domainMax *= scalingFactor;
		if (localMaximumPlaces != null) {
			for (int i = 0; i < localMaximumPlaces.length; i++) {
				localMaximumPlaces[i] *= scalingFactor;
			}
		}

		if (shifts != null) {
			for (Shift shift : shifts) {
				shift.scaleShift(scalingFactor);
			}
		}
	}

	/**
	 * Get the shifts assigned to the atoms.
	 */
	public Shift[] getShifts() {
		return shifts;
	}

	public void setShifts(Shift[] shifts) {
		this.shifts = shifts;
	}

	public String getXLabel() {
		return xLabel;
	}
	
	public void setXLabel(String xLabel) {
		this.xLabel = xLabel;
	}

	public String getYLabel() {
		return yLabel;
	}
	
	public void setYLabel(String yLabel) {
		this.yLabel = yLabel;
	}

	public double getRangeMin() {
		return rangeMin;
	}

	public double getRangeMax() {
		return rangeMax;
	}

	public void setRangeMax(double rangeMax) {
		this.rangeMax = rangeMax;
	}
	
	/**
	 * Unlike scale, there is no null check here, so a null yValues or localMaximumValues throws.
	 */
	public void scaleYValues(double yScale){
		rangeMax *= yScale;
		for(int i=0;i<yValues.length;i++){
			yValues[i] *= yScale;
		}
		for(int i=0;i<localMaximumValues.length;i++){
			localMaximumValues[i] *= yScale;
		}
	}

}
