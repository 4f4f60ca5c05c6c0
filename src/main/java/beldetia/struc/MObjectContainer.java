package beldetia.struc;

import java.util.List;

/**
 * A molecule graph or document that holds graphical objects.
 */
public interface MObjectContainer {

    /**
     * Returns the objects held, in a new list.
     */
    List<MObject> getAllObjects();
}
