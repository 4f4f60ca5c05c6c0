/*
 * Base class for bracket actions, whose subclasses all create the same BracketSM mode class and
 * differ only in the bracket type they pass.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.MObjectSM;
import beldetia.struc.graphics.MBracket;

@SuppressWarnings("serial")
public abstract class AbstractInsertBracketAction extends AbstractGraphicsAction {

    public AbstractInsertBracketAction() {
        super();
    }

    public AbstractInsertBracketAction(SketchPanel pnl) {
        super(pnl);
    }

    
    /**
     * Narrows the class check, which cannot separate bracket actions on its own: the panel's tool
     * must also hold an MBracket whose type matches this action's mode.
     */
    @Override
    protected boolean isModeSelected() {
        boolean b = super.isModeSelected();
        if (!b) {
            return false;
        }
        MObjectSM sm = getObjectSM();
        // The cast holds after the superclass check, which made the tool's class equal to this
        // action's MObjectSM mode class.
        MObjectSM currentSM = (MObjectSM) getPanel().getTool();
        if (!(currentSM.getMObject() instanceof MBracket)) {
            return false;
        }
        // the same tool class is only selected for the same bracket type
        MBracket b1 = (MBracket) sm.getMObject();
        MBracket b2 = (MBracket) currentSM.getMObject();
        return b1.getType() == b2.getType();
    }

}
