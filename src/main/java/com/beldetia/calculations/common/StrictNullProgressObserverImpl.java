/*
 * Checks progress calls with a small state machine and forwards nothing. switchToDeterminate moves
 * INDEFINITE to DEFINITE, and done moves either state to FINISHED. After FINISHED, worked, subTask
 * and done all throw. Once the total is known, the weights from worked and subTask are summed and
 * must not exceed it: with a total of 10, worked(6) followed by subTask(..., 5) reaches 11 and
 * throws.
 */
package com.beldetia.calculations.common;

/**
 * Checks progress info logged into it, doesn't propagate.
 *
 */
final class StrictNullProgressObserverImpl implements SubProgressObserver {

  private enum State {
    INDEFINITE, DEFINITE, FINISHED;
  }
  private boolean totalWorkKnown = false;
  private State state = State.INDEFINITE;
  private long totalWork = 0;
  private long workLogged = 0;

  @Override
  public void switchToDeterminate(long totalWork) {
    // Allowed only from INDEFINITE, so it cannot be called twice or after done.
    if (state != State.INDEFINITE) {
      throw new IllegalStateException(state.name());
    }
    if (totalWork <= 0) {
      throw new IllegalArgumentException("total work must be positive: " + totalWork);
    }
    this.state = State.DEFINITE;
    this.totalWorkKnown = true;
    this.totalWork = totalWork;
  }

  @Override
  public void done() {
    if (state == State.FINISHED) {
      throw new IllegalStateException(state.name());
    }
    this.state = State.FINISHED;
  }

  @Override
  public void worked(long work) {
    if (state == State.FINISHED) {
      throw new IllegalStateException(state.name());
    }
    if (work <= 0) {
      throw new IllegalArgumentException("work must be positive: " + work);
    }
    // Work logged before the total is known is never counted toward it.
    if (totalWorkKnown) {
      workLogged += work;
      if (workLogged > totalWork) {
        throw new IllegalStateException("Work logged (" + workLogged + ") exceeds total work " + totalWork);
      }
    }
  }

  @Override
  public SubProgressObserver subTask(String name, long work) {
    if (state == State.FINISHED) {
      throw new IllegalStateException(state.name());
    }
    if (work <= 0) {
      throw new IllegalArgumentException("work must be positive: " + work);
    }
    if (totalWorkKnown) {
      workLogged += work;
      if (workLogged > totalWork) {
        throw new IllegalStateException("Work expected to be logged (" + workLogged + ") exceeds total work " + totalWork);
      }
    }
    // Each sub-task gets a fresh strict observer that checks its own calls separately from this
    // one.
    return ProgressObservers.createStrictNullObserver();
  }

  @Override
  public boolean isCancelled() {
    return false;
  }
  
}
