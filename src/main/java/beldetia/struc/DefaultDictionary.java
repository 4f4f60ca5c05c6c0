package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.HashMap;

/**
 * A dictionary of abbreviations: names mapped to superatom S-group templates. Each template
 * belongs to its own molecule that holds the group's atoms.
 */
public class DefaultDictionary extends HashMap<String, SuperatomSgroup> {

    /**
     * A fixed serial version, so serialized dictionaries are not rejected because of a computed
     * id.
     */
    private static final long serialVersionUID = 1L;
}
