/*
 * Progress observer that ignores every report and is never cancelled. It returns itself for
 * sub-tasks, so a single instance serves a whole task tree.
 */
package com.beldetia.calculations.common;

class NullProgressObserverImpl implements SubProgressObserver {
    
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
    return false;
  }
  
}
