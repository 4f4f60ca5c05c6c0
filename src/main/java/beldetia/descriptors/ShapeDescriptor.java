package beldetia.descriptors;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.PairwiseAlignment;
import beldetia.marvin.alignment.PairwiseComparison;
import beldetia.marvin.alignment.ShapeData;
import beldetia.marvin.alignment.ShapeDataFactory;
import beldetia.struc.Molecule;

import com.google.common.annotations.Beta;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

@Beta
public class ShapeDescriptor extends MolecularDescriptor implements Licensable {

	ShapeData shapeData;

	private String licenseEnvironment = "";

	PairwiseComparison sim = null;
	/**
	 * 		=============================================================================
	 *		Important: this is a list of lower case descriptor aliases that identify the
	 *		ShapeDescriptor. Aliases are case insensitive in identifying the descriptor.
	 *		=============================================================================
	 */
	private static final List<String> ALIAS_NAMES = DescriptorFactory.toLowerCase(Lists.newArrayList("Shape",
	                                                                             "Shape descriptor",
	                                                                             "ShapeDescriptor",
	                                                                             "3D shape descriptor"));

	/**
	 *  Constructor.
	 */
	public ShapeDescriptor() {
	}

	/**
	 *  Constructor.
	 *  @param params Descriptor parameters.
	 */
	public ShapeDescriptor( ShapeParameters params ) {
		super( params );
		clear();
	}

	/**
	 *  Constructor.
	 *  @param params Descriptor parameter specification string.
	 */
	public ShapeDescriptor( String params ) {
		setParameters( params );
	}

	@Override
	public float getDefaultThreshold(int metricIndex) {
		// Float.MAX_VALUE means no dissimilarity is rejected by the default threshold.
		return Float.MAX_VALUE;
	}

	@Override
	public float[] getDefaultDissimilarityMetricThresholds() {
		return new float[] { Float.MAX_VALUE };
	}

	public ShapeDescriptor( ShapeDescriptor sh ) {
		// Fields are taken from a fresh clone of sh, not from sh itself, so this object gets its
		// own sim.
		ShapeDescriptor other = sh.clone();
		this.params = other.params;
		this.shapeData = other.shapeData;
		this.sim = other.sim;
	}

