package beldetia.descriptors;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Writes MDSets either to descriptor files (one file per component, starting with
 * the descriptor type and parameter lines), or as molecule properties to an SD file.
 */
public class MDFileWriter extends MDWriter {
	
	/**
	 * The descriptor set of this writer.
	 */
	private MDSet mdSet = null;

	private PrintStream[] out = null;

	private boolean headersWritten = false;

	private boolean sdfOutput = false;
	private boolean decimalOutputFormat = false;
	private boolean binaryOutputFormat = false;
	private boolean printId = false;
	
        /**
         * Creates a MDFileWriter that writes each descriptor component to its own
         * file. If a file name is null or the file cannot be opened, standard output
         * is used for that component.
    	 * 
    	 * @param descrNames names of the descriptors, used as output file names 
    	 * @param types implementation names of the descriptors
    	 * @param settings Parameters for the descriptors
         * 
         * @throws MDWriterException in case of failed initialization
         */
        public MDFileWriter(String[] descrNames, String[] types, MDParameters[] settings) throws MDWriterException {
            super(descrNames.length);       
            this.mdSet = new MDSet(descrNames.length);
            out = new PrintStream[descrNames.length];
            
            for (int i = 0; i < descrNames.length; i++) {
            	setComponent(i, descrNames[i], types[i], settings[i]);
            }
        }

        /**
         * Creates a MDFileWriter as above, with settings represented as String instances.
    	 * 
    	 * @param descrNames names of the descriptors, used as output file names 
    	 * @param types implementation names of the descriptors
    	 * @param settings Parameter strings for the descriptors
         * 
         * @throws MDWriterException in case of failed initialization
         */
        public MDFileWriter(String[] descrNames, String[] types, String[] settings) throws MDWriterException {
            super(descrNames.length);       
            this.mdSet = new MDSet(descrNames.length);
            out = new PrintStream[descrNames.length];
            
            for (int i = 0; i < descrNames.length; i++) {
            	setComponent(i, descrNames[i], types[i], settings[i]);
            }
        }

        /**
         * Sets the number of output components to <code>nComponents</code>. Output streams
         * and descriptor components are not set; they should be set with the
         * setComponent methods.
    	 * 
         * @see MDFileWriter#setComponent(int, String, String, MDParameters)
         * 
         * @param nComponents the number of descriptor components
         */
        public MDFileWriter(int nComponents) {
            super(nComponents);       
            this.mdSet = new MDSet(nComponents);
            out = new PrintStream[nComponents];
        }


		/**
         * Creates a MDFileWriter for a single descriptor.
         *  
    	 * @param descrName the name of the descriptor, used as output file name
    	 * @param type  is the fully qualified java class name of the descriptor
    	 * @param settings MDParameters object of the descriptor object.
         *
         * @throws MDWriterException in case of failed initialization
         */
		public MDFileWriter(String descrName, String type, MDParameters settings) throws MDWriterException {
			super(1);
            this.mdSet = new MDSet(1);
            out = new PrintStream[1];
        	setComponent(0, descrName, type, settings);
		}

		/**
         * Creates a MDFileWriter as above, with settings as String instance.
         * 
		 * @param descrName the name of the descriptor, used as output file name
		 * @param type is the fully qualified java class name of the descriptor
		 * @param settings the settings of the descriptor object
		 * 
		 * @throws MDWriterException in case of failed initialization
		 */
		public MDFileWriter(String descrName, String type, String settings) throws MDWriterException {
			super(1);
            this.mdSet = new MDSet(1);
            out = new PrintStream[1];
        	setComponent(0, descrName, type, settings);
		}

    	/**
    	 * Creates a writer that writes molecules to an SD file, with the descriptors
    	 * as molecule properties. Descriptor components are not set; they should be
    	 * set with the setComponent methods. If the file name is null or the file
    	 * cannot be opened, standard output is used.
    	 *  
    	 * @param SDfileName the name of the SD file to write
    	 * @param nComponents the number of descriptor components
    	 */
    	public MDFileWriter(String SDfileName, int nComponents) {
    		super(nComponents);       
            this.mdSet = new MDSet(nComponents);
    		this.sdfOutput = true;
            // SDF output uses a single stream for all components, unlike descriptor-file output,
            // which has one stream per component.
            out = new PrintStream[1];
            try {
    			out[0] = (SDfileName != null) ?
    					new PrintStream(new BufferedOutputStream(new FileOutputStream(SDfileName))) : System.out;
    		} catch (FileNotFoundException fnf) {
    			out[0] = System.out;
    		}
    	}
    	
