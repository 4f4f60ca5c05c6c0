/*
 * Holds the two flags that decide whether doHistorize records an undo step and whether that step
 * counts as a chemical change.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;

/**
 * Common parent for all command implementations.
 */
abstract class AbstractSketchCommand {
    
    protected boolean shouldHistorize = true;
    protected boolean isChemicalChange = true;
    
    protected void doHistorize(EditorContext context) {
        if (shouldHistorize) {
            context.doHistorize(isChemicalChange);
        }
    }
}
