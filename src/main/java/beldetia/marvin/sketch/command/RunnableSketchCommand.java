package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;

/**
 * An editor command that changes the document through the editor context and needs no panel
 * updates afterwards; the panel runs it with {@code SketchPanel.execute(RunnableSketchCommand)}.
 */
public interface RunnableSketchCommand {

    /** Performs the command on the editor behind the context. */
    void execute(EditorContext context);
}
