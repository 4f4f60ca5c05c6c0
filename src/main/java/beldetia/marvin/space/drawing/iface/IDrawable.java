package beldetia.marvin.space.drawing.iface;

/**
 * Contract for objects drawn into a three dimensional scene; each implementation reports a vertex
 * count and releases its own memory through cleanup.
 */
public interface IDrawable {

	//enum for draw type
	public enum DrawType { STATIC, DYNAMIC }

	/**
	 * Draws the object to a three dimensional scene
	 */
	public void draw();

	/**
	 * Initializes the object
	 */
	public void init();

	/**
	 * @return object custom draw type
	 */
	public DrawType getDrawType();

	/**
	 * Overrides drawable color from style color
	 * @param color RGBA
	 */
	public void setColor(float[] color);

	/**
	 * Selects or deselects the object
	 * @param isSelected
	 */
	public void select(boolean isSelected);

	/**
	 * @return number of vertices
	 */
	public int getVertexCount();

	/**
	 * Cleanup object memory
	 */
	public void cleanup();
}
