/*
 * Base class for actions that put the sketch panel into a drawing mode for graphical objects,
 * where the mode is an MObjectSM.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.MObjectSM;

@SuppressWarnings("serial")
public abstract class AbstractGraphicsAction extends AbstractSketchModeAction {

    public AbstractGraphicsAction() {
        super();
    }

    public AbstractGraphicsAction(SketchPanel pnl) {
        super(pnl);
    }

    protected MObjectSM getObjectSM() {
        return (MObjectSM) getSketchMode();
    }
    
    /**
     * Selected only when the panel's tool has exactly the mode's class, so subclasses do not
     * match; the null-tool and initialization tests run first, so getSketchMode is reached only
     * once both hold.
     */
    @Override
    protected boolean isModeSelected() {
        return getPanel().getTool() != null && isModeInitialized()
                && getSketchMode().getClass() == getPanel().getTool().getClass();
    }
    
}
