package beldetia.jchem.base.search;

import beldetia.jchem.base.search.comparator.ScreenComparator;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Source of screen candidates for the search threads.
 */
public interface Screener {

	/**
	 * Puts the screen candidates found among the given contexts to the queue.
	 * @param query query molecule
	 * @param searchOptions search options
	 * @param queueHandler queue for storing screen candidates
	 * @param contexts contexts to screen
	 * @param comparator screen comparator
	 */
    void putScreenedToQueue(
			Molecule query, JChemSearchOptions searchOptions,
            ScreenedQueueHandler queueHandler,
			CloseableExIterator<SearchContext, PersistenceException> contexts,
			ScreenComparator<? super FullScreenDataDescriptor> comparator
	) throws DatabaseSearchException, PersistenceException, InterruptedException;

	/**
	 * Returns those of the given contexts that the comparator keeps.
	 */
	List<SearchContext> getIntersectionScreenedContexts(
			JChemSearchOptions searchOptions, List<SearchContext> screenContexts2,
			ScreenComparator<? super FullScreenDataDescriptor> comparator
	) throws PersistenceException;

	/**
	 * Queues every context without filtering.
	 */
	void acceptAllScreenCandidates(
			ScreenedQueueHandler screenedQueueHandler,
			CloseableExIterator<SearchContext, PersistenceException> screenContexts
	) throws InterruptedException, PersistenceException;

	/**
	 * May return null; the base class always does.
	 */
	ScreenHandler getScreenHandler();

	/**
	 * Called once by the worker when screening ends or is cancelled.
	 */
	void stop();
}
