package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.options.ScreenOptions;

/**
 * Screens with the screen handler: the query's molecule descriptor against the target's screen
 * descriptor. A target without a descriptor passes.
 */
public class ScreenHandlerComparator implements ScreenComparator<FullScreenDataDescriptor> {

    private final byte[] queryDescriptor;
    private final ScreenHandlerBytes handler;
    private final ScreenOptions options;

    public ScreenHandlerComparator(byte[] queryDescriptor, ScreenHandlerBytes handler, ScreenOptions options) {
        this.queryDescriptor = queryDescriptor;
        this.handler = handler;
        this.options = options;
    }

    @Override
    public boolean check(FullScreenDataDescriptor target) {
        byte[] t = target.getScreenDescriptor();
        // A target without a descriptor passes without calling the handler; otherwise the handler
        // decides under the given options.
        return t == null || handler.accept(queryDescriptor, t, options);
    }
}
