package beldetia.descriptors;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.google.common.base.Supplier;

import java.awt.Color;
import java.text.ParseException;
import java.util.List;

/**
 * This class is the abstract super class for the molecular descriptors, using by the
 * statistics, similarity and classification engines.
 */

public abstract class MolecularDescriptor implements Cloneable {


    /**
     * Null until set by a constructor or setParameters; methods that delegate to params throw
     * NullPointerException until then.
     */
    protected MDParameters params = null;

    /**
     * Constructs MolecularDescriptor by its name and parameters as an xml-formatted string.
     *
     * @param descriptorTypeName molecular descriptor typename
     * @param parameters xml-formatted parameter string
     * @return a MolecularDescriptor object instance with set parameters
     */
    public final static MolecularDescriptor newInstance(String descriptorTypeName, String parameters) {
        // Any MDParametersException from setParameters passes through unchanged.
        MolecularDescriptor md = newInstance(descriptorTypeName);
        md.setParameters(parameters);
        return md;
    }

    /**
     * The name is resolved on every get(), and each call returns a new instance.
     */
    public final static Supplier<MolecularDescriptor> newInstanceSupplier(final String descriptorTypeName) {
        return new Supplier<MolecularDescriptor>() {
            @Override
            public MolecularDescriptor get() {
                return newInstance(descriptorTypeName);
            }
        };
    }

    /**
     * Constructs a MolecularDescriptor by its name, without default parameters.
     *
     * @param descriptorTypeName molecular descriptor typename
     * @return a MolecularDescriptor object instance without set parameters
     */
    public final static MolecularDescriptor newInstance(String descriptorTypeName) {
        // Built-in descriptors from DescriptorFactory take precedence; reflection is used only
        // when the factory returns null.
        Supplier<MolecularDescriptor> builtInDescriptorSupplier = DescriptorFactory.fromName(descriptorTypeName);
        if (builtInDescriptorSupplier != null) {
            return builtInDescriptorSupplier.get();
        }

        Class<?> descrClass = getClassFromDescriptorName(descriptorTypeName);

        try {
            // Reflective creation needs an accessible no-argument constructor.
            Object d = descrClass.newInstance();
            if (!(d instanceof MolecularDescriptor)) {
                throw new RuntimeException("Class " + descriptorTypeName + " is not subclass of MolecularDescriptor.");
            }
            return (MolecularDescriptor) d;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot instantiate class " + descrClass.getName());
        }

    }

