/*
 * Contract between a search that produces hits and the code consuming them. Producers add entries
 * and end the search with stop, stopAbruptly or setError. Consumers read hits singly, in batches,
 * or all at once. FilteringProgressiveResultHandler implements it and forwards reads to another
 * implementation.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.db.DatabaseSearchException;

import java.util.List;

public interface GeneralProgressiveResultHandler {

	public void setError(Throwable error);

	public void stop();

	public boolean isActive();

	public void add(int i, byte[] extraInformation) throws InterruptedException;

	public void add(ResultContext entry) throws InterruptedException;

	public void start();

	public int getNextHit() throws InterruptedException;

	public boolean hasMoreHits() throws InterruptedException;

	public int[] getAvailableNewHits(int arraySize) throws DatabaseSearchException, InterruptedException;

	public List<byte[]> getAvailableNewExtraInformationArray(int arraySize) throws DatabaseSearchException, InterruptedException;

	public List<ResultContext> getAllResults();

	public void stopAbruptly();
}
