package beldetia.descriptors;

import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.MMPAlignment;
import beldetia.marvin.alignment.ShapeData;
import beldetia.marvin.alignment.ShapeDataFactory;
import beldetia.struc.Molecule;

import com.google.common.annotations.Beta;

@Beta
public class ShapeGenerator extends MDGenerator {


    private final AlignmentProperties.ColoringScheme scheme;

    public ShapeGenerator(AlignmentProperties.ColoringScheme scheme) {
        this.scheme = scheme;
    }

    /**
     *  Generates the molecular descriptor for the given molecular structure.
     *
     * @param m    The molecule which for the descriptor is generated.
     * @param d    Molecular descriptor which is for receiving the generated values.
     *             This is one of the arguments because runtime parameters of the generator
     *             can be stored there.
     *
     * @returns always null; the generated shape data is stored in the descriptor.
     *
     * @throws MDGeneratorException
     */
    @Override
    public String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
    	// d must be a ShapeDescriptor, or this throws ClassCastException.
    	ShapeDescriptor shape = (ShapeDescriptor) d;
        // Every descriptor made by this generator uses the coloring scheme fixed at construction.
        ShapeData sd = ShapeDataFactory.create(MMPAlignment.preprocess(m, true), scheme, false);
        shape.setShapeData(sd);
        // The result lives only in the descriptor.
        return null;
    }

	@Override
	protected void updateStatistics(MolecularDescriptor d) {
		// no statistics are collected for shape descriptors
	}

}