    /**
     * For a name such as "Foo", the lookup tries beldetia.descriptors.scalars.Foo, then
     * beldetia.descriptors.Foo, then Foo as given.
     */
    private final static Class<?> getClassFromDescriptorName(String descriptorTypeName) {
        Class<?> descrClass = null;
        try {
            descrClass = Class.forName("beldetia.descriptors.scalars." + descriptorTypeName);
        } catch (Exception ignored) {
        }

        // Runs even when the scalars lookup succeeded, so a class in beldetia.descriptors wins
        // over one of the same name in scalars. A failed lookup here keeps the earlier result.
        try {
            descrClass = Class.forName("beldetia.descriptors." + descriptorTypeName);
        } catch (Exception ignored) {
        }

        try {
            // The name is taken as fully qualified only when both package lookups failed.
            if (descrClass == null) {
                descrClass = Class.forName(descriptorTypeName);
            }
            return descrClass;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage() +
                    "\nInvalid or missing Molecular Descriptor type: " + descriptorTypeName);
        }
    }

    public final static MolecularDescriptor newInstanceFromXML(String parameters) {
        String descriptorTypeName = MDParameters.getDescriptorTypeName(parameters);

        // A scalar descriptor's XML names its concrete type inside the SDParameters, and that type
        // replaces the generic name.
        if ("ScalarDescriptor".equals(descriptorTypeName)) {
            SDParameters sdp = new SDParameters(parameters);
            descriptorTypeName = sdp.getType();
        }

        // XML that yields no type name gives null, not an exception.
        return descriptorTypeName != null ? newInstance(descriptorTypeName, parameters) : null;
    }

    public MolecularDescriptor(MDParameters parameters) {
        this.params = parameters;
    }

    public MolecularDescriptor() {
        super();
    }

    /**
     * Copy constructor.
     *
     * @param descriptor a MolecularDescriptor instance whose parameters to be copied.
     */
    public MolecularDescriptor(MolecularDescriptor descriptor) {
        // Shares the same MDParameters object rather than copying it, so changes made through one
        // descriptor are seen by the other.
        this.params = descriptor.params;
    }

    /**
     * Returns an independent clone of this MolecularDescriptor.
     *
     * @return an independent copy of this object
     */
    @Override
    public abstract MolecularDescriptor clone();

    /**
     * Returns the full name of this descriptor generator.
     *
     * @return full name
     */
    public String getName() {
        return "Molecular descriptor";
    }

    /**
     * Returns the short name of this descriptor generator.
     *
     * @return a string for short identification
     */
    public String getShortName() {
        return "MD";
    }


    /**
     * Returns the class name of parameters to be used to define this
     * MolecularDescriptor.
     *
     * @return java class name
     */
    public String getParametersClassName() {
        return "beldetia.descriptors.MDParameters";
    }

    /**
     * Sets the descriptor generator parameters by an MDParameters instance
     *
     * @param parameters MDParameters instance
     */
    public void setParameters(MDParameters parameters) {
        // Only the reference is stored; the caller's object stays shared with this descriptor.
        params = parameters;
    }

    /**
     * Sets the parameters from an xml-formatted config string. If it is not set the default 
     * parameter settings will be used.
     *
     * @param parameters parameters in xml format
     * @throws MDParametersException
     */
    public abstract void setParameters(String parameters) throws MDParametersException;

    /**
     * Gets the descriptor generator parameters encapsulated in an MDParameters instance.
     *
     * @return MDParameters instance
     */
    public MDParameters getParameters() {
        return params;
    }

    /**
     * Tells whether this descriptor generator should be configured or not.
     *
     * @return true if this descriptor generator should be configured
     */
    public boolean needsConfig() {
        return true;
    }

    /**
     * Sets the screening config, its needed to screen.
     *
     * @param config
     */
    public void setScreeningConfiguration(String config) throws MDParametersException {
        // Requires params to be set already.
        params.setParameters(config);
    }

    /**
     * Get database representation of the generated Descriptor.
     * The structure of the JChemTables depends on the data type of this DB repr.
     * JChemTables database format is as follows:<br>
     * <ul>
     * <li>binary type of format: <BLOB> byte[]</li>
     * <li>string type of format: <CLOB> text</li>
     * <li>array of float format: delimited infinite precision float values</li>
     * </ul>
     *
     * @return database representation of the generated descriptor
     */
    public abstract byte[] toData();

    /**
     * This method sets descriptor data fields from database representation.
     *
     * @param data database representation of generated descriptor
     * @see MolecularDescriptor#toString
     */
    public abstract void fromData(byte[] data);

    /**
     * Returns a string representation of this molecular descriptor. The string type of
     * format has a varying text length.
     *
     * @return a string representation of this descriptor
     */
    @Override
    public abstract String toString();

    /**
     * Get decimal string representation of the generated Descriptor.
     * The structure of the JChemTables depends on the data type of this DB repr.
     * JChemTables database format is as follows:<br>
     * <ul>
     * <li>binary type of format: <BLOB> byte[]</li>
     * <li>string type of format: <CLOB> text</li>
     * <li>array of float format: delimited infinite precision float values</li>
     * </ul>
     *
     * @return database representation of the generated descriptor
     */
    public abstract String toDecimalString();

    /**
     * Gets a human readable string in binary representation form
     * This string should consist only the <code>0</code> and <code>1</code> chars
     *
     * @return a string in binary representation of the current descriptor
     */
    public String toBinaryString() {
        return "";
    }

    /**
     * Sets descriptor data fields from a range-delimited database string.
     *
     * @param descr database representation of generated descriptor
     * @see MolecularDescriptor#toString
     */
    public abstract void fromString(String descr) throws ParseException;

    /**
     * Same as <code>MolecularDescriptor.toString</code>, but represents data values
     * in the shape of a float array.
     *
     * @return array in a float array representation
     */
    public abstract float[] toFloatArray();

    /**
     * Sets the descriptor data fields from a float array.
     *
     * @param descr float array representation of the molecular descriptor
     */
    public abstract void fromFloatArray(float[] descr);

    /**
     * Generate descriptors from a string representation of molecule.
     * @param molRepr string representation of a molecule
     * @throws MDGeneratorException when string representation of the molecule is not valid
     * @return the result of <code>generate(Molecule)</code>
     */
    public String[] generate(String molRepr) throws MDGeneratorException {
        try {
            // Only the cause of the format error is passed on to MDGeneratorException.
            Molecule m = MolImporter.importMol(molRepr);
            return generate(m);
        } catch (MolFormatException ex) {
            throw new MDGeneratorException(ex.getCause());
        }
    }


    /**
     * Generates a molecular descriptor from a <code>Molecule</code> object instance.
     * This default implementation throws an exception; child classes that generate
     * descriptors override it.
     *
     * @param m the molecule to be processed to generate this molecular descriptor
     * @throws MDGeneratorException always in this default implementation
     * @return the generated descriptor data
     */
    public String[] generate(Molecule m) throws MDGeneratorException {
        throw new MDGeneratorException("Implement generate method.");
    }

    /**
     * This method is added just to help the coloring of atoms
     * it returns Color objects used to color atom sets
     *
     * @return an array of Color objects for each atom sets
     */
    public Color[] getAtomSetColors() {
        return null;
    }

    /**
     * This method is added just to help the coloring of atoms
     * it returns names of different atom sets
     *
     * @return an array of atom set names
     */
    public String[] getAtomSetNames() {
        return null;
    }


    /**
     * In view of a <code>Molecule</code> to be processed by this Molecular Descriptor, it returns an integer array for
     * each atom with an index referring the atom set registered at this MolecularDescriptor instance.
     * The descriptor can set an index 0 for atoms, which are not involved in any atom sets, and all other atoms can
     * be indexed between 1 and getAtomSetNames().length. If the descriptor does not take atom sets into account,
     * it does not implement this method (so this default method returns <code>null</code>).
     *
     * @param m a <code>Molecule</code> in view of which an array of atom set indices
     *          will be generated
     * @return an integer array implying set belonging for each atom. The given atom set indexes
     * will refer to the color assigned for that set
     */
    public int[] getAtomSetIndexes(Molecule m) {
        return null;
    }

    /**
     * Return the supported dissimilarity metrics for MolecularDescriptor.
     *
     * @return arrays of strings referring to supported metrics
     */
    public abstract String[] getDissimilarityMetrics();

    /**
     * One threshold per metric; MarkushDescriptor returns a single 0.5.
     */
    public abstract float[] getDefaultDissimilarityMetricThresholds();

    /**
     * Returns metric index for a metric name string.
     *
     * @param metricName valid metric name
     * @return metric index
     * @throws IllegalArgumentException if metric name is invalid
     */
    public int getDissimilarityMetricIndex(String metricName) throws IllegalArgumentException {
        String[] mets = getDissimilarityMetrics();
        for (int i = 0; i < mets.length; i++) {
            // A name matches when it equals the metric name, or when its characters appear in the
            // metric name in the same order, case-sensitive. For example, "Tnm" matches
            // "Tanimoto". The first matching metric in array order wins.
            if (metricName.equals(mets[i]) || capitalEqual(mets[i], metricName))
                return i;
        }
        throw new IllegalArgumentException("Metric \"" + metricName + "\" is not defined for " + getClass().getName());
    }

    /**
     * Gets number of required dissimilarity weights for specified metric.
     *
     * @param dissimilarityMetricName a string of dissimilarity metric's name
     * @return number of weights
     * @throws IllegalArgumentException if metric name is invalid
     */
    public int getNumberOfWeights(String dissimilarityMetricName) throws IllegalArgumentException {
        // The metric name goes through the same loose matching, so an abbreviation is accepted; no
        // match throws IllegalArgumentException.
        return params.getNumberOfWeights(getDissimilarityMetricIndex(dissimilarityMetricName));
    }

    /**
     * Gets the number of Parametrized Metrics, describet within the params.
     */
    public int getNumberOfMetrics() {
        return params.getNumberOfMetrics();
    }

    /**
     * Gets a Metric index within the Parametrized Metric, from the Metric name.
     */
    public int getMetricIndex(String metricName) throws IllegalArgumentException {
        // -1 from the parameters marks an unknown name.
        int mi = params.getMetricIndex(metricName);
        if (mi == -1) {
            throw new IllegalArgumentException("Invalid metric name " + metricName);
        }
        return mi;
    }

    /**
     * Gets the default threshold (described within the paramter xml file) belong to the
     * Metric with the specified index within the Parametrized Metric.
     */
    public float getDefaultThreshold(int metricIndex) {
        // Reads the same value as getThreshold(int). Subclasses such as MarkushDescriptor override
        // only this one.
        return params.getThreshold(metricIndex);
    }

    /**
     * Gets the current threshold (specified within the parameter xml file) belong to the
     * Metric with the specified index within the Parametrized Metric.
     */
    public float getThreshold(int metricIndex) {
        return params.getThreshold(metricIndex);
    }

    /**
     * Gets the current threshold (specified within the parameter xml file) belong to the
     * current Parametrized Metric.
     */
    public float getThreshold() {
        return params.getThreshold();
    }

    // Checks whether every character of pattern occurs in s, scanning s forward only.
    private boolean capitalEqual(String s, String pattern) {
        // i never moves back, so matches stay in order. After a match i is not advanced, so
        // consecutive equal pattern characters can match the same character of s; for example,
        // "Taa" matches "Tanimoto".
        int i = 0;
        for (int j = 0; j < pattern.length(); j++) {
            while (i < s.length()) {
                if (pattern.charAt(j) == s.charAt(i)) break;
                i++;
            }
            // Reaching the end of s means the current pattern character was not found.
            if (i == s.length()) return false;
        }
        return true;
    }

    /**
     * Returns the current metric name from parameters (valid only if screening is coupled
     * with this MolecularDescriptor instance)
     *
     * @return name of current metric found in parameters.xml
     */
    public String getMetricName() {
        return params.getMetricName();
    }

    /**
     * Returns the metric name from the parameters (described within the parameter xml file)
     * belong to the metric with the specified index.
     *
     * @param metricIndex index of searched metric name
     * @return name of metric named in parameters.xml
     */
    public String getMetricName(int metricIndex) {
        return params.getMetricName(metricIndex);
    }

    /**
     * Gives the metric index from the parameter xml file describing by this molecular
     * descriptor (it's important while using Screening, having a valid screening definition
     * in the parameters.
     */
    public int getDefaultMetricIndex() {
        return params.getCurrentMetricIndex();
    }

    /**
     * Gets dissimilarity between two molecular descriptors. Required weights or PCA
     * tranformation matrix should be set in advance.
     *
     * @param other another descriptor
     * @return value of dissimilarity
     * @see #getDissimilarityMetrics
     */
    public abstract float getDissimilarity(MolecularDescriptor other);

    /**
     * Returns dissimilarity value between two molecular descriptor objects, calculated on the
     * basis of a predefined metric.
     *
     * @param other another molecular descriptor object
     * @param metricIndex metric index defined for difference calculation
     * @return a float value, equals to the dissimilarity value
     */
    public abstract float getDissimilarity(MolecularDescriptor other, int metricIndex);

    // Lower bound of the dissimilarity to another descriptor; 0 by default.
    public float getLowerBound(MolecularDescriptor other) {
        // 0 carries no pruning information; subclasses may return a tighter bound.
        return 0.0f;
    }

    /**
     * Creates a molecular descriptor from the xml parameters given as the first
     * argument and prints its name.
     *
     * @param args <code>args[0]</code> is an xml string of descriptor parameters
     */
    public static void main(String[] args) {
        // Expects at least one argument. XML from which no type name is read makes
        // newInstanceFromXML return null.
        MolecularDescriptor md = MolecularDescriptor.newInstanceFromXML(args[0]);
        System.out.println("md.name =" + md.getName());
    }


    /**
     * Package-private, so only classes in this package can implement it.
     */
    abstract List<String> getAliasNames();
}
