package com.beldetia.calculations.common;

import com.google.common.annotations.Beta;

/**
 * Static methods to obtain {@link ProgressObserver}s.
 */
@Beta
public final class ProgressObservers {

  /**
   * Never use, see {@link #nullProgressObserver()}
   * <p>
   * For internal use only, forbidden to use anywhere in production code.
   * <p>
   * Application of object returned from this method should be replaced
   * with better progress observation mechanism as soon as at least one
   * of the following is true:<br><br><ul>
   * <li>multiple separately controlled instances of the component or operation
   * need to run simultaneously, <br></li>
   * <li>a different component (new programmer) needs the observation of a 
   * referenced external component, <br></li>
   * <li>the external component grows additional asynchronous abilities, or <br></li>
   * <li>the external component grows internal structure, i.e., is itself composed
   * of a number of sub-components. <br></li></ul>
   */
  public static SubProgressObserver createStrictNullObserver() {
    return new StrictNullProgressObserverImpl(); 
  }
  
  /**
   * Strict non-cancellable progress observer that checks but does not propagate
   * progress reports. The task name is ignored.
   */
  @Deprecated
  public static SubProgressObserver createNullObserver(String taskName) {
    // The name is discarded; the result is the same strict checker as createStrictNullObserver.
    return new StrictNullProgressObserverImpl(); 
  }
  
  /**
   * Supposes cancelling is not intended.
   * To be used when calling methods taking CancelObserver
   * parameter.
   */
  public static CancelObserver noCanceller() {
    // Each call returns a new instance that always answers false.
    return new CancelObserver() {
      @Override
      public boolean isCancelled() {
        return false;
      }
    };
  }
  
  /**
   * Supposes cancelling is not intended.
   * To be used when calling methods taking CancelObserver
   * parameter.
   * @Deprecated use {@link #noCanceller()}
   */
  @Deprecated
  public static CancelObserver createNoCancelObserver() {
    return noCanceller();
  }
  
  /**
   * Non-cancellable progress observer that does nothing with progress reports.
   * To be used when calling methods taking progress observer
   * parameter.
   */
  public static SubProgressObserver nullProgressObserver() {
    return new NullProgressObserverImpl();
  }
  
  /**
   * Non-cancellable progress observer that does nothing with progress reports.
   * To be used when calling methods taking progress observer
   * parameter.
   * @Deprecated Use {@link #nullProgressObserver()}
   */
  @Deprecated
  public static SubProgressObserver createForgivingNullObserver() {
    return nullProgressObserver();
  }
  
  /**
   * Drops progress but keeps the canceller, also for every sub-task.
   */
  public static SubProgressObserver nullProgressObserver(CancelObserver canceller) {
    return new CancellableNullProgressObserverImpl(canceller);
  }

  private ProgressObservers() {
  }
  
}
