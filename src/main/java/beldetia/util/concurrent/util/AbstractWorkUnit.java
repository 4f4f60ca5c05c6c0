package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

/**
 * A work unit that keeps its input and passes it to {@link #process(Object)}.
 */
public abstract class AbstractWorkUnit implements WorkUnit {

    private Object input;

    @Override
    public void setInput(Object input) {
        this.input = input;
    }

    @Override
    public Object call() throws Exception {
        // Uses the input of the last setInput; a call before any setInput passes null to process.
        return process(input);
    }

    /**
     * Processes one input.
     * @return the result handed back by the processor
     */
    protected abstract Object process(Object input) throws Exception;
}
