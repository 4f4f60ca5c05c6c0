/*
 * Alignment choices for displayed hits: none, rotation, or partial clean.
 */
package beldetia.hitdisplay;

public enum AlignmentMode {
	OFF,
	ROTATE,
	PARTIAL_CLEAN
}
