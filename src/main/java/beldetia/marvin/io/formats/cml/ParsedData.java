package beldetia.marvin.io.formats.cml;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties parsed from the {@code scalar} children of a CML atom or bond: keys and values
 * in two index-aligned lists.
 */
public class ParsedData {
    /**
     * Index-aligned with propertyValue: add or remove a key and its value together.
     */
    public final List<String> propertyKey = new ArrayList<String>();
    public final List<Object> propertyValue = new ArrayList<Object>();
}
