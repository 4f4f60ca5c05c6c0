package beldetia.jchem.cartridge.servlets.indexing.operations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A container for other {@link IndexOperation}s, which executes them one after
 * the other in the order they were added.
 * 
 *
 */
public class CompositeIndexOperation implements IndexOperation
{
    /**
     * Operations are removed from this list as they start, so it holds only the running one and
     * those still pending.
     */
    private List<IndexOperation> work = new ArrayList<IndexOperation>();
    /**
     * Cached on first call; operations added after that are not counted in the total.
     */
    private Integer totalWork;

    /**
     * Volatile because progress getters may read it from another thread while execute() runs.
     */
    private volatile IndexOperation current = new IndexOperationSkeleton(
            "Not yet started");

    /**
     * Progress of the operations that have finished, guarded by this object.
     */
    private int finishedSofar;

    /**
     * The operation being executed whose progress is not yet in finishedSofar, guarded by this
     * object.
     */
    private IndexOperation running;

    public void add(IndexOperation operation)
    {
        // A null operation is silently ignored rather than added.
        if (operation == null)
        {
            return;
        }

        work.add(operation);
    }

    public void add(Collection<IndexOperation> operationList)
    {
        work.addAll(operationList);
    }

    /**
     * Sums progress of the finished operations and of the one being executed.
     */
    public synchronized int getSofar()
    {
        return finishedSofar + (running == null ? 0 : running.getSofar());
    }

    public String getOpName()
    {
        return current.getOpName();
    }

    public int getTotalWork() throws Exception
    {
        if (totalWork == null)
        {
            int total = 0;
            for (IndexOperation op : work)
            {
                total += op.getTotalWork();
            }
            totalWork = new Integer(total);
        }
        // Unboxing the cached total.
        return totalWork;
    }

    public void execute() throws Exception
    {
        try
        {
            Iterator<IndexOperation> iterator = work.iterator();

            while (iterator.hasNext())
            // executing the scheduled operations
            {
                current = iterator.next();
                // Removing before execute keeps a failed or finished operation from being run
                // again if execute() is called once more.
                iterator.remove();
                synchronized (this)
                {
                    running = current;
                }
                current.execute();
                synchronized (this)
                {
                    finishedSofar += current.getSofar();
                    running = null;
                }
            }
        } finally
        {
            // Reset even on failure, so getOpName() and getProgressRefreshPeriod() never report a
            // stale operation.
            current = new IndexOperationSkeleton("finished");
        }
    }

    public int size()
    {
        return work.size();
    }

    @Override
    public long getProgressRefreshPeriod()
    {
        return current.getProgressRefreshPeriod();
    }

}
