package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;

/**
 * Runs editor commands on a sketch and brings the view up to date afterwards.
 */
public interface CommandExcecutor {

    /**
     * Runs a command that returns nothing; the overload below is for commands that return a
     * result.
     */
    void execute(RunnableSketchCommand command);

    void execute(CallableSketchCommand command);

    /** Recomputes the drawing bounds of the structure after a command changed it. */
    void updateBounds();
}
