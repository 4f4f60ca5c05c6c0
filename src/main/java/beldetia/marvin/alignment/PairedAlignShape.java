/*
 * Prepares both molecules once in the constructor, with distance ranges turned off, and sets the
 * first as query of a PairwiseAlignment. Each calculate call aligns the second molecule against it
 * and returns the aligned coordinates, the overlap volume and the shape Tanimoto. Alignment errors
 * from either stage are rethrown as IllegalArgumentException.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

public final class PairedAlignShape implements PairedAlign<ShapeAlignmentResult> {

    private final AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
    private final AlignmentMolecule am2;
    private final PairwiseAlignment pa;

    public PairedAlignShape(Molecule m1, Molecule m2,
            boolean flexible1, boolean flexible2, AlignmentAccuracyMode mode) {
        try {
            amf.setGenerateDistanceRanges(false);
            final AlignmentMolecule am1 = amf.generate(0, m1, flexible1, flexible1);
            am2 = amf.generate(1, m2, true, flexible2);
            pa = new PairwiseAlignment();
            pa.setMode(mode);
            pa.setQuery(am1);
        } catch (AlignmentException ae) {
            throw new IllegalArgumentException(ae);
        }
    }

    @Override
    public ShapeAlignmentResult calculate() {
        try {
            // similarity returns the negated volume score, so negating it again yields the
            // positive score.
            final double volume = - pa.similarity(am2);
            final double tanimoto = pa.getShapeTanimoto();
            return new ShapeAlignmentResult(pa.getAlignedQuery(),
                    pa.getAlignedTarget(), volume, tanimoto);
        } catch (AlignmentException ae) {
            throw new IllegalArgumentException(ae);
        }
    }
}
