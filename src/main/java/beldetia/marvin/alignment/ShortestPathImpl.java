/*
 * Adapts the search library's shortest-path helper, built once from a molecule or a connection
 * table, to the ShortestPath interface. Every query goes to that helper.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

final class ShortestPathImpl implements ShortestPath {

	private final com.beldetia.search.util.ShortestPath sp;
	
	public ShortestPathImpl(Molecule m) {
		this.sp = new com.beldetia.search.util.ShortestPath(m);
	}
	
	public ShortestPathImpl(int[][] ctab) {
		this.sp = new com.beldetia.search.util.ShortestPath(ctab);
	}

	@Override
	public int distanceOf(int a, int b) {
		// The helper's result is unwrapped with get().
		return sp.getDistance(a, b).get();
	}

	@Override
	public int[] pathBetween(int a, int b) {
		return sp.getPath(a, b).get();
	}

	@Override
	public boolean areConnected(int a, int b) {
		return sp.areConnected(a, b);
	}
}
