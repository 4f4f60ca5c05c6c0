/*
 * Clusters molecules, or focus-atom molecules, by molecular mass; any other item converts to NaN,
 * which cluster building skips.
 */
package beldetia.calculations.nmr.clustering;

import beldetia.calculations.nmr.MoleculeWithFocusAtom;
import beldetia.struc.Molecule;

public class SimpleCluster<T> extends AbstractCluster<T> {

	private static final long serialVersionUID = 3663968742881030356L;

	@Override
	public double convert(T item) {
		// Only items of exactly equal mass share a cluster when clusters are built.
		if (item instanceof Molecule) {
			return ((Molecule) item).getMass();
		}
		if (item instanceof MoleculeWithFocusAtom) {
			return ((MoleculeWithFocusAtom) item).getMolecule().getMass();
		}
		return Double.NaN;
	}

	@Override
	public Cluster<T> getNewInstance() {
		return new SimpleCluster<T>();
	}

}
