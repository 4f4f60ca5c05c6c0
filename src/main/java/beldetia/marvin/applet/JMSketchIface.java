package beldetia.marvin.applet;

/**
 * Marks the sketcher applet whose public methods (getting and setting the structure, selecting atoms,
 * images, Chemical Terms) are called from the web page's JavaScript.
 */
public interface JMSketchIface {
}
