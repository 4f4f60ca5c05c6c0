/*
 * A grid whose cell value is the overlap of the two molecules divided by (self-overlap 1 +
 * self-overlap 2 - overlap). The pair overlap comes from this grid's own constraints; each
 * self-overlap comes from a VolumeOverlapGrid of a molecule with itself.
 */
package beldetia.marvin.alignment;

class TanimotoGrid extends VolumeOverlapGrid {
	private final VolumeOverlapGrid vg1;
	private final VolumeOverlapGrid vg2;


	TanimotoGrid(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
		super(am1, am2);

		vg1 = new VolumeOverlapGrid(am1, am1);
		vg2 = new VolumeOverlapGrid(am2, am2);

		// Both self-overlap grids are assigned and updated before this grid's own update().
		vg1.update();
		vg2.update();

		update();
	}

	@Override
	double value(double c[], int i1, int i2) throws AlignmentException {
		double f = 0.0;

		double w = col.getWeight(i1, i2);
		// Cells with zero or negative color weight stay 0.
		if (w > 0.0) {
			double x = 0.0;

			for (VolumeOverlapConstraint vc : atomicOverlaps) {
				vc.calcTypeScale(i1, i2,am1.getColors());
				vc.setCurrentColorWeight(w);
				x += vc.getValue(c);
			}

			for (VolumeOverlapConstraint vc : productOverlaps) {
				vc.calcTypeScale(i1, i2,am1.getColors());
				vc.setCurrentColorWeight(w);
				x += vc.getValue(c);
			}

			// Example: an overlap of 2 with self-overlaps of 3 and 4 gives 2/(3+4-2) = 0.4, which
			// is then scaled by scaleVis. A zero denominator yields an infinite or NaN value.
			f = x / (vg1.value(c, i1, i2) + vg2.value(c, i1, i2) - x);
			f *= (double) scaleVis;
		}


		return f;
	}
}
