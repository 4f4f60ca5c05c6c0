/*
 * Opens the dialog for editing analysis box settings when the command runs, handing it the editor
 * context, the executor and the parent window given at construction.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.swing.CommandExcecutor;
import beldetia.marvin.sketch.swing.modules.analysisbox.EditAnalysisBoxUI;

import java.awt.Window;

public class ShowEditAnalysisBoxDialogCommand implements RunnableSketchCommand {

    private CommandExcecutor excecutor;

    private Window window;

    public ShowEditAnalysisBoxDialogCommand(CommandExcecutor executor, Window window) {
        excecutor = executor;
        this.window = window;
    }

    @Override
    public void execute(EditorContext context) {
        // A new dialog object is built on every run, so no dialog state carries over between
        // invocations.
        EditAnalysisBoxUI ui = new EditAnalysisBoxUI();
        ui.showDialog(context, excecutor, window);
    }
}
