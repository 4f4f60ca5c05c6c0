package beldetia.standardizer.concurrent;

import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerAction;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings together the original molecule, the standardized one and the list of applied actions. To get the corresponding maps
 * use the getChangeList() method and the static methods of {@link Changes}.
 */
public class StandardizerResult {
    
    private final Molecule original;
    private final Molecule standardized;
    private final Exception occurredException;
    private final List<StandardizerAction> appliedActions;
    private final List<Changes> changeList;
    private Map<StandardizerAction, Changes> changeMap;
    
    /**
     * Constructor accepting four input parameters.
     * 
     * @param original Original molecule.
     * @param standardized Standardized molecule.
     * @param changeList Change list.
     * @param appliedActions Applied actions.
     */
    public StandardizerResult(Molecule original, Molecule standardized, 
            List<Changes> changeList, List<StandardizerAction> appliedActions) {
        this.original = original;
        this.standardized = standardized;
        this.appliedActions = appliedActions;
        this.changeList = changeList;
        this.occurredException = null;
    }
    
    /**
     * Constructor accepting three input parameters.
     * 
     * @param original Original molecule.
     * @param standardized Standardized molecule.
     * @param appliedActions Applied actions.
     */
    public StandardizerResult(Molecule original, Molecule standardized, List<StandardizerAction> appliedActions) {
        this.original = original;
        this.standardized = standardized;
        this.appliedActions = appliedActions;
        this.changeList = null;
        this.occurredException = null;
    }
    
    /**
     * Constructor accepting two parameters: original molecule and exception occurred on standardization.
     * 
     * @param original Original molecule.
     * @param exception Occurred exception.
     */
    public StandardizerResult(Molecule original, Exception exception) {
        this.original = original;
        this.standardized = null;
        this.appliedActions = null;
        this.changeList = null;
        this.occurredException = exception;
    }

    /**
     * Gets the original molecule.
     * 
     * @return The original molecule.
     */
    public Molecule getOriginal() {
        return original;
    }

    /**
     * Gets the standardized molecule.
     * 
     * @return The standardized molecule.
     */
    public Molecule getStandardized() {
        return standardized;
    }

    /**
     * Gets applied actions.
     * 
     * @return The applied actions during standardization, returns a new list (clone of the original list from result).
     */
    public List<StandardizerAction> getAppliedActions() {
        // Throws NullPointerException when the result was built from an exception.
        return new ArrayList<StandardizerAction>(appliedActions);
    }

    /**
     * Gets change list.
     * 
     * @return The actions during standardization, clone of the original list from result.
     */
    public List<Changes> getChangeList() {
        // Null when the result was built without a change list or from an exception; the copy then
        // throws NullPointerException.
        return new ArrayList<Changes>(changeList);
    }

    /**
     * Gets the new to old map.
     * 
     * @return The new to old map.
     */
    public int[] getNewToOldMap() {
        // Needs the change list; it is null unless the change list was saved.
        return Changes.newToOld(changeList, standardized);
    }

    /**
     * Gets the old to new map.
     * 
     * @return The old to new map.
     */
    public int[] getOldToNewMap() {
        return Changes.oldToNew(changeList, standardized);
    }
    
    /**
     * Gets the "map" from action to change perspectives argument.
     * 
     * @return The map, key: a StandardizerAction value: its change pair.
     */
    public Map<StandardizerAction, Changes> getChangeMap() {
        // Built once, on first call, and then reused; insertion order follows the applied actions.
        if (changeMap == null) {
            changeMap = new LinkedHashMap<StandardizerAction, Changes>();
            Changes target;
            for (StandardizerAction action : this.appliedActions) {
                target = null;
                for (Changes current : this.changeList){
                    // When several Changes belong to the same action, the last one in the list
                    // wins; an action with no Changes maps to null.
                    if (current.getAction().equals(action)){
                        target = current;
                    }
                }
                changeMap.put(action, target);
            }
        }
        return changeMap;
    }
    
    /**
     * Gives the first occurred exception during standardization.
     * @return Occurred exception.
     */
    public Exception getOccurredException() {
    	return occurredException;
    }
    
    /**
     * Checks if an exception had occurred during standardization.
     * @return True when occurred exception is not null.
     */
    public boolean isExceptionOccured() {
    	return occurredException != null;
    }
}
