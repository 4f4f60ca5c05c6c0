package beldetia.util;

import beldetia.standardizer.Standardizer;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.AromatizeAction;
import beldetia.standardizer.actions.DearomatizeAction;

import com.beldetia.search.AromatizationMethod;

import java.util.List;

/**
 * Utilities for deriving search settings from a {@link Standardizer}
 * configuration.
 * 
 */
public class MolSearchStandardizerUtil {


    /**
     * Infers {@link  AromatizationMethod} from standardizer. The method scans the
     * actions in reverse order, and whenever it arrives at an <code>aromatize</code>
     * or <code>dearomatize</code> action, the search ends. 
     * @param standardizer the standardizer
     * @return the aromatization method which corresponds to the given standardizer
     */
    public static AromatizationMethod getAromatizationMethod(Standardizer standardizer) {
        List<StandardizerAction> actions = standardizer.getConfiguration().getActions();
        // Scanning runs from the last action backwards, so the action that runs last decides the
        // result.
        for (int i = actions.size()-1; i >= 0; i--) {
            StandardizerAction action = actions.get(i);
            if (action instanceof DearomatizeAction) {
                return AromatizationMethod.NONE;
            } else if (action instanceof AromatizeAction) {
                // The aromatize type code must match an AromatizationMethod constant name,
                // otherwise valueOf throws IllegalArgumentException.
                return AromatizationMethod.valueOf(((AromatizeAction)action).getType().getCode());
            }
        }
        return AromatizationMethod.NONE;
    }

}
