package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the S-group actions (contract, expand, ungroup), which leave alone the groups named in
 * an exclude list such as {@code "Boc,Ph"} (parameter {@value #EXCLUDE_KEY}).
 */
public abstract class AbstractSgroupAction extends AbstractStandardizerAction {

    /** Parameter and property key of the exclude list. */
    public static final String EXCLUDE_KEY = "exclude";

    /** The changes of the molecule being standardized, filled by the subclass. */
    protected Changes changes;

    /**
     * Runs before the subclass field initializers, so a subclass field holding the exclude list
     * must have no initializer, or it would overwrite the value set here.
     */
    protected AbstractSgroupAction(Map<String, String> params) {
        super(params);
        if (params != null && params.containsKey(EXCLUDE_KEY)) {
            setExcludeString(params.get(EXCLUDE_KEY));
        }
    }

    /** The names of the S-groups to leave alone, separated by commas. */
    public abstract String getExcludeString();

    public abstract void setExcludeString(String excludeString);

    /**
     * Splits an exclude list at commas (and whitespace) into group names; returns null for a null
     * or blank list, which means that no group is excluded.
     */
    public List<String> parseGroupNames(String names) {
        if (names == null || names.trim().isEmpty()) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        // Runs of commas and whitespace count as one separator. A leading separator yields an
        // empty first piece, which is dropped: " Boc, Ph" gives [Boc, Ph].
        for (String name : names.split("[,\\s]+")) {
            if (!name.isEmpty()) {
                result.add(name);
            }
        }
        return result;
    }

    @Override
    protected abstract Changes standardize1(Molecule molecule);

    @Override
    public AbstractSgroupAction clone() throws CloneNotSupportedException {
        AbstractSgroupAction clone = (AbstractSgroupAction) super.clone();
        // The copy does not share the original's changes; standardize1 fills the field anew on
        // each run.
        clone.changes = null;
        return clone;
    }
}
