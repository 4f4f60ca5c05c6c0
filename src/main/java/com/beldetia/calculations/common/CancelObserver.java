package com.beldetia.calculations.common;

import com.google.common.annotations.Beta;

/**
 * Interface to observe if some external actor requested the operation
 * to be cancelled.
 * @see SubProgressObserver
 */
@Beta
public interface CancelObserver {
  
  /**
   * Is the observed operation being cancelled?
   * In most cases this should simply mean returning true
   * when the corresponding cancel button is clicked
   * but some implementations can also use time limitation
   * or limit on the number of workdays:-)
   * @return Supposedly always false until the user clicks
   * the cancel button.
   */
  boolean isCancelled();
  
}
