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
     * Sums progress of the listed operations up to and including the current one; finished
     * operations are no longer in the list.
     */
    public int getSofar()
    {
        int sofar = 0;

        // THIS LOOP ASSUMES THAT THE ORDER YOU ADD THE OPERATION
        // IS THE SAME AS THE ORDER OF EXECUTION
        for (IndexOperation op : work)
        {
            sofar += op.getSofar();
            if (op == current)
            {
                break;
            }
        }

        return sofar;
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
                current.execute();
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