    	/**
    	 * Creates a writer that writes molecules to an SD file, with the descriptors
    	 * as molecule properties named by <code>descrNames</code>. If the file name is
    	 * null or the file cannot be opened, standard output is used.
    	 *  
    	 * @param SDfileName the name of the SD file to write
    	 * @param descrNames names of the descriptors the writer supposed to write
    	 * @param types java class names of the descriptor implementations to write
    	 * @param settings MDParameters instances containing the settings of the corresponding descriptors
    	 */
    	public MDFileWriter(String SDfileName, String[] descrNames, String[] types, MDParameters[] settings) {
    		super(descrNames.length);            
            this.mdSet = new MDSet(descrNames.length);
    		// Components are set before sdfOutput is set, but setMDSetComponent does not open any
    		// stream, so this order is harmless.
    		for (int i = 0; i < descrNames.length; i++) {
            	setMDSetComponent(i, descrNames[i], types[i], settings[i]);
            }
    		this.sdfOutput = true;
            out = new PrintStream[1];
            try {
    			out[0] = (SDfileName != null) ?
    					new PrintStream(new BufferedOutputStream(new FileOutputStream(SDfileName))) : System.out;
    		} catch (FileNotFoundException fnf) {
    			out[0] = System.out;
    		}
    	}
    	
    	/**
    	 * Creates a writer that writes molecules to an SD file, with the descriptors
    	 * as molecule properties named by <code>descrNames</code>. If the file name is
    	 * null or the file cannot be opened, standard output is used.
    	 *  
    	 * @param SDfileName the name of the SD file to write
    	 * @param descrNames names of the descriptors the writer supposed to write
    	 * @param types java class names of the descriptor implementations to write
    	 * @param settings MDParameters instances represented as String instances 
    	 * containing the settings of the corresponding descriptors
    	 */
    	public MDFileWriter(String SDfileName, String[] descrNames, String[] types, String[] settings) {
    		super(descrNames.length);            
            this.mdSet = new MDSet(descrNames.length);
    		for (int i = 0; i < descrNames.length; i++) {
            	setMDSetComponent(i, descrNames[i], types[i], settings[i]);
            }
    		this.sdfOutput = true;
            out = new PrintStream[1];
            try {
    			this.out[0] = (SDfileName != null) ?
    					new PrintStream(new BufferedOutputStream(new FileOutputStream(SDfileName))) : System.out;
    		} catch (FileNotFoundException fnf) {
    			out[0] = System.out;
    		}
    	}
    	
    	/**
    	 * Sets the descriptor output format of the writer to be {@link MolecularDescriptor#toDecimalString() decimal}.
    	 * @param decimalOutputFormat
    	 */
    	public void setDecimalOutputFormat(boolean decimalOutputFormat) {
    		this.decimalOutputFormat = decimalOutputFormat;
    	}
    	
    	/**
    	 * Sets the descriptor output format of the writer to be {@link MolecularDescriptor#toBinaryString() binary}.
    	 * @param binaryOutputFormat
    	 */
    	public void setBinaryOutputFormat(boolean binaryOutputFormat) {
    		this.binaryOutputFormat = binaryOutputFormat;
    	}

    	/**
    	 * Sets the descriptor component of this writer.
    	 * 
    	 * @param index the index of the component
    	 * @param descrName name of descriptor of the descriptor set of the writer
    	 * @param type type of the descriptor implementation
    	 * @param settings settings of the descriptor
    	 */
    	
