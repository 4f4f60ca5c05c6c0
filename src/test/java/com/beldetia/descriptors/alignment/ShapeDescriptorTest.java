package com.beldetia.descriptors.alignment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.calculations.clean.Clean3D;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.ShapeData;
import beldetia.marvin.alignment.ShapeDataFactory;
import beldetia.struc.Molecule;

import com.beldetia.descriptors.alignment.drshape.DRShape;
import com.beldetia.descriptors.alignment.drshape.DRShapeGenerator;
import com.beldetia.descriptors.alignment.drshape.DRShapeGeneratorParameter;
import com.beldetia.descriptors.alignment.shape.Shape;
import com.beldetia.descriptors.alignment.shape.ShapeGenerator;
import com.beldetia.descriptors.alignment.shape.ShapeGeneratorParameter;
import com.beldetia.descriptors.common.comparison.ComparisonContext;
import com.beldetia.descriptors.common.unguarded.UnguardedExtractor;

import org.junit.Test;

/**
 * 3D shape descriptors: a shape overlaps itself with Tanimoto 1 (the overlap behind the "3D
 * Alignment" licence), the generators and comparators refuse without their licences, and shapes
 * of different generators are not mixed.
 */
public class ShapeDescriptorTest {

    /**
     * The shape data a generator makes of the 3D structure once its preprocessing (behind the
     * "Geometry Plugin Group" licence of the ring perception) has run.
     */
    private static ShapeData shape(String smiles, AlignmentProperties.ColoringScheme colors) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        // Clean3D must report STATE_OK, so a failed 3D cleaning stops the test here instead of
        // passing its structure on to ShapeDataFactory.
        assertEquals(Clean3D.STATE_OK, new Clean3D().optimization3D(m, "", null));
        return ShapeDataFactory.create(m, colors, false);
    }

    @Test
    public void shapeComparedWithItselfHasTanimotoOne() throws Exception {
        ShapeGenerator g = new ShapeGeneratorParameter().getDescriptorGenerator();
        // Without a licence the generator itself refuses to preprocess, so the shapes below are
        // made through shape() and wrapped in Shape directly.
        try {
            g.generateDescriptor(MolImporter.importMol("OC(=O)c1ccccc1N"));
            fail("preprocessed without a licence");
        } catch (LicenseException expected) {
        }
        ShapeDescriptor d = new Shape(shape("OC(=O)c1ccccc1N", AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES), g);
        // The string form must keep every byte of the shape data.
        ShapeDescriptor back = g.fromString(g.toString(d));
        assertArrayEquals(d.toByteArray(), back.toByteArray());

        AlignmentMoleculeFactory f = new AlignmentMoleculeFactory();
        f.setNodeType(ShapeFunction.GAUSSIAN.getNodeType());
        Alignment a = new Alignment();
        // Both molecules are FIXED, so the shapes are overlaid exactly as stored, and identical
        // data gives a Tanimoto of 1 within 1e-9.
        a.setMolecules(f.create(ShapeData.copyOf(d.getShapeData()), AlignmentProperties.DegreeOfFreedomType.FIXED),
                f.create(ShapeData.copyOf(back.getShapeData()), AlignmentProperties.DegreeOfFreedomType.FIXED));
        assertEquals(1.0, a.tanimoto(), 1e-9);

        try {
            // The Alignment above works without a licence, but the generator's comparison refuses,
            // naming "3D Alignment" in its message.
            g.defaultComparison().calculateSimilarity(d, back);
            fail("compared without a licence");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage().contains("3D Alignment"));
        }
    }

    @Test
    public void shapesOfDifferentGeneratorsAreNotMixed() throws Exception {
        DRShapeGenerator dreiding = new DRShapeGeneratorParameter().getDescriptorGenerator();
        // The default Builder gives the same parameters as the no-argument constructor, so this
        // generator accepts shapes made by the one above.
        DRShapeGenerator same = new DRShapeGeneratorParameter.Builder().build().getDescriptorGenerator();
        DRShapeGenerator pharm = new DRShapeGeneratorParameter.Builder().atomTyping(AtomTyping.PHARMACOPHORE).build()
                .getDescriptorGenerator();
        DRShapeDescriptor d = new DRShape(shape("CCOC(=O)C", AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES), dreiding);
        DRShapeDescriptor p = new DRShape(shape("CCOC(=O)C", AlignmentProperties.ColoringScheme.PHARMACOPHORE), pharm);

        // generators of equal parameters share descriptors, through the raw (serialized) form too
        ComparisonContext<?, DRShapeDescriptor, ?> c = same.comparisonContextFactory().defaultComparison();
        // The extractor of one generator takes a shape made by another generator of equal
        // parameters and returns its byte form.
        UnguardedExtractor<DRShapeDescriptor, byte[]> x = c.unguardedContext().<byte[]>unguardedExtractor();
        assertArrayEquals(d.toByteArray(), x.apply(d));
        try {
            // A pharmacophore-typed shape has other parameters, so it is refused with
            // IllegalArgumentException rather than extracted.
            x.apply(p);
            fail("extracted a shape of another generator");
        } catch (IllegalArgumentException expected) {
        }
        try {
            dreiding.defaultComparison().compare(d, p);
            fail("compared shapes of different atom typing");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("different generators"));
        }
    }
}
