/*
 * Holds an ordered array of molecular descriptors for one molecule, plus its numeric and natural
 * ids and a weights object, and combines the per-descriptor dissimilarities into one value. The
 * static factories build the array from class names and can load each descriptor's parameters from
 * strings or files. They return null when a parameter class cannot be loaded or instantiated.
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.io.File;

public class MDSet {	 
	public float dissim;
	private int id;
	
	public static MDSet newInstance(String[] mdClassNames) {
		
		MDSet mdSet = new MDSet(mdClassNames.length);
		
		for (int i=0; i < mdSet.size(); i++) {
			MolecularDescriptor md = MolecularDescriptor.newInstance(mdClassNames[i]);
			mdSet.setDescriptor(i, md);			
		}
		
		return mdSet;
	}
	
	public static MDSet newInstance(String[] mdClassNames, String[] parameters) {
		
		MDSet mdSet = newInstance(mdClassNames);
	
		for (int i=0; i < mdSet.size(); i++) {
				
			MolecularDescriptor md = mdSet.getDescriptor(i);
			
			try {
				// Each descriptor names its own parameter class, which is created by reflection
				// through its no-argument constructor and filled from the string at the same
				// index.
				Class<?> paramsClass = Class.forName(md.getParametersClassName());
				
				MDParameters params = (MDParameters)paramsClass.newInstance();
								
				params.fromString(parameters[i]);
				md.setParameters(params);
										
			} catch (ClassNotFoundException ce) {
				return null;
			} catch (InstantiationException ie) {
				return null;
			} catch (IllegalAccessException iae) {
				return null;
			}
		}
			
		return mdSet;
	}
	
	
	public static MDSet newInstance(String[] mdClassNames, File[] parameters) {
		
		MDSet mdSet = newInstance(mdClassNames);
	
		for (int i=0; i < mdSet.size(); i++) {
				
			MolecularDescriptor md = mdSet.getDescriptor(i);
			
			try {
				Class<?> paramsClass = Class.forName(md.getParametersClassName());
				
				MDParameters params = (MDParameters)paramsClass.newInstance();
								
				// A null file leaves that descriptor with freshly constructed default parameters.
				if (parameters[i] != null) {
					params.fromFile(parameters[i]);
				}
	
				md.setParameters(params);
										
			} catch (ClassNotFoundException ce) {
				ce.printStackTrace();
				return null;
			} catch (InstantiationException ie) {
				ie.printStackTrace();
				return null;
			} catch (IllegalAccessException iae) {
				iae.printStackTrace();
				return null;
			}
		}
			
		return mdSet;
	}
	
	
	private String naturalId = null;	
	private MolecularDescriptor[] descriptors = null;
	private MDSetParameters parameters = null;

	
	public MDSet() {		
	}
	
	/**
	 * Descriptors are cloned one by one, but the parameters object is shared with the origin.
	 */
	public MDSet(MDSet origin) {
		dissim = origin.dissim;
		id = origin.id;
		naturalId = origin.naturalId;
		parameters = origin.parameters;
		
		descriptors = new MolecularDescriptor[origin.descriptors.length];
		
		for (int i=0; i < descriptors.length; i++) {
			descriptors[i] = origin.descriptors[i].clone();
		}
	}
	
	public MDSet(int nDescriptors) {
		descriptors = new MolecularDescriptor[nDescriptors];
		setParameters(new MDSetParameters(nDescriptors));
	}
	
	/**
	 * nUserData is ignored; only the descriptor count matters.
	 */
	public MDSet(int nDescriptors, int nUserData) {
		this(nDescriptors);
	}
	
	
	/** 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		return new MDSet(this);
	}
	
	
	/**
	 * Replaces the descriptor array with empty slots and leaves the parameters, including their
	 * weights, as they were.
	 */
	public void setSize(int nDescriptors, int nUserData) {
		descriptors = new MolecularDescriptor[nDescriptors];
	}
	
	public void setSize(int nDescriptors) {
		descriptors = new MolecularDescriptor[nDescriptors];
	}	
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setNaturalId(String id) {
		naturalId = id;
	}
		
	public String getNaturalId() {
		return naturalId;
	}
	
	public void setParameters(MDSetParameters params) {
		parameters = params;
	}
	
	public MDSetParameters getParameters() {
		return parameters;
	}

	/**
	 * Sets up a single unit weight only when no parameters exist, then makes the array hold just
	 * this descriptor.
	 */
	public void addDescriptor(MolecularDescriptor md) {
		if (parameters == null) {
			parameters = new MDSetParameters();
			parameters.setSize(1);
			parameters.setWeight(0, 1);
		}
		
		descriptors = new MolecularDescriptor[1];		
		descriptors[0] = md;
	}
	
	public void setDescriptors(MolecularDescriptor[] mds) {
		descriptors = mds;
	}
	
	public void setDescriptor(int index, MolecularDescriptor md) {
		descriptors[index] = md;
	}	
	
	public int size() {
		return descriptors == null ? 0 : descriptors.length;
	}
	
	public MolecularDescriptor getDescriptor(int index) {
		return descriptors[index];
	}
	
	/**
	 * With one descriptor the raw dissimilarity is returned unweighted; otherwise each component's
	 * dissimilarity is squared and weighted, e.g. weights 1 and 2 with dissimilarities 0.3 and 0.4
	 * give 0.09 + 0.32 = 0.41. Both sets must have the same number of descriptors.
	 */
	public float getDissimilarity(MDSet mds) {
		if (descriptors.length == 1) {			
			return descriptors[0].getDissimilarity(mds.descriptors[0]);
		}
		
		float d = 0;
		
		for (int i = 0; i < descriptors.length; i++) {
			float di = descriptors[i].getDissimilarity(mds.descriptors[i]);
			d += parameters.weights[i] * di * di;
		}
		
		return d;
	}

	/**
	 * Each descriptor computes its values from the molecule in array order; the first failure
	 * stops the rest.
	 */
	public void generate(Molecule mol) throws MDGeneratorException {		
		for (int i=0; i < descriptors.length; i++) {
			descriptors[i].generate(mol);
		}
	}
	
        public float getLowerBound(Object queryDescriptorValues) {
            return 0f;
        }
	
	/**
	 * not used
	 */
	@Deprecated
	public void setUserData(float[] ud) {
	}
	
	/**
	 * not used
	 */
	@Deprecated
	public void setUserData(int index, float value) {
	}
	
	/**
	 * not used
	 */
	@Deprecated
	public float getUserData(int index) {
		return 0f;
	}
	
	/**
	 * not used
	 */
	@Deprecated
	public float[] getUserData() {
		return null;
	}
	
}
