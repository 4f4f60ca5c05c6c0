package com.beldetia.overlap.concurrent;

class BppManager implements BppManagerMBean {
    private final ManagedBpp<?, ?> processor;

    public BppManager(ManagedBpp<?, ?> processor) {
        this.processor = processor;
    }

    @Override
    public int getMaxQueueSize() {
        return processor.getMaxQueueSize();
    }

    @Override
    public int getQueueSize() {
        return processor.getCurrentQueueSize();
    }


    @Override
    public void setMaxQueueSize(int queueSize) {
        processor.setMaxQueueSize(queueSize);
    }

    @Override
    public void setPageSize(int size) {
        processor.setPageSize(size);
    }

    @Override
    public int getPageSize() {
        return processor.getPagesize();
    }

    @Override
    public long getInputCount() {
        return processor.getInputCount();
    }

    @Override
    public long getOutputCount() {
        return processor.getOutputCount();
    }

    @Override
    public int getNonFinishedCount() {
        return processor.getCurrentNonFinishedCount();
    }

    @Override
    public String[] getFirstPageSources() {
        return processor.firstPageToStrings();
    }

    @Override
    public void killAllAndFreeze() {
        processor.kill(false);
        processor.setFrozen(true);
    }

    @Override
    public void unfreeze() {
        processor.setFrozen(false);
    }

    @Override
    public void killFirstPage() {
        processor.kill(true);
    }

    @Override
    public void freeze() {
        processor.setFrozen(true);
    }

    @Override
    public boolean isFrozen() {
        return processor.isFrozen();
    }

    /**
     * Kills first page if blocking (if the page is not done yet, but there are other pages after it that are done)
     */
    @Override
    public void killFirstPageIfBlocking() {
        synchronized (processor) {
            // The whole check runs under the processor's lock, so the queue cannot change between
            // these tests and the kill.
            if (processor.isEmpty()) return;

            if (processor.isFirstPageDone()) {
                return;
            }

            // If the unfinished head is the only unfinished page and later pages exist, every later
            // page is done and the head is blocking them.
            if (processor.getCurrentNonFinishedCount() == 1 && processor.getCurrentQueueSize() > 1) {
                processor.kill(true);
            }

            return;
        }
    }



}
