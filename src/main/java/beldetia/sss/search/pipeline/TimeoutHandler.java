package beldetia.sss.search.pipeline;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.timeout.CountDownTimer;

/**
 * The outermost pipeline element: once its time limit has passed, the search gives no more hits.
 */
public class TimeoutHandler extends AbstractDelegatorSearchElement {

    private final CountDownTimer timer;

    public TimeoutHandler(CountDownTimer timer, BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.timer = timer;
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        // The searcher itself throws on timeout when the options ask for it; here an expired
        // limit just ends the hit list.
        if (timer.isExpired()) {
            // Checked only between hits, so a delegate call already running goes on to its end.
            return null;
        }
        return delegate.findNextHit();
    }
}