	/**
	 * {@beaninfo hidden: true}
	 */
	@Override
	public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
	}

	/**
	 * {@beaninfo hidden: true}
	 */
	@Override
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("3D Screen", licenseEnvironment);
	}

	/**
	 * Checks the validity of the license for using this descriptor.
	 * @throws LicenseException if the license is not valid
	 */
	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("3D Screen", licenseEnvironment);
	}

	@Override
	public ShapeDescriptor clone() {
		ShapeDescriptor ret = new ShapeDescriptor();
		try {
			// initSimilarity reads both shapeData and params, so it is called only after both are
			// set. It is called only if the source already had a comparator.
			if (shapeData != null) {
				ret.setShapeData(ShapeData.copyOf(shapeData));
			}
			ret.setParameters(getParameters());
			if (sim != null) {
				ret.initSimilarity();
			}
			return ret;
        } catch (AlignmentException e) {
			// clone() cannot declare checked exceptions, so AlignmentException is wrapped.
			throw new UnsupportedOperationException( e );
		}
	}

	public void setShapeData(ShapeData shapeData) {
		this.shapeData = shapeData;
		sim = null;
	}
	/**
	 *  Generates the molecular descriptor for the given Molecule. The generated
	 *  value is stored in the descriptor object.
	 *
	 * @param m The Molecule used for descriptor calculation.
	 * @return a string array representation of the generated descriptor.
	 */
	@Override
	public String[] generate( Molecule m ) throws MDGeneratorException {
		// The generator stores shape data in this descriptor. ShapeGenerator returns null.
		return params.generator.generate( m, this );
	}

	/**
	 *  Gets the full name of the represented molecular descriptor.
	 *
	 * @returns the full name of the descriptor, eg. Number of heavy atoms.
	 */
	@Override
	public String getName() {
		return "3D shape descriptor";
	}

	/**
	 *  Gets the short name of the represented molecular descriptor.
	 *
	 * @returns the short name of the descriptor, eg. Heavy atom count.
	 */
	@Override
	public String getShortName() {
		return "Shape";
	}

	/**
	 *  Gets the name of the class of the represented descriptor parameters.
	 *
	 * @returns the name of the descriptor parameter class.
	 */
	@Override
	public String getParametersClassName() {
		return "beldetia.descriptors.ShapeParameters";
	}

	@Override
	public void setParameters(String parameters) throws MDParametersException {
		// The first call creates ShapeParameters. Later calls parse into the existing parameters
		// object.
		if (params == null) {
			super.setParameters(new ShapeParameters(parameters));
		} else {
			params.fromString(parameters);
		}
	}

	/**
	 *  Clears the internal representation of the descriptor.
	 */
	public void clear() {
		shapeData = null;
	}

	/**
	 *  Returns the binary representation of the shape data.
	 */
	@Override
	public byte[] toData() {
		try {
			return shapeData.toData();
		} catch (IOException e) {
			throw new RuntimeException( e );
		}
	}

	/**
	 *  Sets the shape data from its binary representation.
	 */
	@Override
	public void fromData(byte[] dbRepr) {
		try {
			setShapeData(ShapeDataFactory.create(dbRepr));
		} catch (IOException e) {
			throw new RuntimeException( e );
		}
	}

	@Override
	public String toString() {
		// Bytes are written as signed decimals joined by ";", so {1, -2, 3} becomes "1;-2;3".
		byte[] b = toData();
		StringBuilder sb = new StringBuilder(b.length*4);
		for (int i=0;i<b.length-1;i++) {
			sb.append(b[i]);
			sb.append(";");
		}
		sb.append(b[b.length-1]);
		return sb.toString();
	}

	@Override
	public String toDecimalString() {
		return toString();
	}

	/**
	 *  Sets the shape data from its semicolon separated byte string representation.
	 */
	@Override
	public void fromString(String descr) throws ParseException {
		// Inverse of toString. Whitespace around each value is trimmed, and values outside
		// -128..127 make Byte.parseByte throw NumberFormatException.
		String[] s = descr.split(";");
		byte[] b = new byte[s.length];
		for (int i=0;i<b.length;i++) {
			b[i] = Byte.parseByte(s[i].trim());
		}
		fromData(b);
	}

	/**
	 *  Returns the float vector of the descriptor.
	 * @throws UnsupportedOperationException if not supported.
	 */
	@Override
	public float[] toFloatArray() {
		throw new UnsupportedOperationException("Not supported.");
	}

	/**
	 *  Sets the float vector of the descriptor.
	 * @throws UnsupportedOperationException if not supported.
	 */
	@Override
	public void fromFloatArray(float[] descr) {
		throw new UnsupportedOperationException("Not supported.");
	}

	/**
	 * Returns the same string representation as toString().
	 */
	@Override
	public String toBinaryString() {
		return toString();
	}

	/**
	 *  Gets the dissimilarity metrics supported by the descriptor.
	 */
	@Override
	public String[] getDissimilarityMetrics() {
		return new String[] { "Similarity" };
	}

	private void initSimilarity() throws AlignmentException {
		// This descriptor's shape becomes the query with FIXED freedom. Compared shapes are
		// aligned onto it with translation and rotation, or flexibly.
		sim = new PairwiseAlignment();
		ShapeParameters sp = (ShapeParameters)params;
		AlignmentMoleculeFactory amf = sp.getAlignmentMoleculeFactory();
		AlignmentProperties.DegreeOfFreedomType df =
				sp.isFlexible() ?
				AlignmentProperties.DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE :
				AlignmentProperties.DegreeOfFreedomType.FIXED;
		sim.setQuery(amf.create(shapeData, df));
	}

	/**
	 *  Calculates the dissimilarity of this descriptor to the descriptor given
	 *  as parameter.
	 *
	 * @param other The about descriptor.
	 * @return the calculated dissimilarity.
	 */
	@Override
	public float getDissimilarity(MolecularDescriptor other) {
		// A shape Tanimoto of 0.8 gives a dissimilarity of about 0.2.
		return (float) (1.0 - getShapeSimilarity(other));
	}

	public float getShapeSimilarity(MolecularDescriptor other) {
		checkLicense();
		ShapeDescriptor sd = (ShapeDescriptor) other;
		try {
			// initialize
			if ( sd.sim == null ) {
				sd.initSimilarity();
			}

			// Factory and freedom come from the other descriptor's parameters, and this
			// descriptor's shape is the one aligned.
			ShapeParameters sp = (ShapeParameters)other.params;
			AlignmentMoleculeFactory amf = sp.getAlignmentMoleculeFactory();
			AlignmentProperties.DegreeOfFreedomType df =
					sp.isFlexible() ?
					AlignmentProperties.DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE :
					AlignmentProperties.DegreeOfFreedomType.TRANSLATE_ROTATE;

			sd.sim.similarity(amf.create(shapeData,df));
			return (float)sd.sim.getShapeTanimoto();
		} catch (AlignmentException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Deprecated
	public float getHistogramSimilarity(MolecularDescriptor other) {
		return getShapeSimilarity(other);
	}

	/**
	 *  Calculates the dissimilarity of this descriptor to the descriptor given
	 *  as parameter. The dissimilarity metric is one of the metrics supported by
	 *  the descriptor.
	 *
	 * @param other The about descriptor.
	 * @param parametrizedMetricIndex The index of the dissimilarity metric.
	 * @return the calculated dissimilarity.
	 */
	@Override
	public float getDissimilarity(MolecularDescriptor other, int parametrizedMetricIndex ) {
		// Only one metric exists, so the index is ignored.
		return getDissimilarity(other);
	}

	/**
	 * Returns the list of lowercase alias names of this descriptor.
	 * @return the lowercase aliases of this descriptor
	 */
	@Override
	public List<String> getAliasNames() {
		return ALIAS_NAMES;
	}

	/**
	 * Checks if the argument string describes the ShapeDescriptor type of MolecularDescriptor.
	 * This is a static method usually called before creating a ShapeDescriptor.
	 * @param descriptorTypeName the name of the descriptor to be identified
	 * @return boolean
	 * @see beldetia.descriptors.DescriptorFactory
	 */
	static boolean isShapeDescriptorType( String descriptorTypeName) {
		String dtn = descriptorTypeName;
		// Must list the same names as ALIAS_NAMES.
		return dtn.equalsIgnoreCase("Shape") ||
		dtn.equalsIgnoreCase("Shape descriptor") ||
		dtn.equalsIgnoreCase("ShapeDescriptor") ||
		dtn.equalsIgnoreCase("3D shape descriptor");
	}

}