    	public void setComponent(int index, String descrName, String type, MDParameters settings) {
    		setMDSetComponent(index, descrName, type, settings);
    		if (!sdfOutput) {
                try {
        			// A null name, or a file that cannot be opened, silently falls back to
        			// standard output instead of failing.
        			out[index] = (descrName != null) ?
        					new PrintStream(new BufferedOutputStream(new FileOutputStream(descrName))) : System.out;
    			} catch (FileNotFoundException fnf) {
    				out[index] = System.out;
    			}
    		}
    	}
    	
    	/**
    	 * Sets the descriptor component of this writer.
    	 * 
    	 * @param index the index of the component
    	 * @param descrName name of descriptor of the descriptor set of the writer
    	 * @param type type of the descriptor implementation
    	 * @param settings settings of the descriptor
    	 */
    	public void setComponent(int index, String descrName, String type, String settings) {
    		setMDSetComponent(index, descrName, type, settings);
    		if (!sdfOutput) {
                try {
        			out[index] = (descrName != null) ?
        					new PrintStream(new BufferedOutputStream(new FileOutputStream(descrName))) : System.out;
    			} catch (FileNotFoundException fnf) {
    				out[index] = System.out;
    			}
    		}
    	}
    	
    	/**
    	 * Sets whether the id is printed before each descriptor in decimal or binary output format.
    	 * @param printId
    	 */
    	public void setPrintId(boolean printId) {
            this.printId = printId;
        }

    	/**
    	 * @param id the index of the descriptor component
    	 * @return the parameters of the descriptor component
    	 */
    	@Override
    	public MDParameters getMDParameters(int id) {
    		return mdSet.getDescriptor(id).getParameters();
    	}

    	/**
    	 * @return the descriptor set of this writer
    	 */
    	public MDSet getMDSet() {
    		return mdSet;
    	}
    	
    	/**
    	 * Writes the descriptors of the given descriptor set, each component to its own output.
    	 * 
    	 * @param ds the descriptor set to write
    	 * 
    	 * @throws MDWriterException
    	 */
    	public void put(MDSet ds) throws MDWriterException {
    		// Headers are written only for the default text format. Decimal and binary output have
    		// no type or parameter lines, so they cannot be read back by the header-driven reader.
    		if (!headersWritten && !decimalOutputFormat && !binaryOutputFormat) {
    			writeHeaders(ds);
    		}
    		for (int i = 0; i < ds.size(); i++) {
    			if (!decimalOutputFormat && !binaryOutputFormat) {
    				// The default text format writes the numeric id, a space, then the descriptor
    				// string. This matches what the reader parses.
    				out[i].print(ds.getId() + " ");
    				out[i].println(ds.getDescriptor(i).toString());
    			} else {
    				if (printId) {
    					// In decimal or binary output with printId on, the natural id is
    					// preferred. The numeric id is used only when no natural id is set.
    					if (ds.getNaturalId() != null) {
    						out[i].print(ds.getNaturalId() + "\t");
    					} else {
    						out[i].print(ds.getId() + "\t");
    					}
    				}
    				if (decimalOutputFormat) {
    					out[i].println(ds.getDescriptor(i).toDecimalString());
    				} else {
        				out[i].println(ds.getDescriptor(i).toBinaryString());
    				}
    			}
    		}
    		// The last written set is cloned into mdSet, so generating for the next molecule
    		// starts from a copy of the previous result.
    		this.mdSet = (MDSet) ds.clone();
    	}
    	
    	/**
    	 * Generates the descriptors of a molecule and writes them.
    	 * @param mol the molecule
    	 * @param id numeric key to identify the molecule
    	 * 
    	 * @throws MDWriterException when descriptor generation or export fails 
    	 */
    	@Override
    	public void put(Molecule mol, int id) throws MDWriterException {
	    	try {
				mdSet.generate(mol);
			} catch (MDGeneratorException g) {
				// On a generation failure, the current state of mdSet is still written to the
				// descriptor files before the exception is thrown; SDF output gets nothing.
				if (!sdfOutput) put(mdSet);
				throw new MDWriterException(g.getMessage());
			}

			mdSet.setId(id);
    		if (sdfOutput) {
    			for (int i = 0; i < mdSet.size(); i++) {
    				// In SDF mode each descriptor is stored as a molecule property named after its
    				// component name, then the whole molecule is exported.
    				mol.setProperty(mdNames[i], mdSet.getDescriptor(i).toString());
    			}
    			try {
					out[0].print(MolExporter.exportToFormat(mol, "sdf"));
				} catch (IOException e) {
					throw new MDWriterException("Error at sdf export", e);
				}
    		} else {
    			put(mdSet);
    		}
    	}
    	
