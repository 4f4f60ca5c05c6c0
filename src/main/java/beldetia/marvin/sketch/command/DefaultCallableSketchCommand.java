package beldetia.marvin.sketch.command;

/**
 * Base of the callable commands: carries the history flags of {@link AbstractSketchCommand}.
 */
public abstract class DefaultCallableSketchCommand extends AbstractSketchCommand
        implements CallableSketchCommand {
}
