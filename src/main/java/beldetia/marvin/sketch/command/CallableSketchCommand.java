package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;

/**
 * An editor command whose panel updates are collected in a {@link SketchCommandWorker}; the panel
 * runs the returned worker after the command.
 */
public interface CallableSketchCommand {

    /** Performs the command and returns the panel updates it asks for. */
    SketchCommandWorker call(EditorContext context);
}
