package beldetia.marvin.sketch.command;

/**
 * Base of the runnable commands: carries the history flags of {@link AbstractSketchCommand}.
 */
public abstract class DefaultRunnableSketchCommand extends AbstractSketchCommand
        implements RunnableSketchCommand {
}
