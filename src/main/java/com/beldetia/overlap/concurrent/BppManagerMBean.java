package com.beldetia.overlap.concurrent;

public interface BppManagerMBean {

    /**
     * Returns the maximum size of the results queue
     * @return Queue size
     */
    int getMaxQueueSize();

    /**
     * Sets the maximum size of the results queue.
     * Calls notifyAll;
     * @param queueSize Maximum size (minimum 1)
     */
    void setMaxQueueSize(int queueSize);

    /**
     * Returns the current queue size
     * @return queue size
     */
    int getQueueSize();

    /**
     * Number of pages currently not finished
     */
    int getNonFinishedCount();

    /**
     * Getter to pagesize property
     * @return Current pagesize
     */
    int getPageSize();

    /**
     * Setter to pagesize property (minimum 1)
     */
    void setPageSize(int size);

    /**
     * Returns count of sources consumed from source Iterator
     */
    long getInputCount();

    /**
     * Returns count of input units processed and fetched from the results queue
     */
    long getOutputCount();

    /**
     * Returns first page in result queue in String form
     */
    String[] getFirstPageSources();

    /**
     * Kills the first page if it is not finished but all others after that are done
     */
    void killFirstPageIfBlocking();

    /**
     * Kills first page anyway. Its sources will be reported to the error handler
     * as aborted.
     */
    void killFirstPage();

    /**
     * Kills all pages currently submitted and freezes the processor.
     * Their sources will be reported to the error handler as aborted.
     */
    void killAllAndFreeze();

    /**
     * Checks frozenness
     */
    boolean isFrozen();

    /**
     * Freezes the submission of further requests... if the results queue is full, preventing draining it more then until it gets empty
     */
    void freeze();

    /**
     * Resets the frozen state and notifies removing
     */
    void unfreeze();


}
