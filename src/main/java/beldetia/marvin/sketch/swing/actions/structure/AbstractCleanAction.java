/*
 * Base for clean actions: each run asks the subclass for its parameters and executes a new
 * CleanCommand built from them on the panel.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.CleanCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.sketch.swing.actions.structure.parameters.CleanCommandParameters;

import java.awt.event.ActionEvent;

public abstract class AbstractCleanAction extends AbstractSketchAction {
    public AbstractCleanAction() {
    }

    public AbstractCleanAction(SketchPanel panel) {
        super(panel);
    }

    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
    }

    public void actionPerformed(ActionEvent e) {
        CleanCommandParameters cleanParameters = getParameters();
        CleanCommand cmd = new CleanCommand(cleanParameters);
        getPanel().execute(cmd);
    }

    /**
     * Package-private, so only subclasses in this package can supply it, and it is called afresh
     * on every run.
     */
    abstract CleanCommandParameters getParameters();
}
