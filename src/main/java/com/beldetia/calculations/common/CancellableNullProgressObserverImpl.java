/*
 * Progress observer that ignores all progress reports and gets cancellation from the wrapped
 * CancelObserver. Sub-tasks get this same instance back, so a whole task tree shares one
 * canceller.
 */
package com.beldetia.calculations.common;

class CancellableNullProgressObserverImpl implements SubProgressObserver {
  
  private final CancelObserver canceller;
  
  public CancellableNullProgressObserverImpl(CancelObserver canceller) {
    this.canceller = canceller;
  }

  @Override
  public void done() {
    // does nothing
  }

  @Override
  public void switchToDeterminate(long totalWork) {
    // does nothing
  }

  @Override
  public void worked(long work) {
    // does nothing
  }

  @Override
  public SubProgressObserver subTask(String name, long work) {
    return this;
  }

  @Override
  public boolean isCancelled() {
    return canceller.isCancelled();
  }
  
}
