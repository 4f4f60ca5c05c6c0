/*
 * Records work in a single Timer. A sub-task's whole weight is counted when the sub-task is
 * created. It is handed a null observer that shares this canceller, so the sub-task's own reports
 * are never counted.
 */
package com.beldetia.calculations.common;

/**
 * Timer only. No composite support.
 */
public class StatPO implements SubProgressObserver {

  private final Timer timer;
  private long totalWork = -1;
  private final CancelObserver canceller;

  public StatPO(String name) {
    timer = new Timer(name);
    canceller = ProgressObservers.noCanceller();
  }
  
  public StatPO(String name, CancelObserver canceller) {
    timer = new Timer(name);
    this.canceller = canceller;
  }

  @Override
  public void done() {
    timer.stop();
  }

  @Override
  public void switchToDeterminate(long totalWork) {
    // The total can be set only once; a second call throws even with the same value.
    if (this.totalWork != -1) {
      throw new IllegalStateException("Already switched to determinate.");
    }
    this.totalWork = totalWork;
  }

  @Override
  public void worked(long work) {
    timer.invoke(work);
  }

  @Override
  public SubProgressObserver subTask(String name, long work) {
    // The weight is counted up front, so subTask("x", 5) adds 5 immediately, before any sub-task
    // work is reported.
    timer.invoke(work);
    return ProgressObservers.nullProgressObserver(canceller);
  }

  @Override
  public boolean isCancelled() {
    return canceller.isCancelled();
  }

  /**
   * Delegates to {@link Timer#getStatistics()}.
   * @return snapshot of current statitics or final stats, if stopped.
   */
  public TimerStatistics getStatistics() {
    return timer.getStatistics();
  }
}
