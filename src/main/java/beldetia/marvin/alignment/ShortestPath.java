/*
 * Graph distance, path and connectivity queries between two atom indices.
 */
package beldetia.marvin.alignment;

interface ShortestPath {

	int distanceOf(int a1, int a2);
	
	int[] pathBetween(int a1, int a2);
	
	boolean areConnected(int a1, int a2);
}