    	/**
    	 * Generates the descriptors of a molecule and writes them.
    	 * @param mol the molecule
    	 * @param naturalId the natural identifier of the molecule
    	 * 
    	 * @throws MDWriterException when descriptor generation or export fails 
    	 */
    	public void put(Molecule mol, String naturalId) throws MDWriterException {
	    	try {
				mdSet.generate(mol);
			} catch (MDGeneratorException g) {
				if (!sdfOutput) put(mdSet);
				throw new MDWriterException(g.getMessage());
			}

    		mdSet.setNaturalId(naturalId);
    		if (sdfOutput) {
    			for (int i = 0; i < mdSet.size(); i++) {
    				mol.setProperty(mdNames[i], mdSet.getDescriptor(i).toString());
    			}
    			try {
					out[0].print(MolExporter.exportToFormat(mol, "sdf"));
				} catch (IOException e) {
					throw new MDWriterException("Error at sdf export", e);
				}
    		} else {
    			put(mdSet);
    		}
    	}
    	
    	@Override
    	public void close() throws MDWriterException {
    		for(int i = 0; i < out.length; i++) {
    			// Standard output is shared, so it is never closed. Only file streams opened by
    			// this writer are closed.
    			if(out[i] != System.out) {
    				out[i].close();
    			}
    		}
    	}
    	
    	/**
    	 * Creates the descriptor component of this writer from its type and settings.
    	 *  
    	 * @param index the index of the component
    	 * @param descrName name of the descriptor to create
    	 * @param type type of the descriptor to create
    	 * @param settings setting of the descriptor to create
    	 * @throws MDParametersException
    	 */
		private void setMDSetComponent(int index, String descrName, String type,
				String settings) throws MDParametersException{
			MolecularDescriptor descriptor;
			descriptor = MolecularDescriptor.newInstance(type);
    		descriptor.setParameters(settings);
    		mdSet.setDescriptor(index, descriptor);
    		// mdNames supplies the SDF property names and the output file names, so its index must
    		// match the component index.
    		mdNames[index] = descrName; 
		}
    	
		/**
    	 * Creates the descriptor component of this writer from its type and settings.
    	 *  
    	 * @param index the index of the component
    	 * @param descrName name of the descriptor to create
    	 * @param type type of the descriptor to create
    	 * @param settings setting of the descriptor to create
    	 */
		private void setMDSetComponent(int index, String descrName, String type,
				MDParameters settings) {
			MolecularDescriptor descriptor;
			descriptor = MolecularDescriptor.newInstance(type);
    		descriptor.setParameters(settings);
    		mdSet.setDescriptor(index, descriptor);
    		mdNames[index] = descrName; 
		}
		
		
		/**
		 * Writes the descriptor class name and the parameter line to each output.
		 * 
		 * @param ds descriptor set containing the descriptors and their parameters to print
		 */
		private void writeHeaders(MDSet ds) {
			for (int i = 0; i < ds.size(); i++) {
				out[i].println(ds.getDescriptor(i).getClass().getName());
				String param = ds.getDescriptor(i).getParameters().toString();
				// Escaping, step 1: literal backslash-n text is renamed to backslash-N, so it is
				// not confused with the escape added below.
				param = param.replace("\\n", "\\N");
				// Escaping, step 2: line endings are normalised to UNIX style first, so that only
				// plain newline characters remain to replace.
				param = StringUtil.convertToUNIXStyle(param);
				// Escaping, step 3: each real newline becomes literal backslash-n, which keeps the
				// parameters on one header line. The reader reverses this.
				param = param.replace("\n", "\\n");
				out[i].println(param);
			}
			headersWritten = true;
		}

}
